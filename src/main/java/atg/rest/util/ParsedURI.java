package atg.rest.util;

import atg.core.util.StringUtils;
import atg.nucleus.GenericContext;
import atg.rest.resolver.ComponentResolver;
import atg.rest.servlet.RestPipelineServlet;
import atg.servlet.DynamoHttpServletRequest;

/**
 * <p>This class takes an URI and breaks it down into the various parts of the
 * bean.
 *
 *
 */
public class ParsedURI {
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/util/ParsedURI.java#2 $$Change: 651448 $";
  //-------------------------------------
  
  /** The original URI that was decomposed after removing the servlet prefix and
   *  any '/' from the end of the string.
   */
  private String mURI = null;
  //-------------------------------------
  /**
   * Get the uri.
   * 
   * @return String returns the uri
   */
  public String getURI() {
    return mURI;
  }

  //-------------------------------------
  /**
   * Set the uri.
   * 
   * @param pURI the uri to set
   */
  public void setURI(String pURI) {
    mURI = pURI;
  }

  //-------------------------------------
  /** The absolute path of the component.
   */
  private String mResourceContainer = null;
  //-------------------------------------
  /** The property path of the component after the resource path.
   */
  private String[] mResourceProperty;
  //-------------------------------------
  /**
   * Get the resource container.
   * 
   * @return String returns the resource container
   */
  public String getResourceContainer() {
    return mResourceContainer;
  }

  //-------------------------------------
  /**
   * Set the resource container.
   * 
   * @param pResourceContainer the resource container to set
   */
  public void setResourceContainer(String pResourceContainer) {
    mResourceContainer = pResourceContainer;
  }
  //-------------------------------------
  /**
   * Get the resource property.
   * 
   * @return String[] returns the resource property
   */
  public String[] getResourceProperty() {
    return mResourceProperty;
  }

  //-------------------------------------
  /**
   * Set the resource property.
   * 
   * @param pResourceProperty the resource property to set
   */
  public void setResourceProperty(String[] pResourceProperty) {
    mResourceProperty = pResourceProperty;
  }
  //-------------------------------------------------------------------------
  /**
   * Constructor for the uri.
   * 
   * @param pResolver the component resolver
   * @param pRequest the http servlet request
   * @param pRequiredServletPrefix an absolute servlet path, e.g. /atg/rest
   */
  public ParsedURI(ComponentResolver pResolver,
                   DynamoHttpServletRequest pRequest, 
                   String pRequiredServletPrefix) {
    String uri = pRequest.getServletPath();
    
    // Falls back to the _PATH_INFO request attribute when the servlet path is blank.
    if(StringUtils.isBlank(uri))
      uri = (String)pRequest.getAttribute(RestPipelineServlet.PATH_INFO);
    
    // Remove the required servlet prefix from the start of the uri
    if( (!(StringUtils.isBlank(uri))) && (!(StringUtils.isBlank(pRequiredServletPrefix))) &&
        (uri.startsWith(pRequiredServletPrefix)) )
      uri = uri.substring(pRequiredServletPrefix.length());

    // Get rid of the query string
    if(!StringUtils.isBlank(uri)) {
      int index = uri.indexOf('?');
    
      if(index != -1)
        uri = uri.substring(0, index);
    }
    
    // Only one trailing slash is removed; "/a//" becomes "/a/".
    if(!(StringUtils.isBlank(uri)) && (uri.endsWith("/")))
      setURI(uri.substring(0,uri.length() - 1));
    else
      setURI(uri);
    // This is a call to an overridable method from the constructor. Subclass parseURI runs before
    // subclass field initializers, so subclass fields must not have initializers that would
    // overwrite what parseURI sets.
    parseURI(pResolver, pRequest);
  }
  //-------------------------------------
  /**
   * Find the portion of the URI that's not a uri parameter by ending the
   * string at the first ? and then move backwards until a valid 
   * component is found, which becomes the resource container.
   * 
   * @param pResolver the component resolver
   * @param pRequest the http servlet request
   */
  protected void parseURI(ComponentResolver pResolver,
                          DynamoHttpServletRequest pRequest) {
    String uri = getURI();

    if(StringUtils.isBlank(uri))
      return;

    String resContainer = uri;
    
    int question = uri.indexOf('?');
    int jsess = uri.indexOf(";jsessionid");
    int slash = -1;

    // Treat a ;jsessionid suffix like the start of the query string
    if(((jsess < question) && (question != -1) && (jsess != -1)) || ((question == -1) && (jsess != -1)))
      question = jsess;

    if(question != -1)
      resContainer = uri.substring(0, question);

    if(resContainer.endsWith("/"))
      resContainer = resContainer.substring(0, resContainer.length() - 1);

    slash = resContainer.lastIndexOf('/');
    
    // A URI with no slash is never resolved, and the resource container stays null.
    while(slash != -1) {
      Object component = pResolver.findComponent(resContainer, pRequest);

      if((component != null) && (!(component instanceof GenericContext))) {
        setResourceContainer(resContainer);
        
        break;
      }

      else {
        slash = resContainer.lastIndexOf('/');

        // Stops before testing the empty or root path, so a top-level segment such as "/a" is
        // resolved only when it is the whole URI.
        if(slash <= 0)
          break;

        resContainer = resContainer.substring(0, slash);
      }
    }
  }
}
