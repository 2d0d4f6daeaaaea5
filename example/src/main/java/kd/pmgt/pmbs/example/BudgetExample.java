/*
 * The README's example: seeds a budget-controlled project with its budget items and total control
 * record in the host stand-in's in-memory store, runs the occupy check on a contract bill and
 * then the occupation lifecycle on the same bill, and prints what came back after each step.
 */
package kd.pmgt.pmbs.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.budget.ProjectBudgetUpdateServiceImpl;
import kd.pmgt.pmbs.business.budget.ProjectBudgetValidateServiceImpl;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

public class BudgetExample {
    /**
     * Set at the start of main and read by line(), so every registration line carries the same
     * currency as the two budget items; calling line() before that assignment would stamp null.
     */
    private static DynamicObject currency;

    public static void main(String[] args) {
        // A project whose approval turns budget control on, controlled by its overall budget.
        currency = save("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject project = save("bd_project", "number", "PRJ-001", "name", "Office building");
        save("pmas_pro_approval", "pro", project, "projectcostcontrol", true, "probudgetctrl", "CTRL_OVERALLBUDGET");
        DynamicObject design = save("pmas_projectbudget", "name", "Design", "currency", currency);
        DynamicObject works = save("pmas_projectbudget", "name", "Civil works", "currency", currency);

        // The total control record: 1000 in all (600 design, 400 civil works), reminder at 80 %, control at 100 %.
        DynamicObject ctrl = create("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT",
                "tbudgetamt", amount(1000), "tsumbudamt", amount(1000), "tremindrate", amount(80), "tcontrolrate", amount(100));
        // The two detail rows sum to 1000, the tbudgetamt of the total record, and use the same 80
        // % reminder and 100 % control rates as the total record.
        addDetail(ctrl, project, design, 600);
        addDetail(ctrl, project, works, 400);
        // Saved once, after both rows have been added to its tbudgetctrldetail collection, so the
        // rows are in the record when it is written.
        SaveServiceHelper.save(new DynamicObject[]{ctrl});

        // A contract bill with three registration lines.
        DynamicObject bill = save("pmct_outcontract", "billno", "HT-001", "billname", "Design contract",
                "creator", save("bos_user", "name", "Ann"), "org", save("bos_org", "name", "Head office"));
        BudgetParam param = new BudgetParam();
        param.bill = bill;
        // The registration scheme is built but not saved; only its controltarget is set, which per
        // BudgetParam picks occupation.
        param.regBillInfo = create("pmbs_budgetregister", "controltarget", "BUDGETOCCUPY");
        param.op = "submit";
        param.budgetAction = "requestProjectBudget";
        // At the 80 % and 100 % rates, design's 520 of 600 lies above its 480 reminder mark but
        // under its 600 control mark, civil works' 150 of 400 lies under its 320 reminder mark,
        // and the third line names no budget item.
        param.budgetRegValues = Arrays.asList(line(project, design, 520, 1L), line(project, works, 150, 2L),
                line(project, null, 80, 3L));

        System.out.println("== Occupy check");
        for (BudgetValidateBean bean : new ProjectBudgetValidateServiceImpl().checkOccupyBalance(param)) {
            // A result without a budget item is labelled as the project.
            String target = bean.getBudget() == null ? "project" : bean.getBudget().getString("name");
            // Strong control is tested first, so a result flagged both ways reports the control
            // overrun.
            String outcome = bean.isStrongControl() ? "over the control amount by " + bean.getBalanceAmount()
                    : bean.isWeakControl() ? "over the reminder amount by " + bean.getBalanceAmount() : "within budget";
            System.out.printf("  %-12s amount %-6s total %-6s reminder %-8s control %-8s -> %s%n", target,
                    bean.getAmount(), bean.getSumAmount(), bean.getOccupancyReminderBalance(), bean.getOccupancyBalance(), outcome);
        }

        System.out.println("== Occupation lifecycle");
        // The four steps run in this order on the same param, and the store is read back after
        // each one, so every printout shows what all steps so far have left.
        ProjectBudgetUpdateServiceImpl update = new ProjectBudgetUpdateServiceImpl();
        update.occupyOccupy(param);
        print("occupy", project, bill);
        update.occupyEffect(param);
        print("effect", project, bill);
        update.occupyReturn(param);
        print("return", project, bill);
        update.occupyRelease(param);
        print("release", project, bill);
    }

    /**
     * Builds one expense (OUT) line for the bill, dated now and in the shared currency; entryId
     * tells the lines apart, here 1, 2 and 3.
     */
    private static BudgetRegValue line(DynamicObject project, DynamicObject budget, int amount, long entryId) {
        BudgetRegValue line = new BudgetRegValue();
        line.setProjectValue(project);
        line.setBudgetValue(budget);
        line.setBudgetTypeValue(BudgetSourceTypeEnum.OUT);
        line.setAmountValue(amount(amount));
        line.setCurrencyValue(currency);
        line.setBizDateValue(new Date());
        line.setEntryId(entryId);
        return line;
    }

    /**
     * Adds a row to the record's detail collection without saving it; the amount goes into both
     * budgetamt and sumbudamt.
     */
    private static void addDetail(DynamicObject ctrl, DynamicObject project, DynamicObject budget, int amount) {
        DynamicObject row = ctrl.getDynamicObjectCollection("tbudgetctrldetail").addNew();
        set(row, "project", project, "budget", budget, "budgettype", "OUT", "budgetamt", amount(amount),
                "sumbudamt", amount(amount), "remindrate", amount(80), "controlrate", amount(100));
    }

    /** Reads back the total control record, its details and the bill's execution records. */
    private static void print(String step, DynamicObject project, DynamicObject bill) {
        // Only one total control record is seeded for the project, so a single load by project
        // finds it.
        DynamicObject ctrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl",
                new QFilter[]{new QFilter("tproject", "=", project.getPkValue())});
        System.out.printf("  after %-8s total: pre-occupied %s, occupied %s%n", step,
                ctrl.getBigDecimal("tpreoccupyamt"), ctrl.getBigDecimal("toccupyamt"));
        for (DynamicObject detail : BusinessDataServiceHelper.load("pmas_tbudgetctrldetail", "",
                new QFilter[]{new QFilter("project", "=", project.getPkValue())})) {
            System.out.printf("    %-12s pre-occupied %s, occupied %s%n", detail.getDynamicObject("budget").getString("name"),
                    detail.getBigDecimal("preoccupyamt"), detail.getBigDecimal("occupyamt"));
        }
        StringBuilder records = new StringBuilder();
        // Only this bill's effective records are listed; billid is compared with the bill's key as
        // text.
        for (DynamicObject record : BusinessDataServiceHelper.load("pmas_budgetexerecord", "",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue().toString()).and("iseffect", "=", true)})) {
            records.append(' ').append(record.getString("opaction")).append(' ').append(record.getBigDecimal("amount")).append(';');
        }
        // Each record adds a leading space and a closing semicolon, so with no records the line
        // ends right after the colon.
        System.out.println("    effective records:" + records);
    }

    /**
     * BigDecimal.valueOf keeps scale 0, so amount(80) is 80, not 80.00.
     */
    private static BigDecimal amount(int value) {
        return BigDecimal.valueOf(value);
    }

    private static DynamicObject create(String entity, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject record = create(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Values alternate field name and value: ("name", "CNY", "amtprecision", 2) sets two fields.
     * An odd count throws ArrayIndexOutOfBoundsException on the last name, and a non-String name
     * throws ClassCastException.
     */
    private static DynamicObject set(DynamicObject record, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }
}
