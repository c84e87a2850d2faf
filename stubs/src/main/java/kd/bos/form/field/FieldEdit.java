// Stand-in for the platform's field editor: the control of a field, in the header or an entry.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    /** The entry the field lies in, or null for a header field. */
    public String getEntryKey() {
        return ((FormView) view).entryOf(key);
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) view).setMustInput(key, mustInput);
    }

    public void setEnable(String notUsed, boolean enable, int row) {
        if (getEntryKey() == null) {
            view.setEnable(enable, key);
        } else {
            view.setEnable(enable, row, key);
        }
    }
}
