// Stand-in for the platform's data reader: loads a stored object of an entity type by its key.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Store.loadSingle(pk, type.getName());
    }

    /** With or without the reference cache, the stored object. */
    public static DynamicObject loadSingle(Object pk, MainEntityType type, Boolean loadReferenceData) {
        return loadSingle(pk, type);
    }
}
