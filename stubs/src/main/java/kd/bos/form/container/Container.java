// Stand-in for the platform's container: a control holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

    private List<Control> items;

    /** The controls it holds: first those its metadata's "items" name; plug-ins may add more. */
    public List<Control> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            JSONObject meta = view == null ? null : ((FormView) view).controlMeta(key);
            JSONArray keys = meta == null ? null : meta.getJSONArray("items");
            for (int i = 0; keys != null && i < keys.size(); i++) {
                items.add(view.getControl(keys.getString(i)));
            }
        }
        return items;
    }
}
