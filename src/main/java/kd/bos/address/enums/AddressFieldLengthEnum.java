package kd.bos.address.enums;

/**
 * 地址字段长度
 *
 */

public enum AddressFieldLengthEnum {
    /**
     * 长
     */
    LONG,
    /**
     * 中
     */
    MEDIUM,
    /**
     * 短
     */
    SHORT
}
