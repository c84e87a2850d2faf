// Stand-in for the platform's exchange rate field editor: the rate field and the keys of the fields it follows.
package kd.bos.form.field;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;

public class ExchangeRateEdit extends FieldEdit {

    public String getOriginalCurrencyFieldKey() {
        return related("originalCurrency");
    }

    public String getTargetCurrencyFieldKey() {
        return related("targetCurrency");
    }

    public String getExRateTypeFieldKey() {
        return related("rateType");
    }

    public String getExRateDateFieldKey() {
        return related("rateDate");
    }

    public String getExRateQuotationKey() {
        return related("quotation");
    }

    /** A related field key from the rate field's metadata, in the header or an entry. */
    private String related(String name) {
        JSONObject meta = ((FormView) view).getMeta();
        JSONArray entries = meta.getJSONArray("entries");
        for (int e = -1; e < (entries == null ? 0 : entries.size()); e++) {
            JSONArray fields = (e < 0 ? meta : entries.getJSONObject(e)).getJSONArray("fields");
            for (int i = 0; fields != null && i < fields.size(); i++) {
                if (key.equals(fields.getJSONObject(i).getString("key"))) {
                    return fields.getJSONObject(i).getString(name);
                }
            }
        }
        return null;
    }
}
