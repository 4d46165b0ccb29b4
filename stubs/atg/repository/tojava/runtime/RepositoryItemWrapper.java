// Stand-in for the framework's atg.repository.tojava.runtime.RepositoryItemWrapper, written from the REST module's calls: a Java bean over a repository item.
package atg.repository.tojava.runtime;

import atg.repository.RepositoryItem;

public interface RepositoryItemWrapper {
    RepositoryItem _getRepositoryItem();
}
