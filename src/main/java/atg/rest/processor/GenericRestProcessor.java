package atg.rest.processor;

import atg.core.util.StringUtils;
import atg.nucleus.GenericContext;
import atg.nucleus.GenericService;
import atg.rest.Messages;
import atg.rest.RestConfiguration;
import atg.rest.RestException;
import atg.rest.filtering.ComponentConfiguration;
import atg.rest.filtering.FilteringManager;
import atg.rest.filtering.PropertyConfiguration;
import atg.rest.output.RestOutputCustomizer;
import atg.rest.resolver.ComponentResolver;
import atg.rest.servlet.RestPipelineServlet;
import atg.rest.util.BeanURI;
import atg.rest.util.ParameterContext;
import atg.rest.util.ParsedURI;
import atg.rest.util.RepositoryURI;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * This class provides general functionality useful to all REST processors.
 *
 */
public abstract class GenericRestProcessor extends GenericService implements RestProcessor {

    /** Class version string. */
    public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/processor/GenericRestProcessor.java#2 $$Change: 651448 $";

    /**
     * A static String constant representing the void type name.
     */
    static final String VOID = "void";

    /** Holds the default output customizer. */
    private RestOutputCustomizer mOutputCustomizer = null;
    
    /**
     * Returns the output customizer that is configured for this processor.
     * If a {@code atg-rest-output} parameter is specified, uses the
     * name of that parameter to find the Output Customizer.
     * If a name is specified and can't be found, or if no {@code atg-rest-output}
     * parameter is specified, returns the configured output customizer or,
     * if none is configured, the output customizer specified as the default
     * for the REST web service.
     *
     * @return The {@link RestOutputCustomizer} used by this processor.
     * @throws RestException
     * @throws IOException
     */
    public RestOutputCustomizer getOutputCustomizer() throws RestException, IOException {
        // Parameters come from the parameter context of the current request, so the result can
        // differ from one request to the next.
        ParameterContext current = ParameterContext.getParameterContext();
        String output  = (String)current.getParameter(ParameterContext.OUTPUT);
        if (!StringUtils.isBlank(output)) {
            // The requested name is looked up in the service-wide customizer map. An unknown name
            // is not an error; it falls through to the configured customizer.
            RestOutputCustomizer oc = (RestOutputCustomizer)RestConfiguration.getRestConfiguration().getOutputCustomizers().get(output);
            if (oc != null) {
                if (isLoggingDebug()) {
                    logDebug("Using output customizer named " + output + " which is specified in request.");
                }
                return oc;
            }
            
            if (isLoggingDebug()) {
                logDebug("Cannot find output customizer named " + 
                      output + " which is specified in request. " +
                      "Using configured output customizer.");
            }
        }
        // The order of precedence is the request parameter first, then this processor's own
        // setting, then the service default. The default is read on every call, not cached.
        if (mOutputCustomizer == null) {
            return RestConfiguration.getRestConfiguration().getDefaultOutputCustomizer();
        }
        return mOutputCustomizer;
    }
    
    /**
     * Set the output customizer for this processor.
     * 
     * @param pOutputCustomizer
     */
    public void setOutputCustomizer(RestOutputCustomizer pOutputCustomizer) {
        mOutputCustomizer = pOutputCustomizer;
    }
    
    /** Holds a reference to the parent RestPipelineServlet. */
    private RestPipelineServlet mParentServlet = null;

    /**
     * Get the parent servlet for this processor.
     *
     * @return The servlet that invoked the processor.
     */
    public RestPipelineServlet getParentServlet() {
        return mParentServlet;
    }

    /**
     * Set the parent servlet for this processor.
     *
     * @param pParentServlet The servlet that invoked the processor.
     */
    public void setParentServlet(RestPipelineServlet pParentServlet) {
        mParentServlet = pParentServlet;
    }
    
    /** Holds a reference to a component resolver. */
    private ComponentResolver mComponentResolver = null;

    /**
     * Get the default component resolver for this processor.
     *
     * @return The default component resolver this processor.
     */
    public ComponentResolver getComponentResolver() {
        if (mComponentResolver != null) {
            return mComponentResolver;
        } else {
            // The resolver is resolved lazily and cached after the first call, so a later change
            // to the service default does not affect this processor. If the default is null, it is
            // fetched again on each call.
            mComponentResolver = RestConfiguration.getRestConfiguration().getDefaultComponentResolver();
            return mComponentResolver;
        }
    }

    /**
     * Set the component resolver for this processor.
     *
     * @param pComponentResolver The component resolver this processor should use.
     */
    public void setComponentResolver(ComponentResolver pComponentResolver) {
        this.mComponentResolver = pComponentResolver;
    }
        
    /** Holds a reference to a filtering manager. */
    private FilteringManager mFilteringManager = null;

    /**
     * Get the filtering manager for this processor.
     *
     * @return The filtering manager this processor.
     */
    public FilteringManager getFilteringManager() {
        if (mFilteringManager != null) {
            return mFilteringManager;
        } else {
            // The manager is cached the same way as the component resolver: it is fetched once and
            // then kept, unless it was null.
            mFilteringManager = RestConfiguration.getRestConfiguration().getFilteringManager();
            return mFilteringManager;
        }
    }
    
    /**
     * Determines if the resource represented by the current URI can be found.
     * The resource is valid if its container resolves to a component, if the
     * bean resource itself resolves to a component, or, for GET requests, if the
     * container has a custom filter configured.
     *
     * @param pRequest The incoming request.
     * @param pResponse The outgoing response.
     * @return {@code true} if the resource is valid, otherwise a 404 {@code RestException} is thrown.
     */
    protected boolean validateResource(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws RestException, IOException {
        // The parsed URI is read from the request attribute "_PARSED_URI". If it is absent, the
        // request is answered with a 404.
        ParsedURI parsedURI = (ParsedURI)pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
        if (parsedURI == null) {            
            if (isLoggingDebug()) {
                logDebug("ParsedURI parameter is null. Returning false.");
            }
            if (parsedURI instanceof BeanURI) {
                throw new RestException(Messages.getString("BeanProcessor.CannotFindResource"),pResponse,HttpServletResponse.SC_NOT_FOUND);
            } else {
                throw new RestException(Messages.getString("RepositoryProcessor.CannotFindResource"),pResponse,HttpServletResponse.SC_NOT_FOUND);
            }
        }
        Object o = getComponentResolver().findComponent(parsedURI.getResourceContainer(),pRequest);
        // A container that resolves to a GenericContext is a naming context rather than a
        // component, so it does not count as a valid resource here and falls through to the checks
        // below.
        if ( (o != null) && (!(o instanceof GenericContext)) ) {
            if (isLoggingDebug()) {
                logDebug("Resource container is valid component. Returning true.");
            }
            return true;
        } else if (parsedURI instanceof BeanURI) {
            // For bean URIs the resource part may itself name a component, so a container that is
            // only a context can still be valid.
            o = getComponentResolver().findComponent(((BeanURI)parsedURI).getResource(),pRequest);
            if (o != null) {
                if (isLoggingDebug()) {
                    logDebug("Resource container is the resource. Returning true.");
                }
                return true;
            } else {
                // The custom-filter fallback applies only to GET; other methods reach the 404
                // below. This requires the parent servlet to be set, because its getMethod is
                // called directly.
                if (getParentServlet().getMethod(pRequest).equalsIgnoreCase("GET")) {
                    
                    // Check if there is a custom filter on this resource container
                    ComponentConfiguration cfc = getFilteringManager().getFilteredComponent(parsedURI.getResourceContainer());
                    if (cfc != null) {
                        if (isLoggingDebug()) {
                            logDebug("Resource container is custom filtered component. Returning true.");
                        }
                        return true;
                    }
                }
            }
        }
        if (isLoggingDebug()) {
            logDebug("Valid resource not found. Returning false.");
        }
        // This method never returns false: every path that finds no resource throws a 404, with
        // the message chosen by whether the URI is a bean URI or not.
        if (parsedURI instanceof BeanURI) {
            throw new RestException(Messages.getString("BeanProcessor.CannotFindResource"),pResponse,HttpServletResponse.SC_NOT_FOUND);
        } else {
            throw new RestException(Messages.getString("RepositoryProcessor.CannotFindResource"),pResponse,HttpServletResponse.SC_NOT_FOUND);
        } 
    }
    
    /**
     * Helper method that determines if a resource is writable by the current request.
     * It checks the {@link ComponentConfiguration} to determine if the resource container
     * has a custom filter applied. If a filter applies, we check to see if the property
     * in question can be written.
     *
     * @param pParsedURI The parsed uri that will be used to resolve the uri.
     *
     * @return {@code true} if the resource is writable, otherwise {@code false}.
     */
    protected boolean isResourceWritable(ParsedURI pParsedURI) {
        ComponentConfiguration cfc;
        PropertyConfiguration pc = null;
        if (pParsedURI instanceof BeanURI) {
            cfc = getFilteringManager().getFilteredComponent(pParsedURI.getResourceContainer());
            
            // First check if the container is not filtered
            if (cfc == null) {
                return true;
            }
            
            BeanURI buri = (BeanURI)pParsedURI;
            pc = cfc.getFilteredProperty(buri.getResource());
           
        } else if (pParsedURI instanceof RepositoryURI) {
            RepositoryURI ruri = (RepositoryURI)pParsedURI;
            // Repository filters are keyed by container and item type joined with a colon. For
            // example, container "/x/Repo" and item type "user" give the key "/x/Repo:user".
            cfc = getFilteringManager().getFilteredComponent(ruri.getResourceContainer() + ':' + ruri.getItemType());
            
            // First check if the container is not filtered
            if (cfc == null) {
                return true;
            }
            
            String[] itemProperty = ruri.getResourceProperty();
            // With no property path the URI names the item itself, which counts as writable even
            // when its container is filtered.
            if ( (itemProperty == null) || (itemProperty.length == 0) ) { 
                return true; // resource is the ruri
            } else {
                // Only the top level of the property path is checked. For example, a path of
                // ["address", "city"] is judged only by the filter entry for "address".
                pc = cfc.getFilteredProperty(itemProperty[0]); // only the first property level is checked
            } 
        }
        
        // A property that has no filter entry is writable. This also covers URIs that are neither
        // bean nor repository URIs, for which pc stays null.
        if (pc == null) {
            return true;
        }
        
        return pc.isWritable();
    }
    
    /**
     * This API can be used when you want to check if a property is writable.  For
     * example if you have a class that should be filtered, "MyClass" and you have
     * a map with a {@code key} and {@code value} property. If no configuration exists for
     * {@code MyClass}, this call would return {@code true} on a call to {@code isResourceWritable("value", uri);}
     * However, if you have configured {@code MyClass} to be not writable, then the call on {@code isResourceWritable("value", uri);} would
     * return {@code false}.
     *
     * @param pPropertyName The property to check.
     * @param pParsedURI The current URI.
     * @return True if the property is writable, false if not.
     */
    protected boolean isResourceWritable(String pPropertyName, ParsedURI pParsedURI) {
        ComponentConfiguration cfc;
        PropertyConfiguration pc = null;

        if (pParsedURI instanceof BeanURI) {
            cfc = getFilteringManager().getFilteredComponent(pParsedURI.getResourceContainer());

            // First check if the container is not filtered
            if (cfc == null) {
                return true;
            }

            // The caller supplies the property name instead of taking it from the URI. This lets
            // properties nested inside the resource, such as a map's value, be checked against the
            // container's filter.
            pc = cfc.getFilteredProperty(pPropertyName);

        } else if (pParsedURI instanceof RepositoryURI) {
            RepositoryURI ruri = (RepositoryURI) pParsedURI;
            cfc = getFilteringManager().getFilteredComponent(ruri.getResourceContainer() + ':' + ruri.getItemType());

            // First check if the container is not filtered
            if (cfc == null) {
                return true;
            }

            // Same colon-joined key as for bean-less repository lookups, but the property is
            // looked up by the given name, not by the URI's property path.
            pc = cfc.getFilteredProperty(pPropertyName);
        }

        if (pc == null) {
            return true;
        }

        return pc.isWritable();
    }

    /**
     * Use this method to determine if feature control parameter
     * {@code atg-rest-simple-response-codes} has been set to true in the current
     * request.
     *
     * @return true if {@code atg-rest-simple-response-codes} is "true" or "1",
     *         else false
     */
    protected boolean useSimpleResponseCodes() {
        String simpleResponseCodes = (String) ParameterContext.getParameterContext()
                .getParameter(ParameterContext.SIMPLE_RESPONSE_CODES);
        if (simpleResponseCodes != null) {
            simpleResponseCodes = simpleResponseCodes.trim();
        }

        // The value is trimmed first, then only "true" in any case or exactly "1" enable the
        // feature. For example, " TRUE " gives true, while "yes" or "2" give false.
        if (!StringUtils.isBlank(simpleResponseCodes)
                && (simpleResponseCodes.equalsIgnoreCase(Boolean.TRUE.toString()) || simpleResponseCodes
                        .equals("1"))) {
            return true;
        }
        return false;
    }

    /**
     * Use this method to retrieve a boolean feature control parameter that has been set in the current
     * request.
     * 
     * @param pName
     *            the parameter name
     * @param pDefault
     *            the value returned if the parameter is not set
     */
    protected boolean getBooleanControlParam(String pName, boolean pDefault) {
        boolean value = pDefault;
        // A null name returns the default without touching the request's parameter context.
        if (pName == null) {
            return value;
        }
        Map<String, Object> controlParams = ParameterContext.getParameterContext().getControlParameters();
        if ((controlParams != null) && (controlParams.get(pName) != null)) {
            Object obj = controlParams.get(pName);
            // Non-String values are ignored and the default is kept. Boolean.valueOf is true only
            // for "true" in any case, so a value such as "1" yields false even when pDefault is
            // true.
            if (obj instanceof String) {
                value = Boolean.valueOf((String) obj);
            }
        }

        return value;
    }

    /**
     * Use this method to retrieve a String feature control parameter that has been set in the current
     * request.
     * 
     * @param pName
     *            the parameter name
     */
    protected String getStringControlParam(String pName) {
        String value = null;
        // A null name returns null without touching the request's parameter context.
        if (pName == null) {
            return value;
        }
        Map<String, Object> controlParams = ParameterContext.getParameterContext().getControlParameters();
        if ((controlParams != null) && (controlParams.get(pName) != null)) {
            Object obj = controlParams.get(pName);
            // Non-String values are treated as unset and null is returned.
            if (obj instanceof String) {
                value = (String) obj;
            }
        }

        return value;
    }
}
