// Stand-in for the platform's basedata editor (F7): its selection listeners; click opens the selection.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    /** Opens the selection as a click on the field does. */
    public void click() {
        ((FormView) view).openSelection(key, ((FormView) view).getModel().getEntryCurrentRowIndex(getEntryKey()));
    }
}
