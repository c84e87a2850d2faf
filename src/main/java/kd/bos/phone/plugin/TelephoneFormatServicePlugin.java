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

            // An id of 0 means the record has never been saved, so it is saved as new.
            if (id == 0) {
                SaveServiceHelper.save((DynamicObject[])new DynamicObject[] { dynamicObject });
                continue;
            }

            // With every row removed, the header row is deleted by SQL and nothing is saved.
            if (data.isEmpty()) {
                String sql = "delete from t_cts_telephoneformat where fid = " + id;
                DB.execute(DBRoute.base, sql);
                continue;
            }

            // The stored record is reloaded so its rows can be compared with the submitted ones before
            // being replaced by them.
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(id, "cts_telephoneformat");
            final DynamicObjectCollection collection = entry.getDynamicObjectCollection("entryentity");
            this.setChangedField(data, collection);
            entry.set("entryentity", data);
            SaveServiceHelper.save(new DynamicObject[] {entry});
        }
    }

    /**
     * Stamps the current user and time on submitted rows whose key matches no stored row; matching
     * rows are left as submitted.
     */
    private void setChangedField(DynamicObjectCollection data, DynamicObjectCollection collection) {
        final RequestContext requestContext = RequestContext.get();
        final Long currentUserId = Long.valueOf(requestContext.getUserId());
        List<String> list = new ArrayList<>(16);
        for (final DynamicObject col : collection) {
            list.add(this.getObjCol(col));
        }
        for (final DynamicObject col : data) {
            if (!(list.contains(this.getObjCol(col)))) {
                col.set("telmodifier", currentUserId);
                col.set("telmodifytime", new Date());
            }
        }
    }

    /**
     * Key is countryid, digit, segment and ischeck joined by "##"; changes to number or issystem
     * alone do not count as a change.
     */
    private String getObjCol(DynamicObject obj) {
        final StringBuilder builder = new StringBuilder();
        builder.append(obj.get("countryid")).append("##");
        builder.append(obj.get("digit")).append("##");
        builder.append(obj.get("segment")).append("##");
        builder.append(obj.get("ischeck")).append("##");
        return builder.toString();
    }
}
