// Stand-in for the framework's atg.xml.tools.LoggingErrorHandler, written from the REST module's calls: logs XML parse problems through a component; errors stop the parse.
package atg.xml.tools;

import atg.nucleus.logging.ApplicationLogging;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class LoggingErrorHandler implements ErrorHandler {
    private final ApplicationLogging mLog;

    public LoggingErrorHandler(ApplicationLogging pLog) {
        mLog = pLog;
    }

    public void warning(SAXParseException pException) {
        if (mLog.isLoggingWarning())
            mLog.logWarning(describe(pException));
    }

    public void error(SAXParseException pException) throws SAXParseException {
        if (mLog.isLoggingError())
            mLog.logError(describe(pException), pException);
        throw pException;
    }

    public void fatalError(SAXParseException pException) throws SAXParseException {
        if (mLog.isLoggingError())
            mLog.logError(describe(pException), pException);
        throw pException;
    }

    private static String describe(SAXParseException pException) {
        String file = pException.getSystemId() == null ? "" : pException.getSystemId() + " ";
        return file + "line " + pException.getLineNumber() + ", column " + pException.getColumnNumber() + ": "
            + pException.getMessage();
    }
}
