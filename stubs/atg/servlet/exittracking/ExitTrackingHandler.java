// Stand-in for the framework's atg.servlet.exittracking.ExitTrackingHandler, written from the REST module's calls: appears only in request signatures.
package atg.servlet.exittracking;

public interface ExitTrackingHandler {
}
