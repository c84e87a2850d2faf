// Stand-in for the platform's text field design: a field that holds a text.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {

    public TextField() {
    }

    public TextField(String key) {
        super(key);
    }
}
