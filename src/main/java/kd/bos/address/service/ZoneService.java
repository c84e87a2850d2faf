/*
 * Rebuilds the advanced filter grid for the address entity. Only the eight division, country and
 * config name fields are kept, their captions are shortened, and their compare types are limited
 * to ids 17 and 34. initFilterGrid clears the current filter rows and sets aliases on the
 * base-data properties of the entity type. It then builds the filter columns, applies removal,
 * renaming and compare-type trimming in that order, and puts the columns back on the grid with the
 * entity number and the emptied condition.
 */
package kd.bos.address.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.address.common.constant.ZoneConst;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.FilterGrid;

/**
 * 行政区域自定义区域选择类型过滤
 */
public class ZoneService {
    private static final String FIELD_CAPTION = "fieldCaption";
    /**
     * Compare type ids kept for the allowed fields.
     */
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("17", "34"));

    //过滤可用条件
    private static final Set<String> FIELD_NAMES = new HashSet<>(Arrays.asList(
            "admindivisionid1.name",
            "admindivisionid2.name",
            "admindivisionid3.name",
            "admindivisionid4.name",
            "admindivisionid5.name",
            "admindivisionid6.name",
            "countryid.name",
            "configid.name"
    ));


    /**
     * 高级过滤下拉中行政区域字段重命名
     */
    public static void renameFieldCaption(List<Map<String, Object>> filterColumns) {
        for (Map<String, Object> filterColumn : filterColumns) {
            String caption = (String) filterColumn.get(FIELD_CAPTION);
            // Only base-data captions containing a dot are shortened to the text before the first
            // dot, e.g. "Country.Name" becomes "Country".
            if (caption.contains(".") && "basedata".equals(filterColumn.get("type"))) {
                filterColumn.put(FIELD_CAPTION, caption.split("\\.")[0]);
            }
        }
    }

    /**
     * 可用字段仅保留比较类型 17 和 34
     */
    private static void removeCompareTypes(List<Map<String, Object>> filterColumns) {
        for (Map<String, Object> filterColumn : filterColumns) {
            List<CompareTypeDto> compareTypes = (ArrayList) filterColumn.get("compareTypes");
            if (FIELD_NAMES.contains(filterColumn.get("fieldName"))) {
                // removeIf edits the compare type list held inside the column map in place. After
                // removeField, every remaining column is in FIELD_NAMES, so this check always
                // passes when called from initFilterGrid.
                compareTypes.removeIf(t -> !TYPES.contains(t.getId()));
            }
        }
    }

    /**
     * 移除不在可用字段集合中的过滤字段
     */
    private static void removeField(List<Map<String, Object>> filterColumns) {
        // Drops every column whose fieldName is missing or not in FIELD_NAMES.
        filterColumns.removeIf(s -> !FIELD_NAMES.contains(s.get("fieldName")));
    }

    /**
     * 重新初始化 行政区域字段
     */
    public static void initFilterGrid(FilterGrid filterGrid) {
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        // Existing filter rows are cleared, so the grid is shown with no conditions.
        fc.getFilterRow().clear();
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ZoneConst.ADDRESS_ENTITY);
        //设置基础资料字段别名
        ((BasedataProp) entityType.getFields().get("admindivisionid1")).setAlias("fadmindivisionid1");
        ((BasedataProp) entityType.getFields().get("admindivisionid2")).setAlias("fadmindivisionid2");
        ((BasedataProp) entityType.getFields().get("admindivisionid3")).setAlias("fadmindivisionid3");
        ((BasedataProp) entityType.getFields().get("admindivisionid4")).setAlias("fadmindivisionid4");
        ((BasedataProp) entityType.getFields().get("admindivisionid5")).setAlias("fadmindivisionid5");
        ((BasedataProp) entityType.getFields().get("admindivisionid6")).setAlias("fadmindivisionid6");
        ((BasedataProp) entityType.getFields().get("countryid")).setAlias("fcountryid");
        ((BasedataProp) entityType.getFields().get("configid")).setAlias("fconfigid");

        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
        // Removal runs first so that renaming and compare-type trimming only touch the kept
        // columns.
        removeField(filterColumns);
        renameFieldCaption(filterColumns);
        removeCompareTypes(filterColumns);
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(ZoneConst.ADDRESS_ENTITY);
        // Applies the condition whose rows were cleared above.
        filterGrid.SetValue(fc);
    }

}
