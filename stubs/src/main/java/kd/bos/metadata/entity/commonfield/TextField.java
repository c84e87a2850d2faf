// Stand-in for the platform's text field design: a field that holds a text.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class TextField extends Field<Object> {

    private int editStyle;
    private String defValue;

    public TextField() {
    }

    public TextField(String key) {
        super(key);
    }

    /** 0 a plain text box, 2 a box with a button (a click opens a selection). */
    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    @Override
    public Map<String, Object> createField() {
        Map<String, Object> field = super.createField();
        field.put("editStyle", editStyle);
        field.put("defValue", defValue);
        return field;
    }
}
