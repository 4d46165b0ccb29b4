// Stand-in for the framework's atg.xml.tools.XMLToolsFactory, written from the REST module's calls: makes XML-to-DOM parsers.
package atg.xml.tools;

public class XMLToolsFactory {
    public XMLToDOMParser createXMLToDOMParser() {
        return new XMLToDOMParser();
    }
}
