/*
 * Calls OutBudgetPerformHelper the way its report plug-in does, on a pmas_outbudgetperform form.
 * The form has a total row with id 1, the project's budget row and the child project's budget row.
 * Execution records give the occupied and used drill-downs their bills, and saved bills of several
 * types feed the other amount columns. click runs the amount hyperlink and returns the bill grid
 * as a "mark:number" → amount map, while the two AmountEdit fields receive the captions for the
 * clicked column. Other tests cover opening bills under their app, child-to-parent roll-up,
 * project children, approval orgs, total budget rows, tree building and perform entries.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.amt;
import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.record;
import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.row;
import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.AmountEdit;
import kd.bos.orm.ORM;
import kd.pmgt.pmbs.common.tree.TreeNode;

/** The budget execution view (OutBudgetPerformHelper), called as its report form plug-in does. */
class BudgetPerformViewTest {
    private DynamicObject pro;
    private DynamicObject childPro;
    private DynamicObject form;
    private FormView view;
    private IPageCache cache;
    /**
     * Amount columns handed to the helper, which rewrites their captions for each clicked field;
     * the tests read the captions back from them.
     */
    private final AmountEdit oriAmount = new AmountEdit("oriamount");
    private final AmountEdit amount = new AmountEdit("amount");

    @BeforeEach
    void seed() {
        ORM.reset();
        pro = save("bd_project", "name", "P");
        childPro = save("bd_project", "name", "C", "parent", pro);
        DynamicObject budget = save("pmas_projectbudget", "name", "Labor", "project", pro);
        DynamicObject childBudget = save("pmas_projectbudget", "name", "Labor C", "project", childPro, "parent", budget);
        // Bill 103 below is not effective and never appears in a grid. Bill 200 is an
        // EXECOPERATION record, so it shows under the used amount, not the occupied one.
        exeRecord(pro, budget, "TAKEOPERATION", "TAKE_OPERATION", "100", "er_dailyreimbursebill", "30", true);
        exeRecord(pro, budget, "TAKEOPERATION", "TAKE_OPERATION", "101", "pmct_outcontract", "20", true);
        exeRecord(pro, budget, "TAKEOPERATION", "TAKE_OPERATION", "103", "pmct_outcontract", "50", false);
        exeRecord(pro, budget, "EXECOPERATION", "TAKE_OPERATION", "200", "pmct_paymentregister", "40", true);
        // A record on the child project's budget, used by the showchild tests.
        exeRecord(childPro, childBudget, "TAKEOPERATION", "TAKE_OPERATION", "102", "pmct_outcontract", "7", true);

        form = record("pmas_outbudgetperform", "fpro", pro);
        // A row with id 1 and no budget or project: the total row.
        row(form, "budgetentry", "id", 1L);
        row(form, "budgetentry", "id", budget.getPkValue(), "projectbudget", budget, "entryproject", pro);
        row(form, "budgetentry", "id", childBudget.getPkValue(), "projectbudget", childBudget, "entryproject", childPro);
        view = BudgetPerformViewSeed.view(form);
        cache = view.getPageCache();
    }

    private static void exeRecord(DynamicObject pro, DynamicObject budget, String controlType, String opAction,
                                  String billId, String billMark, String amount, boolean effect) {
        // The bill number is "NO-" plus the bill id, which forms the keys of the maps returned by
        // click.
        save("pmas_budgetexerecord", "project", pro, "probudget", budget, "iseffect", effect, "controltype", controlType,
                "opaction", opAction, "billid", billId, "bizbillmark", billMark, "billno", "NO-" + billId,
                "amount", amt(amount), "oriamount", amt(amount), "optime", new Date());
    }

    private Map<String, String> click(int rowIndex, String fieldName) {
        OutBudgetPerformHelper.budgetAmountHyperLinkClick(rowIndex, fieldName, view, cache, oriAmount, amount);
        // Collectors.toMap throws on a duplicate key, so each click also checks that no bill
        // appears twice in the grid.
        return view.getModel().getEntryEntity("budgetperformbillentry").stream().collect(Collectors.toMap(
                r -> r.getString("bizbillmark") + ":" + r.getString("bizbillno"), r -> r.getBigDecimal("amount").toPlainString()));
    }

    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    void amountCellClickFillsTheBillGridFromTheClickedField() {
        DynamicObject budget = form.getDynamicObjectCollection("budgetentry").get(1).getDynamicObject("projectbudget");
        DynamicObject applyBill = record("pmct_paymentapply", "billstatus", "C", "billno", "PA1");
        DynamicObject contRow = row(applyBill, "entryentity", "contpro", pro);
        row(contRow, "payapplysplitentry", "bugdetitem", budget, "cursplitamt", amt("12"));
        row(contRow, "payapplysplitentry", "bugdetitem", budget, "cursplitamt", amt("3"));
        // Split amounts 12 + 3 count as 15 for this bill; the 100 marked as a prepayment split is
        // left out.
        row(contRow, "payapplysplitentry", "bugdetitem", budget, "cursplitamt", amt("100"), "prepaysplit", true);
        save(applyBill);
        DynamicObject payApply = record("pmct_applymentpay", "billstatus", "C", "billno", "AP1", "project", pro);
        row(payApply, "splitentry", "bugdetitem", budget, "cursplitamt", amt("9"));
        save(payApply);
        DynamicObject proCost = record("pmco_procostsplit", "billstatus", "C", "billno", "PCS1", "project", pro);
        row(proCost, "procostsplitentry", "budgetitem", budget, "costamt", amt("4"));
        save(proCost);
        DynamicObject register = record("pmct_paymentregister", "billstatus", "C", "billno", "PR1", "project", pro);
        // The budget sits in a nested sub-entry of the register; the helper still finds its 8.
        row(row(register, "entryentity"), "subentryentity", "budgetitem", budget, "curactualpaysplitamt", amt("8"));
        save(register);
        DynamicObject expenseCost = record("pmco_payapplycostsplit", "billstatus", "C", "billno", "ACS1", "project", pro);
        row(row(expenseCost, "costdetails"), "costsplitdetails", "probudget", budget, "splitamount", amt("6"));
        save(expenseCost);
        // Two contract costs differ only in status; only the one with status C appears under
        // costamt.
        for (String status : new String[]{"B", "C"}) {
            DynamicObject contractCost = record("pmco_contractcost", "billstatus", status, "billno", "CC-" + status, "project", pro);
            row(row(contractCost, "entryentity"), "subentryentity", "budgetitem", budget, "amount", amt("5"));
            save(contractCost);
        }

        // Occupied: bills 100 (30) and 101 (20). Bill 103 is excluded because its record is not
        // effective.
        assertEquals(map("er_dailyreimbursebill:NO-100", "30", "pmct_outcontract:NO-101", "20"), click(1, "occupyamt"));
        assertEquals("占用金额（原币）", oriAmount.getCaption().getLocaleValue());
        assertEquals("占用金额（本位币）", amount.getCaption().getLocaleValue());
        assertEquals(Boolean.TRUE, view.getVisible("budgetperformbillentry"));
        // Only the bill grid is reported as updated.
        assertEquals(Arrays.asList("budgetperformbillentry"), view.getUpdatedKeys());
        assertEquals(map("pmct_paymentregister:NO-200", "40"), click(1, "budgetusedamt"));
        assertEquals("使用金额（原币）", oriAmount.getCaption().getLocaleValue());
        // PA1 shows 15 (12 + 3), with AP1's 9 and PCS1's 4; the same cost split 4 also appears
        // under actual pay and cost.
        assertEquals(map("pmct_paymentapply:PA1", "15", "pmct_applymentpay:AP1", "9", "pmco_procostsplit:PCS1", "4"),
                click(1, "performamt"));
        assertEquals("申请金额（本位币）", amount.getCaption().getLocaleValue());
        assertEquals(map("pmct_paymentregister:PR1", "8", "pmco_procostsplit:PCS1", "4"), click(1, "actualpayamount"));
        assertEquals(map("pmco_payapplycostsplit:ACS1", "6", "pmco_contractcost:CC-C", "5", "pmco_procostsplit:PCS1", "4"),
                click(1, "costamt"));
        // costamt leaves the captions as the actual-pay click set them.
        assertEquals("实付金额（原币）", oriAmount.getCaption().getLocaleValue());
        // a field with no drill-down clears the grid and keeps the captions
        assertEquals(map(), click(1, "remainamt"));
        assertEquals("实付金额（本位币）", amount.getCaption().getLocaleValue());
    }

    @Test
    void showChildFlagAndProjectSourceChooseTheBudgetAndProject() {
        // flag off: the child budget row is read under the filtered project, which has no such records
        assertEquals(map(), click(2, "occupyamt"));
        // "1" turns the flag on, so the child budget is read under its own project.
        cache.put("showchild", "1");
        assertEquals(map("pmct_outcontract:NO-102", "7"), click(2, "occupyamt"));
        // the total row (id 1) always takes the filtered project and all of its budgets
        assertEquals(map("er_dailyreimbursebill:NO-100", "30", "pmct_outcontract:NO-101", "20"), click(0, "occupyamt"));
        // "true" is not taken as the flag, so the child row is again read under the filtered
        // project and finds nothing.
        cache.put("showchild", "true");
        assertEquals(map(), click(2, "occupyamt"));
        // the cached project filter comes before the form's project
        cache.put("projectfilterid", childPro.getPkValue().toString());
        assertEquals(map("pmct_outcontract:NO-102", "7"), click(2, "occupyamt"));
        // no project at all: the grid stays empty
        cache.remove("projectfilterid");
        // Clears the form's project so that no project source remains at all.
        view.getModel().setValue("fpro", null);
        assertEquals(map(), click(1, "occupyamt"));
    }

    @Test
    void billLinkOpensTheBillInViewModeUnderItsApp() {
        FormMetadataCache.register(new FormConfig("er_dailyreimbursebill", "er_dailyreimbursebill", "er"));
        FormMetadataCache.register(new FormConfig("pmct_outcontract", "pmct_outcontract", "pmct"));
        AppMetadataCache.addAppMenu("exp", new AppMenuInfo(null));
        // The app menu holds an entry with no form alongside er_dailyreimbursebill; the lookup
        // below returns only the named form.
        AppMetadataCache.addAppMenu("exp", new AppMenuInfo("er_dailyreimbursebill"));
        assertEquals(Arrays.asList("er_dailyreimbursebill"), OutBudgetPerformHelper.getEntityNumListByAppId("exp"));
        click(1, "occupyamt");
        DynamicObjectCollection bills = view.getModel().getEntryEntity("budgetperformbillentry");
        for (int i = 0; i < bills.size(); i++) {
            // Each occupied bill row opens its bill. The shown forms are keyed by bill id below,
            // since that is the form's pk.
            OutBudgetPerformHelper.hyperLinkToBill(i, view);
        }
        // a row without a bill id opens nothing
        row(form, "budgetperformbillentry", "bizbillmark", "pmct_outcontract");
        OutBudgetPerformHelper.hyperLinkToBill(bills.size() - 1, view);

        Map<Object, FormShowParameter> shown = view.getShownForms().stream()
                .collect(Collectors.toMap(FormShowParameter::getPkId, p -> p));
        // Only bills 100 and 101 open; the row without a bill id adds nothing.
        assertEquals(2, shown.size());
        // Bill 100 opens under the app whose menu lists its form, exp, rather than under er, the
        // app its form is registered with.
        assertEquals("exp", shown.get("100").getAppId());
        assertEquals("er_dailyreimbursebill", shown.get("100").getFormId());
        assertEquals("pmct", shown.get("101").getAppId());
        assertEquals(OperationStatus.VIEW, shown.get("101").getStatus());
        // Bills open in view status as a modal window.
        assertEquals(ShowType.Modal, shown.get("101").getOpenStyle().getShowType());
    }

    @Test
    void childAmountsRollUpIntoEveryAncestor() {
        DynamicObjectCollection rows = new DynamicObject(form.getDataEntityType()).getDynamicObjectCollection("budgetentry");
        // Each entry is id, parent id and amount: 10 is the parent of 11 and 13, and 11 is the
        // parent of 12; row 1 has no parent.
        Object[][] data = {{1L, 0L, "99"}, {10L, 0L, "10"}, {11L, 10L, "5"}, {12L, 11L, "2"}, {13L, 10L, "3"}};
        for (Object[] d : data) {
            DynamicObject r = rows.addNew();
            r.set("id", d[0]);
            r.set("pid", d[1]);
            for (String field : new String[]{"occupyamt", "performamt", "actualpayamount", "budgetusedamt"}) {
                r.set(field, amt((String) d[2]));
            }
        }
        // Amounts roll up including the parent's own: 11 = 5 + 2 = 7 and 10 = 10 + 7 + 3 = 20,
        // while 12, 13 and row 1 keep theirs.
        OutBudgetPerformHelper.sumChildBudgetAmt(rows);
        assertEquals(Arrays.asList("99", "20", "7", "2", "3"), rows.stream()
                .map(r -> r.getBigDecimal("occupyamt").toPlainString()).collect(Collectors.toList()));
        assertEquals("20", rows.get(1).getBigDecimal("budgetusedamt").toPlainString());
        assertEquals("7", rows.get(2).getBigDecimal("actualpayamount").toPlainString());
    }

    @Test
    void childrenApprovalOrgsTotalBudgetTreeAndPerformRows() {
        DynamicObject grandChild = save("bd_project", "name", "G", "parent", childPro);
        List<Long> ids = new ArrayList<>();
        // Ids are collected deepest first: the grandchild, then the child.
        OutBudgetPerformHelper.getProjectAllChild(ids, pro);
        assertEquals(Arrays.asList(grandChild.getPkValue(), childPro.getPkValue()), ids);

        Object[] orgs = new Object[5];
        for (int i = 0; i < orgs.length; i++) {
            orgs[i] = save("bos_org", "name", "O" + i);
        }
        save("pmas_pro_approval", "pro", pro, "org", orgs[0], "department", orgs[1], "syscreateorg", orgs[2],
                "accountorg", orgs[3], "createorg", orgs[4]);
        // The org ids come back in field order: org, department, creating org, accounting org,
        // then createorg.
        assertEquals(Arrays.stream(orgs).map(o -> ((DynamicObject) o).getPkValue()).collect(Collectors.toList()),
                OutBudgetPerformHelper.getApprovalProOrg(pro.getPkValue()));
        assertTrue(OutBudgetPerformHelper.getApprovalProOrg(childPro.getPkValue()).isEmpty());

        DynamicObject total = record("pmas_totalbudget", "project", pro, "isvalid", true, "sourcetype", "TOTAL");
        row(total, "treeentryentity", "budgetitemname", "Labor", "budgetamount", amt("100"));
        row(total, "treeentryentity", "budgetitemname", "Material", "budgetamount", amt("50"));
        save(total);
        DynamicObject old = record("pmas_totalbudget", "project", pro, "isvalid", false, "sourcetype", "TOTAL");
        row(old, "treeentryentity", "budgetitemname", "Old", "budgetamount", amt("1"));
        save(old);
        // Only rows of the valid total bill are returned, in row order; the invalid bill's "Old"
        // row is skipped.
        assertEquals(Arrays.asList("Labor=100", "Material=50"), OutBudgetPerformHelper.getTotalBudgetAmount(pro).stream()
                .map(r -> r.getString("treeentryentity.budgetitemname") + "=" + r.getBigDecimal("treeentryentity.budgetamount").toPlainString())
                .collect(Collectors.toList()));

        DynamicObjectCollection rows = form.getDynamicObjectCollection("budgetentry");
        rows.get(1).set("pid", 0L);
        rows.get(2).set("pid", rows.get(1).getPkValue());
        // With pids set, the budget row is a root at level 1 and the child row sits at level 2;
        // the id-1 row is not among the nodes.
        List<TreeNode> nodes = OutBudgetPerformHelper.buildTree(rows).getList();
        assertEquals(Arrays.asList(rows.get(1), rows.get(2)), nodes.stream().map(TreeNode::getData).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1, 2), nodes.stream().map(TreeNode::getLevel).collect(Collectors.toList()));

        DynamicObject currency = save("bd_currency", "name", "CNY");
        DynamicObject payType = save("bos_objecttype", "number", "pmct_applymentpay");
        DynamicObject otherType = save("bos_objecttype", "number", "pmct_outcontract");
        DynamicObject performed = record("pmas_performentry", "id", 7L, "performtype", true, "billtype", otherType, "billno", "B7",
                "billamt", amt("70"), "billid", 700L);
        DynamicObject built = OutBudgetPerformHelper.buildPerformEntry(performed, rows.getDynamicObjectType(), currency);
        // A perform entry with performtype true becomes a bill row carrying its id, number,
        // amount, bill id and the given currency.
        assertEquals(Arrays.asList(7L, "B7", "70", 700L, currency), Arrays.asList(built.getPkValue(), built.get("billno"),
                built.getBigDecimal("billamt").toPlainString(), built.get("billid"), built.get("billcurrency")));
        performed.set("performtype", false);
        // With performtype false and a non-pay bill type, no row is built.
        assertNull(OutBudgetPerformHelper.buildPerformEntry(performed, rows.getDynamicObjectType(), currency));
        performed.set("billtype", payType);
        // The pmct_applymentpay bill type gives a row even with performtype false and no currency.
        assertEquals("B7", OutBudgetPerformHelper.buildPerformEntry(performed, rows.getDynamicObjectType(), null).get("billno"));
    }
}
