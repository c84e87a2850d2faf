// Stand-in for the platform's value-text item of a selected list.
package kd.bos.entity;

public class ValueTextItem {

    private String value;
    private String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
