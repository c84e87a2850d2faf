// Stand-in for the platform's field control metadata: where a field shows, with its caption and field.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private LocaleString name;
    private int fontSize;
    private int fieldFontSize;
    private boolean fireUpdEvt;
    private Field<?> field;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFieldFontSize(int fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    /** The editor of its field. */
    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(key);
        return edit;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "fieldap");
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("fontSize", fontSize);
        control.put("fieldFontSize", fieldFontSize);
        control.put("fireUpdEvt", fireUpdEvt);
        control.put("field", field == null ? null : field.createField());
        return control;
    }
}
