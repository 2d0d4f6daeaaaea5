/*
 * Tests BudgetPerformMonitorHelper on a monitor form holding one budget row. A click on the budget
 * row lists its contracts, followed by its other bills, in contperformentry. A click on an amount
 * cell then lists the perform entries behind that amount in performbillentry. The page cache
 * carries the pay direction and the last clicked row or cell, so clicking the same target again
 * collapses the grid. seed() builds the budget with five perform entries, a perform record with
 * the same id, and contract budget records that supply the submitted amounts.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.amt;
import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.record;
import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.row;
import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.ORM;

/** The budget monitor drill-down (BudgetPerformMonitorHelper), with its page cache toggles. */
class BudgetPerformMonitorTest {
    private DynamicObject currency;
    private DynamicObject contract1;
    private DynamicObject budget;
    private FormView view;
    private IPageCache cache;

    @BeforeEach
    void seed() {
        // Clears the stored records so that each test's records and ids start from an empty store.
        ORM.reset();
        currency = save("bd_currency", "name", "CNY");
        DynamicObject pro = save("bd_project", "name", "P");
        contract1 = save("pmct_contracttpl", "billno", "K1", "billname", "Contract 1", "billstatus", "C");
        DynamicObject contract2 = save("pmct_contracttpl", "billno", "K2", "billname", "Contract 2", "billstatus", "B");
        save("bos_objecttype", "number", "pmct_outcontract");
        save("bos_objecttype", "number", "pmct_incontract");
        DynamicObject otherType = save("bos_objecttype", "number", "pmas_otherbill");
        // the budget and its perform record share the id
        budget = record("pmas_projectbudget", "name", "Labor", "project", pro, "currency", currency);
        // Each entry is contract, amount type, amount and bill id. The two OTHER entries have no
        // contract and carry bill ids 555 and 556 instead.
        Object[][] entries = {{contract1, "CONTRACT", "100", 0L}, {contract1, "SETTLE", "60", 0L},
                {contract2, "CONTRACT", "40", 0L}, {null, "OTHER", "15", 555L}, {null, "OTHER", "5", 556L}};
        for (Object[] e : entries) {
            row(budget, "performentry", "contract", e[0], "performamttype", e[1], "billamt", amt((String) e[2]),
                    "billamtoncont", amt((String) e[2]), "billid", e[3], "billno", "B" + e[2], "billtype", otherType);
        }
        save(budget);
        // The perform record reuses the budget's id and is given the budget's perform entries, so
        // both records expose the same rows.
        DynamicObject perform = record("pmas_projectbudgetperform", "id", budget.getPkValue(), "currency", currency);
        perform.set("performentry", budget.getDynamicObjectCollection("performentry"));
        save(perform);
        save("pmbs_contractbudget", "budgetitem", budget, "contract", contract1, "occupyamt", amt("100"),
                "contractsubmitamt", amt("100"), "settlesubmitamt", amt("60"), "payapplysubmitamt", amt("30"),
                "actualsubmitamt", amt("20"), "projectcurrency", currency);
        save("pmbs_contractbudget", "budgetitem", budget, "contract", contract2, "occupyamt", amt("40"),
                "contractsubmitamt", amt("40"), "projectcurrency", currency);
        // A contract budget under a different budget; the listing below shows four rows, so this
        // one is not picked up.
        save("pmbs_contractbudget", "budgetitem", save("pmas_projectbudget", "name", "Other"), "contract", contract2);

        DynamicObject form = record("pmas_budgetperformmonitor");
        // The form row's id is the budget id; the click reads this row to find the budget.
        row(form, "budgetentry", "id", budget.getPkValue());
        view = BudgetPerformViewSeed.view(form);
        cache = view.getPageCache();
    }

    private List<String> rows(String entry, String... fields) {
        // Field names may be dotted paths such as contbilltype.number; each row becomes one
        // slash-joined string.
        return view.getModel().getEntryEntity(entry).stream()
                .map(r -> Arrays.stream(fields).map(r::getString).collect(Collectors.joining("/"))).collect(Collectors.toList());
    }

    @Test
    void budgetRowClickListsContractsAndOtherBillsAndSecondClickCollapses() {
        cache.put("payDirection", "OUT");
        BudgetPerformMonitorHelper.helpCheckBillHyperLinkClick(view, 0, cache);
        // Contracts come first with their occupied, applied (30) and paid (20) amounts. The other
        // bills follow with null for those amounts.
        assertEquals(Arrays.asList("K1/pmct_outcontract/100/30/20", "K2/pmct_outcontract/40/null/null",
                "B15/pmas_otherbill/15/null/null", "B5/pmas_otherbill/5/null/null"), rows("contperformentry",
                "contbillno", "contbilltype.number", "occupyamount", "applysubmitamt", "paysubmitamt"));
        List<String> ids = rows("contperformentry", "contractid");
        // For an other bill, contractid holds its bill id (555) rather than a contract id.
        assertEquals(Arrays.asList(contract1.getPkValue().toString(), "555"), Arrays.asList(ids.get(0), ids.get(2)));
        assertEquals(budget.getPkValue().toString(), cache.get("checkbillid"));
        assertEquals(Boolean.TRUE, view.getVisible("contperformentry"));
        // For OUT the request-fund column is hidden, and the apply column is left untouched
        // (null).
        assertEquals(Boolean.FALSE, view.getVisible("reqfundsubmitamt"));
        assertNull(view.getVisible("applysubmitamt"));

        // A second click on the same row empties the grid, hides it and clears the cached budget
        // id.
        BudgetPerformMonitorHelper.helpCheckBillHyperLinkClick(view, 0, cache);
        assertEquals(0, view.getModel().getEntryEntity("contperformentry").size());
        assertEquals(Boolean.FALSE, view.getVisible("contperformentry"));
        assertNull(cache.get("checkbillid"));

        // any other direction is income: incoming contract type and the request-fund columns
        cache.put("payDirection", "IN");
        // For IN, the contract type switches to the incoming one, and the applied and paid amounts
        // land in the request-fund and actual-in columns.
        BudgetPerformMonitorHelper.helpCheckBillHyperLinkClick(view, 0, cache);
        assertEquals(Arrays.asList("pmct_incontract/30/20", "pmct_incontract/null/null"),
                rows("contperformentry", "contbilltype.number", "reqfundsubmitamt", "actualinsubmitamt").subList(0, 2));
        assertEquals(Boolean.FALSE, view.getVisible("applysubmitamt"));
    }

    @Test
    void amountClickListsTheMatchingPerformBillsAndSameCellToggles() {
        cache.put("payDirection", "OUT");
        BudgetPerformMonitorHelper.helpCheckBillHyperLinkClick(view, 0, cache);
        // contractsubmitamt matches only CONTRACT-type entries of the row's contract, here B100.
        BudgetPerformMonitorHelper.helpAmountHyperLinkClick(0, "contractsubmitamt", view, cache);
        assertEquals(Arrays.asList("B100/100/CNY"), rows("performbillentry", "billno", "billamt", "billcurrency.name"));
        assertEquals(contract1.getPkValue().toString(), cache.get("selectedcontractid"));
        // occupyamount lists both the CONTRACT and SETTLE entries of contract 1.
        BudgetPerformMonitorHelper.helpAmountHyperLinkClick(0, "occupyamount", view, cache);
        assertEquals(Arrays.asList("B100", "B60"), rows("performbillentry", "billno"));
        assertEquals(Boolean.TRUE, view.getVisible("performbillentry"));
        // the same cell again hides the grid
        BudgetPerformMonitorHelper.helpAmountHyperLinkClick(0, "occupyamount", view, cache);
        assertEquals(0, view.getModel().getEntryEntity("performbillentry").size());
        assertEquals(Boolean.FALSE, view.getVisible("performbillentry"));
        assertNull(cache.get("amountrecord"));
        // an other bill's row matches its perform entry by bill id
        BudgetPerformMonitorHelper.helpAmountHyperLinkClick(2, "occupyamount", view, cache);
        assertEquals(Arrays.asList("B15/555"), rows("performbillentry", "billno", "billid"));
        // a column with no amount type finds no contract entries
        BudgetPerformMonitorHelper.helpAmountHyperLinkClick(0, "contbillno", view, cache);
        assertEquals(0, view.getModel().getEntryEntity("performbillentry").size());
        // The cached key is the field name followed by the row index, e.g. "contbillno" + 0.
        assertEquals("contbillno0", cache.get("amountrecord"));
    }
}
