/*
 * Builds and saves the records the budget service tests run against, and reads stored records back
 * as compact strings. The builders cover projects with an approval record that sets their control
 * mode, budgets, total and year control records with their detail rows, bills, registration lines
 * and the BudgetParam that wraps them. record creates a new entity object from alternating field
 * names and values, and save stores it and hands it back so calls can nest. The loaders find
 * control records by project, budget or year. Every budget call saves the shared CURRENCY record
 * again, and every line carries it.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

/** Seeds projects, budgets, control records and bills for the budget service tests. */
final class BudgetServiceSeed {
    /**
     * Created once when the class loads and shared by every test; budget saves it on each call, so
     * it is stored before any budget record refers to it.
     */
    static final DynamicObject CURRENCY = record("bd_currency", "name", "CNY", "amtprecision", 2);

    private BudgetServiceSeed() {
    }

    /**
     * Reads values as pairs: an even index holds the field name and the next one its value. An odd
     * count throws ArrayIndexOutOfBoundsException on the last name, and a name that is not a
     * String throws ClassCastException.
     */
    static DynamicObject record(String entity, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    /**
     * Returns the very object it saved, which lets calls such as save(record(...)) nest.
     */
    static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Goes through toString so an int, a long or a String all parse to the exact decimal, e.g.
     * amt(80) gives 80 and amt("0.5") gives 0.5.
     */
    static BigDecimal amt(Object value) {
        return new BigDecimal(value.toString());
    }

    static Date date(int year, int month, int day) {
        // clear() zeroes every field, including the time of day, so the result is midnight; month
        // is 1-based here and shifted to Calendar's 0-based month, so month 5 becomes index 4.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /** A project whose approval turns cost control on and sets the budget control mode. */
    static DynamicObject project(String name, String probudgetctrl) {
        DynamicObject project = save(record("bd_project", "name", name, "number", name));
        // The control mode lives on the approval record, not on the project; the tests pass
        // CTRL_OVERALLBUDGET, CTRL_YEARBUDGET or CTRL_SUMYEARBUDGET.
        save(record("pmas_pro_approval", "pro", project, "projectcostcontrol", true, "probudgetctrl", probudgetctrl));
        return project;
    }

    static DynamicObject budget(String name) {
        save(CURRENCY);
        return save(record("pmas_projectbudget", "name", name, "currency", CURRENCY, "sourcetype", "OUT"));
    }

    /** The total control record (OUT) with rates 80/100 and one detail row per budget and amount. */
    static DynamicObject totalCtrl(DynamicObject project, Object amount, Object... budgetAmounts) {
        // Header and sum amounts both take the given amount and the rates are fixed, so with
        // amount 1000 the tests expect a reminder at 800 and control at 1000.
        DynamicObject ctrl = record("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT",
                "tbudgetamt", amt(amount), "tsumbudamt", amt(amount), "tremindrate", amt(80), "tcontrolrate", amt(100));
        // budgetAmounts alternates a budget record and its amount, e.g. (b1, 600, b2, 400) adds
        // two rows; the rows are added before the single save, so they are stored together with
        // their header.
        for (int i = 0; i < budgetAmounts.length; i += 2) {
            setAll(ctrl.getDynamicObjectCollection("tbudgetctrldetail").addNew(), "project", project, "budget", budgetAmounts[i], "budgettype", "OUT",
                    "budgetamt", amt(budgetAmounts[i + 1]), "sumbudamt", amt(budgetAmounts[i + 1]),
                    "remindrate", amt(80), "controlrate", amt(100));
        }
        return save(ctrl);
    }

    /** The year control record (OUT) of a year, rates 80/100, one detail row per budget and amount. */
    static DynamicObject yearCtrl(DynamicObject project, int year, Object amount, Object... budgetAmounts) {
        // yyear is the first day of the year, and each detail row repeats it; unlike the total
        // record, no sum amount is set here.
        DynamicObject ctrl = record("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "OUT",
                "yyear", date(year, 1, 1), "ybudgetamt", amt(amount), "yremindrate", amt(80), "ycontrolrate", amt(100));
        for (int i = 0; i < budgetAmounts.length; i += 2) {
            setAll(ctrl.getDynamicObjectCollection("ybudgetctrldetail").addNew(), "project", project,
                    "budget", budgetAmounts[i], "budgettype", "OUT", "year", date(year, 1, 1),
                    "budgetamt", amt(budgetAmounts[i + 1]), "remindrate", amt(80), "controlrate", amt(100));
        }
        return save(ctrl);
    }

    /**
     * Same pair reading as record, applied to a row that already exists inside a collection.
     */
    private static void setAll(DynamicObject record, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
    }

    /** A saved contract bill with number, name, creator and org. */
    static DynamicObject bill(String billno) {
        // Every call saves a new user and organization, so two bills never share a creator or org
        // record.
        DynamicObject creator = save(record("bos_user", "name", "Ann"));
        DynamicObject org = save(record("bos_org", "name", "Org"));
        return save(record("pmct_outcontract", "billno", billno, "billname", "Contract " + billno,
                "creator", creator, "org", org));
    }

    /**
     * Every line is an OUT line in CURRENCY; entryId names the bill row, and the tests reuse an id
     * when the same row is checked or registered again.
     */
    static BudgetRegValue line(DynamicObject project, DynamicObject budget, Object amount, Date bizDate, long entryId) {
        BudgetRegValue line = new BudgetRegValue();
        line.setProjectValue(project);
        line.setBudgetValue(budget);
        line.setBudgetTypeValue(BudgetSourceTypeEnum.OUT);
        line.setAmountValue(amt(amount));
        line.setCurrencyValue(CURRENCY);
        line.setBizDateValue(bizDate);
        line.setEntryId(entryId);
        return line;
    }

    static BudgetParam param(DynamicObject bill, String controlTarget, String action, BudgetRegValue... lines) {
        BudgetParam param = new BudgetParam();
        param.bill = bill;
        // The register information is built but never saved, and only its controltarget is set;
        // the tests fill it with BUDGETOCCUPY, BUDGETUSE or BUDGETOCCUPYANDUSE.
        param.regBillInfo = record("pmbs_budgetregister", "controltarget", controlTarget);
        param.budgetRegValues = Arrays.asList(lines);
        param.op = "submit";
        param.budgetAction = action;
        return param;
    }

    static DynamicObject total(DynamicObject project) {
        // Filters on the project key alone, since the tests create one total control record per
        // project.
        return BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{new QFilter("tproject", "=", project.getPkValue())});
    }

    static DynamicObject detail(String entity, DynamicObject budget) {
        // Filters on the budget key alone, so the entity argument chooses between the total and
        // the year detail table.
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("budget", "=", budget.getPkValue())});
    }

    static DynamicObject yearTotal(DynamicObject project, int year) {
        // YEAR(yyear) compares only the year part of the stored date, so the first-of-year date
        // set by yearCtrl matches.
        return BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{
                new QFilter("yproject", "=", project.getPkValue()).and("YEAR(yyear)", "=", year)});
    }

    /** The record's amounts of the given fields, as "a/b/c" without trailing zeros. */
    static String amts(DynamicObject record, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // stripTrailingZeros plus toPlainString turns 450.00 into 450 rather than 4.5E+2; a
            // field holding null throws NullPointerException here.
            text.append(text.length() == 0 ? "" : "/").append(record.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return text.toString();
    }

    /** The bill's execution records in the order written, as "opaction/controltype/amount/effective". */
    static String records(DynamicObject bill) {
        StringBuilder text = new StringBuilder();
        // billid is compared with the string form of the bill's key, and records come back in the
        // order they were written.
        for (DynamicObject record : BusinessDataServiceHelper.load("pmas_budgetexerecord", "", new QFilter[]{
                new QFilter("billid", "=", bill.getPkValue().toString())})) {
            text.append(text.length() == 0 ? "" : " ").append(record.getString("opaction")).append('/')
                    .append(record.getString("controltype")).append('/')
                    .append(record.getBigDecimal("amount").stripTrailingZeros().toPlainString())
                    .append(record.getBoolean("iseffect") ? "" : "x");
        }
        return text.toString();
    }
}
