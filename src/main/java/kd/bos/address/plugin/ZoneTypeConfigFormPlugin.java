/*
 * Lets a user map base-data fields of the calling form to zone types, then hands the mapping back
 * to the parent view. beforeBindData fills the zonefield combo from the "context" custom parameter
 * and caches each offered field's name under its id in the page cache. When a previously saved
 * "value" is present, it also rebuilds the entry rows from it. beforeDoOperation validates the
 * rows, builds a display alias from the cached names, and returns itemId, metaType, propertyName,
 * the JSON value and the alias to the parent before closing, so the alias depends on
 * beforeBindData having filled the cache first.
 */
package kd.bos.address.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 行政区域分组自定义行政区域选择类型配置表单插件
 *
 * @see kd.bos.address.plugin.ZoneTypePlugin
 */
public class ZoneTypeConfigFormPlugin extends AbstractFormPlugin {


    //加载数据
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ComboEdit zonefield = this.getControl("zonefield");
        List<ComboItem> list = new ArrayList<>();
        // 取系统字段集合
        JSONArray context = (JSONArray) this.getView().getFormShowParameter().getCustomParams().get("context");
        if (context != null) {
            JSONArray fields = (JSONArray) context.get(0);
            for (Object jsonObject : fields) {
                // Only single or multi base-data fields whose BaseEntityId equals this fixed id
                // are offered; the cached id-to-name pair is what beforeDoOperation later uses to
                // print the field's name in the alias.
                if (("BasedataField".equals(((JSONObject) jsonObject).getString("_Type_")) || "MulBasedataField".equals(((JSONObject) jsonObject).getString("_Type_")))
                        && "1TSC7NE=4=QZ".equals(((JSONObject) jsonObject).getString("BaseEntityId"))) {
                    this.getPageCache().put(((JSONObject) jsonObject).getString("Id"), ((JSONObject) jsonObject).getString("Name"));
                    list.add(new ComboItem(new LocaleString(((JSONObject) jsonObject).getString("Name")), ((JSONObject) jsonObject).getString("Id")));
                }
            }
        }
        // Set even when the list is empty, so the combo never keeps options from elsewhere.
        zonefield.setComboItems(list);

        //重新打开时，加载之前已设置的行政区域
        Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
        if(value != null){
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Existing rows are cleared first so that reopening the form does not add the saved
            // rows a second time.
            entryentity.clear();
            // value is a JSON object mapping field id to zone type id plus an "alias" key, e.g.
            // {"f1":"100","alias":"Province(TypeA)"} yields one row with zonefield f1 and zonetype
            // 100.
            Map<String,String> valueMap = SerializationUtils.fromJsonString(value.toString(),HashMap.class);
            valueMap.forEach((k,v)->{
                if(!"alias".equals(k)){
                    int rowIndex = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("zonefield",k,rowIndex);
                    this.getModel().setValue("zonetype",v,rowIndex);
                }

            } );
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            // Pushes the rebuilt rows into the entry cache so the grid shows them.
            this.getModel().updateEntryCache(collection);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Donothing operations are handled here; any other operation passes through
        // untouched.
        if (!(source instanceof Donothing)) {
            return;
        }
        Set<String> usedZoneFields = new HashSet<>();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        StringBuilder builder = new StringBuilder();
        Map<String,String> value = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryentity) {
            String zonefield = dynamicObject.getString("zonefield");
            DynamicObject zonetype = dynamicObject.getDynamicObject("zonetype");
            // The first invalid row shows a tip and returns without sending data back, so the form
            // stays open for correction.
            if (zonefield == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“区域字段”。", "ZoneTypeConfigFormPlugin_1", "bos-address-formplugin"));
                return;
            }
            if(zonetype == null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写“区域类型”。", "ZoneTypeConfigFormPlugin_2", "bos-address-formplugin"));
                return;
            }
            // Each field may be mapped only once; a second row with the same field aborts the
            // whole return.
            if (usedZoneFields.contains(zonefield)) {
                this.getView().showTipNotification(ResManager.loadKDString("“区域字段”不能重复。", "ZoneTypeConfigFormPlugin_0", "bos-address-formplugin"));
                return;
            }
            usedZoneFields.add(zonefield);
            // The zone type is stored by its id, which is the form beforeBindData reads back when
            // rebuilding rows.
            value.put(zonefield,zonetype.getString("id"));
            String fieldName = this.getPageCache().get(zonefield);
            // A comma goes only between entries, so two rows give e.g.
            // "Province(TypeA),City(TypeB)".
            if (StringUtils.isNotEmpty(builder.toString())) {
                builder.append(',');
            }
            builder.append(fieldName).append('(').append(zonetype.getString("name")).append(')');
        }
        // A single parameter map is returned; itemId, metaType and propertyName are passed
        // straight through from the custom params this form was opened with.
        List<Map<String, Object>> paras = new ArrayList<>(10);
        Map<String, Object> para = new HashMap<>(16);
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        // The alias is also stored inside the JSON value, which is why beforeBindData skips the
        // "alias" key when rebuilding rows.
        value.put("alias",builder.toString());
        para.put("value", SerializationUtils.toJsonString(value));
        para.put("alias", builder.toString());
        paras.add(para);
        // Data is returned to the parent before the view closes.
        this.getView().returnDataToParent(paras);
        this.getView().close();
    }
}
