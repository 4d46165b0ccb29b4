// Stand-in for the framework's atg.security.AccessRight, written from the REST module's calls: a named access right.
package atg.security;

public interface AccessRight {
    String getName();
}
