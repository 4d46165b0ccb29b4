package atg.rest;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceMap;
import atg.rest.filtering.FilteringManager;
import atg.rest.input.RestInputCustomizer;
import atg.rest.output.RestOutputCustomizer;
import atg.rest.resolver.ComponentResolver;
import atg.rest.security.RestSecurityManager;

import javax.transaction.TransactionManager;

/**
 * Nucleus service holding the REST defaults, customizer maps and managers. The first instance
 * constructed is the one getRestConfiguration returns.
 */
public class RestConfiguration
  extends GenericService
  {
  //-------------------------------------
  // constants
  //-------------------------------------
  /**
   * This property contains class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/"+
    "main/java/atg/rest/RestConfiguration.java#2 $$Change: 651448 $";
  
  // the first instance created
  static RestConfiguration mRestConfiguration = null;

  //-------------------------------------
  public static RestConfiguration getRestConfiguration()
    {
    // Returns null until an instance has been constructed.
    return mRestConfiguration;
    }

  //-------------------------------------
  public RestConfiguration()
    {
    // Only the first constructed instance is kept. Later instances never replace it, even if they
    // are configured differently.
    if (mRestConfiguration==null) {
      mRestConfiguration = this;
    }
    }
    
  //-------------------------------------
  // properties
  //-------------------------------------

  //-------------------------------------
  /**
   * Default output customizer to use if no other is named
   */
   private RestOutputCustomizer mDefaultOutputCustomizer = null;

  //-------------------------------------
  /**
   * Return the value of the defaultOutputCustomizer property.
   *
   * @return value of defaultOutputCustomizer.
   */
  public RestOutputCustomizer getDefaultOutputCustomizer()
    {
    // Null until configured. Nothing in this class falls back to an entry of outputCustomizers.
    return mDefaultOutputCustomizer;
    }

  //-------------------------------------
  /**
   * Set the DefaultOutputCustomizer.
   *
   * @param pDefaultOutputCustomizer Value for property
   *                                 defaultOutputCustomizer.
   */
  public void setDefaultOutputCustomizer
    (RestOutputCustomizer pDefaultOutputCustomizer)
    {
    mDefaultOutputCustomizer = pDefaultOutputCustomizer;
    }

  //-------------------------------------
  /**
   * Set of all output customizers available
   */
   private ServiceMap mOutputCustomizers = new ServiceMap();

  //-------------------------------------
  /**
   * Return the value of the OutputCustomizers property.
   *
   * @return value of OutputCustomizers.
   */
  public ServiceMap getOutputCustomizers()
    {
    // Starts as an empty ServiceMap rather than null. A setter call may still replace it with
    // null.
    return mOutputCustomizers;
    }

  //-------------------------------------
  /**
   * Set the OutputCustomizers.
   *
   * @param pOutputCustomizers Value for property outputCustomizers.
   */
  public void setOutputCustomizers(ServiceMap pOutputCustomizers)
    {
    mOutputCustomizers = pOutputCustomizers;
    }

  //-------------------------------------
  /**
   * Default input customizer
   */
   private RestInputCustomizer mDefaultInputCustomizer = null;

  //-------------------------------------
  /**
   * Return the value of the DefaultInputCustomizer property.
   *
   * @return value of DefaultInputCustomizer.
   */
  public RestInputCustomizer getDefaultInputCustomizer()
    {
    return mDefaultInputCustomizer;
    }

  //-------------------------------------
  /**
   * Set the DefaultInputCustomizer.
   *
   * @param pDefaultInputCustomizer Value for property defaultInputCustomizer.
   */
  public void setDefaultInputCustomizer
    (RestInputCustomizer pDefaultInputCustomizer)
    {
    mDefaultInputCustomizer = pDefaultInputCustomizer;
    }

  //-------------------------------------
  /**
   * Set of all input customizers available
   */
   private ServiceMap mInputCustomizers = new ServiceMap();

  //-------------------------------------
  /**
   * Return the value of the InputCustomizers property.
   *
   * @return value of InputCustomizers.
   */
  public ServiceMap getInputCustomizers()
    {
    // Starts as an empty ServiceMap rather than null. A setter call may still replace it with
    // null.
    return mInputCustomizers;
    }

  //-------------------------------------
  /**
   * Set the InputCustomizers.
   *
   * @param pInputCustomizers Value for property inputCustomizers.
   */
  public void setInputCustomizers(ServiceMap pInputCustomizers)
    {
    mInputCustomizers = pInputCustomizers;
    }

  //-------------------------------------
  /**
   * Default component resolver
   */
   private ComponentResolver mDefaultComponentResolver = null;

  //-------------------------------------
  /**
   * Return the value of the defaultComponentResolver property.
   *
   * @return value of defaultComponentResolver.
   */
  public ComponentResolver getDefaultComponentResolver()
    {
    // Null until configured.
    return mDefaultComponentResolver;
    }

  //-------------------------------------
  /**
   * Set the DefaultComponentResolver.
   *
   * @param pDefaultComponentResolver Value for property
   *                                  defaultComponentResolver.
   */
  public void setDefaultComponentResolver
    (ComponentResolver pDefaultComponentResolver)
    {
    mDefaultComponentResolver = pDefaultComponentResolver;
    }


  //-------------------------------------
  /**
   * Transaction manager
   */
   private TransactionManager mTransactionManager = null;

  //-------------------------------------
  /**
   * Return the value of the transactionManager property.
   *
   * @return value of transactionManager.
   */
  public TransactionManager getTransactionManager()
    {
    // Null until configured. This class neither looks one up nor starts transactions.
    return mTransactionManager;
    }

  //-------------------------------------
  /**
   * Set the transactionManager.
   *
   * @param pTransactionManager Value for property transactionManager.
   */
  public void setTransactionManager(TransactionManager pTransactionManager)
    {
    mTransactionManager = pTransactionManager;
    }

  //-------------------------------------
  /**
   * Filtering manager
   */
  private FilteringManager mFilteringManager = null;

  //-------------------------------------
  private int mMaxDepthAllowed = 2;

  //-------------------------------------
  /**
   * Return the value of the maxDepthAllowed property.
   *
   * @return value of maxDepthAllowed.
   */
  public int getMaxDepthAllowed()
    {
    // Defaults to 2. The setter accepts any int without checking it.
    return mMaxDepthAllowed;
    }

  //-------------------------------------
  public void setMaxDepthAllowed(int pMaxDepthAllowed)
    {
    this.mMaxDepthAllowed = pMaxDepthAllowed;
    }

  //-------------------------------------
  /**
   * Return the value of the FilteringManager property.
   *
   * @return value of FilteringManager.
   */
  public FilteringManager getFilteringManager()
    {
    // Null until configured.
    return mFilteringManager;
    }

  //-------------------------------------
  public void setFilteringManager(FilteringManager pFilteringManager)
    {
    mFilteringManager = pFilteringManager;

    }

  //-------------------------------------
  /**
   * REST security manager
   */
  private RestSecurityManager mRestSecurityManager = null;

  //-------------------------------------
  /**
   * Return the value of the RestSecurityManager property.
   *
   * @return value of RestSecurityManager.
   */
  public RestSecurityManager getRestSecurityManager()
    {
    // Null until configured.
    return mRestSecurityManager;
    }

  //-------------------------------------
  public void setRestSecurityManager(RestSecurityManager pRestSecurityManager)
    {
    mRestSecurityManager = pRestSecurityManager;
    }

  }
