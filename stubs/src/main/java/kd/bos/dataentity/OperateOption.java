// Stand-in for the platform's operation options: the options an operation is run with (none are read here).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
