/*
 * Seeds, before each test through ReportSeeds, a project with a root budget and two child budgets
 * A and B, plus contracts and currencies. The tests then drive OutBudgetReportHelper over report
 * rows held in DynamicObjectCollection entries. The old report is built row by row with
 * buildBudgetEntry, rolled into parent rows and the first total row, and then shaped into a tree.
 * The new report fills rows from the total and yearly control records. Other tests cover
 * exchange-rate fallbacks, child-project rows, drill-down grids filled per clicked column, and the
 * export sheets.
 */
package kd.pmgt.pmbs.business.report;

import static kd.pmgt.pmbs.business.report.ReportSeeds.bill;
import static kd.pmgt.pmbs.business.report.ReportSeeds.budgetA;
import static kd.pmgt.pmbs.business.report.ReportSeeds.budgetB;
import static kd.pmgt.pmbs.business.report.ReportSeeds.cny;
import static kd.pmgt.pmbs.business.report.ReportSeeds.contract1;
import static kd.pmgt.pmbs.business.report.ReportSeeds.contract2;
import static kd.pmgt.pmbs.business.report.ReportSeeds.d;
import static kd.pmgt.pmbs.business.report.ReportSeeds.project;
import static kd.pmgt.pmbs.business.report.ReportSeeds.reportEntry;
import static kd.pmgt.pmbs.business.report.ReportSeeds.root;
import static kd.pmgt.pmbs.business.report.ReportSeeds.row;
import static kd.pmgt.pmbs.business.report.ReportSeeds.save;
import static kd.pmgt.pmbs.business.report.ReportSeeds.usd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.OutBudgetPerformHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.tree.TreeNode;

class BudgetReportTest {
    /**
     * Ids of budgets that have children. buildBudgetEntry and buildParentBudgetEntry both take
     * this set. It is static, so it is cleared and refilled with the root's id before every test.
     */
    private static final Set<Long> PARENTS = new HashSet<>();

    @BeforeEach
    void seed() {
        ReportSeeds.seed();
        PARENTS.clear();
        PARENTS.add((Long) root.getPkValue());
    }

    private static void assertAmount(String expected, Object actual) {
        assertAmount(expected, actual, "");
    }

    private static void assertAmount(String expected, Object actual, String message) {
        // compareTo ignores scale, so 85 equals 85.00. The message supplier is only built when the
        // check fails.
        assertEquals(0, d(expected).compareTo((BigDecimal) actual), () -> message + ": " + expected + " <> " + actual);
    }

    /** The old report: a total row, then one row per budget from buildBudgetEntry. */
    private static DynamicObjectCollection oldReport() {
        // The first row stands for the total and gets id 1. Budget rows follow in load order, so
        // in these tests index 1 is the root, 2 is A and 3 is B.
        DynamicObjectCollection rows = reportEntry("budgetentry");
        rows.addNew().set("id", 1L);
        // Cost amounts keyed by budget id and by project id, worked out once and handed to every
        // row.
        Map<Object, BigDecimal> costs = OutBudgetReportHelper.getBudgetCostAmtByPro(project);
        for (DynamicObject budget : BusinessDataServiceHelper.load("pmas_projectbudget", "", null)) {
            rows.add(OutBudgetReportHelper.buildBudgetEntry(budget, rows.getDynamicObjectType(), PARENTS, costs));
        }
        return rows;
    }

    @Test
    void oldReportRowsRollUpIntoParentsAndTheTotalRow() {
        // A checked contract cost bill in USD (A 10, a split without budget item 4), a checked pay
        // apply cost split in USD (A 2), and an unchecked contract cost bill that must not count.
        DynamicObject cost = bill("pmco_contractcost", "billstatus", "C", "project", project, "costamount", d("30"), "currency", usd);
        // The USD bill splits 10 to A and 4 with no budget item.
        DynamicObject contRow = row(cost, "entryentity", "contract", contract1);
        row(contRow, "subentryentity", "budgetitem", budgetA, "amount", d("10"));
        row(contRow, "subentryentity", "amount", d("4"));
        DynamicObject draft = bill("pmco_contractcost", "billstatus", "A", "project", project, "costamount", d("500"));
        row(row(draft, "entryentity"), "subentryentity", "budgetitem", budgetA, "amount", d("500"));
        DynamicObject payCost = bill("pmco_payapplycostsplit", "billstatus", "C", "project", project, "costamount", d("20"), "curreney", usd);
        row(row(payCost, "costdetails"), "costsplitdetails", "probudget", budgetA, "splitamount", d("2"));
        SaveServiceHelper.save(new DynamicObject[]{cost, draft, payCost});

        // A's 84 is the USD splits 10 + 2 converted at the rate 7 that the exchange-rate test
        // shows. The project's 50 is the two checked heads' cost amounts, 30 + 20, unconverted.
        // The split without a budget item adds no key, and the draft bill adds nothing.
        Map<Object, BigDecimal> costs = OutBudgetReportHelper.getBudgetCostAmtByPro(project);
        assertEquals(2, costs.size());
        assertAmount("50", costs.get(project.getPkValue()));
        assertAmount("84", costs.get(budgetA.getPkValue()));
        // A null project gives an empty map, not null.
        assertTrue(OutBudgetReportHelper.getBudgetCostAmtByPro(null).isEmpty());

        DynamicObjectCollection rows = oldReport();
        DynamicObject rootRow = rows.get(1);
        DynamicObject rowA = rows.get(2);
        DynamicObject rowB = rows.get(3);
        // A: used = max(checked settlements 80, performed 40, actual 30) + procost 5; cost 84 + 5.
        assertAmount("500", rowA.get("remainamt"));
        // The rate is carried to ten decimal places.
        assertAmount("0.8333333333", rowA.get("remainrate"));
        assertAmount("85", rowA.get("budgetusedamt"));
        assertAmount("89", rowA.get("costamt"));
        assertEquals(Boolean.TRUE, rowA.get("isleaf"));
        assertNull(rootRow.get("checkbill"));
        assertNull(rowB.get("remainrate"), "a zero budget leaves the remaining rate unset");

        // Rolls child rows into the rows whose id is in PARENTS. The root's rate of 0.85 is 1000
        // less the 150 occupied, divided by 1000.
        OutBudgetReportHelper.buildParentBudgetEntry(PARENTS, rows);
        assertAmount("150", rootRow.get("occupyamt"));
        assertAmount("60", rootRow.get("performamt"));
        assertAmount("90", rootRow.get("actualpayamount"));
        assertAmount("145", rootRow.get("budgetusedamt"));
        assertAmount("89", rootRow.get("costamt"));
        assertAmount("0.85", rootRow.get("remainrate"), "the parent's remaining rate against its budget of 1000");

        // Copies the figures into the first row, which ends up matching the root row, the only
        // top-level budget.
        OutBudgetReportHelper.mergeBudgetEntryDataToRow(rows);
        DynamicObject total = rows.get(0);
        assertAmount("1000", total.get("budgetamount"));
        assertAmount("150", total.get("occupyamt"));
        assertAmount("89", total.get("costamt"));
        assertAmount("0.85", total.get("remainrate"));

        // The total's cost is replaced by the project's cost of 50 from getBudgetCostAmtByPro.
        OutBudgetReportHelper.fillFirstEntryByNoBudget(rows, project, ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue(), false);
        assertAmount("50", total.get("costamt"));
        assertAmount("60", total.get("performamt"), "no payment bills: the summed amount stays");

        // Nodes follow the pid links: the root sits at level 1 and A and B at level 2. The total
        // row does not become a node.
        List<TreeNode> nodes = OutBudgetReportHelper.buildTree(rows).getList();
        assertEquals(Arrays.asList("Root", "A", "B"), nodes.stream().map(n -> n.getData().getString("name")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1, 2, 2), nodes.stream().map(TreeNode::getLevel).collect(Collectors.toList()));
    }

    @Test
    void exchangeRateFallsBackToOne() {
        // A project saved with only a name, for which no rate is found and 1 is used.
        DynamicObject noOrg = save("bd_project", "name", "Q");
        assertAmount("7", OutBudgetReportHelper.getExchangeRate(usd, cny, (Long) project.getPkValue()));
        assertAmount("1", OutBudgetReportHelper.getExchangeRate(usd, null, (Long) project.getPkValue()));
        assertAmount("1", OutBudgetReportHelper.getExchangeRate(usd, cny, (Long) noOrg.getPkValue()));
        Map<Object, BigDecimal> costs = new HashMap<>();
        costs.put(budgetA.getPkValue(), d("1"));
        DynamicObject payCost = bill("pmco_payapplycostsplit", "curreney", usd);
        DynamicObject details = row(payCost, "costdetails");
        row(details, "costsplitdetails", "probudget", budgetA, "splitamount", d("2"));
        row(details, "costsplitdetails", "splitamount", d("9"));
        // Adds to the given map instead of replacing it. A's 1 plus 2 USD at rate 7 gives 15, and
        // the split with no budget adds no key.
        OutBudgetReportHelper.getBudgetCostAmtByPayApplyCost(new DynamicObject[]{payCost}, costs, project.getPkValue().toString());
        assertEquals(Collections.singleton(budgetA.getPkValue()), costs.keySet());
        assertAmount("15", costs.get(budgetA.getPkValue()));
    }

    /** Control records of P in the current year: project level and per budget (Root, A, B). */
    private static void seedControlRecords() {
        // The year records carry the current date, so they fall in the year the helper reads.
        Date now = new Date();
        // Rates are stored as percentages and read back as fractions, so 80.00 becomes 0.8. Budget
        // 1000 with 300 + 20 occupied and 100 + 10 used feeds the project-level totals.
        save("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT", "tremindrate", d("80.00"), "tcontrolrate", d("100.00"),
                "tbudgetamt", d("1000"), "tsumbudamt", d("800"), "toccupyamt", d("300"), "tpreoccupyamt", d("20"),
                "tusageamt", d("100"), "tpreoccupyusageamt", d("10"), "tcurrency", cny);
        save("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "OUT", "yyear", now, "ybudgetamt", d("500"),
                "yremindrate", d("80"), "ycontrolrate", d("90"), "yusageamt", d("50"), "ypreoccupyusageamt", d("5"));
        // An IN record for the same year, which the OUT figures leave out.
        save("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "IN", "yyear", now, "ybudgetamt", d("9999"));
        // Each triple is a budget, its total budget amount and its occupied amount. Every budget
        // also gets a year detail of 250 with 40 + 4 used.
        for (Object[] detail : new Object[][]{{root, "1000", "300"}, {budgetA, "600", "200"}, {budgetB, "400", "100"}}) {
            save("pmas_tbudgetctrldetail", "budget", detail[0], "project", project, "budgettype", "OUT", "budgetamt", d((String) detail[1]),
                    "sumbudamt", d("500"), "occupyamt", d((String) detail[2]), "preoccupyamt", d("10"), "usageamt", d("50"),
                    "preoccupyusageamt", d("5"), "remindrate", d("80"), "controlrate", d("100"), "currency", cny);
            save("pmas_ybudgetctrldetail", "budget", detail[0], "project", project, "budgettype", "OUT", "year", now,
                    "budgetamt", d("250"), "usageamt", d("40"), "preoccupyusageamt", d("4"), "remindrate", d("70"), "controlrate", d("95"));
        }
        // Requests: A 60 (paid 50); B prepaid 30 (paid 25, not requested) and applied 40; cost split A 15.
        DynamicObject apply = bill("pmct_paymentapply", "billstatus", "C", "sumamount", d("90"));
        DynamicObject contRow = row(apply, "entryentity", "contpro", project);
        row(contRow, "payapplysplitentry", "bugdetitem", budgetA, "cursplitamt", d("60"), "curspiltpayamount", d("50"));
        row(contRow, "payapplysplitentry", "bugdetitem", budgetB, "cursplitamt", d("30"), "curspiltpayamount", d("25"), "prepaysplit", true);
        DynamicObject applyment = bill("pmct_applymentpay", "billstatus", "C", "project", project, "curpaytotal", d("40"));
        row(applyment, "splitentry", "bugdetitem", budgetB, "cursplitamt", d("40"));
        DynamicObject costSplit = bill("pmco_procostsplit", "billstatus", "C", "project", project, "totalcostamt", d("15"));
        row(costSplit, "procostsplitentry", "budgetitem", budgetA, "costamt", d("15"));
        SaveServiceHelper.save(new DynamicObject[]{apply, applyment, costSplit});
    }

    @Test
    void newReportRowsComeFromTheControlRecords() {
        seedControlRecords();
        // budgetC has no control records. A and B point at the root through pid, while the root
        // and C have no pid.
        DynamicObject budgetC = save("pmas_projectbudget", "name", "C", "project", project);
        DynamicObjectCollection rows = reportEntry("budgetentry");
        rows.addNew().set("id", 1L);
        for (DynamicObject budget : new DynamicObject[]{root, budgetA, budgetB, budgetC}) {
            DynamicObject row = rows.addNew();
            row.set("id", budget.getPkValue());
            row.set("projectbudget", budget);
            row.set("entryproject", project);
            if (budget == budgetA || budget == budgetB) {
                row.set("pid", root.getPkValue());
            }
        }
        DynamicObject[] budgets = {root, budgetA, budgetB, budgetC};
        // Fills each row from the total control details. Occupied is occupyamt plus preoccupyamt,
        // so A's 200 + 10 = 210 and 600 − 210 = 390 remain. Used is usageamt plus
        // preoccupyusageamt, 50 + 5 = 55, leaving 600 − 55 = 545.
        OutBudgetReportHelper.buildNewBudgetEntry(rows, project, budgets, ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue());
        // The total row takes the root's figures: occupied 300 + 10 = 310, and a usable remainder
        // of 1000 − 55 = 945 gives 945 / 1000 = 0.945.
        OutBudgetReportHelper.mergeNewBudgetEntryDataToRow(rows, ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue());
        DynamicObject total = rows.get(0);
        DynamicObject rowA = rows.get(2);
        DynamicObject rowB = rows.get(3);
        DynamicObject rowC = rows.get(4);
        assertAmount("210", rowA.get("occupyamt"));
        assertAmount("390", rowA.get("remainamt"));
        assertAmount("55", rowA.get("budgetusedamt"));
        assertAmount("545", rowA.get("useremainamt"));
        assertAmount("0.8", rowA.get("remindrate"));
        assertAmount("250", rowA.get("budgetamount"));
        // A's performed 75 is the 60 requested plus the 15 cost split, and paid 65 is 50 + 15. B's
        // prepaid 30 is left out of performed, but its 25 paid still counts.
        assertAmount("75", rowA.get("performamt"));
        assertAmount("65", rowA.get("actualpayamount"));
        assertAmount("40", rowB.get("performamt"));
        assertAmount("25", rowB.get("actualpayamount"));
        assertAmount("0", rowC.get("budgetsumamount"));
        assertNull(rowC.get("remainrate"), "a budget without control record has no rate");
        assertAmount("310", total.get("occupyamt"));
        assertAmount("945", total.get("useremainamt"));
        assertAmount("0.945", total.get("useremainrate"));
        assertAmount("0.8", total.get("remindrate"));

        // Year control takes rates and usage from the year details. A uses 40 + 4 = 44 of 250,
        // leaving 206, and the total's 0.824 is 206 / 250.
        OutBudgetReportHelper.buildNewBudgetEntry(rows, project, budgets, ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue());
        OutBudgetReportHelper.mergeNewBudgetEntryDataToRow(rows, ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue());
        assertAmount("0.7", rowA.get("remindrate"));
        assertAmount("44", rowA.get("budgetusedamt"));
        assertAmount("206", rowA.get("useremainamt"));
        assertAmount("0.824", total.get("useremainrate"));

        OutBudgetReportHelper.buildNewBudgetEntry(rows, project, new DynamicObject[0], ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue());
        assertAmount("44", rowA.get("budgetusedamt"), "no budgets: the rows stay as they are");
        // Only checks that merging an entry other than budgetentry does not throw.
        OutBudgetReportHelper.mergeNewBudgetEntryDataToRow(reportEntry("other"), "CTRL_OVERALLBUDGET");
    }

    @Test
    void totalRowWithoutBudgetsFollowsTheControlType() {
        seedControlRecords();
        DynamicObjectCollection rows = reportEntry("budgetentry");
        // The total row is the only row, so it is filled from the project-level records alone.
        DynamicObject total = rows.addNew();
        // Overall control: 300 + 20 = 320 occupied of 1000 leaves 680. Used 100 + 10 = 110 gives
        // (1000 − 110) / 1000 = 0.89. budgetamount comes from the year record's 500.
        OutBudgetReportHelper.fillFirstEntryByNoBudget(rows, project, ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue(), true);
        assertAmount("320", total.get("occupyamt"));
        assertAmount("680", total.get("remainamt"));
        assertAmount("0.8", total.get("remindrate"));
        assertAmount("110", total.get("budgetusedamt"));
        assertAmount("0.89", total.get("useremainrate"));
        assertAmount("500", total.get("budgetamount"));
        // Here performed 145 is 60 + 30 + 40 + 15, which includes B's prepayment, and paid 90 is
        // 50 + 25 + 15.
        assertAmount("145", total.get("performamt"));
        assertAmount("90", total.get("actualpayamount"));

        // Summed-year control changes the remainder: 800 from tsumbudamt less the 110 used gives
        // 690, and 690 / 800 = 0.8625.
        OutBudgetReportHelper.fillFirstEntryByNoBudget(rows, project, ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue(), true);
        assertAmount("690", total.get("useremainamt"));
        assertAmount("0.8625", total.get("useremainrate"));

        // Year control reads the year record: rates of 80 and 90 become fractions, used is 50 + 5
        // = 55, and 500 − 55 = 445 gives 445 / 500 = 0.89.
        OutBudgetReportHelper.fillFirstEntryByNoBudget(rows, project, ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue(), true);
        assertAmount("0.8", total.get("remindrate"));
        assertAmount("0.9", total.get("controlrate"));
        assertAmount("55", total.get("budgetusedamt"));
        assertAmount("445", total.get("useremainamt"));
        assertAmount("0.89", total.get("useremainrate"));

        OutBudgetReportHelper.fillFirstEntryByNoBudget(rows, null, ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue(), true);
        assertAmount("0.8", total.get("remindrate"), "no project: the row stays as it is");
    }

    @Test
    void childProjectRowsComeFromTheCallersDetails() {
        // A child project of the report's project. The control details for its budgets QA and QB
        // are passed to the helper as arrays.
        DynamicObject child = save("bd_project", "name", "Q", "parent", project);
        DynamicObject childA = save("pmas_projectbudget", "name", "QA", "project", child);
        DynamicObject childB = save("pmas_projectbudget", "name", "QB", "project", child);
        DynamicObject[] totals = {
                bill("pmas_tbudgetctrldetail", "budget", childA, "project", child, "budgetamt", d("500"), "sumbudamt", d("400"),
                        "occupyamt", d("100"), "preoccupyamt", d("7"), "usageamt", d("60"), "remindrate", d("80"), "controlrate", d("100"), "currency", cny),
                bill("pmas_tbudgetctrldetail", "budget", childB, "project", child, "budgetamt", d("0"))};
        DynamicObject[] years = {bill("pmas_ybudgetctrldetail", "budget", childA, "project", child, "budgetamt", d("300"), "remindrate", d("70"))};
        DynamicObject apply = bill("pmct_paymentapply", "billstatus", "C", "sumamount", d("60"));
        row(row(apply, "entryentity", "contpro", child), "payapplysplitentry", "bugdetitem", childA, "cursplitamt", d("60"), "curspiltpayamount", d("50"));
        SaveServiceHelper.save(new DynamicObject[]{apply});
        DynamicObjectCollection rows = reportEntry("budgetentry");
        rows.addNew().set("id", 1L);
        // Every row starts at 999, so any row the helper leaves alone still shows 999.
        for (DynamicObject[] budget : new DynamicObject[][]{{budgetA, project}, {childA, child}, {childB, child}}) {
            DynamicObject row = rows.addNew();
            row.set("projectbudget", budget[0]);
            row.set("entryproject", budget[1]);
            row.set("budgetsumamount", d("999"));
        }
        // Rows of the child project are filled. QA gets its budget and occupied amount from the
        // total detail, its year amount of 300 from the year detail, and 60 requested with 50 paid
        // from the payment apply. QB's zero budget leaves no rate.
        OutBudgetReportHelper.fullChildBudgetAmtData(project, rows, ProBudgetCtrlEnums.CTRL_OVERALLBUDGET, totals, years);
        assertAmount("999", rows.get(1).get("budgetsumamount"), "rows of the root project stay");
        DynamicObject rowQA = rows.get(2);
        assertAmount("500", rowQA.get("budgetsumamount"));
        assertAmount("100", rowQA.get("occupyamt"));
        assertAmount("400", rowQA.get("remainamt"));
        assertAmount("0.8", rowQA.get("remindrate"));
        assertAmount("300", rowQA.get("budgetamount"));
        assertAmount("60", rowQA.get("performamt"));
        assertAmount("50", rowQA.get("actualpayamount"));
        assertAmount("0", rows.get(3).get("budgetsumamount"));
        assertNull(rows.get(3).get("remainrate"));
        // Under year control, QA's remind rate comes from its year detail, 70 percent. QB has no
        // year detail and gets 0.
        OutBudgetReportHelper.fullChildBudgetAmtData(project, rows, ProBudgetCtrlEnums.CTRL_YEARBUDGET, totals, years);
        assertAmount("0.7", rowQA.get("remindrate"));
        assertAmount("0", rows.get(3).get("remindrate"));
    }

    @Test
    void contractDrillDownFollowsTheClickedColumn() {
        // An object-type record whose number is the bill's entity. The cost row's billtype points
        // at it.
        DynamicObject objectType = save("bos_objecttype", "number", "pmco_contractcost");
        DynamicObject cost = bill("pmco_contractcost", "billstatus", "C", "project", project, "billno", "CC1", "currency", usd);
        DynamicObject contRow = row(cost, "entryentity", "contract", contract1);
        row(contRow, "subentryentity", "budgetitem", budgetA, "amount", d("2"));
        row(contRow, "subentryentity", "budgetitem", budgetA, "amount", d("1"));
        row(contRow, "subentryentity", "budgetitem", budgetB, "amount", d("9"));
        // contract2's split belongs to another contract, so only contract1's A splits, 2 + 1 = 3,
        // count toward the cost column.
        row(row(cost, "entryentity", "contract", contract2), "subentryentity", "budgetitem", budgetA, "amount", d("50"));
        SaveServiceHelper.save(new DynamicObject[]{cost});
        DynamicObjectCollection grid = reportEntry("performbillentry");
        Long budgetId = (Long) budgetA.getPkValue();
        String contractId = contract1.getPkValue().toString();
        Map<String, List<String>> billNos = new HashMap<>();
        // Each column is filled into an empty grid, so each list shows what that column alone
        // adds.
        for (String column : new String[]{"occupyamount", "contractsubmitamt", "settlesubmitamt", "contcostsplitamt"}) {
            grid.clear();
            OutBudgetReportHelper.fillPerformBillEntry(budgetId, contractId, grid, column);
            billNos.put(column, grid.stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
        }
        assertEquals(Arrays.asList("HT1CONTRACT", "HT1SETTLE"), billNos.get("occupyamount"));
        assertEquals(Collections.singletonList("HT1CONTRACT"), billNos.get("contractsubmitamt"));
        assertEquals(Collections.singletonList("HT1SETTLE"), billNos.get("settlesubmitamt"));
        assertEquals(Collections.singletonList("CC1"), billNos.get("contcostsplitamt"));
        DynamicObject costRow = grid.get(0);
        // 21 is contract1's A splits, 3 in USD, times the rate 7, and the row's currency is CNY.
        assertAmount("21", costRow.get("billamt"));
        assertEquals(objectType.getPkValue(), costRow.getDynamicObject("billtype").getPkValue());
        assertEquals(cny.getPkValue(), costRow.getDynamicObject("billcurrency").getPkValue());

        grid.clear();
        OutBudgetReportHelper.fillPerformBillEntry(budgetId, "555", grid, "occupyamount");
        assertEquals(1, grid.size());
        assertAmount("7", grid.get(0).get("billamt"));
        grid.clear();
        OutBudgetReportHelper.fillPerformBillEntry((Long) budgetB.getPkValue(), contractId, grid, "occupyamount");
        assertTrue(grid.isEmpty(), "a budget without perform record adds nothing");

        // The third row of A's perform entry, read from the stored perform record.
        DynamicObject performRow = BusinessDataServiceHelper.loadSingle(budgetId, "pmas_projectbudgetperform")
                .getDynamicObjectCollection("performentry").get(2);
        // The same perform row gives null for an empty type with contract1's id, but gives a
        // detail for CONTRACT with contract2's id. Its bill number HT2CONTRACT shows the row
        // belongs to contract2.
        assertNull(OutBudgetReportHelper.buildPerformBillEntry(performRow, grid.getDynamicObjectType(), cny, "", contractId));
        DynamicObject detail = OutBudgetReportHelper.buildPerformBillEntry(performRow, grid.getDynamicObjectType(), null,
                "CONTRACT", contract2.getPkValue().toString());
        assertEquals("HT2CONTRACT", detail.getString("billno"));
        assertNull(detail.get("billcurrency"));
    }

    @Test
    void occupyAndUseDrillDownKeepsOneRecordPerBill() {
        long now = System.currentTimeMillis();
        // Each record holds a bill id, action, control type, budget, amount, time in ms, and
        // effective flag. Bill 1 has two takes, bill 2 has a take and an exec, bill 3 is not
        // effective, bill 6 has only execs, and budget B has a take and a return.
        Object[][] records = {{"1", "TAKE_OPERATION", "TAKEOPERATION", budgetA, "100", now, true},
                {"1", "TAKE_OPERATION", "TAKEOPERATION", budgetA, "50", now + 1000, true},
                {"2", "TAKE_OPERATION", "EXECOPERATION", budgetA, "30", now, true},
                {"2", "EXEC_OPERATION", "EXECOPERATION", budgetA, "40", now + 5, true},
                {"3", "TAKE_OPERATION", "TAKEOPERATION", budgetA, "70", now, false},
                {"6", "EXEC_OPERATION", "EXECOPERATION", budgetA, "20", now, true},
                {"4", "TAKE_OPERATION", "TAKEOPERATION", budgetB, "9", now, true},
                {"5", "RETURN_OPERATION", "TAKEOPERATION", budgetB, "9", now, true}};
        for (Object[] r : records) {
            save("pmas_budgetexerecord", "project", project, "probudget", r[3], "billid", r[0], "billno", "B" + r[0],
                    "opaction", r[1], "controltype", r[2], "amount", d((String) r[4]), "oriamount", d((String) r[4]),
                    "optime", new Date((Long) r[5]), "iseffect", r[6], "currency", cny);
        }
        DynamicObjectCollection grid = reportEntry("budgetperformbillentry");
        Long projectId = (Long) project.getPkValue();
        // Occupied keeps one row per bill. Bill 1's two takes add up to 150 and show the later
        // time, while bills 2, 3 and 6 do not appear.
        OutBudgetReportHelper.fillOccupyOrUseBill((Long) budgetA.getPkValue(), projectId, "occupyamt", grid);
        assertEquals(1, grid.size());
        assertEquals("1", grid.get(0).getString("bizbillid"));
        assertAmount("150", grid.get(0).get("amount"));
        assertEquals(new Date(now + 1000), grid.get(0).getDate("optime"));
        grid.clear();
        OutBudgetReportHelper.fillOccupyOrUseBill((Long) budgetA.getPkValue(), projectId, "budgetusedamt", grid);
        // a bill with take and exec records shows its exec records; one with exec records only shows them too
        assertEquals(new HashSet<>(Arrays.asList("B2=40", "B6=20")), grid.stream().map(r -> r.getString("bizbillno") + "="
                + r.getBigDecimal("oriamount").stripTrailingZeros().toPlainString()).collect(Collectors.toSet()));
        grid.clear();
        // Budget id 1 gives bills from both budgets, B1 from A and B4 from B, while the return
        // record B5 does not appear.
        OutBudgetReportHelper.fillOccupyOrUseBill(1L, projectId, "occupyamt", grid);
        assertEquals(new HashSet<>(Arrays.asList("B1", "B4")), grid.stream().map(r -> r.getString("bizbillno")).collect(Collectors.toSet()));
        grid.clear();
        // B has only take and return records, so nothing counts as used.
        OutBudgetReportHelper.fillOccupyOrUseBill((Long) budgetB.getPkValue(), projectId, "budgetusedamt", grid);
        assertTrue(grid.isEmpty());
    }

    @Test
    void paymentAndCostDrillDownsAddOneRowPerBill() {
        // A second project. Cost split PC1 is headed by it, but one of its rows names this
        // project.
        DynamicObject other = save("bd_project", "name", "Q");
        DynamicObject apply = bill("pmct_paymentapply", "billstatus", "C", "billno", "PA1", "currency", cny);
        DynamicObject contRow = row(apply, "entryentity", "contpro", project);
        row(contRow, "payapplysplitentry", "bugdetitem", budgetA, "cursplitamt", d("60"));
        row(contRow, "payapplysplitentry", "bugdetitem", budgetA, "cursplitamt", d("5"));
        row(contRow, "payapplysplitentry", "bugdetitem", budgetB, "cursplitamt", d("30"), "prepaysplit", true);
        DynamicObject applyDraft = bill("pmct_paymentapply", "billstatus", "B", "billno", "PA2");
        row(row(applyDraft, "entryentity", "contpro", project), "payapplysplitentry", "bugdetitem", budgetA, "cursplitamt", d("9"));
        DynamicObject applyment = bill("pmct_applymentpay", "billstatus", "C", "project", project, "billno", "AM1");
        row(applyment, "splitentry", "bugdetitem", budgetB, "cursplitamt", d("40"));
        row(applyment, "splitentry", "bugdetitem", budgetB, "cursplitamt", d("4"));
        DynamicObject multi = bill("pmco_procostsplit", "billstatus", "C", "project", other, "enablemultipro", true, "billno", "PC1");
        row(multi, "procostsplitentry", "budgetitem", budgetA, "costamt", d("15"), "entryproject", project);
        row(multi, "procostsplitentry", "budgetitem", budgetB, "costamt", d("25"), "entryproject", other);
        DynamicObject own = bill("pmco_procostsplit", "billstatus", "C", "project", project, "enablemultipro", true, "billno", "PC2");
        row(own, "procostsplitentry", "budgetitem", budgetA, "costamt", d("7"), "entryproject", project);
        DynamicObject register = bill("pmct_paymentregister", "billstatus", "C", "project", project, "billno", "PR1");
        row(row(register, "entryentity"), "subentryentity", "budgetitem", budgetA, "curactualpaysplitamt", d("11"));
        DynamicObject registerRow = row(register, "entryentity");
        row(registerRow, "subentryentity", "budgetitem", budgetA, "curactualpaysplitamt", d("0"));
        row(registerRow, "subentryentity", "budgetitem", budgetA, "curactualpaysplitamt", d("12"));
        row(registerRow, "subentryentity", "budgetitem", budgetA, "curactualpaysplitamt", d("13"));
        DynamicObject payCost = bill("pmco_payapplycostsplit", "billstatus", "C", "project", project, "billno", "AC1", "curreney", usd);
        row(row(payCost, "costdetails"), "costsplitdetails", "probudget", budgetA, "splitamount", d("6"));
        DynamicObject contractCost = bill("pmco_contractcost", "billstatus", "C", "project", project, "billno", "CC1");
        row(row(contractCost, "entryentity"), "subentryentity", "budgetitem", budgetB, "amount", d("8"));
        SaveServiceHelper.save(new DynamicObject[]{apply, applyDraft, applyment, multi, own, register, payCost, contractCost});

        DynamicObjectCollection grid = reportEntry("budgetperformbillentry");
        Map<String, String> found = new HashMap<>();
        // Key "1" lists the bills of every budget. The grid is cleared before each key.
        for (String budgetPk : new String[]{budgetA.getPkValue().toString(), budgetB.getPkValue().toString(), "1"}) {
            grid.clear();
            Long projectId = (Long) project.getPkValue();
            // The five fill calls append in this order, so each joined text follows it: payment
            // requests, project cost splits, pay registrations, pay-apply cost splits, contract
            // cost splits.
            OutBudgetReportHelper.fillPaymentApply(projectId, budgetPk, grid);
            OutBudgetReportHelper.fillProCostSplit(projectId, budgetPk, grid);
            OutBudgetReportHelper.fillPayRegistration(projectId, budgetPk, grid);
            OutBudgetReportHelper.fillPayApplyCostSplit(projectId, budgetPk, grid);
            OutBudgetReportHelper.fillContractCostSplit(projectId, budgetPk, grid);
            found.put(budgetPk, grid.stream().map(r -> r.getString("bizbillno") + "=" + r.getBigDecimal("amount").stripTrailingZeros().toPlainString())
                    .collect(Collectors.joining(" ")));
        }
        // PR1 keeps the first non-zero split of each entry row: 11 + 12.
        assertEquals("PA1=65 PC2=7 PC1=15 PR1=23 AC1=6", found.get(budgetA.getPkValue().toString()));
        // The draft PA2 and B's prepaid 30 appear under no key.
        assertEquals("AM1=40 PC1=25 CC1=8", found.get(budgetB.getPkValue().toString()));
        assertEquals("PA1=65 AM1=40 PC2=7 PC1=15 PR1=23 AC1=6 CC1=8", found.get("1"));
        // Index 5 of the last grid is AC1, the sixth of its seven rows. Its amount of 6 stays in
        // the bill's own USD, which oricurrency shows.
        DynamicObject payCostRow = grid.get(5);
        assertEquals("pmco_payapplycostsplit", payCostRow.getString("bizbillmark"));
        assertEquals(usd.getPkValue(), payCostRow.getDynamicObject("oricurrency").getPkValue());
    }

    @Test
    void exportSheetsHoldTheRowsContractsAndRecords() {
        // Contract budget records of A: contract1 with all five amounts, and contract2 with
        // occupied 5 only.
        save("pmbs_contractbudget", "budgetitem", budgetA, "contract", contract1, "occupyamt", d("100"), "contractsubmitamt", d("90"),
                "settlesubmitamt", d("80"), "payapplysubmitamt", d("50"), "actualsubmitamt", d("40"));
        save("pmbs_contractbudget", "budgetitem", budgetA, "contract", contract2, "occupyamt", d("5"));
        DynamicObjectCollection rows = oldReport();
        List<String[]> headers = new ArrayList<>();
        List<String[]> columns = new ArrayList<>();
        List<JSONArray> data = new ArrayList<>();
        // Non-tree export with a JSON map of contract id to cost-split amount. It yields three
        // sheets: budget rows, contract rows and records.
        OutBudgetReportHelper.exportProBudgetExcelData(rows, headers, columns, data, "false", "{\"" + contract1.getPkValue() + "\": 12.5}");
        assertEquals(3, data.size());
        assertEquals(12, columns.get(0).length);
        assertEquals("预算金额", headers.get(0)[1]);
        JSONObject rowA = data.get(0).getJSONObject(1);
        // A, a child of the root, is indented by four spaces.
        assertEquals("    A", rowA.getString("name"));
        // Amounts are exported at two decimals and the rate as a percentage, so 0.8333333333
        // becomes 83.33.
        assertEquals(d("85.00"), rowA.getBigDecimal("budgetusedamt"));
        assertEquals(d("83.33"), rowA.getBigDecimal("remainrate"));
        JSONArray contracts = data.get(1);
        assertEquals(3, contracts.size());
        // contract1's cost split of 12.5 comes from the JSON argument.
        assertEquals(d("12.5"), contracts.getJSONObject(0).getBigDecimal("contcostsplitamt"));
        assertEquals("已审核", contracts.getJSONObject(0).getString("contbillstatus"));
        assertNull(contracts.getJSONObject(1).get("contbillstatus"), "an unknown status is left out");
        assertEquals(d("3.46"), contracts.getJSONObject(2).getBigDecimal("occupyamount"));
        assertEquals(5, data.get(2).size());
        assertEquals("HT1", data.get(2).getJSONObject(0).getString("contbillno"));

        headers.clear();
        columns.clear();
        data.clear();
        // With "true" and no contract JSON, only the first sheet is produced. It has more columns,
        // including the budget number.
        OutBudgetReportHelper.exportProBudgetExcelData(rows, headers, columns, data, "true", null);
        assertEquals(1, data.size());
        assertEquals(16, columns.get(0).length);
        assertEquals("0101", data.get(0).getJSONObject(1).getString("number"));

        headers.clear();
        columns.clear();
        data.clear();
        // Builds the same three sheets from keys the caller chooses: nine budget columns, the
        // first nine contract columns and all record columns, each with a title array of matching
        // length.
        OutBudgetPerformHelper.initProBudgetExcelData(headers, columns, data, rows,
                new String[]{"name", "budgetamount", "remindamt", "controlamt", "occupyamt", "performamt", "actualpayamount", "remainamt", "remainrate"}, new String[9],
                Arrays.copyOf(OutBudgetReportHelper.contBudgetColumnKeys, 9), new String[9],
                OutBudgetReportHelper.budgetRecordColumnKeys, new String[12]);
        assertEquals(3, data.size());
        assertEquals(d("30.00"), data.get(0).getJSONObject(1).getBigDecimal("actualpayamount"));
        assertEquals(2, data.get(1).size());
        // Only contract1's 90 submitted appears here, now at two decimals.
        assertEquals(d("90.00"), data.get(1).getJSONObject(0).getBigDecimal("contractsubmitamt"));
        assertEquals(5, data.get(2).size());
    }
}
