// Stand-in for the platform's entity type: a header or entry of an entity with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this level: every property but the key, sequence and entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            boolean entry = property instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType() instanceof EntryType;
            if (!entry && !"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
