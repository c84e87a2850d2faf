// Stand-in for the platform's filter container value of one field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {

    private final List<Object> value = new ArrayList<>();

    public List<Object> getValue() {
        return value;
    }
}
