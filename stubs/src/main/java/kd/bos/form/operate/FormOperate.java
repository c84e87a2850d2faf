// Stand-in for the platform's form operation.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
