// Stand-in for the platform's field metadata: the data part of a field control.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class Field {

    private String id;
    private String key;
    private Boolean mustInput;
    private LocaleString name;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    protected abstract String type();

    /** The field's metadata as the form keeps it. */
    public Map<String, Object> createField() {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("id", id);
        field.put("key", key);
        field.put("type", type());
        field.put("name", name == null ? null : name.getLocaleValue());
        field.put("mustInput", Boolean.TRUE.equals(mustInput));
        return field;
    }
}
