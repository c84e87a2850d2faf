// Stand-in for the platform's list import operation object.
package kd.bos.form.operate.listop;

import kd.bos.form.operate.FormOperate;

public class ImportData extends FormOperate {
}
