// Stand-in for the platform's after-add-row event: the entry and the new rows.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp);
        this.rowDataEntities = rowDataEntities;
    }

    public EntryProp getEntryProp() {
        return (EntryProp) getSource();
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
