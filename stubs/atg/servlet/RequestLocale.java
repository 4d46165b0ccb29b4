// Stand-in for the framework's atg.servlet.RequestLocale, written from the REST module's calls: appears only in request signatures.
package atg.servlet;

public interface RequestLocale {
}
