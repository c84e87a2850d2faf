/*
 * Prepares the zone type edit form. When bound to an unsaved record, it fills the number from the
 * cts_zonetype_config code rule using a fresh blank object. The form is always forced to open as a
 * modal dialog.
 */
package kd.bos.address.plugin;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 行政区域分组自定义行政区域选择类型表单插件
 *
 * @see kd.bos.address.plugin.ZoneTypeListPlugin
 * @see kd.bos.address.plugin.ZoneTypeConfigFormPlugin
 */
public class ZoneTypePlugin extends AbstractFormPlugin {
    //加载数据
    //设置编码
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object id = this.getModel().getValue("id");
        // An id of 0 marks a new record; saved records keep their number.
        if (Long.parseLong(id.toString()) == 0) {
            this.getModel().setValue("number", CodeRuleServiceHelper.getNumber("cts_zonetype_config", BusinessDataServiceHelper.newDynamicObject("cts_zonetype_config"), null));
        }
    }

    /**
     * 设置打开时为模态状态
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }
}
