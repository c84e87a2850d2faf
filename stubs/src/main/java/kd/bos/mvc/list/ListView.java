// Stand-in for the platform's list view: the page of a list (here only the type a form plug-in tests for).
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    protected ListView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }
}
