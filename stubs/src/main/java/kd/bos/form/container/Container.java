// Stand-in for the platform's container: a control holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

    /** The controls named by its metadata's "items". */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        JSONObject meta = ((FormView) view).controlMeta(key);
        JSONArray keys = meta == null ? null : meta.getJSONArray("items");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            items.add(view.getControl(keys.getString(i)));
        }
        return items;
    }
}
