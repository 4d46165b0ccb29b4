// Stand-in for the framework's atg.repository.RepositoryItem, written from the REST module's calls: one item of a repository, with its id and property values.
package atg.repository;

public interface RepositoryItem {
    String getRepositoryId();

    Object getPropertyValue(String pName);

    Repository getRepository();

    RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;
}
