// Stand-in internals: the ORM that reads and writes dynamic objects in the tables their metadata names.
package kd.bos.standin;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.ID;
import kd.bos.lang.Lang;

public final class Store {

    private Store() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        if (pk == null || pk.toString().trim().isEmpty()) {
            return null;
        }
        List<DynamicObject> rows = load(EntityMetadataCache.getDataEntityType(entity), Long.parseLong(pk.toString().trim()));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Every row of the entity, or the one with that key. */
    public static List<DynamicObject> load(MainEntityType type, Long pk) {
        return read(type, pk == null ? null : new Object[]{pk}, "fid");
    }

    private static List<DynamicObject> read(DynamicObjectType type, Object[] owner, String ownerColumn) {
        String where = owner == null ? "" : " WHERE " + ownerColumn + " = ?";
        String order = type instanceof EntryType ? " ORDER BY fid, fseq" : " ORDER BY fid";
        String keyColumn = type.getPrimaryKey().getAlias();
        List<DynamicObject> objects = Db.query("SELECT * FROM " + type.getAlias() + where + order, owner, rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                list.add(row(type, rs));
            }
            return list;
        });
        if (objects.isEmpty()) {
            return objects;
        }
        Map<Long, DynamicObject> byKey = new LinkedHashMap<>();
        objects.forEach(o -> byKey.put((Long) o.getPkValue(), o));
        readLocales(type, byKey, keyColumn);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            Map<Long, List<DynamicObject>> rowsByOwner = new HashMap<>();
            String sql = "SELECT * FROM " + item.getAlias() + " WHERE fid IN (SELECT " + keyColumn + " FROM "
                    + type.getAlias() + where + ")" + (item instanceof EntryType ? " ORDER BY fseq" : " ORDER BY fpkid");
            List<DynamicObject> itemRows = Db.query(sql, owner, rs -> {
                List<DynamicObject> list = new ArrayList<>();
                while (rs.next()) {
                    DynamicObject row = row(item, rs);
                    rowsByOwner.computeIfAbsent(rs.getLong("fid"), k -> new ArrayList<>()).add(row);
                    list.add(row);
                }
                return list;
            });
            if (item instanceof EntryType && !itemRows.isEmpty()) {
                Map<Long, DynamicObject> rowsByKey = new LinkedHashMap<>();
                itemRows.forEach(o -> rowsByKey.put((Long) o.getPkValue(), o));
                readLocales(item, rowsByKey, "fentryid");
            }
            for (DynamicObject object : objects) {
                List<DynamicObject> rows = rowsByOwner.getOrDefault((Long) object.getPkValue(), new ArrayList<>());
                object.set(p.getName(), new DynamicObjectCollection(item, object, rows));
            }
        }
        objects.forEach(o -> o.getDataEntityState().setFromDatabase(true));
        return objects;
    }

    private static DynamicObject row(DynamicObjectType type, ResultSet rs) throws Exception {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof DynamicCollectionProperty || property.isDbIgnore()) {
                continue;
            }
            Object value = rs.getObject(property.getAlias());
            if (property instanceof MuliLangTextProp) {
                LocaleString text = new LocaleString();
                text.put(Lang.defaultLang().name(), value == null ? null : value.toString());
                value = text;
            } else if (value instanceof Timestamp) {
                value = new Date(((Timestamp) value).getTime());
            }
            object.set(property.getName(), value);
        }
        return object;
    }

    private static void readLocales(DynamicObjectType type, Map<Long, DynamicObject> byKey, String ownerColumn) {
        List<DynamicProperty> multilang = multilang(type);
        if (multilang.isEmpty()) {
            return;
        }
        Db.query("SELECT * FROM " + type.getAlias() + "_l", null, rs -> {
            while (rs.next()) {
                DynamicObject object = byKey.get(rs.getLong(ownerColumn));
                if (object == null) {
                    continue;
                }
                for (DynamicProperty property : multilang) {
                    ((LocaleString) object.get(property.getName())).put(rs.getString("flocaleid"), rs.getString(property.getAlias()));
                }
            }
            return null;
        });
    }

    private static List<DynamicProperty> multilang(DynamicObjectType type) {
        List<DynamicProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MuliLangTextProp && !((DynamicProperty) p).isDbIgnore()) {
                list.add((DynamicProperty) p);
            }
        }
        return list;
    }

    /** Inserts or updates by key (a header read from the database is only updated); a key of 0 or null gets a new one. Entry, multi-basedata and _l rows are replaced. */
    public static void save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDynamicObjectType();
        write(object, type, null, 0);
        object.getDataEntityState().setFromDatabase(true);
    }

    private static void write(DynamicObject object, DynamicObjectType type, Long owner, int seq) {
        Object pk = object.getPkValue();
        if (pk == null || ((Number) pk).longValue() == 0L) {
            object.set("id", ID.genLongId());
        }
        long id = (Long) object.getPkValue();
        String keyColumn = type.getPrimaryKey().getAlias();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (owner != null) {
            columns.add("fid");
            values.add(owner);
        }
        if (type instanceof EntryType) {
            object.set("seq", seq);
        }
        boolean exists = Db.query("SELECT 1 FROM " + type.getAlias() + " WHERE " + keyColumn + " = ?", new Object[]{id}, ResultSet::next);
        boolean partial = exists && owner == null && !object.getDataEntityState().getFromDatabase();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof DynamicCollectionProperty || property.isDbIgnore() || property.getName().equals("id")
                    || partial && !object.isSet(property.getName())) {
                continue;
            }
            columns.add(property.getAlias());
            values.add(property instanceof DynamicComplexProperty ? object.get(property.getName() + "_id") : object.get(property.getName()));
        }
        StringJoiner names = new StringJoiner(", ");
        columns.forEach(c -> names.add(exists ? c + " = ?" : c));
        values.add(id);
        if (exists) {
            if (!columns.isEmpty()) {
                Db.update("UPDATE " + type.getAlias() + " SET " + names + " WHERE " + keyColumn + " = ?", values.toArray());
            }
        } else if (owner == null && object.getDataEntityState().getFromDatabase()) {
            // a header read from the database and deleted since is updated, which changes no row
        } else if (columns.isEmpty()) {
            Db.update("INSERT INTO " + type.getAlias() + " (" + keyColumn + ") VALUES (?)", id);
        } else {
            Db.update("INSERT INTO " + type.getAlias() + " (" + names + ", " + keyColumn + ") VALUES ("
                    + "?, ".repeat(columns.size()) + "?)", values.toArray());
        }
        if (!partial || multilang(type).stream().anyMatch(m -> object.isSet(m.getName()))) {
            writeLocales(object, type, id, owner == null ? "fid" : "fentryid");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)
                    || partial && !object.isSet(p.getName()) && object.getDynamicObjectCollection(p.getName()).isEmpty()) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            if (item instanceof EntryType) {
                deleteEntries(item, id);
            } else {
                Db.update("DELETE FROM " + item.getAlias() + " WHERE fid = ?", id);
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(p.getName());
            for (int i = 0; i < rows.size(); i++) {
                write(rows.get(i), item, id, i + 1);
            }
        }
    }

    private static void writeLocales(DynamicObject object, DynamicObjectType type, long id, String ownerColumn) {
        List<DynamicProperty> multilang = multilang(type);
        if (multilang.isEmpty()) {
            return;
        }
        Db.update("DELETE FROM " + type.getAlias() + "_l WHERE " + ownerColumn + " = ?", id);
        for (Lang lang : Lang.values()) {
            List<Object> values = new ArrayList<>();
            boolean any = false;
            for (DynamicProperty property : multilang) {
                String text = ((LocaleString) object.getLocaleString(property.getName())).get(lang.name());
                any |= text != null;
                values.add(text);
            }
            if (!any) {
                continue;
            }
            StringJoiner names = new StringJoiner(", ");
            multilang.forEach(m -> names.add(m.getAlias()));
            values.add(0, lang.name());
            values.add(0, id);
            values.add(0, ID.genLongId());
            Db.update("INSERT INTO " + type.getAlias() + "_l (fpkid, " + ownerColumn + ", flocaleid, " + names + ") VALUES (?, ?, ?"
                    + ", ?".repeat(multilang.size()) + ")", values.toArray());
        }
    }

    private static void deleteEntries(DynamicObjectType entry, long owner) {
        if (!multilang(entry).isEmpty()) {
            Db.update("DELETE FROM " + entry.getAlias() + "_l WHERE fentryid IN (SELECT fentryid FROM " + entry.getAlias()
                    + " WHERE fid = ?)", owner);
        }
        Db.update("DELETE FROM " + entry.getAlias() + " WHERE fid = ?", owner);
    }

    public static void delete(MainEntityType type, Object pk) {
        long id = Long.parseLong(pk.toString());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item instanceof EntryType) {
                    deleteEntries(item, id);
                } else {
                    Db.update("DELETE FROM " + item.getAlias() + " WHERE fid = ?", id);
                }
            }
        }
        if (!multilang(type).isEmpty()) {
            Db.update("DELETE FROM " + type.getAlias() + "_l WHERE fid = ?", id);
        }
        Db.update("DELETE FROM " + type.getAlias() + " WHERE fid = ?", id);
    }

    /** A value as its column keeps it: booleans '1'/'0', basedata by key, texts in the default language. */
    public static Object toDb(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character || value instanceof LocaleString) {
            if (value instanceof LocaleString) {
                String text = ((LocaleString) value).get(Lang.defaultLang().name());
                return text != null ? text : ((LocaleString) value).getLocaleValue();
            }
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BasedataRef) {
            return ((BasedataRef) value).getId();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** A new object from a preset data row: field values, entries as arrays of rows, multi-basedata as arrays of keys. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (String key : json.keySet()) {
            DynamicProperty property = type.getProperty(key);
            Object value = json.get(key);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.size(); i++) {
                    if (array.get(i) instanceof JSONObject) {
                        rows.add(fromJson(rows.getDynamicObjectType(), array.getJSONObject(i)));
                    } else {
                        rows.addNew().set("fbasedataid", array.get(i));
                    }
                }
            } else if (value instanceof JSONObject && property instanceof MuliLangTextProp) {
                LocaleString text = new LocaleString();
                ((JSONObject) value).forEach((k, v) -> text.put(k, v == null ? null : v.toString()));
                object.set(key, text);
            } else if (value instanceof String && property instanceof DateTimeProp) {
                try {
                    object.set(key, new SimpleDateFormat("yyyy-MM-dd").parse((String) value));
                } catch (ParseException e) {
                    throw new IllegalArgumentException(key + ": " + value, e);
                }
            } else {
                object.set(key, value);
            }
        }
        return object;
    }
}
