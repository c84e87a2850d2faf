/*
 * Before an import saves its rows, replaces each address object in a row, whether on the header or
 * in entry rows, with the id of a newly committed address record. saveCheck works out which
 * address properties the import mapping selects, then passes each address object to
 * invokeInsertAddressApi. That method resolves the administrative division, country and address
 * format, either from the parent view's page cache or by lookups on number or name. It checks that
 * the country and format are linked, then commits the address through InteServiceHelper. The page
 * cache entry addressType decides whether lookups match on name or on number; the cache is reached
 * by reflecting on ImportContext's view field. A row is logged as failed and removed from the
 * caller's list if processing any of its addresses throws.
 */
package kd.bos.address.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.property.AddressProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.inte.api.address.AddressCommitResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;

public class BatchImportAddressHelper {
	private static final Log log = LogFactory.getLog(BatchImportAddressHelper.class);
	private static final String SUFFIX = "xlsx";
	private static final int FIRST_ROW_IDX = 0;
	private static final int FIRST_SHEET_IDX = 0;
	private static final int KEY_OF_ROW_IN_EXCEL_IDX = 2;
	private static final String ID = "id";
	private static final String IMPORTPROP = "importprop";
	private static final String ENABLE = "enable";
	private static final String NUMBER = "number";
	/**
	 * Keys that are resolved separately into country, format and division ids, so
	 * handleNotBaseDataFields leaves them out of the extra parameters sent on commit.
	 */
	private static final String[] ADDRESS_BASEDATA_FIELDS = {"countryid", "configid", "admindivisionid1", "admindivisionid2", "admindivisionid3", "admindivisionid4", "admindivisionid5", "admindivisionid6"};
	private static final String BD_COUNTRY = "bd_country";
	private static final String CTS_ADDRESSCONFIG = "cts_addressconfig";
	private static final String BD_ADMINDIVISION = "bd_admindivision";
	private static final String NAME = "name";
	private static final String ADDRESS_TYPE = "addressType";
	/**
	 * Mutates rowdatas in place: each processed address becomes {"importprop":"id","id":<new id>},
	 * and rows that fail are removed. The first row's mapping decides which fields are handled for
	 * every row. An empty list returns at once.
	 */
	public void saveCheck(List<ImportBillData> rowdatas, ImportLogger logger, ImportContext ctx, MainEntityType mainEntityType) {
		if(rowdatas.size() <= 0) return ;
		// 获取主单或子单上的所有地址类型控件的映射，名称完全一致
		ImportBillData importBillData = rowdatas.get(0);
		ImportEntityMapping entityMapping = importBillData.getEntityMapping();
		Set<String> billHeaderSelectedFields = entityMapping.getCols().keySet();

		// 主单上所有的地址类型控件字段
		Set<AddressProp> allAddressFields = mainEntityType.getAllFields().values()
				.stream()
				.filter(dataEntityProperty -> dataEntityProperty instanceof AddressProp)
				.map(dataEntityProperty -> (AddressProp) dataEntityProperty)
				.collect(Collectors.toSet());
		// Only properties whose parent is an entry are grouped here, keyed by entry name; header
		// properties go only through billHeaderAddressFieldKeys.
		Map<String, List<AddressProp>> entryKey2AddressFields = new HashMap<>();
		allAddressFields.forEach(addressProp -> {
			IDataEntityType parent = addressProp.getParent();
			if(parent instanceof EntryType) {
				entryKey2AddressFields.computeIfAbsent(parent.getName(), k -> new LinkedList<>());
				entryKey2AddressFields.get(parent.getName()).add(addressProp);
			}
		});

		// 主单上地址类型控件字段名称，已选的所有字段
		List<String> billHeaderAddressFieldKeys = allAddressFields.stream()
				.filter(addressProp -> billHeaderSelectedFields.contains(addressProp.getName()))
				.map(DynamicProperty::getName)
				.collect(Collectors.toList());

		// Entries missing from the import mapping are skipped. An entry that is mapped but has no
		// selected address column still gets an empty list, so nothing is processed for it.
		Map<String, List<String>> entryKey2AddressKeys = new LinkedHashMap<>();
		entryKey2AddressFields.forEach((entryKey, addressFields) -> {
			ImportEntityMapping entryMapping = entityMapping.getEntries().get(entryKey);
			if(entryMapping == null) return;
			List<String> addressKeys = new LinkedList<>();
			addressFields.forEach(addressProp -> {
				if(entryMapping.getCols().containsKey(addressProp.getName())) {
					addressKeys.add(addressProp.getName());
				}
			});
			entryKey2AddressKeys.put(entryKey, addressKeys);
		});


		// An explicit iterator is used so that iterator.remove() can drop a failed row during the
		// loop.
		for (Iterator<ImportBillData> iterator = rowdatas.iterator(); iterator.hasNext(); ) {
			ImportBillData importData = iterator.next();
			JSONObject currentRecord = importData.getData();
			try {
				// 主单上的待处理地址控件字段
				billHeaderAddressFieldKeys.forEach(key -> {
					if(currentRecord.getJSONObject(key) == null) return;
					// The null check above means a header address left out of a row is passed over
					// rather than treated as an error.
					AddressCommitResult addressCommitResult = invokeInsertAddressApi(currentRecord.getJSONObject(key), ctx, mainEntityType);
					if (addressCommitResult.getSuccess()) {
						Long id = addressCommitResult.getId();
						JSONObject jsonObject = new JSONObject();
						jsonObject.put(IMPORTPROP, ID);
						jsonObject.put(ID, id);
						currentRecord.put(key, jsonObject);
					} else {
						// The exception is caught below, so the service's error message becomes
						// the failure text for the whole row.
						throw new RuntimeException(addressCommitResult.getErrorMsg().toString());
					}
				});

				// 分录上的待处理地址控件字段
				entryKey2AddressKeys.forEach((entryKey, addressKeys) -> {
					JSONArray entryDataRows = currentRecord.getJSONArray(entryKey);
					// A row with no data for this entry is skipped; each entry row's JSONObject is
					// rewritten in place.
					if(entryDataRows == null) return;
					entryDataRows.forEach(row -> {
						JSONObject rowJsonObject = (JSONObject) row;
						addressKeys.forEach(addressKey -> {
							JSONObject address = rowJsonObject.getJSONObject(addressKey);
							if(address == null) return;
							AddressCommitResult addressCommitResult = invokeInsertAddressApi(address, ctx, mainEntityType);
							if (addressCommitResult.getSuccess()) {
								Long id = addressCommitResult.getId();
								JSONObject jsonObject = new JSONObject();
								jsonObject.put(IMPORTPROP, ID);
								jsonObject.put(ID, id);
								rowJsonObject.put(addressKey, jsonObject);
							} else {
								throw new RuntimeException(addressCommitResult.getErrorMsg().toString());
							}
						});
					});
				});
			} catch (Exception e) {
				// The row's start index ties the logged message to its place in the import file.
				logger.fail().log(importData.getStartIndex(), e.getMessage());
				iterator.remove();
			}
		}
	}

	/**
	 * Resolves the division first, because its country can stand in for a missing country. Country
	 * and format ids then come from the page cache if both are set there, and otherwise from the
	 * address data.
	 */
	private AddressCommitResult invokeInsertAddressApi(JSONObject address, ImportContext ctx, MainEntityType mainEntityType) {
		// 地址格式判断
		DynamicObject adminDivision = handleAdminDivision(address, ctx);
		// 0L marks "not chosen". Both page-cache values must be non-empty before they replace
		// these, and when they do, the data-based lookups below are skipped.
		Long countryId = 0L;
		Long configId = 0L;
		IPageCache pageCache = getPageCache(ctx);
		if(pageCache != null) {
			String pageCacheCountryId = pageCache.get("countryid");
			String pageCacheConfigId = pageCache.get("configid");
			if(!StringUtils.isEmpty(pageCacheCountryId) && !StringUtils.isEmpty(pageCacheConfigId)) {
				countryId = Long.parseLong(pageCacheCountryId);
				configId = Long.parseLong(pageCacheConfigId);
			}
		}
		// 如果国家和格式两个字段都设置为默认值（都不选择）
		if(countryId == 0L && configId == 0L) {
			if (address.containsKey("countryid") && !StringUtils.isEmpty(address.getString("countryid"))) {
				DynamicObject country = loadDynamicObjectByNumberOrName(BD_COUNTRY, address.get("countryid"), ctx, ID);
				if(country == null) {
					throw new RuntimeException(ResManager.loadKDString("国家或地区找不到。", "BatchImportAddressHelper_1", "bos-address-formplugin", new Object[0]));
				}
				countryId = (Long) country.getPkValue();
			} else {
				if (adminDivision == null) {
					throw new RuntimeException(ResManager.loadKDString("国家/地区不能为空。", "BatchImportAddressHelper_0", "bos-address-formplugin", new Object[0]));
				}
				// For example, an address with no countryid but with a valid admindivisionid2
				// takes its country from that division's country reference.
				countryId = (Long) adminDivision.getDynamicObject("country").getPkValue();
			}
			if (address.containsKey("configid") && !StringUtils.isEmpty(address.getString("configid"))) {
				DynamicObject configIdDy = loadDynamicObjectByNumberOrName(CTS_ADDRESSCONFIG, address.get("configid"), ctx, ID);
				if(configIdDy == null) {
					throw new RuntimeException(ResManager.loadKDString("地址格式找不到。", "BatchImportAddressHelper_3", "bos-address-formplugin", new Object[0]));
				}
				configId = (Long) configIdDy.getPkValue();
			} else {
				// Falls back to the country's default format; getDefaultFormatId returns null when
				// no default format is linked to that country.
				configId = getDefaultFormatId(countryId);
				if(configId == null) {
					throw new RuntimeException(ResManager.loadKDString("地址格式不能为空。", "BatchImportAddressHelper_2", "bos-address-formplugin", new Object[0]));
				}
			}
		}

		// This check also applies to ids taken from the page cache. The detailed message, which
		// names both raw values, is used only when the data supplied both countryid and configid.
		if(!countryAddrConfigMatch(countryId, configId)) {
			if(StringUtils.isNotEmpty(address.getString("countryid")) && StringUtils.isNotEmpty(address.getString("configid"))) {
				throw new RuntimeException(String.format(ResManager.loadKDString("%1$s未配置该%2$s，请修改数据或修改地址格式配置。", "BatchImportAddressHelper_4", "bos-address-formplugin", new Object[0]), address.getString("configid"), address.getString("countryid")));
			}
			throw new RuntimeException(ResManager.loadKDString("地址格式与国家或地区不匹配，请修改数据或修改地址格式配置。", "BatchImportAddressHelper_5", "bos-address-formplugin", new Object[0]));
		}

		Map<String, Object> params = new HashMap<>();
		params.put("country", countryId);
		params.put("addressConfigId", configId);
		params.put("fromForm", mainEntityType.getName());
		if (adminDivision != null) {
			params.put("admindivision", adminDivision.getPkValue());
		}
		// 追加其他非基础资料字段
		params.putAll(handleNotBaseDataFields(address));
		return InteServiceHelper.commitAddressInfo(params);
	}

	/**
	 * True when at least one t_cts_addrconfigcountry row links format id fid to country id
	 * fbasedataid. The loop drains the result set, but only whether any row existed matters.
	 */
	private boolean countryAddrConfigMatch(Long countryId, Long configId) {
		return DB.query(DBRoute.base, "select fid,fbasedataid,fpkid from t_cts_addrconfigcountry where fid = ? and fbasedataid = ?", new Object[]{configId, countryId}, rs -> {
			Boolean countryMatch = Boolean.FALSE;
			while(rs.next()) {
				countryMatch = Boolean.TRUE;
			}
			return countryMatch;
		});
	}

	/**
	 * With addressType "name", matches enabled records by name and throws when more than one
	 * matches, choosing the message by entity number. Otherwise it loads a single enabled record
	 * by number, selecting only id.
	 */
	private DynamicObject loadDynamicObjectByNumberOrName(String entityNumber, Object val, ImportContext ctx, String selectProperties) {
		if (NAME.equals(getPageCache(ctx).get(ADDRESS_TYPE))) {
			Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityNumber, selectProperties
					, new QFilter(NAME, "=", val).and(ENABLE, "=", Boolean.TRUE).toArray());
			if (dynamicObjectMap.size() == 0) {
				return null;
			} else if (dynamicObjectMap.size() == 1) {
				return (DynamicObject) dynamicObjectMap.values().toArray()[0];
			} else {
				if (BD_COUNTRY.equals(entityNumber)) {
					throw new RuntimeException(ResManager.loadKDString("找到多个同名国家或地区。", "BatchImportAddressHelper_6", "bos-address-formplugin", new Object[0]));
				}
				if (BD_ADMINDIVISION.equals(entityNumber)) {
					throw new RuntimeException(ResManager.loadKDString("找到多个同名行政区划。", "BatchImportAddressHelper_7", "bos-address-formplugin", new Object[0]));
				}
				if (CTS_ADDRESSCONFIG.equals(entityNumber)) {
					throw new RuntimeException(ResManager.loadKDString("找到多个同名地址格式。", "BatchImportAddressHelper_8", "bos-address-formplugin", new Object[0]));
				}
				throw new RuntimeException(String.format(ResManager.loadKDString("找到多个同名%s。", "BatchImportAddressHelper_9", "bos-address-formplugin", new Object[0]), entityNumber));
			}
		} else {
			return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, ID
					, new QFilter(NUMBER, "=", val).and(ENABLE, "=", Boolean.TRUE).toArray());
		}
	}

	/**
	 * Same lookup as loadDynamicObjectByNumberOrName, except that several records with the same
	 * name are narrowed by their parent chain. For example, with valList [A, B], a candidate whose
	 * chain names are [A, B] is kept. The result is null if none survive, and an error is thrown
	 * if more than one does.
	 */
	private DynamicObject loadAdminDivisionByNumberOrName(String entityNumber, Object val, List<String> valList, ImportContext ctx, String selectProperties) {
		if (NAME.equals(getPageCache(ctx).get(ADDRESS_TYPE))) {
			Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityNumber, selectProperties
					, new QFilter(NAME, "=", val).and(ENABLE, "=", Boolean.TRUE).toArray());
			if (dynamicObjectMap.size() == 0) {
				return null;
			} else if (dynamicObjectMap.size() == 1) {
				return (DynamicObject) dynamicObjectMap.values().toArray()[0];
			} else {
				List<DynamicObject> matchDyList = filterMatchAdmindivision(dynamicObjectMap.values(), valList);
				if(matchDyList.size() == 0) {
					return null;
				} else if(matchDyList.size() == 1) {
					return matchDyList.get(0);
				} else {
					throw new RuntimeException(ResManager.loadKDString("找到多个同名行政区划。", "BatchImportAddressHelper_7", "bos-address-formplugin", new Object[0]));
				}
			}
		} else {
			return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectProperties
					, new QFilter(NUMBER, "=", val).and(ENABLE, "=", Boolean.TRUE).toArray());
		}
	}

	private List<DynamicObject> filterMatchAdmindivision(Collection<DynamicObject> dyList, List<String> valList) {
		return dyList.stream().filter(dy -> {
			List<Object> nameList = getParentNameList(dy);
			return nameList.containsAll(valList);
		}).collect(Collectors.toList());
	}

	private List<Object> getParentNameList(DynamicObject dy) {
		// Each dot-separated segment of longnumber is looked up as a division number and mapped to
		// its name. A segment with no record becomes "", which simply fails to match any given
		// value.
		String[] longNumber = dy.getString("longnumber").split("\\.");
		return Arrays.stream(longNumber).map(num -> {
			DynamicObject adminDivisionDy = BusinessDataServiceHelper.loadSingleFromCache(BD_ADMINDIVISION, new QFilter[]{new QFilter(NUMBER, "=", num)});
			if(adminDivisionDy == null) return "";
			return adminDivisionDy.getString(NAME);
		}).collect(Collectors.toList());
	}

	private IPageCache getPageCache(ImportContext ctx) {
		// The view is read reflectively from ImportContext's view field. The parent view's page
		// cache supplies countryid, configid and addressType.
		IFormView view = (IFormView) readInstanceField(ImportContext.class.getName(), ctx, "view");
		return view.getParentView().getPageCache();
	}

	/**
	 * Logs the reflection error and returns null when the class, the field or access is
	 * unavailable.
	 */
	private Object readInstanceField(String className, Object instance, String name) {
		try {
			Class clazz = Class.forName(className);
			Field field = clazz.getDeclaredField(name);
			ReflectionUtils.makeAccessible(field);
			return field.get(instance);
		} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Joins formats to their linked countries and keeps those flagged fisdefault = '1'. The first
	 * row's id wins if there are several, and null means there are none.
	 */
	private Long getDefaultFormatId(long countryId) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT m.fid id");
		sql.append(" FROM t_cts_addressconfig m");
		sql.append(" LEFT JOIN t_cts_addrconfigcountry n");
		sql.append(" ON m.fid = n.fid");
		sql.append(" WHERE n.fbasedataid = ? and m.fisdefault = '1'");
		return DB.query(DBRoute.basedata, sql.toString(), new Object[]{countryId}, rs -> {
			if(rs.next()) {
				return rs.getLong("id");
			}
			return null;
		});
	}

	/**
	 * Collects keys containing "admindivision" whose values are non-empty. The largest key in
	 * string order is taken as the most specific level; for example, admindivisionid1 to
	 * admindivisionid3 give admindivisionid3. The values of all these keys, in key order, form the
	 * chain used to disambiguate names.
	 */
	private DynamicObject handleAdminDivision(JSONObject address, ImportContext ctx) {
		//填写行政区划字段名前缀
		String adminDivisionFieldPart = "admindivision";
		List<String> adminDivisionKeyList =  address.entrySet().stream().filter(item -> item.getKey().contains(adminDivisionFieldPart) && StringUtils.isNotEmpty(item.getValue().toString()))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
		String lastAdminDivision = adminDivisionKeyList.stream().max(Comparator.naturalOrder()).orElse("");
		String lastAdminDivisionInfo = address.getString(lastAdminDivision);
		List<String> adminDivisionInfoList = adminDivisionKeyList.stream()
				.sorted(Comparator.naturalOrder())
				.map(address::getString)
				.collect(Collectors.toList());
		DynamicObject admindivision = loadAdminDivisionByNumberOrName(BD_ADMINDIVISION, lastAdminDivisionInfo, adminDivisionInfoList, ctx, "id,country,longnumber");
		// "Not found" is raised only when some division key was filled in; otherwise the lookup
		// result is returned as is, and callers treat null as having no division.
		if(StringUtils.isNotEmpty(lastAdminDivision) && admindivision == null) {
			throw new RuntimeException(ResManager.loadKDString("行政区划不存在。", "BatchImportAddressHelper_10", "bos-address-formplugin", new Object[0]));
		}
		return admindivision;
	}

	/**
	 * Copies every entry except the base-data keys, the importprop key itself and the key named by
	 * importprop's value. For example, with importprop "number", a "number" entry is left out.
	 */
	private Map<String, Object> handleNotBaseDataFields(JSONObject address) {
		Map<String, Object> otherFieldMap = new HashMap<>();
		address.forEach((key,val) -> {
			if(Arrays.stream(ADDRESS_BASEDATA_FIELDS).noneMatch(item -> item.equals(key))
					&& !IMPORTPROP.equals(key)
					&& !address.getString(IMPORTPROP).equals(key)) {
				otherFieldMap.put(key, val);
			}
		});
		return otherFieldMap;
	}
}
