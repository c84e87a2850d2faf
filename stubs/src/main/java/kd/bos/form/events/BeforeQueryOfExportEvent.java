// Stand-in for the platform's before-export-query event: the exported fields and filters a plug-in may set.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class BeforeQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String selectFields;
    private QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source, String selectFields, QFilter[] filters) {
        super(source);
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
