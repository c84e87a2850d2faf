// Stand-in for the platform's list query factory: child groups are those whose long number lies below the given one.
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.IQuery;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.standin.Query;

public class QueryFactory {

    public static IQuery createQuery() {
        return (groupProp, longNumber) -> {
            List<String> ids = new ArrayList<>();
            for (DynamicObject group : Query.load(groupProp.getBaseEntityId(), null, null)) {
                if (TreeListModel.longNumber(group).startsWith(longNumber + ".")) {
                    ids.add(String.valueOf(group.getPkValue()));
                }
            }
            return ids;
        };
    }
}
