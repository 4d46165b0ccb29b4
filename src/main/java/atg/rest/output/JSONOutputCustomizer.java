package atg.rest.output;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.tojava.runtime.RepositoryItemWrapper;
import atg.rest.Messages;
import atg.rest.RestException;
import atg.rest.RestFormExceptions;
import atg.rest.util.BeanUtils;
import atg.rest.util.ParameterContext;
import atg.rest.util.ParsedURI;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class customizes the output produced by the REST requests for JSON
 * format.
 *
 */
public class JSONOutputCustomizer
        extends RestOutputCustomizerImpl {

    /**
     * Class version identifier.
     */
    public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/output/JSONOutputCustomizer.java#2 $$Change: 651448 $";

    /**
     * Constructs this JSONOutputCustomizer, and sets this
     * OutputCustomizer's format to be JSON.
     */
    public JSONOutputCustomizer() {
        // Registers this customizer under the format name "json"; requests are matched to an
        // output customizer by that name.
        setFormat("json");
    }
    
    /**
     * Creates an instance of the JSONObject class that will be used
     * as the output container of results.
     * @return Object,  an instance of the JSONObject.
     */
    public Object createOutputContainer() {
        // Every container made here is a JSONObject, which is the only type sendToOutputStream and
        // addValueToOutputObject accept as the top-level object.
        return new JSONObject();
    }
    
    /**
     * Writes the outputObject to the response's OutputStream as JSON.
     * 
     * @param outputObject
     *               Object that should be sent to the OutputStream.
     * @param response
     *               Current response.
     * @throws RestException
     *              If JSONException occurs.
     * @throws IOException
     *              If unable to write to the OutputStream.
     */
    public void sendToOutputStream(Object outputObject,
                                   DynamoHttpServletResponse response)
                                          throws RestException, IOException {

        if (outputObject instanceof JSONObject) {
            try {
                JSONObject outputObj = (JSONObject) outputObject;
                // The encoding must be set before getWriter is called. The servlet API fixes the
                // writer's charset when the writer is obtained, so setting it afterwards would
                // have no effect.
                response.setCharacterEncoding(getEncoding());
                PrintWriter writer = response.getWriter();
                
                // When the request carries the atg-rest-user-input control parameter, its value is
                // echoed back. The real result is then nested one level down:
                // {"atg-rest-user-input": ..., "atg-rest-response": {...}}. Clients that send the
                // parameter must read the payload from that inner key.
                String userInput = getStringControlParam(ParameterContext.USER_INPUT);
                if (userInput != null) {
                    JSONObject envelope = new JSONObject();
                    envelope.put(ParameterContext.USER_INPUT, userInput);
                    envelope.put(ParameterContext.RESPONSE_KEY, outputObject);
                    outputObj = envelope;
                }
                
                // The output is serialized with the configured indent size. Any JSONException
                // raised here or while building the envelope becomes a 500 response.
                writer.print(outputObj.toString(this.getIndentSize()));
                // The writer is flushed but not closed, so the response stream stays open for the
                // container.
                writer.flush();
            } catch (JSONException jse) {
                throw new RestException(jse, response,
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            // Any container that is not a JSONObject is refused with an IOException naming its
            // class.
            throw new IOException(Messages.getString("JSONOutputCustomizer.UnexpectedDocumentObjectType") + " " + outputObject.getClass().getName());            
        }
    }

    /**
     * Adds an object to the output object container.
     * 
     * @param propertyBeingHandled
     *                   Property whose object is about to be added to output stream.
     * @param resourceObject
     *                   Object for a current property being added to output stream
     * @param uri
     *               Parsed URI
     * @param container
     *               Object that owns the current property
     * @param parentObj
     *               Parent output object for a current property
     * @param nestingDepth
     *               Current resource nesting depth
     * @param request 
     *               Request being handled.
     * @param response 
     *               Response being handled.
     * @throws RestException
     *               If JSONException occurs.
     * @throws IOException 
     *               If unable to write to the OutputStream. 
     */
    public void addValueToOutputObject(String            propertyBeingHandled,
                                       Object            resourceObject,
                                       ParsedURI         uri,
                                       Object            container,
                                       Object            parentObj,
                                       int               nestingDepth,
                                       DynamoHttpServletRequest  request,
                                       DynamoHttpServletResponse response)
      throws RestException, IOException {
        // Numeric property names such as "0" or "12" stand for collection positions. They are
        // replaced by the collection element name so the JSON key is a name and not an index.
        String property = propertyBeingHandled;
        if (BeanUtils.isIntegerString(property)) {
            property = getCollectionElementString();
        }
        JSONObject json = null;
        // The parent must be a JSONObject. Anything else ends the request with a 500 naming the
        // parent's class.
        if (parentObj instanceof JSONObject) {
            json = (JSONObject) parentObj;

            // Strings are never checked against the non-expandable list. Other non-null values may
            // be swapped for whatever checkAgainstNonExpandableList returns, before the type
            // dispatch below.
            if (getFilteringManager().getIgnoreExpandableOutputForSpecificClasses() && (resourceObject != null) && ! (resourceObject instanceof String)) {
              resourceObject = checkAgainstNonExpandableList(resourceObject);
            }

            try {
                // A null value is still written as an explicit JSON null, so the key appears in
                // the output. A null property name falls back to the root element name.
                if (resourceObject == null) {
                    if (property == null) {
                        json.put(getRootElementString(), JSONObject.NULL);
                    } else {
                        json.put(property, JSONObject.NULL);
                    }
                } else if ((container instanceof RepositoryItem) &&
                                ((resourceObject instanceof Collection) ||
                                 (resourceObject instanceof Map)        ||
                                 (resourceObject.getClass().isArray())) && enableShowRESTPaths()) {
                    json.put(property, getRepositoryItemPropertyReferenceString((RepositoryItem) container,
                            property, request, response));
                } else if ((container instanceof RepositoryItemWrapper) &&
                        ((resourceObject instanceof Collection) ||
                         (resourceObject instanceof Map)        ||
                         (resourceObject.getClass().isArray())) && enableShowRESTPaths()) {
                    json.put(property, getRepositoryItemPropertyReferenceString(((RepositoryItemWrapper) container)._getRepositoryItem(),
                            property, request, response));
                } else if ((container instanceof GenericService) &&
                        ((resourceObject instanceof Collection) ||
                         (resourceObject instanceof Map)        ||
                         (resourceObject.getClass().isArray())) && enableShowRESTPaths()) {
                    json.put(property, getNucleusComponentPropertyReferenceString((GenericService) container,
                            property, request, response));
                } else if (resourceObject instanceof RestFormExceptions) {
                    RestFormExceptions rse = (RestFormExceptions) resourceObject;
                    if (rse.getFormExceptions() != null) {
                        addValueToOutputObject("formExceptions", rse.getFormExceptions(), uri, container, json, nestingDepth, request, response);
                    }

                    if (rse.getUncheckedFormExceptions() != null) {
                        addValueToOutputObject("uncheckedFormExceptions", rse.getUncheckedFormExceptions(), uri, container, json, nestingDepth, request, response);
                    }
                } else {
                    // List is tested before Set and Map, and arrays after them. Only List and
                    // arrays honour the index and count paging parameters; sets and maps are
                    // always written whole.
                    if (resourceObject instanceof List) {
                        addListToJSONObject(property, (List) resourceObject, json, container,
                                                nestingDepth, uri, request, response);
                    } else if (resourceObject instanceof Map) {
                        addMapToJSONObject(property, (Map) resourceObject, json, container,
                                               nestingDepth, uri, request, response);
                    } else if (resourceObject instanceof Set) {
                        addSetToJSONObject(property, (Set) resourceObject, json, container,
                                               nestingDepth, uri, request, response);
                    } else if (resourceObject.getClass().isArray()) {
                        addArrayToJSONObject(property, resourceObject, json, container,
                                                 nestingDepth, uri, request, response);
                    } else if (resourceObject instanceof Object) {
                        addObjectToJSONObject(property, resourceObject, json, container,
                                                  nestingDepth, uri, request, response);
                    } else {
                        throw new RestException(Messages.getString("JSONOutputCustomizer.UnhandledDataType") + " " + resourceObject.getClass().getName() + ":" + resourceObject.toString(),
                                response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                }

            } catch (JSONException jse) {
                // A JSONException anywhere in the dispatch becomes a 500 whose message names the
                // property that failed.
                throw new RestException(Messages.getString("JSONOutputCustomizer.UnableToGetPropertyValue") + " " + property, jse, response,
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            throw new RestException(Messages.getString("JSONOutputCustomizer.UnexpectedOutputObjectType") + " " + parentObj.getClass().getName(),
                    response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
        
    /**
     * Adds List to JSONObject.
     * 
     * @param property
     *               JSON element name
     * @param list
     *               List to add
     * @param json
     *               JSON object to add list to
     * @param nestingDepth
     *               Current resource nesting depth
     * @param response 
     *               Response being handled.
     * @throws RestException
     *              If JSONException occurs.
     * @throws IOException 
     *              If unable to write to the OutputStream. 
     */
    protected void addListToJSONObject(String                    property,
                                       List<?>                    list,
                                       Object                    json,
                                       Object                    context,
                                       int                       nestingDepth,
                                       ParsedURI                 uri,
                                       DynamoHttpServletRequest  request,
                                       DynamoHttpServletResponse response)
        throws RestException, IOException, JSONException {
        // The same index and count parameters apply to every list written during this request, at
        // any nesting level.
        JSONArray jsonArray = new JSONArray();
        ParameterContext pc = ParameterContext.getParameterContext();
        int          index = pc.getIndexParameter();
        int          count = pc.getCountParameter();
        int          startIndex;
        int          endIndex;
        int             size = list.size();
        
        // A negative or zero index starts at the first element. A count of -1 means no limit.
        // Example: index 2, count 3 gives positions 2 to 4, that is 2, 3 and 4.
        startIndex = (index > 0) ? index : 0;
        endIndex =  (count == -1) ? (size) : (startIndex + count);
        
        // The array is attached to its parent before it is filled; the elements are then added to
        // this same instance. A blank property name puts it under the root element name, and a
        // JSONArray parent gets it appended as a nested array.
        if (json instanceof JSONObject) {
            if (StringUtils.isBlank(property)) {
                ((JSONObject) json).put(getRootElementString(), jsonArray);
            } else {
                ((JSONObject) json).put(property, jsonArray);
            }
        } else if (json instanceof JSONArray) {
            ((JSONArray) json).put(jsonArray);
        }
        Object obj;
        // Stopping at size as well clips a count that runs past the end. Example: index 2, count
        // 3, size 4 gives elements 2 and 3 only. An index at or beyond size adds nothing but still
        // leaves an empty array in the output.
        for (int i = startIndex; i < endIndex && i < size; i++) {
            obj = list.get(i);
            // Elements are written at the same nesting depth as the list itself. The depth only
            // grows when a bean is expanded.
            addObjectToJSONObject(property, obj, jsonArray, context, nestingDepth,
                    uri, request, response);
        }       
    }
    
    /**
     * Adds Set to JSONObject.
     * 
     * @param property
     *               JSON element name
     * @param set
     *               Set to add
     * @param json
     *               JSON object to add set to
     * @param nestingDepth
     *               Current resource nesting depth
     * @param request 
     *               Request being handled.
     * @param response 
     *               Response being handled.
     * @throws RestException
     *              If JSONException occurs.
     * @throws IOException 
     *              If unable to write to the OutputStream. 
     */
    protected void addSetToJSONObject(String                    property,
                                      Set<?>                    set,
                                      Object                    json,
                                      Object                    context,
                                      int                       nestingDepth,
                                      ParsedURI                 uri,
                                      DynamoHttpServletRequest  request,
                                      DynamoHttpServletResponse response)
      throws RestException, IOException, JSONException {
        // Sets ignore index and count; every element is written in the set's own iteration order.
        JSONArray jsonArray = new JSONArray();  
        
        if (json instanceof JSONObject) {
            if (StringUtils.isBlank(property)) {
                ((JSONObject) json).put(getRootElementString(), jsonArray);
            } else {
                ((JSONObject) json).put(property, jsonArray);
            }
        } else if (json instanceof JSONArray) {
            ((JSONArray) json).put(jsonArray);
        }
        Iterator<?> iter = set.iterator();
        Object             obj = null;  
        
        while (iter.hasNext()) {
            obj = iter.next();
            addObjectToJSONObject(property, obj, jsonArray, context, nestingDepth,
                    uri, request, response);
        }
    }
    
    /**
     * Adds Map to JSONObject.
     * 
     * @param property
     *               JSON element name
     * @param map
     *               Map to add
     * @param json
     *               JSON object to add map to
     * @param nestingDepth
     *               Current resource nesting depth
     * @param request 
     *               Request being handled.
     * @param response 
     *               Response being handled.
     * @throws RestException
     *               If JSONException occurs.
     * @throws IOException 
     *               If unable to write to the OutputStream.
     */
    protected void addMapToJSONObject(String                   property,
                                      Map<?,?>                 map,
                                      Object                   json,
                                      Object                   context,
                                      int                      nestingDepth,
                                      ParsedURI                uri,
                                      DynamoHttpServletRequest  request,
                                      DynamoHttpServletResponse response)
      throws RestException, IOException, JSONException {
        Object             value     = null;
        Object             objValue  = null;
        // Entries collect in a HashMap, so their order in the output is not that of the source
        // map.
        Map<Object,Object> keyValues = new HashMap<Object,Object>(map.size());
        int                maxNestingDepth = ParameterContext.getParameterContext().getMaxNestingDepth();
        
        // The map is handed to the parent before its entries are filled in, in the same way as
        // lists and arrays.
        if (json instanceof JSONObject) {
            if (StringUtils.isBlank(property)) {
                ((JSONObject) json).put(getRootElementString(), keyValues);
            } else {
                ((JSONObject) json).put(property, keyValues);
            }
        } else if (json instanceof JSONArray) {
            ((JSONArray) json).put(keyValues);
        }
        
        for (Object key : map.keySet()) {
            value = map.get(key);

            // First check if the value is repository item or
            // nucleus component, if it is and we should stop
            // expanding at this level, we need to either
            // make a reference object or reference string
            // out of it
            if ((value instanceof RepositoryItem) &&
                            (nestingDepth >= maxNestingDepth)) {
                objValue = null;
                if (enableShowRESTPaths()) {
                    objValue =  getRepositoryItemReferenceString((RepositoryItem) value,
                            request, response);
                } else {
                    objValue = getRepositoryItemReferenceObject((RepositoryItem) value,
                            request, response);                
                }
                keyValues.put(key, objValue);                
            }
            
            else if ((value instanceof RepositoryItemWrapper) &&
                    (nestingDepth >= maxNestingDepth)) {
                objValue = null;
                if (enableShowRESTPaths()) {
                    objValue =  getRepositoryItemReferenceString(((RepositoryItemWrapper)value)._getRepositoryItem(),
                            request, response);
                } else {
                    objValue = getRepositoryItemReferenceObject(((RepositoryItemWrapper)value)._getRepositoryItem(),
                            request, response);                
                }
                keyValues.put(key, objValue);                
            }
            
            else if ((value instanceof GenericService) && (nestingDepth >= maxNestingDepth)) {
                objValue = null;
                if (enableShowRESTPaths()) {
                    objValue = getNucleusComponentReferenceString((GenericService) value,
                            request, response);
                } else {
                    objValue = getNucleusComponentReferenceObject((GenericService) value,
                            request, response);
                }                
                keyValues.put(key, objValue);
            }
            
            else if (value != null && !((value instanceof String)  ||
                    (value instanceof Number)  ||
                    (value instanceof Boolean) ||
                    (value instanceof Class)   ||
                    (value instanceof Byte)    ||
                    (value instanceof Character) ||
                    (value instanceof Enum)) && (nestingDepth < maxNestingDepth)) {
                keyValues.put(key, createBeanOutput(uri, value, nestingDepth + 1, request, response));
            } else if (value == null) {
                keyValues.put(key, JSONObject.NULL);
            } else {
                // Scalars are stored unchanged. So is any other value that reaches this point at
                // or beyond the maximum depth, apart from the references handled above.
                keyValues.put(key, value);
            }
        }
    }
    
    /**
     * Adds an Array to JSONObject.
     * 
     * @param property
     *               JSON element name
     * @param obj
     *               Array to add
     * @param json
     *               JSON object to add array to
     * @param nestingDepth
     *               Current resource nesting depth
     * @param request 
     *               Request being handled.
     * @param response 
     *               Response being handled.
     * @throws RestException
     *              If JSONException occurs.
     * @throws IOException 
     *              If unable to write to the OutputStream. 
     */
    protected void addArrayToJSONObject(String                    property,
                                        Object                    obj,
                                        Object                    json,
                                        Object                    context,
                                        int                       nestingDepth,
                                        ParsedURI                 uri,
                                        DynamoHttpServletRequest  request,
                                        DynamoHttpServletResponse response)
      throws RestException, IOException, JSONException {
        // Arrays use the same request-wide index and count paging as lists.
        ParameterContext pc = ParameterContext.getParameterContext();
        int          index = pc.getIndexParameter();
        int          count = pc.getCountParameter();
        // A non-primitive component type means the array is an Object[] or a subtype of it, so the
        // cast below cannot fail. Primitive arrays need their own per-type copy.
        if (obj.getClass().getComponentType().isPrimitive()) {
            addPrimitiveArrayToJSONObject(property, obj, index, count, json, context, nestingDepth,
                    uri, request, response);
        } else {
            Object[] array = (Object[]) obj;
            addObjectArrayToJSONObject(property, array, index, count, json, context, nestingDepth,
                    uri, request, response);
        }
    }
    
    /**
     * Adds primitive Array to JSONObject.
     * 
     * @param property
     *               JSON element name
     * @param array
     *               Array to add
     * @param index
     *               Index of first element to add
     *
     * @param count
     *               Number of elements to add
     * @param json
     *               JSON object to add array to
     * @param nestingDepth
     *               Current resource nesting depth
     * @param request 
     *               Request being handled.
     * @param response 
     *               Response being handled.
     * @throws RestException
     *              If JSONException occurs.
     */
    protected void  addPrimitiveArrayToJSONObject(String                    property,
                                                  Object                    array,
                                                  int                       index,
                                                  int                       count,
                                                  Object                    json,
                                                  Object                    context,
                                                  int                       nestingDepth,
                                                  ParsedURI                 uri,
                                                  DynamoHttpServletRequest  request,
                                                  DynamoHttpServletResponse response)
      throws RestException, JSONException {
        JSONArray jsonArray = new JSONArray();
        // The index and count rules are the same as for lists. Example: count -1 with a length-5
        // int[] writes all five values. Index 3 with count 10 writes only positions 3 and 4.
        int startIndex = (index > 0) ? index : 0;
        int size = -1;
        int endIndex = -1;

        
        // Each primitive type gets its own loop, because the elements must be boxed to be stored
        // in a JSONArray. A char[] therefore becomes an array of single characters, not one
        // string.
        if (array instanceof char[]) {
            char[] charAr = (char[]) array;
            size = charAr.length;
            endIndex  = (count == -1) ? (endIndex = size) : (startIndex + count);
            for (int i = startIndex; i < endIndex && i < size; i++) {
                jsonArray.put(new Character(charAr[i]));                
            }
        } else if (array instanceof byte[]) {
            byte[] byteAr = (byte[]) array;
            size = byteAr.length;
            endIndex  = (count == -1) ? (endIndex = size) : (startIndex + count);
            for (int i = startIndex; i < endIndex && i < size; i++) {
                jsonArray.put(new Byte(byteAr[i]));                
            }
        } else if (array instanceof int[]) {
            int[] intAr = (int[]) array;
            size = intAr.length;
            endIndex  = (count == -1) ? (endIndex = size) : (startIndex + count);
            for (int i = startIndex; i < endIndex && i < size; i++) {
                jsonArray.put(new Integer(intAr[i]));                
            }
        } else if (array instanceof long[]) {
            long[] longAr = (long[]) array;
            size = longAr.length;
            endIndex  = (count == -1) ? (endIndex = size) : (startIndex + count);
            for (int i = startIndex; i < endIndex && i < size; i++) {
                jsonArray.put(new Long(longAr[i]));                
            }
        } else if (array instanceof short[]) {
            short[] shortAr = (short[]) array;
            size = shortAr.length;
            endIndex  = (count == -1) ? (endIndex = size) : (startIndex + count);
            for (int i = startIndex; i < endIndex && i < size; i++) {
                jsonArray.put(new Short(shortAr[i]));                
            }
        } else if (array instanceof double[]) {
            double[] doubleAr = (double[]) array;
            size = doubleAr.length;
            endIndex  = (count == -1) ? (endIndex = size) : (startIndex + count);
            for (int i = startIndex; i < endIndex && i < size; i++) {
                jsonArray.put(new Double(doubleAr[i]));                
            }
        } else if (array instanceof float[]) {
            float[] floatAr = (float[]) array;
            size = floatAr.length;
            endIndex  = (count == -1) ? (endIndex = size) : (startIndex + count);
            for (int i = startIndex; i < endIndex && i < size; i++) {
                jsonArray.put(new Float(floatAr[i]));                
            }
        } else if (array instanceof boolean[]) {
            boolean[] boolAr = (boolean[]) array;
            size = boolAr.length;
            endIndex  = (count == -1) ? (endIndex = size) : (startIndex + count);
            for (int i = startIndex; i < endIndex && i < size; i++) {
                jsonArray.put(new Boolean(boolAr[i]));                
            }
        }
        
        // Unlike lists and object arrays, a primitive array is attached only after it has been
        // filled.
        if (json instanceof JSONObject) {
            if (StringUtils.isBlank(property)) {
                ((JSONObject) json).put(getRootElementString(), jsonArray);
            } else {
                ((JSONObject) json).put(property, jsonArray);
            }
        } else if (json instanceof JSONArray) {
            ((JSONArray) json).put(jsonArray);
        }        
    }
    
    /**
     * Adds array of objects to JSONObject.
     * 
     * @param property
     *               JSON element name
     * @param array
     *               Array to add
     * @param index
     *               Index of first element to add
     * @param count
     *               Number of elements to add
     * @param json
     *               JSON object to add array to
     * @param response 
     *               Response being handled.
     * @throws RestException
     *              If JSONException occurs.
     * @throws IOException 
     *              If unable to write to the OutputStream. 
     */
    protected void addObjectArrayToJSONObject(String                    property,
                                              Object[]                  array,
                                              int                       index,
                                              int                       count,
                                              Object                    json,
                                              Object                    context,
                                              int                       nestingDepth,
                                              ParsedURI                 uri,
                                              DynamoHttpServletRequest  request,
                                              DynamoHttpServletResponse response)
      throws RestException, IOException, JSONException {
        JSONArray jsonArray = new JSONArray();
        int size = array.length;
        int startIndex = -1;
        int endIndex = -1;
        Object obj = null;
        // When this request attribute is true, index and count are ignored for object arrays and
        // the whole array is written. Lists and primitive arrays still apply them.
        Boolean val = (Boolean)request.getAttribute("__ATG_REST_INDEXANDCOUNT__");
        if((val!=null)&&(val)){
            startIndex = 0;
            endIndex = size;
        }
        else{
        startIndex = (index > 0) ? index : 0;
        endIndex =  (count == -1) ? (endIndex = size) : (startIndex + count);
        }
        
        if (json instanceof JSONObject) {
            if (StringUtils.isBlank(property)) {
                ((JSONObject) json).put(getRootElementString(), jsonArray);
            } else {
                ((JSONObject) json).put(property, jsonArray);
            }
        } else if (json instanceof JSONArray) {
            ((JSONArray) json).put(jsonArray);
        }    
        
        // Add all elements (all elements in case of no index and count parameters)
        // or only those that lie within the range of index and count parameter
        // values
        for (int i = startIndex; i < endIndex && i < size; i++) {
            // Each element goes through addObjectToJSONObject at the same depth. A null element is
            // skipped, so the JSON array can be shorter than the slice.
            obj = array[i];
            addObjectToJSONObject(property, obj, jsonArray, context, nestingDepth,
                    uri, request, response);
        }
    }
    
    /**
     * Adds an Object to JSONObject.
     * 
     * @param property
     *               JSON element name
     * @param obj
     *               Object to add
     * @param json
     *               JSON object to add object to
     * @param nestingDepth
     *               Current resource nesting depth
     * @param request 
     *               Request being handled.
     * @param response 
     *               Response being handled.
     * @throws RestException
     *               If JSONException occurs.
     * @throws IOException 
     *               If unable to write to the OutputStream.
     */
    protected void addObjectToJSONObject(String                    property,
                                         Object                    obj,
                                         Object                    json,
                                         Object                    context,
                                         int                       nestingDepth,
                                         ParsedURI                 uri,
                                         DynamoHttpServletRequest  request,
                                         DynamoHttpServletResponse response)
      throws RestException, IOException {
        JSONObject child;
        Object             value     = null;
        // The limit is read afresh for each object, so one request-wide maximum governs every
        // level of the recursion.
        int                maxNestingDepth = ParameterContext.getParameterContext().getMaxNestingDepth();
        try {
            // A null object adds nothing at all: no key and no array slot.
            if (obj == null) {
                // Do not add property to output
            }
  
            else if ((obj instanceof RepositoryItem) &&
                    (nestingDepth >= maxNestingDepth)) {
                value = null;
                if (enableShowRESTPaths()) {
                    value =  getRepositoryItemReferenceString((RepositoryItem) obj,
                            request, response);
                } else {
                    value = getRepositoryItemReferenceObject((RepositoryItem) obj, request, response);
                }

                if (json instanceof JSONObject) {
                    ((JSONObject) json).put(property, value);
                } else if (json instanceof JSONArray) {
                    ((JSONArray) json).put(value);
                }
            }

            else if ((obj instanceof RepositoryItemWrapper) &&
                    (nestingDepth >= maxNestingDepth)) {
                value = null;
                if (enableShowRESTPaths()) {
                    value =  getRepositoryItemReferenceString(((RepositoryItemWrapper) obj)._getRepositoryItem(),
                            request, response);
                } else {
                    value = getRepositoryItemReferenceObject(((RepositoryItemWrapper) obj)._getRepositoryItem(), request, response);
                }

                if (json instanceof JSONObject) {
                    ((JSONObject) json).put(property, value);
                } else if (json instanceof JSONArray) {
                    ((JSONArray) json).put(value);
                }
            }

            else if ((obj instanceof GenericService) && (nestingDepth >= maxNestingDepth)) {
                value = null;
                if (enableShowRESTPaths()) {
                    value = getNucleusComponentReferenceString((GenericService) obj,
                            request, response);
                } else {
                    value = getNucleusComponentReferenceObject((GenericService) obj,
                            request, response);
                }
                if (json instanceof JSONObject) {
                    ((JSONObject) json).put(property, value);
                } else if (json instanceof JSONArray) {
                    ((JSONArray) json).put(value);
                }
            }
            

            else if (obj instanceof Throwable) {
                if (json instanceof JSONObject) {
                    ((JSONObject) json).put(property, ((Throwable) obj).getMessage());
                } else if (json instanceof JSONArray) {
                    ((JSONArray) json).put(((Throwable) obj).getMessage());
                }
            }
            
            else if (!((obj instanceof String)      ||
                (obj instanceof Number)         ||
                (obj instanceof Boolean)        ||
                (obj instanceof Class)          ||
                (obj instanceof Byte)           ||
                (obj instanceof Character)      ||
                (obj instanceof Enum)) && (nestingDepth < maxNestingDepth)) {
                // The result of createBeanOutput is cast to JSONObject, so it must return one for
                // every value reaching this branch.
                child = (JSONObject)createBeanOutput(uri, obj, nestingDepth + 1, request, response);
                if (json instanceof JSONObject) {
                    // With a blank property the child's keys are merged straight into the parent
                    // instead of being nested. A key the parent already has is overwritten by the
                    // child's value.
                    if (StringUtils.isBlank(property)) {
                        Iterator<?> iter = child.keys();
                        String          key = null;
                        while (iter.hasNext()) {
                            key = (String)iter.next();
                            ((JSONObject) json).put(key, child.get(key));
                        }
                    } else {
                        ((JSONObject) json).put(property, child);
                    }
                } else if (json instanceof JSONArray) {
                    ((JSONArray) json).put(child);
                }
            } else if (obj == null) {
                if (json instanceof JSONObject) {
                    ((JSONObject) json).put(property, JSONObject.NULL);
                } else if (json instanceof JSONArray) {
                    ((JSONArray) json).put(JSONObject.NULL);
                }
            } else if (obj instanceof List) {
                // Nested collections are written with a null property name. In an object parent
                // they therefore land under the root element name; in an array parent they are
                // appended as a nested array. The collection itself becomes the context.
                addListToJSONObject(null, (List) obj, json, obj, nestingDepth, uri,
                        request, response);
            } else if (obj instanceof Set) {
                addSetToJSONObject(null, (Set) obj, json, obj, nestingDepth, uri,
                        request, response);
            } else if (obj instanceof Map) {
                addMapToJSONObject(null, (Map) obj, json, obj, nestingDepth, uri,
                        request, response);
            } else if (obj.getClass().isArray()) {
                addArrayToJSONObject(null, obj, json, obj, nestingDepth, uri,
                        request, response);
            } else if (json instanceof JSONObject) {
                if (StringUtils.isBlank(property)) {
                    ((JSONObject) json).put(getRootElementString(), obj);
                } else {
                    ((JSONObject) json).put(property, obj);
                }
            } else if (json instanceof JSONArray) {
                ((JSONArray) json).put(obj);
            }
        } catch (JSONException jse) {
            throw new RestException(jse, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
    }
    
    /**
     * Gets JSONObject reference for the repository item to
     * indicate that there is more content.
     * 
     * @param item
     *               Repository item
     * @param request
     *               Request being handled.
     * @param response
     *               Response being handled.
     * @return JSONObject
     *               reference to the repository item with more
     *               content
     * @throws RestException
     *               if an exception occurs
     */
    protected JSONObject getRepositoryItemReferenceObject(RepositoryItem            item,
                                                          DynamoHttpServletRequest  request,
                                                          DynamoHttpServletResponse response)
      throws RestException {
        // A null item yields null rather than an empty reference object.
        if (item == null) return null;
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            Object repositoryObj = item.getRepository();
            String repository = null;
            // The path of the repository component is filled in only when the repository is a
            // GenericService; otherwise it stays null.
            if ((repositoryObj != null) && (repositoryObj instanceof GenericService)) {
                repository = ((GenericService) repositoryObj).getAbsoluteName();
            }
            
            // Reading the item descriptor can throw RepositoryException, which becomes a 500
            // response.
            String itemType = item.getItemDescriptor().getItemDescriptorName();
            String id       = item.getRepositoryId();
            // Reference objects carry only the id, the item descriptor name and the repository
            // path, enough for a client to request the item separately.
            obj.put("atg-rest-repository-id", id);
            obj.put("atg-rest-item-descriptor", itemType);
            obj.put("atg-rest-component-path", repository);
        } catch (RepositoryException re) {
            throw new RestException(re, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (JSONException jse) {
            throw new RestException(jse, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        return obj;
    }
    
    /**
     * Gets JSONObject reference for the Nucleus component to
     * indicate that there is more content.
     * 
     * @param service
     *               Nucleus component
     * @param request
     *               Request being handled.
     * @param response
     *               Response being handled.
     * @return JSONObject
     *               reference to the Nucleus component with more
     *               content
     * @throws RestException
     *               if an exception occurs
     */
    protected JSONObject getNucleusComponentReferenceObject(GenericService            service,
                                                            DynamoHttpServletRequest  request,
                                                            DynamoHttpServletResponse response) throws RestException {
        if (service == null) return null;
        
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            // A component reference holds only the component's absolute Nucleus path.
            obj.put("atg-rest-component-path", service.getAbsoluteName());
        } catch (JSONException jse) {
            throw new RestException(jse, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        return obj;
    }    
    
    
}
