package atg.rest.security;

import atg.core.util.StringUtils;
import atg.droplet.DropletFormHandler;
import atg.droplet.ObjectFormHandler;
import atg.nucleus.Configuration;
import atg.nucleus.ConfigurationFinder;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.rest.Messages;
import atg.rest.RestConfiguration;
import atg.rest.RestInitializationException;
import atg.rest.resolver.ComponentResolver;
import atg.security.SecurityConfiguration;
import atg.xml.XMLFile;
import atg.xml.XMLFileException;
import atg.xml.tools.LoggingErrorHandler;
import atg.xml.tools.XMLToDOMParser;
import atg.xml.tools.XMLToolsFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;

/**
 * Rest Service is responsible for the parsing of the rest security configurations defined in the xml files. It also
 * maintains the runtime security configurations of the components and looks up the wild card configurations.
 */
public class RestSecurityManager extends GenericService{

	public static final String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/security/RestSecurityManager.java#2 $$Change: 651448 $";
	
	/**
	 * Constants for wild card cache size
	 */
	public static int WILDCARD_CACHE_SIZE = 10000;
	
	/**
	 * Constants for xml configuration file 
	 */
	private final String COMPONENT = "component";
	private final String RESOURCE = "resource";
	private final String PROPERTY = "property";
	private final String METHOD = "method"; 
	private final String NAME = "name";
	private final String SIGNATURE = "signature"; 
	private final String SECURE = "secure";
	private final String FORMHANDLER_PREFIX = "handle";
	private final String DEFAULT_ACL = "default-acl";
	private final String ACL = "acl";
	private final String VALUE = "value"; 
	private final String WILDCARD_SYMBOL = "*";
	private final String ROOT = "/";
	
	/**
	 * Marker stored in the wild card cache for components without a wild card configuration
	 */
	static ComponentSecurityConfiguration EMPTY_CONFIG = null;
	
	/**
	 * Creates the shared miss marker once. It goes through createComponentSecurityConfiguration,
	 * so it is also registered in this manager's map under the key "". It is compared by identity
	 * in the wild card lookup, so it must stay one instance.
	 */
	static void initEmptyConfig (RestSecurityManager pRestSecurityManager) {
		if (EMPTY_CONFIG == null) {
			try {
				EMPTY_CONFIG = pRestSecurityManager.createComponentSecurityConfiguration("", true, null);
			} catch (RestInitializationException e) {
				// On failure EMPTY_CONFIG stays null, and the next call to initEmptyConfig tries
				// again.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A list of security definition files
	 */
	private XMLFile[] mRestSecurityDefinitionFiles = null;
	
	/**
	 * @param pRestSecurityDefinitionFiles a list of security definition files
	 */
	public void setRestSecurityDefinitionFiles(XMLFile[] pRestSecurityDefinitionFiles) {
		mRestSecurityDefinitionFiles = pRestSecurityDefinitionFiles;
	}
	
	/**
	 * @return a list of security definition files
	 */
	public XMLFile[] getRestSecurityDefinitionFiles() {
		return mRestSecurityDefinitionFiles;
	}
	
	/**
	 * XMLToolsFactory
	 */
	private XMLToolsFactory mXMLToolsFactory;
	
	/**
	 * @param pXMLToolsFactory - The XMLToolsFactory instance to use to create XML parsers.
	 */
	public void setXMLToolsFactory(XMLToolsFactory pXMLToolsFactory) {
		mXMLToolsFactory = pXMLToolsFactory;
	}

	/**
	 * @return XMLToolsFactory.
	 */
	public XMLToolsFactory getXMLToolsFactory() {
		return mXMLToolsFactory;
	}

	/**
	 * XML parser
	 */
	private XMLToDOMParser mXMLToDOMParser = null;
	
	/**
	 * @return XML parser
	 */
	public XMLToDOMParser getXMLToDOMParser() {
		// Created lazily on first use. setXMLToolsFactory must be called before this.
		if(mXMLToDOMParser == null) {
			mXMLToDOMParser = mXMLToolsFactory.createXMLToDOMParser();
		}
		
		return mXMLToDOMParser;
	}
	
	/**
	 * SecurityConfiguration, used to get AccessRightsMap
	 */
	private SecurityConfiguration mSecurityConfiguration = null;
	
	/**
	 * @param pSecurityConfiguration SecurityConfiguration
	 */
	public void setSecurityConfiguration(SecurityConfiguration pSecurityConfiguration) {
		mSecurityConfiguration = pSecurityConfiguration;
	}
	
	/**
	 * @return SecurityConfiguration
	 */
	public SecurityConfiguration getSecurityConfiguration () {
		return mSecurityConfiguration;
	}
	
	/**
	 * RestConfiguration
	 */
	private RestConfiguration mRestConfiguration;
	
	/**
	 * @param pRestConfiguration
	 */
	public void setRestConfiguration(RestConfiguration pRestConfiguration) {
		mRestConfiguration = pRestConfiguration;
	}

	/**
	 * @return RestConfiguration
	 */
	public RestConfiguration getRestConfiguration() {
		return mRestConfiguration;
	}
	
	/**
	 * ComponentResolver
	 */
	private ComponentResolver mComponentResolver = null;

	/**
	 * @param pComponentResolver the ComponentResolver, used to get RestComponent and RestComponentContext 
	 */
	public void setComponentResolver(ComponentResolver pComponentResolver) {
		mComponentResolver = pComponentResolver;
	}

	/**
	 * @return ComponentResolver
	 */
	public ComponentResolver getComponentResolver() {
		if(mComponentResolver != null) 
			return mComponentResolver;
		
		// Resolved lazily from the global REST configuration and kept after the first call.
		mComponentResolver = RestConfiguration.getRestConfiguration().getDefaultComponentResolver();
		return mComponentResolver;
	}
	
	private boolean mWarnSecureSetting = true;

	/**
	 * @param pWarnSecureSetting a boolean that indicates whether to print warnings when "secure" property of items are set to false
	 */
	public void setWarnSecureSetting(boolean pWarnSecureSetting) {
		mWarnSecureSetting = pWarnSecureSetting;
	}

	/**
	 * @return a boolean that indicates whether to print warnings when "secure" property of items are set to false
	 */
	public boolean isWarnSecureSetting() {
		return mWarnSecureSetting;
	}




	/**
	 * Used to store the runtime components configurations. It is initialized when parsing the xml files and stay 
	 * unchanged until the xml files get re-parsed
	 */
	private Map<String, ComponentSecurityConfiguration> mComponentSecurityConfigurations = new HashMap<String, ComponentSecurityConfiguration>();
	private ComponentSecurityConfiguration mDefaultComponentSecurityConfiguration;
	
	/**
	 * @return mComponentSecurityConfigurations
	 */
	public Map<String, ComponentSecurityConfiguration> getComponentSecurityConfigurations(){
		return mComponentSecurityConfigurations;
	}
	
	/**
	 * @param pDefaultComponentSecurityConfiguration the mDefaultComponentSecurityConfiguration to set
	 */
	public void setDefaultComponentSecurityConfiguration(ComponentSecurityConfiguration pDefaultComponentSecurityConfiguration) {
		this.mDefaultComponentSecurityConfiguration = pDefaultComponentSecurityConfiguration;
	}

	/**
	 * @return the mDefaultComponentSecurityConfiguration
	 */
	public ComponentSecurityConfiguration getDefaultComponentSecurityConfiguration() {
		return mDefaultComponentSecurityConfiguration;
	}
	
	/**
	 * Used to cache the wild card components
	 */
	private RestSecurityConfigurationCache<String, ComponentSecurityConfiguration> mWildCardCache =
			new RestSecurityConfigurationCache<String, ComponentSecurityConfiguration>(RestSecurityManager.WILDCARD_CACHE_SIZE);
	
	@Override
	public void doStartService() throws ServiceException{
		// Must run before parsing, so the miss marker exists before any wild card lookup.
		initEmptyConfig(this);

		// Falls back to the REST access rights only when no map is configured. An existing map is
		// kept.
		if(getSecurityConfiguration().getAccessRightsMap() == null) {
		    getSecurityConfiguration().setAccessRightsMap(RestAccessRights.MAP);
		}
		
		XMLFile[] files = getRestSecurityDefinitionFiles();
		if ((files != null) && (files.length > 0)) {
		    // State is reset only when definition files are configured. The wild card cache is
		    // cleared too, so that entries from an earlier parse are not served.
		    mComponentSecurityConfigurations.clear();
		    mDefaultComponentSecurityConfiguration = null;
            mWildCardCache.clear();
	        initializeRestSecurityConfiguration(files);
		}
	}
	
	/**
	 * Parse the xml files
	 * @param pFiles
	 * @throws ServiceException
	 */
	protected void initializeRestSecurityConfiguration (XMLFile[] pFiles) throws ServiceException {
		XMLToDOMParser p = this.getXMLToDOMParser();

		if(p == null) {
			throw new ServiceException(Messages.getString("RestSecurityManager.InvalidXMLParser"));
		}
		
		ErrorHandler errHandler =  new LoggingErrorHandler (this);
		Document document = null;
		
		// Files are parsed in order into one shared map, so a component defined in an earlier file
		// keeps its component-level settings.
		for(int i = 0; i < pFiles.length; i++) {
			try {
				pFiles[i].setErrorHandler(errHandler);
				InputStream in = pFiles[i].getAsStream();
	
				// The stream is closed after parsing, whether it succeeds or fails.
				try (in) {
					document = p.parse(in, true, errHandler);
				}
				catch(Exception e) {
					if(isLoggingError()) 
						logError(e);
					
					// A parse failure aborts service start, unlike an unreadable file.
					throw new ServiceException(e);
				}
			}
			catch(XMLFileException e) {
				// A file that cannot be read is logged and skipped without an exception. Files after
				// it are still loaded, and service start still succeeds.
				if(isLoggingError())
					logError(e);
					
				continue;			
			}

			try {
				addSecurityConfiguration(document);
			}
			catch(RestInitializationException e) {
				if(isLoggingError()) {
					logError(e);
				}
				
				throw new ServiceException(e);
			}
		}		
	}
	
	/**
	 * Add the security configurations defined in the parsed document
	 * @param pDocument
	 * @throws RestInitializationException
	 */
	protected void addSecurityConfiguration (Document pDocument) throws RestInitializationException {
		
		if (pDocument == null) return;
		
		// getElementsByTagName searches all descendants in document order. Only the first
		// default-acl directly under the root element is used as the root default; those of
		// resources are not.
		NodeList defaultACLNodeList = pDocument.getDocumentElement().getElementsByTagName(DEFAULT_ACL);
		Element defaultACLElement = null;
		for(int i = 0; defaultACLElement == null && i < defaultACLNodeList.getLength(); i++) {
			if(defaultACLNodeList.item(i).getParentNode() == pDocument.getDocumentElement())
				defaultACLElement = (Element)defaultACLNodeList.item(i);
		}
		if (defaultACLElement != null){
			
			String aclString = defaultACLElement.getAttribute(VALUE).trim();
			
			if(isLoggingDebug()) {
				logDebug("Creating default ComponentSecurityConfiguration " + DEFAULT_ACL + "=" + aclString);
			}
			
			// The root default is registered under "/" in the same map as the components.
			ComponentSecurityConfiguration defaultCSC = createComponentSecurityConfiguration(ROOT, true, aclString);
			defaultCSC.setParentType(true);
			this.setDefaultComponentSecurityConfiguration(defaultCSC);
		}
		

		
		// each "resource" element represents a component
		NodeList resources  = pDocument.getDocumentElement().getElementsByTagName(RESOURCE);
		int size = resources.getLength();
		for(int i = 0; i < size; i++) {
			Element resourceElement = (Element)resources.item(i);
			
			String componentName = resourceElement.getAttribute(COMPONENT);
			String secureString = resourceElement.getAttribute(SECURE);
			boolean secure = true;
			
			// An absent or empty attribute means secure. Any value other than "true", ignoring
			// case, means not secure.
			if(!StringUtils.isEmpty(secureString)){
				secure = Boolean.parseBoolean(secureString);
			}
			
			// Only names ending in "*" are wild cards. They get no property or method entries.
			if (componentName.endsWith(WILDCARD_SYMBOL)) {
				if(isLoggingDebug()) {
					logDebug("Creating ComponentSecurityConfiguration for wild card components: " 
							+  componentName + " secure=" + secure);
				}
				
				if(isWarnSecureSetting() && !secure && this.isLoggingWarning()) {
					this.logWarning("Property \"" + SECURE 
									+ "\" is set to false for wild card components "
									+ componentName);
				}
				
				ComponentSecurityConfiguration csc = createComponentSecurityConfiguration(componentName, secure, null);
				
				String acl = null;
				// default acl for wild cards components 
				NodeList aclNodeList = resourceElement.getElementsByTagName(DEFAULT_ACL);
				if (aclNodeList.getLength() != 0){	
					Element ACLElement = (Element)aclNodeList.item(0);
		
					acl = ACLElement.getAttribute(VALUE).trim();
				} 
				
				if (acl != null) {
					try {
						if(isLoggingDebug()) {
							logDebug("Setting acl for wild card component: " + componentName + " acl=" + acl);
						}
						csc.setAcl(acl);
					}
					catch(atg.security.SecurityException e) {
						throw new RestInitializationException(e);
					}
				} else if (secure){
					if (isLoggingWarning()) {
						logWarning("default-acl is not defined for wild card component: " + componentName +
								". This is equal to setting Property \"" + SECURE + "\" to false");
					}
					
					csc.setSecure(false);
				}
				
				
				csc.setParentType(true);
				
			} else {
			
				if(isLoggingDebug()) {
					logDebug("Creating ComponentSecurityConfiguration for component: " 
							+  componentName + " secure=" + secure);
				}
				
				if(isWarnSecureSetting() && !secure && this.isLoggingWarning()) {
					this.logWarning("Property \"" + SECURE 
							+ "\" is set to false for component "
							+ componentName);
				}
				
				ComponentSecurityConfiguration csc = createComponentSecurityConfiguration(componentName, secure, null);
				
				
				// These lookups also match nested descendants, not only direct children.
				NodeList properties = resourceElement.getElementsByTagName(PROPERTY);
				NodeList methods = resourceElement.getElementsByTagName(METHOD);
				
				if (properties != null || methods != null) {			
					// add PropertySecurityConfiguration for the components
					addPropertySecurityConfiguration(properties, componentName, csc);
				
					// if it is a form handler, only the part of the method name after "handle" is used
					boolean isFormHandler = false;
					// The component's Nucleus configuration is looked up only to tell whether its
					// class is a form handler.
					ConfigurationFinder finder = Nucleus.getGlobalNucleus().getConfigurationFinder();
					Configuration config = finder.findConfiguration(componentName, false, componentName, this);
					
					if(config != null) {
						Class serviceClass = config.getServiceClass();
			        	if(serviceClass != null && (DropletFormHandler.class.isAssignableFrom(serviceClass) || ObjectFormHandler.class
			        				.isAssignableFrom(serviceClass))) {
			        		isFormHandler = true;
			        	}
					}
				
					if (isFormHandler) {
						addMethodSecurityConfiguration(methods, componentName, csc, true);
	        		
					} else {
						addMethodSecurityConfiguration(methods, componentName, csc, false);
					}
				}
				
				String acl = null;
				// default acl for components
				NodeList aclNodeList = resourceElement.getElementsByTagName(DEFAULT_ACL);
				if (aclNodeList.getLength() != 0){	
					Element ACLElement = (Element)aclNodeList.item(0);
		
					acl = ACLElement.getAttribute(VALUE).trim();
				} 
				
				// A component without a default-acl keeps whatever ACL it already has.
				if (acl != null) {
					try {
						if(isLoggingDebug()) {
							logDebug("Setting acl for component: " + componentName + " acl=" + acl);
						}
						csc.setAcl(acl);
					}
					catch(atg.security.SecurityException e) {
						throw new RestInitializationException(e);
					}
				} 
			}
		}
	}
	
	
	/**
	 * Add PropertySecurityconfiguration to the component
	 * @param pProperties
	 * @param pComponentName
	 * @param pCsc
	 * @throws RestInitializationException
	 */
	private void addPropertySecurityConfiguration(NodeList pProperties, String pComponentName,
			ComponentSecurityConfiguration pCsc) throws RestInitializationException {
		if (pProperties == null) return;
		
		int size = pProperties.getLength();
		for (int i=0; i<size; i++){
			Element propertyElement = (Element)pProperties.item(i);
			String name = propertyElement.getAttribute(NAME);
			String secureString =  propertyElement.getAttribute(SECURE);
			boolean secure = true;
			
			if(!StringUtils.isEmpty(secureString)){
				secure = Boolean.parseBoolean(secureString);
			}
			
			// Without an acl child the ACL is the empty string, not null.
			String acl = "";
			NodeList aclNodeList = propertyElement.getElementsByTagName(ACL);
			if (aclNodeList.getLength() != 0){	
				Element ACLElement = (Element)aclNodeList.item(0);
	
				acl = ACLElement.getAttribute(VALUE).trim();
			}
			if (isLoggingDebug()) {
				logDebug("Adding PropertySecurityConfiguration for component: " 
						+  pComponentName + " property=" + name + " acl=" + acl + 
						" secure=" + secure);
			}
			
			if(isWarnSecureSetting() && !secure && this.isLoggingWarning()) {
				this.logWarning("Property \"" + SECURE 
						+ "\" is set to false for property "
						+ name + " in component " + pComponentName);
			}	
		
			pCsc.addPropertySecurityConfiguration(name, pComponentName, secure, acl, mSecurityConfiguration);
		}
	}
	
	/**
	 * Add MethodSecurityConfiguration to the component 
	 * @param pMethods
	 * @param pComponentName
	 * @param pCsc
	 * @param pIsFormHandler
	 * @throws RestInitializationException
	 */
	private void addMethodSecurityConfiguration(NodeList pMethods, String pComponentName,
			ComponentSecurityConfiguration pCsc, boolean pIsFormHandler) throws RestInitializationException {
		if (pMethods == null) return;
		
		int size = pMethods.getLength();
		for (int i=0;i<size;i++){
			Element methodElement = (Element)pMethods.item(i);
			String name = methodElement.getAttribute(NAME);
			String signature = methodElement.getAttribute(SIGNATURE);
			
			if (pIsFormHandler){
				// For form handlers, a method name must contain "handle". Only the part after its
				// first occurrence is kept, so "handleLogin" is stored as "Login".
				if (name.indexOf(FORMHANDLER_PREFIX) < 0) throw new RestInitializationException("error method name");
				name = name.substring(name.indexOf(FORMHANDLER_PREFIX) + FORMHANDLER_PREFIX.length());
			}
			
			String methodName;
			// The method key is "name:signature". Without a signature it becomes "name:NULL", so
			// overloads with different signatures get separate entries.
			if (!StringUtils.isEmpty(signature)){
				methodName = name + ":" + signature;
			} else {
				methodName = name + ":" + "NULL";
			}
			
			String secureString = methodElement.getAttribute(SECURE);
			boolean secure = true;

			if(!StringUtils.isEmpty(secureString)){
				secure = Boolean.parseBoolean(secureString);
			}
			
			// Without an acl child the ACL is the empty string, not null.
			String acl = "";
			NodeList aclNodeList = methodElement.getElementsByTagName(ACL);
			if (aclNodeList.getLength() != 0){	
				Element ACLElement = (Element)aclNodeList.item(0);
	
				acl = ACLElement.getAttribute(VALUE).trim();
			}
			
			if (isLoggingDebug()) {
				logDebug("Adding MethodSecurityConfiguration for component: " 
						+  pComponentName + " method=" + methodName + " signature=" + signature + " acl=" + acl + 
						" secure=" + secure + " isFormHandler=" + pIsFormHandler);
			}
			
			if(isWarnSecureSetting() && !secure && this.isLoggingWarning()) {
				this.logWarning("Property \"" + SECURE 
						+ "\" is set to false for method "
						+ methodName + " in component " + pComponentName);
			}
			
			pCsc.addMethodSecurityConfiguration(methodName, signature, pComponentName, secure, acl, mSecurityConfiguration);
		}
		
	}
	
	/**
	 * Returns the existing configuration for the component name or creates and registers a new one
	 * @param pComponentName
	 * @param pSecure
	 * @param pAcl
	 * @return
	 * @throws RestInitializationException
	 */
	private ComponentSecurityConfiguration createComponentSecurityConfiguration(String pComponentName,
			boolean pSecure, String pAcl) throws RestInitializationException {
		
		// The first registration of a name wins, and later calls return it unchanged. The pSecure
		// and pAcl of a repeated resource, or of a later file, are ignored. Their properties,
		// methods and ACLs are still added to the same instance.
		ComponentSecurityConfiguration csc = mComponentSecurityConfigurations.get(pComponentName);
		if (csc == null) {
		    csc = ComponentSecurityConfiguration.create(pComponentName, pSecure, pAcl, mSecurityConfiguration);
		    mComponentSecurityConfigurations.put(pComponentName, csc);
		}
		
		return csc;
	}
	
	/**
	 * gets the ComponentSecurityConfiguration from the pool based on the component name
	 * @param pComponentName
	 * @return
	 */
	public ComponentSecurityConfiguration getComponentSecurityConfiguration(String pComponentName) {
		// Exact lookup only. Wild card matching is done by
		// getWildCardComponentSecurityConfiguration.
		return getComponentSecurityConfigurations().get(pComponentName);
	}

	
	/**
	 * Get the wild card component name based on e.g. /atg/commerce/gifts/* 
	 * @param pComponentName = /atg/commerce/gifts/foo, /atg/commerce/gifts/* will be returned
	 * @return null if the name is null or contains no '/'
	 */
	protected String getWildCardName (String pComponentName) {
		if (pComponentName == null) return null;
		
		int index = pComponentName.lastIndexOf(ROOT);
		String wildCardName = null;
		if (index > -1) {
			wildCardName = pComponentName.subSequence(0, index + 1) + WILDCARD_SYMBOL;
			
		}
		
		return wildCardName;
	}
	
	/**
	 * Get a list of wild card components names based on the pComponentName
	 * @param pComponentName
	 * @return
	 */
	protected ArrayList<String> getWildCardNames (String pComponentName) {
		ArrayList<String> wildCardNames = new ArrayList<String>();
		
		String componentName = pComponentName;
		
		do {
			String wildCardName = getWildCardName(componentName);
			if (wildCardName != null) {
				int index = wildCardName.length() - 2;
				if (index > 2) {
					wildCardNames.add(wildCardName);
				    componentName = wildCardName.substring(0, wildCardName.length() - 2);
				} else {
					componentName = null;
				}
			} else {
				componentName = null;
			}
		} while (componentName != null);
		
		
		return wildCardNames;
	}
	
	/**
	 * Get the wild card component configuration based on the pComponentName
	 * Find the next level parent component until the corresponding wild card component
	 * configuration was found.
	 * 
	 * For example, if "/atg/commerce/order/shoppingCart" is covered by /atg/commerce/order/* and /atg/*,
	 * the ComponentSecurityConfiguration related to /atg/commerce/order/* will be returned.
	 *  
	 * @param pComponentName
	 * @return null if the component does not match any component in the wild card component list
 	 */
	public ComponentSecurityConfiguration getWildCardComponentSecurityConfiguration (String pComponentName){
		
		// A null from the cache means "not cached yet". A cached miss is stored as EMPTY_CONFIG,
		// so repeated lookups for names with no wild card skip the ancestor walk.
		ComponentSecurityConfiguration csc = mWildCardCache.get(pComponentName);
	
		if (csc != null) {
			// Identity check against the marker. It is turned back into null so callers never
			// receive the marker itself.
			if (csc == EMPTY_CONFIG) {
				return null;
			} else {
            	return csc;
			}
	    }
		
		// The names run from the nearest parent outward, so the first match found is the most
		// specific wild card.
		ArrayList<String> wildCardNames = getWildCardNames(pComponentName);
		
		for (Iterator it = wildCardNames.iterator(); it.hasNext();) {
			String wildCardName = (String)it.next();
			
			csc = getComponentSecurityConfiguration(wildCardName);
			if (csc != null) {
			    break;
			}
		}
		
		// Misses are cached too. Results are remembered until doStartService clears the cache,
		// even if the map changes in between.
		if (csc == null) {
		    mWildCardCache.put(pComponentName, EMPTY_CONFIG);	
		} else {
			mWildCardCache.put(pComponentName, csc);
		}
		
		return csc;
	}
	
}
