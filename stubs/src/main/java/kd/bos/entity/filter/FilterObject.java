// Stand-in for the platform's built filter: its text.
package kd.bos.entity.filter;

public class FilterObject {

    private final String filter;

    FilterObject(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
