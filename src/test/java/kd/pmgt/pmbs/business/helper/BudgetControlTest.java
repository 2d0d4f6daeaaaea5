/*
 * Tests ProBudgetControlHelper against the seeded project, budget bills, approval and rate
 * strategies. The helper is tested for writing total and year control records from bills, reading
 * control rates with fallback from the project's strategy to the organizations' strategies,
 * choosing the control mode and cost control, running checks, filling a bill tree back from
 * control rows, and relinking bill rows when a mapping is audited. The helpers yearBill, only,
 * head and rows turn records into slash-joined strings, so each assert compares one line. seed()
 * runs before every test. Within a test the call order matters, because later helper calls read
 * the control records that earlier calls wrote.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.helper.BudgetControlSeeds.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;

/** Budget control records from budget bills, their rates and checks, tree back-fill and relinking. */
class BudgetControlTest {
    /**
     * Header fields of a total control record, compared together in several tests; the last two
     * hold the reminder and control rates.
     */
    private static final String TOTAL_HEAD = "tbudgetamt,tsumbudamt,tremindrate,tcontrolrate";

    @BeforeEach
    void seedRecords() {
        // JUnit runs this before each test, so every test starts from the records seed() writes
        // instead of the leftovers of another test.
        seed();
    }

    /** A valid OUT year budget bill with CIVIL (top level) and STEEL rows, loaded as an operation hands it on. */
    private static DynamicObject yearBill(long id, String year, long civil, long steel, Object... header) {
        // All three header totals take the CIVIL amount alone, not civil plus steel; the control
        // tests expect the year amount, e.g. 600 for bill 501, to be that top-level figure.
        DynamicObject bill = create("pmas_outbudget", id, "project", load("bd_project", PROJECT), "sourcetype", "OUT",
                "isvalid", true, "year", date(year), "totalyearamt", amt(civil), "totalamount", amt(civil), "oritotalamount", amt(civil));
        // Row ids are id * 10 + 1 and + 2, so bill 501 gets rows 5011 and 5012, which the relink
        // test addresses. pid 0 marks this row as the top level.
        row(bill, "treeentryentity", "id", id * 10 + 1, "projectbudgetitem", load("pmas_projectbudget", CIVIL),
                "budgetitem", load("pmbs_budgetitem", ITEM_1), "budgetamount", amt(civil), "oribudgetamount", amt(civil),
                "itemtotalamount", amt(civil), "sichangeamount", amt(civil), "pid", 0L);
        // a bare key in the project budget field, as a bill row may hold it
        row(bill, "treeentryentity", "id", id * 10 + 2, "projectbudgetitem", STEEL, "budgetitem", load("pmbs_budgetitem", ITEM_2),
                "budgetamount", amt(steel), "oribudgetamount", amt(steel), "itemtotalamount", amt(steel),
                "sichangeamount", amt(steel), "pid", id * 10 + 1);
        // The extra header pairs are applied after the defaults, so a caller can override fields
        // such as type. The bill is then reloaded, so the helper gets the stored record rather
        // than the object built here.
        update(bill, header);
        return load("pmas_outbudget", id);
    }

    private static DynamicObject only(String entity) {
        List<DynamicObject> records = ORM.select(entity, null);
        // Asserting exactly one record also checks that repeated updates changed the existing
        // control record instead of adding another.
        assertEquals(1, records.size());
        return records.get(0);
    }

    private static String head(DynamicObject record, String names) {
        // names is a comma list, so callers pass TOTAL_HEAD or a literal such as
        // "yearproamt,ybudgetamt"; the asserts show the values joined with '/'.
        return fields(record, names.split(","));
    }

    /** Each control row as "budget:budgetamt/sumbudamt/remindrate/controlrate". */
    private static String rows(DynamicObject ctrl, String entry) {
        // Rows are written in collection order, so asserts depend on the control rows keeping the
        // bill's row order.
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : ctrl.getDynamicObjectCollection(entry)) {
            text.append(row.getLong("budget")).append(':').append(fields(row, "budgetamt", "sumbudamt", "remindrate", "controlrate")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void controlRecordsFromTotalAndYearBills() {
        // An unsaved total bill with id 0 and only a total amount must produce no total control
        // record at all.
        ProBudgetControlHelper.updateTotalBudgetCtrlData(create("pmas_totalbudget", 0L, "totalamount", amt(5)));
        assertTrue(ORM.select("pmas_totalbudgetctrl", null).isEmpty());

        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        DynamicObject total = only("pmas_totalbudgetctrl");
        // 1000 is the approval amount and 800 the bill's budget; the summed amount starts equal to
        // the budget, and 80/110 are the project-level rates.
        assertEquals("OUT/1000/800/800/80/110", head(total, "tbudgettype,proappamt," + TOTAL_HEAD));
        // the row without a project budget makes none; rates: the project's strategy, then the group's
        assertEquals("301:800/800/70/90 302:300/300/60/95", rows(total, "tbudgetctrldetail"));
        // The civil row's id is kept so the later save can be shown to update rows in place rather
        // than replace them.
        long civilRowId = total.getDynamicObjectCollection("tbudgetctrldetail").get(0).getLong("id");

        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(501, "2024-01-01", 600, 150));
        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(502, "2025-01-01", 250, 100));
        // Bill 502 is sent twice; the count of two year records below shows that a repeat updates
        // the 2025 record instead of adding one.
        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(502, "2025-01-01", 250, 100));
        List<DynamicObject> years = ORM.select("pmas_ybudgetctrl", null);
        assertEquals(2, years.size());
        assertEquals(date("2024-01-01"), years.get(0).getDate("yyear"));
        assertEquals("600/600/80/110", head(years.get(0), "yearproamt,ybudgetamt,yremindrate,ycontrolrate"));
        // Year control rows leave the summed amount empty (null) and carry the same per-budget
        // rates as the total rows.
        assertEquals("301:600/null/70/90 302:150/null/60/95", rows(years.get(0), "ybudgetctrldetail"));

        // saved again, the total record sums the year records and keeps its rows
        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        total = only("pmas_totalbudgetctrl");
        // The summed amount is 600 + 250 = 850, the top-level amounts of the 2024 and 2025 year
        // records, while the budget amount stays at the bill's 800.
        assertEquals("800/850/80/110", head(total, TOTAL_HEAD));
        // The steel row sums 150 + 100 = 250 across the years, against its own budget of 300.
        assertEquals("301:800/850/70/90 302:300/250/60/95", rows(total, "tbudgetctrldetail"));
        // The civil row's id is unchanged, so anything referring to the detail row survives a
        // second save of the total bill.
        assertEquals(civilRowId, total.getDynamicObjectCollection("tbudgetctrldetail").get(0).getLong("id"));
        // The result is keyed by project id and holds 600 + 250 = 850 for OUT bills. Every bill
        // here is OUT, so IN below gives an empty map.
        assertEquals(amt(850), ProBudgetControlHelper.countYearAddUpOriAmt(load("bd_project", PROJECT), "OUT").get(PROJECT));
        assertTrue(ProBudgetControlHelper.countYearAddUpAmt(load("bd_project", PROJECT), "IN").isEmpty());
    }

    @Test
    void yearRecordFromTotalBillAndTotalRecordFromYearBills() {
        // The year record is built from the total bill alone; no year bill exists yet.
        ProBudgetControlHelper.updateYearBudgetCtrlByTotalBudget(load("pmas_totalbudget", TOTAL));
        DynamicObject year = only("pmas_ybudgetctrl");
        assertEquals(date("2024-01-01"), year.getDate("yyear"));
        // the approval has no year amount, so the bill total stands in
        assertEquals("800/800/80/110", head(year, "yearproamt,ybudgetamt,yremindrate,ycontrolrate"));
        assertEquals("301:800/null/70/90 302:300/null/60/95", rows(year, "ybudgetctrldetail"));

        // Here the total record is derived from a year bill rather than from the total bill.
        ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(yearBill(501, "2024-01-01", 600, 150));
        DynamicObject total = only("pmas_totalbudgetctrl");
        // the approval's 1000 is above the 600 summed so far; applied: the top-level rows
        assertEquals("1000/600/600/80/110", head(total, "proappamt," + TOTAL_HEAD));
        // Both rows take the year bill's amounts, 600 and 150, as budget and summed amount.
        assertEquals("301:600/600/70/90 302:150/150/60/95", rows(total, "tbudgetctrldetail"));

        // a later NEW year bill adds its changes; with no valid total bill left the sums are applied
        update(load("pmas_totalbudget", TOTAL), "isvalid", false);
        // With type NEW, the bill's change amount of 250 is added to the existing 600, giving the
        // 850 below.
        ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(yearBill(502, "2025-01-01", 250, 100,
                "type", "NEW", "schangeamount", amt(250), "orischangeamount", amt(250)));
        total = only("pmas_totalbudgetctrl");
        assertEquals("850/850/80/110", head(total, TOTAL_HEAD));
        assertEquals("301:850/850/70/90 302:250/250/60/95", rows(total, "tbudgetctrldetail"));

        // with a valid year bill the project is year-controlled: the total bill leaves the year record
        update(year, "ybudgetamt", amt(1));
        ProBudgetControlHelper.updateYearBudgetCtrlByTotalBudget(load("pmas_totalbudget", TOTAL));
        assertEquals(amt(1), only("pmas_ybudgetctrl").getBigDecimal("ybudgetamt"));
    }

    @Test
    void projectWithoutApprovalTakesTheBillAmounts() {
        // Removing the project's approval leaves the bill amounts as the only source.
        DeleteServiceHelper.delete("pmas_pro_approval", new QFilter[]{new QFilter("pro", "=", PROJECT)});
        ProBudgetControlHelper.updateYearBudgetCtrlByTotalBudget(load("pmas_totalbudget", TOTAL));
        // Without an approval, the year amount falls back to the total bill's 800.
        assertEquals("800/800", head(only("pmas_ybudgetctrl"), "yearproamt,ybudgetamt"));
        ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(yearBill(501, "2024-01-01", 600, 150));
        // The approval amount falls back to the 600 summed from the year bill.
        assertEquals("600/600", head(only("pmas_totalbudgetctrl"), "proappamt,tsumbudamt"));
    }

    private static String rates(Map<String, BigDecimal> rates) {
        // Formats "remind/control". A missing key prints "null", so an absent rate would fail the
        // assert visibly rather than throw.
        return rates.get("remindrate") + "/" + rates.get("controlrate");
    }

    private static DynamicObject strategy(String controlType) {
        // Takes the first strategy of the given control type; the tests rely on one strategy per
        // type in the seed.
        return ORM.select("pmco_budgetcontrol", new QFilter[]{new QFilter("controltype", "=", controlType)}).get(0);
    }

    @Test
    void ratesFallBackFromProjectToOrganizations() {
        DynamicObject project = load("bd_project", PROJECT);
        // With no budget and the project-level flag, the helper returns the project strategy's
        // total rates, 80/110.
        assertEquals("80/110", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project)));
        Map<String, Map<String, DynamicObject>> rateMap = BudgetControlHelper.getControlRateMap(PROJECT);
        DynamicObject civil = load("pmas_projectbudget", CIVIL);
        // Per-budget lookup through the prepared rate map gives CIVIL its item rates, 70/90.
        assertEquals("70/90", rates(ProBudgetControlHelper.getProjectBudgetControlRate(rateMap, civil, false, project)));
        civil.set("sourcetype", "IN");
        // An IN source type yields the 100/100 default even though the rate map has CIVIL's rates.
        assertEquals("100/100", rates(ProBudgetControlHelper.getProjectBudgetControlRate(rateMap, civil, false, project)));
        // Without a rate map the helper reaches the same 100/100 default for the IN budget.
        assertEquals("100/100", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, civil, false, project)));

        // without the project's strategy: the group's, for its subordinates; then the org's own
        update(strategy("PROJECT"), "enable", false);
        // With the project strategy disabled, the strategy found is the group's, recognised by its
        // org field.
        assertEquals(GROUP, ProBudgetControlHelper.getBudgetControlRatio(project).getLong("org"));
        // The group strategy's total rates, 50/100, now apply at project level.
        assertEquals("50/100", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project)));
        // A SELF strategy for the project's own org is added and takes precedence over the group's
        // rates, giving 55/105.
        save("pmco_budgetcontrol", 0L, "enable", true, "controltype", "ORG", "org", load("bos_org", ORG),
                "controlstrategy", "SELF", "totalremindrate", amt(55), "totalcontrolrate", amt(105));
        assertEquals("55/105", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project)));
        // Project 110 belongs to a new org 12 that has no strategy: no ratio record is found and
        // the rates default to 100/100.
        DynamicObject other = save("bd_project", 110L, "useorg", save("bos_org", 12L));
        assertNull(ProBudgetControlHelper.getBudgetControlRatio(other));
        assertEquals("100/100", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, other)));
    }

    @Test
    void updateAndResetControlRates() {
        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(501, "2024-01-01", 600, 150));
        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(502, "2025-01-01", 250, 100));
        // the strategies change: no project reminder rate, CIVIL 75/85, the group rates ITEM_2 65/99
        DynamicObject own = strategy("PROJECT");
        own.getDynamicObjectCollection("budgetcontrolentry").get(0).set("remindrate", amt(75));
        own.getDynamicObjectCollection("budgetcontrolentry").get(0).set("controlrate", amt(85));
        // A total reminder rate of 0 is expected back as 100 after the update, while the control
        // rate 120 is taken as given.
        update(own, "totalremindrate", amt(0), "totalcontrolrate", amt(120));
        DynamicObject group = strategy("ORG");
        group.getDynamicObjectCollection("budgetcontrolentry").get(0).set("remindrate", amt(65));
        // Only the group's reminder rate for its first entry changes to 65; its control rate is
        // left as seeded.
        update(group);

        ProBudgetControlHelper.updateTotalCtrlRate(load("bd_project", PROJECT));
        DynamicObject total = only("pmas_totalbudgetctrl");
        // Amounts stay at 800/800; the header rates become 100 (from the 0) and 120.
        assertEquals("800/800/100/120", head(total, TOTAL_HEAD));
        // CIVIL gets the project's new 75/85. STEEL takes 65 from the group but keeps the control
        // rate 95 it had before.
        assertEquals("301:800/800/75/85 302:300/300/65/95", rows(total, "tbudgetctrldetail"));
        // The year records are updated from the same strategies; the second record (2025, 250/100)
        // shows the new row rates.
        ProBudgetControlHelper.updateYearCtrlRate(load("bd_project", PROJECT));
        List<DynamicObject> years = ORM.select("pmas_ybudgetctrl", null);
        assertEquals("100/120", head(years.get(0), "yremindrate,ycontrolrate"));
        assertEquals("301:250/null/75/85 302:100/null/65/95", rows(years.get(1), "ybudgetctrldetail"));

        // A null control type leaves the record's rates as they are.
        ProBudgetControlHelper.resetTotalBudgetCtrlRatio(null, total);
        assertEquals("800/800/100/120", head(total, TOTAL_HEAD));
        // With year-budget control, the header and every row are reset to 100/100 on the passed
        // object; the amounts stay unchanged.
        ProBudgetControlHelper.resetTotalBudgetCtrlRatio(ProBudgetCtrlEnums.CTRL_YEARBUDGET, total);
        assertEquals("800/800/100/100", head(total, TOTAL_HEAD));
        assertEquals("301:800/800/100/100 302:300/300/100/100", rows(total, "tbudgetctrldetail"));
        // The year reset also forces the header and both rows to 100/100 and leaves the amounts
        // alone.
        ProBudgetControlHelper.resetYearBudgetCtrlRatio(years.get(0));
        assertEquals("100/100", head(years.get(0), "yremindrate,ycontrolrate"));
        assertEquals("301:600/null/100/100 302:150/null/100/100", rows(years.get(0), "ybudgetctrldetail"));
    }

    @Test
    void controlModeAndCostControlFromApprovalOrProjectKind() {
        DynamicObject project = load("bd_project", PROJECT);
        // With an approval present, the project is under overall budget control and under cost
        // control.
        assertEquals(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(project));
        assertTrue(ProBudgetControlHelper.checkIsProCostControl(project));
        DynamicObject approval = ProBudgetControlHelper.getApproval(PROJECT);
        // The field name projcetbugamt is used as the entity defines it.
        assertEquals(amt(1000), approval.getBigDecimal("projcetbugamt"));

        ORM.delete("pmas_pro_approval", new Object[]{approval.getPkValue()});
        assertNull(ProBudgetControlHelper.getApproval(PROJECT));
        // Without an approval and without a project-kind setting, the mode defaults to the
        // summed-year mode and cost control is off.
        assertEquals(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(project));
        assertFalse(ProBudgetControlHelper.checkIsProCostControl(project));
        DynamicObject kind = save("bd_projectkind", 20L);
        update(project, "group", kind);
        // A project-kind setting now supplies both the control mode and the cost-control flag.
        DynamicObject setting = save("pmbs_prokindctrlsetting", 0L, "projectkind", kind, "probudgetctrl", "CTRL_YEARBUDGET",
                "projectcostcontrol", true);
        assertEquals(ProBudgetCtrlEnums.CTRL_YEARBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(project));
        assertTrue(ProBudgetControlHelper.checkIsProCostControl(project));
        // A mode text that matches no enum value falls back to the summed-year mode.
        update(setting, "probudgetctrl", "unknown");
        assertEquals(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(project));
        assertFalse(ProBudgetControlHelper.checkIsProCostControl(null));
    }

    @Test
    void checksOnBillsAndControlRecords() {
        // No control record exists yet, so the project is not under the new budget control.
        assertFalse(ProBudgetControlHelper.checkIsNewProBudgetCtrl(PROJECT));
        // The project budgets come from the bills: OUT lists CIVIL and STEEL. The flag true
        // narrows the result to STEEL, the child row, and a null source type does not filter.
        assertEquals(new HashSet<>(Arrays.asList(CIVIL, STEEL)), ProBudgetControlHelper.getProBudgetByPro(PROJECT, "OUT", false));
        assertEquals(new HashSet<>(Arrays.asList(STEEL)), ProBudgetControlHelper.getProBudgetByPro(PROJECT, null, true));
        assertTrue(ProBudgetControlHelper.getProBudgetByPro(PROJECT, "IN", false).isEmpty());
        // A valid total bill exists, but no valid OUT year bill has been written yet.
        assertNotNull(ProBudgetControlHelper.checkExistValidTotalBudget(PROJECT));
        assertNull(ProBudgetControlHelper.checkExistValidYearBudget(PROJECT, "OUT", null));

        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(501, "2024-01-01", 600, 150));
        assertTrue(ProBudgetControlHelper.checkIsNewProBudgetCtrl(PROJECT));
        // The batch check returns one flag per id; id 110 has no control records, so it maps to
        // false.
        Map<Long, Boolean> checked = ProBudgetControlHelper.batchCheckIsNewProBudgetCtrl(new HashSet<>(Arrays.asList(PROJECT, 110L)));
        assertEquals("true/false", checked.get(PROJECT) + "/" + checked.get(110L));
        assertEquals(501L, ProBudgetControlHelper.checkExistValidYearBudget(PROJECT, "OUT", null).getPkValue());
        // The third argument excludes bill 501, so no other valid year bill remains and the result
        // is null.
        assertNull(ProBudgetControlHelper.checkExistValidYearBudget(PROJECT, "OUT", 501L));
        // the project budgets now come from the control rows
        DynamicObject loose = save("pmas_projectbudget", 303L, "project", load("bd_project", PROJECT), "leaf", true, "sourcetype", "OUT");
        assertEquals(new HashSet<>(Arrays.asList(STEEL)), ProBudgetControlHelper.getProBudgetByPro(PROJECT, "OUT", true));
        // An empty source type behaves like no filter and returns both budgets from the control
        // rows.
        assertEquals(new HashSet<>(Arrays.asList(CIVIL, STEEL)), ProBudgetControlHelper.getProBudgetByPro(PROJECT, "", false));

        // a budget counts as used once an occupation writes its control detail
        DynamicObject civil = load("pmas_projectbudget", CIVIL);
        assertFalse(ProBudgetControlHelper.checkBudgetItemIsUsage(civil));
        // Writes a pre-occupied amount of 20 directly on CIVIL's total control detail, as an
        // occupation would.
        update(BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail",
                new QFilter[]{new QFilter("project", "=", PROJECT).and("budget", "=", CIVIL)}), "preoccupyamt", amt(20));
        assertTrue(ProBudgetControlHelper.checkBudgetItemIsUsage(civil));
        // The detail changed through the service is the civil row of the total control record, so
        // the occupation is visible there.
        assertEquals(amt(20), only("pmas_totalbudgetctrl").getDynamicObjectCollection("tbudgetctrldetail").get(0).getBigDecimal("preoccupyamt"));
        // Budget 303 has no control detail, so it counts as unused; a null budget is also unused.
        assertFalse(ProBudgetControlHelper.checkBudgetItemIsUsage(loose));
        assertFalse(ProBudgetControlHelper.checkBudgetItemIsUsage(null));

        // A budget field registered on a header, not an entry, counts only when its entity is
        // asked about by name.
        save("pmbs_bgcontrolbizreg", 0L, "fieldtable", "pmct_outcontract", "type", "BUDGET", "isentryfield", false);
        assertFalse(ProBudgetControlHelper.hasBudgetItemDimension());
        assertTrue(ProBudgetControlHelper.hasBudgetItemDimension("pmct_outcontract"));
        // A blank entity name matches no registration.
        assertFalse(ProBudgetControlHelper.hasBudgetItemDimension(" "));
        // Registering an entry-level budget field makes the no-argument check true.
        save("pmbs_bgcontrolbizreg", 0L, "fieldtable", "pmct_paymentapply", "type", "BUDGET", "isentryfield", true);
        assertTrue(ProBudgetControlHelper.hasBudgetItemDimension());
    }

    @Test
    void treeBackFillFromControlRowsAndPreviousBill() {
        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        DynamicObjectCollection tree = create("pmas_outbudget", 0L).getDynamicObjectCollection("treeentryentity");
        // IN finds no control rows, so nothing is added to the tree.
        ProBudgetControlHelper.dealCtrlDetailToTree(tree, PROJECT, "IN");
        assertTrue(tree.isEmpty());
        ProBudgetControlHelper.dealCtrlDetailToTree(tree, PROJECT, "OUT");
        assertEquals(2, tree.size());
        // The civil row is rebuilt from its control detail: name, budget 301, item 201, total 800,
        // a total-row flag, top level (pid 0) and sequence 1.
        assertEquals("Civil/301/201/800/true/0/1", fields(tree.get(0), "budgetitemname", "projectbudgetitem", "budgetitem",
                "itemtotalamount", "istotal", "pid", "seq"));
        // New rows get non-zero ids, and the steel row's pid points at the civil row, keeping the
        // tree shape.
        assertNotEquals(0L, tree.get(0).getLong("id"));
        assertEquals(tree.get(0).getLong("id"), tree.get(1).getLong("pid"));

        // the previous bill's amounts go back into the new bill's rows
        DynamicObjectCollection last = load("pmas_totalbudget", TOTAL).getDynamicObjectCollection("treeentryentity");
        // Sets an amount of 40 on the previous bill's first row, in memory only.
        last.get(0).set("siamount", amt(40));
        // With an empty previous bill, no amounts are copied back.
        ProBudgetControlHelper.synCtrlDetailToBill(tree, new DynamicObjectCollection(), false);
        assertNull(tree.get(0).get("budgetamount"));
        ProBudgetControlHelper.synCtrlDetailToBill(tree, last, false);
        // Both rows take their control amounts into siamount and budgetamount and are flagged;
        // steel gets 300.
        assertEquals("800/800/true", fields(tree.get(0), "siamount", "budgetamount", "ispres"));
        assertEquals("300/300/true", fields(tree.get(1), "siamount", "budgetamount", "ispres"));
        tree.get(0).set("siamount", amt(0));
        // The flag true takes the previous bill's siamount, the 40 set above, and sets viamount
        // and isprev.
        ProBudgetControlHelper.synCtrlDetailToBill(tree, last, true);
        // a valid total bill keeps the total amounts
        assertEquals("800/true/40/800", fields(tree.get(0), "viamount", "isprev", "siamount", "itemtotalamount"));
        update(load("pmas_totalbudget", TOTAL), "isvalid", false);
        // Puts a marker of 1 into the steel row's total, to see whether it is overwritten.
        tree.get(1).set("itemtotalamount", amt(1));
        ProBudgetControlHelper.synCtrlDetailToBill(tree, last, true);
        // With no valid total bill, the total is rewritten from the control row's 300 instead of
        // kept.
        assertEquals(amt(300), tree.get(1).getBigDecimal("itemtotalamount"));
    }

    private static String links(String entity, long id) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : load(entity, id).getDynamicObjectCollection("treeentryentity")) {
            // Lists each row's project budget id in row order; 0 means the row has no link.
            text.append(row.getLong("projectbudgetitem")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void relinkProjectBudgetsOnMappingAudit() {
        yearBill(501, "2024-01-01", 600, 150);
        // Mapping for an overall-controlled project; its detail rows name the bill rows 5011 and
        // 5012 of bill 501.
        DynamicObject mapping = create("pmas_budgetmapping", 601L, "project", load("bd_project", PROJECT),
                "controltype", "CTRL_OVERALLBUDGET");
        // mapping rows carry the ids of the budget rows they relink
        row(mapping, "budgetmappingdetail", "id", 5011L, "probudget", load("pmas_projectbudget", STEEL));
        row(mapping, "budgetmappingdetail", "id", 5012L, "probudget", load("pmas_projectbudget", CIVIL));
        // Saving a mapping changes no links: bill 501 still reads 301 then 302.
        ProBudgetControlHelper.updateProBudgetRelation(new DynamicObject[]{mapping}, "save");
        assertEquals("301 302", links("pmas_outbudget", 501L));
        // On audit, row 5011 takes STEEL (302) and row 5012 takes CIVIL (301). The empty mapping
        // 602 in the same batch changes nothing.
        ProBudgetControlHelper.updateProBudgetRelation(new DynamicObject[]{mapping, create("pmas_budgetmapping", 602L)}, "audit");
        assertEquals("302 301", links("pmas_outbudget", 501L));
        // Unaudit clears both links to 0.
        ProBudgetControlHelper.updateProBudgetRelation(new DynamicObject[]{mapping}, "unaudit");
        assertEquals("0 0", links("pmas_outbudget", 501L));

        // year-controlled projects relink their valid total bill
        mapping.set("controltype", "CTRL_YEARBUDGET");
        // The first mapping row now targets row 4011 of the total bill instead of a year bill row.
        mapping.getDynamicObjectCollection("budgetmappingdetail").get(0).set("id", 4011L);
        ProBudgetControlHelper.updateProBudgetRelation(new DynamicObject[]{mapping}, "audit");
        // Only the targeted total bill row changes, to STEEL's 302; bill 501 keeps the 0 links
        // left by the unaudit.
        assertEquals("302 302 0", links("pmas_totalbudget", TOTAL));
        assertEquals("0 0", links("pmas_outbudget", 501L));
    }
}
