/*
 * Keeps a single stored telephone-format record editable in the "entryentity" grid. New data
 * triggers a query of one "cts_telephoneformat" record, whose entry rows are copied into the grid
 * in seq order. Edits to "digit" are checked as comma-separated integers from 1 to 20. Clicking
 * "segment" on a row without issystem opens the modal "cts_telephone_segment" form. The clicked
 * row index is kept in the page cache under ROW_INDEX between cellClick and closedCallBack, so the
 * returned segments land on the row that opened the dialog.
 */
package kd.bos.phone.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电话号码格式设置表单插件
 */
public class TelephoneFormatFormPlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * Page-cache key for the clicked row index; cellClick writes it and closedCallBack parses it
     * back.
     */
    private static final String ROW_INDEX = "rowIndex";
    /**
     * Action id attached to the close callback of the segment dialog.
     */
    private static final String CONFIRM_CALLBACK_ID = "callback";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Without this registration, cellClick would never be called for the grid.
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        // Every change in the set is examined, e.g. each row of a paste across rows.
        for (final ChangeData changeData : e.getChangeSet()) {
            if ("digit".equals(name)) {
                String value = changeData.getNewValue().toString();
                if (StringUtils.isNotBlank(value)) {
                    // Spaces are stripped before splitting, so "5, 10" is checked and stored as
                    // "5,10".
                    value = value.replace(" ", "");
                    this.checkDigitValue(value, changeData.getRowIndex());
                }
            }
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // Turns off the unsaved-changes check when the form closes.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        this.initEntityData();
    }

    private void initEntityData() {
        // Existing rows are cleared first so the loaded rows do not sit beside default ones.
        this.getModel().deleteEntryData("entryentity");
        // A null filter takes one record of the form's data; when none exists the grid stays empty
        // and the id stays unset.
        final DynamicObject format = QueryServiceHelper.queryOne("cts_telephoneformat", "id", null);
        if (format == null) {
            return;
        }
        final long id = format.getLong("id");
        final String selectFields = "id,entryentity.id,entryentity.countryid,entryentity.digit,entryentity.segment,entryentity.ischeck,entryentity.issystem,entryentity.number";
        // Returns one flattened row per stored entry row, ordered by entryentity.seq to keep the
        // stored row order.
        final DynamicObjectCollection collection = QueryServiceHelper.query("cts_telephoneformat", selectFields, new QFilter[] { new QFilter("id", "=", id) }, "entryentity.seq");
        if (collection != null && !collection.isEmpty()) {
            // Setting the header id makes the save treat this as an existing record, since the
            // service plugin only updates when the id is non-zero.
            this.getModel().setValue("id", id);
            final TableValueSetter vs = new TableValueSetter(new String[0]);
            // The field order here must match the value order in each addRow below, since values
            // are matched by position.
            vs.addField("id", new Object[0]).addField("countryid", new Object[0]).addField("digit", new Object[0]).addField("segment", new Object[0]).addField("ischeck", new Object[0]).addField("issystem", new Object[0]).addField("number", new Object[0]);
            for (final DynamicObject row : collection) {
                vs.addRow(new Object[] { row.getString("entryentity.id"), row.getString("entryentity.countryid"), row.getString("entryentity.digit"), row.getString("entryentity.segment"), row.getLong("entryentity.ischeck"), row.get("entryentity.issystem"), row.get("entryentity.number") });
            }
            final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // The data entity is flagged as loaded from the database before the rows are created
            // in one batch.
            model.getDataEntity().getDataEntityState().setFromDatabase(true);
            model.batchCreateNewEntryRow("entryentity", vs);
            this.getView().updateView("entryentity");
        }
    }

    private void checkDigitValue(final String value, final int rowIndex) {
        final String[] split = value.split(",");
        final boolean isNumber = Arrays.stream(split).allMatch(this::isNumber);
        if (!isNumber) {
            // The business-changed flag is cleared, then the bad value is blanked and a 5-second
            // tip shown; for example, "5,25" fails because 25 is outside 1–20.
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(false);
            this.getModel().setValue("digit", "", rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("仅允许录入1-20的整数，多个值请以'，'分隔。", "TelephoneFormatFormPlugin_0", "bos-address-formplugin", new Object[0]), Integer.valueOf(5000));
        }
        else {
            // Valid input is written back in its space-stripped form.
            this.getModel().setValue("digit", value, rowIndex);
        }
    }

    public void cellClick(final CellClickEvent event) {
        if ("segment".equals(event.getFieldKey())) {
            final DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", event.getRow());
            // Rows flagged issystem never open the dialog, so their segment cannot be edited here.
            if (!entryentity.getBoolean("issystem")) {
                final String segment = (String)this.getModel().getValue("segment", event.getRow());
                final FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("cts_telephone_segment");
                // The row's current segment text goes to the dialog, which splits it into from/to
                // rows.
                parameter.setCustomParam("segment", segment);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, CONFIRM_CALLBACK_ID));
                this.getView().showForm(parameter);
                // The row index is cached so closedCallBack knows which row to update.
                this.getPageCache().put(ROW_INDEX, Integer.toString(event.getRow()));
            }
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        final Object returnData = event.getReturnData();
        if (returnData != null) {
            // The dialog returns a set of segment strings, which are joined with commas; for
            // example, {"130-139","150"} becomes "130-139,150".
            final Set<String> segments = (Set<String>)returnData;
            final int rowIndex = Integer.parseInt(this.getPageCache().get(ROW_INDEX));
            this.getModel().setValue("segment", StringUtils.join(segments.toArray(), ","), rowIndex);
            this.getView().updateView("entryentity");
        }
    }

    public void cellDoubleClick(final CellClickEvent evt) {
    }

    @Override
    public void beforeDeleteRow(final BeforeDeleteRowEventArgs e) {
        // Each selected row is checked. A single issystem row cancels the whole delete and shows
        // one error per such row.
        for (final int rowIndex : e.getRowIndexs()) {
            final DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (entryentity.getBoolean("issystem")) {
                this.getView().showErrorNotification(ResManager.loadKDString("预置数据不可删除。", "TelephoneFormatFormPlugin_1", "bos-address-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    private boolean isNumber(final String str) {
        // Matches 1 to 20 with no leading zero: "5" and "20" match, "0", "05" and "21" do not.
        final Pattern pattern = Pattern.compile("^([1][0-9]|20|[1-9])$", Pattern.DOTALL);
        return pattern.matcher(str).matches();
    }
}
