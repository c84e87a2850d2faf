/*
 * Registers TelephoneFormatValidator for the telephone-format save and then persists each entity
 * itself inside the operation transaction. An entity with id 0 is saved as a new record. An
 * existing entity with no entry rows has its header row deleted by SQL. Otherwise the stored
 * record is loaded and its entry rows are replaced by the submitted ones. Rows whose content key
 * is not among the stored rows first get the current user and time stamped as modifier.
 */
package kd.bos.phone.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.phone.plugin.validator.TelephoneFormatValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 电话格式
 */
public class TelephoneFormatServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        final TelephoneFormatValidator validator = new TelephoneFormatValidator();
        validator.setDataEntities(new ExtendedDataEntity[0]);
        e.addValidator(validator);
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Every data entity of the operation is handled, e.g. each record of a batch save.
        for (final DynamicObject dynamicObject : e.getDataEntities()) {
            long id = dynamicObject.getLong("id");
            final DynamicObjectCollection data = dynamicObject.getDynamicObjectCollection("entryentity");

            // An id of 0 means the record has never been saved, so there are no stored rows to
            // compare against.
            if (id == 0) {
                SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
                continue;
            }

            if (data.isEmpty()) {
                // An existing record with no entry rows is removed by deleting its header row by
                // fid; id is a long, so only digits enter the SQL.
                String sql = "delete from t_cts_telephoneformat where fid = " + id;
                DB.execute(DBRoute.base, sql);
                continue;
            }

            // The stored version is loaded so that setChangedField can compare old rows with
            // submitted ones before they are overwritten.
            DynamicObject storedFormat = BusinessDataServiceHelper.loadSingle(id, "cts_telephoneformat");
            final DynamicObjectCollection storedRows = storedFormat.getDynamicObjectCollection("entryentity");
            this.setChangedField(data, storedRows);
            // The submitted rows replace the stored collection as a whole.
            storedFormat.set("entryentity", data);
            SaveServiceHelper.save(new DynamicObject[] {storedFormat});
        }
    }

    /**
     * A submitted row counts as changed when no stored row has the same key. Unchanged rows keep
     * whatever telmodifier they already carry. For example, changing a row's segment from "130" to
     * "130,150" yields a new key, so that row is stamped.
     */
    private void setChangedField(DynamicObjectCollection data, DynamicObjectCollection storedRows) {
        final RequestContext requestContext = RequestContext.get();
        final Long currentUserId = Long.valueOf(requestContext.getUserId());
        List<String> storedRowKeys = new ArrayList<>(16);
        for (final DynamicObject row : storedRows) {
            storedRowKeys.add(this.getRowKey(row));
        }
        for (final DynamicObject row : data) {
            if (!(storedRowKeys.contains(this.getRowKey(row)))) {
                row.set("telmodifier", currentUserId);
                row.set("telmodifytime", new Date());
            }
        }
    }

    /**
     * The key joins countryid, digit, segment and ischeck with "##", so changes to issystem or
     * number alone do not stamp a row.
     */
    private String getRowKey(DynamicObject row) {
        final StringBuilder builder = new StringBuilder();
        builder.append(row.get("countryid")).append("##");
        builder.append(row.get("digit")).append("##");
        builder.append(row.get("segment")).append("##");
        builder.append(row.get("ischeck")).append("##");
        return builder.toString();
    }
}
