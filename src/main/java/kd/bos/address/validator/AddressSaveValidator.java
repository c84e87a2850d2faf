/*
 * Checks address records before they are saved, in two stages for each entity. checkBaseInfo
 * requires a country, an address format and a source form, and it range-checks longitude and
 * latitude. Only when all of those pass does it query whether the format is linked to the country.
 * checkAddressConfigParams then loads the referenced format and tests each address field against
 * that format's show and required flags and against a static length table. Each stage returns
 * messages keyed by field; a non-empty result becomes one joined error on the entity, and the
 * later stage is skipped.
 */
package kd.bos.address.validator;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 地址信息保存时校验
 */
public class AddressSaveValidator extends AbstractValidator {

	/**
	 * 基本信息
	 */
	private static final String ENTRY_ENTITY = "entryentity";  
	private static final String START_DATE = "startdate";  
	private static final String END_DATE = "enddate";  
	private static final String LEVEL = "level";  
	private static final String PARENT = "parent";  
	private static final String NAME = "name";  
	private static final String MASTERID = "masterid";  
	private static final String ENABLE = "enable";  
	private static final String IS_CONTAIN_ADMIN = "iscontainadmin";  
    private static final String IS_DEFAULT = "isdefault";   
    private static final String ADMINLEVEL = "adminlevel";        
	/**
	 * 打印
	 */  
	private static final String TYPE = "type";            
	private static final String COLUMNNAME = "columnname";  
	private static final String DESCRIPTION = "description";  
	private static final String CREATOR_ID = "creatorid";  
	private static final String CREATE_TIME = "createtime";  
	private static final String FORMAT_REPLACE_ATTR = "formatreplaceattr";  
	private static final String FORMAT_PRECONFIG_ID = "formatpreconfigid"; 
	/**
	 * 结构实体
	 */
	private static final String STRUCT_ISSHOW = "structisshow";  
	private static final String FORMATPREFIX = "formatprefix";  
	private static final String FORMATSUFFIX = "formatsuffix";  
	private static final String CONTAINBLANK = "containblank";  
	private static final String FORMATISINCLUDE = "formatisinclude";  
	private static final String FORMATISNEWLINE = "formatisnewline";                                                    
	private static final String STRUCT_ISREQUIRED = "structisrequired";
	/**
	 * 实体
	 */
	private static final String STRUCT_ENTRY_ENTITY = "structentryentity";
	private static final String FORMAT_ENTRY_ENTITY = "formatentryentity";
	private static final String STRUCT_PRECONFIGID = "structpreconfigid";
	/**
	 * FormId
	 */
	private static final String CTS_ADDRESS_CONFIG = "cts_addressconfig";
	private static final String CTS_ADDRESS_PRECONFIG = "cts_addresspreconfig";
	private static final String CTS_ADDRESS = "cts_address";
	private static final String BD_COUNTRY = "bd_country";
	
	private static final String NUMBER = "number";

	/**
	 * Fields checked against the address format, in this order. The error map is a HashMap, so the
	 * joined message does not necessarily keep this order.
	 */
	private static final List<String> fields = new ArrayList<String>(15);

	/**
	 * Maximum character length per field. Every entry of fields has a key here, so the length
	 * lookup in checkAddressConfigParams never unboxes a null for them; prefix, suffix and
	 * defineTag are listed but not read by this class.
	 */
	private static final Map<String,Long> fieldLength =new HashMap<String, Long>(16);

	private static final String LONGITUDE = "longitude";
	private static final String LATITUDE = "latitude";
	private static final String STREET1 = "street1";
	private static final String STREET2 = "street2";
	private static final String HOUSENUM = "housenum";
	private static final String HOUSENUM2 = "housenum2";
	private static final String BUILDING = "building";
	private static final String FLOOR = "floor";
	private static final String ROOMNUM = "roomnum";
	private static final String POBOX = "pobox";
	private static final String ADDRESS1 = "address1";
	private static final String ADDRESS2 = "address2";
	private static final String ADDRESS3 = "address3";
	private static final String ADDRESS4 = "address4";
	private static final String ADDRESS5 = "address5";
	private static final String POSTCODE1 = "postcode1";
	private static final String POSTCODE2 = "postcode2";
	private static final String POSTCODE3 = "postcode3";
	private static final String POSTCODEEXT = "postcodeext";
	private static final String DETAIL = "detail";
	private static final String PREFIX = "prefix";
	private static final String SUFFIX = "suffix";
	private static final String DEFINE_TAG = "defineTag";
	private static final String COUNTRY = "country";
	private static final String SOURCE = "source";
	private static final String CONFIG_ID = "configid";
	private static final String FROM_FORM = "fromForm";
	private static final String COUNTRY_ID = "countryid";
	private static final String ADMINDIVISION = "admindivision";
	private static final String ADMINDIVISION_ID = "admindivisionid";
	private static final String ADDRESS_CONFIG_ID = "addressConfigId";
	private static final String BD_ADMINDIVISION = "bd_admindivision";
	private static final String ID = "id";
	private static final String BOS_ADDRESS_FORMPLUGIN = "bos-address-formplugin";

	static{
		fields.add(STREET1);
		fields.add(STREET2);
		fields.add(HOUSENUM);
		fields.add(HOUSENUM2);
		fields.add(BUILDING);
		fields.add(FLOOR);
		fields.add(ROOMNUM);
		fields.add(POSTCODE1);
		fields.add(POSTCODE2);
		fields.add(POSTCODE3);
		fields.add(POSTCODEEXT);
		fields.add(POBOX);
		fields.add(ADDRESS1);
		fields.add(ADDRESS2);
		fields.add(ADDRESS3);
		fields.add(ADDRESS4);
		fields.add(ADDRESS5);
		fields.add(DETAIL);
		fields.add(LATITUDE);
		fields.add(LONGITUDE);

		fieldLength.put(ADDRESS1, 255L);
		fieldLength.put(ADDRESS2, 255L);
		fieldLength.put(ADDRESS3, 255L);
		fieldLength.put(ADDRESS4, 255L);
		fieldLength.put(ADDRESS5, 255L);
		fieldLength.put(POBOX, 30L);
		fieldLength.put(STREET1, 50L);
		fieldLength.put(STREET2, 50L);
		fieldLength.put(HOUSENUM, 50L);
		fieldLength.put(HOUSENUM2, 50L);
		fieldLength.put(BUILDING, 30L);
		fieldLength.put(ROOMNUM, 30L);
		fieldLength.put(FLOOR, 10L);
		fieldLength.put(POSTCODE1, 10L);
		fieldLength.put(POSTCODE2, 10L);
		fieldLength.put(POSTCODE3, 10L);
		fieldLength.put(POSTCODEEXT, 10L);
		fieldLength.put(PREFIX, 30L);
		fieldLength.put(SUFFIX, 30L);
		fieldLength.put(DETAIL, 500L);
		fieldLength.put(DEFINE_TAG, 50L);
		fieldLength.put(LATITUDE, 50L);
		fieldLength.put(LONGITUDE, 50L);
	}

	@Override
	public void validate() {
		// dataEntities is the batch supplied by AbstractValidator; each entity gets at most one
		// error message, from whichever stage fails first.
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject dynamicObject = extend.getDataEntity();
			// 基础数据校验
			Map<String, String> errorMap = checkBaseInfo(dynamicObject);
			// A failing entity moves on to the next one, so every entity in the batch is checked.
			// An empty map here also guarantees that the address format is set, which the format
			// check below relies on.
			if (errorMap.size() > 0) {
				addErrorMessage(errorMap, extend);
				continue;
			}

			// 地址格式校验
			errorMap = checkAddressConfigParams(dynamicObject.getDynamicObject(CONFIG_ID).getPkValue().toString(),
					dynamicObject);
			if (errorMap.size() > 0) {
				addErrorMessage(errorMap, extend);
				continue;
			}
		}
	}

	/**
	 * Concatenates all messages with no separator into one error-level message. Each message ends
	 * in its own full stop, so they read as consecutive sentences.
	 */
	private void addErrorMessage(Map<String, String> errorMap, ExtendedDataEntity extend) {
		String errorMsg = Joiner.on("").join(errorMap.values());
		addMessage(extend, errorMsg, ErrorLevel.Error);
	}

	/**
	 * Returns messages keyed by field. The country-link query runs only when every earlier check
	 * passed, so an entity reports either basic errors or the mismatch error, never both.
	 */
	private Map<String, String> checkBaseInfo(DynamicObject dynamicObject) {
		Map<String, String> errorMsg = new HashMap<String, String>();
		DynamicObject country = dynamicObject.getDynamicObject(COUNTRY_ID);
		Object source = dynamicObject.get(SOURCE);
		DynamicObject addressConfig = dynamicObject.getDynamicObject(CONFIG_ID);
		// 国家
		if (country == null) {
			String msg = ResManager.loadKDString("国家/地区不能为空。", "AddressSaveValidator_0", BOS_ADDRESS_FORMPLUGIN);
			errorMsg.put(COUNTRY, msg);
		}

		// 地址格式
		if (addressConfig == null) {
			String msg = ResManager.loadKDString("地址格式不能为空。", "AddressSaveValidator_1", BOS_ADDRESS_FORMPLUGIN);
			errorMsg.put(ADDRESS_CONFIG_ID, msg);
		}

		// 地址来源表单
		if (source == null) {
			String msg = ResManager.loadKDString("地址来源表单不能为空。", "AddressSaveValidator_2", BOS_ADDRESS_FORMPLUGIN);
			errorMsg.put("formForm", msg);
		}

		Object longitude = dynamicObject.get(LONGITUDE);
		Object latitude = dynamicObject.get(LATITUDE);

		if (longitude != null) {
			// The value is parsed from its text; text that is not a number throws
			// NumberFormatException out of validate instead of adding a message.
			double lon = Double.parseDouble(longitude.toString());
			// Bounds are inclusive: -180 and 180 pass, 180.5 fails.
			if (lon < -180 || lon > 180) {
				String msg = ResManager.loadKDString("经度数值要介于-180至180。", "AddressSaveValidator_3", BOS_ADDRESS_FORMPLUGIN);
				errorMsg.put(LONGITUDE, msg);
			}
		}

		if (latitude != null) {
			double lat = Double.parseDouble(latitude.toString());

			// Bounds are inclusive: 90 passes, 90.01 or -91 fails.
			if (lat < -90 || lat > 90) {
				String msg = ResManager.loadKDString("纬度数值要介于-90至90。", "AddressSaveValidator_4", BOS_ADDRESS_FORMPLUGIN);
				errorMsg.put(LATITUDE, msg);
			}
		}
		if (errorMsg.size() > 0) {
			return errorMsg;
		} else {
			if (addressConfig != null && country != null) {
				String sql = "SELECT fid FROM t_cts_addrconfigcountry WHERE fid = ? AND fbasedataid = ? ";
				// The callback returns on the first row whose fid is positive. With no such row it
				// records the mismatch under the address format key, which is still empty at this
				// point; the Boolean result of the query is not used.
				DB.query(DBRoute.basedata, sql, new Object[] { addressConfig.getPkValue(), country.getPkValue() }, rs -> {
					while (rs.next()) {
						long fid = rs.getLong("fid");
						if (fid > 0) {
							return Boolean.TRUE;
						}
					}
					String msg = ResManager.loadResFormat("地址格式和国家或地区不对应。",
							"AddressSaveValidator_5", BOS_ADDRESS_FORMPLUGIN);
					errorMsg.put(ADDRESS_CONFIG_ID, msg);
					return Boolean.FALSE;
				});
			}
		}
		return errorMsg;
	}

	/**
	 * 地址格式校验
	 */
	private Map<String, String> checkAddressConfigParams(String addressConfigId, DynamicObject addressInfo) {
		// Loads the full format record by its id, because its structure entries hold a show flag
		// and a required flag for each preconfigured field.
		DynamicObject addressConfig = BusinessDataServiceHelper.loadSingle(addressConfigId, CTS_ADDRESS_CONFIG);
		DynamicObjectCollection structEntries = addressConfig.getDynamicObjectCollection(STRUCT_ENTRY_ENTITY);
		Map<String, Boolean> fieldShowMap = new HashMap<String, Boolean>(16);
		Map<String, Boolean> fieldRequiredMap = new HashMap<String, Boolean>(16);
		for (DynamicObject entry : structEntries) {
			Boolean structisshow = entry.getBoolean(STRUCT_ISSHOW);
			Boolean structisrequired = entry.getBoolean(STRUCT_ISREQUIRED);
			// The preconfigured field's number is used as the key matched against the names in
			// fields. Entries whose number is not in fields are never looked up, and if two
			// entries share a number the later one wins.
			String number = entry.getDynamicObject(STRUCT_PRECONFIGID).getString(NUMBER);
			fieldShowMap.put(number, structisshow);// 字段显示map
			fieldRequiredMap.put(number, structisrequired);// 字段必录map
		}
		Map<String, String> errorMsg = new HashMap<String, String>();
		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);
			Boolean show = fieldShowMap.get(field);
			Boolean require = fieldRequiredMap.get(field);
			Object value = addressInfo.get(field);
			// A field with no structure entry counts as hidden and optional, so any filled value
			// for it fails the must-be-empty branch below.
			show = show == null ? false : show;
			require = require == null ? false : require;
			// 显示且必录
			if (show && require && (value == null || StringUtils.isBlank(value.toString()))) {
				String msg = ResManager.loadResFormat("%s不能为空。", "AddressSaveValidator_6", BOS_ADDRESS_FORMPLUGIN,
						field);
				errorMsg.put(field, msg);
			} else if (!show
					&& (value != null && (!(value instanceof String) || StringUtils.isNotBlank(value.toString())))
					&& !LATITUDE.equals(field) && !LONGITUDE.equals(field)) {
				// 不显示可录
				String msg = ResManager.loadResFormat("%s需要为空。", "AddressSaveValidator_7", BOS_ADDRESS_FORMPLUGIN,
						field);
				errorMsg.put(field, msg);
			} else if (value != null) {
				// 超长
				int length = value.toString().length();
				// The comparison is by character count against the table. A 51-character street1
				// exceeds 50 and fails, and "12345678901" in floor (11 characters) exceeds 10.
				if (length > fieldLength.get(field)) {
					String msg = ResManager.loadResFormat("%s超长。", "AddressSaveValidator_8", BOS_ADDRESS_FORMPLUGIN,
							field);
					errorMsg.put(field, msg);
				}
			}
		}
		// An empty map means the entity passes the format stage.
		return errorMsg;
	}

}
