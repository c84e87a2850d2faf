/*
 * Handles the modal dialog for editing phone-number segments, where each entry row holds an
 * integer from/to pair. A row renders as "from-to", or as a single number when one side is 0. The
 * parent's "segment" parameter is split into rows on open. After each property change or row
 * deletion, the f7 selected list is rebuilt from the rows. The OK button returns the set of
 * segment strings to the parent and closes.
 */
package kd.bos.phone.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.F7SelectedList;

/**
 * 电话号段设置插件
 */
public class TelephoneSegmentPlugin extends AbstractBillPlugIn {

	private static final String BTN_OK = "btnok";
	private static final String FROM = "from";
	private static final String TO = "to";
	private static final String SEGMENT = "segment";
	private static final String F7_SELECTED_LIST_AP = "f7selectedlistap";
	private static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void registerListener(final EventObject e) {
		// Only the OK button click is listened for.
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void click(final EventObject evt) {
		final String key = ((Control) evt.getSource()).getKey();
		if (BTN_OK.equals(key)) {
			this.returnSegmentsToParent();
		}
	}

	/**
	 * 返回号段数据到父页面
	 */
	private void returnSegmentsToParent() {
		final Set<String> segments = this.getSegments();
		// The set must be handed back before close; the parent casts it to Set<String> and joins
		// it with commas.
		this.getView().returnDataToParent(segments);
		this.getView().close();
	}

	/**
	 * 属性变化
	 */
	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String name = e.getProperty().getName();
		// Only the first entry of the change set is read.
		final Integer newValue = (Integer) e.getChangeSet()[0].getNewValue();
		final int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch (name) {
			case FROM: {
				final int to = (int) this.getModel().getValue(TO, rowIndex);
				if (this.compareFromTo(newValue, to)) {
					// An invalid pair resets the edited side to 0, which getSegment treats as
					// empty; for example, entering from 150 while to is 139 resets from to 0.
					this.getModel().setValue(FROM, 0, rowIndex);
				}
				break;
			}
			case TO: {
				final int from = (int) this.getModel().getValue(FROM, rowIndex);
				if (this.compareFromTo(from, newValue)) {
					this.getModel().setValue(TO, 0, rowIndex);
				}
				break;
			}
			default:
				break;
		}
		// The preview list is rebuilt after every property change, including after a reset to 0.
		f7SelectedValue();
	}

	/**
	 * 比较 从 至
	 */
	private boolean compareFromTo(final int from, final int to) {
		boolean ret = false;
		// A 0 on either side means that side is not filled, so nothing is checked yet.
		if (from == 0 || to == 0) {
			ret = false;
		} else {
			if (to < from) {
				this.getView().showTipNotification(
						ResManager.loadKDString("“从”应当小于等于“至”。", "TelephoneSegmentPlugin_0", "bos-address-formplugin"));
				ret = true;
			} else {
				// Both sides must have the same digit count; for example, 13 to 139 is rejected
				// even though 13 ≤ 139.
				if (String.valueOf(to).length() != String.valueOf(from).length()) {
					this.getView().showTipNotification(
							ResManager.loadKDString("“从”和“至”的长度应当一致。", "TelephoneSegmentPlugin_1", "bos-address-formplugin"));
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
		f7SelectedValue();
	}

	/**
	 * 初始化的时候，把父页面的数据添加进来
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		final FormShowParameter parameter = this.getView().getFormShowParameter();
		final String segment = (String) parameter.getCustomParam(SEGMENT);
		if (StringUtils.isBlank(segment)) {
			return;
		}
		final Map<String, Object> splitSegmentMap = this.splitSegment(segment);
		// One row is created per map entry. The map is keyed by the from text, so two segments
		// with the same from keep only the later one; "130-139,150" gives rows (130,139) and (150,
		// to unset).
		final int[] rowIndex = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, splitSegmentMap.size());
		int i = 0;
		for (final Map.Entry<String, Object> entry : splitSegmentMap.entrySet()) {
			this.getModel().setValue(FROM, entry.getKey(), rowIndex[i]);
			if (entry.getValue() != null) {
				this.getModel().setValue(TO, entry.getValue(), rowIndex[i]);
			}
			++i;
		}
		final F7SelectedList f7SelectedList = this.getControl(F7_SELECTED_LIST_AP);
		f7SelectedList.removeAllItems();
		final List<ValueTextItem> items = new ArrayList<ValueTextItem>(10);
		// The preview here comes from the raw comma parts of the parameter, not from the rows, so
		// it can still show duplicates dropped by splitSegment.
		final String[] split = segment.split(",");
		for (final String s : split) {
			items.add(new ValueTextItem("", s));
		}
		f7SelectedList.addItems(items);
	}

	/**
	 * 分割号段，key from，value to
	 */
	private Map<String, Object> splitSegment(final String segment) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		final String[] split = segment.split(",");
		for (final String s : split) {
			if (s.contains("-")) {
				final String[] strings = s.split("-");
				// Only the text before and after the first hyphen is used; "130-139" maps 130 to
				// 139.
				map.put(strings[0], strings[1]);
			} else {
				map.put(s, null);
			}
		}
		return map;
	}

	/**
	 * f7多选缓存列表设置数据
	 */
	private void f7SelectedValue() {
		final List<ValueTextItem> items = new ArrayList<ValueTextItem>(10);
		final Set<String> segments = this.getSegments();
		for (final String segment : segments) {
			items.add(new ValueTextItem("", segment));
		}
		final F7SelectedList f7SelectedList = this.getControl(F7_SELECTED_LIST_AP);
		f7SelectedList.removeAllItems();
		f7SelectedList.addItems(items);
	}

	/**
	 * 获取号段
	 */
	private Set<String> getSegments() {
		// LinkedHashSet keeps row order and drops repeated segment strings; a row with both sides
		// 0 adds "".
		final Set<String> segments = new LinkedHashSet<String>(10);
		final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		for (final DynamicObject object : entryEntity) {
			final String segment = this.getSegment(object.getInt(FROM), object.getInt(TO));
			segments.add(segment);
		}
		return segments;
	}

	/**
	 * 获取号段
	 */
	private String getSegment(final int from, final int to) {
		// (130,139) gives "130-139", (150,0) gives "150", (0,139) gives "139" and (0,0) gives "".
		if (from == 0 || to == 0) {
			if (from != 0) {
				return from + "";
			}
			return (to != 0) ? String.valueOf(to) : "";
		} else {
			return String.valueOf(from) + "-" + to;
		}
	}
}
