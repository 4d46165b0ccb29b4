// Stand-in for the framework's atg.beans.DynamicBeans, written from the REST module's calls: reads, writes, converts and lists the properties of JavaBeans, Maps and repository items.
package atg.beans;

import atg.nucleus.Nucleus;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicBeans {

    public static Object getPropertyValue(Object pBean, String pName) throws PropertyNotFoundException {
        if (pBean instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) pBean;
            if (!map.containsKey(pName)) {
                throw new PropertyNotFoundException("No property " + pName + " in map");
            }
            return map.get(pName);
        }
        if (pBean instanceof RepositoryItem) {
            itemProperty((RepositoryItem) pBean, pName);
            return ((RepositoryItem) pBean).getPropertyValue(pName);
        }
        Method read = beanProperty(pBean, pName).getReadMethod();
        if (read == null) {
            throw new PropertyNotFoundException("Property " + pName + " of " + pBean.getClass().getName() + " is not readable");
        }
        return invoke(read, pBean);
    }

    @SuppressWarnings("unchecked")
    public static void setPropertyValue(Object pBean, String pName, Object pValue) throws PropertyNotFoundException {
        if (pBean instanceof Map) {
            ((Map<Object, Object>) pBean).put(pName, pValue);
        } else if (pBean instanceof RepositoryItem) {
            itemProperty((RepositoryItem) pBean, pName);
            if (!(pBean instanceof MutableRepositoryItem)) {
                throw new PropertyNotFoundException("Property " + pName + " of " + pBean + " is not writable");
            }
            ((MutableRepositoryItem) pBean).setPropertyValue(pName, pValue);
        } else {
            invoke(writeMethod(pBean, beanProperty(pBean, pName)), pBean, pValue);
        }
    }

    /** Converts pValue to the property's type, then sets it. */
    public static void setPropertyValueFromString(Object pBean, String pName, String pValue) throws PropertyNotFoundException {
        if (pBean instanceof Map) {
            setPropertyValue(pBean, pName, pValue);
        } else if (pBean instanceof RepositoryItem) {
            DynamicPropertyDescriptor dpd = itemProperty((RepositoryItem) pBean, pName);
            setPropertyValue(pBean, pName, convert(pValue, dpd.getPropertyType(), dpd.getComponentPropertyType()));
        } else {
            PropertyDescriptor pd = beanProperty(pBean, pName);
            Method write = writeMethod(pBean, pd);
            invoke(write, pBean, convert(pValue, pd.getPropertyType(), elementType(pd)));
        }
    }

    public static DynamicBeanInfo getBeanInfo(Object pBean) throws IntrospectionException {
        if (pBean instanceof RepositoryItem) {
            try {
                RepositoryItemDescriptor desc = ((RepositoryItem) pBean).getItemDescriptor();
                if (desc == null) {
                    throw new IntrospectionException("No item descriptor for " + pBean);
                }
                return desc;
            } catch (RepositoryException e) {
                throw new IntrospectionException(e.getMessage());
            }
        }
        Info info = new Info();
        if (pBean instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) pBean).entrySet()) {
                Class<?> type = e.getValue() == null ? Object.class : e.getValue().getClass();
                info.add(new DynamicPropertyDescriptor(String.valueOf(e.getKey()), type, null), true);
            }
            return info;
        }
        for (PropertyDescriptor pd : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors()) {
            if (pd.getPropertyType() != null) {
                info.add(new DynamicPropertyDescriptor(pd.getName(), pd.getPropertyType(), elementType(pd)),
                         pd.getReadMethod() != null);
            }
        }
        return info;
    }

    public static DynamicPropertyDescriptor getPropertyDescriptor(Object pBean, String pName) throws IntrospectionException {
        return getBeanInfo(pBean).getPropertyDescriptor(pName);
    }

    // ---- conversion ----

    static Object convert(String pValue, Class<?> pType, Class<?> pElementType) {
        if (pValue == null || pType.isAssignableFrom(String.class)) {
            return pValue;
        }
        String v = pValue.trim();
        if (pType == int.class || pType == Integer.class) return Integer.valueOf(v);
        if (pType == long.class || pType == Long.class) return Long.valueOf(v);
        if (pType == short.class || pType == Short.class) return Short.valueOf(v);
        if (pType == byte.class || pType == Byte.class) return Byte.valueOf(v);
        if (pType == double.class || pType == Double.class) return Double.valueOf(v);
        if (pType == float.class || pType == Float.class) return Float.valueOf(v);
        if (pType == boolean.class || pType == Boolean.class) return Boolean.valueOf(v);
        if (pType == char.class || pType == Character.class) {
            if (pValue.length() != 1) {
                throw new IllegalArgumentException("Not a single character: \"" + pValue + "\"");
            }
            return pValue.charAt(0);
        }
        if (RepositoryItem.class.isAssignableFrom(pType)) {
            return repositoryItem(v);
        }
        if (pType == Class.class) {
            try {
                return Class.forName(v, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No class " + v, e);
            }
        }
        if (Collection.class.isAssignableFrom(pType) && pType.isAssignableFrom(ArrayList.class)) {
            if (v.startsWith("[") && v.endsWith("]")) {
                v = v.substring(1, v.length() - 1).trim();
            }
            List<Object> list = new ArrayList<Object>();
            if (v.length() > 0) {
                for (String element : v.split(",")) {
                    list.add(convert(element.trim(), pElementType == null ? String.class : pElementType, null));
                }
            }
            return list;
        }
        Object component = resolve(v);
        if (!pType.isInstance(component)) {
            throw new IllegalArgumentException("Cannot convert \"" + pValue + "\" to " + pType.getName());
        }
        return component;
    }

    /** "<repository path>:<item type>:<id>" to the item. */
    private static RepositoryItem repositoryItem(String pRef) {
        int idColon = pRef.lastIndexOf(':');
        int typeColon = idColon <= 0 ? -1 : pRef.lastIndexOf(':', idColon - 1);
        if (typeColon < 0) {
            throw new IllegalArgumentException("Not a repository item reference <repository path>:<item type>:<id>: " + pRef);
        }
        Object repository = resolve(pRef.substring(0, typeColon));
        if (!(repository instanceof Repository)) {
            throw new IllegalArgumentException("Not a repository: " + pRef.substring(0, typeColon));
        }
        try {
            RepositoryItem item = ((Repository) repository).getItem(pRef.substring(idColon + 1),
                                                                    pRef.substring(typeColon + 1, idColon));
            if (item == null) {
                throw new IllegalArgumentException("No repository item " + pRef);
            }
            return item;
        } catch (RepositoryException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object resolve(String pPath) {
        Nucleus nucleus = Nucleus.getGlobalNucleus();
        return nucleus == null ? null : nucleus.resolveName(pPath);
    }

    // ---- helpers ----

    private static DynamicPropertyDescriptor itemProperty(RepositoryItem pItem, String pName) throws PropertyNotFoundException {
        DynamicPropertyDescriptor dpd;
        try {
            RepositoryItemDescriptor desc = pItem.getItemDescriptor();
            dpd = desc == null ? null : desc.getPropertyDescriptor(pName);
        } catch (RepositoryException e) {
            throw new PropertyNotFoundException(e.getMessage(), e);
        }
        if (dpd == null) {
            throw new PropertyNotFoundException("No property " + pName + " in item " + pItem);
        }
        return dpd;
    }

    private static PropertyDescriptor beanProperty(Object pBean, String pName) throws PropertyNotFoundException {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors()) {
                if (pd.getName().equals(pName) && pd.getPropertyType() != null) {
                    return pd;
                }
            }
        } catch (IntrospectionException e) {
            throw new PropertyNotFoundException(e.getMessage(), e);
        }
        throw new PropertyNotFoundException("No property " + pName + " in " + pBean.getClass().getName());
    }

    private static Method writeMethod(Object pBean, PropertyDescriptor pPd) throws PropertyNotFoundException {
        if (pPd.getWriteMethod() == null) {
            throw new PropertyNotFoundException("Property " + pPd.getName() + " of " + pBean.getClass().getName() + " is not writable");
        }
        return pPd.getWriteMethod();
    }

    /** Calls a public method, also of a non-public class; a failing method's own exception is rethrown unchecked. */
    private static Object invoke(Method pMethod, Object pTarget, Object... pArgs) {
        try {
            try {
                return pMethod.invoke(pTarget, pArgs);
            } catch (IllegalAccessException e) {
                pMethod.setAccessible(true);
                return pMethod.invoke(pTarget, pArgs);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    /** Element type of an array, Collection or Map (value) property, from the generic signature where needed. */
    private static Class<?> elementType(PropertyDescriptor pPd) {
        Class<?> type = pPd.getPropertyType();
        if (type.isArray()) {
            return type.getComponentType();
        }
        if (!Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type)) {
            return null;
        }
        Type generic = pPd.getReadMethod() != null ? pPd.getReadMethod().getGenericReturnType()
                : pPd.getWriteMethod().getGenericParameterTypes()[0];
        if (generic instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
            Type arg = args[args.length - 1];
            if (arg instanceof ParameterizedType) {
                arg = ((ParameterizedType) arg).getRawType();
            }
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    /** Bean info of a bean or map: all properties can be looked up; only readable ones are listed. */
    private static class Info implements DynamicBeanInfo {
        private final Map<String, DynamicPropertyDescriptor> mAll = new LinkedHashMap<String, DynamicPropertyDescriptor>();
        private final List<DynamicPropertyDescriptor> mReadable = new ArrayList<DynamicPropertyDescriptor>();

        void add(DynamicPropertyDescriptor pDpd, boolean pReadable) {
            mAll.put(pDpd.getName(), pDpd);
            if (pReadable) {
                mReadable.add(pDpd);
            }
        }

        public DynamicPropertyDescriptor getPropertyDescriptor(String pName) {
            return mAll.get(pName);
        }

        public DynamicPropertyDescriptor[] getPropertyDescriptors() {
            return mReadable.toArray(new DynamicPropertyDescriptor[0]);
        }
    }
}
