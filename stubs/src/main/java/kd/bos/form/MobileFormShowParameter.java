// Stand-in for the platform's mobile form show parameter: opens a form on the mobile client.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;
}
