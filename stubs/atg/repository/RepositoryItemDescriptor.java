// Stand-in for the framework's atg.repository.RepositoryItemDescriptor, written from the REST module's calls: an item type and its property descriptors.
package atg.repository;

import atg.beans.DynamicBeanInfo;

public interface RepositoryItemDescriptor extends DynamicBeanInfo {
    String getItemDescriptorName();
}
