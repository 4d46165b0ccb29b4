// Stand-in for the framework's atg.repository.Query, written from the REST module's calls: an opaque query made by a QueryBuilder.
package atg.repository;

public interface Query {
}
