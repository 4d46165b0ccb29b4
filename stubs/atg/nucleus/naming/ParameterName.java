// Stand-in for the framework's atg.nucleus.naming.ParameterName, written from the REST module's calls: appears only in request signatures.
package atg.nucleus.naming;

public class ParameterName {
}
