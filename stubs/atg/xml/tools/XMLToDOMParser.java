// Stand-in for the framework's atg.xml.tools.XMLToDOMParser, written from the REST module's calls: parses XML into a DOM with JAXP, without loading or validating against DTDs.
package atg.xml.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLToDOMParser {
    // The validate flag is accepted but no DTD is read: every external entity resolves to an empty one.
    public Document parse(InputStream pIn, boolean pValidate, ErrorHandler pErrorHandler)
        throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        if (pErrorHandler != null)
            builder.setErrorHandler(pErrorHandler);
        return builder.parse(pIn);
    }
}
