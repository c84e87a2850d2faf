// Stand-in for the platform's multi-basedata property: rows (fpkid, fid, fbasedataid) in their own table.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Keys or basedata objects become rows of the collection. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection || value == null) {
            return value;
        }
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof String ? Arrays.asList(((String) value).split(",")) : Arrays.asList((Object[]) value);
        DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), null);
        for (Object item : items) {
            rows.addNew().set("fbasedataid", item);
        }
        return rows;
    }
}
