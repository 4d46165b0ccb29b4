// Stand-in for the framework's atg.xml.XMLFileException, written from the REST module's calls: an XML file could not be opened.
package atg.xml;

public class XMLFileException extends Exception {
    public XMLFileException(String pMessage) {
        super(pMessage);
    }

    public XMLFileException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
