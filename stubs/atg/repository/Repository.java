// Stand-in for the framework's atg.repository.Repository, written from the REST module's calls: a store of typed items.
package atg.repository;

public interface Repository {
    /** The item, or null when there is none with that id. */
    RepositoryItem getItem(String pId, String pItemDescriptorName) throws RepositoryException;

    /** The item type, or null when there is no such type. */
    RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException;

    RepositoryView getView(String pItemDescriptorName) throws RepositoryException;
}
