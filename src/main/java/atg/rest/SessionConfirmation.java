package atg.rest;

import atg.nucleus.GenericService;
import atg.servlet.ServletUtil;

/**
 * Hands out the current request's session confirmation number once per instance.
 * RestFormSubmissionHandler checks isRead to decide whether a form requires confirmation.
 */
public class SessionConfirmation
  extends GenericService
  {
  //-------------------------------------
  // constants
  //-------------------------------------
  /**
   * This property contains class version string
   */
  public static String CLASS_VERSION =
                       "$Id: //product/REST/version/10.0.3/atg-rest/core/"+
                       "src/main/java/atg/rest/SessionConfirmation.java#2 "+
                       "$$Change: 651448 $";
                       
  //-----------------------------------
  // properties
  //-------------------------------------

  //-------------------------------------
  /**
   * Whether the session confirmation number has been read
   */
  private boolean mRead = false;

  //-------------------------------------
  /**
   * Return the value of the read property.
   *
   * @return value of read.
   */
  public boolean isRead()
    {
    return mRead;
    }

  //-------------------------------------
  /**
   * Set the Read.
   *
   * @param pRead Value for property read.
   */
  private void setRead(boolean pRead)
    {
    // Private, so only getSessionConfirmationNumber sets the flag, and nothing shown resets it.
    mRead = pRead;
    }

  //-------------------------------------
  /**
   * Returns the current request's session confirmation number. It can be
   * read only once; later calls throw an IllegalStateException.
   */
  public long getSessionConfirmationNumber()
    {
    // The flag is set before the number is fetched, so a failing lookup still counts as a read.
    if (!isRead()) {
      setRead(true);
      return ServletUtil.getCurrentRequest().getSessionConfirmationNumber();
    } else {
      // If the message key is missing from the bundle, the text is the key wrapped in exclamation
      // marks.
      throw new IllegalStateException
             (Messages.getString("SessionConfirmation.AlreadyReadForThisSession"));
    }
    }
  }
