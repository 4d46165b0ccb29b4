// Stand-in for the framework's atg.repository.RepositoryView, written from the REST module's calls: runs queries over the items of one type.
package atg.repository;

public interface RepositoryView {
    QueryBuilder getQueryBuilder();

    /** Matching items in a stable order, or null when none match. */
    RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException;

    RepositoryItem[] executeQuery(Query pQuery, int pStartIndex) throws RepositoryException;

    /** pEndIndex is exclusive. */
    RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex) throws RepositoryException;
}
