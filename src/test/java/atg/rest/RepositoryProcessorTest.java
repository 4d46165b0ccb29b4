/*
 * Drives the repository endpoints over HTTP against the user item type: creating, listing and
 * paging, RQL queries, reading items and property paths, updating and deleting. Each test first
 * POSTs its own users with distinct ids and logins, then checks the status codes and JSON bodies
 * of the calls that follow. The server is started once and shared, and nothing here clears the
 * repository, so list checks use lower bounds rather than exact counts.
 */
package atg.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Repository requests over the start's /atg/repository/MemoryRepository (item type user). */
public class RepositoryProcessorTest extends RestTestSupport {
  /**
   * Nucleus path of the repository, also used in item references of the form REPO:user:<id> that
   * link one item to another.
   */
  static final String REPO = "/atg/repository/MemoryRepository";
  /**
   * Path of the user item type, relative to the /rest base that call prefixes.
   */
  static final String USERS = "/repository" + REPO + "/user";

  /**
   * Parses the body without checking the status, unlike the two-argument json of RestTestSupport;
   * a body that is not a JSON object throws.
   */
  static JSONObject json(Response r) throws Exception {
    return new JSONObject(r.body);
  }

  /**
   * The query is URL-encoded so spaces, quotes and operators survive as one parameter, e.g. age >
   * 30 is sent as age+%3E+30.
   */
  static String rql(String pQuery) throws Exception {
    return USERS + "?atg-rest-rql=" + URLEncoder.encode(pQuery, "UTF-8");
  }

  @Test
  public void createsItems() throws Exception {
    // %5B and %5D are the brackets, so tags arrives as [a,b], a multi-valued value; without an id
    // in the path the id comes back in repositoryId.
    Response r = call("POST", USERS + "?login=rjCreate&age=31&tags=%5Ba,b%5D");
    assertEquals(201, r.status);
    JSONObject item = json(r);
    assertEquals("rjCreate", item.getString("login"));
    assertEquals(31, item.getInt("age"));
    String id = item.getString("repositoryId");
    // A multi-valued property is written as the URL of its own sub-resource, which the next line
    // follows.
    assertTrue(item.getString("tags").endsWith(USERS + "/" + id + "/tags"));
    assertEquals("[\"a\",\"b\"]", json(call("GET", USERS + "/" + id + "/tags")).getJSONArray("tags").toString());

    // Links manager to the first item by reference; the simple-response-codes flag turns the 201
    // of a creation into 200.
    r = call("POST", USERS + "/rj-c2?login=rjCreate2&manager=" + REPO + ":user:" + id + "&atg-rest-simple-response-codes=true");
    assertEquals(200, r.status);
    assertEquals("rj-c2", json(r).getString("repositoryId"));
    assertTrue(json(r).getString("manager").endsWith(USERS + "/" + id));

    // A transient item is returned with 201 but reads back as an empty object, so it was not kept.
    r = call("POST", USERS + "/rj-c3?login=rjTransient&atg-rest-transient=true");
    assertEquals(201, r.status);
    assertEquals("rjTransient", json(r).getString("login"));
    assertEquals("{}", call("GET", USERS + "/rj-c3").body);

    // an id that is taken
    assertEquals(500, call("POST", USERS + "/rj-c2?login=again").status);
  }

  @Test
  public void listsAndPagesItems() throws Exception {
    call("POST", USERS + "/rj-l1?login=rjList1");
    call("POST", USERS + "/rj-l2?login=rjList2");
    Response r = call("GET", USERS);
    assertEquals(200, r.status);
    JSONArray all = json(r).getJSONArray("user");
    assertTrue(all.length() >= 2);
    // Without depth, list entries are item URLs that include the /rest prefix.
    assertTrue(r.body.contains("/rest" + USERS + "/rj-l1\""));

    // The index is zero-based, so index 1 with count 1 must equal the second entry of the full
    // list.
    JSONArray page = json(call("GET", USERS + "?atg-rest-index=1&atg-rest-count=1")).getJSONArray("user");
    assertEquals(1, page.length());
    assertEquals(all.getString(1), page.getString(0));
    // An index without a count returns everything from that index on, here one fewer than the full
    // list.
    assertEquals(all.length() - 1, json(call("GET", USERS + "?atg-rest-index=1")).getJSONArray("user").length());
    // the XML output writes the page the query made, without paging it again
    String xml = call("GET", USERS + "?atg-rest-index=1&atg-rest-count=1&atg-rest-output=xml").body;
    // Splitting on the tag gives one more piece than there are tags, hence the minus one, e.g. one
    // element gives two pieces.
    assertEquals(1, xml.split("<element>").length - 1);
    assertTrue(xml.contains("<element>" + all.getString(1) + "</element>"));
    xml = call("GET", USERS + "?atg-rest-index=1&atg-rest-output=xml").body;
    assertEquals(all.length() - 1, xml.split("<element>").length - 1);

    // Depth 1 expands each listed item into an object, so its login shows inline.
    assertTrue(call("GET", USERS + "?atg-rest-depth=1").body.contains("\"login\": \"rjList2\""));

    // An unknown item type, a missing item type and a component that is not a repository give 400;
    // an unresolved component path gives 404.
    assertEquals(400, call("GET", "/repository" + REPO + "/nosuchtype").status);
    assertEquals(400, call("GET", "/repository" + REPO).status);
    assertEquals(400, call("GET", "/repository/atg/rest/Configuration/user").status);
    assertEquals(404, call("GET", "/repository/atg/nosuch/user").status);
    assertEquals(400, call("GET", USERS + "?atg-rest-index=x").status);
  }

  @Test
  public void runsRqlQueries() throws Exception {
    call("POST", USERS + "/rj-q1?login=rjq-bea&age=35");
    call("POST", USERS + "/rj-q2?login=rjq-al&age=41&manager=" + REPO + ":user:rj-q1");
    call("POST", USERS + "/rj-q3?login=rjq-cy&age=20");
    // Ages 35, 41 and 20: rj-q3 fails age > 30, and by login rjq-al (rj-q2) sorts before rjq-bea
    // (rj-q1).
    Response r = call("GET", rql("age > 30 AND login STARTS WITH \"rjq-\" ORDER BY login"));
    assertEquals(200, r.status);
    JSONArray found = json(r).getJSONArray("user");
    assertEquals(2, found.length());
    assertTrue(found.getString(0).endsWith("/rj-q2"));
    assertTrue(found.getString(1).endsWith("/rj-q1"));

    // NOT age < 30 keeps rj-q1 (35) and rj-q2 (41); the login test matches rj-q1 and manager.login
    // matches rj-q2 through its reference; descending age gives rj-q2, rj-q1, and RANGE 0+1 keeps
    // only rj-q2.
    found = json(call("GET", rql("NOT age < 30 AND (login = \"rjq-bea\" OR manager.login = \"rjq-bea\") ORDER BY age SORT DESC RANGE 0+1"))).getJSONArray("user");
    assertEquals(1, found.length());
    assertTrue(found.getString(0).endsWith("/rj-q2"));
    // No match yields a null user entry, not an empty array.
    assertTrue(json(call("GET", rql("login = \"rjq-none\""))).isNull("user"));

    // Paging parameters together with RQL are refused; the query's own RANGE pages it instead.
    assertEquals(400, call("GET", rql("ALL") + "&atg-rest-index=0").status);
    assertEquals(400, call("GET", rql("ALL") + "&atg-rest-count=1").status);
    // A malformed query gives 500, not 400.
    assertEquals(500, call("GET", rql("age >")).status);
  }

  @Test
  public void readsItemsPropertiesAndPaths() throws Exception {
    call("POST", USERS + "/rj-r1?login=rjBoss&age=50&tags=%5Bx,y%5D");
    call("POST", USERS + "/rj-r2?login=rjWorker&manager=" + REPO + ":user:rj-r1");
    Response r = call("GET", USERS + "/rj-r1");
    assertEquals(200, r.status);
    JSONObject item = json(r);
    assertEquals("rj-r1", item.getString("repositoryId"));
    assertEquals(50, item.getInt("age"));
    // An unset property is present as JSON null rather than left out.
    assertTrue(item.isNull("email"));

    assertEquals("rjWorker", json(call("GET", USERS + "/rj-r2/login")).getString("login"));
    // Indexing a multi-valued property is zero-based and the value comes under the key element, so
    // index 1 of [x,y] is y.
    assertEquals("y", json(call("GET", USERS + "/rj-r1/tags/1")).getString("element"));
    // The path follows the manager reference to rj-r1 and reads that item's login.
    assertEquals("rjBoss", json(call("GET", USERS + "/rj-r2/manager/login")).getString("login"));
    assertTrue(json(call("GET", USERS + "/rj-r2/manager")).getString("manager").endsWith(USERS + "/rj-r1"));
    assertEquals("rjBoss", json(call("GET", USERS + "/rj-r2/manager?atg-rest-depth=1")).getJSONObject("manager").getString("login"));
    // rj-r1 has no manager, so a path through it is refused.
    assertEquals(400, call("GET", USERS + "/rj-r1/manager/login").status);
  }

  @Test
  public void updatesItems() throws Exception {
    call("POST", USERS + "/rj-u1?login=rjUpd&tags=%5Ba%5D");
    call("POST", USERS + "/rj-u2?login=rjUpdBoss");
    Response r = call("PUT", USERS + "/rj-u1?email=u@x.org&age=44&tags=%5Bb%5D");
    assertEquals(200, r.status);
    assertEquals(true, json(r).getBoolean("atgResponse"));
    JSONObject item = json(call("GET", USERS + "/rj-u1"));
    assertEquals("u@x.org", item.getString("email"));
    assertEquals(44, item.getInt("age"));
    // By default multi-values are appended: [a] plus [b] gives [a,b].
    assertEquals("[\"a\",\"b\"]", json(call("GET", USERS + "/rj-u1/tags")).getJSONArray("tags").toString());

    // With appending switched off the new list replaces the old one.
    assertEquals(200, call("PUT", USERS + "/rj-u1?tags=%5Bc%5D&atg-rest-append-multi-values=false").status);
    assertEquals("[\"c\"]", json(call("GET", USERS + "/rj-u1/tags")).getJSONArray("tags").toString());
    // A PUT that names no property is refused.
    assertEquals(400, call("PUT", USERS + "/rj-u1").status);

    // A PUT on a property path takes its value from the value parameter.
    assertEquals(200, call("PUT", USERS + "/rj-u1/login?value=rjUpd2").status);
    assertEquals("rjUpd2", json(call("GET", USERS + "/rj-u1/login")).getString("login"));
    assertEquals(200, call("PUT", USERS + "/rj-u1/manager?value=" + REPO + ":user:rj-u2").status);
    // Writes through the reference, so the change lands on rj-u2.
    assertEquals(200, call("PUT", USERS + "/rj-u1/manager/email?value=boss@x.org").status);
    assertEquals("boss@x.org", json(call("GET", USERS + "/rj-u2/email")).getString("email"));
    // A property PUT with no parameter, or with two, is refused.
    assertEquals(400, call("PUT", USERS + "/rj-u1/login").status);
    assertEquals(400, call("PUT", USERS + "/rj-u1/login?a=1&b=2").status);
    r = call("PUT", USERS + "/rj-none?login=x");
    assertEquals(400, r.status);
    // The body names the missing item as type:id.
    assertTrue(r.body, r.body.contains("The item does not exist: user:rj-none"));
    assertEquals(400, call("POST", USERS + "/rj-none/login?value=x").status);
  }

  @Test
  public void deletesItems() throws Exception {
    call("POST", USERS + "/rj-d1?login=rjDel1");
    call("POST", USERS + "/rj-d2?login=rjDel2");
    // A delete answers 410 with atgResponse true, and the item then reads as an empty object.
    Response r = call("DELETE", USERS + "/rj-d1");
    assertEquals(410, r.status);
    assertEquals(true, json(r).getBoolean("atgResponse"));
    assertEquals("{}", call("GET", USERS + "/rj-d1").body);
    // The simple-response-codes flag turns the 410 into 200.
    assertEquals(200, call("DELETE", USERS + "/rj-d2?atg-rest-simple-response-codes=true").status);
    // The item is already gone, so a second delete is refused.
    assertEquals(400, call("DELETE", USERS + "/rj-d2").status);
    // A delete without an item id is refused.
    assertEquals(400, call("DELETE", USERS).status);
  }
}
