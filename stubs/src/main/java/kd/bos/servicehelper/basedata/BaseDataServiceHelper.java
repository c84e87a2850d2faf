// Stand-in for the platform's base data service: exchange rates looked up from the rate rows (bd_exrate) of a
// rate table (bd_exratetable) and the exchange rate parameter (bd_exrateparam).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ExRateConfigUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rate in force on the date as stored: {"quoteType": indirect?, "exchangeRate": rate or null}; direct when
     *  indirect conversion is off. */
    public static Map<String, Object> getExchangeRateMap(Long oriCurrId, Long tarCurrId, Long exRateTableId, Date date) {
        DynamicObject rate = rateInForce(oriCurrId, tarCurrId, exRateTableId, date);
        boolean indirect = rate != null && "1".equals(rate.getString("quotation")) && isEnableIndirectRateConversion();
        Map<String, Object> result = new HashMap<>();
        result.put("quoteType", indirect);
        result.put("exchangeRate", rate == null ? null : quoted(rate, indirect, oriCurrId, tarCurrId));
        return result;
    }

    /** The rate in force on the date in the asked quotation (true: indirect). */
    public static BigDecimal getExchangeRateByQuoteType(Long oriCurrId, Long tarCurrId, Long exRateTableId, Date date, boolean indirect) {
        DynamicObject rate = rateInForce(oriCurrId, tarCurrId, exRateTableId, date);
        return rate == null ? null : quoted(rate, indirect, oriCurrId, tarCurrId);
    }

    public static boolean canModifyExchangeRate(Long exRateTableId) {
        DynamicObject table = QueryServiceHelper.queryOne("bd_exratetable", "allowedit", new QFilter[]{new QFilter("id", "=", exRateTableId)});
        return table != null && table.getBoolean("allowedit");
    }

    public static boolean isEnableIndirectRateConversion() {
        DynamicObject param = QueryServiceHelper.queryOne("bd_exrateparam", "indirectconversion", null);
        return param != null && param.getBoolean("indirectconversion");
    }

    /** The stored rate, or 1/rate at the pair's precision (else 10 places) when asked the other way. */
    private static BigDecimal quoted(DynamicObject rate, boolean indirect, Long oriCurrId, Long tarCurrId) {
        if ("1".equals(rate.getString("quotation")) == indirect) {
            return rate.getBigDecimal("excval");
        }
        int scale = ExRateConfigUtil.getExchangeRatePrecision(oriCurrId, tarCurrId);
        return BigDecimal.ONE.divide(rate.getBigDecimal("excval"), scale == 0 ? 10 : scale, RoundingMode.HALF_UP);
    }

    /** The row of the pair and table with the latest effective date on or before the date. */
    private static DynamicObject rateInForce(Long oriCurrId, Long tarCurrId, Long exRateTableId, Date date) {
        QFilter[] filters = {new QFilter("orgcurrency.id", "=", oriCurrId), new QFilter("tarcurrency.id", "=", tarCurrId),
                new QFilter("exratetable.id", "=", exRateTableId), new QFilter("effdate", "<=", date)};
        return QueryServiceHelper.query("bd_exrate", "excval,quotation", filters, "effdate desc").stream().findFirst().orElse(null);
    }
}
