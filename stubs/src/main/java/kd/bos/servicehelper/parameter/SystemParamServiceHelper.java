// Stand-in for the platform's system parameter service: public parameters kept as rows of bos_publicparameter.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class SystemParamServiceHelper {

    /** The parameter's value: for a basedata value (its entity named) a map of id, number and name, else the text. */
    public static Object loadPublicParameterFromCache(String name) {
        List<DynamicObject> rows = Query.load("bos_publicparameter", new QFilter[]{new QFilter("number", "=", name)}, null);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        if (row.getString("entity") == null || row.getString("entity").isEmpty()) {
            return row.getString("value");
        }
        DynamicObject basedata = Store.loadSingle(Long.valueOf(row.getString("value")), row.getString("entity"));
        if (basedata == null) {
            return null;
        }
        Map<String, Object> value = new HashMap<>();
        value.put("id", basedata.getPkValue());
        value.put("number", basedata.getString("number"));
        value.put("name", basedata.getString("name"));
        return value;
    }
}
