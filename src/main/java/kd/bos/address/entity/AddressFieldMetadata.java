/*
 * Carries the description of one address input field as a mutable bean. It holds a key and display
 * name, a type and a length from the two address enums, flags for line break and required input, a
 * list of query filters, a preceding key and a division level. Every property is a plain getter
 * and setter pair with no validation, so callers fill and read it freely.
 */
package kd.bos.address.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.address.common.constant.CommonConstant;
import kd.bos.address.enums.AddressFieldLengthEnum;
import kd.bos.address.enums.AddressFiledTypeEnum;
import kd.bos.orm.query.QFilter;

/**
 * 地址字段元数据
 *
 */

public class AddressFieldMetadata {

    private String fieldKey;
    private String fieldName;
    private AddressFiledTypeEnum fieldType;
    private String baseDataEntityId;
    private AddressFieldLengthEnum fieldLength;
    /**
     * Boxed Boolean, so an unset flag reads as null rather than false; callers that unbox it must
     * allow for null.
     */
    private Boolean nextLine;
    private Boolean mustInput;
    /**
     * Starts as an empty list rather than null, so callers can add filters without a null check.
     * The getter hands out this same list, and the setter may replace it with any list, including
     * null.
     */
    private List<QFilter> qFilters = new ArrayList<QFilter>(CommonConstant.ARRAYLIST_INITIAL_CAPACITY);
    private String priviousKey;
    /**
     * Primitive int, so it reads as 0 until set.
     */
    private int adminDivisionLevel;

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public AddressFiledTypeEnum getFieldType() {
        return fieldType;
    }

    public void setFieldType(AddressFiledTypeEnum fieldType) {
        this.fieldType = fieldType;
    }

    public AddressFieldLengthEnum getFieldLength() {
        return fieldLength;
    }

    public void setFieldLength(AddressFieldLengthEnum fieldLength) {
        this.fieldLength = fieldLength;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getBaseDataEntityId() {
        return baseDataEntityId;
    }

    public void setBaseDataEntityId(String baseDataEntityId) {
        this.baseDataEntityId = baseDataEntityId;
    }

    public Boolean getNextLine() {
        return nextLine;
    }

    public void setNextLine(Boolean nextLine) {
        this.nextLine = nextLine;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getPriviousKey() {
        return priviousKey;
    }

    public void setPriviousKey(String priviousKey) {
        this.priviousKey = priviousKey;
    }

    public int getAdminDivisionLevel() {
        return adminDivisionLevel;
    }

    public void setAdminDivisionLevel(int adminDivisionLevel) {
        this.adminDivisionLevel = adminDivisionLevel;
    }
}
