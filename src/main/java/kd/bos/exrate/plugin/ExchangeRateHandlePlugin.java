/*
 * Keeps every exchange-rate field on the form in step with its related fields: original currency,
 * target currency, rate type, date and quotation. On first use it walks the form's control tree
 * and stores three Base64-serialized entries in the page cache: the rate field keys, every related
 * key, and a map from each related key to the rate fields that use it. The event handlers read
 * those entries. New, copied and added rows get their rate and quotation from reCalculateRow,
 * which fetches the rate from BaseDataServiceHelper, applies precision rules and writes the
 * quotation before the rate. After binding, the plugin sets whether each field can be edited,
 * hides quotation fields when indirect conversion is off, and sets trailing-zero display. A change
 * to a related field recalculates one row or a whole entry.
 */
package kd.bos.exrate.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.field.ExRateConfigUtil;
import kd.bos.form.field.ExchangeRateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Holds no instance fields besides the logger; all data shared between event handlers lives in the
 * page cache under exchangeRateRelationKeyList, exchangeRateKeyList and exchangRateMap.
 */
public class ExchangeRateHandlePlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(ExchangeRateHandlePlugin.class);

	/**
	 * Passes false, so rates and quotations are computed without changing whether the fields can
	 * be edited.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 新增状态下带出汇率
		initExRateAndQuotationInAddNewStatus(false);
	}

	/**
	 * The cache must be built first: initExRateLock deserializes exchangeRateKeyList without
	 * checking for null, and quotationControl does nothing while that entry is absent.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initExchangeRateGroupKeyInCache();
		initExRateLock();
		quotationControl();
		initExRateShowTailZero();
	}

	/**
	 * Every copied rate is first set to -1, so the recalculation that follows sees a change on
	 * each row. The recalculation runs with the model's init mode ended, and init mode is begun
	 * again afterwards.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		initRateCopyValue();
		getModel().endInit();
		initExRateAndQuotationInAddNewStatus(false);
		getModel().beginInit();
	}

	// 复制数据后先重置汇率值，再重新计算
	private void initRateCopyValue() {
		initExchangeRateGroupKeyInCache();
		ArrayList<String> exchangeRateKeyList = SerializationUtils
				.deSerializeFromBase64(getPageCache().get("exchangeRateKeyList"));
		// Entry rates are reset on every existing row; header rates are set once without a row
		// index.
		for (String exRateKey : exchangeRateKeyList) {
			ExchangeRateEdit exRateEdit = getControl(exRateKey);
			log.info("汇率控件,exRateKey:" + exRateKey);
			IDataEntityType parentEntityType = exRateEdit.getProperty().getParent();
			if (parentEntityType instanceof EntryType) {
				// 单据体汇率
				DynamicObjectCollection entryDyColl = (DynamicObjectCollection) this.getModel().getDataEntity()
						.get(parentEntityType.getName());
				for (int i = 0; i < entryDyColl.size(); i++) {
					this.getModel().setValue(exRateEdit.getFieldKey(), BigDecimal.valueOf(-1), i);
				}
			} else {
				// 单据头汇率
				this.getModel().setValue(exRateEdit.getFieldKey(), BigDecimal.valueOf(-1));
			}
		}
	}

	/**
	 * Related-field changes reach this method, but changes to a rate field itself return at once,
	 * including the rate writes made by setExRateAndQuotation.
	 */
	@SuppressWarnings("unchecked")
	public void propertyChanged(PropertyChangedArgs e) {
		initExchangeRateGroupKeyInCache();
		String propName = e.getProperty().getName();
		Control control = getControl(propName);
		if (control instanceof ExchangeRateEdit) {
			return;
		}
		ArrayList<String> exchangeRateRelationKeyList = SerializationUtils
				.deSerializeFromBase64(getPageCache().get("exchangeRateRelationKeyList"));
		// Only keys collected from some rate control's related fields are handled; any other
		// property change is ignored.
		if (exchangeRateRelationKeyList.contains(propName)) {
			Map<String, Set<String>> exchangRateMap = SerializationUtils
					.deSerializeFromBase64(getPageCache().get("exchangRateMap"));
			// 属性是汇率某一分组的字段
			Set<String> exRateKeySet = exchangRateMap.get(propName);
			// One field can feed several rate controls, so each rate field mapped to the changed
			// key is handled in turn.
			for (String exRateKey : exRateKeySet) {
				ExchangeRateEdit exRateEdit = getControl(exRateKey);
				// Only the first entry of the change set supplies the row, so a change spanning
				// several rows recalculates against the first row's index.
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				// The rate key maps to its own field and is skipped. A quotation change refetches
				// only that rate. The other related keys (currencies, type, date) go to the group
				// recalculation.
				if (propName.equals(exRateEdit.getKey()) || propName.equals(exRateEdit.getExRateQuotationKey())) {
					// 报价方式变化时重新取汇率
					if(propName.equals(exRateEdit.getExRateQuotationKey())) {
						handleQuotationChange(exRateEdit, rowIndex);
					}
					continue;
				}
				handleExRateGroupChange(e.getProperty(), exRateEdit, rowIndex);
			}
		}
	}

	/**
	 * Rate fields are found by scanning the first added row's entity type, and the same list is
	 * used for every added row. Passing true also sets each new row's editable state.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		initExchangeRateGroupKeyInCache();
		RowDataEntity[] entities = e.getRowDataEntities();
		List<String> keys = new ArrayList<>();
		if(entities.length > 0) {
			ArrayList<String> exchangeRateKeyList = SerializationUtils
					.deSerializeFromBase64(getPageCache().get("exchangeRateKeyList"));
			DynamicObject dataEntity = entities[0].getDataEntity();
			for(IDataEntityProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
				// Keeps only properties that are exchange-rate properties and also have a rate
				// control indexed in the cache.
				if(!(prop instanceof ExchangeRateProp) || !exchangeRateKeyList.contains(prop.getName())) {
					continue;
				}
				keys.add(prop.getName());
			}
		}
		for(RowDataEntity rowDataEntity : entities) {
			for(String exRateKey : keys) {
				ExchangeRateEdit edit = getControl(exRateKey);
				initExRateAndQuotation(edit, rowDataEntity.getRowIndex(), true);
			}
		}
	}
	
	/**
	 * Refetches the rate for the quotation the user chose, leaving the quotation as it is. If any
	 * of the five inputs is null, the method returns without writing anything.
	 */
	private void handleQuotationChange(ExchangeRateEdit exRateEdit, int currentRowIndex) {
		DynamicObject ori = (DynamicObject) getValue(exRateEdit.getOriginalCurrencyFieldKey(), currentRowIndex);
		DynamicObject target = (DynamicObject) getValue(exRateEdit.getTargetCurrencyFieldKey(), currentRowIndex);
		DynamicObject exRateType = (DynamicObject) getValue(exRateEdit.getExRateTypeFieldKey(), currentRowIndex);
		Date date = (Date) getValue(exRateEdit.getExRateDateFieldKey(), currentRowIndex);
		String quotation = (String) getValue(exRateEdit.getExRateQuotationKey(), currentRowIndex);
		if(ori == null || target == null || exRateType == null || date == null || quotation == null) {
			return;
		}
		// Quotation "0" maps to false and any other value to true. For example, "1" asks for the
		// rate by the other quote type, matching reCalculateRow, which writes "1" when the service
		// reports quoteType true.
		boolean quotationType = !"0".equals(quotation);
		BigDecimal rate = BaseDataServiceHelper.getExchangeRateByQuoteType(
				(Long)ori.getPkValue(), (Long)target.getPkValue(), (Long) exRateType.getPkValue(), date, quotationType);
		// 处理小数位数
		rate = exRateHandleScale(exRateEdit, rate, (Long) ori.getPkValue(), (Long) target.getPkValue());
		getModel().setValue(exRateEdit.getFieldKey(), rate, currentRowIndex);
	}

	/**
	 * Example: a header currency feeding a rate on a three-row entry recalculates rows 0, 1 and 2.
	 * A change inside the entry recalculates only the row that changed.
	 */
	private void handleExRateGroupChange(IDataEntityProperty changeProp, ExchangeRateEdit exRateEdit, int currentRowIndex) {
		boolean isInEntry = exRateEdit.getProperty().getParent() instanceof EntryType;
		boolean isNeedRecalculateEntry = isNeedRecalculateEntry(changeProp, isInEntry);
		if (isNeedRecalculateEntry) {
			// 触发某一单据体重新计算汇率事件
			reCalculateEntry(exRateEdit);
		} else {
			reCalculateRow(exRateEdit, currentRowIndex, true);
		}
	}
	

	/**
	 * Uses compareTo, so 1.0 and 1.00 count as unchanged. Null against a value counts as a change;
	 * two nulls do not.
	 */
	private boolean isChangeDecimalValue(BigDecimal oldValue, BigDecimal newValue) {
		if (oldValue == null && newValue == null) {
			return false;
		}
		if (oldValue == null || newValue == null) {
			return true;
		}
		
		return oldValue.compareTo(newValue) != 0;
	}
	
	/**
	 * Relies on equals. A non-null old value against a null new value counts as a change, because
	 * equals(null) returns false.
	 */
	private boolean isChangeValue(Object oldValue, Object newValue) {
		if (oldValue == null && newValue == null) {
			return false;
		}
		if (oldValue == null) {
			return true;
		}
		
		return !oldValue.equals(newValue);
	}

	/**
	 * Header fields are read without a row index, so every entry row sees the same header value
	 * and a row index of -1 is harmless for them.
	 */
	private Object getValue(String key, int currentRowIndex) {
		FieldEdit edit = getControl(key);
		if (edit.getEntryKey() != null) {
			return this.getModel().getValue(key, currentRowIndex);
		}
		return this.getModel().getValue(key);
	}

	/**
	 * Returns true only when a header field changed and the rate lives in an entry. In every other
	 * case only the current row is recalculated.
	 */
	private boolean isNeedRecalculateEntry(IDataEntityProperty changeProp, boolean isExRateInEntry) {
		boolean isPropInEntry = changeProp.getParent() instanceof EntryType;
		if (!isPropInEntry && isExRateInEntry) {
			return true;
		}
		return false;
	}

	private void reCalculateEntry(ExchangeRateEdit exRateEdit) {
		String entryKey = exRateEdit.getEntryKey();
		// The row count comes from the entry collection, so every existing row is recalculated,
		// including rows with empty inputs.
		DynamicObjectCollection entryColl = (DynamicObjectCollection) this.getModel().getDataEntity(true).get(entryKey);
		for (int i = 0; i < entryColl.size(); i++) {
			// 重新计算汇率和汇率类型
			reCalculateRow(exRateEdit, i, true);
		}
	}

	/**
	 * Picks one of three cases and passes the old and new values to setExRateAndQuotation, which
	 * uses them to decide how to write. The i argument is -1 for header rates.
	 */
	private void reCalculateRow(ExchangeRateEdit exRateEdit, int i, boolean canControlEntity) {
		DynamicObject ori= (DynamicObject) getValue(exRateEdit.getOriginalCurrencyFieldKey(), i);
		DynamicObject target = (DynamicObject) getValue(exRateEdit.getTargetCurrencyFieldKey(), i);
		DynamicObject exRateType = (DynamicObject) getValue(exRateEdit.getExRateTypeFieldKey(), i);
		Date date = (Date) getValue(exRateEdit.getExRateDateFieldKey(), i);
		String oldQuotationVal = (String) getValue(exRateEdit.getExRateQuotationKey(), i);
		BigDecimal oldExRateVal = (BigDecimal) getValue(exRateEdit.getFieldKey(), i);
		// Identical currencies win even when the rate type or date is missing. The rate is always
		// 1 with quotation "0", and the fields are locked.
		if (ori != null && target != null && ori.getPkValue().equals(target.getPkValue())) {
			String quotationVal = "0";
			BigDecimal exchangeRate = BigDecimal.ONE;
			boolean isChangeExRate = isChangeDecimalValue(oldExRateVal, exchangeRate);
			boolean isChangeQuotation = isChangeValue(oldQuotationVal, quotationVal);
			// 原币与目标币相同时汇率为1
			setExRateAndQuotation(exRateEdit, exchangeRate, quotationVal, i, false, isChangeExRate, isChangeQuotation, canControlEntity);
		} else if (ori != null && target != null && exRateType != null && date != null) {
			// The returned map is read for "quoteType" (a boolean turned into quotation "1" or
			// "0") and "exchangeRate".
			Map<String,Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(
					(Long)ori.getPkValue(), (Long)target.getPkValue(), (Long) exRateType.getPkValue(), date);
			
			String quotationVal = "0";
			if ((boolean) exchangeRateByRules.get("quoteType")) {
				quotationVal = "1";
			}
			BigDecimal exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
			// 判断是否可为空，不可为空时，将汇率设为0
			if(exchangeRate == null) {
				// No rate found: a field that allows null gets null, otherwise zero.
				exchangeRate = exRateEdit.getProperty().isEnableNull() ? null : BigDecimal.ZERO;
			}
			exchangeRate = exRateHandleScale(exRateEdit, exchangeRate, (Long) ori.getPkValue(), (Long) target.getPkValue());
			boolean isChangeExRate = isChangeDecimalValue(oldExRateVal, exchangeRate);
			boolean isChangeQuotation = isChangeValue(oldQuotationVal, quotationVal);
			// Whether the user may edit the rate and quotation depends only on the rate type.
			boolean canModify = BaseDataServiceHelper.canModifyExchangeRate((Long) exRateType.getPkValue());
			setExRateAndQuotation(exRateEdit, exchangeRate, quotationVal, i, canModify, isChangeExRate, isChangeQuotation, canControlEntity);
		} else {// 原币或目标或汇率类型或日期为空，汇率需置为空，不可手工修改
			// 判断是否可为空，不可为空时，将汇率设为0
			BigDecimal nullVal = exRateEdit.getProperty().isEnableNull() ? null : BigDecimal.ZERO;
			boolean isChangeExRate = isChangeDecimalValue(oldExRateVal, nullVal);
			boolean isChangeQuotation = isChangeValue(oldQuotationVal, null);
			setExRateAndQuotation(exRateEdit, nullVal, null, i, false, isChangeExRate, isChangeQuotation, canControlEntity);
		}
	}

	// 如果启用了汇率精度控制，汇率小数位数超过精度时置为0
	private BigDecimal exRateHandleScale(ExchangeRateEdit exRateEdit, BigDecimal exchangeRate, Long oriCurrId, Long tarCurrId) {
		// With precision control off, or for a null rate, the value is returned as given.
		if (exchangeRate != null && ExRateConfigUtil.isEnableExRatePrecisionControl()) {
			// 优先使用币别对的汇率精度，为0时使用字段精度
			int currencyPairScale = ExRateConfigUtil.getExchangeRatePrecision(oriCurrId, tarCurrId);
			// A pair precision of zero means none is set for the currency pair, so the field's own
			// scale is used instead.
			if(currencyPairScale == 0){
				ExchangeRateProp erp = (ExchangeRateProp) exRateEdit.getProperty();
				currencyPairScale = erp.getScale();
			}
			// Trailing zeros are removed before the scale is measured. Example: 6.12340 becomes
			// scale 4; with precision 3 the rate becomes zero, and with precision 4 it is kept.
			// Whole values such as 100 strip to a negative scale and always pass.
			int exRateScale = exchangeRate.stripTrailingZeros().scale();
			if (exRateScale > currencyPairScale) {
				exchangeRate = BigDecimal.ZERO;
			}
			return exchangeRate;
		}
		return exchangeRate;
	}

	/**
	 * isChangeExRate and isChangeQuotation decide how the quotation is written; canControlEntity
	 * decides whether the enable state is touched.
	 */
	private void setExRateAndQuotation(ExchangeRateEdit exRateEdit, BigDecimal exchangeRate, String quotationVal,
			int currentRowIndex, boolean enable, boolean isChangeExRate, boolean isChangeQuotation, boolean canControlEntity) {
		String exRateKey = exRateEdit.getKey();
		String exRateFieldKey = exRateEdit.getFieldKey();
		String quotationKey = exRateEdit.getExRateQuotationKey();
		// When both values change, the quotation is written inside the model's init mode, and its
		// control is then refreshed explicitly. It uses the row-indexed refresh only for entry
		// rates.
		if (isChangeExRate && isChangeQuotation) {
			// 先设置报价方式值
			this.getModel().beginInit();
			this.getModel().setValue(quotationKey, quotationVal, currentRowIndex);
			this.getModel().endInit();
			if(exRateEdit.getEntryKey() == null) {
				this.getView().updateView(quotationKey);
			}else {
				this.getView().updateView(quotationKey, currentRowIndex);
			}
		} else {
			this.getModel().setValue(quotationKey, quotationVal, currentRowIndex);
		}
		// 再设置汇率值
		this.getModel().setValue(exRateFieldKey, exchangeRate, currentRowIndex);
		// When false, as on new or copied data, the current editable state of both fields is left
		// alone.
		if(canControlEntity) {
			setExRateAndQuotationEnable(enable, exRateEdit, exRateKey, quotationKey, currentRowIndex);
		}
	}

	private void setExRateAndQuotationEnable(boolean enable, ExchangeRateEdit exRateEdit, String exRateKey,
			String quotationKey, int currentRowIndex) {
		// Entry rates lock or unlock only the given row's cells; header rates lock or unlock the
		// controls themselves.
		if (exRateEdit.getProperty().getParent() instanceof EntryType) {
			this.getView().setEnable(enable, currentRowIndex, new String[] { exRateKey, quotationKey });
		} else {
			this.getView().setEnable(enable, new String[] { exRateKey, quotationKey });
		}
	}

	// 初始化各汇率字段及报价方式是否可编辑
	private void initExRateLock() {
		ArrayList<String> exchangeRateKeyList = SerializationUtils
				.deSerializeFromBase64(getPageCache().get("exchangeRateKeyList"));
		// Header rates use row -1; entry rates are checked on every existing row.
		for (String exRateKey : exchangeRateKeyList) {
			ExchangeRateEdit exRateEdit = getControl(exRateKey);
			log.info("汇率控件,exRateKey:" + exRateKey);
			IDataEntityType parentEntityType = exRateEdit.getProperty().getParent();
			if (parentEntityType instanceof EntryType) {
				// 单据体汇率
				DynamicObjectCollection entryDyColl = (DynamicObjectCollection) this.getModel().getDataEntity()
						.get(parentEntityType.getName());
				for (int i = 0; i < entryDyColl.size(); i++) {
					calExRateLock(exRateEdit, i);
				}
			} else {
				// 单据头汇率
				calExRateLock(exRateEdit, -1);
			}
		}
	}

	// 设置单个编辑器的汇率和报价方式是否可输入
	private void calExRateLock(ExchangeRateEdit exRateEdit, int i) {
		DynamicObject ori = (DynamicObject) getValue(exRateEdit.getOriginalCurrencyFieldKey(), i);
		DynamicObject target = (DynamicObject) getValue(exRateEdit.getTargetCurrencyFieldKey(), i);
		DynamicObject exRateType = (DynamicObject) getValue(exRateEdit.getExRateTypeFieldKey(), i);
		Date date = (Date) getValue(exRateEdit.getExRateDateFieldKey(), i);
		// Uses the same three cases as reCalculateRow, but only sets editability and writes no
		// values.
		if (ori != null && target != null && ori.getPkValue().equals(target.getPkValue())) {
			setExRateAndQuotationEnable(false, exRateEdit, exRateEdit.getKey(), exRateEdit.getExRateQuotationKey(), i);
		} else if (ori != null && target != null && exRateType != null && date != null) {
			boolean canModify = BaseDataServiceHelper.canModifyExchangeRate((Long) exRateType.getPkValue());
			setExRateAndQuotationEnable(canModify, exRateEdit, exRateEdit.getKey(), exRateEdit.getExRateQuotationKey(),
					i);
		} else {// 原币或目标或汇率类型或日期为空，不可手工修改
			setExRateAndQuotationEnable(false, exRateEdit, exRateEdit.getKey(), exRateEdit.getExRateQuotationKey(), i);
		}
	}

	private void initExRateAndQuotationInAddNewStatus(boolean canControlEntity) {
		initExchangeRateGroupKeyInCache();
		ArrayList<String> exchangeRateKeyList = SerializationUtils
				.deSerializeFromBase64(getPageCache().get("exchangeRateKeyList"));
		// For each indexed rate field, entry rates are computed per row and header rates once with
		// row -1.
		for (String exRateKey : exchangeRateKeyList) {
			ExchangeRateEdit exRateEdit = getControl(exRateKey);
			log.info("汇率控件,exRateKey:" + exRateKey);
			IDataEntityType parentEntityType = exRateEdit.getProperty().getParent();
			if (parentEntityType instanceof EntryType) {
				// 单据体汇率
				DynamicObjectCollection entryDyColl = (DynamicObjectCollection) this.getModel().getDataEntity()
						.get(parentEntityType.getName());
				for (int i = 0; i < entryDyColl.size(); i++) {
					initExRateAndQuotation(exRateEdit, i, canControlEntity);
				}
			} else {
				// 单据头汇率
				initExRateAndQuotation(exRateEdit, -1, canControlEntity);
			}
		}
	}

	private void initExRateAndQuotation(ExchangeRateEdit exRateEdit, int currentRowIndex, boolean canControlEntity) {
		reCalculateRow(exRateEdit, currentRowIndex, canControlEntity);
	}

	// 在缓存中存放汇率关系字段和汇率字段
	private void initExchangeRateGroupKeyInCache() {
		// The relation list entry acts as the "already built" flag, so the control tree is walked
		// once per page cache and later calls only deserialize.
		if (getPageCache().get("exchangeRateRelationKeyList") == null) {
			List<String> exchangeRateRelationKeyList = new ArrayList<>();
			List<String> exchangeRateKeyList = new ArrayList<>();
			Map<String, Set<String>> exchangRateMap = new HashMap<String, Set<String>>();
			FormRoot root = (FormRoot) getView().getRootControl();
			createExchangeRateControlIndex(root.getItems(), exchangeRateRelationKeyList, exchangeRateKeyList,
					exchangRateMap);
			getPageCache().put("exchangeRateRelationKeyList",
					SerializationUtils.serializeToBase64(exchangeRateRelationKeyList));
			getPageCache().put("exchangeRateKeyList", SerializationUtils.serializeToBase64(exchangeRateKeyList));
			getPageCache().put("exchangRateMap", SerializationUtils.serializeToBase64(exchangRateMap));
		}
	}

	private void quotationControl() {
		// Quotation fields are hidden only when the service reports indirect rate conversion
		// disabled; they are never shown again here.
		if (getPageCache().get("exchangeRateKeyList") != null) {
			List<String> exchangeRateKeyList = SerializationUtils
					.deSerializeFromBase64(getPageCache().get("exchangeRateKeyList"));
			boolean enableIndirectRate = BaseDataServiceHelper.isEnableIndirectRateConversion();
			if (!enableIndirectRate) {
				for (String exRateKey : exchangeRateKeyList) {
					ExchangeRateEdit exchangeRateEdit = getControl(exRateKey);
					getView().setVisible(Boolean.FALSE, new String[] { exchangeRateEdit.getExRateQuotationKey() });
				}
			}
		}
	}

	/**
	 * Recurses depth-first into every container. A key shared by several rate controls is added to
	 * the relation list once per control, and its map entry gathers all of them. Example: rate1
	 * and rate2 both using field curr give curr → {rate1, rate2}.
	 */
	private void createExchangeRateControlIndex(List<Control> items, List<String> exchangeRateRelationKeyList,
			List<String> exchangeRateKeyList, Map<String, Set<String>> exchangRateMap) {
		for (Control ctl : items) {
			if (ctl instanceof ExchangeRateEdit) {
				ExchangeRateEdit edit = (ExchangeRateEdit) ctl;
				String oriKey = edit.getOriginalCurrencyFieldKey();
				String tarKey = edit.getTargetCurrencyFieldKey();
				String exRateTypeKey = edit.getExRateTypeFieldKey();
				String dateKey = edit.getExRateDateFieldKey();
				String exRateKey = edit.getKey();
				String quatationKey = edit.getExRateQuotationKey();
				exchangeRateRelationKeyList.add(oriKey);
				exchangeRateRelationKeyList.add(tarKey);
				exchangeRateRelationKeyList.add(exRateTypeKey);
				exchangeRateRelationKeyList.add(dateKey);
				exchangeRateRelationKeyList.add(exRateKey);
				exchangeRateRelationKeyList.add(quatationKey);
				exchangeRateKeyList.add(exRateKey);
				handleExchangRateMap(exchangRateMap, oriKey, exRateKey);
				handleExchangRateMap(exchangRateMap, tarKey, exRateKey);
				handleExchangRateMap(exchangRateMap, exRateTypeKey, exRateKey);
				handleExchangRateMap(exchangRateMap, dateKey, exRateKey);
				handleExchangRateMap(exchangRateMap, exRateKey, exRateKey);
				handleExchangRateMap(exchangRateMap, quatationKey, exRateKey);
			}
			if (ctl instanceof Container) {
				createExchangeRateControlIndex(((Container) ctl).getItems(), exchangeRateRelationKeyList,
						exchangeRateKeyList, exchangRateMap);
			}
		}
	}

	/**
	 * Creates the set the first time a key is seen and adds to it afterwards; a repeated val is
	 * stored once.
	 */
	private void handleExchangRateMap(Map<String, Set<String>> exchangRateMap, String key, String val) {
		if (exchangRateMap.get(key) == null) {
			Set<String> exchangeRateKeySet = new HashSet<>();
			exchangeRateKeySet.add(val);
			exchangRateMap.put(key, exchangeRateKeySet);
		} else {
			exchangRateMap.get(key).add(val);
		}
	}

	/**
	 * Acts only when precision control is on, its config exists and showtailzero is true;
	 * otherwise display is unchanged.
	 */
	private void initExRateShowTailZero() {
		if (!ExRateConfigUtil.isEnableExRatePrecisionControl()) {
			return;
		}
		Map<String, Object> config = ExRateConfigUtil.getExRatePrecisionControlConfig();
		if (config == null) {
			return;
		}
		boolean showTailZero = (boolean) config.get("showtailzero");
		initExchangeRateGroupKeyInCache();
		ArrayList<String> exchangeRateKeyList = SerializationUtils
				.deSerializeFromBase64(getPageCache().get("exchangeRateKeyList"));
		for (String exRateKey : exchangeRateKeyList) {
			ExchangeRateEdit exchangeRateEdit = getControl(exRateKey);
			IDataEntityType parentEntityType = exchangeRateEdit.getProperty().getParent();
			// Entry rates on a non-mobile view are configured through the entry control's column
			// editor. Header rates, and entry rates on a mobile view, are configured through the
			// control's metadata.
			if (parentEntityType instanceof EntryType && !(getView() instanceof IMobileView)) {
				// 分录处理
				IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
				if (showTailZero) {
					proxy.invokeControlMethod(parentEntityType.getName(), "setColEditorProp",
							new Object[] { exRateKey, "sz", Boolean.FALSE });
				}
			} else {
				// 单据头处理
				if (showTailZero) {
					this.getView().updateControlMetadata(exRateKey,
							Collections.singletonMap("item", Collections.singletonMap("sz", Boolean.FALSE)));
				}
			}
		}
	}
}
