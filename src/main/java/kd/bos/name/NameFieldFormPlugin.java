/*
 * Builds a name-entry form at run time from the list of field configurations passed in the
 * "params" custom parameter. getEntityType adds one text property per configuration, and
 * loadCustomControlMetas and beforeBindData lay the fields out three per row inside
 * "contentpanel". onGetControl supplies a TextEdit for each configured key, and basedata fields
 * open a "cts_title" list on click, taking the chosen row's name when it closes. Each value change
 * is kept as JSON in the parent view's page cache so that reopening the form refills the fields.
 * The OK button saves through NameUtil and returns the saved id.
 */
package kd.bos.name;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.name.entity.NameConfigStruct;
import kd.bos.name.util.NameUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 姓名栏登记表单插件
 */
public class NameFieldFormPlugin extends AbstractFormPlugin {
	private static final String PANEL = "panel";
	private static final Integer FONTSIZE = 14;
	private static final String FIELDPX = "50px";
	/**
	 * Key, in the parent view's page cache, of the JSON map from field key to last entered value.
	 */
	private static final String PROPERTY_VALUE_CACHE = "propertyValueCache";

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		List<Map<String, Object>> items = e.getItems();
		// "params" may hold the structs or their JSON items, so it is rebuilt from its JSON text as
		// in the other handlers.
		List<NameConfigStruct> nameConfigStructs = SerializationUtils.fromJsonStringToList(SerializationUtils
				.toJsonString(((FormShowParameter) e.getSource()).getCustomParam("params")), NameConfigStruct.class);
		// The metadata tree is rendered to a map and only its items are sent under the existing
		// contentpanel id, so the client receives the generated rows without a second panel.
		FlexPanelAp control = flexPanelList(nameConfigStructs);
		Map<String, Object> mapHead = new HashMap<>(16);
		mapHead.put("id", "contentpanel");
		mapHead.put("items", control.createControl().get("items"));

		items.add(mapHead);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals("btnok")) {
			NameUtil.saveName(this);
			this.getView().close();
			return;
		}

		// Any other clicked control is a basedata field; its key becomes the callback action id so
		// closedCallBack knows which field to fill.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cts_title", false);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, key));
		// Only "title" and "positionaltitle" narrow the list by type; any other key sees every
		// enabled entry.
		QFilter typeFilter = null;
		if (key.equals("title")) {
			typeFilter = new QFilter("type", "=", "0");
		} else if (key.equals("positionaltitle")) {
			typeFilter = new QFilter("type", "=", "1");
		}
		if (typeFilter != null) {
			listShowParameter.getListFilterParameter().getQFilters().add(typeFilter);
		}
		QFilter enableFilter = new QFilter("enable", "=", "1");
		listShowParameter.getListFilterParameter().getQFilters().add(enableFilter);
		this.getView().showForm(listShowParameter);
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The action id is the field key set in click, so it names both the control and the model
		// property to update.
		TextEdit control = this.getControl(closedCallBackEvent.getActionId());
		if (control != null && closedCallBackEvent.getReturnData() != null) {
			ListSelectedRowCollection coll = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// Only the first selected row is used; an empty selection leaves the field unchanged.
			if (coll.size() > 0) {
				this.getModel().setValue(closedCallBackEvent.getActionId(),
						coll.get(0).getName());
			}
		}

	}

	public void onGetControl(OnGetControlArgs controlArgs) {
		// The configuration is parsed again on every lookup; Collectors.toMap throws
		// IllegalStateException if two entries share a field key.
		List<NameConfigStruct> nameConfigStructs = SerializationUtils.fromJsonStringToList(this.getView().getFormShowParameter().getCustomParam("params").toString(), NameConfigStruct.class);
		Map<String, NameConfigStruct> keyMap = nameConfigStructs.stream().collect(Collectors.toMap(NameConfigStruct::getFieldKey, Function.identity()));

		String key = controlArgs.getKey();
		NameConfigStruct nameConfigStruct = keyMap.get(key);
		// Keys outside the configuration are left to the framework's own control lookup.
		if (nameConfigStruct == null) {
			return;
		}
		String fieldKey = nameConfigStruct.getFieldKey();

		TextEdit textEdit = new TextEdit();
		textEdit.setKey(fieldKey);
		textEdit.setView(this.getView());
		textEdit.setFieldKey(nameConfigStruct.getFieldKey());
		// Only basedata fields get a click listener, which routes their clicks to click() and the
		// list picker.
		if (nameConfigStruct.getBasedata()) {
			textEdit.addClickListener(this);
		}
		controlArgs.setControl(textEdit);
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// Cloning means the properties registered below do not change the original entity
			// type.
			newMainType = (MainEntityType) oldMainType.clone();
		}
		catch (CloneNotSupportedException exp) {
			// A failed clone is rethrown as a KDException carrying the clone error's message.
			throw new KDException(exp, new ErrorCode("NameFieldFormPlugin", exp.getMessage()), new Object[0]);
		}
		registDynamicProps(newMainType);
		// 设置model的动态实体类型
		e.setNewEntityType(newMainType);
	}

	/**
	 * 动态属性注册
	 * @param newMainType 待注册属性的实体类型
	 */
	private void registDynamicProps(MainEntityType newMainType) {
		List<NameConfigStruct> nameConfigStructs = SerializationUtils.fromJsonStringToList(this.getView().getFormShowParameter().getCustomParam("params").toString(), NameConfigStruct.class);
		for (NameConfigStruct struct : nameConfigStructs) {
			TextProp textProp = new TextProp();
			textProp.setName(struct.getFieldKey());
			textProp.setDefaultValue(struct.getDefaultValue());

			// The property's display name uses the configured field name, whereas the layout label
			// prefers the customer tag.
			textProp.setDisplayName(new LocaleString(struct.getFieldName()));
			textProp.setDbIgnore(true);
			newMainType.registerSimpleProperty(textProp);
		}
	}

	/**
	 * 每行三个字段,根据传入字段组动态生成flexPanel
	 */
	private FlexPanelAp flexPanelList(List<NameConfigStruct> nameConfigStructs) {
		FlexPanelAp parentFlex = new FlexPanelAp();
		parentFlex.setKey("contentpanel");
		List<FlexPanelAp> flexPanelList = new ArrayList<>(15);
		// This placeholder is replaced at i = 0 before it is used, so an empty configuration
		// simply yields a parent panel with no rows.
		FlexPanelAp flex = new FlexPanelAp();
		for (int i = 0; i < nameConfigStructs.size(); i++) {
			// Example: seven configurations start panels at i = 0, 3 and 6, holding 3, 3 and 1
			// fields; every row panel shares the key "panel".
			if (i % 3 == 0) {
				// 每循环三个字段,加一个flexpanel
				flex = new FlexPanelAp();
				flex.setKey(PANEL);
				flexPanelList.add(flex);
				flex.setHeight(new LocaleString("66px"));
				flex.setOverflow("visible");
				flex.setAlignItems("flex-start");
				flex.setJustifyContent("flex-start");
				flex.setWrap(false);
				flex.setGrow(0);
				flex.setShrink(0);
				// Only the first row gets the 50px top margin.
				if (i == 0) {
					Style style = new Style();
					Margin margin = new Margin();
					margin.setTop(FIELDPX);
					style.setMargin(margin);
					flex.setStyle(style);
				}

			}
			List<ControlAp<?>> items = flex.getItems();
			NameConfigStruct nameConfigStruct = nameConfigStructs.get(i);
			String fieldKey = nameConfigStruct.getFieldKey();
			String customerTag = nameConfigStruct.getCustomerTag();
			// An empty customer tag falls back to the field name as the label.
			if (StringUtils.isEmpty(customerTag)) {
				customerTag = nameConfigStruct.getFieldName();
			}
			Boolean mustInput = nameConfigStruct.getMustInput();

			// Basedata fields get edit style 2 and plain text fields 0, matching the click
			// listener that onGetControl adds only for basedata.
			int editStyle = nameConfigStruct.getBasedata() ? 2 : 0;

			String defaultValue = nameConfigStruct.getDefaultValue();
			FieldAp textField = textField(fieldKey, customerTag, mustInput, editStyle, defaultValue);

			items.add(textField);
		}
		parentFlex.getItems().addAll(flexPanelList);
		return parentFlex;

	}

	/**
	 * 动态生成字段ap
	 * @param key 动态生成的properties下的key
	 * @param name 字段显示名
	 * @param mustInput 是否必填
	 * @param editStyle 字段类型（文本/基础资料）
	 * @param defaultValue 默认取值
	 */
	private FieldAp textField(String key, String name, Boolean mustInput, int editStyle, String defaultValue) {
		FieldAp fieldAp = new FieldAp();
		fieldAp.setId(key);
		fieldAp.setKey(key);
		fieldAp.setFontSize(FONTSIZE);
		fieldAp.setFieldFontSize(FONTSIZE);
		fieldAp.setName(new LocaleString(name));
		// Update events are enabled so that each edit reaches propertyChanged and from there the
		// parent page cache.
		fieldAp.setFireUpdEvt(true);
		TextField field = new TextField();
		field.setId(key);
		field.setKey(key);
		field.setMustInput(mustInput);
		field.setName(new LocaleString(name));
		field.setEditStyle(editStyle);
		field.setDefValue(defaultValue);
		fieldAp.setField(field);
		return fieldAp;
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			// The default click handling is cancelled for OK; the saved id is passed back to the
			// parent view before the form closes.
			evt.setCancel(true);
			Long id = NameUtil.saveName(this);
			this.getView().returnDataToParent(id);
			this.getView().close();
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change row's new value is cached.
		setPropertyValueCache(name, e.getChangeSet()[0].getNewValue());
	}

	private void setPropertyValueCache(String name, Object newValue) {
		Map<String, Object> map = null;
		// The cache belongs to the parent view, so values outlive this form and beforeBindData
		// reads them back the next time it opens.
		IPageCache iPageCache = getView().getParentView().getPageCache();
		String valueCache = iPageCache.get(PROPERTY_VALUE_CACHE);
		if (null == valueCache) {
			map = new HashMap<String, Object>(16);
		} else {
			map = SerializationUtils.fromJsonString(valueCache, Map.class);
		}
		// Basedata values are stored as their id rather than as the whole object.
		if (newValue instanceof DynamicObject) {
			map.put(name, ((DynamicObject) newValue).get("id"));
		} else {
			map.put(name, newValue);
		}

		// The whole map is rewritten on each change, so the latest value for a field key replaces
		// any earlier one.
		iPageCache.put(PROPERTY_VALUE_CACHE, SerializationUtils.toJsonString(map));
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		List<NameConfigStruct> nameConfigStructs = SerializationUtils
				.fromJsonStringToList(this.getView().getFormShowParameter().getCustomParam("params").toString(), NameConfigStruct.class);
		IPageCache iPageCache = getView().getParentView().getPageCache();
		if (iPageCache != null) {
			String valueCache = iPageCache.get(PROPERTY_VALUE_CACHE);
			if (valueCache != null) {
				Map<String, Object> map = SerializationUtils.fromJsonString(valueCache, Map.class);
				Set<String> keySet = map.keySet();
				// Only keys that are still configured are restored; cached values for fields no
				// longer in the configuration are ignored.
				for (NameConfigStruct struct: nameConfigStructs) {
					if (keySet.contains(struct.getFieldKey())) {
						getModel().setValue(struct.getFieldKey(), map.get(struct.getFieldKey()));
					}
				}
			}
		}

		// The layout sent in loadCustomControlMetas is rebuilt here as runtime controls and
		// indexed, so the view can find the generated fields by key.
		FlexPanelAp control = flexPanelList(nameConfigStructs);
		List<Control> fieldEdits = ((Container) control.buildRuntimeControl()).getItems();
		control.createControl().get("items");
		Container contentpanel = this.getControl("contentpanel");
		contentpanel.getItems().addAll(fieldEdits);
		this.getView().createControlIndex(contentpanel.getItems());
	}

}
