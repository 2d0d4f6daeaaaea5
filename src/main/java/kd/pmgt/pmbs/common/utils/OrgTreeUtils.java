package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树工具。Walks the organization structure (bos_org_structure) of one view.
 */
public class OrgTreeUtils {

    /**
     * The superior organizations of an organization in the view of the given type ("15", "01"),
     * nearest first: its parent, then the parent's parent, up to the top. The organization itself
     * is not included.
     */
    public static List<Long> getParentByOrgId(Long orgId, String viewType) {
        List<Long> parents = new ArrayList<>(10);
        long view = Long.parseLong(viewType);
        Long current = orgId;
        while (current != null && current != 0L) {
            QFilter filter = new QFilter("org.id", "=", current);
            filter.and("view", "=", view);
            filter.and("isfreeze", "=", false);
            DynamicObjectCollection structures = QueryServiceHelper.query("bos_org_structure", "org.id,parent",
                    new QFilter[]{filter});
            if (structures.isEmpty()) {
                break;
            }
            DynamicObject structure = structures.get(0);
            long parent = structure.getLong("parent");
            // Stops at the top, and at a parent already met, so a cyclic structure ends.
            if (parent == 0L || parent == orgId || parents.contains(parent)) {
                break;
            }
            parents.add(parent);
            current = parent;
        }
        return parents;
    }
}
