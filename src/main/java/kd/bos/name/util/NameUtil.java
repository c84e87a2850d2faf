/*
 * Builds, saves and looks up person names from name-format and name-structure configuration.
 * saveName copies a structure's shown fields from a form's data entity into a new cts_name record
 * and labels it with the string getFormatName concatenates from the format's entries.
 * getNameFormatStr exposes the same concatenation for a plain map. The remaining lookups decide
 * which formats a country may use or defaults to, falling back to the enabled global default
 * format, and list a structure's visible or required fields for building input forms.
 */
package kd.bos.name.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.name.entity.NameConfigStruct;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class NameUtil {

	private static final String CTS_NAME_CONFIG_FORMAT = "cts_nameconfigformat";

	/**
	 * 保存姓名
	 */
	public static Long saveName(AbstractFormPlugin plugin) {
		IFormView view = plugin.getView();

		// The custom param must hold a Long or the cast fails. Source and country come from the
		// parent view, so the current view must have been opened from another form.
		Long nameConfigFormatId = (Long) (view.getFormShowParameter().getCustomParam("nameconfigformatid"));
		// 姓名来源
		Object source = view.getParentView().getFormShowParameter().getCustomParams().get("source");
		// 姓名关联国家
		Object country = view.getParentView().getModel().getValue("country");

		DynamicObject configFormat = BusinessDataServiceHelper.loadSingle(nameConfigFormatId, CTS_NAME_CONFIG_FORMAT);
		// The format reaches its structure through nameconfig, and the structure's entries decide
		// which fields get copied.
		Long nameConfigStructId = (Long) (configFormat.getDynamicObject("nameconfig")).getPkValue();

		DynamicObject configStruct = BusinessDataServiceHelper.loadSingle(nameConfigStructId, "cts_nameconfigstruct");

		DynamicObjectCollection structColl = configStruct.getDynamicObjectCollection("entryentity");

		MainEntityType type = EntityMetadataCache.getDataEntityType("cts_name");

		DynamicObject dataEntity = plugin.getView().getModel().getDataEntity();
		DynamicObject nameSaveDy = new DynamicObject(type);

		// Only entries flagged isshow are copied, each under its preset field's number. The data
		// entity and cts_name must both expose properties with those keys.
		for (DynamicObject structItem : structColl) {
			if (structItem.getBoolean("isshow")) {
				String key = structItem.getDynamicObject("preconfigid").getString("number");
				nameSaveDy.set(key, dataEntity.get(key));
			}
		}

		// The format is loaded again by id inside getFormatName rather than reusing configFormat.
		String formatName = getFormatName(nameConfigFormatId, plugin.getView().getModel().getDataEntity());

		// The composed name is both number and name of the record; when no part is included it is
		// a single space.
		nameSaveDy.set("number", formatName);
		nameSaveDy.set("name", formatName);
		nameSaveDy.set("source", source);
		nameSaveDy.set("nameconfig", Long.valueOf(configFormat.getPkValue().toString()));
		nameSaveDy.set("country", country);
		DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[] { nameSaveDy });

		// The first saved object's primary key, converted through its string form, is returned as
		// the new name id.
		return Long.valueOf(save[0].getPkValue().toString());
	}

	/**
	 * Accepts a DynamicObject or a Map<String,String>. Any other type leaves every content null,
	 * so every entry is skipped.
	 */
	private static String getFormatName(Long configFormatId, Object dataEntity) {

		DynamicObject configFormat = BusinessDataServiceHelper.loadSingle(configFormatId, CTS_NAME_CONFIG_FORMAT);
		if (configFormat == null) {
			throw new RuntimeException("this name config format is not exist");
		}

		StringBuilder sb = new StringBuilder();
		// 拼接姓名
		DynamicObjectCollection formatColl = configFormat.getDynamicObjectCollection("entryentity");
		// Entries are joined in collection order. Each included, non-empty part adds prefix +
		// content + suffix, plus a space when isspacesplit is set. Example: "John" and "Smith",
		// both space-split, give "John Smith " with a trailing space that is never trimmed.
		for (DynamicObject formatItem : formatColl) {
			DynamicObject namePreField = formatItem.getDynamicObject("preconfigid");
			String content = null;
			if (dataEntity instanceof DynamicObject){
				content = ((DynamicObject) dataEntity).getString(namePreField.getString("number"));
			}else if(dataEntity instanceof Map){
				// The unchecked cast assumes string values; a non-string value throws
				// ClassCastException on assignment.
				content = ((Map<String, String>) dataEntity).get(namePreField.getString("number"));
			}

			boolean isInclude = formatItem.getBoolean("isinclude");
			// An entry with empty content is skipped whole, prefix, suffix and space included, so
			// a missing part leaves no stray separators.
			if (isInclude && StringUtils.isNotEmpty(content)) {
				String prefix = formatItem.getString("prefix");
				String suffix = formatItem.getString("suffix");
				boolean isSpaceSplit = formatItem.getBoolean("isspacesplit");

				sb.append(StringUtils.isNotEmpty(prefix) ? prefix : "");
				sb.append(content);
				sb.append(StringUtils.isNotEmpty(suffix) ? suffix : "");
				// 取不到数据时不能有勾选空格逻辑
				sb.append(isSpaceSplit ? " " : "");
			}
		}
		String formatStr = sb.toString();
		// An empty result becomes one space, so callers never get an empty string.
		if (StringUtils.isEmpty(formatStr)) {
			formatStr = " ";
		}
		return formatStr;
	}

	/**
	 * 获取拼装的姓名
	 *
	 * @param configFormatId 姓名格式ID
	 * @param dataEntity     存放要拼装姓名字段映射
	 */
	public static String getNameFormatStr(Long configFormatId, Map<String, String> dataEntity) {
		return getFormatName(configFormatId, dataEntity);
	}

	/**
	 * 取国家默认姓名格式，取不到时取全局默认
	 */
	@Deprecated
	public static Long getDefaultNameStyleId(Long countryId) throws Exception {

		// The enabled country-default format for this country is tried first; a null countryId
		// goes straight to the global default. Returns 0 when neither exists.
		QFilter enableFilter = new QFilter("enable", "=", "1");

		if (countryId != null) {
			QFilter countryFilter = new QFilter("country.fbasedataid", "=", countryId);
			QFilter defaultFilter = new QFilter("iscountrydefault", "=", "1");
			DynamicObject defaultNameFormat = BusinessDataServiceHelper.loadSingle(CTS_NAME_CONFIG_FORMAT, "id",
					new QFilter[] { countryFilter, defaultFilter, enableFilter });
			if (defaultNameFormat != null) {
				return Long.valueOf(defaultNameFormat.getPkValue().toString());
			}
		}
		return getGlobalDefaultNameStyleId(enableFilter);
	}

	/**
	 * 通过国家信息获取此国家可用姓名样式集合
	 */
	public static Set<Long> getCountryNameTextStyles(Long countryId) {
		String sql = "select fid from t_cts_nameconfigcountries where fcountry = " + countryId;

		Set<Long> ids = new HashSet<Long>(16);

		// Every format linked to the country is collected. The set absorbs a duplicate when the
		// global default is also linked.
		DB.query(DBRoute.basedata, sql, rs -> {
			while (rs.next()) {
				ids.add(rs.getLong("fid"));
			}
			return null;
		});
		QFilter enableFilter = new QFilter("enable", "=", "1");
		Long id = getGlobalDefaultNameStyleId(enableFilter);

		// 0 means no enabled global default, so it is not added.
		if (id != 0L) {
			ids.add(id);
		}

		return ids;
	}

	/**
	 * 通过国家获取国家默认姓名样式ID
	 */
	public static Long getCountryDefaultNameStyleId(Long countryId) {
		String sql = "select fid from t_cts_nameconfigcountries where fisdefault = '1' and fcountry = " + countryId;

		// When several default rows exist, the last row read wins. With none, the global default
		// id is returned, or 0 if there is none.
		return DB.query(DBRoute.basedata, sql, rs -> {
			Long id = null;
			while (rs.next()) {
				id = rs.getLong("fid");
			}
			if (id != null) {
				return id;
			} else {
				QFilter enableFilter = new QFilter("enable", "=", "1");
				return getGlobalDefaultNameStyleId(enableFilter);
			}
		});
	}

	/**
	 * 获取全局默认姓名样式
	 */
	public static Long getGlobalDefaultNameStyleId(QFilter enableFilter) {
		// Starting at 0 makes the method return 0, not null, when no enabled global default
		// exists. The caller's enable filter is combined with isglobaldefault.
		long nameStyleId = 0L;

		QFilter isGlobalDefaultFilter = new QFilter("isglobaldefault", "=", "1");
		DynamicObject globalDefaultFormat = BusinessDataServiceHelper.loadSingle(CTS_NAME_CONFIG_FORMAT, "id",
				new QFilter[] { isGlobalDefaultFilter, enableFilter });
		if (globalDefaultFormat != null) {
			nameStyleId = Long.parseLong(globalDefaultFormat.getPkValue().toString());
		}

		return Optional.of(nameStyleId).orElse(0L);
	}

	/**
	 * 获取姓名结构中显示的字段配置
	 */
	public static List<NameConfigStruct> getNameStyleConfig(Long nameConfigStructId,
			Map<String, String> defaultValueMap) {
		// Joins the shown structure entries, in fseq order, to their preset fields and to those
		// fields' names in the current locale. The inner join drops a field that has no name row
		// in that locale.
		List<NameConfigStruct> nameConfigStructList = new ArrayList<>();
		StringBuilder builder = new StringBuilder();
		builder.append(
				" SELECT namefieldL.fname,namefield.fnumber,fcustomlabel,ftype,fbdtype,fisrequired ");
		builder.append(" FROM t_cts_nameconfigstruct struct ");
		builder.append(" INNER JOIN t_cts_nameprefield namefield on struct.fpreconfigid = namefield.fid ");
		builder.append(
				" INNER JOIN t_cts_nameprefield_l namefieldL on namefield.fid = namefieldL.fid AND namefieldL.flocaleid = ? ");
		builder.append(" WHERE struct.fid = ? and struct.fisshow = '1' order by struct.fseq");

		// Parameters bind in order: the locale string for the join, then the structure id. The
		// list is filled inside the callback, which is why the outer reference is returned.
		DB.query(DBRoute.basedata, builder.toString(),
				new Object[] { Lang.get().getLocale().toString(), nameConfigStructId }, rs -> {
					while (rs.next()) {
						String number = rs.getString("fnumber");
						NameConfigStruct nameConfigStruct = new NameConfigStruct();

						// Defaults are looked up by field number. A null or empty map, or a
						// missing key, leaves the default null.
						if (defaultValueMap != null && !defaultValueMap.isEmpty()) {
							nameConfigStruct.setDefaultValue(defaultValueMap.get(number));
						}

						nameConfigStruct.setFieldKey(number);
						nameConfigStruct.setFieldName(rs.getString("fname"));
						// Type 1 marks a base-data field; its form id comes from fbdtype.
						nameConfigStruct.setBasedata(rs.getInt("ftype") == 1);
						nameConfigStruct.setFormId(rs.getString("fbdtype"));
						nameConfigStruct.setMustInput(rs.getBoolean("fisrequired"));

						nameConfigStruct.setCustomerTag(rs.getString("fcustomlabel"));

						// 岗位和下拉标题字段额外返回下拉项
						if (isComboField(number)) {
							// Each combo field runs a separate cts_title load for its row.
							nameConfigStruct.setComboValues(getComboItems(number));
						}

						nameConfigStructList.add(nameConfigStruct);
					}
					return nameConfigStructList;
				});

		return nameConfigStructList;
	}

	private static boolean isComboField(String key) {
		if ("title".equals(key) || "positionaltitle".equals(key)) {
			return true;
		}
		return false;
	}

	/**
	 * title selects cts_title type 0 and positionaltitle selects type 1. The names of all enabled
	 * matches are returned in load order.
	 */
	private static List<String> getComboItems(String key) {
		QFilter typeFilter = null;
		if (key.equals("title")) {
			typeFilter = new QFilter("type", "=", "0");
		} else if (key.equals("positionaltitle")) {
			typeFilter = new QFilter("type", "=", "1");
		}

		QFilter enableFilter = new QFilter("enable", "=", "1");

		DynamicObject[] titleArray = BusinessDataServiceHelper.load("cts_title", "id,name",
				new QFilter[] { typeFilter, enableFilter });

		List<String> nameList = new ArrayList<>(10);
		for (DynamicObject title : titleArray) {
			nameList.add(title.getString("name"));
		}
		return nameList;
	}

	/**
	 * An empty number or name adds no condition, so passing both empty matches any enabled
	 * country. Returns null when no country is found; otherwise returns the enabled format marked
	 * default for that country on entryentity1, else the enabled global default, which may itself
	 * be null. Every read goes through the cache.
	 */
	public static DynamicObject getCountryDefaultNameStyleId(String countryNumber, String countryName) {
		QFilter filter = new QFilter("enable", "=", "1");
		if (StringUtils.isNotEmpty(countryNumber)) {
			filter.and("number", "=", countryNumber);
		}
		if (StringUtils.isNotEmpty(countryName)) {
			filter.and("name", "=", countryName);
		}

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "id",
				filter.toArray());
		if (dynamicObject != null) {
			QFilter enableFilter = new QFilter("enable", "=", "1");
			QFilter defaultFilter = new QFilter("entryentity1.isdefault", "=", "1").and("entryentity1.country",
					"=", dynamicObject.getPkValue());
			QFilter qFilter = defaultFilter.and(enableFilter);
			DynamicObject nameFormat = BusinessDataServiceHelper.loadSingleFromCache(CTS_NAME_CONFIG_FORMAT,
					"id,number,name", qFilter.toArray());
			if (nameFormat == null) {
				QFilter isGlobalDefaultFilter = new QFilter("isglobaldefault", "=", "1").and(enableFilter);
				nameFormat = BusinessDataServiceHelper.loadSingleFromCache(CTS_NAME_CONFIG_FORMAT, "id,number,name",
						isGlobalDefaultFilter.toArray());
			}
			return nameFormat;
		}

		return null;
	}

	/**
	 * 判断该国家是否不可使用此样式，找不到可用样式时返回true
	 */
	public static boolean checkCountryNameStyle(String countryNumber, String styleNumber) {

		DynamicObject nameStyle = null;

		if (StringUtils.isNotEmpty(countryNumber) && StringUtils.isNotEmpty(styleNumber)) {

			QFilter filter = new QFilter("number", "=", countryNumber);
			filter.and("enable", "=", "1");

			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "id",
					filter.toArray());
			if (dynamicObject != null) {
				QFilter enableFilter = new QFilter("enable", "=", "1").and("number", "=", styleNumber);
				QFilter defaultFilter = new QFilter("entryentity1.country", "=", dynamicObject.getPkValue());
				QFilter isGlobalDefaultFilter = new QFilter("isglobaldefault", "=", "1");
				// Enabled and number matches, and either linked to this country or the global
				// default.
				QFilter qFilter = enableFilter.and(defaultFilter.or(isGlobalDefaultFilter));
				nameStyle = BusinessDataServiceHelper.loadSingleFromCache(CTS_NAME_CONFIG_FORMAT, "id,number,name",
						qFilter.toArray());

			}
		}

		return nameStyle == null;
	}

	/**
	 * 获取姓名结构的必填字段
	 */
	public static List<String> getStructNameMustInputField(String number) {

		List<String> list = new ArrayList<>();

		QFilter filter = new QFilter("number", "=", number);

		// The number must name an existing format; otherwise configFormat is null and the next
		// line throws.
		DynamicObject configFormat = BusinessDataServiceHelper.loadSingleFromCache(CTS_NAME_CONFIG_FORMAT, "nameconfig",
				filter.toArray());
		Long nameConfigStructId = (Long) (configFormat.getDynamicObject("nameconfig")).getPkValue();
		DynamicObject configStruct = BusinessDataServiceHelper.loadSingleFromCache(nameConfigStructId,
				"cts_nameconfigstruct", "entryentity.ismustinput,entryentity.preconfigid");

		DynamicObjectCollection structColl = configStruct.getDynamicObjectCollection("entryentity");
		// The preset field numbers of the entries marked ismustinput are returned in entry order.
		for (DynamicObject structItem : structColl) {
			if (structItem.getBoolean("ismustinput")) {
				String key = structItem.getDynamicObject("preconfigid").getString("number");
				list.add(key);
			}
		}

		return list;
	}
}
