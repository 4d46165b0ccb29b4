// Stand-in for the framework's atg.repository.SecuredRepository, written from the REST module's calls: marks a repository secured by ACLs.
package atg.repository;

public interface SecuredRepository {
}
