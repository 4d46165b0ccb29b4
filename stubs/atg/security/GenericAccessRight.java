// Stand-in for the framework's atg.security.GenericAccessRight, written from the REST module's calls: an access right known by its name.
package atg.security;

public class GenericAccessRight implements AccessRight {
    private final String mName;

    public GenericAccessRight(String pName) {
        mName = pName;
    }

    public String getName() {
        return mName;
    }

    public String toString() {
        return mName;
    }
}
