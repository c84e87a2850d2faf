// Stand-in for the platform's field design: a field item and its column in its entity's table.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {

    private String fieldName;
    private String id;
    private Boolean mustInput;
    private LocaleString name;

    protected Field() {
        super(null);
    }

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

    public void setId(String id) {
        this.id = id;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The field's metadata as a form keeps it. */
    public Map<String, Object> createField() {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("id", id);
        field.put("key", getKey());
        field.put("name", name == null ? null : name.getLocaleValue());
        field.put("mustInput", Boolean.TRUE.equals(mustInput));
        return field;
    }
}
