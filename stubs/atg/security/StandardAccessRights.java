// Stand-in for the framework's atg.security.StandardAccessRights, written from the REST module's calls: the read, write and execute rights.
package atg.security;

public class StandardAccessRights {
    public static final AccessRight READ = new GenericAccessRight("read");
    public static final AccessRight WRITE = new GenericAccessRight("write");
    public static final AccessRight EXECUTE = new GenericAccessRight("execute");
}
