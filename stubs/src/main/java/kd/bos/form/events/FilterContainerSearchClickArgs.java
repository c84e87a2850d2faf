// Stand-in for the platform's filter container search: the filter of each searched field.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, QFilter> filters;

    public FilterContainerSearchClickArgs(Object source, Map<String, QFilter> filters) {
        super(source);
        this.filters = filters;
    }

    public QFilter getQFilter(String fieldName) {
        return filters.get(fieldName);
    }
}
