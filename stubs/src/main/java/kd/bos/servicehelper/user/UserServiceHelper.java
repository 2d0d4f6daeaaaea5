/*
 * Stand-in for the host platform: user answers from the "bos_user" records in the store. A user's
 * departments are the rows of its "entryentity": "dpt" (the department), "isincharge" (the user
 * heads it) and "ispartjob" (a part-time post, not the main one).
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    /** The user's departments; with onlyInCharge those the user heads. */
    public static List<Long> getUserDepartment(long userId, Boolean onlyInCharge) {
        List<Long> departments = new ArrayList<>();
        for (DynamicObject row : posts(userId)) {
            long dept = row.getLong("dpt");
            if (dept != 0L && !departments.contains(dept) && (!Boolean.TRUE.equals(onlyInCharge) || row.getBoolean("isincharge"))) {
                departments.add(dept);
            }
        }
        return departments;
    }

    /** The department of the user's main post (the first not part-time), or 0 when it has none. */
    public static Long getUserMainOrgId(long userId) {
        for (DynamicObject row : posts(userId)) {
            if (!row.getBoolean("ispartjob") && row.getLong("dpt") != 0L) {
                return row.getLong("dpt");
            }
        }
        return 0L;
    }

    private static List<DynamicObject> posts(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null ? new ArrayList<>() : user.getDynamicObjectCollection("entryentity");
    }
}
