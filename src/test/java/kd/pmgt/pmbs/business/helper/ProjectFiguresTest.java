/*
 * Checks two lookups over the budget-control records that seed() builds. The first is which year
 * amount ProjectInitiationHelper.obtainLastApprovalAmt reports for a date. The second is which
 * cost items CostItemHelper.getCostItemsByProBudget collects for a project budget within a cost
 * dimension. The first test layers an updated approval, a 2025 year budget record and three 2026
 * amount modifications over the seed. The second adds an audited cost mapping and budget-item cost
 * items, then moves the mapping to status B.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.helper.BudgetControlSeeds.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The approved amount of a year, and the cost items of a project budget. */
class ProjectFiguresTest {
    @BeforeEach
    void seedRecords() {
        seed();
    }

    @Test
    void approvedAmountFallsBackFromApprovalToYearRecordToAdjustments() {
        DynamicObject project = load("bd_project", PROJECT);
        DynamicObject approval = ProBudgetControlHelper.getApproval(PROJECT);
        // Saved, so the two-argument lookup for 2024 answers with this 150.
        approval.set("proyearbudgetamt", amt(150));
        SaveServiceHelper.save(new DynamicObject[]{approval});
        DynamicObject year25 = create("pmas_outbudget", 502L, "project", project, "sourcetype", "OUT", "year", date("2025-01-01"),
                "totalyearamt", amt(250), "totalamount", amt(250));
        row(year25, "treeentryentity", "projectbudgetitem", CIVIL, "budgetamount", amt(250));
        // Year control data for 2025 comes from this record, so that year reads 250 rather than
        // the approval's amount.
        ProBudgetControlHelper.updateYearBudgetCtrlData(year25);
        save("pmas_approval_amtmodify", 0L, "project", project, "billstatus", "C", "year", date("2026-01-01"),
                "auditdate", date("2026-02-01"), "afterproyearamt", amt(70));
        // Of the two audited changes for 2026, the later audit date, May with 90, is expected to
        // win; the status A change dated September is ignored even though it is the latest.
        save("pmas_approval_amtmodify", 0L, "project", project, "billstatus", "C", "year", date("2026-01-01"),
                "auditdate", date("2026-05-01"), "afterproyearamt", amt(90));
        save("pmas_approval_amtmodify", 0L, "project", project, "billstatus", "A", "year", date("2026-01-01"),
                "auditdate", date("2026-09-01"), "afterproyearamt", amt(99));

        ProjectInitiationHelper helper = new ProjectInitiationHelper();
        assertEquals(amt(150), helper.obtainLastApprovalAmt(date("2024-07-01"), project));
        assertEquals(amt(250), helper.obtainLastApprovalAmt(date("2025-07-01"), project));
        assertEquals(amt(90), helper.obtainLastApprovalAmt(date("2026-07-01"), project));
        // No source covers 2027, and a null date or a null project also gives zero rather than
        // failing.
        assertEquals(amt(0), helper.obtainLastApprovalAmt(date("2027-07-01"), project));
        assertEquals(amt(0), helper.obtainLastApprovalAmt(null, project));
        assertEquals(amt(0), helper.obtainLastApprovalAmt(date("2024-07-01"), null));
        // an approval handed in wins over every other source
        approval.set("proyearbudgetamt", amt(180));
        // The 180 is set only in memory, yet the three-argument call returns it, so that call
        // reads the approval handed to it; with null it falls back to 250, like the two-argument
        // call.
        assertEquals(amt(180), helper.obtainLastApprovalAmt(date("2025-07-01"), project, approval));
        assertEquals(amt(250), helper.obtainLastApprovalAmt(date("2025-07-01"), project, null));
    }

    @Test
    void costItemsFromMappingAndBudgetItemInTheDimension() {
        // Items 81 and 82 belong to dimension 70 and item 83 to dimension 71; the dimension
        // argument filters the mapped and the budget-item cost items alike.
        DynamicObject dimension = save("pmbs_costdimension", 70L);
        DynamicObject otherDimension = save("pmbs_costdimension", 71L);
        DynamicObject labour = save("pmbs_costitem", 81L, "costdimension", dimension);
        DynamicObject steel = save("pmbs_costitem", 82L, "costdimension", dimension);
        DynamicObject rent = save("pmbs_costitem", 83L, "costdimension", otherDimension);
        // The audited mapping links CIVIL to labour (81) and STEEL to steel (82).
        DynamicObject mapping = create("pmco_budgetmapcost", 0L, "project", load("bd_project", PROJECT), "billstatus", "C");
        row(mapping, "costsplitdetails", "probudget", load("pmas_projectbudget", CIVIL), "costitem", labour);
        row(mapping, "costsplitdetails", "probudget", load("pmas_projectbudget", STEEL), "costitem", steel);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        DynamicObject item = load("pmbs_budgetitem", ITEM_1);
        // ITEM_1 carries rent and steel, which CIVIL's lookups pick up: 82 in dimension 70 and 83
        // in dimension 71.
        row(item, "costitem", "fbasedataid", rent);
        row(item, "costitem", "fbasedataid", steel);
        SaveServiceHelper.save(new DynamicObject[]{item});

        // 81 comes from the mapping and 82 from the budget item, merged into one set; STEEL gets
        // only its mapped 82 and nothing in dimension 71.
        assertEquals(new HashSet<>(Arrays.asList(81L, 82L)), CostItemHelper.getCostItemsByProBudget(CIVIL, PROJECT, 70L));
        assertEquals(new HashSet<>(Arrays.asList(83L)), CostItemHelper.getCostItemsByProBudget(CIVIL, PROJECT, 71L));
        assertEquals(new HashSet<>(Arrays.asList(82L)), CostItemHelper.getCostItemsByProBudget(STEEL, PROJECT, 70L));
        assertTrue(CostItemHelper.getCostItemsByProBudget(STEEL, PROJECT, 71L).isEmpty());
        // another project has no mapping: the budget item alone; no project budget of that id: nothing
        assertEquals(new HashSet<>(Arrays.asList(82L)), CostItemHelper.getCostItemsByProBudget(CIVIL, 999L, 70L));
        assertTrue(CostItemHelper.getCostItemsByProBudget(999L, PROJECT, 70L).isEmpty());
        mapping.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        // Once the mapping is in status B it no longer counts, leaving CIVIL with only its
        // budget-item cost 82.
        assertEquals(new HashSet<>(Arrays.asList(82L)), CostItemHelper.getCostItemsByProBudget(CIVIL, PROJECT, 70L));
    }
}
