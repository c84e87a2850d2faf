/*
 * Stops the disable operation in the name format list when a selected format is the global default
 * or is marked default for a country in its "entryentity1" rows. beforeDoOperation reacts only to
 * StatusConvert operations keyed "disable" and passes the selection to checkDisableData, whose
 * false result cancels the whole operation.
 */
package kd.bos.name;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 姓名格式配置列表插件
 */
public class NameFormatConfigListPlugin extends AbstractListPlugin {

	private static final String DISABLE = "47160c2b000000ac";
	private static final String CTS_NAMECONFIG_FORMAT = "cts_nameconfigformat";

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		if (source instanceof StatusConvert) {
			String operationKey = ((StatusConvert) source).getOperateKey();
			if ("disable".equals(operationKey)) {
				ListSelectedRowCollection coll = args.getListSelectedData();
				if (!checkDisableData(coll)) {
					args.setCancel(true);
				}
			}

		}
	}

	private boolean checkDisableData(ListSelectedRowCollection coll) {
		for (ListSelectedRow row : coll) {
			// Each row is loaded from the cache by primary key; a row that cannot be loaded is
			// skipped rather than blocking the operation.
			DynamicObject nameConfigFromatDy = BusinessDataServiceHelper
					.loadSingleFromCache(row.getPrimaryKeyValue(), CTS_NAMECONFIG_FORMAT);
			if (nameConfigFromatDy != null) {
				// 默认格式不允许被禁用
				String errorMsg = ResManager.loadKDString("不允许禁用全局默认格式/国家地区默认格式。",
						"NameFormatConfigListPlugin_1", "bos-address-formplugin");
				Boolean isGlobalDefault = nameConfigFromatDy.getBoolean("isglobaldefault");
				// Both default cases show the same error message, and checking stops at the first
				// offending row, so later rows are not examined.
				if (isGlobalDefault) {
					this.getView().showErrorNotification(errorMsg);
					return false;
				}
				DynamicObjectCollection countriesColl = nameConfigFromatDy.getDynamicObjectCollection("entryentity1");
				for (DynamicObject countryInfoDy : countriesColl) {
					if (countryInfoDy.getBoolean("isdefault")) {
						this.getView().showErrorNotification(errorMsg);
						return false;
					}
				}
			}
		}
		return true;

	}

}
