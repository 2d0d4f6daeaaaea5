/* Stand-in for the host platform: saves records into the in-memory store (see kd.bos.orm.ORM). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] records) {
        return ORM.save(records);
    }

    public static void update(DynamicObject[] records) {
        ORM.save(records);
    }

    public static void update(DynamicObject record) {
        ORM.save(new DynamicObject[]{record});
    }
}
