// Stand-in for the platform's form configuration: the size a form opens with.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString height;

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public LocaleString getHeight() {
        return height;
    }
}
