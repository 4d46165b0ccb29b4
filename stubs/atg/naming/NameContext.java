// Stand-in for the framework's atg.naming.NameContext, written from the REST module's calls: appears only in request signatures.
package atg.naming;

public interface NameContext {
}
