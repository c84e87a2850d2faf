// Stand-in for the platform's form root: the top container of a page, holding the controls of its fields.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FormRoot extends Container {

    @Override
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String field : getModel().getDataEntityType().getAllFields().keySet()) {
            items.add(view.getControl(field));
        }
        return items;
    }
}
