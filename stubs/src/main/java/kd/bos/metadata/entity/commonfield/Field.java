// Stand-in for the platform's field design: a field item and its column in its entity's table.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {

    private String fieldName;

    protected Field(String key) {
        super(key);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The table holding this field's column: that of the entity it lies in. */
    public String getTableName(Entity<?, ?> entity) {
        return entity.getTableName();
    }
}
