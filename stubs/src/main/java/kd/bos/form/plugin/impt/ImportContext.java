// Stand-in for the platform's import context: the person's import options and the import page (opened over the list).
package kd.bos.form.plugin.impt;

import java.util.Map;

import kd.bos.form.IFormView;

public class ImportContext {

    /** The import page; its parent is the list the import started from. The platform offers no getter. */
    private final IFormView view;
    private final Map<String, Object> option;

    public ImportContext(IFormView view, Map<String, Object> option) {
        this.view = view;
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
