/*
 * Stand-in for the host platform: org structure answers from the "bos_org_structure" records in
 * the store. Each record places an "org" under a "parent" org (both bos_org records or ids) in a
 * "view", whose id is the number of the view type ("01" is view 1, "15" is view 15); records with
 * "isfreeze" set are left out. Business units relate to admin orgs through the
 * "bos_org_orgrelation_dept" records ("fromorg" -> "toorg").
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** Every org placed in the view. */
    public static List<Long> getAllOrg(String viewType) {
        return new ArrayList<>(structure(viewNumber(viewType)).keySet());
    }

    /** The org at the top of the structure: the first org placed without a parent, or 0 when none is. */
    public static long getRootOrgId() {
        for (Map.Entry<Long, Long> entry : structure(null).entrySet()) {
            if (entry.getValue() == 0L) {
                return entry.getKey();
            }
        }
        return 0L;
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return subordinates(viewNumber(viewType), orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        return subordinates(viewId, orgIds, includeSelf);
    }

    /** The org's parent, its parent's parent and so on up to the top of the view. */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = structure(viewNumber(viewType));
        Set<Long> superiors = new LinkedHashSet<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && parent != orgId && superiors.add(parent)) {
            parent = parents.get(parent);
        }
        return new ArrayList<>(superiors);
    }

    /** Whether the org is placed in the view of that function. */
    public static boolean checkOrgFunction(long orgId, String viewType) {
        return structure(viewNumber(viewType)).containsKey(orgId);
    }

    /**
     * The admin orgs related to the given business units; with includeSub their subordinates in
     * the admin view ("01") are added.
     */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSub) {
        Set<Long> adminOrgs = new LinkedHashSet<>();
        for (DynamicObject relation : QueryServiceHelper.query("bos_org_orgrelation_dept", "toorg",
                new QFilter[]{new QFilter("fromorg", "in", orgIds)})) {
            if (relation.getLong("toorg") != 0L) {
                adminOrgs.add(relation.getLong("toorg"));
            }
        }
        if (includeSub && !adminOrgs.isEmpty()) {
            adminOrgs.addAll(getAllSubordinateOrgs("01", new ArrayList<>(adminOrgs), true));
        }
        return new ArrayList<>(adminOrgs);
    }

    private static List<Long> subordinates(Long view, Collection<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = structure(view);
        Set<Long> found = new LinkedHashSet<>();
        if (includeSelf) {
            found.addAll(orgIds);
        }
        Set<Long> visited = new HashSet<>(orgIds);
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Map.Entry<Long, Long> entry : parents.entrySet()) {
                if (level.contains(entry.getValue())) {
                    found.add(entry.getKey());
                    if (visited.add(entry.getKey())) {
                        next.add(entry.getKey());
                    }
                }
            }
            level = next;
        }
        return new ArrayList<>(found);
    }

    private static Long viewNumber(String viewType) {
        return Long.parseLong(viewType.trim());
    }

    /** org id -> parent org id (0 for none) of the unfrozen structure records of the view, or of all views. */
    private static Map<Long, Long> structure(Long view) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("isfreeze", "!=", true));
        if (view != null) {
            filters.add(new QFilter("view", "=", view));
        }
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                filters.toArray(new QFilter[0]))) {
            parents.putIfAbsent(row.getLong("org"), row.getLong("parent"));
        }
        return parents;
    }
}
