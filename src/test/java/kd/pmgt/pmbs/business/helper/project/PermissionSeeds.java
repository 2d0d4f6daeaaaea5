package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the records that the project permission jobs read: orgs placed in the admin ("01") and
 * business-unit ("15") views, users with their departments, projects with audited approvals, teams,
 * roles, permission items, exception-person settings and app parameters.
 */
final class PermissionSeeds {
    static final String APP = "03PF22H/7KKW";
    /** The view permission item, which the helpers also use for permission orgs. */
    static final String VIEW_ITEM = "47150e89000000ac";
    static final String BILL = "pmas_testbill";

    private PermissionSeeds() {
    }

    static DynamicObject rec(String entity, Object... pairs) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            record.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** An org placed under parent (null: at the top) in each of the given views. */
    static DynamicObject org(long id, DynamicObject parent, long... views) {
        DynamicObject org = rec("bos_org", "id", id, "name", "org" + id);
        for (long view : views) {
            rec("bos_org_structure", "org", org, "parent", parent == null ? (Object) 0L : parent, "view", view,
                    "isfreeze", false);
        }
        return org;
    }

    /** A user with departments given as (dept, heads it) pairs. */
    static DynamicObject user(long id, Object... posts) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", id);
        user.set("name", "user" + id);
        DynamicObjectCollection rows = user.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < posts.length; i += 2) {
            DynamicObject row = rows.addNew();
            row.set("dpt", posts[i]);
            row.set("isincharge", posts[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{user});
        return user;
    }

    /** An audited, enabled project created in createOrg, with an audited approval in approvalOrg (null: none). */
    static DynamicObject project(long id, DynamicObject createOrg, DynamicObject approvalOrg) {
        DynamicObject project = rec("bd_project", "id", id, "name", "pro" + id, "status", "C", "enable", "1",
                "pmascreateorg", createOrg, "org", createOrg, "systemtype", "PMGT");
        if (approvalOrg != null) {
            rec("pmas_pro_approval", "pro", project, "billstatus", "C", "org", approvalOrg, "department", approvalOrg);
        }
        return project;
    }

    static void member(DynamicObject project, DynamicObject user, DynamicObject role, boolean isCharge) {
        rec("pmas_nowteam", "project", project, "member", user, "role", role, "ischarge", isCharge);
    }

    /** The view permission item, set on the view and delete operations of the bill. */
    static void viewPermItem() {
        rec("perm_permitem", "id", VIEW_ITEM, "number", "view", "name", "查看");
        EntityMetadataCache.registerOperate(BILL, "view", Collections.singletonMap("permission", VIEW_ITEM));
        EntityMetadataCache.registerOperate(BILL, "delete", Collections.singletonMap("permission", VIEW_ITEM));
    }

    /** A role that holds the item numbers (possibly none) on the bill. */
    static DynamicObject role(long id, String... itemNumbers) {
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("perm_role");
        role.set("id", id);
        DynamicObject entity = rec("bos_entityobject", "number", BILL);
        for (String number : itemNumbers) {
            DynamicObject row = role.getDynamicObjectCollection("roleperm").addNew();
            row.set("entity", entity);
            row.set("permitem", rec("perm_permitem", "number", number));
        }
        SaveServiceHelper.save(new DynamicObject[]{role});
        return role;
    }

    /**
     * An enabled exception-person setting of the user on the org. A query reads its multi-select
     * field as the rows' key, under which t_pmbs_exclusionproj files the excluded projects (fid).
     */
    static DynamicObject setting(long id, DynamicObject user, DynamicObject org, boolean subordinate,
                                 List<DynamicObject> excluded, DynamicObject... roles) {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("pmbs_propermission");
        setting.set("id", id);
        setting.set("user", user);
        setting.set("enable", true);
        setting.set("org", org);
        setting.set("issubordinate", subordinate);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject project : excluded) {
            DynamicObject row = setting.getDynamicObjectCollection("exclusionproj").addNew();
            row.set("id", id);
            row.set("fbasedataid", project);
            rows.add(new Object[]{ORM.create().genLongId("t_pmbs_exclusionproj"), id, project.getPkValue()});
        }
        for (DynamicObject role : roles) {
            setting.getDynamicObjectCollection("roles").addNew().set("fbasedataid", role);
        }
        SaveServiceHelper.save(new DynamicObject[]{setting});
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.of("cr"), "insert into t_pmbs_exclusionproj (fpkid, fid, fbasedataid) values (?, ?, ?)", rows);
        }
        return setting;
    }

    /** An app parameter of the project cloud; org null for the app-wide value. */
    static void param(String key, Object value, DynamicObject org) {
        rec("bos_customparam_app", "appid", APP, "key", key, "value", value, "org", org == null ? (Object) 0L : org);
    }

    static void clearExclusions() {
        DB.executeBatch(DBRoute.of("cr"), "delete from t_pmbs_exclusionproj", Collections.singletonList(new Object[0]));
    }
}
