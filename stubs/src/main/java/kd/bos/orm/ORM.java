// Stand-in for the platform's ORM: existence checks on the stand-in's tables.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Query.load(entityName, filters, null).isEmpty();
    }
}
