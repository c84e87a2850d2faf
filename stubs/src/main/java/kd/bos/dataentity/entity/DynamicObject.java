// Stand-in for the platform's dynamic object: values by property name, basedata resolved on first read.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.BasedataRef;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> setNames = new HashSet<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            DynamicProperty reference = refProperty(name);
            if (values.get(reference.getName()) instanceof BasedataRef) {
                return ((BasedataRef) values.get(reference.getName())).getId();
            }
            Object value = get(reference.getName());
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : 0L;
        }
        Object value;
        if (values.containsKey(property.getName())) {
            value = values.get(property.getName());
        } else {
            value = property.newValue();
            if (value instanceof DynamicObjectCollection) {
                value = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), this);
            }
            values.put(property.getName(), value);
        }
        if (value instanceof BasedataRef) {
            value = ((BasedataRef) value).resolve();
            values.put(property.getName(), value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            property = refProperty(name);
        }
        Object converted = property.convert(value);
        if (converted instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) converted;
            rows.forEach(row -> row.setParent(this));
        }
        values.put(property.getName(), converted);
        setNames.add(property.getName());
    }

    /** Whether a value was set on this object (not only its default read). */
    public boolean isSet(String name) {
        return setNames.contains(name);
    }

    private DynamicProperty refProperty(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty reference = type.getProperty(name.substring(0, name.length() - 3));
            if (reference instanceof DynamicComplexProperty) {
                return reference;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    public Object getPkValue() {
        DynamicProperty key = type.getPrimaryKey();
        return key == null ? null : get(key.getName());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : toNumber(value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
