// Stand-in for the platform's data-contract serializer: objects to maps tagged "_Type_" by their bean properties,
// and back to the classes of the types it was given.
package kd.bos.dataentity.serialization;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.standin.BeanType;

public class DcJsonSerializer {

    private static final String TYPE = "_Type_";
    private final Map<String, Class<?>> types = new HashMap<>();

    /**
     * The binder is ignored in this stub, so this serializer registers no types and deserializing
     * any map throws for an unknown type; the platform's serializer resolves the types through the
     * binder.
     */
    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public DcJsonSerializer(List<IDataEntityType> types) {
        types.forEach(t -> this.types.put(t.getName(), ((BeanType) t).getBeanClass()));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object object, Object option) {
        return (Map<String, Object>) write(object);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        return read(map);
    }

    private static Object write(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(write(item)));
            return list;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, value.getClass().getSimpleName());
        for (PropertyDescriptor property : properties(value.getClass())) {
            Object propertyValue = call(property.getReadMethod(), value);
            if (propertyValue != null) {
                map.put(property.getName(), write(propertyValue));
            }
        }
        return map;
    }

    private Object read(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(read(item)));
            return list;
        }
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        Class<?> type = types.get(String.valueOf(map.get(TYPE)));
        if (type == null) {
            throw new KDBizException("unknown type " + map.get(TYPE));
        }
        try {
            Object object = type.getDeclaredConstructor().newInstance();
            for (PropertyDescriptor property : properties(type)) {
                if (map.containsKey(property.getName())) {
                    call(property.getWriteMethod(), object, read(map.get(property.getName())));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<PropertyDescriptor> properties(Class<?> type) {
        List<PropertyDescriptor> properties = new ArrayList<>();
        try {
            for (PropertyDescriptor property : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
                if (property.getReadMethod() != null && property.getWriteMethod() != null) {
                    properties.add(property);
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    private static Object call(java.lang.reflect.Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
