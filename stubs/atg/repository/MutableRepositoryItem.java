// Stand-in for the framework's atg.repository.MutableRepositoryItem, written from the REST module's calls: a repository item whose properties can be set.
package atg.repository;

public interface MutableRepositoryItem extends RepositoryItem {
    void setPropertyValue(String pName, Object pValue);
}
