/*
 * Holds shared numeric constants for the address module.
 */
package kd.bos.address.common.constant;

/**
 * 通用常量
 */
public  class  CommonConstant {

    /**
     * Initial capacity for new lists, such as the filter list in AddressFieldMetadata; it only
     * sizes the starting array and does not cap growth.
     */
    public static final int ARRAYLIST_INITIAL_CAPACITY = 10;


}
