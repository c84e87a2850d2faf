/*
 * Hooks into an operation service before and after its transaction. The two overrides and the
 * private disableAddress helper all have empty bodies, so the operation runs as if this plug-in
 * were not registered.
 */
package kd.bos.address.plugin;

import java.util.HashSet;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * <p>地址删除引用判定插件</p>
 *
 */
public class AddressDeleteValidPlugin extends AbstractOperationServicePlugIn {

    /**
     * 删除操作标识
     */
    private static final String DELETE = "delete";

    /**
     * 收货地址实体
     */
    private static final String CTS_ADDRESS = "cts_address";

    /**
     * 编号字段
     */
    private static final String NUMBER = "number";

    /**
     * 在交易事务前做业务
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    private void disableAddress(BeforeOperationArgs e, HashSet<Object> errorPkIds) {
    }

    /**
     * 在交易事务后做业务
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

}
