// Stand-in for the platform's delete service: removes the rows of the keys with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    public static int delete(MainEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type, pk);
        }
        return pks.length;
    }
}
