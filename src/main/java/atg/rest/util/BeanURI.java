package atg.rest.util;

import atg.core.util.StringUtils;
import atg.nucleus.GenericContext;
import atg.rest.resolver.ComponentResolver;
import atg.servlet.DynamoHttpServletRequest;

/**
 * <p>This class takes an URI and breaks it down into the various parts of the
 * bean.
 *
 *
 */
public class BeanURI
  extends ParsedURI {
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/util/BeanURI.java#2 $$Change: 651448 $";
  //-------------------------------------
  /** The resource after the resource container. 
   * 
   */
  private String mResource;
  //-------------------------------------
  /**
   * Get the resource after the resource container.
   * 
   * @return String the resource after the resource container
   */
  public String getResource() {
    return mResource;
  }

  //-------------------------------------
  /**
   * Set the resource after the resource container.
   * 
   * @param pResource the resource after the resource container
   */
  public void setResource(String pResource) {
    mResource = pResource;
  }

  //-------------------------------------
  /**
   * Constructor for the uri.
   * 
   * @param pResolver the component resolver
   * @param pRequest the http servlet request
   * @param pRequiredServletPrefix an absolute servlet path, e.g. /atg/rest
   */
  public BeanURI(ComponentResolver pResolver,
                 DynamoHttpServletRequest pRequest,
                 String pRequiredServletPrefix) {
    super(pResolver, pRequest, pRequiredServletPrefix);
  }

  //-------------------------------------
  /**
   * Find the portion of the URI that's not a uri parameter by ending the
   * string at the first ? and then move backwards until a valid 
   * component is found.  If there are any characters after this uri,
   * set them in the resource.
   * 
   * @param pResolver the component resolver
   * @param pRequest the http servlet request
   */
  @Override
  protected void parseURI(ComponentResolver pResolver,
                          DynamoHttpServletRequest pRequest) {
    String uri = getURI();

    if(StringUtils.isBlank(uri))
      return;

    String resContainer = uri;
    String resource = null;
    // The query string was already stripped in the ParsedURI constructor, so only a ;jsessionid
    // marker normally sets this cut point.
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
    
    // Walks back one path segment per pass until the resolver returns a component that is not a
    // GenericContext; a bare container path never counts as the resource container.
    while(slash != -1) {
      Object component = pResolver.findComponent(resContainer, pRequest);

      if((component != null) && (!(component instanceof GenericContext))) {
        setResourceContainer(resContainer);
        
        // With no trailing segments the resource is cleared, and any resource property set earlier
        // is left untouched.
        if(StringUtils.isBlank(resource))
          setResource(null);
        else {
          int index = resource.indexOf('/');
        
          if(index == -1)
            setResource(resource);
          else {
            setResource(resource.substring(0, index));
            setResourceProperty(StringUtils.splitStringAtCharacter(resource.substring(index + 1), '/'));
          }
        }

        break;
      }

      // The segment to strip is computed on resContainer as it stands, but resource is taken from
      // uri, so it holds every unresolved segment gathered so far.
      slash = resContainer.lastIndexOf('/');

      // A slash at index 0 means only the root segment is left; the loop stops there, and the
      // resource container stays unset.
      if(slash <= 0)
        break;

      resContainer = resContainer.substring(0, slash);
      // This gets the resource that is unresolvable 
      if(question == -1)
        resource = uri.substring(slash + 1);
      else
        resource = uri.substring(slash+1, question);
      
      if(resource.endsWith("/"))
        resource = resource.substring(0, resource.length() - 1);
    } 
  }
}
