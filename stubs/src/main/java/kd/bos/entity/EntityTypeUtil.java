// Stand-in for the platform's entity type helper: the filter columns an entity offers a filter grid.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {

    /** One column per header field: a basedata field by its referenced name ("key.name", "Caption.名称"). */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getFields().values()) {
            String caption = String.valueOf(((DynamicProperty) property).getDisplayName());
            Map<String, Object> column = new HashMap<>();
            if (property instanceof BasedataProp) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                DynamicProperty name = ref.getProperty("name");
                if (name == null) {
                    continue;
                }
                column.put("fieldName", property.getName() + ".name");
                column.put("fieldCaption", caption + "." + name.getDisplayName());
                column.put("type", "basedata");
            } else if (property instanceof FieldProp) {
                column.put("fieldName", property.getName());
                column.put("fieldCaption", caption);
                column.put("type", "text");
            } else {
                continue;
            }
            column.put("compareTypes", new ArrayList<>(CompareTypeDto.all()));
            columns.add(column);
        }
        return columns;
    }
}
