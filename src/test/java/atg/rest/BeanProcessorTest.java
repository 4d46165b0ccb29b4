/*
 * Runs the bean processor end to end over HTTP against a BeanSample component and the partner it
 * points to. Before each test a fresh sample and partner are registered under /test/bean, so a
 * value one test sets does not carry over to the next. For the whole class an extra filtering file
 * is appended to the FilteringManager's list, and the earlier list is put back afterwards, with a
 * restart each time so the change takes effect. The tests cover reading and setting properties and
 * elements, method calls with overloads and typed collections, date conversion under concurrent
 * requests, methods tunnelled through POST, output shaping and hidden properties.
 */
package atg.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.rest.app.BeanSample;
import atg.rest.filtering.FilteringManager;
import atg.xml.XMLFile;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bean requests: read, set, call, method override and output shapes, through the running server. */
public class BeanProcessorTest extends RestTestSupport {
  /**
   * A bean URL is /bean followed by the component's Nucleus path, then optional property names or
   * element indexes.
   */
  static final String SAMPLE = "/bean/test/bean/Sample";
  /**
   * Keeps the file list found before this class ran, so removeFilter can put it back.
   */
  static XMLFile[] sFilterFiles;
  BeanSample mSample;

  @BeforeClass
  public static void addFilter() throws Exception {
    FilteringManager fm = (FilteringManager) nucleus().resolveName("/atg/rest/filtering/FilteringManager");
    sFilterFiles = fm.getConfigurationFiles();
    // copyOf keeps the existing files and adds one slot at the end for this class's file. The
    // restart makes the manager read the longer list.
    XMLFile[] files = java.util.Arrays.copyOf(sFilterFiles, sFilterFiles.length + 1);
    files[sFilterFiles.length] = new XMLFile("/bean/filtering.xml");
    fm.setConfigurationFiles(files);
    fm.doStartService();
  }

  @AfterClass
  public static void removeFilter() throws Exception {
    FilteringManager fm = (FilteringManager) nucleus().resolveName("/atg/rest/filtering/FilteringManager");
    // The saved list is set back and the manager restarted, so later test classes see the filters
    // as they were.
    fm.setConfigurationFiles(sFilterFiles);
    fm.doStartService();
  }

  @Before
  public void register() {
    // The tests count on BeanSample starting with name sample, count 1, a numbers list whose
    // second element is 2 and a words array whose second element is b.
    mSample = new BeanSample();
    BeanSample other = new BeanSample();
    other.setName("other");
    mSample.setPartner(other);
    nucleus().addComponent("/test/bean/Sample", mSample);
    nucleus().addComponent("/test/bean/Other", other);
  }

  static String enc(String s) {
    // URLEncoder applies form encoding, so brackets, braces, colons and semicolons are escaped
    // before the text goes into a query string.
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  @Test
  public void readsPropertyNestedPathAndElement() throws Exception {
    // A property read answers with an object keyed by the property name; an index segment answers
    // under the key element instead.
    assertEquals("sample", json(call("GET", SAMPLE + "/name"), 200).getString("name"));
    assertEquals("other", json(call("GET", SAMPLE + "/partner/name"), 200).getString("name"));
    assertEquals(2, json(call("GET", SAMPLE + "/numbers/1"), 200).getInt("element"));
    assertEquals("b", json(call("GET", SAMPLE + "/words/1"), 200).getString("element"));
  }

  @Test
  public void setsPropertyListAndArrayElementAndNull() throws Exception {
    // arg1 carries the new value, and a successful set answers atgResponse true. A POST to a
    // property name sets it in the same way as PUT.
    assertEquals(true, json(call("PUT", SAMPLE + "/count?arg1=7"), 200).getBoolean("atgResponse"));
    assertEquals(7, json(call("GET", SAMPLE + "/count"), 200).getInt("count"));
    json(call("POST", SAMPLE + "/name?arg1=posted"), 200);
    assertEquals("posted", mSample.getName());
    // A bracketed list such as [4,5] replaces the whole list. A trailing index sets one element,
    // of a list or of an array.
    json(call("PUT", SAMPLE + "/numbers?arg1=" + enc("[4,5]")), 200);
    assertEquals(java.util.Arrays.asList(4, 5), mSample.getNumbers());
    json(call("PUT", SAMPLE + "/numbers/1?arg1=20"), 200);
    assertEquals(Integer.valueOf(20), mSample.getNumbers().get(1));
    json(call("PUT", SAMPLE + "/words/0?arg1=z"), 200);
    assertEquals("z", mSample.getWords()[0]);
    // The literal value atg-rest-null sets the property to null.
    json(call("PUT", SAMPLE + "/name?arg1=atg-rest-null"), 200);
    assertEquals(null, mSample.getName());
  }

  @Test
  public void setsCollectionAndMapFromPlainText() throws Exception {
    // a property typed Collection itself gets a list; values with a colon but no class prefix stay text
    json(call("PUT", SAMPLE + "/times?arg1=" + enc("[a,b]")), 200);
    assertEquals(java.util.Arrays.asList("a", "b"), mSample.getTimes());
    json(call("PUT", SAMPLE + "/times?arg1=" + enc("[10:30,11:45]")), 200);
    assertEquals(java.util.Arrays.asList("10:30", "11:45"), mSample.getTimes());
    // A map is written as [key=value]; the text after = becomes the value, colon included.
    json(call("PUT", SAMPLE + "/attributes?arg1=" + enc("[start=10:30]")), 200);
    assertEquals("10:30", mSample.getAttributes().get("start"));
  }

  @Test
  public void refusesMissingOrBlankValue() throws Exception {
    // When arg1 is absent or empty the set is refused with 400, and count keeps its first value of
    // 1.
    Response r = call("PUT", SAMPLE + "/count");
    assertEquals(400, r.status);
    assertTrue(r.body, r.body.contains("A value is missing"));
    assertEquals(400, call("PUT", SAMPLE + "/count?arg1=").status);
    assertEquals(1, mSample.getCount());
  }

  @Test
  public void callsMethods() throws Exception {
    // arg1, arg2 and so on fill the method's parameters in order. With a second argument of 2,
    // greet answers its greeting twice.
    assertEquals("hello bob", json(call("POST", SAMPLE + "/greet?arg1=bob"), 200).getString("atgResponse"));
    assertEquals("hello bob hello bob",
        json(call("POST", SAMPLE + "/greet?arg1=bob&arg2=2"), 200).getString("atgResponse"));
    // atg-rest-method chooses an overload by JVM descriptor: (I) selects the int version and
    // (Ljava/lang/String;) the String one. The second is encoded because it contains / and ;.
    assertEquals("int 5", json(call("POST", SAMPLE + "/pick?arg1=5&atg-rest-method=(I)"), 200).getString("atgResponse"));
    assertEquals("text 5",
        json(call("POST", SAMPLE + "/pick?arg1=5&atg-rest-method=" + enc("(Ljava/lang/String;)")), 200).getString("atgResponse"));
    // A void method answers with the string void, and reset sets count to 0. A getter called by
    // name returns its bean, here the partner.
    assertEquals("void", json(call("POST", SAMPLE + "/reset"), 200).getString("atgResponse"));
    assertEquals(0, mSample.getCount());
    assertEquals("other", json(call("POST", SAMPLE + "/getPartner"), 200).getString("name"));
  }

  @Test
  public void callsMethodsWithJsonCollectionAndMap() throws Exception {
    // With atg-rest-json-input, arg1 is read as JSON, and atg-rest-param-class-types names the
    // container and element classes to build. Here [1,2,3] becomes an ArrayList of Integer, and
    // total answers 6.
    String list = "/total?atg-rest-json-input=true&arg1=" + enc("[1,2,3]") + "&atg-rest-param-class-types="
        + enc("{\"container-class\":\"java.util.ArrayList\",\"element-class\":\"java.lang.Integer\"}");
    assertEquals(6, json(call("POST", SAMPLE + list), 200).getInt("atgResponse"));
    String map = "/size?atg-rest-json-input=true&arg1=" + enc("{\"x\":\"5\"}") + "&atg-rest-param-class-types="
        + enc("{\"container-class\":\"java.util.HashMap\",\"key-class\":\"java.lang.String\","
        + "\"element-class\":\"java.lang.Integer\"}");
    // The map form adds a key-class, so the JSON object is built into a HashMap from String to
    // Integer before size is called.
    assertEquals(6, json(call("POST", SAMPLE + map), 200).getInt("atgResponse"));
    // numbers in a standard JSON map are kept like strings
    assertEquals(7, json(call("POST", SAMPLE + map.replace(enc("{\"x\":\"5\"}"), enc("{\"x\":5,\"y\":7}"))), 200)
        .getInt("atgResponse"));
  }

  @Test
  public void convertsDatesOfConcurrentRequests() throws Exception {
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
    // 400 requests on eight threads each send a different date. For example, i = 13 gives
    // 02/14/2003 13:13:00 UTC. The expected milliseconds are computed on the test thread with the
    // same pattern, so a mix-up between concurrent conversions on the server shows up as a false
    // result.
    ExecutorService pool = Executors.newFixedThreadPool(8);
    List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
    for (int i = 0; i < 400; i++) {
      String date = String.format("%02d/%02d/%d %02d:%02d:00 UTC", 1 + i % 12, 1 + i % 28, 1990 + i % 30, i % 24, i % 60);
      long expected = format.parse(date).getTime();
      results.add(pool.submit(() -> json(call("POST", SAMPLE + "/when?arg1=" + enc(date)), 200).getLong("atgResponse") == expected));
    }
    // shutdown lets the queued requests finish. Future.get waits for each one and rethrows any
    // failure that happened inside its request.
    pool.shutdown();
    for (Future<Boolean> result : results) {
      assertTrue(result.get());
    }
  }

  @Test
  public void refusesBadSignature() throws Exception {
    // (Q) is not a descriptor type letter and (Lno/Such;) names no existing class; both are
    // refused with 400.
    Response r = call("POST", SAMPLE + "/pick?arg1=5&atg-rest-method=(Q)");
    assertEquals(400, r.status);
    assertTrue(r.body, r.body.contains("Invalid method signature"));
    assertEquals(400, call("POST", SAMPLE + "/pick?arg1=5&atg-rest-method=" + enc("(Lno/Such;)")).status);
  }

  @Test
  public void tunnelsMethodsThroughPost() throws Exception {
    // atg-rest-http-method makes a POST act as the method it names, and atg-rest-view=true makes a
    // POST a read. DELETE is refused with 400 whether it is tunnelled or sent directly.
    assertEquals("sample", json(call("POST", SAMPLE + "/name?atg-rest-http-method=GET"), 200).getString("name"));
    assertEquals("sample", json(call("POST", SAMPLE + "/name?atg-rest-view=true"), 200).getString("name"));
    json(call("POST", SAMPLE + "/count?atg-rest-http-method=PUT&arg1=4"), 200);
    assertEquals(4, mSample.getCount());
    Response r = call("POST", SAMPLE + "/count?atg-rest-http-method=DELETE");
    assertEquals(400, r.status);
    assertTrue(r.body, r.body.contains("DELETE is not a valid method"));
    assertEquals(400, call("DELETE", SAMPLE + "/count").status);
  }

  @Test
  public void shapesOutput() throws Exception {
    // atg-rest-output=xml switches this one response to the XML customizer, which wraps the result
    // in atgResponse.
    Response r = call("GET", SAMPLE + "/name?atg-rest-output=xml");
    assertEquals(200, r.status);
    assertTrue(r.body, r.body.contains("<atgResponse>") && r.body.contains("<name>sample</name>"));
    // The XML customizer is itself a bean reachable under /bean, so its indentSize can be set over
    // HTTP. The finally block sets it back to 2 even if the assertion fails.
    String indent = "/bean/atg/rest/output/XMLOutputCustomizer/indentSize?arg1=";
    json(call("PUT", indent + "4"), 200);
    try {
      r = call("GET", SAMPLE + "/name?atg-rest-output=xml");
      assertTrue(r.body, r.body.contains("\n    <name>sample</name>"));
    }
    finally {
      call("PUT", indent + "2");
    }
    // At the default depth a nested bean is written as its REST URL. Depth 1 writes it as an
    // object instead. With atg-rest-show-rest-paths=false the nested object carries its Nucleus
    // path under atg-rest-component-path.
    assertTrue(json(call("GET", SAMPLE), 200).getString("partner").endsWith("/rest/bean/test/bean/Other"));
    assertEquals("other", json(call("GET", SAMPLE + "?atg-rest-depth=1"), 200).getJSONObject("partner").getString("name"));
    assertEquals("/test/bean/Other", json(call("GET", SAMPLE + "?atg-rest-show-rest-paths=false"), 200)
        .getJSONObject("partner").getString("atg-rest-component-path"));
    // atg-rest-user-input is echoed back, and the actual result moves under atg-rest-response.
    JSONObject echo = json(call("GET", SAMPLE + "/name?atg-rest-user-input=hi"), 200);
    assertEquals("hi", echo.getString("atg-rest-user-input"));
    assertEquals("sample", echo.getJSONObject("atg-rest-response").getString("name"));
  }

  @Test
  public void refusesBadDepth() throws Exception {
    // A depth of 3 is above the maximum, which FilteringTest reads as a maxDepthAllowed of 2. A
    // non-numeric depth is quoted in the error message.
    Response r = call("GET", SAMPLE + "?atg-rest-depth=3");
    assertEquals(400, r.status);
    assertTrue(r.body, r.body.contains("exceeds the maximum depth"));
    r = call("GET", SAMPLE + "?atg-rest-depth=x");
    assertEquals(400, r.status);
    assertTrue(r.body, r.body.contains("Invalid depth parameter: x"));
  }

  @Test
  public void writesNullMapValueAsNull() throws Exception {
    // A null map value is written as JSON null, not left out.
    JSONObject attributes = json(call("GET", SAMPLE + "/attributes?atg-rest-depth=1"), 200).getJSONObject("attributes");
    assertEquals("v", attributes.getString("k"));
    assertTrue(attributes.toString(), attributes.isNull("none"));
  }

  @Test
  public void refusesHiddenPropertyAlsoThroughPath() throws Exception {
    // secret is left out of the whole-bean view. Naming it in a path answers 400, whether it is
    // named on the sample or reached through the partner.
    assertTrue(!json(call("GET", SAMPLE), 200).has("secret"));
    Response r = call("GET", SAMPLE + "/secret");
    assertEquals(400, r.status);
    assertTrue(r.body, r.body.contains("The property is hidden"));
    r = call("GET", SAMPLE + "/partner/secret");
    assertEquals(400, r.status);
    assertTrue(r.body, r.body.contains("The property is hidden"));
  }
}
