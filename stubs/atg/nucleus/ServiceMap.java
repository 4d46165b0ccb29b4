// Stand-in for the framework's atg.nucleus.ServiceMap, written from the REST module's calls: a raw map of names to components.
package atg.nucleus;

import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class ServiceMap extends HashMap {
}
