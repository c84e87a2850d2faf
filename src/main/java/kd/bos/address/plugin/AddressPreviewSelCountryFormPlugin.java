/*
 * Fills a country combo from the list of maps passed under select_country_list, each map giving a
 * caption under "name" and a value under "key". On OK it sends the chosen value back to the parent
 * view. OK with no choice shows an error notification and cancels the click.
 */
package kd.bos.address.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description 选择预览查看的国家界面的插件
 */
public class AddressPreviewSelCountryFormPlugin extends AbstractFormPlugin {

    private static final String SELECT_COUNTRY_LIST = "select_country_list";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_OK = "btnok";
    private static final String COMBO_FIELD = "combofield";
    private static final String NAME = "name";
    private static final String FIELD_KEY = "key";

    @Override
    public void initialize() {
        super.initialize();
        // Registration is what makes clicks on both buttons reach beforeClick.
        this.addClickListeners(BTN_CANCEL, BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        @SuppressWarnings("unchecked")
        List<Map<String, String>> countryList = (List<Map<String, String>>) this.getView().getFormShowParameter().getCustomParam(SELECT_COUNTRY_LIST);
        ComboEdit comboEdit = (ComboEdit) getControl(COMBO_FIELD);
        List<ComboItem> list = new ArrayList<>();
        // Each map becomes one combo item, in the order of the list.
        countryList.forEach(val -> {
            String name = val.get(NAME);
            String key = val.get(FIELD_KEY);
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(name));
            item.setValue(key);
            list.add(item);
        });
        comboEdit.setComboItems(list);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTN_CANCEL:
                // Cancel gets no handling here, so its click goes ahead as the form defines it.
                break;
            case BTN_OK:
                // A null or empty combo value blocks OK; the notification is shown and the click
                // cancelled before anything is returned.
                if (StringUtils.isEmpty((String) this.getModel().getValue(COMBO_FIELD))) {
                    String errorInfo = ResManager.loadKDString("请选择国家或地区", "AddressPreviewSelCountryFormPlugin_0",
                            "bos-address-formplugin");
                    this.getView().showErrorNotification(errorInfo);
                    evt.setCancel(true);
                    return;
                }
                // Sends the selected key, the combo item value, back to the view that opened this
                // form.
                this.getView().returnDataToParent(this.getModel().getValue(COMBO_FIELD));
        }
    }


}
