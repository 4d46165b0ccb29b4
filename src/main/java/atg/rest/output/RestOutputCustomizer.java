/*
 * Defines what a REST output format must supply: its format name, an empty container to build
 * into, methods that marshal a bean, one property or a named value into that container, and a last
 * step that writes the finished container to the HTTP response. Containers, parents and documents
 * are typed as Object, so each format picks its own document model. XMLOutputCustomizer uses a
 * dom4j Document whose root element is the parent that added values go under.
 */
package atg.rest.output;

import atg.rest.RestException;
import atg.rest.util.ParsedURI;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;

public interface RestOutputCustomizer{

    /** Class version string */
    public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/output/RestOutputCustomizer.java#2 $$Change: 651448 $";
    
    public String getFormat();
    
    /**
     * Returns a new, empty container on each call; in XMLOutputCustomizer it is a Document that
     * already holds its root element.
     */
    public Object createOutputContainer();
    
    public void outputBean(ParsedURI pParsedURI,
                           Object pResContainer,
                           int pNestingDepth,
            DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws IOException, RestException;
    
    public void outputBeanProperty(ParsedURI pParsedURI,
                                   Object pProperty,
            DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws IOException, RestException;
    
    
    public void outputBeanValue(ParsedURI pParsedURI,
                                String pResourceName,
                                Object pValue,
                                int pNestingDepth,
            DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws RestException, IOException;
    
    public Object createBeanOutput(ParsedURI pParsedURI,
                                   Object pResContainer,
                                   int pNestingDepth,
            DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws RestException, IOException;
    
    public Object createBeanValueOutput(ParsedURI pParsedURI,
                                        String pResourceName,
                                        Object pValue,
                                        int pNestingDepth,
            DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws RestException, IOException;
    
    /**
     * pContainer is the object that owns the value, and pParent is the output node the value is
     * added under; XMLOutputCustomizer requires pParent to be a dom4j Element.
     */
    public void addValueToOutputObject(String pPropertyName,
                                       Object pValue,
                                       ParsedURI pParsedURI,
                                       Object pContainer,
                                       Object pParent,
                                       int pNestingDepth,
            DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws RestException, IOException;
    
    
    /**
     * pDocument must be of the type this customizer's container methods create;
     * XMLOutputCustomizer throws IOException for anything but a Document.
     */
    public void sendToOutputStream(Object pDocument,
                                   DynamoHttpServletResponse pResponse)
    throws RestException, IOException;
    

}
