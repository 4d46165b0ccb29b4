package atg.rest;

import static org.junit.Assert.assertEquals;

import atg.nucleus.Nucleus;
import atg.xml.XMLFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.BeforeClass;

/** Starts the server once for the whole test run and calls it over HTTP. */
public abstract class RestTestSupport {
  static Server sServer;
  static String sBase;

  /**
   * Every test class runs this. The lock and the null check make them all share one server and one
   * base address.
   */
  @BeforeClass
  public static synchronized void startServer() throws Exception {
    if (sServer == null) {
      // Port 0 lets the system pick a free port; the port actually bound is read back from the
      // first connector.
      sServer = RestServer.start(0);
      sBase = "http://localhost:" + sServer.getConnectors()[0].getLocalPort() + "/rest";
    }
  }

  static Nucleus nucleus() {
    return Nucleus.getGlobalNucleus();
  }

  /** The configuration files of the given resource names, in order. */
  static XMLFile[] xmlFiles(String... pNames) {
    // Order is kept, because the files are loaded in the order given.
    XMLFile[] files = new XMLFile[pNames.length];
    for (int i = 0; i < pNames.length; i++) files[i] = new XMLFile(pNames[i]);
    return files;
  }

  static class Response {
    int status;
    String body;
    String cookie;
  }

  static Response call(String method, String path) throws Exception {
    return call(method, path, null, null, null);
  }

  /** Calls the server; the cookie, when given, is sent, and a new session cookie is returned. */
  static Response call(String method, String path, String contentType, String body, String cookie) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(sBase + path).openConnection();
    con.setRequestMethod(method);
    if (cookie != null) con.setRequestProperty("Cookie", cookie);
    if (body != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = con.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    Response r = new Response();
    r.status = con.getResponseCode();
    // HttpURLConnection throws from getInputStream for a 4xx or 5xx status, so the error stream is
    // read then. The error stream may be null.
    InputStream in = r.status < 400 ? con.getInputStream() : con.getErrorStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if (in != null) in.transferTo(buf);
    r.body = buf.toString(StandardCharsets.UTF_8);
    String set = con.getHeaderField("Set-Cookie");
    // Only the name=value part of Set-Cookie is kept. Without a new cookie, the one sent is
    // carried over so a session can continue.
    r.cookie = set == null ? cookie : set.split(";")[0];
    return r;
  }

  /** The response's JSON body, after checking its status. */
  static JSONObject json(Response r, int status) throws Exception {
    // The body is the assertion message, so a wrong status shows what the server said.
    assertEquals(r.body, status, r.status);
    return new JSONObject(r.body);
  }
}
