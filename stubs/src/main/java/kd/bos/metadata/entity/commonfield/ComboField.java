// Stand-in for the platform's combo field design: a field whose value is one of its items.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComboField extends Field<String> {

    private List<ComboItem> items = new ArrayList<>();

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public Map<String, Object> createField() {
        Map<String, Object> field = super.createField();
        List<Map<String, Object>> values = new ArrayList<>();
        items.forEach(item -> values.add(item.toMap()));
        field.put("items", values);
        return field;
    }
}
