/*
 * Drives the form that edits a name structure built from preset field rows. For a new record,
 * afterCreateNewData fills the entry grid with one row per cts_nameprefield record in sort order
 * and locks the must-input and custom-tag columns on each row. When opened in the edit status,
 * afterBindData disables saving if a cts_nameconfigformat record points at this key, then locks
 * those two columns on rows not shown. Ticking isshow unlocks a row's two columns; unticking
 * clears and locks them. The Donothing operation gathers the shown rows into NameConfigStruct
 * objects and opens a modal preview, and closedCallBack passes its return data to the parent.
 */
package kd.bos.name;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.name.entity.NameConfigStruct;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class NameStructureConfigPlugin extends AbstractFormPlugin {
    private static final String CTS_NAME_PREFIELD = "cts_nameprefield";
    private static final String CTS_NAME_CONFIGFORMAT = "cts_nameconfigformat";
    private static final String SEQ = "seq";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_ISSHOW = "isshow";
    private static final String FIELD_NAMECONFIG = "nameconfig";
    private static final String FIELD_ISMUSTINPUT = "ismustinput";
    private static final String FIELD_PRECONFIGID = "preconfigid";
    private static final String FIELD_USERDEFINETAG = "userdefinetag";
    private static final String ENTRYENTITY = "entryentity";
    private static final String OPT_SAVE = "bar_save";
    /**
     * The two entry columns that controlEntryEntityRow toggles together; list order only sets the
     * order of the setValue and setEnable calls.
     */
    private static final List<String> fields;

    static {
        fields = new ArrayList<>(10);
        fields.add(FIELD_ISMUSTINPUT);
        fields.add(FIELD_USERDEFINETAG);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        int value = formShowParameter.getStatusValue();
        if (value == 1) {
            // 修改
            Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
            // 检查是否被引用
            QFilter qFilter = new QFilter(FIELD_NAMECONFIG, "=", pkId);
            // Any format record whose nameconfig equals this key counts as a use; only the save
            // button is disabled, and row locking below still runs.
            boolean exists = QueryServiceHelper.exists(CTS_NAME_CONFIGFORMAT, qFilter.toArray());
            if (exists) {
                // 被引用不能修改
                this.getView().setEnable(Boolean.FALSE, OPT_SAVE);
            }
            controlEnable();
        }
    }

    /**
     * Only disables columns; rows with isshow ticked keep their current state, so this relies on
     * rows starting enabled.
     */
    private void controlEnable() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            // 未展示的行禁用必输和自定义标签
            if (!dynamicObject.getBoolean(FIELD_ISSHOW)) {
                this.getView().setEnable(Boolean.FALSE, i, FIELD_ISMUSTINPUT, FIELD_USERDEFINETAG);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Hidden rows are skipped, so the preview list holds only shown rows, in grid order.
        if (args.getSource() instanceof Donothing) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            List<NameConfigStruct> nameConfigStructs = new ArrayList<>(10);
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                boolean isshow = dynamicObject.getBoolean(FIELD_ISSHOW);
                if (isshow) {
                    NameConfigStruct nameConfigStruct = new NameConfigStruct();
                    // 是否必输
                    nameConfigStruct.setMustInput(dynamicObject.getBoolean(FIELD_ISMUSTINPUT));
                    // 自定义标签
                    nameConfigStruct.setCustomerTag(dynamicObject.getString(FIELD_USERDEFINETAG));
                    // 预置字段
                    DynamicObject preconfig = dynamicObject.getDynamicObject(FIELD_PRECONFIGID);
                    nameConfigStruct.setFieldKey(preconfig.getString(FIELD_NUMBER));
                    nameConfigStruct.setFieldName(preconfig.getLocaleString(FIELD_NAME).getLocaleValue());
                    // A type other than 0 marks the field as base data, and bdtype is carried as
                    // its form id.
                    nameConfigStruct.setBasedata(preconfig.getInt("type") != 0);
                    nameConfigStruct.setFormId(preconfig.getString("bdtype"));
                    nameConfigStructs.add(nameConfigStruct);
                }
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cts_namestructpreview");
            // The whole list travels to the preview form under the custom parameter key "params".
            formShowParameter.setCustomParam("params", nameConfigStructs);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Passes the child's return data on unchanged, null included, and then closes this form as
        // well.
        this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
        this.getView().close();


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        int value = formShowParameter.getStatus().getValue();
        if (value == 0) {
            // 初始化预置字段
            DynamicObject[] preFields = BusinessDataServiceHelper.load(CTS_NAME_PREFIELD, FIELD_NUMBER + ',' + FIELD_NAME, null, "sort");
            if (preFields != null && preFields.length != 0) {
                // 添加预置字段
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, preFields.length);
                for (int i = 0; i < preFields.length; i++) {
                    this.getModel().setValue(FIELD_PRECONFIGID, preFields[i].getPkValue(), i);
                    // Both columns stay locked on the new rows until isshow is ticked and
                    // propertyChanged unlocks them.
                    this.getView().setEnable(Boolean.FALSE, i, FIELD_ISMUSTINPUT);
                    this.getView().setEnable(Boolean.FALSE, i, FIELD_USERDEFINETAG);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String propertityName = propertyChangedArgs.getProperty().getName();
        if (FIELD_ISSHOW.equals(propertityName)) {
            // Only the first change entry is read, so a change to several rows at once acts on the
            // first row alone.
            ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
            Boolean isShow = (Boolean) changeData.getNewValue();
            DynamicObject dataEntity = changeData.getDataEntity();
            // seq is 1-based while entry row indexes are 0-based: seq 3 maps to row index 2.
            controlEntryEntityRow(dataEntity.getInt(SEQ) - 1, isShow);
        }
    }

    private void controlEntryEntityRow(int index, Boolean isShow) {
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            // Unticking writes null to each column before locking it; ticking only unlocks, so
            // earlier values are not restored.
            if (!isShow) {
                // 不展示则清除字段值
                this.getModel().setValue(field, null, index);
            }
            this.getView().setEnable(isShow, index, field);
        }
    }
}
