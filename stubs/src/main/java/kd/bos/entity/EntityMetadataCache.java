// Stand-in for the platform's metadata cache: entity types built from the JSON metadata files.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AddressProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.metadata.entity.property.NameSegBasedataProp;
import kd.bos.ext.metadata.entity.property.NameSegComboProp;
import kd.bos.ext.metadata.entity.property.NameSegTextProp;
import kd.bos.standin.MetaConfigured;
import kd.bos.standin.MetaFiles;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** Field types of the metadata files and the property each becomes. */
    private static final Map<String, Supplier<DynamicProperty>> FIELD_TYPES = new HashMap<>();

    static {
        FIELD_TYPES.put("text", TextProp::new);
        FIELD_TYPES.put("multilang", MuliLangTextProp::new);
        FIELD_TYPES.put("integer", IntegerProp::new);
        FIELD_TYPES.put("long", LongProp::new);
        FIELD_TYPES.put("decimal", DecimalProp::new);
        FIELD_TYPES.put("boolean", BooleanProp::new);
        FIELD_TYPES.put("datetime", DateTimeProp::new);
        FIELD_TYPES.put("combo", ComboProp::new);
        FIELD_TYPES.put("basedata", BasedataProp::new);
        FIELD_TYPES.put("group", GroupProp::new);
        FIELD_TYPES.put("address", AddressProp::new);
        FIELD_TYPES.put("exrate", ExchangeRateProp::new);
        FIELD_TYPES.put("admindivision", BasedataProp::new);
        FIELD_TYPES.put("namesegbasedata", NameSegBasedataProp::new);
        FIELD_TYPES.put("namesegcombo", NameSegComboProp::new);
        FIELD_TYPES.put("namesegtext", NameSegTextProp::new);
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject meta = MetaFiles.get(number);
            if (meta == null) {
                throw new KDBizException("No metadata for " + number);
            }
            type = build(number, meta);
            TYPES.put(number, type);
        }
        return type;
    }

    private static MainEntityType build(String number, JSONObject meta) {
        MainEntityType type = new MainEntityType(number);
        type.setAlias(meta.getString("table"));
        type.registerProperty(key("id", "fid"));
        addFields(type, meta.getJSONArray("fields"));
        JSONArray entries = meta.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entryMeta = entries.getJSONObject(i);
            EntryType entry = new EntryType(entryMeta.getString("key"));
            entry.setAlias(entryMeta.getString("table"));
            entry.registerProperty(key("id", "fentryid"));
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            entry.registerProperty(seq);
            addFields(entry, entryMeta.getJSONArray("fields"));
            EntryProp entryProp = new EntryProp();
            entryProp.setName(entry.getName());
            entryProp.setItemType(entry);
            type.registerProperty(entryProp);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            type.registerProperty(field(fields.getJSONObject(i)));
        }
    }

    private static DynamicProperty field(JSONObject meta) {
        String key = meta.getString("key");
        String fieldType = meta.getString("type");
        DynamicProperty property;
        if ("mulbasedata".equals(fieldType)) {
            MulBasedataProp mul = new MulBasedataProp();
            mul.setBaseEntityId(meta.getString("entity"));
            DynamicObjectType item = new DynamicObjectType(key);
            item.setAlias(meta.getString("table"));
            item.registerProperty(key("id", "fpkid"));
            BasedataProp basedata = new BasedataProp();
            basedata.setName("fbasedataid");
            basedata.setAlias("fbasedataid");
            basedata.setBaseEntityId(meta.getString("entity"));
            item.registerProperty(basedata);
            mul.setItemType(item);
            property = mul;
        } else {
            Supplier<DynamicProperty> supplier = FIELD_TYPES.get(fieldType);
            if (supplier == null) {
                throw new KDBizException("Unknown field type " + fieldType + " of " + key);
            }
            property = supplier.get();
        }
        property.setName(key);
        property.setAlias(meta.getString("column") != null ? meta.getString("column") : "f" + key);
        Object caption = meta.get("caption");
        if (caption instanceof JSONObject) {
            property.setDisplayName(LocaleString.fromMap(((JSONObject) caption).toJavaObject(Map.class)));
        } else if (caption != null) {
            property.setDisplayName(new LocaleString(caption.toString()));
        }
        property.setDefaultValue(meta.get("default"));
        property.setMustInput(meta.getBooleanValue("mustInput"));
        property.setEnableNull(!Boolean.FALSE.equals(meta.getBoolean("enableNull")));
        if (property instanceof DynamicComplexProperty) {
            ((DynamicComplexProperty) property).setBaseEntityId(
                    property instanceof AddressProp && meta.getString("entity") == null ? "cts_address" : meta.getString("entity"));
        }
        if (property instanceof TextProp && meta.containsKey("maxLength")) {
            ((TextProp) property).setMaxLenth(meta.getIntValue("maxLength"));
        }
        if (property instanceof DecimalProp && meta.containsKey("scale")) {
            ((DecimalProp) property).setScale(meta.getIntValue("scale"));
        }
        if (property instanceof ComboProp) {
            JSONArray items = meta.getJSONArray("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                ((ComboProp) property).getComboItems().add(
                        new ValueMapItem(null, item.getString("value"), new LocaleString(item.getString("caption"))));
            }
        }
        if (property instanceof MetaConfigured) {
            ((MetaConfigured) property).configure(meta);
        }
        return property;
    }

    private static DynamicProperty key(String name, String column) {
        LongProp key = new LongProp();
        key.setName(name);
        key.setAlias(column);
        return key;
    }
}
