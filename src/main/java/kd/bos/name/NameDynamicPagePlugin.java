/*
 * Runs a name entry popup that holds a country and a name format and embeds a child form showing
 * the fields of the selected format. On creation, the country and format passed by the caller are
 * copied into the model. showNameFieldPage then loads the format's shown fields, fills them with
 * an existing name record's values via fieldKeyValue, and opens the child form in a container.
 * Changing the country sets that country's default format, and changing the format reloads the
 * child form. Switching format through the F7 asks for confirmation first, and a page cache flag
 * carries the answer from the confirm callback to the repeated click. When the child closes, its
 * returned id goes to the parent and this popup closes.
 */
package kd.bos.name;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.name.entity.NameConfigStruct;
import kd.bos.name.util.NameUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 姓名信息录入弹窗页面表单插件
 */
public class NameDynamicPagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final Log LOGGER = LogFactory.getLog(NameDynamicPagePlugin.class);

	private static final String NAME_FORMAT = "nameformat";
	private static final String NAME_CONFIG = "nameconfig";
	private static final String COUNTRY = "country";
	private static final String NAME_ID = "nameid";
	private static final String CTS_NAME= "cts_name";
	private static final String PRE_CONFIGID = "preconfigid";
	private static final String NUMBER = "number";
	private static final String ENTRYENTITY = "entryentity";
	private static final String CTS_NAME_CONFIG_FORMAT ="cts_nameconfigformat";

	private static final String F7_CALLBACK_ID = "f7SelectConfirm";
	/**
	 * Page cache key whose presence marks a confirmed format switch; handleNameFormatClick reads
	 * it and then removes it.
	 */
	private static final String Click_Cache = "clickCache";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter param = e.getFormShowParameter();
		param.setCaption(ResManager.loadKDString("姓名录入","NameDynamicPagePlugin_0",
				"bos-address-formplugin",new Object[0]));
	}


	@Override
	public void initialize() {
		super.initialize();
		BasedataEdit basedataEdit = this.getControl(NAME_FORMAT);
		// Both listeners route to beforeF7Select, which acts only on the format field, so the
		// country picker is left unfiltered.
		basedataEdit.addBeforeF7SelectListener(this);

		BasedataEdit countryEdit =  this.getControl(COUNTRY);
		countryEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object country = formShowParameter.getCustomParam(COUNTRY);
		Object nameformat =  formShowParameter.getCustomParam(NAME_FORMAT);

		this.getModel().setValue(COUNTRY,country);
		this.getModel().setValue(NAME_FORMAT,nameformat);

		// Passes the caller's format value as given, so showNameFieldPage loads it by primary key
		// unless the parameter is itself a DynamicObject.
		showNameFieldPage(nameformat);
	}


	/*
	 *  监听属性改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		try {
			String name = propertyChangedArgs.getProperty().getName();
			if (NAME_FORMAT.equals(name)) {
				// Only the first change-set entry is used; a cleared format gives null, for which
				// showNameFieldPage does nothing.
				showNameFieldPage(propertyChangedArgs.getChangeSet()[0].getNewValue());
			}
			// 选择国家
			if (COUNTRY.equals(name)){
				DynamicObject newCountry = (DynamicObject) propertyChangedArgs.getChangeSet()[0].getNewValue();
				Long countryId = (Long)newCountry.getPkValue();
				// Replaces the format with the country's default; any exception in this method is
				// logged rather than thrown.
				this.getModel().setValue(NAME_FORMAT,NameUtil.getCountryDefaultNameStyleId(countryId));
			}

		}catch (Exception e){
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns a map from field number to the value stored on an existing name record, or an empty
	 * map when no name id was passed in. The numbers come from the entry rows of the format given
	 * as a custom parameter at open, not the one currently selected. Each number is read as a
	 * property name on the cts_name record.
	 */
	private Map<String,String> fieldKeyValue(){
		Map<String,String> fieldKeyValue = new HashMap<>(16);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 姓名数据id，nameFormat姓名格式
		Object pkvalue = formShowParameter.getCustomParam(NAME_ID);
		Object nameformat =  formShowParameter.getCustomParam(NAME_FORMAT);
		if(pkvalue == null){
			return fieldKeyValue;
		}

		DynamicObject dynamicObject = BusinessDataReader.loadSingle(
				nameformat,EntityMetadataCache.getDataEntityType(CTS_NAME_CONFIG_FORMAT),Boolean.TRUE);
		DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);

		dynamicObject = BusinessDataServiceHelper.loadSingle(pkvalue,CTS_NAME);
		for(int i=0;i < entryentity.size();i++) {
			String key = entryentity.get(i).getDynamicObject(PRE_CONFIGID).getString(NUMBER);
			String value = dynamicObject.getString(key);
			fieldKeyValue.put(key,value);
		}
		return fieldKeyValue;
	}

	/**
	 * Does nothing for a null format. Otherwise it resolves the format key and its name
	 * configuration key, queries the configuration's shown fields in sequence order with labels in
	 * the current locale, and passes them to the child form as NameConfigStruct entries.
	 */
	private void showNameFieldPage(Object nameFormat) {
		Map<String,String> storedValues = fieldKeyValue();
		List<NameConfigStruct> nameConfigStructs = new ArrayList<>(10);

		if(nameFormat != null){
			// A DynamicObject comes from a model change and already carries its name
			// configuration; any other value is treated as a format primary key and loaded.
			Object pkvalue = null;
			// 切换页面的时候
			if (nameFormat instanceof DynamicObject) {
				DynamicObject configFormat = (DynamicObject)nameFormat;
				// 格式表单id，nameFormat姓名格式
				nameFormat = configFormat.getPkValue();
				pkvalue = configFormat.getDynamicObject(NAME_CONFIG).getPkValue();
			}else{
				DynamicObject dynamicObject = BusinessDataReader.loadSingle(
						nameFormat,EntityMetadataCache.getDataEntityType(CTS_NAME_CONFIG_FORMAT));
				pkvalue = dynamicObject.getDynamicObject(NAME_CONFIG).getPkValue();
			}

			StringBuilder builder = new StringBuilder();
			builder.append(" SELECT namefieldL.fname,namefield.fnumber,fcustomlabel,ftype,fbdtype,fisrequired ")
					.append(" FROM t_cts_nameconfigstruct struct ")
					.append(" INNER JOIN t_cts_nameprefield namefield on struct.fpreconfigid = namefield.fid ")
					.append(" INNER JOIN t_cts_nameprefield_l namefieldL on namefield.fid = namefieldL.fid AND namefieldL.flocaleid = ? ")
					.append(" WHERE struct.fid = ? and struct.fisshow = '1' order by struct.fseq");

			// Parameters bind in placeholder order: the locale string for the label join, then the
			// name configuration id.
			DB.query(DBRoute.basedata, builder.toString(), new Object[]{Lang.get().getLocale().toString(),pkvalue}, rs ->{
				while (rs.next()) {
					String number = rs.getString("fnumber");
					NameConfigStruct nameConfigStruct = new NameConfigStruct();
					// Fields absent from the stored record, or every field when no name id was
					// given, get a null default.
					nameConfigStruct.setDefaultValue(storedValues.get(number));
					nameConfigStruct.setFieldKey(number);
					nameConfigStruct.setFieldName(rs.getString("fname"));
					// An ftype of 1 marks a base-data field whose form id comes from fbdtype; any
					// other value sets basedata to false.
					nameConfigStruct.setBasedata(rs.getInt("ftype") == 1);
					nameConfigStruct.setFormId(rs.getString("fbdtype"));
					nameConfigStruct.setMustInput(rs.getBoolean("fisrequired"));
					nameConfigStruct.setCustomerTag(rs.getString("fcustomlabel"));
					nameConfigStructs.add(nameConfigStruct);
				}
				return nameConfigStructs;
			});


			// 展示布局页面
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setCustomParam("type", 0);
			formShowParameter.setCustomParam("params", nameConfigStructs);
			formShowParameter.setCustomParam("nameconfigformatid", nameFormat);
			formShowParameter.getOpenStyle().setTargetKey("namefieldflex");
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formShowParameter.setFormId("cts_name_field_form");
			// Closing the child triggers closedCallBack, which then closes this popup too.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
			this.getView().showForm(formShowParameter);

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		// The returned data's string form must parse as a long, otherwise Long.valueOf throws
		// before the popup closes.
		if (returnData!=null){
			// 姓名录入返回的id回传给父页面
			this.getView().returnDataToParent(Long.valueOf(returnData.toString()));
		}
		this.getView().close();
	}



	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Only Yes on the format-switch confirmation proceeds; No keeps the current format and
		// sets no flag.
		if (F7_CALLBACK_ID.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())){
			// 缓存此时为点击态
			this.getPageCache().put(Click_Cache,"f7Select");
			((BasedataEdit)this.getControl(NAME_FORMAT)).click();
		}
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Handles the format field only. The switch check runs before the country check, so a
		// first click with a format set can show both the confirmation and the country tip.
		if (NAME_FORMAT.equals(evt.getProperty().getName())) {

			String name = evt.getProperty().getName();
			String sourceMethod = evt.getSourceMethod();

			//格式单独处理,切换格式要进行弹框校验
			if (NAME_FORMAT.equals(name)){
				Object nameFormat =  this.getModel().getValue(NAME_FORMAT);
				handleNameFormatClick(nameFormat,sourceMethod,evt);

				DynamicObject country =(DynamicObject)this.getModel().getValue(COUNTRY);
				List<QFilter> filters = evt.getCustomQFilters();
				if (country == null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择国家/地区。","NameDynamicPagePlugin_1",
									"bos-address-formplugin",new Object[0]));
					evt.setCancel(true);
					return;
				}
				// Restricts the selectable formats to the ids NameUtil returns for the chosen
				// country.
				Set<Long> configFormatIds = NameUtil.getCountryNameTextStyles((Long)country.getPkValue());
				QFilter qFilter = new QFilter("id","in",configFormatIds);
				filters.add(qFilter);
			}
		}
	}


	/**
	 * Asks for confirmation only on a click while a format is already set. Without the cache flag,
	 * the F7 is cancelled and a Yes/No confirm is shown. confirmCallBack then sets the flag and
	 * clicks again, and this time the F7 is not cancelled. The flag is removed on both passes, so
	 * every later click asks again.
	 */
	private void handleNameFormatClick(Object nameFormat, String sourceMethod, BeforeF7SelectEvent evt) {
		if (nameFormat != null && "click".equals(sourceMethod)){
			String value = this.getPageCache().get(Click_Cache);
			if (value == null){
				evt.setCancel(true);
				ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(F7_CALLBACK_ID,this);
				this.getView().showConfirm(ResManager.loadKDString("切换格式可能清除部分字段信息，是否确认？","NameDynamicPagePlugin_2",
						"bos-address-formplugin",new Object[0]), MessageBoxOptions.YesNo,callBackListener);
			}
			this.getPageCache().remove(Click_Cache);
		}
	}
}
