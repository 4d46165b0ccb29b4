// Stand-in for the framework's atg.repository.QueryBuilder, written from the REST module's calls: makes queries for a view.
package atg.repository;

public interface QueryBuilder {
    /** A query matching all items of the view's type. */
    Query createUnconstrainedQuery() throws RepositoryException;
}
