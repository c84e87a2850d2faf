// Stand-in for the platform's reference check: whether any entity's basedata field holds the key.
package kd.bos.servicehelper.basedata;

import java.sql.ResultSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Db;
import kd.bos.standin.MetaFiles;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityName, Object pk) {
        for (String number : MetaFiles.numbers()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            if (type.getAlias() != null && refers(type, entityName, pk)) {
                return true;
            }
        }
        return false;
    }

    private static boolean refers(DynamicObjectType type, String entityName, Object pk) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                if (refers(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), entityName, pk)) {
                    return true;
                }
            } else if (p instanceof DynamicComplexProperty && entityName.equals(((DynamicComplexProperty) p).getBaseEntityId())
                    && !((DynamicProperty) p).isDbIgnore()) {
                String sql = "SELECT 1 FROM " + type.getAlias() + " WHERE " + ((DynamicProperty) p).getAlias() + " = ?";
                if (Db.query(sql, new Object[]{pk}, ResultSet::next)) {
                    return true;
                }
            }
        }
        return false;
    }
}
