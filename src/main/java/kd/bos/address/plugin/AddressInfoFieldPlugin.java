/*
 * Drives the address entry page on PC and mobile. When the page's data is created, it builds the
 * field list from the show parameter and page cache, and hides every model property outside that
 * list. It then seeds the country and, when editing, copies the stored address's values into those
 * fields. The OK button passes the page cache, view and model to AddressUtil.saveAddress and
 * closes the page only when that call reports success. In format preview, OK does nothing.
 */
package kd.bos.address.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.address.entity.AddressFieldMetadata;
import kd.bos.address.util.AddressUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 地址字段页面（PC 与移动端）：只显示地址格式包含的字段，编辑时带出原地址的值，确定时保存新地址并返回其id。
 */
public class AddressInfoFieldPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String CTS_ADDRESS = "cts_address";
    private static final String COUNTRY_ID = "countryid";
    private static final String ADDR_COUNTRY_ID = "addrcountryid";
    private static final String EDIT_ADDRESS_ID = "editAddressId";
    private static final String IS_ADDRESS_CONFIG_PREVIEW = "is_address_config_preview";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        // The metadata list decides both which properties stay visible and which values are copied
        // from an edited address, so it is built once and reused below.
        List<String> fieldKeys = AddressUtil.buildAddressFieldMetas(parameter, getPageCache()).stream()
                .map(AddressFieldMetadata::getFieldKey).collect(Collectors.toList());
        for (IDataEntityProperty property : getModel().getDataEntityType().getProperties()) {
            // Each property is compared by name with the field keys, and any property whose name
            // is absent is made invisible.
            if (!fieldKeys.contains(property.getName())) {
                getView().setVisible(Boolean.FALSE, property.getName());
            }
        }
        // This runs before the edit copy, so when countryid is among the field keys the loaded
        // address's own country replaces this value.
        getModel().setValue(COUNTRY_ID, parameter.getCustomParam(ADDR_COUNTRY_ID));
        Object editAddressId = parameter.getCustomParam(EDIT_ADDRESS_ID);
        if (editAddressId != null) {
            // Only the format's field keys are copied, and other columns of the stored address are
            // not read.
            DynamicObject address = BusinessDataServiceHelper.loadSingle(editAddressId, CTS_ADDRESS);
            for (String fieldKey : fieldKeys) {
                getModel().setValue(fieldKey, address.get(fieldKey));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 地址格式预览：没有要保存的地址
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_ADDRESS_CONFIG_PREVIEW))) {
            return;
        }
        // Any show parameter that is not a MobileFormShowParameter counts as PC.
        boolean isPC = !(getView().getFormShowParameter() instanceof MobileFormShowParameter);
        // When saveAddress returns false, the page stays open so the entry can be corrected.
        if (AddressUtil.saveAddress(getPageCache(), getView(), getModel(), isPC)) {
            getView().close();
        }
    }
}
