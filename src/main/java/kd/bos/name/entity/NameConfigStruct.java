/*
 * Serializable holder for one displayed field of a name structure: its key, localized label,
 * required flag, custom label, whether it is a base-data reference and which form backs it, an
 * optional default value, and the selectable items for combo fields. NameUtil.getNameStyleConfig
 * builds one per query row. Fields are boxed and unvalidated, so any getter may return null.
 */
package kd.bos.name.entity;

import java.io.Serializable;
import java.util.List;

public class NameConfigStruct implements Serializable {
	private String fieldName;
	private String fieldKey;
	private Boolean mustInput;
	private String customerTag;
	private Boolean basedata;
	private String formId;
	private String defaultValue;
	/**
	 * Left null unless the field key is title or positionaltitle, in which case it holds the names
	 * of the enabled cts_title items.
	 */
	private List<String> comboValues;

	public List<String> getComboValues() {
		return comboValues;
	}

	public void setComboValues(List<String> comboValues) {
		this.comboValues = comboValues;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public Boolean getMustInput() {
		return mustInput;
	}

	public void setMustInput(Boolean mustInput) {
		this.mustInput = mustInput;
	}

	public String getCustomerTag() {
		return customerTag;
	}

	public void setCustomerTag(String customerTag) {
		this.customerTag = customerTag;
	}

	public Boolean getBasedata() {
		return basedata;
	}

	public void setBasedata(Boolean basedata) {
		this.basedata = basedata;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

}
