// Stand-in for the platform's metadata element: an element of a form's design, known by its key.
package kd.bos.metadata;

public abstract class AbstractElement {

    private String key;

    protected AbstractElement(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
