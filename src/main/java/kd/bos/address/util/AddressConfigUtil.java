/*
 * Helpers for the address format configuration form: validation, preview dialogs and locking of
 * fields in edit status. checkAddrConfigErrorInfo runs three checks: a unique number, one default
 * format per country, and at most 14 lines per country. It shows the first error found and returns
 * false. The preview helpers open modal forms, and the country-select step validates first and
 * hands the chosen country back through a close callback. controlAdminInEditStatus caches the
 * shown structure rows that controlEntryEntityInEditStatus later locks, so it must run first.
 */
package kd.bos.address.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.address.common.constant.CommonConstant;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 地址格式配置工具类
 */
public class AddressConfigUtil {
    private final static String NUMBER = "number";
    private final static String CTS_ADDRESSCONFIG = "cts_addressconfig";
    private final static String COUNTRY = "country";
    private final static String BD_COUNTRY = "bd_country";
    private final static String ADDRESS_INFO_PAGE = "address_info_page";
    private final static String IS_ADDRESS_CONFIG_PREVIEW = "is_address_config_preview";
    private final static String ADDRESS_CONFIG_PREVIEW_MODEL = "address_config_preview_model";
    private final static String SOURCE_ENTITY_ID = "sourceEntityId";
    /**
     * A single space, not an empty string, is sent as the source entity id when the view has none.
     */
    private final static String EMPTY = " ";
    private final static String COUNTRY_ID = "countryId";
    private final static String ADDR_CONFIG_ID = "addrConfigId";
    private static final String CTS_ADDR_FORMAT_PREVIEW = "cts_addr_format_preview";
    private static final String PREVIEW_FORMAT_STR = "preview_format_str";
    private static final String ADDRESS_NAME = "address_name";
    private static final String NAME = "name";
    private static final String FBASEDATA_ID = "fbasedataid";
    private static final String KEY = "key";
    private static final String CTS_ADDR_PVW_SEL_COUNTRY = "cts_addr_pvw_sel_country";
    private static final String SELECT_COUNTRY_LIST = "select_country_list";
    private static final String ID = "id";
    private static final String IS_CONTAIN_ADMIN = "iscontainadmin";
    private static final String STRUCT_ENTRY_ENTITY = "structentryentity";
    private static final String FORMAT_ENTRY_ENTITY = "formatentryentity";
    private static final String ADMIN_LEVEL = "adminlevel";
    private static final String STRUCT_IS_SHOW = "structisshow";
    private static final String STRUCT_PRECONFIG_ID = "structpreconfigid";
    private static final String FORMAT_IS_INCLUDE = "formatisinclude";
    private static final String FORMAT_PRECONFIG_ID = "formatpreconfigid";
    private static final String SELECTED_STRUCT_LIST = "selectedStructList";
    private static final String SELECTED_FORMAT_LIST = "selectedFormatList";
    private static final String SEQ = "seq";
    private static final String EDIT = "EDIT";
    private static final String IS_DEFAULT = "isdefault";
    private static final String FID = "fid";
    private static final String FNAME = "fname";


    /*
    when model has changed data value , manual call the method
     */
    public static Boolean checkAddrConfigErrorInfo(IFormView view, IDataModel model) {

        String errorInfo;
        // Checks run in this order and stop at the first failure, so the user sees one
        // notification at a time. Each helper returns null on success or a localized message.
        errorInfo = AddressConfigUtil.isUniqueNumber(model);

        if (errorInfo != null) {
            view.showErrorNotification(errorInfo);
            return Boolean.FALSE;
        }

        errorInfo = AddressConfigUtil.isUniqueDefaultFormat(view, model);
        if (errorInfo != null) {
            view.showErrorNotification(errorInfo);
            return Boolean.FALSE;
        }

        errorInfo = AddressConfigUtil.checkLineCount(view.getModel().getDataEntity(true));
        if (errorInfo != null) {
            view.showErrorNotification(errorInfo);
            return Boolean.FALSE;
        }

        return Boolean.TRUE;

    }

    /**
     * check the address format line count of countries
     */
    private static String checkLineCount(DynamicObject addrConfigDy) {

        // Collects the id of every country on the configuration and asks AddressUtil for each
        // country's line count. The first country over 14 produces the error, e.g. a count of 15
        // fills 15 into the message. An empty country list returns null.
        List<Long> countryIdList = new ArrayList<>();
        DynamicObjectCollection collection = addrConfigDy.getDynamicObjectCollection(COUNTRY);
        for (DynamicObject country : collection) {
            countryIdList.add(country.getLong("fbasedataid_id"));
        }


        for (Long countryId : countryIdList) {
            int count = AddressUtil.getLineCountByAddrConfig(addrConfigDy, countryId);
            if (count > 14) {
                String errorInfo = ResManager.loadKDString("单据格式最大行数为14行，现在已经%d行，请重新设计。",
                        "AddressConfigUtil_0", "bos-address-formplugin");

                return String.format(errorInfo, count);
            }
        }

        return null;
    }

    private static String isUniqueNumber(IDataModel model) {
        Object pkValue = model.getDataEntity().getPkValue();

        // Excludes this record by primary key so that re-saving an existing configuration does not
        // match itself. The empty select list is enough because only the existence of a match
        // matters.
        QFilter idQ = new QFilter(ID, "!=", pkValue);
        QFilter numberQ = new QFilter(NUMBER, "=", model.getValue(NUMBER));
        DynamicObject[] sameNumberConfigs = BusinessDataServiceHelper.load(CTS_ADDRESSCONFIG, "", new QFilter[]{numberQ, idQ});
        // A single other configuration with the same number fails the check.
        if (sameNumberConfigs != null && sameNumberConfigs.length > 0) {
            return ResManager.loadKDString("编码不允许重复", "AddressConfigUtil_1", "bos-address-formplugin");

        }
        return null;
    }


    private static String isUniqueDefaultFormat(IFormView view, IDataModel model) {
        Object pkValue = model.getDataEntity().getPkValue();

        DynamicObjectCollection countryColl = (DynamicObjectCollection)model.getValue(COUNTRY);

        Boolean isdefault = (Boolean)model.getValue(IS_DEFAULT);

        FormShowParameter formShowParameter = view.getFormShowParameter();

        OperationStatus status = formShowParameter.getStatus();

        int value = status.getValue();

        // Nothing is checked unless this record is marked as default and has a country.
        if (isdefault && !countryColl.isEmpty()) {
            // Filled from inside the query lambda, hence final and captured. It maps each clashing
            // country id to the localized name of the other default configuration that already
            // covers it.
            final Map<Long, String> countryConfig = new HashMap<>(16);

            StringBuilder builder = new StringBuilder();

            // Joins each default configuration with its name in the current locale and with its
            // countries. Only rows whose country is one of this record's countries are kept.
            builder.append(" SELECT config.fid,config.fisdefault,config_l.fname,configcountry.fbasedataid FROM t_cts_addressconfig config ");

            builder.append(" LEFT JOIN t_cts_addressconfig_l config_l ON config_l.fid = config.fid AND config_l.flocaleid = ? ");

            builder.append(" LEFT JOIN t_cts_addrconfigcountry configcountry ");

            builder.append(" ON config.fid = configcountry.fid ");

            builder.append(" LEFT JOIN t_bd_country country ");

            builder.append(" ON country.fid = configcountry.fbasedataid ");

            builder.append(" WHERE config.fisdefault = '1' AND configcountry.fbasedataid in( ");
            // Builds one placeholder per country, e.g. three countries give "in( ? ,? ,? )". The
            // list is non-empty here because of the guard above.
            int size = countryColl.size();
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    builder.append("? )");
                } else {
                    builder.append("? ,");
                }
            }
            // Slot 0 is the locale for the name join. Slots 1 to size hold the country primary
            // keys in the same order as the placeholders.
            Object[] params = new Object[1 + size];
            params[0] = Lang.get().getLocale().toString();
            for (int i = 1; i <= countryColl.size(); i++) {
                DynamicObject county = countryColl.get(i - 1).getDynamicObject(FBASEDATA_ID);
                params[i] = county.getPkValue();
            }


            // The lambda's return value is not used. The results are read from countryConfig after
            // the query.
            DB.query(DBRoute.basedata, builder.toString(), params, rs -> {
                while (rs.next()) {
                    String fid = rs.getString(FID);
                    String fname = rs.getString(FNAME);
                    long countryId = rs.getLong(FBASEDATA_ID);

                    // Status values 0 and 1 behave alike here. A row of this same record is
                    // skipped. Rows of other default records map their country id to their name.
                    // With no primary key nothing is collected.
                    boolean idEquals = pkValue != null && pkValue.toString().equals(fid);
                    if (0 == value && idEquals || 1 == value && idEquals) {
                        continue;
                    }

                    boolean idNotEquals = pkValue != null && !pkValue.toString().equals(fid);
                    if (0 == value && idNotEquals || 1 == value && idNotEquals) {
                        // If a country appears under several other default configurations, only
                        // the name from the last row read is kept.
                        countryConfig.put(countryId, fname);
                    }
                }
                return countryConfig;
            });

            // No clash found means the check passes.
            if (countryConfig.size() == 0) {
                return null;
            }

            Object[] countries = countryConfig.keySet().toArray();

            // The clashing countries are loaded by id only to get their display names for the
            // message.
            DynamicObject[] bd_coutries = BusinessDataServiceHelper.load(countries, EntityMetadataCache.getDataEntityType(BD_COUNTRY));
            StringBuilder tips = new StringBuilder();

            tips.append(ResManager.loadKDString("国家或地区只能指定唯一的默认值：",
                    "AddressConfigUtil_2", "bos-address-formplugin"));

            for (int i = 0; i < bd_coutries.length; i++) {

                // One entry per country names the country and the configuration already default
                // for it, and entries are joined with '、'. E.g. two clashes give the prefix, entry
                // one, '、', entry two. The primary key goes through its string to a Long so that
                // it matches the map's key type.
                tips.append(String.format(ResManager.loadKDString("“%1$s”已指定默认格式“%2$s”",
                        "AddressConfigUtil_3", "bos-address-formplugin"), bd_coutries[i].getLocaleString(NAME),
                        countryConfig.get(Long.valueOf(bd_coutries[i].getPkValue().toString()))));

                if (i != bd_coutries.length - 1) {
                    tips.append('、');
                }
            }
            return tips.toString();
        }
        return null;
    }


    /**
     * preview form excute on server
     */
    public static void addressConfigStructPreview(IFormView view, IDataModel model, String addrCountryId) {
        // Opens address_info_page as a modal in EDIT status with the country, a preview flag, the
        // name and the source entity id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ADDRESS_INFO_PAGE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(COUNTRY_ID, addrCountryId);
        // -1 is sent as the configuration id; the preview gets the configuration itself from the
        // serialized data entity below, so unsaved edits are shown.
        showParameter.setCustomParam(ADDR_CONFIG_ID, String.valueOf(-1));

        String entityId = view.getEntityId();
        if (!StringUtils.isBlank(entityId)) {
            showParameter.setCustomParam(SOURCE_ENTITY_ID, entityId);
        } else {
            showParameter.setCustomParam(SOURCE_ENTITY_ID, EMPTY);
        }

        showParameter.setCustomParam(ADDRESS_NAME, model.getDataEntity().getString(NAME));
        showParameter.setCustomParam(IS_ADDRESS_CONFIG_PREVIEW, Boolean.TRUE);
        //如果在新增或者修改状态时候点击预览，直接打开预览页面
        showParameter.setCustomParam(ADDRESS_CONFIG_PREVIEW_MODEL, SerializationUtils.serializeToBase64(model.getDataEntity(true)));
        showParameter.setStatus(OperationStatus.EDIT);
        view.showForm(showParameter);

    }

    public static void addressConfigFormatPreview(IFormView view, IDataModel model, String addrCountryId) {


        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(CTS_ADDR_FORMAT_PREVIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject addrConfigDy = model.getDataEntity(true);
        // The format string is built from the in-memory data entity, so unsaved changes appear.
        // addrCountryId must parse as a long, or Long.valueOf throws NumberFormatException.
        String previewFormatStr = AddressUtil.getPreviewFormatStr(addrConfigDy,Long.valueOf(addrCountryId));
        showParameter.setCustomParam(PREVIEW_FORMAT_STR, previewFormatStr);
        view.showForm(showParameter);
    }


    public static void addressConfigPreviewSelectCountry(IFormView view, IDataModel model, IFormPlugin plugin,
                                                         String actionId) {

        // Any validation error has already been shown by checkAddrConfigErrorInfo, so this only
        // stops without opening the picker.
        if (!AddressConfigUtil.checkAddrConfigErrorInfo(view, model)) {
            return;
        }
        DynamicObjectCollection countryColl = ((DynamicObjectCollection) model.getDataEntity().get(COUNTRY));

        // With no countries selected, no form opens.
        if (countryColl != null && !countryColl.isEmpty()) {
            List<Map<String, String>> countryList = new ArrayList<>();
            // Each country becomes a map of its name and its id as a string under "key", forming
            // the option list of the selection form.
            for (DynamicObject dy : countryColl) {
                DynamicObject countryDy = dy.getDynamicObject(FBASEDATA_ID);
                HashMap<String, String> map = new HashMap<>();
                map.put(NAME, countryDy.getString(NAME));
                map.put(KEY, countryDy.getString(ID));
                countryList.add(map);
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(CTS_ADDR_PVW_SEL_COUNTRY);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam(SELECT_COUNTRY_LIST, countryList);
            // The chosen country comes back to the plugin's close-callback handler, tagged with
            // actionId so the caller can tell which preview was requested.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));

            view.showForm(showParameter);
        }
    }


    /**
     * @param saveOpt true 是保存后调用的方法；false是除了保存外其他操作时调用的方法
     */
    public static void controlAdminInEditStatus(AbstractFormPlugin plugin, boolean saveOpt) {

        IDataModel model = plugin.getView().getModel();

        TextEdit numberEdit = (TextEdit) plugin.getControl(NUMBER);
        MulBasedataEdit countryEdit = (MulBasedataEdit) plugin.getControl(COUNTRY);
        // Number and country are locked every time, whatever the flag and saveOpt.
        numberEdit.setEnable(null, Boolean.FALSE, 0);
        countryEdit.setEnable(null, Boolean.FALSE, 0);

        //是否含行政级别
        boolean isContainAdmin = model.getDataEntity().getBoolean(IS_CONTAIN_ADMIN);

        FieldEdit isContainAdminFieldEdit = (FieldEdit) plugin.getControl(IS_CONTAIN_ADMIN);

        ComboEdit comboEdit = (ComboEdit) plugin.getControl(ADMIN_LEVEL);

        //判断行政级别字段是否需要控制值
        if (isContainAdmin) {
            // Once administrative levels are included, the flag can no longer be changed.
            isContainAdminFieldEdit.setEnable(null, Boolean.FALSE, 0);
            int minLevel = model.getDataEntity().getInt(ADMIN_LEVEL);

            //过滤掉MinLevel以上的级别
            if (minLevel <= 6) {
                List<ComboItem> itemList = new ArrayList<>(CommonConstant.ARRAYLIST_INITIAL_CAPACITY);
                for (int i = minLevel; i <= 6; i++) {
                    ComboItem item = new ComboItem(new LocaleString(String.valueOf(i)), String.valueOf(i));
                    itemList.add(item);
                }
                comboEdit.setComboItems(itemList);//设置行政级别过滤规则
            }

        } else {
            isContainAdminFieldEdit.setEnable(null, Boolean.TRUE, 0);
            // When the flag is off, any call other than the one after a save clears the level and
            // disables the field. After a save the level is left as it is.
            if (!saveOpt) {
                plugin.getView().getModel().setValue(ADMIN_LEVEL, null);
                plugin.getView().setEnable(Boolean.FALSE, ADMIN_LEVEL);
            }
        }

        DynamicObjectCollection structColl = (DynamicObjectCollection) model.getDataEntity().get(STRUCT_ENTRY_ENTITY);
        DynamicObjectCollection formatColl = (DynamicObjectCollection) model.getDataEntity().get(FORMAT_ENTRY_ENTITY);
        // Collects the pre-config id of each structure row marked shown.
        // controlEntryEntityInEditStatus later disables exactly these rows.
        List<Long> selectedStructList = new ArrayList<>();
        if (structColl != null && structColl.size() > 0) {
            for (DynamicObject dy : structColl) {
                if (dy.getBoolean(STRUCT_IS_SHOW)) {
                    Long configId = (Long) dy.getDynamicObject(STRUCT_PRECONFIG_ID).getPkValue();

                    selectedStructList.add(configId);
                }
            }
        }

        // Collects the pre-config id of each format row marked included, in the same way.
        List<Long> selectedFormatList = new ArrayList<>();
        if (formatColl != null && formatColl.size() > 0) {
            for (DynamicObject dy : formatColl) {
                if (dy.getBoolean(FORMAT_IS_INCLUDE)) {
                    Long configId = (Long) dy.getDynamicObject(FORMAT_PRECONFIG_ID).getPkValue();
                    selectedFormatList.add(configId);
                }
            }
        }

        // Both lists are stored in the page cache as Base64 strings so that later calls on the
        // same page can read them back.
        plugin.getPageCache().put(SELECTED_STRUCT_LIST, SerializationUtils.serializeToBase64(selectedStructList));
        plugin.getPageCache().put(SELECTED_FORMAT_LIST, SerializationUtils.serializeToBase64(selectedFormatList));

    }

    public static void controlEntryEntityInEditStatus(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();

        IFormView view = plugin.getView();
        String selectedStructListStr = plugin.getPageCache().get(SELECTED_STRUCT_LIST);
        // If controlAdminInEditStatus has not cached the list yet, nothing is locked.
        if (selectedStructListStr == null) {
            return;
        }
        List<Long> selectedStructList = (List)SerializationUtils.deSerializeFromBase64(selectedStructListStr);
        //控制地址单位组件是否需要锁定
        DynamicObjectCollection structColl = (DynamicObjectCollection)model.getDataEntity(true)
                .get(STRUCT_ENTRY_ENTITY);
        for (DynamicObject dy : structColl) {
            Long configId = (Long) dy.getDynamicObject(STRUCT_PRECONFIG_ID).getPkValue();
            if (selectedStructList.contains(configId)) {
                // Rows whose pre-config was in the cached list get their show checkbox disabled.
                // seq is 1-based, so seq 3 locks row index 2.
                view.setEnable(Boolean.FALSE, dy.getInt(SEQ) - 1, STRUCT_IS_SHOW);

            }
        }

    }


    public static boolean isEditStatus(AbstractFormPlugin plugin) {
        String status = AddressConfigUtil.getSatus(plugin);

        // True only when getSatus returns EDIT, which depends only on the isReferenced page-cache
        // flag.
        if (EDIT.equals(status)) {
            return true;
        }
        return false;

    }

    public static String getSatus(AbstractFormPlugin plugin) {
        String isReferenced = plugin.getPageCache().get("isReferenced");
        // Only the exact string "true" means EDIT. A missing flag (null) or any other value means
        // ADDNEW.
        if (!"true".equals(isReferenced)) {
            return "ADDNEW";
        } else {
            return EDIT;
        }
    }

}
