/*
 * Runs a mobile form where the user picks a country and a name format, and shows that format's
 * name fields in an embedded child form. Before binding, country and format are filled from the
 * caller's "valueMap" parameter or from defaults, then "cts_name_mobile_view" opens inside
 * "flexpanelap1" with the format's field structures. Changing the country resets the format to
 * that country's default, and reopening the format picker asks for confirmation first. When the
 * child closes with data, its values are renamed through the caller's "keyMap", joined into a
 * formatted full name and returned to the parent.
 */
package kd.bos.name;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.name.entity.NameConfigStruct;
import kd.bos.name.util.NameUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class NameConfigStructMobilePlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(NameDynamicPagePlugin.class);

    private static final String NAME_FORMAT = "ns_namestyle";
    private static final String NAME_CONFIG = "nameconfig";
    private static final String COUNTRY = "ns_country";
    private static final String CTS_NAME_CONFIG_FORMAT = "cts_nameconfigformat";

    /**
     * Callback id that ties the confirm dialog shown in handleNameFormatClick to the branch in
     * confirmCallBack.
     */
    private static final String F7_CALLBACK_ID = "f7SelectConfirm";
    /**
     * Page-cache key whose presence means the user has already confirmed the format switch, so the
     * next picker click is let through.
     */
    private static final String Click_Cache = "clickCache";

    @Override
    public void initialize() {
        super.initialize();
        // Both pickers get this listener, but beforeF7Select acts only on the format field.
        BasedataEdit nameFormatEdit = this.getControl(NAME_FORMAT);
        nameFormatEdit.addBeforeF7SelectListener(this);
        BasedataEdit countryEdit = this.getControl(COUNTRY);
        countryEdit.addBeforeF7SelectListener(this);
    }

    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // Any exception here, such as a cleared country giving a null new value, is logged and
        // swallowed, so the form keeps its current state.
        try {
            // 获取当前变更的字段标识
            String name = propertyChangedArgs.getProperty().getName();
            if (NAME_FORMAT.equals(name)) {
                // 切换格式
                showNameFieldPage(propertyChangedArgs.getChangeSet()[0].getNewValue());
            }

            if (COUNTRY.equals(name)) {
                // 切换国家
                DynamicObject newCountry =(DynamicObject) propertyChangedArgs.getChangeSet()[0].getNewValue();
                Long countryId = (Long)newCountry.getPkValue();
                // The format is set through the model, which can raise a change for the format
                // field and so reach the branch above and reload the embedded page.
                getModel().setValue(NAME_FORMAT, NameUtil.getCountryDefaultNameStyleId(countryId));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Accepts either a DynamicObject, when called from a model change, or a bare id, when called
     * with a value taken from valueMap; a null format shows nothing.
     */
    private void showNameFieldPage(Object nameFormat) {
        if (nameFormat != null) {
            Object pkvalue = null;
            if (nameFormat instanceof DynamicObject) {
                DynamicObject configFormat = (DynamicObject) nameFormat;
                nameFormat =  configFormat.getPkValue();
                pkvalue = configFormat.getDynamicObject(NAME_CONFIG).getPkValue();
            } else {
                // A bare id has to be loaded as a format record to find its linked name config.
                DynamicObject dynamicObject = BusinessDataReader.loadSingle(nameFormat, EntityMetadataCache.getDataEntityType(CTS_NAME_CONFIG_FORMAT));
                pkvalue = dynamicObject.getDynamicObject(NAME_CONFIG).getPkValue();
            }

            List<NameConfigStruct> nameConfigStructs = NameUtil.getNameStyleConfig((Long) pkvalue, null);

            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            // The caller's valueMap is passed on so the child form can prefill its fields.
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

            formShowParameter.setCustomParam("type", 0);
            formShowParameter.setCustomParam("valueMap", params.get("valueMap"));
            formShowParameter.setCustomParam("params", nameConfigStructs);
            // The child receives the format's primary key, not the record.
            formShowParameter.setCustomParam("nameconfigformatid", nameFormat);

            formShowParameter.getOpenStyle().setTargetKey("flexpanelap1");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setFormId("cts_name_mobile_view");
            // The "close" callback makes closedCallBack run when the embedded child form closes.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> valueMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("valueMap");
        if(valueMap == null){
            valueMap = new HashMap<>();
        }
        // setDefaultValue must run first: it writes any default format back into valueMap, which
        // the next line reads.
        setDefaultValue(valueMap);
        showNameFieldPage(valueMap.get(NAME_FORMAT));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The child returns a map of field key to trimmed text; null or empty means nothing was
        // saved, and this page still closes below.
        Map<String, Object> map = (Map)closedCallBackEvent.getReturnData();
        if (map != null && !map.isEmpty()) {
            Map<String, String> i18nMap = new HashMap<>();
            Map<String, Object> returnMap = new HashMap<>();
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            Map<String, String> keyMap = (Map<String, String>)params.get("keyMap");
            DynamicObject nameFormat =(DynamicObject) this.getModel().getValue(NAME_FORMAT);
            // The current format and country keys are added so they pass through keyMap along with
            // the name fields.
            map.put(NAME_FORMAT, nameFormat.getPkValue());
            DynamicObject country =(DynamicObject) this.getModel().getValue(COUNTRY);
            map.put(COUNTRY, country.getPkValue());
            // Keys missing from keyMap are dropped. For example, map {firstname: "Ann",
            // ns_country: 7} with keyMap {firstname: "fn"} gives returnMap {fn: "Ann"} and i18nMap
            // {firstname: "Ann"}; null values are returned but not formatted.
            map.forEach((k,v)->{
                String returnKey = keyMap.get(k);
                if (StringUtils.isNotEmpty(returnKey)) {
                    returnMap.put(returnKey, v);
                    if (v!=null) {
                        i18nMap.put(k,v.toString());
                    }
                }
            });
            if(!i18nMap.isEmpty()) {
                String fullName = NameUtil.getNameFormatStr((Long)nameFormat.getPkValue(), i18nMap);
                // The full name is added under the caller's "key" parameter only when formatting
                // produced text.
                if(StringUtils.isNotEmpty(fullName)) {
                    returnMap.put((String)params.get("key"), fullName);
                }
            }
            this.getView().returnDataToParent(returnMap);
        }
        this.getView().close();
    }

    public void confirmCallBack(MessageBoxClosedEvent evt){
        // On Yes, the flag is set and the picker is clicked again, so the second beforeF7Select
        // passes handleNameFormatClick without a new prompt.
        if(F7_CALLBACK_ID.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.getPageCache().put(Click_Cache, "f7Select");
            ((BasedataEdit) this.getControl(NAME_FORMAT)).click();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (NAME_FORMAT.equals(evt.getProperty().getName())) {
            String name = evt.getProperty().getName();
            String sourceMethod = evt.getSourceMethod();
            if (NAME_FORMAT.equals(name)) {
                Object nameFormat = this.getModel().getValue(NAME_FORMAT);
                handleNameFormatClick(nameFormat, sourceMethod, evt);
                DynamicObject country =(DynamicObject)this.getModel().getValue(COUNTRY);
                List<QFilter> filters = evt.getCustomQFilters();
                // The format list depends on the country, so without one the picker is cancelled
                // with a tip.
                if (country == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择国家/地区。", "NameDynamicPagePlugin_1", "bos-address-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Restricts the picker to the format ids allowed for the chosen country.
                Set<Long> configFormatIds = NameUtil.getCountryNameTextStyles((Long)country.getPkValue());
                QFilter qFilter = new QFilter("id", "in", configFormatIds);
                filters.add(qFilter);
            }
        }
    }


    /**
     * Only a click on an already set format is checked. The first click finds no flag, cancels the
     * picker and asks for confirmation; the click repeated by confirmCallBack finds the flag and
     * proceeds. The flag is removed either way, so every later click asks again.
     */
    private void handleNameFormatClick(Object nameFormat, String sourceMethod, BeforeF7SelectEvent evt){
        if (nameFormat != null && "click".equals(sourceMethod)) {
            String value = this.getPageCache().get(Click_Cache);
            if (value == null) {
                evt.setCancel(true);
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(F7_CALLBACK_ID, this);
                this.getView().showConfirm(ResManager.loadKDString("切换格式可能清除部分字段信息，是否确认？", "NameDynamicPagePlugin_2", "bos-address-formplugin", new Object[0]), MessageBoxOptions.YesNo, callBackListener);
            }
            this.getPageCache().remove(Click_Cache);
        }
    }

    /**
     * The country comes from valueMap, otherwise from the public parameter "defaultcountry",
     * otherwise from the fixed id. A default is set only when that country exists and its enable
     * is "1". The format falls back to the country's default style, if a country is set. Defaults
     * are written back to valueMap as strings.
     */
    private void setDefaultValue(Map<String, Object> valueMap) {
        Object country = valueMap.get(COUNTRY);
        if(StringUtils.isBlank(country)) {
            long countryId = 1000001L;
            // The public parameter, when present, is read as a map whose "id" is parsed to a long.
            Object defaultcountry = SystemParamServiceHelper.loadPublicParameterFromCache("defaultcountry");
            if (defaultcountry != null) {
                Map<String, Object> map = (Map<String, Object>) defaultcountry;
                countryId = Long.parseLong(map.get("id").toString());
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(countryId, "bd_country");
            // The record is read from cache by id; a missing or disabled country leaves the field
            // empty.
            if (dynamicObject != null && "1".equals(dynamicObject.getString("enable"))) {
                this.getModel().setValue(COUNTRY, countryId);
                valueMap.put(COUNTRY, Long.toString(countryId));
            }
        }else{
            // A preset country is set as given, without the enable check.
            this.getModel().setValue(COUNTRY, country);
        }

        Object nameStyle = valueMap.get(NAME_FORMAT);
        if(StringUtils.isBlank(nameStyle)) {
            // Reads the country back from the model, so it is the one just set above. With no
            // usable default country none is set, and the format waits for a picked country.
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(COUNTRY);
            if (dynamicObject != null) {
                Long nameStyleId = NameUtil.getCountryDefaultNameStyleId((Long)dynamicObject.getPkValue());
                this.getModel().setValue(NAME_FORMAT, nameStyleId);
                valueMap.put(NAME_FORMAT,  String.valueOf(nameStyleId));
            }
        }else{
            this.getModel().setValue(NAME_FORMAT, nameStyle);
        }

    }
}
