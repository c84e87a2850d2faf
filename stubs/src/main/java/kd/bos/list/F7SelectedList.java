// Stand-in for the platform's selected-items list control.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;

public class F7SelectedList extends Control {

    private final List<ValueTextItem> items = new ArrayList<>();

    public void removeAllItems() {
        items.clear();
    }

    public void addItems(List<ValueTextItem> items) {
        this.items.addAll(items);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }
}
