package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds for the project kind jobs. Org GROUP has the subsidiaries ORG_A and ORG_B. Base kinds
 * (bd_projectkind): Building "01" (made by GROUP, so every org may use it) with the leaves Road
 * "0102" (ORG_B's) and House "0101" (ORG_A's), saved in that order; Water "02" disabled; Power "03"
 * not audited; Gas "04" (ORG_B's) enabled and audited but not synced to the project cloud. The
 * project cloud (pmbs_projectkind) holds enabled, audited copies of the first five.
 */
public final class ProjectKindSeeds {
    public static final long GROUP = 100L;
    public static final long ORG_A = 101L;
    public static final long ORG_B = 102L;
    public static final long BUILDING = 1L;
    public static final long ROAD = 3L;
    public static final long HOUSE = 2L;
    public static final long WATER = 4L;
    public static final long POWER = 5L;
    public static final long GAS = 6L;

    private ProjectKindSeeds() {
    }

    public static void seed() {
        ORM.reset();
        RequestContext.get().setOrgId(ORG_A);
        DynamicObject group = save("bos_org", GROUP, "number", "G");
        DynamicObject orgA = save("bos_org", ORG_A, "number", "A");
        DynamicObject orgB = save("bos_org", ORG_B, "number", "B");
        save("bos_org_structure", 0L, "org", orgA, "parent", group);
        save("bos_org_structure", 0L, "org", orgB, "parent", group);
        DynamicObject building = kind(BUILDING, "01", "Building", null, group, "1", "C", false);
        kind(ROAD, "0102", "Road", building, orgB, "1", "C", true);
        kind(HOUSE, "0101", "House", building, orgA, "1", "C", true);
        kind(WATER, "02", "Water", null, group, "0", "C", true);
        kind(POWER, "03", "Power", null, group, "1", "A", true);
        kind(GAS, "04", "Gas", null, orgB, "1", "C", true);
        for (long id : new long[]{BUILDING, ROAD, HOUSE, WATER, POWER}) {
            DynamicObject base = ORM.find("bd_projectkind", id);
            save("pmbs_projectkind", id, "number", base.get("number"), "name", base.get("name"),
                    "parent", base.get("parent"), "enable", "1", "status", "C");
        }
    }

    /** Sets the project cloud parameter projectkindctrlstrategy. */
    public static void ctrlStrategyParam(String value) {
        save("bos_customparam_app", 0L, "appid", "03PF22H/7KKW", "key", "projectkindctrlstrategy", "value", value);
    }

    private static DynamicObject kind(long id, String number, String name, DynamicObject parent, DynamicObject createOrg,
                                      String enable, String status, boolean leaf) {
        return save("bd_projectkind", id, "number", number, "name", name, "parent", parent, "createorg", createOrg,
                "enable", enable, "status", status, "isleaf", leaf, "level", parent == null ? 1 : 2);
    }

    /**
     * A tree control's JSON (a node or a list of nodes) as "parentid>id text{children}", nodes
     * separated by commas.
     */
    public static String outline(String json) {
        Object parsed = JSON.parse(json);
        return parsed instanceof JSONArray ? outline((JSONArray) parsed) : outline((JSONObject) parsed);
    }

    private static String outline(JSONArray nodes) {
        List<String> parts = new ArrayList<>();
        for (Object node : nodes) {
            parts.add(outline((JSONObject) node));
        }
        return String.join(",", parts);
    }

    private static String outline(JSONObject node) {
        JSONArray children = node.getJSONArray("children");
        return node.getString("parentid") + ">" + node.getString("id") + " " + node.getString("text")
                + (children == null ? "" : "{" + outline(children) + "}");
    }

    public static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != 0L) {
            record.set("id", id);
        }
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
