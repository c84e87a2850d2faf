/*
 * Keeps address formats that addresses still use from being deleted, and stops a default format
 * from being disabled. Before a delete, each selected format is looked up in the address entity.
 * Formats in use are taken out of the selection, so only unused ones reach the delete, and their
 * numbers are saved as JSON in the page cache. After the delete, those numbers are read back and
 * turned into error entries that are merged into the operation result. A toolbar item also opens
 * the format-conversion form.
 */
package kd.bos.address.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>地址格式配置列表界面插件</p>
 */
public class AddressConfigListPlugin extends AbstractListPlugin {

    /**
     * 地址格式实体id
     */
    private static final String CTS_ADDRESS_CONFIG = "cts_addressconfig";

    /**
     * 地址基础资料实体id
     */
    private static final String CTS_ADDRESS = "cts_address";

    /**
     * 删除操作标识
     */
    private static final String OPERATE_DELETE = "delete";

    /**
     * 地址格式字段id，即地址字段configid
     */
    private static final String ADDRESS_CONFIG_ID = "configid";

    /**
     * 引用单据不能删除的单号缓存
     */
    private static final String DELETE_CACHE_KEY = "deleteFailures";

    /**
     * 地址格式转换标识
     */
    private static final String FORMAT_CONVERT = "formatconvert";

    /**
     * 地址格式转换的表单标识
     */
    private static final String FORMAT_CONVERT_PAGE = "formatconvertpage";

    /**
     * 禁用的标识
     */
    private static final String DISABLE = "disable";

    //地址格式
    private static final String CTS_ADDRESSCONFIG = "cts_addressconfig";
    //缺省标识
    private static final String IS_DEFAULT = "isdefault";

    /**
     * 获取禁用数据及引用数据，并做提示
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();

        if (OPERATE_DELETE.equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            //获取被引用的数据， 并在后续提示删除失败
            List<Object> deleteFailedPks = new ArrayList<>(10);

            // Runs one address query per selected key. A key counts as in use as soon as a single
            // address row has it as its configid.
            for (Object primaryKeyValue : primaryKeyValues) {


                //查询使用该地址格式的地址数据
                QFilter configF = new QFilter(ADDRESS_CONFIG_ID, "=", primaryKeyValue);
                DynamicObject[] addresses = BusinessDataServiceHelper.load(CTS_ADDRESS, "id", new QFilter[]{configF});

                if (addresses != null && addresses.length > 0) {
                    deleteFailedPks.add(primaryKeyValue);
                }
            }

            List<String> deleteFailedNumbers = new ArrayList<>(10);
            // Removing the row through the iterator takes it out of what the delete operation
            // receives. In-use formats are therefore skipped instead of failing the whole batch.
            Iterator<ListSelectedRow> it = listSelectedData.iterator();
            while (it.hasNext()) {
                ListSelectedRow listSelectedRow = it.next();
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();

                if (deleteFailedPks.contains(primaryKeyValue)) {
                    deleteFailedNumbers.add(listSelectedRow.getNumber());
                    it.remove();
                }
            }

            // Written on every delete, even when the list is empty. This way afterDoOperation
            // never reads numbers left over from an earlier delete on this page.
            getPageCache().put(DELETE_CACHE_KEY,
                               SerializationUtils.toJsonString(deleteFailedNumbers));

        } else if (DISABLE.equals(operateKey)) {
            ListSelectedRowCollection coll = args.getListSelectedData();


            // A single default format in the selection cancels the disable for every selected row,
            // not just for that one.
            if (!checkDisableData(coll)) {
                args.setCancel(true);
            }

        }


        super.beforeDoOperation(args);
    }

    /**
     * Returns false at the first selected format whose isdefault flag is set, after showing the
     * error. Rows with no cached format object are passed over, and an empty selection returns
     * true.
     */
    private boolean checkDisableData(ListSelectedRowCollection coll) {
        for (ListSelectedRow row : coll) {
            DynamicObject addressConfigDy = BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(), CTS_ADDRESSCONFIG);
            if (addressConfigDy != null) {
                String errorMsg = ResManager.loadKDString("不允许禁用国家或地区默认格式。", "AddressConfigListPlugin_0", "bos-address-formplugin");
                Boolean isDefault = addressConfigDy.getBoolean(IS_DEFAULT);
                if (isDefault) {
                    getView().showErrorNotification(errorMsg);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (OPERATE_DELETE.equals(operateKey)) {
            List<OperateErrorInfo> allErrorOrValidateInfo = new ArrayList<>(10);
            // Blank when no delete has stored failures. failedNumbers then stays empty and no
            // error entries are built.
            String deleteFailures = getPageCache().get(DELETE_CACHE_KEY);
            List<?> failedNumbers = new ArrayList<>(10);

            if (StringUtil.isNotBlank(deleteFailures)) {
                failedNumbers = SerializationUtils.fromJsonStringToList(deleteFailures, String.class);

                for (int i = 0; i < failedNumbers.size(); i++) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    // This is string concatenation, not addition. With two failures the codes are
                    // errorCode01 and errorCode11, because size() is 0 and then 1.
                    errorInfo.setErrorCode("errorCode" + allErrorOrValidateInfo.size() + 1);
                    errorInfo.setLevel(ErrorLevel.Error);
                    // The row's number is stored as the pk value, because only numbers were kept
                    // in the cache.
                    errorInfo.setPkValue(failedNumbers.get(i));

                    errorInfo.setTitle(ResManager.loadKDString("删除", "AddressConfigListPlugin_1", "bos-address-formplugin"));
                    errorInfo.setEntityKey(CTS_ADDRESS_CONFIG);
                    errorInfo.setMessage(String.format(
                            ResManager.loadKDString("%s地址格式下已存在地址数据,不允许删除。", "AddressConfigListPlugin_2", "bos-address-formplugin"),
                            failedNumbers.get(i)));
                    allErrorOrValidateInfo.add(errorInfo);
                }

            }

            // The failure count is passed on so the reported bill count includes rows that were
            // removed from the selection before the delete ran.
            reduceValidateResult(afterDoOperationEventArgs,
                                 allErrorOrValidateInfo,
                                 OPERATE_DELETE,
                                 failedNumbers.size());
        }

    }

    /**
     * Changes the result only when there are errors. All entries go under one validation key, and
     * billCount is raised by validateFailedSize; for example, a bill count of 3 with 2 blocked
     * rows becomes 5.
     */
    private void reduceValidateResult(AfterDoOperationEventArgs afterDoOperationEventArgs,
                                      List<OperateErrorInfo> allErrorOrValidateInfo,
                                      String validatorKey,
                                      int validateFailedSize) {
        ValidateResultCollection validateResult = afterDoOperationEventArgs.getOperationResult()
                                                                           .getValidateResult();

        if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
            ValidateResult validateResultItem = new ValidateResult();
            validateResultItem.setAllErrorInfo(allErrorOrValidateInfo);
            validateResult.addValidateError(validatorKey, validateResultItem);

            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            operationResult.setValidateResult(validateResult);
            operationResult.setBillCount(operationResult.getBillCount() + validateFailedSize);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();

        // The conversion page opens as a modal dialog.
        if (FORMAT_CONVERT.equals(itemKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(FORMAT_CONVERT_PAGE);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            getView().showForm(formShowParameter);

        }
    }
}
