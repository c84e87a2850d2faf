// Stand-in for the platform's button: the operation its metadata names.
package kd.bos.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;

public class Button extends Control {

    public String getOperationKey() {
        JSONObject meta = ((FormView) view).controlMeta(key);
        return meta == null ? null : meta.getString("operation");
    }
}
