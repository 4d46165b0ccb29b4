package atg.rest.util;

import atg.core.util.StringUtils;
import atg.nucleus.GenericContext;
import atg.rest.resolver.ComponentResolver;
import atg.servlet.DynamoHttpServletRequest;

/**
 * <p>This class takes an URI and breaks it down into the various parts of the repository
 * item.
 *
 *
 */
public class RepositoryURI
  extends ParsedURI {
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/util/RepositoryURI.java#2 $$Change: 651448 $";
  //-------------------------------------
  /** The item type after the resource container.
   */
  private String mItemType;
  //-------------------------------------
  /**
   * Get the item type after the resource container.
   * 
   * @return String the item type after the resource container
   */
  public String getItemType() {
    return mItemType;
  }

  //-------------------------------------
  /**
   * Set the item type after the resource container.
   * 
   * @param pItemType the item type after the resource container to set
   */
  public void setItemType(String pItemType) {
    mItemType = pItemType;
  }

  //-------------------------------------
  /**
   * Get the item id after the resource container.
   * 
   * @return String the item id after the resource container
   */
  public String getItemId() {
    return mItemId;
  }

  //-------------------------------------
  /**
   * Set the item id.
   * 
   * @param pItemId the new item id
   */
  public void setItemId(String pItemId) {
    mItemId = pItemId;
  }
  
  /** The itemId after the resource container.
   */
  private String mItemId;

  //-------------------------------------------------------------------------
  /**
   * Constructor for the uri.
   * 
   * @param pResolver the component resolver
   * @param pRequest the http servlet request
   * @param pRequiredServletPrefix an absolute servlet path, e.g. /atg/rest
   */
  public RepositoryURI(ComponentResolver pResolver,
                       DynamoHttpServletRequest pRequest, 
                       String pRequiredServletPrefix) {
    super(pResolver, pRequest, pRequiredServletPrefix);
  }

  //-------------------------------------
  /**
   * Find the portion of the URI that's not a uri parameter by ending the
   * string at the first ? and then move backwards until a valid 
   * component is found.  If there are any characters after this uri,
   * set them in the itemType.  The type is further decomposed into three 
   * parts, the item type, the itemId, and the property path.   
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
    String itemType = null;
    String itemId = null;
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
    
    while(slash != -1) {
      // Each pass tests the full candidate path. A GenericContext is skipped, so a folder-like
      // context never counts as the repository component.
      Object component = pResolver.findComponent(resContainer, pRequest);

      if((component != null) && (!(component instanceof GenericContext))) {
        setResourceContainer(resContainer);
        
        // A bare repository path clears the type, the id and the property path together.
        if(StringUtils.isBlank(itemType)) {
          setItemType(null);
          setItemId(null);
          setResourceProperty(null);
        }
        
        else {
          int index = itemType.indexOf('/');
        
          if(index == -1)
            setItemType(itemType);
          else {
            setItemType(itemType.substring(0, index));
            // For item type "user/123/addr/city", the type is "user", the id is "123", and the
            // property path is {"addr","city"}.
            itemId = itemType.substring(index + 1);
            index = itemId.indexOf('/');
            
            if(index == -1) {
              setItemId(itemId);
            }
            else {
              setItemId(itemId.substring(0, index));
              setResourceProperty(StringUtils.splitStringAtCharacter(itemId.substring(index + 1), '/'));
            }
          }
        }

        break;
      }

      slash = resContainer.lastIndexOf('/');

      if(slash <= 0)
        break;

      resContainer = resContainer.substring(0, slash);
      // This gets the item type that is unresolvable 
      if(question == -1)
        itemType = uri.substring(slash + 1);
      else
        itemType = uri.substring(slash+1, question);
      
      if(itemType.endsWith("/"))
        itemType = itemType.substring(0, itemType.length() - 1);
    }
  }
}
