/*
 * A form handler, marked by DropletFormHandler, whose two handle methods append their names to a
 * record and return true, so the record shows which of them ran and in what order.
 */
package atg.rest.app;

import atg.droplet.DropletFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

/** An application's form handler whose handle methods the access-control file guards. */
public class SecurityFormHandler implements DropletFormHandler {
  private String mLogin;
  /**
   * Starts empty, so after a login alone it reads login with a trailing space.
   */
  private String mHandled = "";

  public String getLogin() { return mLogin; }
  public void setLogin(String pLogin) { mLogin = pLogin; }
  public String getHandled() { return mHandled; }

  public boolean handleLogin(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    mHandled += "login ";
    return true;
  }

  public boolean handleCancel(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    mHandled += "cancel ";
    return true;
  }
}
