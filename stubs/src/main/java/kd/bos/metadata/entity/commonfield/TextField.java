// Stand-in for the platform's text field design.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {

    public TextField(String key) {
        super(key);
    }
}
