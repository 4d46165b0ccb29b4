// Stand-in for the framework's atg.nucleus.GenericService, written from the REST module's calls: a component with an absolute name, logging to standard error and start/stop hooks.
package atg.nucleus;

import atg.nucleus.logging.ApplicationLogging;

public class GenericService implements ApplicationLogging {
    private String mAbsoluteName;
    private boolean mLoggingDebug = false;
    private boolean mLoggingInfo = true;
    private boolean mLoggingWarning = true;
    private boolean mLoggingError = true;

    public GenericService() {
    }

    public String getAbsoluteName() {
        return mAbsoluteName;
    }

    public void setAbsoluteName(String pAbsoluteName) {
        mAbsoluteName = pAbsoluteName;
    }

    public Object resolveName(String pName) {
        Nucleus nucleus = Nucleus.getGlobalNucleus();
        return nucleus == null ? null : nucleus.resolveName(pName);
    }

    public void doStartService() throws ServiceException {
    }

    public void doStopService() throws ServiceException {
    }

    public boolean isLoggingDebug() {
        return mLoggingDebug;
    }

    public void setLoggingDebug(boolean pLoggingDebug) {
        mLoggingDebug = pLoggingDebug;
    }

    public boolean isLoggingInfo() {
        return mLoggingInfo;
    }

    public void setLoggingInfo(boolean pLoggingInfo) {
        mLoggingInfo = pLoggingInfo;
    }

    public boolean isLoggingWarning() {
        return mLoggingWarning;
    }

    public void setLoggingWarning(boolean pLoggingWarning) {
        mLoggingWarning = pLoggingWarning;
    }

    public boolean isLoggingError() {
        return mLoggingError;
    }

    public void setLoggingError(boolean pLoggingError) {
        mLoggingError = pLoggingError;
    }

    public void logDebug(String pMessage) {
        log("debug", pMessage, null);
    }

    public void logDebug(String pMessage, Throwable pThrowable) {
        log("debug", pMessage, pThrowable);
    }

    public void logInfo(String pMessage) {
        log("info", pMessage, null);
    }

    public void logWarning(String pMessage) {
        log("warning", pMessage, null);
    }

    public void logError(Throwable pThrowable) {
        log("error", null, pThrowable);
    }

    public void logError(String pMessage, Throwable pThrowable) {
        log("error", pMessage, pThrowable);
    }

    /**
     * No log listeners are consulted here. The framework's GenericService sends each message as a
     * log event to its configured listeners.
     */
    private void log(String pLevel, String pMessage, Throwable pThrowable) {
        StringBuilder line = new StringBuilder("**** ").append(pLevel).append('\t')
            .append(mAbsoluteName != null ? mAbsoluteName : getClass().getName());
        if (pMessage != null)
            line.append('\t').append(pMessage);
        synchronized (System.err) {
            System.err.println(line);
            if (pThrowable != null)
                pThrowable.printStackTrace();
        }
    }
}
