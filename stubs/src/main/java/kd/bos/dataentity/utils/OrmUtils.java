// Stand-in for the platform's ORM helpers: the entity type of a Java class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.BeanType;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new BeanType(type);
    }
}
