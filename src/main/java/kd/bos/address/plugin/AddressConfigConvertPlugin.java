/*
 * Moves stored addresses from one address format to another from a dialog. afterCreateNewData
 * fills the from and to combos with every format. Clicking opt_save runs convertFormat, which
 * copies each address of the source format into a new object tagged with the target format.
 * Depending on the operator value, it either keeps the old primary key or deletes the old rows,
 * then saves the results. On success the parent view shows a notice and the dialog closes; on a
 * validation failure an error shows and the dialog stays open.
 */
package kd.bos.address.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 格式转换
 */

public class AddressConfigConvertPlugin extends AbstractFormPlugin {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String SOURCE = "source";
    private static final String CONFIGID = "configid";
    private static final String COUNTRYID = "countryid";
    private static final String STRUCTISSHOW = "structisshow";
    private static final String STRUCTPRECONFIGID = "structpreconfigid";
    private static final String CREATETIME = "createtime";
    private static final String CREATORID = "creatorid";
    /**
     * The trailing comma lets the target format's field keys be appended directly: with fields a
     * and b the select list becomes "source,countryid,name,a,b".
     */
    private static final String queryFields = SOURCE + "," + COUNTRYID + "," + NAME + ",";

    private static final String OPT_SAVE = "opt_save";
    private static final String OPT_CANCLE = "opt_cancle";

    private static final String CTS_ADDRESS = "cts_address";
    private static final String FROM = "from";
    private static final String TO = "to";
    private static final String OPERATOR = "operator";
    private static final String CTS_ADDRESSCONFIG = "cts_addressconfig";
    private static final String STRUCTENTRYENTITY = "structentryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(OPT_SAVE, OPT_CANCLE);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        // Only the save button converts; cancel is registered, but no handling for it happens
        // here.
        if (key.equals(OPT_SAVE) && convertFormat()) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("格式转换成功", "AddressConfigConvertPlugin_0",
                    "bos-address-formplugin", new Object[0]), 5000);
            this.getView().close();
        }
    }


    /**
     * Returns true only after the save has run; each validation failure shows an error and returns
     * false.
     */
    private boolean convertFormat() {
        Object toConfigId = getModel().getValue(TO);
        Object fromConfigId = getModel().getValue(FROM);
        // Both ids are the combo values, which are primary keys held as strings; an unchosen one
        // is null.
        if (toConfigId == null || fromConfigId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择源格式和目标格式",
                    "AddressConfigConvertPlugin_2", "bos-address-formplugin", new Object[0]));
            return false;
        }
        if (toConfigId.equals(fromConfigId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("源格式和目标格式请保持不一致",
                    "AddressConfigConvertPlugin_1", "bos-address-formplugin", new Object[0]));
            return false;
        }
        Object operator = getModel().getValue(OPERATOR);
        //获取 要转换格式的 预制字段
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(toConfigId.toString(), CTS_ADDRESSCONFIG);
        DynamicObjectCollection structentryentity = dynamicObject.getDynamicObjectCollection(STRUCTENTRYENTITY);
        List<String> preConfigNumbers = new ArrayList<String>(20);
        // Only fields marked as shown in the target format are loaded and copied; all other fields
        // of the old address are left behind.
        for (DynamicObject dyn : structentryentity) {
            Boolean isshow = dyn.getBoolean(STRUCTISSHOW);
            if (isshow) {
                String number = dyn.getDynamicObject(STRUCTPRECONFIGID).getString(NUMBER);
                preConfigNumbers.add(number);
            }
        }
        //获取旧的数据
        QFilter fromConfigFilter = new QFilter(CONFIGID, "=", Long.valueOf(fromConfigId.toString()));
        DynamicObject[] cts_addresses = BusinessDataServiceHelper.load(CTS_ADDRESS,
                queryFields + String.join(",", preConfigNumbers), new QFilter[] {fromConfigFilter});
        DynamicObject[] newAddress = new DynamicObject[cts_addresses.length];
        // 保存旧数据 用于替换更新其fid
        List<DynamicObject> oldAddresses = new ArrayList<DynamicObject>(10);
        Long[] deleteIds = new Long[cts_addresses.length];
        for (int j = 0; j < cts_addresses.length; j++) {
            DynamicObject addressDyn = BusinessDataServiceHelper.newDynamicObject(CTS_ADDRESS);
            // Operator "0" keeps each address's primary key: the new object takes the old pk, and
            // the old row is re-keyed further down. Operator "1" leaves the new object without the
            // old pk and records the old id for deletion.
            if (operator.equals("0")) {
                addressDyn.set(ID, cts_addresses[j].getPkValue());
                oldAddresses.add(cts_addresses[j]);
            }
            if (operator.equals("1")) {
                deleteIds[j] = cts_addresses[j].getLong(ID);
            }
            for (int i = 0; i < preConfigNumbers.size(); i++) {
                String number = preConfigNumbers.get(i);
                addressDyn.set(number, cts_addresses[j].get(number));
            }
            addressDyn.set(SOURCE, cts_addresses[j].get(SOURCE));
            addressDyn.set(NAME, cts_addresses[j].get(NAME));
            addressDyn.set(CONFIGID, toConfigId);
            addressDyn.set(COUNTRYID, cts_addresses[j].get(COUNTRYID));
            // Creation time and creator are set to now and the current user, not copied from the
            // old address.
            addressDyn.set(CREATETIME, new Date());
            addressDyn.set(CREATORID, RequestContext.get().getUid());
            newAddress[j] = addressDyn;
        }
        // 把旧数据fid 替换为新
        String sql = "update t_cts_address set fid = ? where fid = ? ";
        // Each old row gets a freshly generated id before the save, which frees its original id
        // for the new object that now carries it. This runs only for operator "0", because
        // oldAddresses stays empty otherwise.
        for (int i = 0; i < oldAddresses.size(); i++) {
            DynamicObject oldD = oldAddresses.get(i);
            DB.update(DBRoute.basedata, sql, new Object[] {DB.genLongId(""), oldD.getPkValue()});
        }
        // 删除旧数据
        if (operator.equals("1")) {
            // For operator "1", deleteIds holds one id for each loaded address; under "0" every
            // slot stays null and this branch is skipped.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(CTS_ADDRESS), deleteIds);
        }
        // Also runs when no address matched the source format; the array is then empty.
        SaveServiceHelper.save(newAddress);
        return true;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        ComboEdit from = (ComboEdit) this.getControl(FROM);
        ComboEdit to = (ComboEdit) this.getControl(TO);


        // A null filter loads every address format, with only its name selected.
        DynamicObject[] addressConfigs = BusinessDataServiceHelper.load(CTS_ADDRESSCONFIG, NAME, null);
        List<ComboItem> comboItemList = new ArrayList<ComboItem>(addressConfigs.length);
        for (DynamicObject dyo : addressConfigs) {
            Object pkValue = dyo.getPkValue();
            ILocaleString localeString = dyo.getLocaleString(NAME);
            LocaleString name = new LocaleString(localeString.getLocaleValue());
            ComboItem comboItem = new ComboItem();
            // The primary key is stored as a string; convertFormat parses it back to a Long for
            // the source filter.
            comboItem.setValue(pkValue.toString());
            comboItem.setCaption(name);
            comboItemList.add(comboItem);
        }

        to.setComboItems(comboItemList);
        // Both combos share one item list, so they always offer the same choices.
        from.setComboItems(comboItemList);
    }

}
