// Stand-in for the platform's form data model base: batch row creation from a table value setter.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
