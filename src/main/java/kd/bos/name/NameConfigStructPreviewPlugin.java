/*
 * Builds a preview layout for a name entry form from the list of NameConfigStruct entries passed
 * in the form's "params" custom parameter. loadCustomControlMetas asks flexPanelList to group the
 * entries into flex panels of at most three fields each, and textField builds every field. Each
 * panel's item list is then registered as a custom control meta keyed flex1, flex2 and so on, in
 * panel order.
 */
package kd.bos.name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.name.entity.NameConfigStruct;
import kd.bos.util.StringUtils;

/**
 * @description: 姓名录入布局页面动态表单预览页面
 */
public class NameConfigStructPreviewPlugin extends AbstractFormPlugin {
	private static final String FIELD_FLEX = "flex";
	private static final String PANEL ="panel";
	private static final Integer FONTSIZE = 14;
	private static final String FIELDPX = "50px";

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		List<Map<String, Object>> items = e.getItems();
		List<FlexPanelAp> controls = flexPanelList(e);
		for(int i = 0;i < controls.size();i++) {
			Map<String, Object> mapHead = new HashMap<String, Object>(16);
			// Ids follow panel position. With seven entries flexPanelList returns three panels:
			// flex1 and flex2 hold three fields each, and flex3 holds the last one.
			mapHead.put("id",FIELD_FLEX + (i + 1));
			// Only the items list of the generated panel metadata is copied under the new id.
			mapHead.put("items", controls.get(i).createControl().get("items"));
			items.add(mapHead);
		}
	}


	private List<FlexPanelAp> flexPanelList(LoadCustomControlMetasArgs args){
		List<NameConfigStruct> nameConfigStructs = (List<NameConfigStruct>)((FormShowParameter)args.getSource()).getCustomParam("params");
		List<FlexPanelAp> flexPanelList = new ArrayList<>(15);
		FlexPanelAp flex = new FlexPanelAp();
		for(int i=0;i < nameConfigStructs.size();i++) {
			// A new panel starts at indices 0, 3, 6 and so on, so each panel holds at most three
			// fields. The panel created before the loop is replaced at index 0, and an empty list
			// yields no panels.
			if (i % 3 == 0){
				flex = new FlexPanelAp();
				flex.setKey(PANEL);
				flexPanelList.add(flex);
				Style style = new Style();
				Margin margin = new Margin();
				margin.setBottom(FIELDPX);
				margin.setTop(FIELDPX);
				style.setMargin(margin);
				flex.setStyle(style);
			}

			List<ControlAp<?>> items = flex.getItems();
			String fieldKey =nameConfigStructs.get(i).getFieldKey();
			String customerTag = nameConfigStructs.get(i).getCustomerTag();
			//如果自定义别名为空，字段别名兜底
			if (StringUtils.isEmpty(customerTag)){
				customerTag =nameConfigStructs.get(i).getFieldName();
			}

			Boolean mustInput  = nameConfigStructs.get(i).getMustInput();
			FieldAp textField = textField(fieldKey,customerTag,mustInput);
			items.add(textField);
		}
		return flexPanelList;
	}


	/**
	 * Uses the same key as both id and key on the appearance and on its text field, and puts the
	 * display name on both. setFireUpdEvt(true) makes edits to the field raise update events;
	 * mustInput is passed through unchanged.
	 */
	private FieldAp textField(String key , String name,Boolean mustInput){
		FieldAp fieldAp = new FieldAp();
		fieldAp.setId(key);
		fieldAp.setKey(key);
		fieldAp.setFontSize(FONTSIZE);
		fieldAp.setFieldFontSize(FONTSIZE);
		fieldAp.setName(new LocaleString(name));
		fieldAp.setFireUpdEvt(true);

		// 字段数据源类
		TextField field = new TextField();
		field.setId(key);
		field.setKey(key);
		field.setMustInput(mustInput);
		field.setName(new LocaleString(name));
		fieldAp.setField(field);

		return fieldAp;
	}

}
