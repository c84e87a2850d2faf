/*
 * Builds a mobile entry form at run time from the "params" list of name field structures. For each
 * structure, getEntityType registers a non-persisted property on a cloned entity type,
 * loadCustomControlMetas adds a panel meta "flex1", "flex2" and so on, onGetControl supplies the
 * matching control, and beforeBindData prefills values from "valueMap" and fills those panels with
 * runtime controls. Keys "title" and "positionaltitle" become drop-downs over the structure's
 * comboValues; all others become text fields. Save collects trimmed, non-empty values by field
 * key, returns them to the parent and closes.
 */
package kd.bos.name;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.name.entity.NameConfigStruct;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 移动端姓名格式配置详情界面
 */
public class NameConfigStructMobileViewPlugin extends AbstractMobFormPlugin implements ClickListener {

    /**
     * Panel ids are this prefix plus a 1-based index, so the third structure's panel is "flex3";
     * loadCustomControlMetas and beforeBindData must count the same way.
     */
    private static final String FIELD_FLEX = "flex";

    /**
     * Every generated panel shares this key; panels are told apart by their "flex" ids.
     */
    private static final String PANEL = "panel";

    private static final String SAVE = "save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the save button to click.
        addClickListeners(SAVE);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        List<Map<String, Object>> items = e.getItems();
        List<FlexPanelAp> controls = flexPanelList(e);
        // 新增动态的分组面板
        for (int i = 0; i < controls.size(); i++) {
            // Each meta gets id "flex" plus i + 1 and takes the items built by the matching
            // FlexPanelAp.
            Map<String, Object> mapHead = new HashMap<>(16);
            mapHead.put("id", FIELD_FLEX + (i + 1));
            mapHead.put("items", controls.get(i).createControl().get("items"));
            items.add(mapHead);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        List<JSONObject> nameConfigStructs = (List<JSONObject>) this.getView().getFormShowParameter().getCustomParams().get("params");
        // Indexes structures by field key; on a duplicate key the first structure wins, so one
        // control is built per key.
        Map<String, JSONObject> fieldMap = nameConfigStructs.stream().collect(Collectors.toMap(v -> v.getString("fieldKey"), v -> v, (first, second) -> first));
        if("title".equals(e.getKey()) || "positionaltitle".equals(e.getKey())) {
            JSONObject nameConfigStruct = fieldMap.get(e.getKey());
            ComboEdit comboEdit = new ComboEdit();
            JSONArray comboValues = nameConfigStruct.getJSONArray("comboValues");
            comboEdit.setKey(e.getKey());
            comboEdit.setView(this.getView());
            if(CollectionUtils.isNotEmpty(comboValues)) {
                List<ComboItem> data = new ArrayList<>();
                comboValues.forEach(v->{
                    // Caption and value of each option are the same string.
                    data.add(new ComboItem(new LocaleString((String)v), (String)v));
                });
                comboEdit.setComboItems(data);
            }
            e.setControl(comboEdit);
        } else if(fieldMap.containsKey(e.getKey())) {
            // Keys found in params but not titles get a plain text control; other keys keep the
            // default control.
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    public void getEntityType(GetEntityTypeEventArgs getEntityTypeEventArgs) {
        MainEntityType oldMainType = getEntityTypeEventArgs.getOriginalEntityType();
        MainEntityType newMainType = null;
        // 复制主实体类型
        try {
            // Working on a clone means the dynamic properties are added only to this form's entity
            // type; a clone failure is rethrown as KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("", exp.getMessage()), new Object[0]);
        }
        registDynamicProps(newMainType); // 注册加载动态属性
        getEntityTypeEventArgs.setNewEntityType(newMainType); // 替换实体类型
    }

    /**
     * 注册动态字段
     *
     * @param newMainType
     */
    private void registDynamicProps(MainEntityType newMainType) {
        List<JSONObject> nameConfigStructs = (List<JSONObject>) this.getView().getFormShowParameter().getCustomParams().get("params");
        // One property per structure, named by its field key so it lines up with the control key;
        // setDbIgnore keeps these values out of storage.
        for (JSONObject nameConfigStruct :  nameConfigStructs) {
            String fieldKey = nameConfigStruct.getString("fieldKey");
            String fieldName = nameConfigStruct.getString("fieldName");
            Boolean mustInput = nameConfigStruct.getBoolean("mustInput");
            String customerTag = nameConfigStruct.getString("customerTag");
            JSONArray comboValues = nameConfigStruct.getJSONArray("comboValues");
            if (StringUtils.isEmpty(customerTag)) {
                // The custom label is used when given, otherwise the field name.
                customerTag = fieldName;
            }
            if ("title".equals(fieldKey) || "positionaltitle".equals(fieldKey)) {
                ComboProp comboProp = new ComboProp();
                comboProp.setName(fieldKey);
                comboProp.setDbIgnore(true);
                comboProp.setMustInput(mustInput);
                comboProp.setDisplayName(new LocaleString(customerTag));
                if(CollectionUtils.isNotEmpty(comboValues)) {
                    List<ValueMapItem> comboItems = new ArrayList<>();
                    comboValues.forEach(v->{
                        // Each option uses the same string as value and caption.
                        comboItems.add(new ValueMapItem(null, (String)v, new LocaleString((String)v)));
                    });
                    comboProp.setComboItems(comboItems);
                }
                newMainType.registerSimpleProperty(comboProp);
            } else {
                TextProp textProp = new TextProp();
                textProp.setName(fieldKey);
                textProp.setDbIgnore(true);
                textProp.setMustInput(mustInput);
                textProp.setDisplayName(new LocaleString(customerTag));
                newMainType.registerSimpleProperty(textProp);
            }
        }
    }

    /**
     * 创建移动端动态的分组面板，每个字段一个面板
     */
    private List<FlexPanelAp> flexPanelList() {
        List<JSONObject> nameConfigStructs = (List<JSONObject>) this.getView().getFormShowParameter().getCustomParams().get("params");
        List<FlexPanelAp> flexPanelList = new ArrayList<>(15);
        for ( JSONObject nameConfigStruct : nameConfigStructs) {
            FlexPanelAp flex = new FlexPanelAp();
            flex.setKey(PANEL);
            flexPanelList.add(flex);
            List<ControlAp<?>> items = flex.getItems();
            String fieldKey = nameConfigStruct.getString("fieldKey");
            String fieldName = nameConfigStruct.getString("fieldName");
            Boolean mustInput = nameConfigStruct.getBoolean("mustInput");
            String customerTag = nameConfigStruct.getString("customerTag");
            JSONArray comboValues = nameConfigStruct.getJSONArray("comboValues");
            if (StringUtils.isEmpty(customerTag)) {
                customerTag = fieldName;
            }
            // Null or empty comboValues give an empty list, which textField treats as no options.
            List<String> combo = new ArrayList<>();
            if(CollectionUtils.isNotEmpty(comboValues)) {
                comboValues.forEach(v->{
                    combo.add((String)v);
                });
            }
            FieldAp fieldAp = textField(fieldKey, customerTag, mustInput, combo);
            items.add(fieldAp);
        }
        return flexPanelList;
    }

    /**
     * 创建移动端动态的分组面板，每个字段一个面板
     */
    private List<FlexPanelAp> flexPanelList(LoadCustomControlMetasArgs args) {
        // At meta load, params may hold NameConfigStruct objects or their JSON items, so they are
        // rebuilt from their JSON text; the other handlers read the same list as JSONObject.
        List<NameConfigStruct> nameConfigStructs = SerializationUtils.fromJsonStringToList(SerializationUtils
                .toJsonString(((FormShowParameter) args.getSource()).getCustomParam("params")), NameConfigStruct.class);
        List<FlexPanelAp> flexPanelList = new ArrayList<>(15);
        for ( NameConfigStruct nameConfigStruct : nameConfigStructs) {
            FlexPanelAp flex = new FlexPanelAp();
            flex.setKey(PANEL);
            flexPanelList.add(flex);
            List<ControlAp<?>> items = flex.getItems();
            String fieldKey = nameConfigStruct.getFieldKey();
            String customerTag = nameConfigStruct.getCustomerTag();
            if (StringUtils.isEmpty(customerTag)) {
                customerTag = nameConfigStruct.getFieldName();
            }
            Boolean mustInput = nameConfigStruct.getMustInput();
            List<String> comboValues = nameConfigStruct.getComboValues();
            // Built by the same textField as the runtime version, so meta and runtime controls
            // agree on id, key and type.
            FieldAp fieldAp = textField(fieldKey, customerTag, mustInput, comboValues);
            items.add(fieldAp);
        }
        return flexPanelList;
    }

    /**
     * 创建输入框或下拉框字段
     */
    private FieldAp textField(String key, String name, Boolean mustInput, List<String> comboValues) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        if ("title".equals(key) || "positionaltitle".equals(key)) {
            ComboField field = new ComboField();
            field.setId(key);
            field.setKey(key);
            field.setMustInput(mustInput);
            field.setName(new LocaleString(name));
            if(CollectionUtils.isNotEmpty(comboValues)) {
                List<kd.bos.metadata.entity.commonfield.ComboItem> data = new ArrayList<>();
                // Option sequence numbers start at 1; for example ["Mr", "Ms"] gives items (1, Mr,
                // Mr) and (2, Ms, Ms).
                AtomicInteger i = new AtomicInteger(1);
                comboValues.forEach(v->{
                    data.add(new kd.bos.metadata.entity.commonfield.ComboItem(i.getAndIncrement(),new LocaleString(v), v));
                });
                field.setItems(data);
            }
            fieldAp.setField(field);
        } else {
            TextField field = new TextField();
            field.setId(key);
            field.setKey(key);
            field.setMustInput(mustInput);
            field.setName(new LocaleString(name));
            fieldAp.setField(field);
        }
        return fieldAp;
    }

    /**
     * For each structure the model value is trimmed: null and blank values are skipped, so "  Ann
     * " is returned as "Ann" while "   " is omitted. An empty map still goes back, and the parent
     * then just closes.
     */
    public void click(EventObject evt) {
        String key = ((Button)evt.getSource()).getOperationKey();
        if (SAVE.equals(key)) {
            Map<String, Object> map = new HashMap<>();
            List<JSONObject> nameConfigStructs = (List<JSONObject>) this.getView().getFormShowParameter().getCustomParams().get("params");
            for (JSONObject nameConfigStruct :  nameConfigStructs) {
                String fieldKey = nameConfigStruct.getString("fieldKey");
                Object value = this.getModel().getValue(fieldKey);
                if(value==null) {
                    continue;
                }
                String trimmedValue = value.toString().trim();
                if(StringUtils.isNotEmpty(trimmedValue)) {
                    map.put(fieldKey, trimmedValue);
                }
            }
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, String> valueMap = (Map<String, String>) customParams.get("valueMap");
        if (valueMap == null) {
            valueMap = new HashMap<>();
        }
        List<JSONObject> nameConfigStructs = (List<JSONObject>) customParams.get("params");
        for (JSONObject nameConfigStruct :  nameConfigStructs) {
            String fieldKey = nameConfigStruct.getString("fieldKey");
            // Only non-empty preset values are written, so fields without one keep the model's
            // default.
            String presetValue = valueMap.get(fieldKey);
            if (StringUtils.isNotEmpty(presetValue)) {
                this.getModel().setValue(fieldKey, presetValue);
            }
        }

        // Panel i is filled into container "flex(i+1)", and createControlIndex registers the added
        // controls so the view can find them by key.
        List<FlexPanelAp> controls = flexPanelList();
        for (int i = 0; i < controls.size(); i++) {
            Container flex = this.getView().getControl(FIELD_FLEX + (i + 1));
            flex.getItems().addAll(((Container) controls.get(i).buildRuntimeControl()).getItems());
            this.getView().createControlIndex(flex.getItems());
        }
    }
}
