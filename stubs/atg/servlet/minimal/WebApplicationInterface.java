// Stand-in for the framework's atg.servlet.minimal.WebApplicationInterface, written from the REST module's calls: appears only in request signatures.
package atg.servlet.minimal;

public interface WebApplicationInterface {
}
