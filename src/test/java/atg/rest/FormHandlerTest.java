/*
 * Submits forms to form handler components through bean URLs that end in an action name such as
 * login. Before each test a fresh FormDropletHandler is registered under /test/form/Login. A
 * request sets the handler's properties from its parameters and answers with the boolean result;
 * on request it also returns the handler's properties, its form exceptions or both. Other tests
 * cover the order in which inputs are set, redirect, forward and include, making a plain class
 * count as a handler, and the session confirmation number that guards a submission once it has
 * been read.
 */
package atg.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.rest.app.FormDropletHandler;
import atg.rest.app.FormLoginHandler;
import atg.rest.processor.BeanProcessor;

import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Form handler submission: handle methods, returned properties and exceptions, session confirmation. */
public class FormHandlerTest extends RestTestSupport {
  /**
   * The handler's bean URL; the action name is appended after the slash.
   */
  static final String LOGIN = "/bean/test/form/Login/";
  FormDropletHandler mHandler;

  @Before
  public void registerHandler() {
    mHandler = new FormDropletHandler();
    nucleus().addComponent("/test/form/Login", mHandler);
  }

  @Test
  public void setsPropertiesAndCallsTheHandleMethod() throws Exception {
    // Parameters can come in the query or in a form-encoded body, as in the second call. Password
    // secret gives true and bad gives false, and the login is set in both cases.
    Response r = call("POST", LOGIN + "login?login=bob&password=secret");
    assertEquals(200, r.status);
    assertTrue(new JSONObject(r.body).getBoolean("atgResponse"));
    assertEquals("bob", mHandler.getLogin());
    r = call("POST", LOGIN + "login", "application/x-www-form-urlencoded", "login=ann&password=bad", null);
    assertFalse(new JSONObject(r.body).getBoolean("atgResponse"));
    assertEquals("ann", mHandler.getLogin());
  }

  @Test
  public void returnsPropertiesExceptionsOrBoth() throws Exception {
    // With exceptions requested and no login set, the XML message shows null in place of the
    // login.
    Response xml = call("POST", LOGIN
      + "login?password=bad&atg-rest-return-form-handler-exceptions=true&atg-rest-output=xml");
    assertEquals(xml.body, 200, xml.status);
    assertTrue(xml.body, xml.body.contains("<element></element>") && xml.body.contains("Wrong password for null"));
    JSONObject props = new JSONObject(call("POST", LOGIN
      + "login?login=bob&password=secret&atg-rest-return-form-handler-properties=true").body);
    // Properties come under component and the outcome under result. The exception message appears
    // in both formExceptions and uncheckedFormExceptions, and component is left out unless it is
    // requested.
    assertEquals("bob", props.getJSONObject("component").getString("login"));
    assertTrue(props.getBoolean("result"));
    JSONObject errors = new JSONObject(call("POST", LOGIN
      + "login?login=bob&password=bad&atg-rest-return-form-handler-exceptions=true").body);
    assertEquals("Wrong password for bob", errors.getJSONArray("formExceptions").getString(0));
    assertEquals("Wrong password for bob", errors.getJSONArray("uncheckedFormExceptions").getString(0));
    assertFalse(errors.getBoolean("result"));
    assertFalse(errors.has("component"));
    JSONObject both = new JSONObject(call("POST", LOGIN + "login?login=bob&password=bad"
      + "&atg-rest-return-form-handler-properties=true&atg-rest-return-form-handler-exceptions=true").body);
    assertEquals("bad", both.getJSONObject("component").getString("password"));
    assertEquals(1, both.getJSONArray("formExceptions").length());
    assertFalse(both.getBoolean("result"));
  }

  @Test
  public void ordersInputsByPriorityAndRefusesBadPriorities() throws Exception {
    // atg-rest-form-tag-priorities holds JSON, here {"password":1}. A property given a priority is
    // set before the others, so the trail records password and then login.
    Response r = call("POST", LOGIN + "login?login=bob&password=secret"
      + "&atg-rest-form-tag-priorities=%7B%22password%22%3A1%7D");
    assertEquals(200, r.status);
    assertEquals(Arrays.asList("password", "login"), mHandler.getTrail());
    // The trail is cleared so that the next call's order is seen on its own.
    mHandler.getTrail().clear();
    call("POST", LOGIN + "login?login=bob&password=secret"
      + "&atg-rest-form-tag-priorities=%7B%22password%22%3A1%2C%22login%22%3A1%7D");
    assertEquals(Arrays.asList("login", "password"), mHandler.getTrail());
    // With equal priorities login is set first again. A value that is not JSON answers 500.
    assertEquals(500, call("POST", LOGIN + "login?login=bob&atg-rest-form-tag-priorities=password").status);
  }

  @Test
  public void redirectOrForwardIsNotImplementedButIncludePasses() throws Exception {
    // The redirect, localRedirect and forward actions answer 501.
    assertEquals(501, call("POST", LOGIN + "redirect").status);
    assertEquals(501, call("POST", LOGIN + "localRedirect").status);
    assertEquals(501, call("POST", LOGIN + "forward").status);
    // For include, a servlet that marks the request is added at /form-include, and the include
    // action is then expected to succeed. The holder and mapping arrays are copied first and
    // restored in finally, which removes the extra servlet for later tests.
    ServletContextHandler context = (ServletContextHandler) sServer.getHandler();
    ServletHandler servlets = context.getServletHandler();
    ServletHolder[] holders = servlets.getServlets().clone();
    ServletMapping[] mappings = servlets.getServletMappings().clone();
    context.addServlet(new ServletHolder(new HttpServlet() {
      protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse) {
        pRequest.setAttribute("formIncluded", Boolean.TRUE);
      }
    }), "/form-include");
    try {
      Response r = call("POST", LOGIN + "include");
      assertEquals(200, r.status);
      assertTrue(new JSONObject(r.body).getBoolean("atgResponse"));
    }
    finally {
      servlets.setServletMappings(mappings);
      servlets.setServlets(holders);
    }
  }

  @Test
  public void treatsAConfiguredClassAsAFormHandler() throws Exception {
    nucleus().addComponent("/test/form/Plain", new FormLoginHandler());
    BeanProcessor processor = (BeanProcessor) nucleus().resolveName("/atg/rest/processor/BeanProcessor");
    String[] before = processor.getAdditionalFormHandlerClassNames();
    // A class that is not a form handler type is refused with 400 until its name is added to the
    // processor's additional form handler class names. finally restores the previous list.
    assertEquals(400, call("POST", "/bean/test/form/Plain/login?login=bob&password=secret").status);
    processor.setAdditionalFormHandlerClassNames(new String[] { FormLoginHandler.class.getName() });
    try {
      Response r = call("POST", "/bean/test/form/Plain/login?login=bob&password=secret");
      assertEquals(200, r.status);
      assertTrue(new JSONObject(r.body).getBoolean("atgResponse"));
    }
    finally {
      processor.setAdditionalFormHandlerClassNames(before);
    }
  }

  @Test
  public void sessionConfirmationNumberIsReadOnceAndThenRequired() throws Exception {
    String path = "/bean/atg/rest/SessionConfirmation/sessionConfirmationNumber";
    // The first read answers the number and sets the session cookie, and a second read in the same
    // session answers 500. From then on a submission in that session needs _dynSessConf: a missing
    // or wrong value gives false and leaves login unset, while the right value succeeds.
    Response r = call("GET", path);
    assertEquals(200, r.status);
    String cookie = r.cookie;
    long number = new JSONObject(r.body).getLong("sessionConfirmationNumber");
    r = call("GET", path, null, null, cookie);
    assertEquals(500, r.status);
    assertTrue(r.body.contains("already read"));
    r = call("POST", LOGIN + "login?login=bob&password=secret", null, null, cookie);
    assertFalse(new JSONObject(r.body).getBoolean("atgResponse"));
    r = call("POST", LOGIN + "login?login=bob&password=secret&_dynSessConf=" + (number + 1), null, null, cookie);
    assertFalse(new JSONObject(r.body).getBoolean("atgResponse"));
    assertNull(mHandler.getLogin());
    r = call("POST", LOGIN + "login?login=bob&password=secret&_dynSessConf=" + number, null, null, cookie);
    assertTrue(new JSONObject(r.body).getBoolean("atgResponse"));
    assertEquals("bob", mHandler.getLogin());
  }
}
