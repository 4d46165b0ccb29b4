// Stand-in for the framework's atg.droplet.TagConverter, written from the REST module's calls: appears only in request signatures.
package atg.droplet;

public interface TagConverter {
}
