/*
 * Renders REST responses as XML with dom4j: a Document whose root element is named by
 * getRootElementString() is created, values are added under it as child elements, and the document
 * is written to the servlet response's writer. addValueToOutputObject and addObjectToElement
 * dispatch on the value's type. They hand lists, sets, maps and arrays to helpers that add one
 * wrapper element per entry and call back into addObjectToElement, so nesting recurses until
 * values become text. Repository items, wrappers and Nucleus components at or past the maximum
 * nesting depth become references instead of being expanded. Paging for lists and arrays comes
 * from the index and count in ParameterContext.
 */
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Adds only the three writer flags as its own state; indent size, encoding, element names,
 * filtering and REST-path settings are read through inherited getters, so changes to them affect
 * the next document built or written.
 */
public class XMLOutputCustomizer
    extends RestOutputCustomizerImpl
{
    /** Class version string */
    public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/output/XMLOutputCustomizer.java#2 $$Change: 651448 $";

    //---------------------------------------------------------------------------
    // omit encoding
    // 
    // If this property is true, the XML writer will not specify an encoding.
    private boolean mOmitEncoding = true;

    /**
     * @return the mOmitEncoding
     */
    public boolean isOmitEncoding() {
        return mOmitEncoding;
    }

    /**
     * @param pOmitEncoding the mOmitEncoding to set
     */
    public void setOmitEncoding( boolean pOmitEncoding ) {
        mOmitEncoding = pOmitEncoding;
    }

    //---------------------------------------------------------------------------
    // suppress declaration
    // 
    // If this property is true, the XML writer will not inject an
    // XML declaration into the stream.
    private boolean mSuppressDeclaration = true;

    /**
     * @return the mSuppressDeclaration
     */
    public boolean isSuppressDeclaration() {
        return mSuppressDeclaration;
    }

    /**
     * @param pSuppressDeclaration the mSuppressDeclaration to set
     */
    public void setSuppressDeclaration( boolean pSuppressDeclaration ) {
        mSuppressDeclaration = pSuppressDeclaration;
    }

    //---------------------------------------------------------------------------
    // write xhtml
    // 
    // If this property is true, the XML writer will apply its XHTML
    // output rules.
    private boolean mXHTML = true;

    /**
     * @return the mXHTML
     */
    public boolean isXHTML() {
        return mXHTML;
    }

    /**
     * @param pXhtml the mXHTML to set
     */
    public void setXHTML( boolean pXhtml ) {
        mXHTML = pXhtml;
    }

    //---------------------------------------------------------------------------
    /**
     * Sets the output format to XML.
     */
    public 
    XMLOutputCustomizer()
    {
	// The writer format is built for each output, so it reflects the indent, encoding and the
	// three flags as they are configured at that time.
	super();

	//---------------------------------------
	setFormat( "xml" );
    }

    //---------------------------------------------------------------------------
    /**
     * XML format for objects that will receive the XML output as an OutputStream.
     * 
     * @return
     */
    protected OutputFormat
    createDefaultOutputFormat()
    {
        OutputFormat outputFormat = null;
        // The indent is getIndentSize() spaces, e.g. a size of 4 gives four spaces; a size of zero
        // or less leaves it empty, and newlines are enabled in both branches below.
        StringBuffer buf = new StringBuffer();

        //---------------------------------------
        for( int i = 0; i < getIndentSize(); i ++ ) buf.append(' ');

        //---------------------------------------
        if( StringUtils.isBlank( getEncoding() ) ){
            // A blank encoding falls back to UTF-8 for the writer, the same default that
            // createOutputContainer puts into its processing instruction.
            outputFormat = new OutputFormat(buf.toString(), true, "UTF-8");
        }else{
            outputFormat = new OutputFormat(buf.toString(), true, getEncoding());
        }
        // The three flags are applied after construction, so they override what the constructor
        // set; all three default to true.
        outputFormat.setSuppressDeclaration( isSuppressDeclaration() );
        outputFormat.setOmitEncoding( isOmitEncoding() );
        outputFormat.setXHTML( isXHTML() );

        return outputFormat;
    }

    //---------------------------------------------------------------------------
    // Output methods.
    //---------------------------------------------------------------------------
    /**
     * Send XML document object to the output stream of the response.
     * 
     * @param pDocument
     * @param pResponse
     * @throws RestException
     * @throws IOException
     */
    public void 
    sendToOutputStream( Object pDocument,
			DynamoHttpServletResponse pResponse ) 
	throws RestException, IOException
    {
        //---------------------------------------
        if( pDocument instanceof Document ){
            // The response gets getEncoding() as configured, without the UTF-8 fallback that the
            // writer format uses; it is set before getWriter() because the servlet API ignores a
            // character encoding set after the writer is obtained.
            pResponse.setCharacterEncoding(getEncoding());
            XMLWriter writer = new XMLWriter(pResponse.getWriter(), createDefaultOutputFormat());
            Document doc = (Document)pDocument;

            //---------------------------------------
            String userInput = getStringControlParam(ParameterContext.USER_INPUT);
            // When a user-input control parameter is present, the document is reshaped before
            // writing: the root's current children move under a new element named by RESPONSE_KEY,
            // and the input follows as a USER_INPUT element, e.g. root(a, b) becomes
            // root(response(a, b), userInput).
            if( userInput != null ){
                org.dom4j.Element rootElem = doc.getRootElement();
                if( rootElem != null ){
                    // content() lists the root's element and text children in document order.
                    List docChildren = rootElem.content();
                    List<Node> orphans = null;
                    if( docChildren != null ){
                        // The children are copied into a separate list first, so they are still at
                        // hand after clearContent() empties the root.
                        orphans = new ArrayList<Node>( docChildren.size() );
                        for( Object docChild : docChildren ){
                            // Only dom4j Node entries are kept; any other content object is
                            // dropped.
                            if( docChild instanceof Node ){
                                orphans.add((Node)docChild);
                            }
                        }
                    }

                    //---------------------------------------
                    rootElem.clearContent();
                    Element responseElem = rootElem.addElement(ParameterContext.RESPONSE_KEY);
                    if( orphans != null ){
                        for( Node orphan : orphans ){
                            responseElem.add(orphan);
                        }
                    }

                    //---------------------------------------
                    Element userInputElem = rootElem.addElement(ParameterContext.USER_INPUT);
                    // The input is added as text, so the writer escapes any markup characters in
                    // it instead of emitting them as elements.
                    userInputElem.addText(userInput);
                }
            }

            //---------------------------------------
            writer.write(doc);
            // The writer is flushed but not closed, which leaves the response writer open for its
            // owner.
            writer.flush();
        }else{
            // Any container other than a dom4j Document is rejected, and the message names its
            // actual class.
            throw new IOException(Messages.getString("XMLOutputCustomizer.UnexpectedDocumentObjectType") + " " + pDocument.getClass().getName() );
        }
    }

    //---------------------------------------------------------------------------
    public Object 
    createOutputContainer()
    {
        // The xml processing instruction is part of the document content. It is therefore written
        // even though suppressDeclaration is set. It names getEncoding(), or UTF-8 when that is
        // blank, as the writer format does.
        Document document = DocumentHelper.createDocument();
	document.addProcessingInstruction( "xml", 
					   "version=\"1.0\" encoding=\"" +
					   (StringUtils.isBlank( getEncoding() ) ? "UTF-8" : getEncoding()) + "\"" );
        // This root element is the parent that createBeanOutput and createBeanValueOutput fill.
        document.addElement( getRootElementString() );
        return document;
    }

    //---------------------------------------------------------------------------
    /**
     * Utility routine to create a representation of main body of output
     * representing a marshalled Java object.
     * 
     * @param pParsedURI
     * @param pResContainer
     * @param pNestingDepth
     * @return
     */
    public Object 
    createBeanOutput( ParsedURI pParsedURI,
		      Object pResContainer,
		      int pNestingDepth,
		      DynamoHttpServletRequest pRequest,
		      DynamoHttpServletResponse pResponse )
	throws RestException, IOException
    {
	Document document = (Document)createOutputContainer();
	// The bean is marshalled straight into the root element by the inherited createOutputObject,
	// starting at the caller's nesting depth.
	createOutputObject( pParsedURI, 
			    pResContainer, 
			    document.getRootElement(), 
			    pNestingDepth, 
			    pRequest,
			    pResponse );
	return document;
    }

    //---------------------------------------------------------------------------
    public Object
    createBeanValueOutput( ParsedURI pParsedURI,
                           String pResourceName,
                           Object pValue,
                           int pNestingDepth,
			   DynamoHttpServletRequest pRequest,
			   DynamoHttpServletResponse pResponse )
	throws RestException, IOException
    {
	Document document = (Document)createOutputContainer();
	// With a null container, none of the REST-path reference branches in addValueToOutputObject
	// can match, so collections are always listed entry by entry; the value's element is named
	// pResourceName, or the value goes straight into the root when that name is blank.
	addValueToOutputObject( pResourceName,
				pValue,
				pParsedURI,
				null,
				document.getRootElement(),
				pNestingDepth,
				pRequest,
				pResponse );
	return document;
    }

    //---------------------------------------------------------------------------
    /**
     * Add a value to the XML output object.  This may be a primitive datatype or a marshalled object.
     * 
     * @param pPropertyName
     * @param pValue
     * @param pParsedURI
     * @param pContainer
     * @param pParent
     * @param pNestingDepth
     * @throws RestException
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public void
    addValueToOutputObject( String pPropertyName,
                            Object pValue,
                            ParsedURI pParsedURI,
                            Object pContainer,
                            Object pParent,
                            int pNestingDepth,
			    DynamoHttpServletRequest pRequest,
			    DynamoHttpServletResponse pResponse )
	throws RestException, IOException
    {
        String propertyName = pPropertyName;

        //---------------------------------------
	// If the "propertyName" is an integer, XML does not like it as an element name.
	// So, for the purposes of XML rendering, "propertyName" will be replaced with
        // the collection element string.
        if( BeanUtils.isIntegerString(propertyName) ) propertyName = getCollectionElementString();

        //---------------------------------------
        Element parentElement = null;
	// The parent must be a dom4j Element; any other type stops rendering with an HTTP 500
	// RestException.
	if( pParent instanceof Element ){
	    parentElement = (Element)pParent;
	}else{
	    throw new RestException( Messages.getString("XMLOutputCustomizer.UnexpectedOutputObjectType") + " " + pParent.getClass().getName(),
				     pResponse,
				     HttpURLConnection.HTTP_INTERNAL_ERROR );
	}

        //---------------------------------------
	// It is possible that a non expandable value was returned, e.g. a java.util.Date.
	// In this case, add this primitive "property"
	Element element = null;
	// The element is created before the value is checked, so a null value still leaves an empty
	// element named after the property, e.g. a null title yields an empty title element.
	if( StringUtils.isBlank( propertyName ) ){
	    element = parentElement;
	}else{
	    element = parentElement.addElement(propertyName);
	}

        //---------------------------------------
        if( (getFilteringManager().getIgnoreExpandableOutputForSpecificClasses()) &&
            (pValue != null) &&
            !(pValue instanceof String) ){

            // Strings are never passed to checkAgainstNonExpandableList; whatever it returns
            // replaces the value, and the null check runs only after this step.
            pValue = checkAgainstNonExpandableList( pValue );
        }

        //---------------------------------------
        if( pValue == null ) return;

        //---------------------------------------
        // Decompose the value and add to tree.
        if( (pContainer instanceof RepositoryItem) &&
            ((pValue instanceof java.util.Collection) || 
             (pValue instanceof Map) || 
             pValue.getClass().isArray()) &&
            enableShowRESTPaths() ){
	    // These three reference branches come before the type dispatch. So when REST paths are
	    // shown, a collection, map or array property of a repository item is written as one
	    // reference string to that property, not as its entries.
	    element.addText( getRepositoryItemPropertyReferenceString( (RepositoryItem)pContainer,
                                                                                propertyName,
                                                                                pRequest,
                                                                                pResponse ) );

        //---------------------------------------
        }else if( (pContainer instanceof RepositoryItemWrapper) &&
                  ((pValue instanceof java.util.Collection) || 
                   (pValue instanceof Map) || 
                   pValue.getClass().isArray()) &&
                  enableShowRESTPaths() ){
            // A wrapper is unwrapped to its repository item, so it yields the same reference
            // string as the bare item.
            element.addText( getRepositoryItemPropertyReferenceString( ((RepositoryItemWrapper)pContainer)._getRepositoryItem(),
								       propertyName,
								       pRequest,
								       pResponse ) );

        //---------------------------------------
        }else if( (pContainer instanceof GenericService) &&
                  ((pValue instanceof java.util.Collection) || 
                   (pValue instanceof Map) || 
                   pValue.getClass().isArray()) &&
                  enableShowRESTPaths() ){
            // Nucleus components get the same treatment, using the component-property reference
            // string.
            element.addText( getNucleusComponentPropertyReferenceString( (GenericService)pContainer,
									 propertyName,
									 pRequest,
									 pResponse ) );

        //---------------------------------------
	}else if( pValue instanceof RestFormExceptions ){
	    // Form exceptions become two child elements, formExceptions and uncheckedFormExceptions,
	    // and each is skipped when its list is null; both recurse with the same container and
	    // depth.
	    RestFormExceptions rse = (RestFormExceptions)pValue;
	    if( rse.getFormExceptions() != null ){
		addValueToOutputObject( "formExceptions", 
					rse.getFormExceptions(),
					pParsedURI,
					pContainer,
					element,
					pNestingDepth,
					pRequest,
					pResponse );
	    }
	    if( rse.getUncheckedFormExceptions() != null ){
		addValueToOutputObject( "uncheckedFormExceptions", 
					rse.getUncheckedFormExceptions(),
					pParsedURI,
					pContainer,
					element,
					pNestingDepth,
					pRequest,
					pResponse );
	    }

        //---------------------------------------
        }else if( pValue instanceof List ){
	    // Lists are tested before maps, sets and arrays. These four kinds are added at the current
	    // depth, with lists and arrays paged by index and count, while maps and sets are written
	    // in full.
	    addListToElement( pParsedURI, (List)pValue, element, pNestingDepth, pRequest, pResponse );

        //---------------------------------------
        }else if( pValue instanceof Map ){
	    addMapToElement( pParsedURI, (Map)pValue, element, pNestingDepth, pRequest, pResponse );

        //---------------------------------------
        }else if( pValue instanceof Set ){
	    addSetToElement( pParsedURI, (Set)pValue, element, pNestingDepth, pRequest, pResponse );

        //---------------------------------------
        }else if( pValue.getClass().isArray() ){
	    addArrayToElement( pParsedURI, pValue, element, pNestingDepth, pRequest, pResponse );

        //---------------------------------------
        }else if( pValue instanceof Object ){
	    // All remaining values go to addObjectToElement, which applies the depth limit and turns
	    // simple values into text.
	    addObjectToElement( pParsedURI, pValue, element, pNestingDepth, pRequest, pResponse );

        //---------------------------------------
        }else{
	    throw new RestException( Messages.getString("XMLOutputCustomizer.UnhandledDataType") + " " + pValue.getClass().getName() + ":" + pValue.toString(),
				     pResponse,
				     HttpURLConnection.HTTP_INTERNAL_ERROR );
        }
    }

    //---------------------------------------------------------------------------
    protected void 
    addArrayToElement( ParsedURI pParsedURI,
		       Object pValue, 
		       Element pElement,
		       int pNestingDepth,
		       DynamoHttpServletRequest pRequest,
		       DynamoHttpServletResponse pResponse )
	throws RestException, IOException
    {
        // Make sure that we have the cursors for index and count
        ParameterContext pc = ParameterContext.getParameterContext();
        // Index and count come from ParameterContext rather than from the caller, so this method
        // takes no paging arguments.
        int index = pc.getIndexParameter();
        int count = pc.getCountParameter();

        // Make subarray of some subset of the elements
        if( pValue.getClass().getComponentType().isPrimitive() ){
	    // A primitive array cannot be cast to Object[], so primitive arrays take the type-by-type
	    // path and all other arrays are cast to Object[] without error.
	    addPrimitiveArrayToElement( pValue, index, count, pElement, pNestingDepth, pRequest, pResponse );
        }else{
            addObjectArrayToElement( pParsedURI, (Object[])pValue, index, count, pElement, pNestingDepth, pRequest, pResponse );
        }
    }

    //---------------------------------------------------------------------------
    protected void 
    addPrimitiveArrayToElement( Object pValue,
				int pIndex, 
				int pCount,
				Element pElement,
				int pNestingDepth,
				DynamoHttpServletRequest pRequest,
				DynamoHttpServletResponse pResponse )
	throws RestException
    {
        int size = -1;
        // A negative index is treated as 0, and a count of -1 means through the end of the array.
        int start = pIndex > 0 ? pIndex : 0;
        int end = -1;

        //---------------------------------------
        if( pValue instanceof char[] ){
            // Each of the eight primitive types has its own branch; the branches differ only in
            // the cast and the toString used, and each entry becomes its own array element.
            char[] array = (char[])pValue;
            size = array.length;
	    // For any other count, end is start + count, and the loop also stops at the array length.
	    // For example, length 10, index 8 and count 5 give entries 8 and 9; a count of 0, or any
	    // negative count other than -1, gives none.
	    end = pCount == -1 ? (end = size) : start + pCount;
            for( int i = start; (i < end) && (i < size); i ++ ){
		Element element = pElement.addElement(getArrayElementString());
		element.addText( Character.toString( array[i] ) );
            }

        //---------------------------------------
        }else if( pValue instanceof byte[] ){
            byte[] array = (byte[])pValue;
            size = array.length;
	    end = pCount == -1 ? (end = size) : start + pCount;
            for( int i = start; (i < end) && (i < size); i ++ ){
		Element element = pElement.addElement(getArrayElementString());
		// Bytes are written as signed decimals, e.g. the byte 0xFF is written as -1.
		element.addText( Byte.toString( array[i] ) );
            }

        //---------------------------------------
        }else if( pValue instanceof int[] ){
            int[] array = (int[])pValue;
            size = array.length;
	    end = pCount == -1 ? (end = size) : start + pCount;
            for( int i = start; (i < end) && (i < size); i ++ ){
		Element element = pElement.addElement(getArrayElementString());
		element.addText( Integer.toString( array[i] ) );
            }

        //---------------------------------------
        }else if( pValue instanceof long[] ){
            long[] array = (long[])pValue;
            size = array.length;
	    end = pCount == -1 ? (end = size) : start + pCount;
            for( int i = start; (i < end) && (i < size); i ++ ){
		Element element = pElement.addElement(getArrayElementString());
		element.addText( Long.toString( array[i] ) );
            }

        //---------------------------------------
        }else if( pValue instanceof short[] ){
            short[] array = (short[])pValue;
            size = array.length;
	    end = pCount == -1 ? (end = size) : start + pCount;
            for( int i = start; (i < end) && (i < size); i ++ ){
		Element element = pElement.addElement(getArrayElementString());
		element.addText( Short.toString( array[i] ) );
            }

        //---------------------------------------
        }else if( pValue instanceof double[] ){
            double[] array = (double[])pValue;
            size = array.length;
	    end = pCount == -1 ? (end = size) : start + pCount;
            for( int i = start; (i < end) && (i < size); i ++ ){
		Element element = pElement.addElement(getArrayElementString());
		// Doubles and floats use Java's toString form, so large values appear in exponent notation
		// such as 1.0E10.
		element.addText( Double.toString( array[i] ) );
            }

        //---------------------------------------
        }else if( pValue instanceof float[] ){
            float[] array = (float[])pValue;
            size = array.length;
	    end = pCount == -1 ? (end = size) : start + pCount;
            for( int i = start; (i < end) && (i < size); i ++ ){
		Element element = pElement.addElement(getArrayElementString());
		element.addText( Float.toString( array[i] ) );
            }

        //---------------------------------------
        }else if( pValue instanceof boolean[] ){
            boolean[] array = (boolean[])pValue;
            size = array.length;
	    end = pCount == -1 ? (end = size) : start + pCount;
            for( int i = start; (i < end) && (i < size); i ++ ){
		Element element = pElement.addElement(getArrayElementString());
		element.addText( Boolean.toString( array[i] ) );
            }
        }
    }

    //---------------------------------------------------------------------------
    protected void 
    addObjectArrayToElement( ParsedURI pParsedURI,
			     Object[] pValue,
			     int pIndex,
			     int pCount,
			     Element pElement,
			     int pNestingDepth,
			     DynamoHttpServletRequest pRequest,
			     DynamoHttpServletResponse pResponse )
	throws RestException, IOException
    {
        int size = pValue.length;
        int start = pIndex > 0 ? pIndex : 0;
	// Paged as primitive arrays are, unless __ATG_REST_INDEXANDCOUNT__ says the array is already
	// paged. Each entry gets an array element wrapper, and null entries leave that wrapper empty.
	int end = pCount == -1 ? (end = size) : start + pCount;
	Boolean paged = (Boolean)pRequest.getAttribute("__ATG_REST_INDEXANDCOUNT__");
	// When the attribute is true, start and end are reset to cover the whole array whatever the
	// index and count are, e.g. index 5 with a 3-entry array would otherwise write nothing.
	if ((paged != null) && paged) {
	    start = 0;
	    end = size;
	}
        for( int i = start; (i < end) && (i < size); i ++ ){
	    Element element = pElement.addElement(getArrayElementString());
	    // Entries are added at the array's own depth; the depth rises only when addObjectToElement
	    // expands a bean.
	    addObjectToElement( pParsedURI,
				pValue[i],
				element,
				pNestingDepth,
				pRequest,
				pResponse );
        }
    }

    //---------------------------------------------------------------------------
    protected void 
    addListToElement( ParsedURI pParsedURI,
		      List<?> pValue,
		      Element pElement,
		      int pNestingDepth,
		      DynamoHttpServletRequest pRequest,
		      DynamoHttpServletResponse pResponse )
	throws RestException, IOException
    {
        ParameterContext pc = ParameterContext.getParameterContext();
        int index = pc.getIndexParameter();
        int count = pc.getCountParameter();

        // Adjust the parameters so that they fit within the range.
        int size = pValue.size();
        // Lists use the same paging as arrays, e.g. size 3, index 1, count -1 writes entries 1 and
        // 2, but the request attribute that turns off paging for object arrays is not consulted
        // here.
        int start = index > 0 ? index : 0;
	int end = count == -1 ? (end = size) : start + count;

        for( int i = start; (i < end) && (i < size); i ++ ){
	    // List entries are wrapped in getCollectionElementString() elements, whereas array entries
	    // use getArrayElementString().
	    Element element = pElement.addElement(getCollectionElementString());
	    addObjectToElement( pParsedURI,
				pValue.get(i),
				element,
				pNestingDepth,
				pRequest,
				pResponse );
        }
    }

    //---------------------------------------------------------------------------
    protected void
    addSetToElement( ParsedURI pParsedURI,
		     Set<?> pValue,
		     Element pElement,
		     int pNestingDepth,
		     DynamoHttpServletRequest pRequest,
		     DynamoHttpServletResponse pResponse )
	throws RestException, IOException
    {
	// Sets have no index, so they are never paged; every element is written in the set's iteration
	// order, each wrapped in a collection element.
	Iterator<?> iter = pValue.iterator();
	while( iter.hasNext() ){
	    Element element = pElement.addElement(getCollectionElementString());
	    addObjectToElement( pParsedURI,
				iter.next(),
				element,
				pNestingDepth,
				pRequest,
				pResponse );
	}
    }

    //---------------------------------------------------------------------------
    protected void 
    addMapToElement( ParsedURI pParsedURI,
		     Map<?,?> pValue,
		     Element pElement,
		     int pNestingDepth,
		     DynamoHttpServletRequest pRequest,
		     DynamoHttpServletResponse pResponse )
	throws RestException, IOException
    {
	Object key = null;
	Iterator<?> iter = pValue.keySet().iterator();

	// Each entry becomes a map element holding a key element
	// and a value element.
	Element mapKeyElement = null;
	Element mapValueElement = null;
	Element mapElement = null;
	// Maps are not paged either. Keys and values both go through addObjectToElement, so a key can
	// itself be rendered as a nested object, and a null value leaves its value element empty.
	while( iter.hasNext() ){
	    key = iter.next();

	    mapElement = pElement.addElement(getMapElementString());
	    mapKeyElement = mapElement.addElement(getMapKeyElementString());
	    addObjectToElement( pParsedURI,
				key,
				mapKeyElement,
				pNestingDepth,
				pRequest,
				pResponse );

	    mapValueElement = mapElement.addElement(getMapValueElementString());
	    addObjectToElement( pParsedURI,
				pValue.get(key),
				mapValueElement,
				pNestingDepth,
				pRequest,
				pResponse );
	}
    }

    //---------------------------------------------------------------------------
    protected void 
    addObjectToElement( ParsedURI pParsedURI,
			Object pValue,
			Element pElement,
			int pNestingDepth,
			DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse )
    throws RestException, IOException
    {
        // The limit is read from ParameterContext on every call; repository items, wrappers and
        // Nucleus components at or past it are shown only as references.
        int maxNestingDepth = ParameterContext.getParameterContext().getMaxNestingDepth();
        // Switch on different kinds of values
        //-----------------------------------
        if( pValue == null ) return;

        // If it is a RepositoryItem and we have reached the nesting depth limit,
        // print out the identification information.
        if( (pValue instanceof RepositoryItem) &&
            (pNestingDepth >= maxNestingDepth) ){
           
            // Show an object reference instead of a URL link
            if( !enableShowRESTPaths() ){
                // The reference object is fed back through this method at the same depth. Because
                // that depth is already at the limit, it cannot take the createOutputObject branch
                // below and reaches the reference-object branch near the end.
                Object value = getRepositoryItemReferenceObject( (RepositoryItem)pValue,
								 pRequest,
								 pResponse );
                addObjectToElement( pParsedURI, value, pElement, pNestingDepth, pRequest, pResponse );
            }else{
                // When REST paths are on, the item is written as a single reference string
                // instead.
                pElement.addText( getRepositoryItemReferenceString( (RepositoryItem)pValue,
								    pRequest,
								    pResponse ) );
                    
            }
        }else if( (pValue instanceof RepositoryItemWrapper) &&
                  (pNestingDepth >= maxNestingDepth) ){
            if( !enableShowRESTPaths() ){
                Object value = getRepositoryItemReferenceObject( ( (RepositoryItemWrapper)pValue)._getRepositoryItem(),
								 pRequest,
								 pResponse );
                addObjectToElement( pParsedURI, value, pElement, pNestingDepth, pRequest, pResponse );
            }else{
                pElement.addText( getRepositoryItemReferenceString( ( (RepositoryItemWrapper)pValue)._getRepositoryItem(),
								    pRequest,
								    pResponse ) );
                    
            }

        }else if( (pValue instanceof GenericService) &&
                  (pNestingDepth >= maxNestingDepth) ){
            if( !enableShowRESTPaths() ){
                Object value = getNucleusComponentReferenceObject( (GenericService)pValue,
								   pRequest,
								   pResponse );
                addObjectToElement( pParsedURI, value, pElement, pNestingDepth, pRequest, pResponse );
            }else{
                pElement.addText( getNucleusComponentReferenceString( (GenericService)pValue,
								      pRequest,
								      pResponse ) );
                    
            }
                
        }else if( pValue instanceof Throwable ){
	    // Only the message is written; it has no type or stack trace. A null message is written
	    // as empty text.
	    String message = ((Throwable)pValue).getMessage();
	    pElement.addText( message == null ? "" : message );

        }else if( !(pValue instanceof String) &&
                  !(pValue instanceof Number) &&
                  !(pValue instanceof Boolean) &&
                  !(pValue instanceof Class) &&
                  !(pValue instanceof Byte) &&
                  !(pValue instanceof Character) &&
                  !(pValue instanceof Enum) &&
                  (pNestingDepth < maxNestingDepth) ){
            // Non-simple values below the depth limit are marshalled one level deeper
            createOutputObject( pParsedURI, pValue, pElement, pNestingDepth + 1, pRequest, pResponse );

        }else if( pValue instanceof java.util.List ){
	    // The list, set, map and array branches are reached only at or past the depth limit,
	    // because below it the branch above sends every non-simple value to createOutputObject;
	    // entries here are written at the same depth.
	    addListToElement( pParsedURI, (List)pValue, pElement, pNestingDepth, pRequest, pResponse );

        }else if( pValue instanceof java.util.Set ){
	    addSetToElement( pParsedURI, (Set)pValue, pElement, pNestingDepth, pRequest, pResponse );

        }else if( pValue instanceof java.util.Map ){
	    addMapToElement( pParsedURI, (Map)pValue, pElement, pNestingDepth, pRequest, pResponse );

        }else if( pValue.getClass().isArray() ){
	    addArrayToElement( pParsedURI, pValue, pElement, pNestingDepth, pRequest, pResponse );

        }else if( pValue != null ){
            // Manage the special cases for objects that emit referenceable URIs.
            if( (pValue instanceof RepositoryItemReferenceObject) ||
                (pValue instanceof NucleusComponentReferenceObject) ){

                // Create another object layer
                pNestingDepth ++;
                // Reference objects are passed to createOutputObject one level deeper even at the
                // limit, instead of being written as toString() text.
                createOutputObject( pParsedURI, pValue, pElement, pNestingDepth, pRequest, pResponse );

            // All other values are converted to string values.  
            }else{
                // Strings, numbers, booleans, characters, enums and Class objects, plus any other
                // bean reached at the limit, end here as their toString() text.
                pElement.addText( pValue.toString() );
            }
        }
    }

    //---------------------------------------------------------------------------
    protected Object
    getRepositoryItemReferenceObject( RepositoryItem pItem,
                                      DynamoHttpServletRequest pRequest,
				      DynamoHttpServletResponse pResponse )
    throws RestException
    {
        if( pItem == null ) return null;

        RepositoryItemReferenceObject obj = new RepositoryItemReferenceObject();
        try{
            // The component path is the repository's absolute Nucleus name only when the
            // repository is a GenericService; otherwise the path stays null, while the item
            // descriptor name and id are still set.
            Object repositoryObj = pItem.getRepository();
            String repository = null;
            if( (repositoryObj != null) && (repositoryObj instanceof GenericService) ){
                repository = ((GenericService)repositoryObj).getAbsoluteName();
            }
            String itemType = pItem.getItemDescriptor().getItemDescriptorName();
            String id = pItem.getRepositoryId();
            obj.setAtgRestComponentPath( repository );
            obj.setAtgRestItemDescriptor( itemType );
            obj.setAtgRestRepositoryId( id );
            return obj;
        }catch( RepositoryException e ){
	    // A RepositoryException raised while reading the item is rethrown as an HTTP 500
	    // RestException.
	    throw new RestException( e,
				     pResponse,
				     HttpURLConnection.HTTP_INTERNAL_ERROR );
        }
    }

    //---------------------------------------------------------------------------
    protected Object
    getNucleusComponentReferenceObject( GenericService pService,
					DynamoHttpServletRequest pRequest,
					DynamoHttpServletResponse pResponse )
    throws RestException
    {
        // A null service gives a null reference, which addObjectToElement writes as nothing.
        if( pService == null ) return null;

        NucleusComponentReferenceObject obj = new NucleusComponentReferenceObject();
        // Only the absolute Nucleus name is recorded, as the reference's component path.
        obj.setAtgRestComponentPath(pService.getAbsoluteName());
        return obj;
    }
}
