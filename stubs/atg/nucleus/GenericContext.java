// Stand-in for the framework's atg.nucleus.GenericContext, written from the REST module's calls: what Nucleus gives for a folder of components.
package atg.nucleus;

import atg.naming.NameContext;

public class GenericContext implements NameContext {
    private final String mAbsoluteName;

    public GenericContext(String pAbsoluteName) {
        mAbsoluteName = pAbsoluteName;
    }

    public String getAbsoluteName() {
        return mAbsoluteName;
    }
}
