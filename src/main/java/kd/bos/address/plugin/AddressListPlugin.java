/*
 * Runs the address list. Clicking a row's hyperlink opens a modal info page. The address_check
 * item sets valid on every enabled address and recomputes it in the background. The disable
 * operation is replaced by a confirm-then-disable flow, and both the list and its exports are
 * limited to rows whose enable is '1'. Disabling takes two steps: beforeDoOperation cancels the
 * platform operation and shows a confirm box, and confirmCallBack, matched by the callback id
 * "disable", does the checks and saves itself. The nested data provider and beforeQueryOfExport
 * each add the same enable = '1' filter.
 */
package kd.bos.address.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class AddressListPlugin extends AbstractListPlugin {
    private static final String EDIT_ADDRESS_ID = "editAddressId";

    private static final String ADDRESS_INFO_PAGE = "address_info_page";

    private static final String FROM = "from";

    private static final String HYPERLINK = "HyperLink";
    private static final String VALID = "valid";
    private static final String CTS_ADDRESS = "cts_address";
    private static final String ADDRESS_CHECK = "address_check";
    /**
     * One static pool with a single thread, shared by every instance of this plugin, so background
     * validity passes run one at a time in the order they were submitted.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("address", 1);

    /**
     * Opens address_info_page as a modal form, passing the clicked row's primary key and the
     * marker from=HyperLink as custom parameters.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object primaryKeyValue = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam(EDIT_ADDRESS_ID, primaryKeyValue);
        formShowParameter.setFormId(ADDRESS_INFO_PAGE);
        formShowParameter.setCustomParam(FROM, HYPERLINK);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        this.getView().showForm(formShowParameter);
        // Cancelling stops the list's default hyperlink handling, so only the modal page opens.
        args.setCancel(true);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only address_check does anything here; every other toolbar item passes through without
        // being touched.
        switch (itemKey) {
            case ADDRESS_CHECK:
                checkAddress();
                break;
            default:
        }
    }

    /**
     * 校验地址
     */
    private void checkAddress() {
        QFilter qFilter = new QFilter("enable", "=", '1');
        // Loads just the valid field of each enabled address, which is all the two passes below
        // need to change.
        final DynamicObject[] addresses = BusinessDataServiceHelper.load(CTS_ADDRESS, VALID, qFilter.toArray());
        // Filled only inside the background task; the capacity of 1000 is an initial size, not a
        // limit.
        List<DynamicObject> updates = new ArrayList<>(1000);
        // Valid is set to '2' and saved synchronously before the background pass, so the refreshed
        // list shows '2' until the pass overwrites each row.
        for (int i = 0; i < addresses.length; i++) {
            addresses[i].set(VALID, '2');
        }
        SaveServiceHelper.update(addresses);
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        billlistap.refresh();
        // Runs after checkAddress has returned. For each loaded address, valid becomes '1' if the
        // address is referenced and '0' if it is not, and all rows are then saved in one update.
        // For example, three addresses with only the first referenced end as '1', '0', '0'.
        Runnable runnable = () -> {
            for (int i = 0; i < addresses.length; i++) {
                DynamicObject address = addresses[i];
                boolean refrenced = BaseDataRefrenceHelper.isRefrenced(CTS_ADDRESS, address.getPkValue());
                address.set(VALID, '1');
                if (!refrenced) {
                    address.set(VALID, '0');
                }
                updates.add(address);
            }
            // Copies the collected rows into an array for SaveServiceHelper.update; they are the
            // same objects, in the same order, as the addresses array.
            DynamicObject[] dynamicObjects = new DynamicObject[updates.size()];
            for (int i = 0; i < updates.size(); i++) {
                dynamicObjects[i] = updates.get(i);
            }
            SaveServiceHelper.update(dynamicObjects);
        };
        threadPool.execute(runnable);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only a StatusConvert source carries an operate key here; any other operation passes
        // through unchanged.
        if (!(source instanceof StatusConvert)) {
            return;
        }
        String operateKey = ((StatusConvert) args.getSource()).getOperateKey();
        // Disable is swapped for a confirm dialog whose callback id "disable" is the one
        // confirmCallBack checks for.
        if ("disable".equals(operateKey)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable", this);
            confirmCallBacks.setView(getView());
            String tip = ResManager.loadKDString("删除相关记录后，将无法恢复，确认要删除吗？", "AddressListPlugin_0",
                    "bos-address-formplugin");
            this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, confirmCallBacks);
            // Cancelling keeps the platform's own disable from running; after confirmation, the
            // rows are disabled in confirmCallBack instead.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The work below happens only when the disable confirm is answered with Yes; any other
        // answer skips straight to the refresh at the end.
        if ("disable".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            final Set<Object> errorPkIds = new HashSet<>(16);
            List<Object> successPkIds = new ArrayList<>(10);
            List<DynamicObject> dynamicObjects = new ArrayList<>(10);
            // Each selected row is checked for references. A referenced row contributes its bill
            // number to errorPkIds, a set, so duplicates collapse. An unreferenced row contributes
            // its primary key and its reloaded record with enable set to '0'.
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow listSelectedRow = selectedRows.get(i);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                boolean refrenced = BaseDataRefrenceHelper.isRefrenced(CTS_ADDRESS, primaryKeyValue);
                if (refrenced) {
                    errorPkIds.add(listSelectedRow.getNumber());
                } else {
                    successPkIds.add(primaryKeyValue);
                    // The stored address is loaded and saved back with only enable changed, so
                    // its other fields keep their values.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, CTS_ADDRESS);
                    dynamicObject.set("enable", '0');
                    dynamicObjects.add(dynamicObject);
                }
            }
            // A result dialog is shown only when at least one row was referenced. When every
            // selected row was free, the rows are saved with no message.
            if (errorPkIds.size() > 0) {
                OperationResult operationResult = new OperationResult();
                ValidateResultCollection validateResultCollection = new ValidateResultCollection();
                ValidateResult validateResult = new ValidateResult();
                validateResultCollection.addValidateError("disable", validateResult);
                validateResultCollection.setErrorPkIds(errorPkIds);
                List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
                validateResult.setAllErrorInfo(operateErrorInfos);
                operationResult.setValidateResult(validateResultCollection);
                // The bill count covers all selected rows, and the success keys cover only the
                // unreferenced ones. For example, 5 selected with 2 referenced gives a count of 5,
                // 2 error entries and 3 success keys.
                operationResult.setBillCount(selectedRows.size());
                for (Object errorPkId : errorPkIds) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Error);
                    // The row's number followed by ": " is put in place of %s in the localized
                    // message.
                    errorInfo.setMessage(String.format(ResManager.loadKDString("%s地址数据已被引用，不可删除",
                            "AddressListPlugin_1", "bos-address-formplugin"), errorPkId + ": "));
                    operateErrorInfos.add(errorInfo);
                }
                operationResult.setSuccessPkIds(successPkIds);
                this.getView().showOperationResult(operationResult);
            }
            // Only unreferenced rows are saved. dynamicObjects always has as many entries as
            // successPkIds, because both are appended in the same branch.
            if (successPkIds.size() != 0) {
                DynamicObject[] dys = new DynamicObject[successPkIds.size()];
                for (int i = 0; i < dynamicObjects.size(); i++) {
                    dys[i] = dynamicObjects.get(i);
                }
                SaveServiceHelper.update(dys);
            }
        }
        // Runs for every confirm callback, whatever its id or result: the selection is cleared and
        // the list refreshed.
        getSelectedRows().clear();

        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        billlistap.refresh();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The custom provider is set before the base call, which then sees it on the args.
        args.setListDataProvider(new AddressListDataProvider());
        super.beforeCreateListDataProvider(args);
    }

    /**
     * Adds enable = '1' to whatever filters the base provider builds, so rows with enable '0' drop
     * out of the list.
     */
    static class AddressListDataProvider extends ListDataProvider {
        @Override
        public List<QFilter> getQFilters() {
            List<QFilter> qFilters = super.getQFilters();
            qFilters.add(new QFilter("enable", "=", '1'));
            return qFilters;
        }
    }

    /**
     * 导出前过滤数据
     */
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        // The export, like the list, covers only rows with enable '1', within the list's filters.
        QFilter qFilter = new QFilter("enable", "=", '1');
        // Copied into an ArrayList because the list returned by Arrays.asList is fixed-size and
        // would reject add.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(e.getFilters()));
        filters.add(qFilter);
        e.setFilters(filters.toArray(new QFilter[0]));
    }
}
