// Stand-in for the framework's atg.nucleus.naming.ComponentName, written from the REST module's calls: a component's absolute name.
package atg.nucleus.naming;

public class ComponentName {
    private final String mName;

    private ComponentName(String pName) {
        mName = pName;
    }

    public static ComponentName getComponentName(String pName) {
        return new ComponentName(pName);
    }

    public String getName() {
        return mName;
    }
}
