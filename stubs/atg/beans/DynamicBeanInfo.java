// Stand-in for the framework's atg.beans.DynamicBeanInfo, written from the REST module's calls: the property descriptors of a bean, map or item.
package atg.beans;

public interface DynamicBeanInfo {
    DynamicPropertyDescriptor getPropertyDescriptor(String pName);

    DynamicPropertyDescriptor[] getPropertyDescriptors();
}
