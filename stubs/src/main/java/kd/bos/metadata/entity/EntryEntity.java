// Stand-in for the platform's entry entity design: its rows are keyed by fentryid.
package kd.bos.metadata.entity;

import kd.bos.metadata.entity.commonfield.Field;

public class EntryEntity extends Entity<Object, Field<?>> {

    public EntryEntity(String key, String tableName) {
        super(key, tableName);
    }

    public String getEntryPkFieldName() {
        return "fentryid";
    }
}
