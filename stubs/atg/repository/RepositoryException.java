// Stand-in for the framework's atg.repository.RepositoryException, written from the REST module's calls: the checked failure of repository operations.
package atg.repository;

public class RepositoryException extends Exception {
    public RepositoryException(String pMessage) {
        super(pMessage);
    }

    public RepositoryException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    public RepositoryException(Throwable pCause) {
        super(pCause);
    }
}
