// Stand-in for the framework's atg.service.perfmonitor.PerformanceMonitor, written from the REST module's calls: operation timing, here no-ops.
package atg.service.perfmonitor;

public class PerformanceMonitor {
    public static void startOperation(String pOperation, String pParameter) {
    }

    public static void endOperation(String pOperation, String pParameter) {
    }

    public static void cancelOperation(String pOperation, String pParameter) {
    }
}
