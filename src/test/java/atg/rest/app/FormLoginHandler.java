/*
 * A login form whose setters append their input's name to a trail, so the order in which inputs
 * were applied can be checked. handleLogin validates into a list of form exceptions, and the other
 * handle methods include a page, redirect, redirect locally or forward. Both exception getters
 * return that same list.
 */
package atg.rest.app;

import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

/** An application's form handler: a login form that records the order its inputs are set in. */
public class FormLoginHandler {
  private String mLogin;
  private String mPassword;
  /**
   * Cleared and refilled by each handleLogin; both exception getters return this list.
   */
  private final List<Throwable> mFormExceptions = new ArrayList<Throwable>();
  private final List<String> mTrail = new ArrayList<String>();

  public String getLogin() { return mLogin; }
  /**
   * Every call appends, so setting the same input twice records it twice.
   */
  public void setLogin(String pLogin) { mLogin = pLogin; mTrail.add("login"); }
  public String getPassword() { return mPassword; }
  public void setPassword(String pPassword) { mPassword = pPassword; mTrail.add("password"); }
  public List<Throwable> getFormExceptions() { return mFormExceptions; }
  // None of the form exceptions has been shown yet.
  public List<Throwable> getUncheckedFormExceptions() { return mFormExceptions; }
  public List<String> getTrail() { return mTrail; }

  public boolean handleLogin(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    // Cleared first, so only this submission's errors remain.
    mFormExceptions.clear();
    // A missing login gives an exception without a message.
    if (mLogin == null)
      mFormExceptions.add(new Exception());
    // Trace: login ann with no password adds Wrong password for ann and returns false; no login
    // and a wrong password add two exceptions, the first without a message.
    if (!"secret".equals(mPassword))
      mFormExceptions.add(new Exception("Wrong password for " + mLogin));
    return mFormExceptions.isEmpty();
  }

  // The included page marks the request.
  public boolean handleInclude(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    pRequest.getRequestDispatcher("/form-include").include(pRequest, pResponse);
    // True only if the included page set the attribute to Boolean.TRUE.
    return Boolean.TRUE.equals(pRequest.getAttribute("formIncluded"));
  }

  public boolean handleRedirect(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws IOException {
    // Returns true after the redirect has been sent.
    pResponse.sendRedirect("/done");
    return true;
  }

  public boolean handleLocalRedirect(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws IOException {
    pResponse.sendLocalRedirect("/done", pRequest);
    return true;
  }

  public boolean handleForward(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    // Returns true after forwarding.
    pRequest.getRequestDispatcher("/done").forward(pRequest, pResponse);
    return true;
  }
}
