// Stand-in for the platform's form view: what a plug-in asks of the open page.
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void returnDataToParent(Object returnData);
}
