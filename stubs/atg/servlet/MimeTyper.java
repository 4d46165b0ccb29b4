// Stand-in for the framework's atg.servlet.MimeTyper, written from the REST module's calls: appears only in request signatures.
package atg.servlet;

public interface MimeTyper {
}
