// Stand-in for the platform's code rule service: a running number per entity, kept in the database.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Db;

public class CodeRuleServiceHelper {

    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Long next = Db.query("SELECT fnext FROM t_standin_coderule WHERE fentity = ?", new Object[]{entityNumber},
                rs -> rs.next() ? rs.getLong(1) : null);
        long number = next == null ? 1L : next;
        Db.update("MERGE INTO t_standin_coderule (fentity, fnext) KEY (fentity) VALUES (?, ?)", entityNumber, number + 1);
        return String.format("%06d", number);
    }
}
