/*
 * Fixed ids and static helpers build a budget-control fixture in the in-memory store. seed resets
 * the store and saves orgs, an org structure, a currency, a project, budget items, project
 * budgets, two control strategies, an approval and a total budget. Each record is saved before the
 * records that reference it. create, save, update and row take alternating name/value pairs, and
 * fields and load read records back for assertions.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds for the budget control record, split and contract sum jobs. Org ORG sits under GROUP (view
 * 15). Project PROJECT (used by ORG) has the project budgets CIVIL (item ITEM_1, top level) and its
 * child STEEL (item ITEM_2). PROJECT's own strategy rates the whole project 80/110 and CIVIL 70/90;
 * GROUP's strategy, for itself and its subordinates, rates ITEM_2 60/95. PROJECT's checked approval
 * (1000 in all, no year amount) controls by the overall budget. Its valid total budget bill TOTAL
 * applies 800: CIVIL 800, STEEL 300, and a row without a project budget.
 */
public final class BudgetControlSeeds {
    /**
     * Fixed ids let tests load or compare records by constant instead of tracing generated keys.
     */
    static final long GROUP = 10L;
    static final long ORG = 11L;
    static final long PROJECT = 100L;
    static final long ITEM_1 = 201L;
    static final long ITEM_2 = 202L;
    static final long CIVIL = 301L;
    static final long STEEL = 302L;
    static final long TOTAL = 401L;
    static final long CNY = 1L;

    private BudgetControlSeeds() {
    }

    static void seed() {
        ORM.reset();
        DynamicObject group = save("bos_org", GROUP, "number", "G");
        DynamicObject org = save("bos_org", ORG, "number", "O");
        // Id 0 leaves the key to the store; the row places ORG under GROUP in view 15, unfrozen.
        save("bos_org_structure", 0L, "org", org, "parent", group, "view", 15L, "isfreeze", false);
        // Amount precision 2 for the currency that the total budget uses for both its currencies.
        DynamicObject cny = save("bd_currency", CNY, "amtprecision", 2);
        DynamicObject project = save("bd_project", PROJECT, "name", "Plant", "useorg", org);
        DynamicObject item1 = save("pmbs_budgetitem", ITEM_1, "name", "Works");
        DynamicObject item2 = save("pmbs_budgetitem", ITEM_2, "name", "Steel");
        // CIVIL has parent 0 and is not a leaf; STEEL names CIVIL as its parent and is a leaf.
        DynamicObject civil = save("pmas_projectbudget", CIVIL, "name", "Civil", "number", "01", "project", project,
                "budgetitem", item1, "sequence", 1, "parent", 0L, "leaf", false, "sourcetype", "OUT");
        DynamicObject steel = save("pmas_projectbudget", STEEL, "name", "Steel", "number", "0101", "project", project,
                "budgetitem", item2, "sequence", 2, "parent", CIVIL, "leaf", true, "sourcetype", "OUT");
        // Built with create and saved later, because its entry row must be added before the one
        // save.
        DynamicObject own = create("pmco_budgetcontrol", 0L, "enable", true, "controltype", "PROJECT",
                "project", project, "totalremindrate", amt(80), "totalcontrolrate", amt(110));
        row(own, "budgetcontrolentry", "probudgetitem", civil, "remindrate", amt(70), "controlrate", amt(90));
        SaveServiceHelper.save(new DynamicObject[]{own});
        DynamicObject groupCtrl = create("pmco_budgetcontrol", 0L, "enable", true, "controltype", "ORG",
                "org", group, "controlstrategy", "SELFANDSUB", "totalremindrate", amt(50), "totalcontrolrate", amt(100));
        row(groupCtrl, "budgetcontrolentry", "budgetitem", item2, "remindrate", amt(60), "controlrate", amt(95));
        SaveServiceHelper.save(new DynamicObject[]{groupCtrl});
        // The misspelt field names are kept exactly as written, since they are the field keys
        // being set.
        save("pmas_pro_approval", 0L, "pro", project, "billstatus", "C", "projcetbugamt", amt(1000),
                "oriprojcetbugamt", amt(1000), "proyearbudgetamt", amt(0), "oriproyearbudgetamt", amt(0),
                "probudgetctrl", "CTRL_OVERALLBUDGET", "projectcostcontrol", true, "projectapplydate", date("2024-03-15"));
        DynamicObject total = create("pmas_totalbudget", TOTAL, "project", project, "sourcetype", "TOTAL",
                "isvalid", true, "currency", cny, "oricurrency", cny, "proapprovalamt", amt(1000),
                "oriproapprovalamt", amt(1000), "totalamount", amt(800), "oritotalamount", amt(800),
                "projectapplydate", date("2024-03-15"));
        // The explicit id 4011 makes top.getPkValue() a known value, which the STEEL row uses as
        // its pid.
        DynamicObject top = row(total, "treeentryentity", "id", 4011L, "projectbudgetitem", civil, "budgetitem", item1,
                "budgetamount", amt(800), "oribudgetamount", amt(800), "itemtotalamount", amt(800), "pid", 0L);
        row(total, "treeentryentity", "id", 4012L, "projectbudgetitem", steel, "budgetitem", item2,
                "budgetamount", amt(300), "oribudgetamount", amt(300), "itemtotalamount", amt(300), "pid", top.getPkValue());
        // This row has no project budget or budget item, only a name and an amount of 5.
        row(total, "treeentryentity", "id", 4013L, "budgetitemname", "Unlinked", "budgetamount", amt(5));
        SaveServiceHelper.save(new DynamicObject[]{total});
    }

    /**
     * BigDecimal.valueOf(long) gives scale 0, so amt(80) equals 80 with no decimals.
     */
    public static BigDecimal amt(long value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * A new formatter per call, parsing to midnight in the default time zone; a bad text is
     * rethrown as IllegalArgumentException.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A new record of the entity with the id (none when 0) and the name/value pairs. */
    public static DynamicObject create(String entity, long id, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != 0L) {
            record.set("id", id);
        }
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    public static DynamicObject save(String entity, long id, Object... values) {
        // create followed by update with no further pairs, so the record is saved exactly once.
        return update(create(entity, id, values));
    }

    /** Sets the name/value pairs on the record and saves it. */
    public static DynamicObject update(DynamicObject record, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** The values of the fields, joined by "/". */
    public static String fields(DynamicObject record, String... names) {
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            // Reference fields are written through getLong instead of their own text; the first
            // value gets no leading "/".
            text.append(text.length() == 0 ? "" : "/").append(record.get(name) instanceof DynamicObject ? record.getLong(name) : record.get(name));
        }
        return text.toString();
    }

    public static DynamicObject row(DynamicObject parent, String entry, Object... values) {
        // addNew appends the row to the parent's entry collection in memory only, so the parent
        // must be saved afterwards.
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    public static DynamicObject load(String entity, long id) {
        // loadSingle takes the id first and the entity name second.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
