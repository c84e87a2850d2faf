// Stand-in for the platform's list query factory: child groups are those whose long number lies below the given one.
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.IQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class QueryFactory {

    public static IQuery createQuery() {
        return (groupProp, longNumber) -> {
            List<String> ids = new ArrayList<>();
            String entity = groupProp.getBaseEntityId();
            String path = Query.load(entity, null, null).stream().anyMatch(o -> o.containsProperty("longnumber")) ? "longnumber" : "number";
            for (DynamicObject group : Query.load(entity, new QFilter[]{new QFilter(path, "like", longNumber + ".%")}, null)) {
                ids.add(String.valueOf(group.getPkValue()));
            }
            return ids;
        };
    }
}
