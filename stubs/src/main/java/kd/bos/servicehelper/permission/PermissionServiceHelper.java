/*
 * Stand-in for the host platform: permission answers. Super and administrator users, and the
 * orgs a user holds each permission item in, are what a caller set here; role permissions are
 * the "perm_role" records in the store, whose "roleperm" entry rows name an "entity" and a
 * "permitem" record (each with a "number").
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static final Set<Long> SUPER_USERS = new HashSet<>();
    private static final Set<Long> ADMIN_USERS = new HashSet<>();
    /** user id + "|" + permission item id -> org ids; a null set means all orgs. */
    private static final Map<String, Set<Long>> PERM_ORGS = new HashMap<>();

    public static void setSuperUser(long userId, boolean isSuper) {
        if (isSuper) {
            SUPER_USERS.add(userId);
        } else {
            SUPER_USERS.remove(userId);
        }
    }

    public static void setAdminUser(long userId, boolean isAdmin) {
        if (isAdmin) {
            ADMIN_USERS.add(userId);
        } else {
            ADMIN_USERS.remove(userId);
        }
    }

    /** Grants the permission item to the user in the given orgs, or in all orgs when orgIds is null. */
    public static void grantPermOrgs(long userId, String permItemId, Set<Long> orgIds) {
        PERM_ORGS.put(userId + "|" + permItemId, orgIds == null ? null : new LinkedHashSet<>(orgIds));
    }

    /** Forgets every user and grant set here. */
    public static void reset() {
        SUPER_USERS.clear();
        ADMIN_USERS.clear();
        PERM_ORGS.clear();
    }

    public static boolean isSuperUser(Long userId) {
        return userId != null && SUPER_USERS.contains(userId);
    }

    public static boolean isAdminUser(long userId) {
        return ADMIN_USERS.contains(userId);
    }

    /**
     * The orgs in which the user holds the permission item; a super user, or a user granted the
     * item in all orgs, gets the all-orgs answer.
     */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId,
                                                  String entityNum, String permItemId) {
        String key = userId + "|" + permItemId;
        if (isSuperUser(userId) || PERM_ORGS.containsKey(key) && PERM_ORGS.get(key) == null) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        Set<Long> orgIds = PERM_ORGS.get(key);
        return new HasPermOrgResult(false, orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds));
    }

    /** The stored role records of that role id, with their permission entries. */
    public static DynamicObject[] getRightPermDataByRoleId(String roleId) {
        return ORM.select("perm_role", new QFilter[]{new QFilter("id", "=", roleId)}).toArray(new DynamicObject[0]);
    }
}
