// Stand-in for the framework's atg.nucleus.logging.ApplicationLogging, written from the REST module's calls: the logging calls of a component.
package atg.nucleus.logging;

public interface ApplicationLogging {
    boolean isLoggingDebug();

    boolean isLoggingInfo();

    boolean isLoggingWarning();

    boolean isLoggingError();

    void logDebug(String pMessage);

    void logDebug(String pMessage, Throwable pThrowable);

    void logInfo(String pMessage);

    void logWarning(String pMessage);

    void logError(Throwable pThrowable);

    void logError(String pMessage, Throwable pThrowable);
}
