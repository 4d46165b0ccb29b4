// Stand-in for the framework's atg.beans.DynamicPropertyDescriptor, written from the REST module's calls: name, type and element type of one property.
package atg.beans;

import java.util.Collection;
import java.util.Map;

public class DynamicPropertyDescriptor {
    private final String mName;
    private final Class<?> mPropertyType;
    private final Class<?> mComponentPropertyType;

    public DynamicPropertyDescriptor(String pName, Class<?> pPropertyType, Class<?> pComponentPropertyType) {
        mName = pName;
        mPropertyType = pPropertyType;
        mComponentPropertyType = pComponentPropertyType;
    }

    public String getName() {
        return mName;
    }

    public Class<?> getPropertyType() {
        return mPropertyType;
    }

    /** Element type of an array, Collection or Map valued property, else null. */
    public Class<?> getComponentPropertyType() {
        return mComponentPropertyType;
    }

    public boolean isMultiValued() {
        return mPropertyType != null && (mPropertyType.isArray() || Collection.class.isAssignableFrom(mPropertyType)
                || Map.class.isAssignableFrom(mPropertyType));
    }

    public String toString() {
        return mName + ":" + (mPropertyType == null ? "?" : mPropertyType.getName());
    }
}
