// Stand-in for the platform's exchange rate settings: the precision control switch, its config and the
// precision of a currency pair, read from the exchange rate parameter (bd_exrateparam).
package kd.bos.form.field;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExRateConfigUtil {

    public static boolean isEnableExRatePrecisionControl() {
        DynamicObject param = QueryServiceHelper.queryOne("bd_exrateparam", "precisioncontrol", null);
        return param != null && param.getBoolean("precisioncontrol");
    }

    /** {"showtailzero": Boolean}, or null with no parameter. */
    public static Map<String, Object> getExRatePrecisionControlConfig() {
        DynamicObject param = QueryServiceHelper.queryOne("bd_exrateparam", "showtailzero", null);
        return param == null ? null : Collections.singletonMap("showtailzero", param.getBoolean("showtailzero"));
    }

    /** The precision set for the pair, or 0. */
    public static int getExchangeRatePrecision(Long oriCurrId, Long tarCurrId) {
        DynamicObject pair = QueryServiceHelper.queryOne("bd_exrateparam", "precisions.precision", new QFilter[]{
                new QFilter("precisions.oricurrency.id", "=", oriCurrId), new QFilter("precisions.tarcurrency.id", "=", tarCurrId)});
        return pair == null ? 0 : pair.getInt("precisions.precision");
    }
}
