// Stand-in for the platform's list hyperlink click: the clicked row and field.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRow currentRow;
    /**
     * No getFieldName here, unlike the platform's event.
     */
    private final String fieldName;

    public BillListHyperLinkClickEvent(Object source, String fieldName, ListSelectedRow currentRow) {
        super(source);
        this.fieldName = fieldName;
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
