/*
 * Checks how the security processor applies an access-control file to bean calls, form handler
 * calls and repository calls. Before each test five components are registered under /test/security
 * and the test file is loaded into the shared security manager. After each test the processor's
 * manager and switches are put back and the shipped file is reloaded, since the server and its
 * components outlive each test. A refusal is expected as 401 with the denial message followed by
 * the component path.
 */
package atg.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.rest.app.SecurityBean;
import atg.rest.app.SecurityFormHandler;
import atg.rest.processor.RestSecurityProcessor;
import atg.rest.security.RestSecurityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The access-control file decides, through the security processor, which calls are allowed. */
public class SecurityTest extends RestTestSupport {
  /**
   * Denial text from the message bundle; assertDenied expects it followed by a space and the
   * component path.
   */
  static final String DENIED = Messages.getString("RestSecurityProcessor.AccessNotAllowed");

  /**
   * Each SecurityBean starts with note first, so an unchanged note shows that a refused write did
   * nothing.
   */
  SecurityBean mBean = new SecurityBean();
  SecurityBean mOther = new SecurityBean();
  SecurityBean mOpen = new SecurityBean();
  SecurityBean mFree = new SecurityBean();
  SecurityFormHandler mHandler = new SecurityFormHandler();

  static RestSecurityManager manager() {
    return (RestSecurityManager) nucleus().resolveName("/atg/rest/security/RestSecurityManager");
  }

  static RestSecurityProcessor processor() {
    return (RestSecurityProcessor) nucleus().resolveName("/atg/rest/processor/RestSecurityProcessor");
  }

  /**
   * The definition files are set before the service is started, so it starts with them.
   */
  static void load(String... pFiles) throws Exception {
    manager().setRestSecurityDefinitionFiles(xmlFiles(pFiles));
    manager().doStartService();
  }

  static void assertDenied(Response pResponse, String pComponent) {
    assertEquals(401, pResponse.status);
    assertTrue(pResponse.body, pResponse.body.contains(DENIED + " " + pComponent));
  }

  @Before
  public void loadTestFile() throws Exception {
    nucleus().addComponent("/test/security/Bean", mBean);
    nucleus().addComponent("/test/security/Other", mOther);
    nucleus().addComponent("/test/security/open/Bean", mOpen);
    nucleus().addComponent("/test/security/Free", mFree);
    nucleus().addComponent("/test/security/FormHandler", mHandler);
    load("/security/securityTest.xml");
  }

  /**
   * withoutASecurityFileEveryBeanCallIsRefused swaps the manager and repositoryAndEnabledSwitches
   * turns both switches off; without this, later tests would run with those changes.
   */
  @After
  public void restoreShippedFile() throws Exception {
    processor().setRestSecurityManager(manager());
    processor().setEnabled(true);
    processor().setAllowAccessForUnsecuredRepository(true);
    load("/atg/rest/security/restSecurityConfiguration.xml");
  }

  @Test
  public void defaultWildcardExactAndUnsecuredResources() throws Exception {
    // Other may be read but not written; open/Bean and Free may be written; Bean is refused.
    assertEquals(200, call("GET", "/bean/test/security/Other/note").status);
    assertDenied(call("PUT", "/bean/test/security/Other/note?arg1=changed"), "/test/security/Other");
    assertEquals("first", mOther.getNote());
    assertEquals(200, call("PUT", "/bean/test/security/open/Bean/note?arg1=changed").status);
    assertEquals("changed", mOpen.getNote());
    assertEquals(200, call("PUT", "/bean/test/security/Free/note?arg1=changed").status);
    assertEquals("changed", mFree.getNote());
    assertDenied(call("PUT", "/bean/test/security/Bean/note?arg1=changed"), "/test/security/Bean");
    assertEquals("first", mBean.getNote());
  }

  @Test
  public void unreadableFileIsSkippedAndAResourceAclIsNotTheDefault() throws Exception {
    // The first file does not exist, yet the load goes on with the second, under which Bean is
    // readable and Other is refused.
    load("/security/missing.xml", "/security/resourceAclOnly.xml");
    assertEquals(200, call("GET", "/bean/test/security/Bean/note").status);
    assertDenied(call("GET", "/bean/test/security/Other/note"), "/test/security/Other");
  }

  @Test
  public void propertyAndMethodEntriesOverrideTheComponent() throws Exception {
    // The secret property's own entries refuse reading but allow writing.
    assertDenied(call("GET", "/bean/test/security/Bean/secret"), "/test/security/Bean");
    assertEquals(200, call("PUT", "/bean/test/security/Bean/secret?arg1=told").status);
    assertEquals("told", mBean.getSecret());
    // touch is allowed, and its first call returns 1.
    Response r = call("POST", "/bean/test/security/Bean/touch");
    assertEquals(200, r.status);
    assertEquals("{\"atgResponse\": 1}", r.body.trim());
    // The entry matches add only with the (I) signature given; without it the call is refused, so
    // calls ends at 1 + 2 = 3.
    assertEquals(200, call("POST", "/bean/test/security/Bean/add?arg1=2&atg-rest-method=(I)").status);
    assertDenied(call("POST", "/bean/test/security/Bean/add?arg1=5"), "/test/security/Bean");
    assertDenied(call("POST", "/bean/test/security/Other/touch"), "/test/security/Other");
    assertEquals(3, mBean.getCalls());
    assertEquals(0, mOther.getCalls());
  }

  @Test
  public void formHandlerMethodEntryNamesTheHandleMethod() throws Exception {
    // Login is allowed and Cancel refused, so only login is recorded.
    Response r = call("POST", "/bean/test/security/FormHandler/Login?login=ann");
    assertEquals(200, r.status);
    assertEquals("{\"atgResponse\": true}", r.body.trim());
    assertDenied(call("POST", "/bean/test/security/FormHandler/Cancel"), "/test/security/FormHandler");
    assertEquals("login ", mHandler.getHandled());
  }

  @Test
  public void repositoryAndEnabledSwitches() throws Exception {
    String users = "/repository/atg/repository/MemoryRepository/user";
    assertEquals(200, call("GET", users).status);
    // With unsecured repositories disallowed, a repository call is refused with its own message.
    processor().setAllowAccessForUnsecuredRepository(false);
    Response r = call("GET", users);
    assertEquals(401, r.status);
    assertTrue(r.body.contains(Messages.getString("RestSecurityProcessor.AccessNotAllowedForUnsecuredRepository")));
    // With the processor disabled every call passes, even the write to Other refused earlier.
    processor().setEnabled(false);
    assertEquals(200, call("GET", users).status);
    assertEquals(200, call("PUT", "/bean/test/security/Other/note?arg1=changed").status);
    assertEquals("changed", mOther.getNote());
  }

  @Test
  public void withoutASecurityFileEveryBeanCallIsRefused() throws Exception {
    // A new manager gets only the security configuration and no definition files; with it, every
    // bean call is refused and no bean changes.
    RestSecurityManager bare = new RestSecurityManager();
    bare.setSecurityConfiguration(manager().getSecurityConfiguration());
    bare.doStartService();
    processor().setRestSecurityManager(bare);
    assertDenied(call("GET", "/bean/atg/rest/Configuration"), "/atg/rest/Configuration");
    assertDenied(call("PUT", "/bean/test/security/Free/note?arg1=changed"), "/test/security/Free");
    assertDenied(call("POST", "/bean/test/security/Bean/touch"), "/test/security/Bean");
    assertEquals("first", mFree.getNote());
    assertEquals(0, mBean.getCalls());
  }
}
