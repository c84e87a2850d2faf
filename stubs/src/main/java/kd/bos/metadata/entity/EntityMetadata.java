// Stand-in for the platform's entity design metadata: a form's entities and field items (text, admin division, address
// and other fields) with tables and columns as the runtime entity type has them.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.businessfield.AddressField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.standin.MetaFiles;

public class EntityMetadata {

    private static final Map<String, Function<String, Field<?>>> FIELDS = Map.of(
            "text", TextField::new, "admindivision", AdminDivisionField::new, "address", AddressField::new);

    private final List<Entity<?, ?>> entitys = new ArrayList<>();
    private final List<Field<?>> items = new ArrayList<>();

    public EntityMetadata(String number) {
        JSONObject meta = MetaFiles.get(number);
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        add(new BillEntity(number, type.getAlias()), type, meta.getJSONArray("fields"));
        JSONArray entries = meta.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            DynamicObjectType entryType = type.getEntryType(entry.getString("key"));
            add(new EntryEntity(entry.getString("key"), entryType.getAlias()), entryType, entry.getJSONArray("fields"));
        }
    }

    private void add(Entity<?, Field<?>> entity, DynamicObjectType type, JSONArray fields) {
        entitys.add(entity);
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            // The stub builds its own field class only for the text, admin division and address
            // types; any other type becomes a plain Field, while the platform gives each field
            // type its own class.
            Field<?> item = FIELDS.getOrDefault(field.getString("type"), key -> new Field<Object>(key) { })
                    .apply(field.getString("key"));
            item.setFieldName(((DynamicProperty) type.getProperty(item.getKey())).getAlias());
            entity.getItems().add(item);
            items.add(item);
        }
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public List<Field<?>> getItems() {
        return items;
    }

    public Field<?> getFieldByKey(String key) {
        return items.stream().filter(item -> item.getKey().equals(key)).findFirst().orElse(null);
    }

    /** Every route leads to the stand-in's one database. */
    public String getDBRouteKey() {
        return "sys";
    }
}
