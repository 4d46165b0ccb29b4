// Stand-in for the framework's atg.repository.MutableRepository, written from the REST module's calls: a repository whose items can be created, updated and removed.
package atg.repository;

public interface MutableRepository extends Repository {
    MutableRepositoryItem createItem(String pItemDescriptorName) throws RepositoryException;

    MutableRepositoryItem createItem(String pId, String pItemDescriptorName) throws RepositoryException;

    RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException;

    MutableRepositoryItem getItemForUpdate(String pId, String pItemDescriptorName) throws RepositoryException;

    void removeItem(String pId, String pItemDescriptorName) throws RepositoryException;
}
