/*
 * Tests DataUpgradeHelper's static upgrade entry points: the project budget restructuring, cost
 * item filling on cost split bills, tree filling of a budget mapping form, and project document
 * library creation. Each test seeds records through DataUpgradeSeeds, calls one helper method and
 * then compares both the returned result rows and the stored records. Result rows and control
 * records are turned into sorted strings, so the asserts do not depend on the order in which the
 * helper writes them. Several tests run the upgrade twice to show that a rerun reports the same
 * outcome and writes no duplicate records.
 */
package kd.pmgt.pmbs.business.helper.dataupgrade;

import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.date;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.row;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.save;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.set;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** DataUpgradeHelper's budget, cost item and document library upgrades. */
class DataUpgradeTest {

    @BeforeEach
    void reset() {
        // Runs before every test; exact counts such as the 8 execution records or the 9
        // directories only hold if each test starts from just the records it seeds itself.
        ORM.reset();
    }

    private static List<String> result(List<ExcelUtil.ExcelVo> rows) {
        // Each result row becomes "billType|billNo|type|message", and the list is sorted, so
        // expected lists must be written in sorted order.
        return rows.stream().map(v -> v.getBillType() + "|" + v.getBillNo() + "|" + v.getType() + "|" + v.getMessage())
                .sorted().collect(Collectors.toList());
    }

    private static String amt(DynamicObject record, String... fields) {
        // Strips trailing zeros so stored scales don't matter: 3000.00 becomes 3E+3 and then
        // "3000" through toPlainString. Several fields are joined with "/", and a null amount
        // would throw here.
        return Arrays.stream(fields).map(f -> record.getBigDecimal(f).stripTrailingZeros().toPlainString())
                .collect(Collectors.joining("/"));
    }

    private static String name(DynamicObject record, String field) {
        // Gives null when the reference is empty, which is why expected strings such as "K1:null"
        // or "A/null/A" contain the literal text null.
        return record.getDynamicObject(field) == null ? null : record.getDynamicObject(field).getString("name");
    }

    private static List<String> yearCtrls() {
        // Each annual control record becomes "project type
        // ybudgetamt/yearproamt/yusageamt/ypreoccupyusageamt/yremindrate/ycontrolrate" followed by
        // its detail rows as "budget:budgetamt/usageamt/remindrate/controlrate"; the outer list is
        // sorted, but the detail rows keep their stored order.
        return stored("pmas_ybudgetctrl").stream().map(y -> y.getDynamicObject("yproject").getString("number") + " "
                + y.getString("ybudgettype") + " " + amt(y, "ybudgetamt", "yearproamt", "yusageamt", "ypreoccupyusageamt",
                "yremindrate", "ycontrolrate") + " " + y.getDynamicObjectCollection("ybudgetctrldetail").stream()
                .map(d -> name(d, "budget") + ":" + amt(d, "budgetamt", "usageamt", "remindrate", "controlrate"))
                .collect(Collectors.toList())).sorted().collect(Collectors.toList());
    }

    private static List<String> totalCtrls() {
        // Same flattening for total control records: eight header amounts (budget, summed annual
        // budget, approval amount, occupied, used, pre-occupied, remind rate, control rate) and
        // six per detail row.
        return stored("pmas_totalbudgetctrl").stream().map(t -> t.getDynamicObject("tproject").getString("number") + " "
                + t.getString("tbudgettype") + " " + amt(t, "tbudgetamt", "tsumbudamt", "proappamt", "toccupyamt",
                "tusageamt", "tpreoccupyusageamt", "tremindrate", "tcontrolrate") + " "
                + t.getDynamicObjectCollection("tbudgetctrldetail").stream().map(d -> name(d, "budget") + ":"
                + amt(d, "budgetamt", "sumbudamt", "occupyamt", "usageamt", "remindrate", "controlrate"))
                .collect(Collectors.toList())).sorted().collect(Collectors.toList());
    }

    private static List<Long> ids(DynamicObject... records) {
        // Casts each primary key to Long, so it only works for records whose key is a Long; the
        // result is a mutable ArrayList.
        return Arrays.stream(records).map(r -> (Long) r.getPkValue()).collect(Collectors.toCollection(ArrayList::new));
    }

    /** Legacy P1 gets execution records and control records; restructured P2's control records are rebuilt. */
    @Test
    void updateProBudgetData() {
        DynamicObject[] w = DataUpgradeSeeds.budgetWorld();
        // P1 succeeds for its annual expense budget; P2 has no total expense bill and no income
        // bill of its own, so those two parts fail while its annual expense part succeeds.
        List<String> rows = Arrays.asList("bd_project|P1|成功|年度支出预算数据升级成功。",
                "bd_project|P2|失败|未找到“P2”项目的“总体支出预算编制”记录，总体支出预算升级失败。",
                "bd_project|P2|失败|未找到“P2”项目的“项目收入预算编制”记录，年度收入预算升级失败。",
                "bd_project|P2|成功|年度支出预算数据升级成功。");
        // Worked P1 OUT row: 3000 from the annual bill, 5000 from the approval's yearly amount,
        // usage 700 = 500 (payment register on PB1) + 200 (cost split on PB2), rates 80/110 from
        // the project strategy. BI1 takes 70/120 from the strategy entry for PB1, while BI2 has no
        // entry and shows 100/100. P2's usage 400 and pre-occupied 50 come from its effective
        // records; the 9999 record is not effective and is left out, and the stale record with
        // usage 1 is replaced.
        List<String> years = Arrays.asList("P1 IN 800/5000/0/0/0/0 [BI3:800/0/0/0]",
                "P1 OUT 3000/5000/700/0/80/110 [BI1:2000/500/70/120, BI2:1000/200/100/100]",
                "P2 OUT 1500/1500/400/50/90/100 [BI1:1500/400/60/130]");
        // Total P1 OUT: budget 10000 from the total bill, 3000 summed from the annual bill, 10000
        // from the approval, occupied 1000 from the contract. P2's occupied 900 comes from its
        // effective TAKEOPERATION record, and its rates 90/100 and 60/130 come from the org
        // strategy.
        List<String> totals = Arrays.asList("P1 IN 800/800/10000/800/0/0/100/100 [BI3:800/800/800/0/100/100]",
                "P1 OUT 10000/3000/10000/1000/700/0/80/110 [BI1:6000/2000/1000/500/70/120, BI2:4000/1000/0/200/100/100]",
                "P2 OUT 1500/1500/8000/900/400/50/90/100 [BI1:1500/1500/900/400/60/130]");
        assertEquals(rows, result(DataUpgradeHelper.updateProBudgetData(ids(w[0], w[1]))));
        assertEquals(years, yearCtrls());
        assertEquals(totals, totalCtrls());
        // Lists only P1's execution records, which this run creates from the performance entries.
        List<String> records = stored("pmas_budgetexerecord", new QFilter("project", "=", w[0].getPkValue())).stream()
                .map(r -> r.getString("bizbillmark") + " " + r.getString("optype") + " " + r.getString("controltype") + " "
                        + r.getString("budgettype") + " " + amt(r, "amount") + " " + r.getString("month") + " " + name(r, "org"))
                .collect(Collectors.toList());
        // Each performance entry maps by bill type to an operation, and its month comes from the
        // audit date. The payment apply entry of 300 yields no record, and only the payment
        // register record carries an org, O1, taken from the register bill.
        assertEquals(Arrays.asList("pmct_outcontract BUDGETOCCUPY TAKEOPERATION OUT 1000 3 null",
                "pmct_paymentregister BUDGETUSE EXECOPERATION OUT 500 5 O1",
                "pmco_procostsplit BUDGETOCCUPYANDUSE EXECOPERATION OUT 200 6 null",
                "pmct_incontract BUDGETOCCUPY TAKEOPERATION IN 800 7 null"), records);
        // Both projects are reported as updated, even though P2 only partly succeeded.
        assertEquals(new HashSet<>(ids(w[0], w[1])), DataUpgradeHelper.getUpdatedProject());
        // Both projects are now restructured: the rerun rebuilds the same control records from the
        // stored execution records and adds no execution record.
        assertEquals(rows, result(DataUpgradeHelper.updateProBudgetData(ids(w[0], w[1]))));
        assertEquals(years, yearCtrls());
        assertEquals(totals, totalCtrls());
        // 8 = the 4 records seeded for P2 plus the 4 created for P1 on the first run.
        assertEquals(8, stored("pmas_budgetexerecord").size());
    }

    /** Checks: a total row without a unique project budget rejects P1's records; usage outside the tree drops P2's year. */
    @Test
    void updateProBudgetDataChecks() {
        DynamicObject[] w = DataUpgradeSeeds.budgetWorld();
        // The only bill with source type TOTAL is P1's total bill built in budgetWorld.
        DynamicObject total = stored("pmas_totalbudget", new QFilter("sourcetype", "=", "TOTAL")).get(0);
        // The new BI9 row has no project budget, which is what triggers P1's mapping failure.
        row(total, "treeentryentity", "budgetitem", save("pmbs_budgetitem", "name", "BI9"), "budgetamount", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{total});
        // PB5 is not part of P2's annual tree, so the 10 of usage booked on it below cannot be
        // matched to any detail row.
        DynamicObject pb5 = save("pmas_projectbudget", "project", w[1], "sourcetype", "OUT", "name", "PB5");
        save("pmas_budgetexerecord", "project", w[1], "probudget", pb5, "year", date(2024, 1, 1), "budgettype", "OUT",
                "controltype", "EXECOPERATION", "opaction", "EXEC_OPERATION", "amount", BigDecimal.TEN, "iseffect", true);
        // P1 fails on the mapping check and P2 fails on the annual usage check, on top of the two
        // missing-bill failures P2 always has.
        assertEquals(Arrays.asList("bd_project|P1|失败|年度支出预算数据升级失败。",
                "bd_project|P1|失败|项目需要先进行项目预算项关系映射，才能进行预算升级。",
                "bd_project|P2|失败|未找到“P2”项目的“总体支出预算编制”记录，总体支出预算升级失败。",
                "bd_project|P2|失败|未找到“P2”项目的“项目收入预算编制”记录，年度收入预算升级失败。",
                "bd_project|P2|失败|检测到项目年度预算控制明细表使用数据与项目年度预算控制表使用数据不相符，数据可能存在偏差，请排查。"),
                result(DataUpgradeHelper.updateProBudgetData(ids(w[0], w[1]))));
        // Neither project keeps an annual control record, and P2's stale record from budgetWorld
        // is gone as well.
        assertEquals(Collections.emptyList(), yearCtrls());
        assertEquals(Collections.emptyList(), totalCtrls());
        // P1's 4 execution records are still written even though its control records are rejected.
        assertEquals(4, stored("pmas_budgetexerecord", new QFilter("project", "=", w[0].getPkValue())).size());
    }

    /** A first run, with no control records anywhere, converts the legacy project; a rerun without a total bill builds one income total. */
    @Test
    void updateProBudgetDataFirstRun() {
        DynamicObject[] w = DataUpgradeSeeds.budgetWorld();
        // Deletes every annual control record, so no project in the store carries one before this
        // run.
        DeleteServiceHelper.delete("pmas_ybudgetctrl", null);
        // Only P1 is upgraded here; P2 is left untouched.
        DataUpgradeHelper.updateProBudgetData(ids(w[0]));
        assertEquals(4, stored("pmas_budgetexerecord", new QFilter("project", "=", w[0].getPkValue())).size());
        // Matches the P1 rows expected in updateProBudgetData, so the result does not depend on
        // P2's existing control records.
        assertEquals(Arrays.asList("P1 IN 800/800/10000/800/0/0/100/100 [BI3:800/800/800/0/100/100]",
                "P1 OUT 10000/3000/10000/1000/700/0/80/110 [BI1:6000/2000/1000/500/70/120, BI2:4000/1000/0/200/100/100]"), totalCtrls());
        // Invalidates the total bill so the rerun has no valid total bill to read for P1.
        DynamicObject total = stored("pmas_totalbudget", new QFilter("sourcetype", "=", "TOTAL")).get(0);
        set(total, "isvalid", false);
        SaveServiceHelper.save(new DynamicObject[]{total});
        DataUpgradeHelper.updateProBudgetData(ids(w[0]));
        // Counts only the income rows: the rerun must leave exactly one P1 IN total control
        // record, not add a second one.
        assertEquals(1, totalCtrls().stream().filter(t -> t.startsWith("P1 IN")).count());
    }

    /** Usage of a year without annual records fails only the total check; the project's annual records go with it. */
    @Test
    void updateProBudgetDataTotalUsageCheckRejectsTheYears() {
        DynamicObject[] w = DataUpgradeSeeds.budgetWorld();
        DynamicObject pb5 = save("pmas_projectbudget", "project", w[1], "sourcetype", "OUT", "name", "PB5");
        // The record is dated 2023, a year with no annual bill, so only the total check can see
        // this usage.
        save("pmas_budgetexerecord", "project", w[1], "probudget", pb5, "year", date(2023, 1, 1), "budgettype", "OUT",
                "controltype", "EXECOPERATION", "opaction", "EXEC_OPERATION", "amount", BigDecimal.TEN, "iseffect", true);
        // Checks for the total usage message with contains, since the other result rows for P2 are
        // not the point here.
        assertTrue(result(DataUpgradeHelper.updateProBudgetData(ids(w[1])))
                .contains("bd_project|P2|失败|检测到项目总体预算控制明细表使用数据与项目总体预算控制表使用数据不相符，数据可能存在偏差，请排查。"));
        // The failed total check also drops P2's annual control records, which otherwise would
        // pass.
        assertEquals(Collections.emptyList(), yearCtrls());
        assertEquals(Collections.emptyList(), totalCtrls());
    }

    /** An unaudited bill among the legacy performance entries refuses the whole upgrade. */
    @Test
    void updateProBudgetDataRefusesUncheckedBills() {
        DynamicObject[] w = DataUpgradeSeeds.budgetWorld();
        // w[3] is PB2; reloading it keeps its existing performance entry so the new one is added
        // next to it.
        DynamicObject pb2 = ORM.find("pmas_projectbudget", w[3].getPkValue());
        // Status B, unlike the seeded C entries, is what makes the bill count as not yet approved.
        row(pb2, "performentry", "billtype", ORM.find("bos_entityobject", "pmct_paymentapply"), "billno", "SQ9",
                "billstatus", "B", "billamt", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{pb2});
        // The exception escapes instead of being turned into a result row, so the whole call for
        // both projects stops.
        KDBizException error = assertThrows(KDBizException.class,
                () -> DataUpgradeHelper.updateProBudgetData(ids(w[0], w[1])));
        // The message names the project by its name, the bill by its number and the bill type by
        // its entity object name.
        assertEquals("项目“Project 1”。编号为“SQ9”的“Payment apply”尚未审批。不允许升级。", error.getMessage());
        // Only P2's 4 seeded execution records exist, so P1 got none before the refusal.
        assertEquals(4, stored("pmas_budgetexerecord").size());
        // P2's stale annual control record is still the only one, so no control data was rebuilt
        // either.
        assertEquals(1, stored("pmas_ybudgetctrl").size());
    }

    /** Cost items of contract cost and payment apply splits from the mapping bill or the budget item. */
    @Test
    void updateCostItemData() {
        DynamicObject p1 = save("bd_project", "number", "P1", "name", "Project 1");
        DynamicObject p2 = save("bd_project", "number", "P2", "name", "Project 2");
        DynamicObject cd1 = save("pmco_costdimension", "name", "CD1");
        DynamicObject cd2 = save("pmco_costdimension", "name", "CD2");
        DynamicObject c1 = save("pmco_costitem", "name", "C1", "costdimension", cd1);
        DynamicObject c2 = save("pmco_costitem", "name", "C2", "costdimension", cd1);
        DynamicObject c3 = save("pmco_costitem", "name", "C3", "costdimension", cd1);
        DynamicObject c4 = save("pmco_costitem", "name", "C4", "costdimension", cd2);
        DynamicObject c5 = save("pmco_costitem", "name", "C5", "costdimension", cd2);
        DynamicObject bi1 = BusinessDataServiceHelper.newDynamicObject("pmbs_budgetitem");
        // BI1 maps to C3 in CD1 and C4 in CD2; BI2 maps to C4 and C5, both in CD2. These links are
        // the fallback when the mapping bill gives no single item.
        row(bi1, "costitem", "fbasedataid", c3);
        row(bi1, "costitem", "fbasedataid", c4);
        DynamicObject bi2 = BusinessDataServiceHelper.newDynamicObject("pmbs_budgetitem");
        row(bi2, "costitem", "fbasedataid", c4);
        row(bi2, "costitem", "fbasedataid", c5);
        SaveServiceHelper.save(new DynamicObject[]{bi1, bi2});
        DynamicObject pb1 = save("pmas_projectbudget", "name", "PB1", "project", p1, "budgetitem", bi1);
        DynamicObject pb2 = save("pmas_projectbudget", "name", "PB2", "project", p1, "budgetitem", bi1);
        DynamicObject pb3 = save("pmas_projectbudget", "name", "PB3", "project", p1, "budgetitem", bi2);
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("pmco_budgetmapcost");
        set(map, "billstatus", "C", "project", p1);
        // On the mapping bill, PB1 has two CD1 items (C1, C2) and PB2 has only a CD2 item (C4);
        // the last row has a CD1 item but no project budget.
        row(map, "costsplitdetails", "costdimension", cd1, "probudget", pb1, "costitem", c1);
        row(map, "costsplitdetails", "costdimension", cd1, "probudget", pb1, "costitem", c2);
        row(map, "costsplitdetails", "costdimension", cd2, "probudget", pb2, "costitem", c4);
        row(map, "costsplitdetails", "costdimension", cd1, "costitem", c3);
        DynamicObject k1 = BusinessDataServiceHelper.newDynamicObject("pmco_contractcost");
        set(k1, "billno", "K1", "billstatus", "C", "project", p1, "costdimension", cd1);
        DynamicObject k1Entry = row(k1, "entryentity", "seq", 1);
        // K1 splits over PB1, PB2, PB3 and a null budget, all without a cost item, to cover the
        // multiple, fallback, no-mapping and null cases in one bill.
        for (DynamicObject budget : new DynamicObject[]{pb1, pb2, pb3, null}) {
            row(k1Entry, "subentryentity", "budgetitem", budget);
        }
        // This row already has C4, so it is left as it is.
        row(k1Entry, "subentryentity", "budgetitem", pb1, "costitem", c4);
        DynamicObject k2 = BusinessDataServiceHelper.newDynamicObject("pmco_contractcost");
        set(k2, "billno", "K2", "billstatus", "A", "project", p1, "costdimension", cd1);
        row(row(k2, "entryentity", "seq", 1), "subentryentity", "budgetitem", pb1);
        DynamicObject k3 = BusinessDataServiceHelper.newDynamicObject("pmco_contractcost");
        set(k3, "billno", "K3", "billstatus", "C", "project", p1);
        DynamicObject s1 = BusinessDataServiceHelper.newDynamicObject("pmco_payapplycostsplit");
        set(s1, "billno", "S1", "billstatus", "C", "project", p1, "costdimension", cd1);
        row(row(s1, "costdetails", "seq", 1), "costsplitdetails", "probudget", pb2);
        DynamicObject s2 = BusinessDataServiceHelper.newDynamicObject("pmco_payapplycostsplit");
        set(s2, "billno", "S2", "billstatus", "C", "project", p2, "costdimension", cd1);
        row(row(s2, "costdetails", "seq", 1), "costsplitdetails", "probudget", pb2);
        SaveServiceHelper.save(new DynamicObject[]{map, k1, k2, k3, s1, s2});

        // PB3 fails because BI2 has no CD1 item and the mapping bill has no PB3 row.
        List<String> errors = Arrays.asList("pmco_contractcost|K1|失败|成本分摊明细预算项存在空值，无法计算成本项。",
                "pmco_contractcost|K1|失败|项目“Project 1”的预算项“PB3”无成本项映射信息，无法计算成本项。",
                "pmco_contractcost|K3|失败|未设置成本维度，无法计算成本项。");
        List<String> rows = new ArrayList<>(errors);
        // PB2 gets C3, the only CD1 item on its budget item BI1, since its mapping row is in CD2.
        rows.add("pmco_contractcost|K1|成功|“Project 1”项目“PB2”预算项已设置“C3”成本项。");
        // PB1 has two CD1 mappings, so the first, C1, is set and a warning is raised instead of a
        // success.
        rows.add("pmco_contractcost|K1|警告|项目“Project 1”的预算项“PB1”有多个成本项映射信息，已预置成本项“C1”，请人工核查数据的正确性。");
        rows.add("pmco_payapplycostsplit|S1|成功|“Project 1”项目“PB2”预算项已设置“C3”成本项。");
        Collections.sort(rows);
        assertEquals(rows, result(DataUpgradeHelper.updateCostItemData(ids(p1))));
        List<String> items = new ArrayList<>();
        for (DynamicObject bill : stored("pmco_contractcost")) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                entry.getDynamicObjectCollection("subentryentity").forEach(d -> items.add(bill.getString("billno") + ":" + name(d, "costitem")));
            }
        }
        for (DynamicObject bill : stored("pmco_payapplycostsplit")) {
            bill.getDynamicObjectCollection("costdetails").get(0).getDynamicObjectCollection("costsplitdetails")
                    .forEach(d -> items.add(bill.getString("billno") + ":" + name(d, "costitem") + "/" + name(d, "subcostdimension")));
        }
        // Order follows the stored rows: K1's five subentries, then K2, S1 and S2. S1 also gets
        // the sub-dimension CD1 filled next to C3.
        assertEquals(Arrays.asList("K1:C1", "K1:C3", "K1:null", "K1:null", "K1:C4", "K2:null", "S1:C3/CD1", "S2:null/null"), items);
        // Filled details are skipped on the rerun; only the errors come back.
        assertEquals(errors, result(DataUpgradeHelper.updateCostItemData(ids(p1))));
        // The budget item fallback with two items in the dimension picks the first and flags it.
        Map<String, Object> picked = DataUpgradeHelper.getCostItemByProbudget(pb3, (Long) p1.getPkValue(), cd2);
        assertEquals("C4", ((DynamicObject) picked.get(DataUpgradeHelper.COST_ITEM)).getString("name"));
        assertTrue((Boolean) picked.get(DataUpgradeHelper.ONE_TO_MANY));
        // With CD1 there is neither a mapping row for PB3 nor a CD1 item on BI2, so the lookup
        // gives null.
        assertNull(DataUpgradeHelper.getCostItemByProbudget(pb3, (Long) p1.getPkValue(), cd1));
    }

    /** A form's budget mapping tree filled from entry rows, each linked to the project's expense budget of its item. */
    @Test
    void fillTreeEntryByEntryEntity() {
        DynamicObject p1 = save("bd_project", "number", "P1");
        DynamicObject bi1 = save("pmbs_budgetitem", "name", "BI1");
        DynamicObject bi9 = save("pmbs_budgetitem", "name", "BI9");
        // An income budget on the same item; the fill must skip it and link the expense budget
        // PB1.
        save("pmas_projectbudget", "name", "IN1", "project", p1, "sourcetype", "IN", "budgetitem", bi1);
        DynamicObject pb1 = save("pmas_projectbudget", "name", "PB1", "project", p1, "sourcetype", "OUT", "budgetitem", bi1);
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("pmas_outbudget");
        row(source, "treeentryentity", "id", 11L, "pid", 0L, "budgetitemname", "BI1", "budgetitemnum", "001", "budgetitem", bi1);
        row(source, "treeentryentity", "id", 12L, "pid", 11L, "budgetitemname", "BI9", "budgetitemnum", "009", "budgetitem", bi9);
        // A row with no budget item, to show that empty references stay null in the copy.
        row(source, "treeentryentity", "id", 13L, "pid", 11L, "budgetitemname", "Other");
        DynamicObjectCollection entries = source.getDynamicObjectCollection("treeentryentity");
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("pmco_budgetmapcost");
        FormView view = new FormView("pmco_budgetmapcost", new DataModel(form));
        view.addControl(new TreeEntryGrid("budgetmappingdetail"));
        // The form has no project yet, so nothing is filled.
        DataUpgradeHelper.fillTreeEntryByEntryEntity(entries, view);
        assertTrue(form.getDynamicObjectCollection("budgetmappingdetail").isEmpty());
        form.set("project", p1);
        // An empty collection adds no rows; the later assert still sees exactly three.
        DataUpgradeHelper.fillTreeEntryByEntryEntity(new DynamicObjectCollection(), view);
        DataUpgradeHelper.fillTreeEntryByEntryEntity(entries, view);
        // id and pid are copied so the tree keeps its shape; name and number land in buagetname
        // and budgetnumber; probudget is PB1 only for BI1, while BI9 has no budget on P1.
        assertEquals(Arrays.asList("11/0/BI1/001/BI1/PB1", "12/11/BI9/009/BI9/null", "13/11/Other/null/null/null"),
                form.getDynamicObjectCollection("budgetmappingdetail").stream().map(r -> r.get("id") + "/" + r.get("pid")
                        + "/" + r.get("buagetname") + "/" + r.get("budgetnumber") + "/" + name(r, "budgetitem") + "/"
                        + name(r, "probudget")).collect(Collectors.toList()));
        assertEquals(pb1.getPkValue(), form.getDynamicObjectCollection("budgetmappingdetail").get(0).getDynamicObject("probudget").getPkValue());
        // The tree grid is left expanded after filling.
        assertFalse(((TreeEntryGrid) view.getControl("budgetmappingdetail")).isCollapse());
        // Only the mapping tree is reported to the view as updated.
        assertEquals(Collections.singletonList("budgetmappingdetail"), view.getUpdatedKeys());
    }

    /** A document library with users, orgs and a copy of the original directory tree for each approved project. */
    @Test
    void updateProjectDocData() {
        DynamicObject o1 = save("bos_org", "name", "O1");
        DynamicObject o2 = save("bos_org", "name", "O2");
        DynamicObject d1 = save("bos_org", "name", "D1");
        DynamicObject u1 = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // U1's non-part-time department D1 is what shows up as its auth department on the library.
        row(u1, "entryentity", "dpt", d1, "ispartjob", false);
        SaveServiceHelper.save(new DynamicObject[]{u1});
        DynamicObject u2 = save("bos_user", "name", "U2");
        DynamicObject u3 = save("bos_user", "name", "U3");
        DynamicObject p1 = save("bd_project", "number", "P1");
        DynamicObject p2 = save("bd_project", "number", "P2");
        DynamicObject p3 = save("bd_project", "number", "P3");
        DynamicObject p4 = save("bd_project", "number", "P4");
        DynamicObject a1 = BusinessDataServiceHelper.newDynamicObject("pmas_pro_approval");
        set(a1, "pro", p1, "billstatus", "C", "billname", "Approval 1", "billno", "LX-1", "org", o1, "createorg", o1,
                "creator", u1, "createtime", date(2024, 1, 10), "syscreateorg", o1, "accountorg", o2, "department", d1);
        row(a1, "proappteamentity", "teamuser", u1);
        row(a1, "proappteamentity", "teamuser", u2);
        row(a1, "teamouterstaffentity", "outteampartner", u2);
        row(a1, "teamouterstaffentity", "outteampartner", u3);
        SaveServiceHelper.save(new DynamicObject[]{a1});
        // Status B: P2 has no approved approval and fails.
        save("pmas_pro_approval", "pro", p2, "billstatus", "B", "billno", "LX-2", "org", o2);
        save("pmas_pro_approval", "pro", p3, "billstatus", "C", "billno", "LX-3", "org", o1);
        // P3 has two approvals, but the library LIB-3 made later means it is skipped.
        save("pmas_pro_approval", "pro", p3, "billstatus", "C", "billno", "LX-3B", "org", o1);
        // P4 reuses bill number LX-1, so its library number gets the create date appended, as
        // asserted further down.
        save("pmas_pro_approval", "pro", p4, "billstatus", "C", "billno", "LX-1", "org", o2, "createtime", date(2024, 1, 15));
        // Fails before any library exists, including the original one.
        assertThrows(KDBizException.class, () -> DataUpgradeHelper.updateProjectDocData(ids(p1)));
        DynamicObject origin = save("pmdc_doclibname", "number", "originaldoclib", "name", "Origin");
        // The original library exists but has no directories yet, so the upgrade still refuses.
        KDBizException error = assertThrows(KDBizException.class, () -> DataUpgradeHelper.updateProjectDocData(ids(p1)));
        assertEquals("请先在资料管理中设置原始库目录，以便后续项目业务单据自动归档到项目目录下。", error.getMessage());
        save("pmdc_doclibname", "number", "LIB-3", "project", p3);
        DynamicObject da = save("pmdc_docdirectory", "name", "A", "doclibname", origin);
        DynamicObject db = save("pmdc_docdirectory", "name", "B", "doclibname", origin, "parent", da);
        // A three-level original tree A > B > C that each new library copies.
        save("pmdc_docdirectory", "name", "C", "doclibname", origin, "parent", db);

        // P3 already has LIB-3 and is reported as a success with no message.
        List<String> rows = Arrays.asList("bd_project|P1|成功|null", "bd_project|P2|失败|该项目没有进行立项，无法自动生成项目资料库。",
                "bd_project|P3|成功|null", "bd_project|P4|成功|null");
        assertEquals(rows, result(DataUpgradeHelper.updateProjectDocData(ids(p1, p2, p3, p4))));
        DynamicObject lib1 = stored("pmdc_doclibname", new QFilter("project", "=", p1.getPkValue())).get(0);
        // Number from the approval's billno, name from billname, use org from its org.
        assertEquals("LX-1 Approval 1 O1", lib1.getString("number") + " " + lib1.getString("name") + " " + name(lib1, "useorg"));
        // U1 carries its department D1; U2 and U3 come from the team entries with department 0. U2
        // sits in both team entries, and the set compare ignores how often it appears.
        assertEquals(new HashSet<>(Arrays.asList(u1.getPkValue() + "/" + d1.getPkValue(), u2.getPkValue() + "/0", u3.getPkValue() + "/0")),
                lib1.getDynamicObjectCollection("authuserentry").stream().map(r -> r.get("authuserid") + "/" + r.get("authuserdep"))
                        .collect(Collectors.toSet()));
        assertEquals(new HashSet<>(Arrays.asList(o1.getPkValue(), o2.getPkValue(), d1.getPkValue())),
                lib1.getDynamicObjectCollection("authorizedorgentry").stream().map(r -> r.get("authorgid")).collect(Collectors.toSet()));
        // "LX-1" plus the create date 2024-01-15 gives the number LX-12024-01-15, so it does not
        // clash with P1's LX-1.
        assertEquals("LX-12024-01-15", stored("pmdc_doclibname", new QFilter("project", "=", p4.getPkValue())).get(0).getString("number"));
        List<DynamicObject> copies = stored("pmdc_docdirectory", new QFilter("project", "=", p1.getPkValue()));
        // Each copy keeps the name, points its parent at the copied parent and links
        // origindirectory back to the original directory of the same name.
        assertEquals(Arrays.asList("A/null/A", "B/A/B", "C/B/C"), copies.stream().map(c -> c.getString("name") + "/"
                + name(c, "parent") + "/" + name(c, "origindirectory")).collect(Collectors.toList()));
        // All copies belong to P1's library, and every copied parent carries a project, so no copy
        // points back into the original tree.
        assertTrue(copies.stream().allMatch(c -> c.getDynamicObject("doclibname").getPkValue().equals(lib1.getPkValue())
                && (c.getDynamicObject("parent") == null || c.getDynamicObject("parent").get("project") != null)));
        // Projects with a library are reported and left as they are.
        assertEquals(rows, result(DataUpgradeHelper.updateProjectDocData(ids(p1, p2, p3, p4))));
        // 4 libraries: the original, LIB-3, and the new ones for P1 and P4; the rerun adds none.
        assertEquals(4, stored("pmdc_doclibname").size());
        // 9 directories: the 3 originals plus 3 copies each for P1 and P4; P3 gets no copies.
        assertEquals(9, stored("pmdc_docdirectory").size());
    }

    /** The library number comes from the entity's coding rule when it has one. */
    @Test
    void updateProDocNumbersByCodingRule() {
        DynamicObject o1 = save("bos_org", "name", "O1");
        DynamicObject p1 = save("bd_project", "number", "P1");
        save("pmas_pro_approval", "pro", p1, "billstatus", "C", "billno", "LX-1", "org", o1);
        DynamicObject origin = save("pmdc_doclibname", "number", "originaldoclib");
        save("pmdc_docdirectory", "name", "A", "doclibname", origin);
        // Prefix ZLK, serial length 3, current serial 4.
        save("bos_coderule", "bizobjectid", "pmdc_doclibname", "prefix", "ZLK", "seriallength", 3, "serial", 4);
        DataUpgradeHelper.updateProDoc(ids(p1));
        // The next serial, 5, is padded to three digits after the prefix, which gives ZLK005
        // instead of the approval's billno.
        assertEquals("ZLK005", stored("pmdc_doclibname", new QFilter("project", "=", p1.getPkValue())).get(0).getString("number"));
    }
}
