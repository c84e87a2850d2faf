// Stand-in for the platform's header entity design: its rows are keyed by fid.
package kd.bos.metadata.entity;

import kd.bos.metadata.entity.commonfield.Field;

public class BillEntity extends Entity<Object, Field<?>> {

    public BillEntity(String key, String tableName) {
        super(key, tableName);
    }

    public String getPkFieldName() {
        return "fid";
    }
}
