package kd.bos.address.enums;

/**
 * 地址字段类型枚举类
 */

public enum AddressFiledTypeEnum {
    /**
     * 基础资料
     */
    BASEDATA,
    /**
     * 文本   一行文本   多行文本
     */
    TEXT,
    /**
     * 复选框
     */
    CHENCKBOX,
    /**
     * 数字
     */
    DECIMAL
}
