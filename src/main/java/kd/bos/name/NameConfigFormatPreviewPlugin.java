/*
 * Shows the text passed in through the form's "text" custom parameter in the preview form's label
 * when new data is created.
 */
package kd.bos.name;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 姓名格式-预览窗口插件
 * 
 * @ClassName: NameConfigFormatPreviewPlugin
 * @Description: 预览窗口插件类
 */
public class NameConfigFormatPreviewPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowPara = getView().getFormShowParameter();
        Object text = formShowPara.getCustomParam("text");
        Label labelap = this.getControl("labelap");
        // toString is called on the value without a null check, so the caller that opens this form
        // must set the "text" parameter.
        labelap.setText(text.toString());
    }
}
