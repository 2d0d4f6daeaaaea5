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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;

/** Jobs J7-J9: budget control records from budget bills, their rates and checks, tree back-fill and relinking. */
class BudgetControlJobsTest {
    @BeforeEach
    void seedRecords() {
        seed();
    }

    /** A valid OUT year budget bill: CIVIL (top level) and STEEL rows, saved and loaded as an operation hands it on. */
    private static DynamicObject yearBill(long id, String year, long civil, long steel, Object... header) {
        DynamicObject bill = create("pmas_outbudget", id, "project", load("bd_project", PROJECT), "sourcetype", "OUT",
                "isvalid", true, "year", date(year), "currency", load("bd_currency", CNY), "oricurrency", load("bd_currency", CNY),
                "totalyearamt", amt(civil), "oritotalyearamt", amt(civil), "totalamount", amt(civil), "oritotalamount", amt(civil));
        for (int i = 0; i < header.length; i += 2) {
            bill.set((String) header[i], header[i + 1]);
        }
        row(bill, "treeentryentity", "id", id * 10 + 1, "projectbudgetitem", load("pmas_projectbudget", CIVIL),
                "budgetitem", load("pmbs_budgetitem", ITEM_1), "budgetamount", amt(civil), "oribudgetamount", amt(civil),
                "itemtotalamount", amt(civil), "sichangeamount", amt(civil), "pid", 0L);
        // A bare key in the project budget field, as a bill row may hold it
        row(bill, "treeentryentity", "id", id * 10 + 2, "projectbudgetitem", STEEL, "budgetitem", load("pmbs_budgetitem", ITEM_2),
                "budgetamount", amt(steel), "oribudgetamount", amt(steel), "itemtotalamount", amt(steel),
                "sichangeamount", amt(steel), "pid", id * 10 + 1);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return load("pmas_outbudget", id);
    }

    private static DynamicObject only(String entity) {
        List<DynamicObject> records = ORM.select(entity, null);
        assertEquals(1, records.size());
        return records.get(0);
    }

    /** The control rows by project budget id, each as "budgetamt/sumbudamt/remindrate/controlrate". */
    private static Map<Long, String> rows(DynamicObject ctrl, String entry) {
        Map<Long, String> rows = new java.util.TreeMap<>();
        for (DynamicObject row : ctrl.getDynamicObjectCollection(entry)) {
            rows.put(row.getLong("budget"), row.getBigDecimal("budgetamt") + "/" + row.getBigDecimal("sumbudamt")
                    + "/" + row.getBigDecimal("remindrate") + "/" + row.getBigDecimal("controlrate"));
        }
        return rows;
    }

    private static Map<Long, String> expect(String civil, String steel) {
        Map<Long, String> rows = new java.util.TreeMap<>();
        rows.put(CIVIL, civil);
        rows.put(STEEL, steel);
        return rows;
    }

    @Test
    void j7ControlRecordsFromTotalAndYearBills() {
        DynamicObject noProject = create("pmas_totalbudget", 0L, "totalamount", amt(5));
        ProBudgetControlHelper.updateTotalBudgetCtrlData(noProject);
        assertTrue(ORM.select("pmas_totalbudgetctrl", null).isEmpty());

        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        DynamicObject total = only("pmas_totalbudgetctrl");
        assertEquals("OUT", total.getString("tbudgettype"));
        assertEquals(amt(800), total.getBigDecimal("tbudgetamt"));
        assertEquals(amt(800), total.getBigDecimal("tsumbudamt"));
        assertEquals(amt(80), total.getBigDecimal("tremindrate"));
        assertEquals(amt(110), total.getBigDecimal("tcontrolrate"));
        // the row without a project budget makes no control row; rates: project strategy, then the group's
        assertEquals(expect("800/800/70/90", "300/300/60/95"), rows(total, "tbudgetctrldetail"));
        long civilRowId = total.getDynamicObjectCollection("tbudgetctrldetail").get(0).getLong("id");

        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(501, "2024-01-01", 600, 150));
        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(502, "2025-01-01", 250, 100));
        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(502, "2025-01-01", 250, 100));
        List<DynamicObject> years = ORM.select("pmas_ybudgetctrl", null);
        assertEquals(2, years.size());
        DynamicObject year24 = years.get(0);
        assertEquals(date("2024-01-01"), year24.getDate("yyear"));
        assertEquals(amt(600), year24.getBigDecimal("ybudgetamt"));
        assertEquals(amt(110), year24.getBigDecimal("ycontrolrate"));
        assertEquals(expect("600/0/70/90", "150/0/60/95"), rows(year24, "ybudgetctrldetail"));
        assertEquals(date("2024-01-01"), year24.getDynamicObjectCollection("ybudgetctrldetail").get(1).getDate("year"));

        // saved again, the total record sums the year records and keeps its rows
        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        total = only("pmas_totalbudgetctrl");
        assertEquals(amt(850), total.getBigDecimal("tsumbudamt"));
        assertEquals(expect("800/850/70/90", "300/250/60/95"), rows(total, "tbudgetctrldetail"));
        assertEquals(civilRowId, total.getDynamicObjectCollection("tbudgetctrldetail").get(0).getLong("id"));
        assertEquals(amt(250), ProBudgetControlHelper.countYearAddUpAmt(load("bd_project", PROJECT), "OUT").get(STEEL));
        assertEquals(amt(850), ProBudgetControlHelper.countYearAddUpOriAmt(load("bd_project", PROJECT), "OUT").get(PROJECT));
        assertTrue(ProBudgetControlHelper.countYearAddUpAmt(load("bd_project", PROJECT), "IN").isEmpty());
    }

    @Test
    void j7YearRecordFromTotalBillAndTotalRecordFromYearBills() {
        ProBudgetControlHelper.updateYearBudgetCtrlByTotalBudget(load("pmas_totalbudget", TOTAL));
        DynamicObject year = only("pmas_ybudgetctrl");
        assertEquals(date("2024-01-01"), year.getDate("yyear"));
        // the approval has no year amount, so the bill total stands in
        assertEquals(amt(800), year.getBigDecimal("yearproamt"));
        assertEquals(amt(800), year.getBigDecimal("ybudgetamt"));
        assertEquals(expect("800/0/70/90", "300/0/60/95"), rows(year, "ybudgetctrldetail"));

        DynamicObject year24 = yearBill(501, "2024-01-01", 600, 150);
        ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(year24);
        DynamicObject total = only("pmas_totalbudgetctrl");
        assertEquals(amt(600), total.getBigDecimal("tsumbudamt"));
        // the approval's 1000 is above the 600 summed so far; applied: the top-level rows
        assertEquals(amt(1000), total.getBigDecimal("proappamt"));
        assertEquals(amt(600), total.getBigDecimal("tbudgetamt"));
        assertEquals(expect("600/600/70/90", "150/150/60/95"), rows(total, "tbudgetctrldetail"));

        // a later NEW year bill adds its changes; with no valid total bill left the sums are applied
        DynamicObject bill = load("pmas_totalbudget", TOTAL);
        bill.set("isvalid", false);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(yearBill(502, "2025-01-01", 250, 100,
                "type", "NEW", "schangeamount", amt(250), "orischangeamount", amt(250)));
        total = only("pmas_totalbudgetctrl");
        assertEquals(amt(850), total.getBigDecimal("tsumbudamt"));
        assertEquals(amt(850), total.getBigDecimal("tbudgetamt"));
        assertEquals(expect("850/850/70/90", "250/250/60/95"), rows(total, "tbudgetctrldetail"));

        // with a valid year bill the project is year-controlled: the total bill leaves the year record
        year.set("ybudgetamt", amt(1));
        SaveServiceHelper.save(new DynamicObject[]{year});
        ProBudgetControlHelper.updateYearBudgetCtrlByTotalBudget(load("pmas_totalbudget", TOTAL));
        assertEquals(amt(1), only("pmas_ybudgetctrl").getBigDecimal("ybudgetamt"));
    }

    private static String rates(Map<String, BigDecimal> rates) {
        return rates.get("remindrate") + "/" + rates.get("controlrate");
    }

    @Test
    void j8RatesFallBackFromProjectToOrganizations() {
        DynamicObject project = load("bd_project", PROJECT);
        assertEquals("80/110", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project)));
        Map<String, Map<String, DynamicObject>> rateMap = BudgetControlHelper.getControlRateMap(PROJECT);
        DynamicObject civil = load("pmas_projectbudget", CIVIL);
        assertEquals("70/90", rates(ProBudgetControlHelper.getProjectBudgetControlRate(rateMap, civil, false, project)));
        assertEquals("60/95", rates(ProBudgetControlHelper.getProjectBudgetControlRate(rateMap, load("pmas_projectbudget", STEEL), false, project)));
        civil.set("sourcetype", "IN");
        assertEquals("100/100", rates(ProBudgetControlHelper.getProjectBudgetControlRate(rateMap, civil, false, project)));
        assertEquals("100/100", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, civil, false, project)));

        // without the project's strategy: the group's, for its subordinates; then the org's own
        DynamicObject own = ORM.select("pmco_budgetcontrol", new QFilter[]{new QFilter("controltype", "=", "PROJECT")}).get(0);
        own.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{own});
        assertEquals(GROUP, ProBudgetControlHelper.getBudgetControlRatio(project).getLong("org"));
        assertEquals("50/100", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project)));
        save("pmco_budgetcontrol", 0L, "enable", true, "controltype", "ORG", "org", load("bos_org", ORG),
                "controlstrategy", "SELF", "totalremindrate", amt(55), "totalcontrolrate", amt(105));
        assertEquals("55/105", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project)));

        DynamicObject other = save("bd_project", 110L, "useorg", save("bos_org", 12L));
        assertNull(ProBudgetControlHelper.getBudgetControlRatio(other));
        assertEquals("100/100", rates(ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, other)));
    }

    @Test
    void j8UpdateAndResetControlRates() {
        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(501, "2024-01-01", 600, 150));
        ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill(502, "2025-01-01", 250, 100));
        // the strategies change: no project reminder rate, CIVIL 75/85, the group rates ITEM_2 65/99
        DynamicObject own = ORM.select("pmco_budgetcontrol", new QFilter[]{new QFilter("controltype", "=", "PROJECT")}).get(0);
        own.set("totalremindrate", amt(0));
        own.set("totalcontrolrate", amt(120));
        own.getDynamicObjectCollection("budgetcontrolentry").get(0).set("remindrate", amt(75));
        own.getDynamicObjectCollection("budgetcontrolentry").get(0).set("controlrate", amt(85));
        DynamicObject group = ORM.select("pmco_budgetcontrol", new QFilter[]{new QFilter("controltype", "=", "ORG")}).get(0);
        group.getDynamicObjectCollection("budgetcontrolentry").get(0).set("remindrate", amt(65));
        group.getDynamicObjectCollection("budgetcontrolentry").get(0).set("controlrate", amt(99));
        SaveServiceHelper.save(new DynamicObject[]{own, group});

        ProBudgetControlHelper.updateTotalCtrlRate(load("bd_project", PROJECT));
        DynamicObject total = only("pmas_totalbudgetctrl");
        assertEquals("100/120", total.getBigDecimal("tremindrate") + "/" + total.getBigDecimal("tcontrolrate"));
        assertEquals(expect("800/800/75/85", "300/300/65/99"), rows(total, "tbudgetctrldetail"));
        ProBudgetControlHelper.updateYearCtrlRate(load("bd_project", PROJECT));
        for (DynamicObject year : ORM.select("pmas_ybudgetctrl", null)) {
            assertEquals(amt(100), year.getBigDecimal("yremindrate"));
            assertEquals(amt(120), year.getBigDecimal("ycontrolrate"));
            assertTrue(rows(year, "ybudgetctrldetail").get(CIVIL).endsWith("/75/85"));
            assertTrue(rows(year, "ybudgetctrldetail").get(STEEL).endsWith("/65/99"));
        }

        ProBudgetControlHelper.resetTotalBudgetCtrlRatio(null, total);
        assertEquals(amt(120), total.getBigDecimal("tcontrolrate"));
        ProBudgetControlHelper.resetTotalBudgetCtrlRatio(ProBudgetCtrlEnums.CTRL_YEARBUDGET, total);
        assertEquals(expect("800/800/100/100", "300/300/100/100"), rows(total, "tbudgetctrldetail"));
        DynamicObject year = ORM.select("pmas_ybudgetctrl", null).get(0);
        ProBudgetControlHelper.resetYearBudgetCtrlRatio(year);
        assertEquals(amt(100), year.getBigDecimal("ycontrolrate"));
        assertEquals(expect("600/0/100/100", "150/0/100/100"), rows(year, "ybudgetctrldetail"));
    }

    @Test
    void j8ControlModeAndCostControlFromApprovalOrProjectKind() {
        DynamicObject project = load("bd_project", PROJECT);
        assertEquals(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(project));
        assertTrue(ProBudgetControlHelper.checkIsProCostControl(project));
        DynamicObject approval = ProBudgetControlHelper.getApproval(PROJECT);
        assertEquals(amt(1000), approval.getBigDecimal("projcetbugamt"));

        ORM.delete("pmas_pro_approval", new Object[]{approval.getPkValue()});
        assertNull(ProBudgetControlHelper.getApproval(PROJECT));
        assertEquals(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(project));
        assertFalse(ProBudgetControlHelper.checkIsProCostControl(project));
        DynamicObject kind = save("bd_projectkind", 20L, "number", "K");
        project.set("group", kind);
        SaveServiceHelper.save(new DynamicObject[]{project});
        DynamicObject setting = save("pmbs_prokindctrlsetting", 0L, "projectkind", kind, "probudgetctrl", "CTRL_YEARBUDGET",
                "projectcostcontrol", true);
        assertEquals(ProBudgetCtrlEnums.CTRL_YEARBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(project));
        assertTrue(ProBudgetControlHelper.checkIsProCostControl(project));
        setting.set("probudgetctrl", "unknown");
        SaveServiceHelper.save(new DynamicObject[]{setting});
        assertEquals(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(project));
        assertFalse(ProBudgetControlHelper.checkIsProCostControl(null));
    }

    @Test
    void j8ChecksOnBillsAndControlRecords() {
        assertFalse(ProBudgetControlHelper.checkIsNewProBudgetCtrl(PROJECT));
        assertEquals(new HashSet<>(Arrays.asList(CIVIL, STEEL)), ProBudgetControlHelper.getProBudgetByPro(PROJECT, "OUT", false));
        assertEquals(new HashSet<>(Arrays.asList(STEEL)), ProBudgetControlHelper.getProBudgetByPro(PROJECT, null, true));
        assertTrue(ProBudgetControlHelper.getProBudgetByPro(PROJECT, "IN", false).isEmpty());
        assertNotNull(ProBudgetControlHelper.checkExistValidTotalBudget(PROJECT));
        assertNull(ProBudgetControlHelper.checkExistValidYearBudget(PROJECT, "OUT", null));

        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        DynamicObject year24 = yearBill(501, "2024-01-01", 600, 150);
        ProBudgetControlHelper.updateYearBudgetCtrlData(year24);
        assertTrue(ProBudgetControlHelper.checkIsNewProBudgetCtrl(PROJECT));
        Map<Long, Boolean> checked = ProBudgetControlHelper.batchCheckIsNewProBudgetCtrl(new HashSet<>(Arrays.asList(PROJECT, 110L)));
        assertEquals(Boolean.TRUE, checked.get(PROJECT));
        assertEquals(Boolean.FALSE, checked.get(110L));
        assertEquals(501L, ProBudgetControlHelper.checkExistValidYearBudget(PROJECT, "OUT", null).getPkValue());
        assertNull(ProBudgetControlHelper.checkExistValidYearBudget(PROJECT, "OUT", 501L));
        assertNull(ProBudgetControlHelper.checkExistValidYearBudget(PROJECT, "IN", null));
        // the project budgets now come from the control rows
        DynamicObject loose = save("pmas_projectbudget", 303L, "project", load("bd_project", PROJECT), "leaf", true, "sourcetype", "OUT");
        assertEquals(new HashSet<>(Arrays.asList(STEEL)), ProBudgetControlHelper.getProBudgetByPro(PROJECT, "OUT", true));
        assertEquals(new HashSet<>(Arrays.asList(CIVIL, STEEL)), ProBudgetControlHelper.getProBudgetByPro(PROJECT, "", false));

        // a budget counts as used once an occupation writes its control detail
        DynamicObject civil = load("pmas_projectbudget", CIVIL);
        assertFalse(ProBudgetControlHelper.checkBudgetItemIsUsage(civil));
        DynamicObject detail = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail",
                new QFilter[]{new QFilter("project", "=", PROJECT).and("budget", "=", CIVIL)});
        detail.set("preoccupyamt", amt(20));
        SaveServiceHelper.save(new DynamicObject[]{detail});
        assertTrue(ProBudgetControlHelper.checkBudgetItemIsUsage(civil));
        assertEquals(amt(20), only("pmas_totalbudgetctrl").getDynamicObjectCollection("tbudgetctrldetail").get(0).getBigDecimal("preoccupyamt"));
        assertFalse(ProBudgetControlHelper.checkBudgetItemIsUsage(loose));
        assertFalse(ProBudgetControlHelper.checkBudgetItemIsUsage(null));

        assertFalse(ProBudgetControlHelper.hasBudgetItemDimension());
        save("pmbs_bgcontrolbizreg", 0L, "fieldtable", "pmct_outcontract", "type", "BUDGET", "isentryfield", false);
        assertFalse(ProBudgetControlHelper.hasBudgetItemDimension());
        assertTrue(ProBudgetControlHelper.hasBudgetItemDimension("pmct_outcontract"));
        assertFalse(ProBudgetControlHelper.hasBudgetItemDimension("pmct_paymentapply"));
        assertFalse(ProBudgetControlHelper.hasBudgetItemDimension(" "));
        save("pmbs_bgcontrolbizreg", 0L, "fieldtable", "pmct_paymentapply", "type", "BUDGET", "isentryfield", true);
        assertTrue(ProBudgetControlHelper.hasBudgetItemDimension());
    }

    @Test
    void j9TreeBackFillAndRelinking() {
        ProBudgetControlHelper.updateTotalBudgetCtrlData(load("pmas_totalbudget", TOTAL));
        DynamicObjectCollection tree = create("pmas_outbudget", 0L).getDynamicObjectCollection("treeentryentity");
        ProBudgetControlHelper.dealCtrlDetailToTree(tree, PROJECT, "IN");
        assertTrue(tree.isEmpty());
        ProBudgetControlHelper.dealCtrlDetailToTree(tree, PROJECT, "OUT");
        assertEquals(2, tree.size());
        DynamicObject civilRow = tree.get(0);
        assertEquals("Civil", civilRow.getString("budgetitemname"));
        assertEquals(CIVIL, civilRow.getLong("projectbudgetitem"));
        assertEquals(ITEM_1, civilRow.getLong("budgetitem"));
        assertEquals(amt(800), civilRow.getBigDecimal("itemtotalamount"));
        assertTrue(civilRow.getBoolean("istotal"));
        assertEquals(0L, civilRow.getLong("pid"));
        assertNotEquals(0L, civilRow.getLong("id"));
        assertEquals(civilRow.getLong("id"), tree.get(1).getLong("pid"));
        assertEquals(2, tree.get(1).getInt("seq"));

        // the previous bill's amounts go back into the new bill's rows
        DynamicObjectCollection last = load("pmas_totalbudget", TOTAL).getDynamicObjectCollection("treeentryentity");
        last.get(0).set("siamount", amt(40));
        ProBudgetControlHelper.synCtrlDetailToBill(tree, new DynamicObjectCollection(), false);
        assertEquals(amt(0), tree.get(0).getBigDecimal("budgetamount"));
        ProBudgetControlHelper.synCtrlDetailToBill(tree, last, false);
        assertEquals(amt(800), tree.get(0).getBigDecimal("siamount"));
        assertEquals(amt(300), tree.get(1).getBigDecimal("budgetamount"));
        assertTrue(tree.get(1).getBoolean("ispres"));
        tree.get(0).set("siamount", amt(0));
        ProBudgetControlHelper.synCtrlDetailToBill(tree, last, true);
        assertEquals(amt(800), tree.get(0).getBigDecimal("viamount"));
        assertTrue(tree.get(0).getBoolean("isprev"));
        assertEquals(amt(40), tree.get(0).getBigDecimal("siamount"));
        // a valid total bill keeps the total amounts
        assertEquals(amt(800), tree.get(0).getBigDecimal("itemtotalamount"));
        DynamicObject total = load("pmas_totalbudget", TOTAL);
        total.set("isvalid", false);
        SaveServiceHelper.save(new DynamicObject[]{total});
        tree.get(1).set("itemtotalamount", amt(1));
        ProBudgetControlHelper.synCtrlDetailToBill(tree, last, true);
        assertEquals(amt(300), tree.get(1).getBigDecimal("itemtotalamount"));
    }

    @Test
    void j9RelinkProjectBudgetsOnMappingAudit() {
        yearBill(501, "2024-01-01", 600, 150);
        DynamicObject mapping = create("pmas_budgetmapping", 601L, "project", load("bd_project", PROJECT),
                "controltype", "CTRL_OVERALLBUDGET");
        // mapping rows carry the ids of the budget rows they relink
        row(mapping, "budgetmappingdetail", "id", 5011L, "probudget", load("pmas_projectbudget", STEEL));
        row(mapping, "budgetmappingdetail", "id", 5012L, "probudget", load("pmas_projectbudget", CIVIL));
        ProBudgetControlHelper.updateProBudgetRelation(new DynamicObject[]{mapping}, "save");
        assertEquals(CIVIL, load("pmas_outbudget", 501L).getDynamicObjectCollection("treeentryentity").get(0).getLong("projectbudgetitem"));
        ProBudgetControlHelper.updateProBudgetRelation(new DynamicObject[]{mapping, create("pmas_budgetmapping", 602L)}, "audit");
        DynamicObjectCollection tree = load("pmas_outbudget", 501L).getDynamicObjectCollection("treeentryentity");
        assertEquals(STEEL, tree.get(0).getLong("projectbudgetitem"));
        assertEquals(CIVIL, tree.get(1).getLong("projectbudgetitem"));
        ProBudgetControlHelper.updateProBudgetRelation(new DynamicObject[]{mapping}, "unaudit");
        assertNull(load("pmas_outbudget", 501L).getDynamicObjectCollection("treeentryentity").get(1).get("projectbudgetitem"));

        // year-controlled projects relink their valid total bill
        mapping.set("controltype", "CTRL_YEARBUDGET");
        mapping.getDynamicObjectCollection("budgetmappingdetail").get(0).set("id", 4011L);
        ProBudgetControlHelper.updateProBudgetRelation(new DynamicObject[]{mapping}, "audit");
        tree = load("pmas_totalbudget", TOTAL).getDynamicObjectCollection("treeentryentity");
        assertEquals(STEEL, tree.get(0).getLong("projectbudgetitem"));
        assertEquals(STEEL, tree.get(1).getLong("projectbudgetitem"));
        assertNull(load("pmas_outbudget", 501L).getDynamicObjectCollection("treeentryentity").get(1).get("projectbudgetitem"));
    }
}
