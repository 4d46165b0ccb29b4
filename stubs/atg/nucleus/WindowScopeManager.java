// Stand-in for the framework's atg.nucleus.WindowScopeManager, written from the REST module's calls: appears only in request signatures.
package atg.nucleus;

public interface WindowScopeManager {
}
