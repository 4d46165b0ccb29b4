/*
 * Checks that the shared server answers: the Configuration component reads back as JSON, a
 * component-valued property comes back as a /rest/bean URL, and an unknown component gives 404.
 */
package atg.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ServerStartTest extends RestTestSupport {

  @Test
  public void readsAComponentAndRefusesAnUnknownOne() throws Exception {
    Response r = call("GET", "/bean/atg/rest/Configuration");
    assertEquals(200, r.status);
    JSONObject json = new JSONObject(r.body);
    assertEquals(2, json.getInt("maxDepthAllowed"));
    assertTrue(json.getString("filteringManager").endsWith("/rest/bean/atg/rest/filtering/FilteringManager"));
    assertEquals(404, call("GET", "/bean/atg/rest/NoSuchThing").status);
  }
}
