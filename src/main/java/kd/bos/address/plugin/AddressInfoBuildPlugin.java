/*
 * Hosts an address editor: the user picks a country and an address format, and a child
 * address-entry form is embedded in the flex container for that pair. afterCreateNewData chooses
 * the starting state from the caller's parameters in a fixed order: edit a stored address, preview
 * a format under the dummy id -1, fall back to the system default country, or use the country and
 * format the caller passed. propertyChanged rebuilds the child form whenever the format or country
 * changes. beforeF7Select limits the format lookup to the chosen country and, before replacing
 * either value, asks for confirmation; confirmCallBack then sets a page-cache flag and clicks the
 * field again so the second pass goes through. When the child form closes, its return data goes to
 * this form's parent and this form closes as well.
 */
package kd.bos.address.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AddressInfoBuildPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Entity key of the advanced address configuration; preOpenForm reads its preset row to decide
     * whether the form height is fixed.
     */
    private static final String ADVANCE_ADDRESS_CONFIG = "cts_advance_address";
    //系统预置数据的编码
    private static final String SYSTEM_PRESET_NUMBER = "SYSTEM_PRESET";
    private static final String ADDRESS_INFO_FIELD_PAGE = "addressinfofieldpage";
    private static final String ADDRESS_INFO_FIELD_FLEX = "addressinfofieldflex";
    private static final String COUNTRY = "country";

    private static final String ADDRESS_FORMAT = "addressformat";

    private static final String ADDR_CONFIG_ID = "addrconfigid";
    private static final String ADDR_COUNTRY_ID = "addrcountryid";
    private static final String SAVE = "save";

    private static final String CTS_ADDRESS = "cts_address";
    private static final String CONFIG_ID = "configid";
    private static final String EDIT_ADDRESS_ID = "editAddressId";
    private static final String SOURCE_ENTITY_ID = "sourceEntityId";
    private static final String F7_CALLBACK_ID = "f7SelectConfirm";

    private static final String IS_ADDRESS_CONFIG_PREVIEW = "is_address_config_preview";

    private static final String ADDRESS_CONFIG_PREVIEW_MODEL = "address_config_preview_model";
    /**
     * Config id string that marks preview mode; afterCreateNewData treats it like a missing format
     * id, and showAddressFormPreview passes the numeric -1 to the child.
     */
    private static final String ADDRESS_CONFIG_PREVIEW_MODEL_VAL = "-1";

    private static final String ADDRESS_NAME = "address_name";
    private static final String CTS_ADDRESSCONFIG = "cts_addressconfig";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String CLICK_CACHE = "clickCache";
    private static final String SOURCE_METHOD = "click";
    private static final String HYPERLINK_REMARK = "HyperLink";
    private static final String MOB_ADDRESSINFOFIELDPAGE = "mob_addressinfofieldpage";
    /**
     * Format id a hyperlink passes when no specific format was chosen; setCountryAndConfig swaps
     * it for the country's default format.
     */
    private static final String EMPTY_CONFIG_ID = "0";


    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin on both fields routes their lookups through beforeF7Select for
        // the country filter and the confirmation prompts.
        BasedataEdit basedataEdit = this.getControl(ADDRESS_FORMAT);
        basedataEdit.addBeforeF7SelectListener(this);

        BasedataEdit countryEdit = this.getControl(COUNTRY);
        countryEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        //地址组件
        String addrConfigId = (String) getView().getFormShowParameter().getCustomParam("addrConfigId");
        String countryId = (String) getView().getFormShowParameter().getCustomParam("countryId");

        // A "HyperLink" source locks both country and format, so the user can only fill in the
        // address itself.
        Object fromParam = getView().getFormShowParameter().getCustomParam("from");

        if (AddressInfoBuildPlugin.HYPERLINK_REMARK.equals(fromParam)) {//超链接打开、禁用字段
            getView().setEnable(Boolean.FALSE, COUNTRY, ADDRESS_FORMAT);
        }

        // A blank config id, the preview id "-1" or a blank country sends control to the fallbacks
        // below, tried in order and each returning, so the explicit path at the end only runs when
        // both ids are given.
        if(StringUtils.isBlank(addrConfigId) || addrConfigId.equals(ADDRESS_CONFIG_PREVIEW_MODEL_VAL)
                || StringUtils.isBlank(countryId)){
            //单据地址赋值操作，会执行本方法或者恢复客户地址方法
            Object editAddressId = getView().getFormShowParameter().getCustomParam(EDIT_ADDRESS_ID);
            if (editAddressId != null) {
                //回写单据地址，打开地址聚合按钮回填
                DynamicObject address = BusinessDataServiceHelper.loadSingle(editAddressId, CTS_ADDRESS);
                // Country and format come from the stored address; the code expects it to hold
                // both, since getPkValue is called on each directly.
                getModel().setValue(COUNTRY, ((DynamicObject) address.get("countryid")).getPkValue());

                getModel().setValue(ADDRESS_FORMAT, address.getDynamicObject(CONFIG_ID).getPkValue());
                showAddressForm();
                return;
            }

            //地址预览表单
            Boolean isAddressConfigPreview = (Boolean) getView().getFormShowParameter().getCustomParam(IS_ADDRESS_CONFIG_PREVIEW);
            if(isAddressConfigPreview !=null && isAddressConfigPreview){
                //创建动态实体地址格式
                DynamicObject dummyAddrConfig = BusinessDataServiceHelper.newDynamicObject(CTS_ADDRESSCONFIG);
                //设置地址格式信息
                dummyAddrConfig.set(NAME, getView().getFormShowParameter().getCustomParam(ADDRESS_NAME));
                dummyAddrConfig.set(NUMBER, getView().getFormShowParameter().getCustomParam(ADDRESS_NAME));

                // The dummy format is built in memory with id -1 and written through the property
                // onto the data entity, since no saved config row exists for it; this path needs
                // countryId to be numeric, because Long.valueOf rejects a blank string.
                dummyAddrConfig.set(ID, -1L);

                this.getModel().setValue(COUNTRY,Long.valueOf(countryId));
                BasedataProp prop = (BasedataProp) this.getModel().getProperty(ADDRESS_FORMAT);
                prop.setValueFast(this.getModel().getDataEntity(),dummyAddrConfig);
                showAddressFormPreview(Long.valueOf(countryId));
                return;
            }

            //默认国家/地区
            Object defaultCountry = SystemParamServiceHelper.loadPublicParameterFromCache("defaultcountry");
            if (defaultCountry != null) {
                Map<String, Object> defaultCountryMap = (Map<String, Object>) defaultCountry;
                this.setCountryAndDefaultConfig(Long.valueOf(defaultCountryMap.get("id").toString()));
            }
            return;
        }

        //地址样式从下方列表选择过来（参数：地址格式id非空 且不是地址预览配置），赋值
        setCountryAndConfig(countryId, addrConfigId);
        showAddressForm();

    }

    /**
     *
     * @param countryId 国家id
     * @param styleConfigId 样式id
     */
    private void setCountryAndConfig(String countryId, String styleConfigId) {
        // 设置国家、表单编辑UI
        getModel().setValue(COUNTRY,Long.valueOf(countryId));
        getModel().getValue(ADDRESS_FORMAT);

        //跳转超链接样式id字符串为0，则默认格式置为默认id，否则直接已传入的为准
        if(EMPTY_CONFIG_ID.equals(styleConfigId)){
            //否则，设置格式为国家对应的默认格式
            styleConfigId =Optional.ofNullable(getDefaultFormatId(Long.parseLong(countryId))).map(Object::toString).orElse(EMPTY_CONFIG_ID);
        }

        //地址样式的默认格式赋值
        getModel().setValue(ADDRESS_FORMAT,Long.valueOf(styleConfigId));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        if (ADDRESS_FORMAT.equals(fieldName)) {
            showAddressForm();
        }
        if (COUNTRY.equals(fieldName)) {
            // The first change-set entry holds the new country; a cleared field gives 0, so the
            // default-format lookup finds no row and returns null.
            DynamicObject country = (DynamicObject) e.getChangeSet()[0].getNewValue();
            long countryId = country == null ? 0L : country.getLong(ID);

            DynamicObject addressFormatDy = (DynamicObject) getModel().getValue(ADDRESS_FORMAT);
            Long newAddressFormat = (Long) getDefaultFormatId(countryId);
            // When the country's default format is already the selected one, the child form is
            // rebuilt directly; otherwise the new default, or null when the country has none, is
            // written to the format field, which reaches the format branch of this method.
            if (newAddressFormat != null && newAddressFormat != 0 && addressFormatDy != null && newAddressFormat.equals(addressFormatDy.getPkValue())){
                //若默认选择的地址格式不变，则手动更新地址预览表单
                showAddressForm();
            }else {
                //否则给地址样式赋值，更新地址预览
                getModel().setValue(ADDRESS_FORMAT,getDefaultFormatId(countryId));
            }

            getView().updateView(ADDRESS_FORMAT);
            //清理属性值缓存
            getPageCache().remove("propertyValueCache");

        }
    }

    /**
     * Unlike the country branch of propertyChanged, this leaves the format untouched and shows no
     * child form when the country has no default (null or 0).
     */
    private void setCountryAndDefaultConfig(Long countryId){
        // 设置国家、表单编辑UI
        getModel().setValue(COUNTRY,countryId);

        //设置格式为国家对应的默认格式
        Long newAddressFormat = (Long) getDefaultFormatId(countryId);

        if (newAddressFormat != null && newAddressFormat != 0) {
            getModel().setValue(ADDRESS_FORMAT, newAddressFormat);
            showAddressForm();
        }

        //清理属性值缓存
        getPageCache().remove("propertyValueCache");
    }

    /**
     * 获取国家对应的默认地址格式id
     *
     * @param countryId 国家id
     * @return 地址格式id
     */
    private Object getDefaultFormatId(long countryId) {
        // Only the first row is read, so if several formats of one country are flagged default,
        // the database's row order decides; the result is a Long or null, which callers cast to
        // Long.
        String sql = "SELECT m.fid id FROM t_cts_addressconfig m "
                + "LEFT JOIN t_cts_addrconfigcountry n "
                + "ON m.fid = n.fid "
                + "WHERE n.fbasedataid = ? and m.fisdefault = '1'";

        return DB.query(DBRoute.basedata, sql, new Object[]{countryId}, rs -> {
            if (rs.next()) {
                return rs.getLong("id");
            }
            return null;
        });
    }


    private void showAddressForm() {
        Object addressFormat = getModel().getValue(ADDRESS_FORMAT);
        Object country = getModel().getValue(COUNTRY);

        // The format id stays null when no format is chosen, and the child then opens in VIEW
        // status instead of ADDNEW.
        Object pkValue = null;
        if (addressFormat != null) {
            pkValue = ((DynamicObject) addressFormat).getPkValue();
        }
        Object countryPkValue = country == null ? null : ((DynamicObject) country).getPkValue();
        String sourceEntityId = (String) getView().getFormShowParameter().getCustomParam(SOURCE_ENTITY_ID);
        FormShowParameter formShowParameter = null;
        // Mobile callers get the mobile address page; all others get the desktop page.
        if (getView().getFormShowParameter() instanceof MobileFormShowParameter) {
            formShowParameter = new MobileFormShowParameter();
            formShowParameter.setFormId(MOB_ADDRESSINFOFIELDPAGE);
        } else {
            formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(ADDRESS_INFO_FIELD_PAGE);
        }
        formShowParameter.setCustomParam(ADDR_CONFIG_ID, pkValue);
        formShowParameter.setCustomParam(ADDR_COUNTRY_ID, countryPkValue);
        formShowParameter.setCustomParam(SOURCE_ENTITY_ID, sourceEntityId);

        // The stored address id is forwarded only when both the chosen format and country match
        // it, so switching either gives the child an empty entry instead of the old data.
        Object editAddressId = getView().getFormShowParameter().getCustomParam(EDIT_ADDRESS_ID);
        if (editAddressId != null) {
            DynamicObject address = BusinessDataServiceHelper.loadSingle(editAddressId, CTS_ADDRESS);

            DynamicObject addressCountry = address.getDynamicObject("countryid");
            Object addressCountryId = null;
            if (addressCountry != null) {
                addressCountryId = addressCountry.getPkValue();
            }

            if (null != pkValue && pkValue.equals(address.getDynamicObject(CONFIG_ID).getPkValue()) && countryPkValue.equals(addressCountryId)) {
                formShowParameter.setCustomParam(EDIT_ADDRESS_ID, editAddressId);
            }
        }

        formShowParameter.getOpenStyle().setTargetKey(ADDRESS_INFO_FIELD_FLEX);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The child's close is reported to closedCallBack under the action key "save".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, SAVE));
        if (pkValue == null) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        } else {
            formShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        getView().showForm(formShowParameter);
        // The embedded child's page id is kept in the page cache under "childPageId".
        getPageCache().put("childPageId", formShowParameter.getPageId());
    }

    /**
     *展示地址预览表单
     * @param addrCountryId
     */
    private void showAddressFormPreview(Long addrCountryId) {
        String sourceEntityId = (String) getView().getFormShowParameter().getCustomParam(SOURCE_ENTITY_ID);
        FormShowParameter formShowParameter = new FormShowParameter();
        // The preview always uses the desktop page in EDIT status with format id -1, and forwards
        // the caller's preview model parameter unchanged.
        formShowParameter.setCustomParam(ADDR_CONFIG_ID, -1);
        formShowParameter.setCustomParam(ADDR_COUNTRY_ID, addrCountryId);
        formShowParameter.setCustomParam(SOURCE_ENTITY_ID, sourceEntityId);
        formShowParameter.setCustomParam(ADDRESS_CONFIG_PREVIEW_MODEL,getView().getFormShowParameter().getCustomParam(ADDRESS_CONFIG_PREVIEW_MODEL));
        formShowParameter.setCustomParam(IS_ADDRESS_CONFIG_PREVIEW, true);
        formShowParameter.setFormId(ADDRESS_INFO_FIELD_PAGE);

        formShowParameter.getOpenStyle().setTargetKey(ADDRESS_INFO_FIELD_FLEX);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, SAVE));
        formShowParameter.setStatus(OperationStatus.EDIT);
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //关闭弹窗时，可以获取到close动作封装回调参数
        getView().returnDataToParent(closedCallBackEvent.getReturnData());
        getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // After Yes, the flag is set and the field is clicked again; the re-entered beforeF7Select
        // finds the flag, lets the lookup open and removes the flag.
        if (F7_CALLBACK_ID.equals(evt.getCallBackId()) && MessageBoxResult.Yes == evt.getResult()) {
            getPageCache().put(CLICK_CACHE, "f7Select");
            ((BasedataEdit) getControl(ADDRESS_FORMAT)).click();
        }
        if ("f7SelectCountryConfirm".equals(evt.getCallBackId()) && MessageBoxResult.Yes == evt.getResult()) {
            getPageCache().put("clickCountryCache", "f7Select");
            ((BasedataEdit) getControl(COUNTRY)).click();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //选择地址格式F7
        String name = evt.getProperty().getName();
        String sourceMethod = evt.getSourceMethod();
        Object addressFormat = getModel().getValue(ADDRESS_FORMAT);
        // Confirmation is asked only when a format is already chosen and the lookup came from a
        // click; an empty field opens the lookup at once.
        if (null != addressFormat && ADDRESS_FORMAT.equals(name) && SOURCE_METHOD.equals(sourceMethod)) {
            String value = getPageCache().get(CLICK_CACHE);
            if (null == value) {
                evt.setCancel(true);
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(F7_CALLBACK_ID, this);
                getView().showConfirm(ResManager.loadKDString("切换格式可能清除部分字段信息，确定切换？", "AddressInfoBuildPlugin_0", "bos-address-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, callBackListener);
            }
            // The flag is removed on every matching click, so the next click asks again.
            getPageCache().remove(CLICK_CACHE);
        }

        //选择国家F7
        Object country = getModel().getValue(COUNTRY);
        if (null != country && COUNTRY.equals(name) && SOURCE_METHOD.equals(sourceMethod)) {
            String value = getPageCache().get("clickCountryCache");
            if (null == value) {
                evt.setCancel(true);
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("f7SelectCountryConfirm", this);
                getView().showConfirm(
                        ResManager.loadKDString("切换国家/地区会清除地址信息，确定切换？", "AddressInfoBuildPlugin_1", "bos-address-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, callBackListener);
            }
            getPageCache().remove("clickCountryCache");
        }


        // Format lookups are restricted to configs linked to the chosen country; with no country
        // the lookup is canceled, silently when the value is set by number.
        if (ADDRESS_FORMAT.equals(evt.getProperty().getName())) {
            List<QFilter> filters = evt.getCustomQFilters();
            //控制必须要选择国家/地区
            if (country == null) {
                if (!"setItemByNumber".equals(evt.getSourceMethod())) {//按编码设置值时，不给用户提示
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择国家/地区。", "AddressInfoBuildPlugin_2", "bos-address-formplugin", new Object[0]));
                }
                evt.setCancel(true);
                return;
            }
            String sql = "SELECT fid FROM t_cts_addrconfigcountry WHERE fbasedataid = ? ";
            List<Long> ids = new ArrayList<>(10);
            // The query fills ids as a side effect; its return value is not used.
            DB.query(DBRoute.basedata, sql, new Object[]{((DynamicObject) country).getPkValue()}, rs -> {
                while (rs.next()) {
                    ids.add(rs.getLong("fid"));
                }
                return ids;
            });
            QFilter qFilter = new QFilter(ID, "in", ids);
            filters.add(qFilter);
        }

        //对于国家/地区选择，不支持setItemByNumber
        if (COUNTRY.equals(evt.getProperty().getName()) && "setItemByNumber".equals(evt.getSourceMethod())) {
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        String selectProperties = "id,enablemap";
        //高级地址配置
        QFilter advanceAddressQFilter = new QFilter(NUMBER, "=", SYSTEM_PRESET_NUMBER);
        // Only the id and enablemap fields of the preset row are loaded, and from cache.
        DynamicObject advanceAddress = BusinessDataServiceHelper.loadSingleFromCache(ADVANCE_ADDRESS_CONFIG, selectProperties, advanceAddressQFilter.toArray());

        //未启用地图时，固定表单高度
        if (advanceAddress == null || !advanceAddress.getBoolean("enablemap")) {
            FormConfig formConfig = e.getFormShowParameter().getFormConfig();
            formConfig.setHeight(new LocaleString("680"));
        }
    }
}
