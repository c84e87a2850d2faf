// Stand-in for the platform's operation object: the key and type of an operation a page runs.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private String operateKey;
    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
