// Stand-in for the platform's filter grid: the condition rows a person sets over the columns the grid offers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public FilterGridState getFilterGridState() {
        return state;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    /** A person adds a row: only a column and compare type the grid offers can be chosen. */
    public void addRow(String fieldName, String compareType, List<String> values) {
        for (Map<String, Object> column : filterColumns) {
            if (fieldName.equals(column.get("fieldName"))
                    && ((List<?>) column.get("compareTypes")).stream().anyMatch(t -> ((CompareTypeDto) t).getId().equals(compareType))) {
                SimpleFilterRow row = new SimpleFilterRow();
                row.setFieldName(fieldName);
                row.setCompareType(compareType);
                row.setValue(values);
                state.condition.getFilterRow().add(row);
                return;
            }
        }
        throw new KDBizException(fieldName + " " + compareType + " is not offered by " + key);
    }

    /** What a person sees: the entity, the offered columns and the condition rows. */
    @Override
    public String toString() {
        StringJoiner columns = new StringJoiner(", ");
        filterColumns.forEach(c -> columns.add(c.get("fieldCaption") + " " + c.get("fieldName") + " " + c.get("compareTypes")));
        return entityNumber + " rows " + state.condition.getFilterRow() + "; columns [" + columns + "]";
    }

    public static class FilterGridState {

        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
