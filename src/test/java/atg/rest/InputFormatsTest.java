/*
 * Sends request bodies in JSON, XML, multipart and form-encoded form to an InputBean and to memory
 * repository users, and checks that they work as query parameters would. For the class, both input
 * customizers allow one extra class, InputPoint, to be named in a body, and the list is cleared
 * afterwards. Small helpers send a body with its content type, read a property back, and take
 * atgResponse from a 200 answer. multipart builds a body from pairs of part type and content.
 */
package atg.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.rest.app.InputBean;
import atg.rest.input.RestInputCustomizerImpl;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Request bodies in JSON, XML, multipart and form encoding supply the parameters as query parameters do. */
public class InputFormatsTest extends RestTestSupport {
  static final String BEAN = "/bean/test/input/Bean";
  static final String USERS = "/repository/atg/repository/MemoryRepository/user";
  static final String JSON = "application/json";
  static final String XML = "application/xml";
  static final String BOUNDARY = "inputBoundary";

  @BeforeClass
  public static void registerBean() {
    nucleus().addComponent("/test/input/Bean", new InputBean());
    allowObjectClasses("atg.rest.app.InputPoint");
  }

  @AfterClass
  public static void clearAllowedClasses() {
    // With no names, the allowed list becomes an empty array.
    allowObjectClasses();
  }

  /** Sets the classes that request bodies may name on both registered input customizers. */
  static void allowObjectClasses(String... pNames) {
    // Both customizers are set alike, so JSON and XML bodies follow the same class rule.
    for (String name : new String[] {"JSONInputCustomizer", "XMLInputCustomizer"}) {
      ((RestInputCustomizerImpl) nucleus().resolveName("/atg/rest/input/" + name)).setAllowedObjectClasses(pNames);
    }
  }

  static Response send(String method, String path, String contentType, String body) throws Exception {
    return call(method, path, contentType, body, null);
  }

  static String get(String property) throws Exception {
    // The value is read with getString and compared as text, so count 5 is expected as "5".
    return new JSONObject(call("GET", BEAN + "/" + property).body).getString(property);
  }

  static String result(Response r) throws Exception {
    // The body is used as the assertion message, so a failing status shows the server's error.
    assertEquals(r.body, 200, r.status);
    return new JSONObject(r.body).getString("atgResponse");
  }

  /** A multipart body of parts given as (content type or null, content) pairs. */
  static String multipart(String... typesAndContents) {
    // Each pair becomes one part named p0, p2 and so on, after the index of its type; a part with
    // a null type gets no Content-Type line. For (application/json, {"arg1": 11}) the part is the
    // boundary line, a Content-Disposition line, Content-Type: application/json, a blank line and
    // then the content. The closing boundary ends with --.
    StringBuilder b = new StringBuilder();
    // Arguments must come in pairs; with an odd count, typesAndContents[i + 1] throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < typesAndContents.length; i += 2) {
      b.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"p" + i + "\"\r\n");
      if (typesAndContents[i] != null) b.append("Content-Type: " + typesAndContents[i] + "\r\n");
      b.append("\r\n" + typesAndContents[i + 1] + "\r\n");
    }
    return b.append("--" + BOUNDARY + "--\r\n").toString();
  }

  static Response sendMultipart(String method, String path, String... typesAndContents) throws Exception {
    return send(method, path, "multipart/form-data; boundary=" + BOUNDARY, multipart(typesAndContents));
  }

  @Test
  public void jsonBodySetsPropertiesCallsMethodsAndCreatesItems() throws Exception {
    // Keys in a JSON body fill arg1, arg2 and so on, as query parameters do, and JSON numbers and
    // booleans are accepted for int and boolean targets.
    assertEquals("true", result(send("PUT", BEAN + "/count", JSON, "{\"arg1\": 5}")));
    assertEquals("5", get("count"));
    assertEquals("true", result(send("PUT", BEAN + "/flag", JSON, "{\"arg1\": true}")));
    assertEquals("true", get("flag"));
    assertEquals("5", result(send("POST", BEAN + "/add", JSON, "{\"arg1\": 2, \"arg2\": 3}")));
    // a query parameter overrides the body value of the same name
    assertEquals("true", result(send("PUT", BEAN + "/count?arg1=7", JSON, "{\"arg1\": 5}")));
    assertEquals("7", get("count"));
    // multibyte characters across the 4096-byte read boundary keep their value
    String note = "a" + "\u00e9".repeat(3000);
    assertEquals("true", result(send("PUT", BEAN + "/note", JSON, "{\"arg1\": \"" + note + "\"}")));
    assertEquals(note, get("note"));

    // System.nanoTime gives each run its own login.
    String login = "input-json-" + System.nanoTime();
    // A body posted to the item descriptor URL creates a user, and the 201 answer carries the new
    // item's properties.
    Response r = send("POST", USERS, JSON, "{\"login\":\"" + login + "\",\"age\":40}");
    assertEquals(r.body, 201, r.status);
    JSONObject item = new JSONObject(r.body);
    assertEquals(login, item.getString("login"));
    assertEquals(40, item.getInt("age"));
  }

  @Test
  public void xmlBodySetsPropertiesCallsMethodsAndCreatesItems() throws Exception {
    assertEquals("true", result(send("PUT", BEAN + "/count", XML, "<params><arg1>9</arg1></params>")));
    assertEquals("9", get("count"));
    assertEquals("42", result(send("POST", BEAN + "/add", XML, "<params><arg1>2</arg1><arg2>40</arg2></params>")));

    String login = "input-xml-" + System.nanoTime();
    // The root element's name varies (params, user, p), and its child elements supply the values.
    Response r = send("POST", USERS, XML, "<user><login>" + login + "</login><age>41</age></user>");
    assertEquals(r.body, 201, r.status);
    assertEquals(41, new JSONObject(r.body).getInt("age"));
  }

  @Test
  public void nestedObjectsBecomeBeansWhenTheyNameAClass() throws Exception {
    // a Class-typed property given as "class <name>" is set without the prefix, in JSON and in XML
    assertEquals("p@4:java.lang.String", result(send("POST", BEAN + "/describe", JSON,
        "{\"arg1\": {\"class\":\"atg.rest.app.InputPoint\",\"x\":4,\"label\":\"p\",\"kind\":\"class java.lang.String\"}}")));
    // In XML, the class is given by an atg-rest-class-type element instead of a class key.
    assertEquals("q@3:java.lang.Long", result(send("POST", BEAN + "/describe", XML,
        "<params><arg1><atg-rest-class-type>atg.rest.app.InputPoint</atg-rest-class-type>"
        + "<x>3</x><label>q</label><kind>class java.lang.Long</kind></arg1></params>")));
    // without a class a JSON object stays JSON text; an XML element with children needs one
    assertEquals("true", result(send("PUT", BEAN + "/note", JSON, "{\"arg1\": {\"a\":1}}")));
    // The nested JSON object is stored in note as its JSON text.
    assertEquals("{\"a\":1}", get("note"));
    assertEquals(400, send("POST", BEAN + "/describe", XML, "<params><arg1><x>3</x></arg1></params>").status);
    // a class that is not allowed is refused before it is loaded
    Response r = send("POST", BEAN + "/describe", JSON, "{\"arg1\": {\"class\":\"java.util.Date\"}}");
    assertEquals(400, r.status);
    assertTrue(r.body, r.body.contains("may not be named") && r.body.contains("java.util.Date"));
    r = send("POST", BEAN + "/describe", XML, "<params><arg1><class>java.util.Date</class></arg1></params>");
    assertTrue(r.body, r.status == 400 && r.body.contains("may not be named"));
  }

  @Test
  public void multipartPartSuppliesTheParameters() throws Exception {
    // an ordinary form field (no content type) before the JSON part is passed over
    assertEquals("true", result(sendMultipart("PUT", BEAN + "/count", null, "x", JSON, "{\"arg1\": 11}")));
    assertEquals("11", get("count"));
    assertEquals("true", result(sendMultipart("PUT", BEAN + "/note", JSON, "{\"arg1\": \"\u00e9\"}")));
    assertEquals("\u00e9", get("note"));
    // A text/xml part is read as XML and combined with arg2 from the query, giving 12 + 1 = 13. A
    // text/plain part after a form field answers 400, and so does a multipart body with no parts.
    assertEquals("13", result(sendMultipart("POST", BEAN + "/add?arg2=1", "text/xml", "<p><arg1>12</arg1></p>")));
    assertEquals(400, sendMultipart("PUT", BEAN + "/count", null, "x", "text/plain", "{\"arg1\": 1}").status);
    assertEquals(400, sendMultipart("PUT", BEAN + "/count").status);
  }

  @Test
  public void formEncodedPutBodySetsTheProperty() throws Exception {
    String form = "application/x-www-form-urlencoded";
    // a+b%26c decodes to a b&c, since + is a space and %26 is an ampersand.
    assertEquals("true", result(send("PUT", BEAN + "/note", form, "arg1=a+b%26c")));
    assertEquals("a b&c", get("note"));
  }

  @Test
  public void brokenBodiesGiveTheParserError() throws Exception {
    // A truncated JSON body answers 400 naming JSONException, while truncated XML answers 500
    // naming DocumentException. A broken JSON part inside a multipart body also answers 400.
    Response r = send("PUT", BEAN + "/count", JSON, "{\"arg1\": ");
    assertEquals(400, r.status);
    assertTrue(r.body, r.body.contains("JSONException"));
    r = send("PUT", BEAN + "/count", XML, "<params><arg1>");
    assertEquals(500, r.status);
    assertTrue(r.body, r.body.contains("DocumentException"));
    assertEquals(400, sendMultipart("PUT", BEAN + "/count", JSON, "{x").status);
  }
}
