// Stand-in for the framework's atg.xml.XMLFile, written from the REST module's calls: names an XML file on the classpath, else on the file system.
package atg.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.ErrorHandler;

public class XMLFile {
    private final String mPath;
    private ErrorHandler mErrorHandler;

    public XMLFile(String pPath) {
        mPath = pPath;
    }

    public String getPath() {
        return mPath;
    }

    public ErrorHandler getErrorHandler() {
        return mErrorHandler;
    }

    public void setErrorHandler(ErrorHandler pErrorHandler) {
        mErrorHandler = pErrorHandler;
    }

    public InputStream getAsStream() throws XMLFileException {
        if (mPath == null)
            throw new XMLFileException("No XML file path");
        String resource = mPath.startsWith("/") ? mPath.substring(1) : mPath;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(resource);
        if (in == null)
            in = XMLFile.class.getClassLoader().getResourceAsStream(resource);
        if (in != null)
            return in;
        File file = new File(mPath);
        if (!file.isFile())
            throw new XMLFileException("XML file not found: " + mPath);
        try {
            return new FileInputStream(file);
        }
        catch (IOException e) {
            throw new XMLFileException("Cannot open XML file " + mPath, e);
        }
    }
}
