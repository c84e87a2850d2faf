// Stand-in for the platform's text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    /** The field the editor shows; the stand-in keys an editor by its field. */
    public void setFieldKey(String fieldKey) {
        setKey(fieldKey);
    }
}
