// Stand-in for the framework's atg.nucleus.Configuration, written from the REST module's calls: the class a component is configured with.
package atg.nucleus;

public class Configuration {
    private final Class<?> mServiceClass;

    public Configuration(Class<?> pServiceClass) {
        mServiceClass = pServiceClass;
    }

    public Class<?> getServiceClass() {
        return mServiceClass;
    }
}
