// Stand-in for the framework's atg.nucleus.ConfigurationFinder, written from the REST module's calls: finds a registered component's class without creating it.
package atg.nucleus;

import atg.nucleus.logging.ApplicationLogging;

public class ConfigurationFinder {
    private final Nucleus mNucleus;

    public ConfigurationFinder(Nucleus pNucleus) {
        mNucleus = pNucleus;
    }

    // The flag, second name and log of the framework's call are not needed here.
    public Configuration findConfiguration(String pName, boolean pFlag, String pName2, ApplicationLogging pLog) {
        Class<?> cls = mNucleus.getSessionComponentClass(pName);
        if (cls == null) {
            Object component = mNucleus.getComponent(pName);
            if (component != null)
                cls = component.getClass();
        }
        return cls == null ? null : new Configuration(cls);
    }
}
