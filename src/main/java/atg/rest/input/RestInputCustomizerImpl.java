package atg.rest.input;

import atg.nucleus.GenericService;
import atg.rest.Messages;
import atg.rest.RestConfiguration;
import atg.rest.RestException;
import atg.servlet.DynamoHttpServletResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

/**
 * Shared base holding the format, the accepted mime types and the class allowlist. Subclasses set
 * format and mime types in their constructors.
 */
public abstract class RestInputCustomizerImpl extends GenericService implements RestInputCustomizer {

  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/input/RestInputCustomizerImpl.java#2 $$Change: 651448 $";

  /** SPACE constant */
  protected static final char SPACE = ' ';

  //-------------------------------------
  // Format to use
  //-------------------------------------
  private String mFormat = null;
  /**
   * @see RestInputCustomizer#getFormat()
   */
  @Override
  public String getFormat() {
    return mFormat;
  }
  
  /**
   * @see RestInputCustomizer#getFormat()
   */
  protected void setFormat(String pFormat) {
    mFormat = pFormat;
  }

  //-------------------------------------
  // Mime Type to trigger this customizer
  //-------------------------------------
  private String[] mAcceptableMimeTypes = new String[0];
  
  /**
   * @see RestInputCustomizer#getAcceptableMimeTypes()
   */
  @Override
  public String[] getAcceptableMimeTypes() {
    return mAcceptableMimeTypes;
  }

  public void setAcceptableMimeTypes(String[] pAcceptableMimeTypes) {
    mAcceptableMimeTypes = pAcceptableMimeTypes;
  }

  //-------------------------------------
  // Classes a request may name for an object parameter
  //-------------------------------------
  private String[] mAllowedObjectClasses = new String[0];

  /**
   * Returns the fully qualified names of the classes that a request may name for an object
   * parameter; a class not listed is refused. Empty by default.
   */
  public String[] getAllowedObjectClasses() {
    return mAllowedObjectClasses;
  }

  public void setAllowedObjectClasses(String[] pAllowedObjectClasses) {
    mAllowedObjectClasses = pAllowedObjectClasses;
  }

  /**
   * Refuses, with a 400, a class that a request names for an object parameter and that is not
   * listed in allowedObjectClasses.
   */
  protected void checkObjectClassAllowed(String pClassName, DynamoHttpServletResponse pResponse)
    throws RestException {
    // Exact, case-sensitive match on the full name. With the default empty list, every class is
    // refused.
    if (!Arrays.asList(getAllowedObjectClasses()).contains(pClassName)) {
      throw new RestException(Messages.getString("RestInputCustomizerImpl.ClassNotAllowed") + SPACE + //$NON-NLS-1$
                              pClassName, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  public static RestInputCustomizer getInputCustomizer(String pMimeType) {
    // pMimeType must not be null. Matching ignores case, the first customizer in the
    // configuration's iteration order wins, and null means none matched.
    String mimeTypeLower = pMimeType.toLowerCase();
    Collection ics = RestConfiguration.getRestConfiguration().getInputCustomizers().values();
    Iterator iter = ics.iterator();
    while (iter.hasNext()) {
      RestInputCustomizer ric = (RestInputCustomizer) iter.next();
      for (String mimeType : ric.getAcceptableMimeTypes()) {
        if (mimeTypeLower.equals(mimeType.toLowerCase())) {
          return ric;
        }
      }
    }
    return null;
  }

  public static RestInputCustomizer getInputCustomizer(Class pClass) {
    Collection ics = RestConfiguration.getRestConfiguration().getInputCustomizers().values();
    Iterator iter = ics.iterator();
    while (iter.hasNext()) {
      RestInputCustomizer ric = (RestInputCustomizer) iter.next();
      // Returns the first customizer whose container class is pClass or a supertype of it.
      if (ric.getContainerClass().isAssignableFrom(pClass)) {
        return ric;
      }
    }
    return null;
  }
}
