package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds records and SQL rows for the data upgrade and repair jobs. */
public final class DataUpgradeSeeds {

    private DataUpgradeSeeds() {
    }

    /** A new record of the entity with the given name/value pairs, saved. */
    public static DynamicObject save(String entity, Object... pairs) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        set(record, pairs);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Adds a row with the given name/value pairs to the entry of the record and returns it. */
    public static DynamicObject row(DynamicObject record, String entry, Object... pairs) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        set(row, pairs);
        return row;
    }

    public static void set(DynamicObject record, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            record.set((String) pairs[i], pairs[i + 1]);
        }
    }

    /** The stored records of the entity that match the filters. */
    public static List<DynamicObject> stored(String entity, QFilter... filters) {
        return ORM.select(entity, filters);
    }

    public static Date date(int year, int month, int day) {
        return new Date(year - 1900, month - 1, day);
    }

    /** Runs each statement once on the stand-in database. */
    public static void sql(String... statements) {
        for (String statement : statements) {
            DB.executeBatch(DBRoute.of("cr"), statement, Collections.singletonList(new Object[0]));
        }
    }

    /** The rows of a query as lists of their column values. */
    public static List<List<Object>> rows(String query) {
        DataSet dataSet = DB.queryDataSet("test", DBRoute.of("cr"), query);
        List<List<Object>> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(row.getColumnNames().stream().map(row::get).map(v -> v instanceof BigDecimal
                    ? (Object) ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).collect(Collectors.toList()));
        }
        return rows;
    }

    /** Saves the record and the same record (same id) under the other entity names, as forms that share its table. */
    public static DynamicObject saveAs(DynamicObject record, String... others) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        for (String other : others) {
            DynamicObject copy = new DynamicObject(EntityMetadataCache.getDataEntityType(other));
            copy.getValues().putAll(ORM.copy(record, 1, false).getValues());
            SaveServiceHelper.save(new DynamicObject[]{copy});
        }
        return record;
    }

    /**
     * Two projects for the budget upgrade. P1 is legacy (no control records): its expense budgets
     * PB1 (item BI1), PB2 (BI2) and income budget PB4 hold performance entries of 2024, and it has
     * 2024 expense and income annual bills, a total bill and a project rate strategy. P2 is already
     * restructured: a stale annual control record, execution records on PB3 and an annual bill, and
     * rates from its use org's strategy. Returns {P1, P2, PB1, PB2, PB3, PB4, BI2}.
     */
    public static DynamicObject[] budgetWorld() {
        DynamicObject cny = save("bd_currency", "number", "CNY");
        DynamicObject org = save("bos_org", "name", "O1");
        DynamicObject p1 = save("bd_project", "number", "P1", "name", "Project 1");
        DynamicObject p2 = save("bd_project", "number", "P2", "name", "Project 2", "useorg", org);
        DynamicObject bi1 = save("pmbs_budgetitem", "name", "BI1");
        DynamicObject bi2 = save("pmbs_budgetitem", "name", "BI2");
        DynamicObject bi3 = save("pmbs_budgetitem", "name", "BI3");
        DynamicObject pb1 = budget(p1, "OUT", bi1, cny);
        DynamicObject pb2 = budget(p1, "OUT", bi2, cny);
        DynamicObject pb3 = budget(p2, "OUT", bi1, cny);
        DynamicObject pb4 = budget(p1, "IN", bi3, cny);
        save("bos_entityobject", "id", "pmct_outcontract", "name", "Contract");
        save("bos_entityobject", "id", "pmct_paymentapply", "name", "Payment apply");
        save("bos_entityobject", "id", "pmct_paymentregister", "name", "Payment register");
        save("bos_entityobject", "id", "pmco_procostsplit", "name", "Cost split");
        save("bos_entityobject", "id", "pmct_incontract", "name", "Income contract");
        DynamicObject register = save("pmct_paymentregister", "billno", "FK1", "org", org);
        perform(pb1, "pmct_outcontract", "1", "1000", "HT1", null, 3);
        perform(pb1, "pmct_paymentapply", "2", "300", "SQ1", null, 4);
        perform(pb1, "pmct_paymentregister", "2", "500", "FK1", register.getPkValue().toString(), 5);
        perform(pb2, "pmco_procostsplit", "2", "200", "FT1", null, 6);
        perform(pb4, "pmct_incontract", "1", "800", "SR1", null, 7);
        SaveServiceHelper.save(new DynamicObject[]{pb1, pb2, pb4});
        annual(p1, "OUT", cny, "3000", pb1, bi1, "2000", null, bi2, "1000");
        annual(p1, "IN", cny, "800", pb4, bi3, "800");
        DynamicObject total = BusinessDataServiceHelper.newDynamicObject("pmas_totalbudget");
        set(total, "project", p1, "sourcetype", "TOTAL", "isvalid", true, "currency", cny,
                "proapprovalamt", new BigDecimal("10000"), "totalamount", new BigDecimal("10000"));
        row(total, "treeentryentity", "projectbudgetitem", pb1, "budgetitem", bi1, "budgetamount", new BigDecimal("6000"));
        row(total, "treeentryentity", "budgetitem", bi2, "budgetamount", new BigDecimal("4000"));
        SaveServiceHelper.save(new DynamicObject[]{total});
        save("pmas_pro_approval", "pro", p1, "proyearbudgetamt", new BigDecimal("5000"),
                "projcetbugamt", new BigDecimal("10000"), "currencyfield", cny);
        save("pmas_pro_approval", "pro", p2, "proyearbudgetamt", new BigDecimal("1500"),
                "projcetbugamt", new BigDecimal("8000"), "currencyfield", cny);
        DynamicObject projectCtrl = BusinessDataServiceHelper.newDynamicObject("pmco_budgetcontrol");
        set(projectCtrl, "enable", true, "controltype", "PROJECT", "project", p1,
                "totalremindrate", new BigDecimal("80"), "totalcontrolrate", new BigDecimal("110"));
        row(projectCtrl, "budgetcontrolentry", "probudgetitem", pb1, "remindrate", new BigDecimal("70"),
                "controlrate", new BigDecimal("120"));
        DynamicObject orgCtrl = BusinessDataServiceHelper.newDynamicObject("pmco_budgetcontrol");
        set(orgCtrl, "enable", true, "controltype", "ORG", "org", org, "controlstrategy", "SELF",
                "totalremindrate", new BigDecimal("90"), "totalcontrolrate", new BigDecimal("100"));
        row(orgCtrl, "budgetcontrolentry", "budgetitem", bi1, "remindrate", new BigDecimal("60"),
                "controlrate", new BigDecimal("130"));
        SaveServiceHelper.save(new DynamicObject[]{projectCtrl, orgCtrl});
        save("pmas_ybudgetctrl", "yproject", p2, "ybudgettype", "OUT", "yusageamt", BigDecimal.ONE);
        record(p2, pb3, "EXECOPERATION", "EXEC_OPERATION", "400", true);
        record(p2, pb3, "TAKEOPERATION", "EXEC_OPERATION", "900", true);
        record(p2, pb3, "EXECOPERATION", "TAKE_OPERATION", "50", true);
        record(p2, pb3, "EXECOPERATION", "EXEC_OPERATION", "9999", false);
        annual(p2, "OUT", cny, "1500", pb3, bi1, "1500");
        return new DynamicObject[]{p1, p2, pb1, pb2, pb3, pb4, bi2};
    }

    private static DynamicObject budget(DynamicObject project, String sourceType, DynamicObject item, DynamicObject currency) {
        return save("pmas_projectbudget", "project", project, "sourcetype", sourceType, "budgetitem", item,
                "currency", currency, "name", item.getString("name"));
    }

    private static void perform(DynamicObject budget, String billType, String performType, String amount,
                                String billNo, String billId, int month) {
        row(budget, "performentry", "billtype", ORM.find("bos_entityobject", billType), "performtype", performType,
                "billamt", new BigDecimal(amount), "billno", billNo, "billname", billNo, "billid", billId,
                "billstatus", "C", "billauditdate", date(2024, month, 5));
    }

    /** An annual bill of the source type for 2024, with tree rows (budget or null, item, amount), read by its forms. */
    private static void annual(DynamicObject project, String sourceType, DynamicObject currency, String total,
                               Object... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmas_budget");
        set(bill, "project", project, "sourcetype", sourceType, "isvalid", true, "year", date(2024, 1, 1),
                "currency", currency, "totalamount", new BigDecimal(total));
        for (int i = 0; i < rows.length; i += 3) {
            row(bill, "treeentryentity", "projectbudgetitem", rows[i], "budgetitem", rows[i + 1],
                    "budgetamount", new BigDecimal((String) rows[i + 2]));
        }
        saveAs(bill, "IN".equals(sourceType) ? "pmas_inbudget" : "pmas_outbudget", "pmas_totalbudget");
    }

    private static void record(DynamicObject project, DynamicObject budget, String controlType, String opAction,
                               String amount, boolean effect) {
        save("pmas_budgetexerecord", "project", project, "probudget", budget, "year", date(2024, 1, 1),
                "budgettype", "OUT", "controltype", controlType, "opaction", opAction,
                "amount", new BigDecimal(amount), "iseffect", effect);
    }
}
