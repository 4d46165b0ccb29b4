// Stand-in for the framework's atg.droplet.ObjectFormHandler, written from the REST module's calls: marks a form handler.
package atg.droplet;

public interface ObjectFormHandler {
}
