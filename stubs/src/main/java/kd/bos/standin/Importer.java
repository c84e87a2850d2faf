// Stand-in internals: the list import — a JSON file of rows into an entity through its "importPlugin", and an
// imported row made into a dynamic object (basedata by id, number or name; entries; multilingual texts).
package kd.bos.standin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public final class Importer {

    private Importer() {
    }

    /**
     * Imports the rows of a JSON file (an array of rows; entries as arrays of rows) into the entity through its
     * metadata's "importPlugin", from an import page opened over the list; options default to importtype "new".
     * Each bill takes as many rows of the file as its longest entry (rowNum of entry rows). Returns the log lines.
     */
    public static List<String> run(FormView list, String entity, String file, Map<String, Object> option) throws Exception {
        JSONArray json = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        String pluginClass = MetaFiles.get(entity).getString("importPlugin");
        BatchImportPlugin plugin = pluginClass == null ? new BatchImportPlugin()
                : (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        ImportEntityMapping mapping = new ImportEntityMapping();
        List<ImportBillData> bills = new ArrayList<>();
        int line = 1;
        for (int i = 0; i < json.size(); i++) {
            JSONObject data = json.getJSONObject(i);
            bills.add(new ImportBillData(data, line, mapping));
            line += map(type, data, mapping, line);
        }
        Map<String, Object> options = new HashMap<>(option);
        options.putIfAbsent("importtype", "new");
        FormShowParameter page = new FormShowParameter();
        page.setFormId("bos_import");
        FormView importPage = FormView.open(page, list);
        ImportLogger logger = new ImportLogger();
        int saved = plugin.importBills(new ImportContext(importPage, options), type, bills, logger);
        importPage.close();
        List<String> lines = logger.lines();
        lines.add("success: " + saved + " of " + bills.size() + " row(s) imported into " + entity);
        return lines;
    }

    /** Adds the row's fields to the mapping and numbers its entry rows from the line; returns the lines it takes. */
    private static int map(DynamicObjectType type, JSONObject data, ImportEntityMapping mapping, int line) {
        int lines = 1;
        for (String key : data.keySet()) {
            DynamicProperty property = type.getProperty(key);
            if (property instanceof EntryProp) {
                ImportEntityMapping entry = mapping.getEntries().computeIfAbsent(key, k -> new ImportEntityMapping());
                JSONArray rows = data.getJSONArray(key);
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                for (int i = 0; i < rows.size(); i++) {
                    rows.getJSONObject(i).put("rowNum", line + i);
                    map(rowType, rows.getJSONObject(i), entry, line + i);
                }
                lines = Math.max(lines, rows.size());
            } else if (property != null) {
                mapping.getCols().put(key, property.getDisplayName() == null ? key : property.getDisplayName().getLocaleValue());
            }
        }
        return lines;
    }

    /** The object an imported row saves: new for importtype "new", else the one of its number when there is one. */
    public static DynamicObject toObject(MainEntityType type, JSONObject data, Object importType) {
        DynamicObject object = null;
        // For any importtype other than "new", an existing object is matched only by number; an
        // entity type without a number property, or a row without a number, always gets a new
        // object.
        if (!"new".equals(importType) && type.getProperty("number") != null && data.getString("number") != null) {
            List<DynamicObject> found = Query.load(type.getName(), new QFilter("number", "=", data.getString("number")).toArray(), null);
            object = found.isEmpty() ? null : Store.loadSingle(found.get(0).getPkValue(), type.getName());
        }
        object = object == null ? new DynamicObject(type) : object;
        fill(object, data);
        return object;
    }

    private static void fill(DynamicObject object, JSONObject data) {
        for (String key : data.keySet()) {
            DynamicProperty property = object.getDynamicObjectType().getProperty(key);
            Object value = data.get(key);
            if (property == null || value == null || property == object.getDynamicObjectType().getPrimaryKey()) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                rows.clear();
                ((JSONArray) value).forEach(row -> fill(rows.addNew(), (JSONObject) row));
            } else if (property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                rows.clear();
                String numbers = value instanceof JSONObject ? ((JSONObject) value).getString("number") : value.toString();
                // Comma-separated numbers give one row each; a part that is empty after trimming
                // has no key, so find returns 0 for it.
                for (String number : numbers.split(",")) {
                    rows.addNew().set("fbasedataid", find(((MulBasedataProp) property).getBaseEntityId(), number.trim(), property));
                }
            } else if (property instanceof DynamicComplexProperty) {
                object.set(key, find(((DynamicComplexProperty) property).getBaseEntityId(), value, property));
            } else if (property instanceof MuliLangTextProp && value instanceof Map) {
                LocaleString text = new LocaleString();
                ((Map<?, ?>) value).forEach((lang, v) -> text.put(lang.toString(), v == null ? null : v.toString()));
                object.set(key, text);
            } else if (property instanceof DateTimeProp && value instanceof String) {
                try {
                    // Only text in yyyy-MM-dd form is read, in the JVM's default time zone; text
                    // that cannot be parsed throws a KDBizException naming the field key and
                    // value.
                    object.set(key, new SimpleDateFormat("yyyy-MM-dd").parse((String) value));
                } catch (ParseException e) {
                    throw new KDBizException(key + ": " + value);
                }
            } else {
                object.set(key, value);
            }
        }
    }

    /** The key of the basedata a value names: {"importprop": by, by: v}, {"id"|"number"|"name": v}, a number text or a key. */
    private static long find(String entity, Object value, DynamicProperty property) {
        String by = value instanceof Number ? "id" : "number";
        Object key = value;
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            by = json.getString("importprop") != null ? json.getString("importprop")
                    : json.containsKey("id") ? "id" : json.containsKey("number") ? "number" : "name";
            key = json.get(by);
        }
        if (key == null || key.toString().isEmpty()) {
            return 0L;
        }
        List<DynamicObject> found = Query.load(entity, new QFilter(by, "=", key).toArray(), null);
        if (found.isEmpty()) {
            String caption = property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();
            throw new KDBizException(ResManager.loadKDString("%1$s“%2$s”不存在。", "Importer_0", "bos-import", caption, key));
        }
        return (Long) found.get(0).getPkValue();
    }

    public static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
