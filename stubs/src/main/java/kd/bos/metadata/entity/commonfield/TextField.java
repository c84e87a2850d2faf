// Stand-in for the platform's text field metadata: a field that holds a text.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {

    @Override
    protected String type() {
        return "text";
    }
}
