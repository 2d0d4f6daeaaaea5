/*
 * Checks the amounts a parent project has split to its children and can still split, built from
 * the records described below through the BudgetControlSeeds helpers. Setup writes the project's
 * total and 2024 control records from its budgets, then sets occupied amounts on the CIVIL detail
 * rows and on the headers; the expected values show per-item figures reading the detail amounts
 * and per-project figures reading the header amounts. Each child gets an approval pointing at the
 * project, plus its own total and year control records. Expected values are written as the
 * subtractions they come from.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.helper.BudgetControlSeeds.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What a parent project can still split to its children. PROJECT's total control record
 * (CIVIL 800 with 20 pre-occupied and 10 occupied, STEEL 300) and 2024 year record (CIVIL 600 with 5
 * pre-occupied and 15 used, STEEL 150); child A (checked approval, 300 / year 100) splits CIVIL 120
 * and STEEL 30 in total and CIVIL 50, STEEL 30 in 2024; child B (submitted, 200 / year 50) splits
 * CIVIL 1000, which only the approval-based figures count.
 */
class SplitAmountTest {
    /**
     * The parent project, reloaded after seeding before each test.
     */
    private DynamicObject project;

    @BeforeEach
    void seedRecords() {
        seed();
        project = load("bd_project", PROJECT);
        // Writes the project's total control record from the seeded total budget.
        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        // A valid 2024 budget for the project; its two rows become the year control detail rows at
        // 600 and 150.
        DynamicObject year = create("pmas_outbudget", 501L, "project", project, "sourcetype", "OUT", "isvalid", true,
                "year", date("2024-01-01"), "totalamount", amt(600));
        row(year, "treeentryentity", "projectbudgetitem", CIVIL, "budgetamount", amt(600));
        row(year, "treeentryentity", "projectbudgetitem", STEEL, "budgetamount", amt(150));
        ProBudgetControlHelper.updateYearBudgetCtrlData(year);
        // occupations write the control details and headers
        occupy("pmas_tbudgetctrldetail", "preoccupyamt", amt(20), "occupyamt", amt(10));
        occupy("pmas_ybudgetctrldetail", "preoccupyusageamt", amt(5), "usageamt", amt(15));
        // Header amounts differ from the detail ones (100 and 200 against 20 and 10), and the
        // expected values show the per-project figures reading the headers.
        update(ORM.select("pmas_totalbudgetctrl", null).get(0), "tpreoccupyamt", amt(100), "toccupyamt", amt(200));
        update(ORM.select("pmas_ybudgetctrl", null).get(0), "ypreoccupyusageamt", amt(50), "yusageamt", amt(150));
        // The project's own approved year budget, which the year approval figures start from.
        update(ProBudgetControlHelper.getApproval(PROJECT), "proyearbudgetamt", amt(600));

        // Child A: a checked approval of 300 and 100 for the year, total splits of CIVIL 120 and
        // STEEL 30, and 2024 splits of CIVIL 50 and STEEL 30.
        child(101L, "C", 300, 100, 120, 30, 50, 30);
        // Child B's approval is only submitted, so its control records with CIVIL 1000 never reach
        // the control-record figures.
        child(102L, "B", 200, 50, 1000, 0, 0, 0);
        // Project 103's approval is only saved, so its 5000 counts in no approval sum.
        save("pmas_pro_approval", 0L, "pro", save("bd_project", 103L), "parentpro", project, "billstatus", "A",
                "projcetbugamt", amt(5000), "proyearbudgetamt", amt(5000));
    }

    /**
     * Loads PROJECT's CIVIL detail row of the given control detail entity and sets the field and
     * amount pairs on it.
     */
    private static void occupy(String detailEntity, Object... amounts) {
        update(BusinessDataServiceHelper.loadSingle(detailEntity,
                new QFilter[]{new QFilter("project", "=", PROJECT).and("budget", "=", CIVIL)}), amounts);
    }

    /**
     * Adds a child project with an approval under PROJECT and with total and 2024 control records
     * whose header amounts are the sums of the CIVIL and STEEL rows, for example 120 + 30 = 150
     * for child A.
     */
    private void child(long id, String status, long approved, long yearApproved, long civil, long steel, long civil24, long steel24) {
        DynamicObject child = save("bd_project", id);
        save("pmas_pro_approval", 0L, "pro", child, "parentpro", project, "billstatus", status,
                "projcetbugamt", amt(approved), "proyearbudgetamt", amt(yearApproved));
        DynamicObject total = create("pmas_totalbudgetctrl", 0L, "tproject", child, "tbudgettype", "OUT", "tbudgetamt", amt(civil + steel));
        DynamicObject year = create("pmas_ybudgetctrl", 0L, "yproject", child, "ybudgettype", "OUT", "yyear", date("2024-01-01"),
                "ybudgetamt", amt(civil24 + steel24));
        // Each row holds the budget item id, the total split and the 2024 split.
        long[][] amounts = {{CIVIL, civil, civil24}, {STEEL, steel, steel24}};
        for (long[] budget : amounts) {
            row(total, "tbudgetctrldetail", "project", child, "budget", load("pmas_projectbudget", budget[0]), "budgetamt", amt(budget[1]));
            row(year, "ybudgetctrldetail", "project", child, "year", date("2024-01-01"), "budget", load("pmas_projectbudget", budget[0]),
                    "budgetamt", amt(budget[2]));
        }
        // Saved after the rows are added, so the stored headers include them.
        SaveServiceHelper.save(new DynamicObject[]{total, year});
    }

    private static Map<Long, BigDecimal> amounts(long civil, long steel) {
        Map<Long, BigDecimal> amounts = new HashMap<>();
        amounts.put(CIVIL, amt(civil));
        amounts.put(STEEL, amt(steel));
        return amounts;
    }

    @Test
    void splitByBudgetItemFromControlRecords() {
        // Total splits by item come from the checked children's detail rows: child A's 120 and 30.
        assertEquals(amounts(120, 30), ProBudgetSplitAmtHelper.getBudgetTotalSplitAmt(project));
        // Total budget less detail pre-occupation, occupation and splits: CIVIL 800 - 20 - 10 -
        // 120 = 650, STEEL 300 - 30 = 270.
        assertEquals(amounts(800 - 20 - 10 - 120, 300 - 30), ProBudgetSplitAmtHelper.getBudgetTotalCanSplitAmt(project));
        assertEquals(amounts(50, 30), ProBudgetSplitAmtHelper.getBudgetYearSplitAmt(project, date("2024-06-30")));
        // The year counterpart: CIVIL 600 - 5 - 15 - 50 = 530, STEEL 150 - 30 = 120.
        assertEquals(amounts(600 - 5 - 15 - 50, 150 - 30), ProBudgetSplitAmtHelper.getBudgetYearCanSplitAmt(project, date("2024-06-30")));
        // No records exist for 2025, so the map is empty.
        assertTrue(ProBudgetSplitAmtHelper.getBudgetYearSplitAmt(project, date("2025-06-30")).isEmpty());
        // no year given: the splits need one (the failure is logged); the splittable amounts take this year's
        assertTrue(ProBudgetSplitAmtHelper.getBudgetYearSplitAmt(project, null).isEmpty());
        // Without a year, the splittable amount uses the current year, which has no control record
        // yet.
        assertTrue(ProBudgetSplitAmtHelper.getBudgetYearCanSplitAmt(project, null).isEmpty());
        Date thisYear = new Date();
        // A budget for the current year with CIVIL at 400.
        DynamicObject year = create("pmas_outbudget", 0L, "project", project, "sourcetype", "OUT", "year", thisYear);
        row(year, "treeentryentity", "projectbudgetitem", CIVIL, "budgetamount", amt(400));
        ProBudgetControlHelper.updateYearBudgetCtrlData(year);
        // Child A's current-year split of 60 on CIVIL.
        DynamicObject childYear = create("pmas_ybudgetctrl", 0L, "yproject", load("bd_project", 101L), "ybudgettype", "OUT", "yyear", thisYear);
        row(childYear, "ybudgetctrldetail", "project", load("bd_project", 101L), "year", thisYear, "budget", load("pmas_projectbudget", CIVIL), "budgetamt", amt(60));
        update(childYear);
        // Now the current year's records exist: 400 - 60 = 340.
        assertEquals(amt(400 - 60), ProBudgetSplitAmtHelper.getBudgetYearCanSplitAmt(project, null).get(CIVIL));
        // Project 103 has no total control record of its own, so there is nothing to split by
        // item.
        assertTrue(ProBudgetSplitAmtHelper.getBudgetTotalCanSplitAmt(load("bd_project", 103L)).isEmpty());
    }

    @Test
    void splitPerProjectFromControlRecordsAndApprovals() {
        // Sum of the checked children's total header amounts: child A's 150, with child B's left
        // out.
        assertEquals(amt(150), ProBudgetSplitAmtHelper.getProjectTotalSplitAmt(project));
        // The per-project splittable amount reads the header occupations: 800 - 100 - 200 - 150 =
        // 350.
        assertEquals(amt(800 - 100 - 200 - 150), ProBudgetSplitAmtHelper.getProjectTotalCanSplitAmt(project));
        // Child A's 2024 header amount: 50 + 30 = 80.
        assertEquals(amt(80), ProBudgetSplitAmtHelper.getProjectYearSplitAmt(project, date("2024-06-30")));
        // 600 - 50 - 150 - 80 = 320.
        assertEquals(amt(600 - 50 - 150 - 80), ProBudgetSplitAmtHelper.getProjectYearCanSplitAmt(project, date("2024-06-30")));
        // Without a year, this split answers zero instead of an empty result.
        assertEquals(amt(0), ProBudgetSplitAmtHelper.getProjectYearSplitAmt(project, null));
        assertEquals(amt(0), ProBudgetSplitAmtHelper.getProjectYearCanSplitAmt(project, date("2025-06-30")));
        // approvals: checked and submitted children count, saved ones do not
        assertEquals(amt(500), ProBudgetSplitAmtHelper.getProjectSplitedApprovalAmt(project));
        // Approved children count 300 (checked A) plus 200 (submitted B) = 500, taken off the
        // project's own 1000.
        assertEquals(amt(1000 - 500), ProBudgetSplitAmtHelper.getProjectCanSplitBudgetAmt(project));
        // Year approvals: 100 + 50 = 150, which leaves 600 - 150 = 450 of the year budget set in
        // setup.
        assertEquals(amt(150), ProBudgetSplitAmtHelper.getProjectSplitedYearApprovalAmt(project));
        assertEquals(amt(600 - 150), ProBudgetSplitAmtHelper.getProjectCanSplitYearBudgetAmt(project));
        // A null project gives zero rather than a failure.
        assertEquals(amt(0), ProBudgetSplitAmtHelper.getProjectSplitedApprovalAmt(null));
        assertEquals(amt(0), ProBudgetSplitAmtHelper.getProjectSplitedYearApprovalAmt(null));
        // a project whose own approval is not checked has nothing to split
        assertEquals(amt(0), ProBudgetSplitAmtHelper.getProjectCanSplitBudgetAmt(load("bd_project", 102L)));
        // Project 103's approval is only saved, so its year splittable amount is zero.
        assertEquals(amt(0), ProBudgetSplitAmtHelper.getProjectCanSplitYearBudgetAmt(load("bd_project", 103L)));
        // a checked child's control records count by their own project and year, rows or none
        DynamicObject bare = save("bd_project", 104L);
        save("pmas_pro_approval", 0L, "pro", bare, "parentpro", project, "billstatus", "C");
        save("pmas_totalbudgetctrl", 0L, "tproject", bare, "tbudgettype", "OUT", "tbudgetamt", amt(40));
        save("pmas_ybudgetctrl", 0L, "yproject", bare, "ybudgettype", "OUT", "yyear", date("2024-01-01"), "ybudgetamt", amt(20));
        // Its header amounts still count: 150 + 40 = 190 in total and 80 + 20 = 100 for 2024.
        assertEquals(amt(150 + 40), ProBudgetSplitAmtHelper.getProjectTotalSplitAmt(project));
        assertEquals(amt(80 + 20), ProBudgetSplitAmtHelper.getProjectYearSplitAmt(project, date("2024-06-30")));
    }
}
