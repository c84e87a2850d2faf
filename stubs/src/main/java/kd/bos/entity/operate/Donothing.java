// Stand-in for the platform's operation that runs only its plug-ins' events.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
