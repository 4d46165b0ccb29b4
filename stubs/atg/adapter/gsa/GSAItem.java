// Stand-in for the framework's atg.adapter.gsa.GSAItem, written from the REST module's calls: an item of the in-memory repository holding its property values.
package atg.adapter.gsa;

import atg.beans.DynamicPropertyDescriptor;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GSAItem implements MutableRepositoryItem {
    private final GSARepository mRepository;
    private final GSAItemDescriptor mDescriptor;
    private final String mId;
    private final Map<String, Object> mValues = new HashMap<String, Object>();

    GSAItem(GSARepository pRepository, GSAItemDescriptor pDescriptor, String pId) {
        mRepository = pRepository;
        mDescriptor = pDescriptor;
        mId = pId;
    }

    public String getRepositoryId() {
        return mId;
    }

    public Repository getRepository() {
        return mRepository;
    }

    public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
        return mDescriptor;
    }

    /** The value, null when unset (an empty List for an unset list property). */
    public synchronized Object getPropertyValue(String pName) {
        DynamicPropertyDescriptor dpd = property(pName);
        Object value = mValues.get(pName);
        if (value == null && isList(dpd)) {
            value = new ArrayList<Object>();
            mValues.put(pName, value);
        }
        return value;
    }

    public synchronized void setPropertyValue(String pName, Object pValue) {
        DynamicPropertyDescriptor dpd = property(pName);
        Class<?> type = dpd.getPropertyType();
        if (pValue == null) {
            mValues.remove(pName);
        } else if (isList(dpd) && pValue instanceof Collection) {
            mValues.put(pName, new ArrayList<Object>((Collection<?>) pValue));
        } else if (type.isPrimitive() || type.isInstance(pValue)) {
            mValues.put(pName, pValue);
        } else {
            throw new IllegalArgumentException("Property " + pName + " of " + this + " takes " + type.getName()
                                               + ", not " + pValue.getClass().getName());
        }
    }

    private DynamicPropertyDescriptor property(String pName) {
        DynamicPropertyDescriptor dpd = mDescriptor.getPropertyDescriptor(pName);
        if (dpd == null) {
            throw new IllegalArgumentException("No property " + pName + " in item type " + mDescriptor.getItemDescriptorName());
        }
        return dpd;
    }

    private static boolean isList(DynamicPropertyDescriptor pDpd) {
        return Collection.class.isAssignableFrom(pDpd.getPropertyType())
               && pDpd.getPropertyType().isAssignableFrom(ArrayList.class);
    }

    public String toString() {
        return mDescriptor.getItemDescriptorName() + ":" + mId;
    }
}
