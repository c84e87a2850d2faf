// Stand-in for the platform's combo editor: the items a person may choose from.
package kd.bos.form.field;

import java.util.List;

import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        ((FormView) view).setComboItems(key, items);
    }
}
