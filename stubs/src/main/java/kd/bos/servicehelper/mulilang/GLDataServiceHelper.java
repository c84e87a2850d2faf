// Stand-in for the platform's multilingual data service: fills empty language texts from a source language.
package kd.bos.servicehelper.mulilang;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.standin.Db;

public class GLDataServiceHelper {

    public static String getDefaultLocaleId() {
        return Lang.defaultLang().name();
    }

    public static void repairData(String entityNumber, List<String> fields, String srcLang, boolean isRepairAll) {
        for (String field : fields) {
            for (EntityType type : EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().values()) {
                DynamicProperty property = type.getProperty(field);
                if (property != null) {
                    repair(type, property, srcLang);
                }
            }
        }
    }

    private static void repair(DynamicObjectType type, DynamicProperty property, String srcLang) {
        String owner = type instanceof EntryType ? "fentryid" : "fid";
        String table = type.getAlias();
        String column = property.getAlias();
        List<Object[]> rows = Db.query("SELECT h." + owner + ", COALESCE(l." + column + ", h." + column + ") FROM " + table
                + " h LEFT JOIN " + table + "_l l ON l." + owner + " = h." + owner + " AND l.flocaleid = ?", new Object[]{srcLang}, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new Object[]{rs.getLong(1), rs.getString(2)});
                    }
                    return list;
                });
        for (Object[] row : rows) {
            String source = (String) row[1];
            if (source == null || source.trim().isEmpty()) {
                continue;
            }
            for (Lang lang : Lang.values()) {
                String sql = "SELECT " + column + " FROM " + table + "_l WHERE " + owner + " = ? AND flocaleid = ?";
                Object[] key = {row[0], lang.name()};
                Boolean exists = Db.query(sql, key, rs -> rs.next());
                String text = exists ? Db.query(sql, key, rs -> rs.next() ? rs.getString(1) : null) : null;
                if (!exists) {
                    Db.update("INSERT INTO " + table + "_l (fpkid, " + owner + ", flocaleid, " + column + ") VALUES (?, ?, ?, ?)",
                            ID.genLongId(), row[0], lang.name(), source);
                } else if (text == null || text.trim().isEmpty()) {
                    Db.update("UPDATE " + table + "_l SET " + column + " = ? WHERE " + owner + " = ? AND flocaleid = ?",
                            source, row[0], lang.name());
                }
            }
        }
    }
}
