// Stand-in for the framework's atg.adapter.gsa.GSAItemDescriptor, written from the REST module's calls: an item type of the in-memory repository with typed properties and an optional parent type.
package atg.adapter.gsa;

import atg.beans.DynamicPropertyDescriptor;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GSAItemDescriptor implements RepositoryItemDescriptor {
    private final String mName;
    private final GSAItemDescriptor mParent;
    private final Map<String, DynamicPropertyDescriptor> mProperties = new LinkedHashMap<String, DynamicPropertyDescriptor>();

    GSAItemDescriptor(String pName, GSAItemDescriptor pParent) {
        mName = pName;
        mParent = pParent;
    }

    public String getItemDescriptorName() {
        return mName;
    }

    /** The parent type, or null at the root. */
    public GSAItemDescriptor getParentDescriptor() {
        return mParent;
    }

    /** A single-valued property; a reference to another item has type RepositoryItem.class. */
    public synchronized GSAItemDescriptor addProperty(String pName, Class<?> pType) {
        mProperties.put(pName, new DynamicPropertyDescriptor(pName, pType, null));
        return this;
    }

    /** A multi-valued property: a List of pElementType. */
    public synchronized GSAItemDescriptor addMultiValuedProperty(String pName, Class<?> pElementType) {
        mProperties.put(pName, new DynamicPropertyDescriptor(pName, List.class, pElementType));
        return this;
    }

    public synchronized DynamicPropertyDescriptor getPropertyDescriptor(String pName) {
        DynamicPropertyDescriptor dpd = mProperties.get(pName);
        if (dpd == null && mParent != null) {
            dpd = mParent.getPropertyDescriptor(pName);
        }
        return dpd;
    }

    /** The parent's properties first, then this type's own. */
    public synchronized DynamicPropertyDescriptor[] getPropertyDescriptors() {
        List<DynamicPropertyDescriptor> all = new ArrayList<DynamicPropertyDescriptor>();
        if (mParent != null) {
            for (DynamicPropertyDescriptor dpd : mParent.getPropertyDescriptors()) {
                if (!mProperties.containsKey(dpd.getName())) {
                    all.add(dpd);
                }
            }
        }
        all.addAll(mProperties.values());
        return all.toArray(new DynamicPropertyDescriptor[0]);
    }

    public String toString() {
        return mName;
    }
}
