// Stand-in for the host platform's API (kd.bos): saves objects in the thread's current transaction:
// new ones are inserted (a new id when they have none), stored ones updated with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            OrmStore.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject... objs) {
        save(objs);
    }
}
