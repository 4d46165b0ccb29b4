/*
 * Checks how filtering files and per-request filters shape what bean and repository requests read
 * and write. Each test loads its own files by replacing the FilteringManager's file list and
 * restarting it, and the @After step reloads the shipped file so that one test's filters do not
 * reach the next. Two FilteringBean components are registered once for the class. The tests also
 * create and change users in the memory repository, and the last one checks that a broken file or
 * customizer makes the manager's start fail.
 */
package atg.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.rest.app.FilteringBean;
import atg.rest.filtering.FilteringManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The FilteringManager's XML file and the per-request filters shape what is read and written. */
public class FilteringTest extends RestTestSupport {
  static final String USERS = "/repository/atg/repository/MemoryRepository/user";
  /**
   * bob has a child named carl; the bean registered as Other is olga, with no child.
   */
  static FilteringBean sBean = new FilteringBean("bob", new FilteringBean("carl", null));

  @BeforeClass
  public static void register() {
    nucleus().addComponent("/test/filtering/Bean", sBean);
    nucleus().addComponent("/test/filtering/Other", new FilteringBean("olga", null));
  }

  static FilteringManager manager() {
    return (FilteringManager) nucleus().resolveName("/atg/rest/filtering/FilteringManager");
  }

  /**
   * Setting the files alone changes nothing; doStartService reads them again.
   */
  static void load(String... pFiles) throws Exception {
    manager().setConfigurationFiles(xmlFiles(pFiles));
    manager().doStartService();
  }

  @After
  public void restoreShippedFile() throws Exception {
    load("/atg/rest/filtering/filteringConfiguration.xml");
  }

  static JSONObject get(String pPath) throws Exception {
    return json(call("GET", pPath), 200);
  }

  @Test
  public void defaultIncludeShowsAllButHiddenElseOnlyListed() throws Exception {
    load("/filtering/beans.xml");
    // An entry with default include shows every property except the hidden ones. Other is held to
    // its listed name only, so its whole output is {"name":"olga"}.
    JSONObject bean = get("/bean/test/filtering/Bean");
    assertEquals("bob", bean.getString("name"));
    assertTrue(bean.has("note"));
    assertFalse(bean.has("secret"));
    assertEquals(400, call("GET", "/bean/test/filtering/Bean/secret").status);
    assertEquals("{\"name\":\"olga\"}", get("/bean/test/filtering/Other").toString());
  }

  @Test
  public void unreadableFileIsSkipped() throws Exception {
    // A file that cannot be read is passed over, and the file after it still applies.
    load("/filtering/missing.xml", "/filtering/beans.xml");
    assertFalse(get("/bean/test/filtering/Bean").has("secret"));
  }

  @Test
  public void targetComponentExpandAndCustomizerShapeValues() throws Exception {
    load("/filtering/beans.xml");
    JSONObject bean = get("/bean/test/filtering/Bean");
    // The file's entries derive these values: childName through a target into the child, otherName
    // from another component, tags as list text, and shout through a customizer that turns bob
    // into BOB.
    assertEquals("carl", bean.getString("childName"));
    assertEquals("olga", bean.getString("otherName"));
    assertEquals("[a, b]", bean.getString("tags"));
    assertEquals("BOB", bean.getString("shout"));
  }

  @Test
  public void onlyListedPropertiesNeedWritable() throws Exception {
    load("/filtering/beans.xml");
    // count can be set and name answers 403, while note, which is not listed in the entry, can
    // still be set.
    assertEquals(200, call("PUT", "/bean/test/filtering/Bean/count?arg1=7").status);
    assertEquals(7, sBean.getCount());
    assertEquals(403, call("PUT", "/bean/test/filtering/Bean/name?arg1=x").status);
    assertEquals(200, call("PUT", "/bean/test/filtering/Bean/note?arg1=n").status);
    assertEquals("n", sBean.getNote());
  }

  @Test
  public void depthEntryAppliesAtItsNestingDepth() throws Exception {
    load("/filtering/beans.xml");
    // At depth 1 the nested child is filtered by the entry for that depth, which leaves only
    // count.
    JSONObject bean = get("/bean/test/filtering/Bean?atg-rest-depth=1");
    assertEquals("bob", bean.getString("name"));
    assertEquals("{\"count\":0}", bean.getJSONObject("child").toString());
  }

  @Test
  public void itemDescriptorEntryHidesAndGuardsWrites() throws Exception {
    load("/filtering/beans.xml");
    // Creating a user that sets email is refused with 403, but login alone creates one with 201.
    // The returned repositoryId completes the item URL.
    assertEquals(403, call("POST", USERS + "?login=filtering-ann&email=a@x").status);
    Response created = call("POST", USERS + "?login=filtering-ann");
    assertEquals(created.body, 201, created.status);
    String item = USERS + "/" + new JSONObject(created.body).getString("repositoryId");
    JSONObject user = get(item);
    assertEquals("filtering-ann", user.getString("login"));
    assertFalse(user.has("email") || user.has("tags"));
    // The hidden email answers 400 on read and 403 on write, and age also answers 403; login can
    // still be changed.
    assertEquals(400, call("GET", item + "/email").status);
    assertEquals(403, call("PUT", item + "/email?arg1=x").status);
    assertEquals(403, call("PUT", item + "?age=3").status);
    assertEquals(200, call("PUT", item + "?login=filtering-bea").status);
    assertEquals("filtering-bea", get(item).getString("login"));
  }

  @Test
  public void virtualComponentIsServedFromTheFile() throws Exception {
    // Virtual answers 404 until the file is loaded, and then answers with a beanName taken from
    // bob.
    assertEquals(404, call("GET", "/bean/test/filtering/Virtual").status);
    load("/filtering/beans.xml");
    assertEquals("{\"beanName\":\"bob\"}", get("/bean/test/filtering/Virtual").toString());
  }

  @Test
  public void requestParameterFiltersOneResponse() throws Exception {
    // The filter JSON maps a component path to entries. maxDepthAllowed is kept as it is, fm is
    // read from filteringManager.absoluteName and class is hidden, which leaves exactly two
    // properties. The filter applies to that one response, and a malformed value such as %7Bbad
    // leaves the output unfiltered.
    String filters = "{\"/atg/rest/Configuration\":[{\"properties\":{\"maxDepthAllowed\":{},"
        + "\"fm\":{\"target\":\"filteringManager.absoluteName\"},\"class\":{\"hidden\":true}}}]}";
    JSONObject filtered = get("/bean/atg/rest/Configuration?atg-rest-property-filters="
        + URLEncoder.encode(filters, StandardCharsets.UTF_8));
    assertEquals(2, filtered.length());
    assertEquals("/atg/rest/filtering/FilteringManager", filtered.getString("fm"));
    assertEquals(2, filtered.getInt("maxDepthAllowed"));
    assertTrue(get("/bean/atg/rest/Configuration").has("class"));
    assertTrue(get("/bean/atg/rest/Configuration?atg-rest-property-filters=%7Bbad").has("class"));
  }

  @Test
  public void brokenFileOrCustomizerStopsTheStart() throws Exception {
    String[][] cases = {{"/filtering/broken.xml", "SAXParseException"},
                        {"/filtering/badCustomizer.xml", "ClassNotFoundException: atg.rest.app.NoSuchCustomizer"}};
    // The start is called through the bean URL of doStartService, so the failure comes back as a
    // 500 whose body names the ServiceException and its cause. The @After reload brings back a
    // working configuration.
    for (String[] c : cases) {
      manager().setConfigurationFiles(xmlFiles(c[0]));
      Response r = call("POST", "/bean/atg/rest/filtering/FilteringManager/doStartService");
      assertEquals(500, r.status);
      assertTrue(r.body, r.body.contains("ServiceException") && r.body.contains(c[1]));
    }
  }
}
