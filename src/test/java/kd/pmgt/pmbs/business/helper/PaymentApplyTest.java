/*
 * Seeds an in-memory store with a listed contract, an unlisted contract, their settlements and
 * payment applications. It then checks how PaymentApplyHelper derives per-budget-item contract,
 * settled and paid figures for a payment's contract row, and how it rebuilds a contract's list
 * models from its type. The last test checks how a row's paid amount is spread across its split
 * rows. Every test starts from the records that seedRecords builds after ORM.reset. Only status
 * "C" bills are expected to count: the "A" settlement and the "B" payment are seeded so that the
 * asserted figures must leave them out.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.helper.BudgetControlSeeds.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

/**
 * Split figures of a payment application's contract row. The list contract LISTED (type
 * with the list models WORKS "00", DEDUCT "01" and EXTRA "02") has list lines ITEM_1 100 + 50 (WORKS)
 * and ITEM_2 30 (DEDUCT); its checked settlement settles ITEM_1 40 and ITEM_2 10; another checked
 * payment application pays ITEM_1 20 on it (and 999 on another contract); the current bill PAYMENT
 * itself, checked, pays ITEM_1 500.
 */
class PaymentApplyTest {
    /**
     * PAYMENT is the id handed to the helper as the bill whose own split amounts are left out of
     * the paid figures.
     */
    private static final long LISTED = 900L;
    private static final long PLAIN = 901L;
    private static final long PAYMENT = 950L;

    @BeforeEach
    void seedRecords() {
        ORM.reset();
        DynamicObject item1 = save("pmbs_budgetitem", ITEM_1);
        DynamicObject item2 = save("pmbs_budgetitem", ITEM_2);
        DynamicObject works = save("pmct_listmodel", 31L, "tabname", "Works", "computerule", "00");
        DynamicObject deduct = save("pmct_listmodel", 32L, "tabname", "Deduct", "computerule", "01");
        DynamicObject extra = save("pmct_listmodel", 33L, "tabname", "Extra", "computerule", "02");
        DynamicObject type = create("pmct_contracttype", 40L);
        // The type lists all three models, but only WORKS and DEDUCT get list lines below, so the
        // rebuilt listmodelentry is expected to hold just those two.
        for (DynamicObject model : new DynamicObject[]{works, deduct, extra}) {
            row(type, "listmodelentry", "listingmodel", model);
        }
        DynamicObject listed = create("pmct_outcontract", LISTED, "isonlist", true, "contracttype", update(type),
                "budgetitem", item1, "totaloftaxamount", amt(1000));
        // A stale model row that listModelsRebuiltFromTheContractType expects to see replaced by
        // the type's models.
        row(listed, "listmodelentry", "listmodelid", 99L, "modelname", "Old");
        update(listed);
        // Type 41 has no list models, which the last check of listModelsRebuiltFromTheContractType
        // relies on.
        DynamicObject plain = save("pmct_outcontract", PLAIN, "isonlist", false, "contracttype", save("pmct_contracttype", 41L),
                "budgetitem", item2, "totaloftaxamount", amt(700));
        // Each line is {model, budget item, tax-inclusive amount}. ITEM_1 sums to 100 + 50 = 150
        // and ITEM_2 to 30. The 7 with no budget item yields no key, which is why the split map
        // has two entries.
        Object[][] lines = {{works, item1, 100}, {works, item1, 50}, {deduct, item2, 30}, {deduct, null, 7}};
        for (Object[] line : lines) {
            save("pmct_contractlist", 0L, "contractid", String.valueOf(LISTED), "listingmodel", line[0], "listingbudgetitem", line[1],
                    "lstoftaxamount", amt((Integer) line[2]));
        }
        // Only the checked settlement is expected to count, so the settled figures read 40 and 10,
        // not 440 and 110.
        settlement("C", listed, item1, 40, item2, 10);
        settlement("A", listed, item1, 400, item2, 100);
        // The 999 is booked on PLAIN under ITEM_1, so it must not reach LISTED's paid figures;
        // PLAIN's own split is for ITEM_2 and reads 0 paid.
        payment(0L, "C", listed, item1, 20, plain, 999);
        payment(PAYMENT, "C", listed, item1, 500, plain, 0);
        // Status B, so its 300 is never counted: paid for ITEM_1 is 20, or 520 when the current
        // bill is not left out.
        payment(0L, "B", listed, item1, 300, plain, 0);
    }

    private static void settlement(String status, DynamicObject contract, DynamicObject item1, long amount1, DynamicObject item2, long amount2) {
        DynamicObject settle = create("pmct_outcontract_settle", 0L, "contract", contract, "billstatus", status);
        row(settle, "itementry", "paybudgetitem", item1, "oftaxamount", amt(amount1));
        row(settle, "itementry", "paybudgetitem", item2, "oftaxamount", amt(amount2));
        update(settle);
    }

    private static void payment(long id, String status, DynamicObject contract, DynamicObject item, long amount, DynamicObject other, long otherAmount) {
        DynamicObject bill = create("pmct_paymentapply", id, "billstatus", status);
        // One contract row per contract, each with a single split row for the given budget item.
        row(row(bill, "entryentity", "entrycontract", contract), "payapplysplitentry", "bugdetitem", item, "cursplitamt", amt(amount));
        row(row(bill, "entryentity", "entrycontract", other), "payapplysplitentry", "bugdetitem", item, "cursplitamt", amt(otherAmount));
        update(bill);
    }

    /**
     * Renders a split row as contract/settled/paid so one assertion covers all three figures.
     */
    private static String figures(DynamicObject split) {
        return fields(split, "contractamount", "settledamount", "payedamount");
    }

    @Test
    void splitFiguresPerBudgetItem() {
        DynamicObjectCollection contractRows = load("pmct_paymentapply", PAYMENT).getDynamicObjectCollection("entryentity");
        // Passing PAYMENT leaves the current bill's own 500 out, so ITEM_1 shows 150 contracted,
        // 40 settled and 20 paid.
        Map<Object, DynamicObject> splits = PaymentApplyHelper.getSpiltEntryAmount(contractRows.get(0), PAYMENT);
        assertEquals(2, splits.size());
        assertEquals("150/40/20", figures(splits.get(ITEM_1)));
        assertEquals("30/10/0", figures(splits.get(ITEM_2)));
        // Computing the figures must not add rows to the bill's own split entry.
        assertEquals(1, contractRows.get(0).getDynamicObjectCollection("payapplysplitentry").size());

        Map<Object, DynamicObject> wanted = PaymentApplyHelper.getSpiltEntryAmountByBudgetItem(contractRows.get(0), Arrays.asList(ITEM_2, 999L), PAYMENT);
        assertEquals("30/10/0", figures(wanted.get(ITEM_2)));
        assertTrue(wanted.containsKey(999L));
        assertNull(wanted.get(999L));
        // a contract not on list: its own budget item and total
        splits = PaymentApplyHelper.getSpiltEntryAmount(contractRows.get(1), PAYMENT);
        // PLAIN is not on list, so its only split is its own budget item at the contract total of
        // 700, with nothing settled or paid on ITEM_2.
        assertEquals("700/0/0", figures(splits.get(ITEM_2)));
        assertEquals(1, splits.size());
        // without leaving out the current bill its 500 counts as paid
        assertEquals(amt(520), PaymentApplyHelper.getPaymentBillEntryAmount(load("pmct_outcontract", LISTED), 0L).get(ITEM_1));
        assertEquals(amt(40), PaymentApplyHelper.getSettlePayEntryAmount(load("pmct_outcontract", LISTED)).get(ITEM_1));
    }

    @Test
    void listModelsRebuiltFromTheContractType() {
        DynamicObject listed = load("pmct_outcontract", LISTED);
        Map<Object, BigDecimal> amounts = PaymentApplyHelper.getContractListEntryAmount(listed);
        assertEquals(amt(150), amounts.get(ITEM_1));
        assertEquals(amt(30), amounts.get(ITEM_2));
        // only the models with list lines, marked by their rule
        DynamicObjectCollection models = listed.getDynamicObjectCollection("listmodelentry");
        // The stale Old row is gone and EXTRA, which has no lines, is left out; rule 00 shows as
        // (+) and rule 01 as (-).
        assertEquals(2, models.size());
        assertEquals("31/Works/(+)", fields(models.get(0), "listmodelid", "modelname", "cmptype"));
        assertEquals("32/Deduct/(-)", fields(models.get(1), "listmodelid", "modelname", "cmptype"));
        // a type without list models leaves the entries as they are
        DynamicObjectCollection plainModels = load("pmct_outcontract", PLAIN).getDynamicObjectCollection("listmodelentry");
        plainModels.addNew().set("modelname", "Kept");
        // Type 41 has no models to rebuild from, so the added Kept row survives.
        PaymentApplyHelper.setNewListModel(PLAIN, plainModels);
        assertEquals("Kept", plainModels.get(0).getString("modelname"));
    }

    @Test
    void paidAmountSpreadOverSplitRows() {
        // setCurSpiltPayAmount takes only the contract row, so a row on an unsaved bill is enough.
        DynamicObject contractRow = create("pmct_paymentapply", 0L).getDynamicObjectCollection("entryentity").addNew();
        contractRow.set("thispayableamount", amt(100));
        contractRow.set("entrypaidamount", amt(60));
        row(contractRow, "payapplysplitentry", "seq", 1, "cursplitamt", amt(30));
        row(contractRow, "payapplysplitentry", "seq", 2, "prepaysplit", true, "cursplitamt", amt(50), "curspiltpayamount", amt(5));
        row(contractRow, "payapplysplitentry", "seq", 3, "cursplitamt", amt(70));
        // Paid 60 of payable 100 scales each ordinary row by 0.6, so 30 gives 18 and 70 gives 42,
        // while the prepayment row keeps its preset 5.
        PaymentApplyHelper.setCurSpiltPayAmount(contractRow);
        DynamicObjectCollection splits = contractRow.getDynamicObjectCollection("payapplysplitentry");
        // compareTo ignores scale, so a computed 18.00 still matches amt(18); the prepayment row
        // is checked with equals because its preset value is expected back unchanged.
        assertEquals(0, amt(18).compareTo(splits.get(0).getBigDecimal("curspiltpayamount")));
        assertEquals(amt(5), splits.get(1).getBigDecimal("curspiltpayamount"));
        assertEquals(0, amt(42).compareTo(splits.get(2).getBigDecimal("curspiltpayamount")));
        // nothing payable: the earlier rows keep their share, the last takes all that was paid
        contractRow.set("thispayableamount", amt(0));
        contractRow.set("entrypaidamount", amt(80));
        PaymentApplyHelper.setCurSpiltPayAmount(contractRow);
        assertEquals(0, amt(18).compareTo(splits.get(0).getBigDecimal("curspiltpayamount")));
        // Had the last row taken 80 minus the earlier 18 it would read 62; instead it gets the
        // whole 80.
        assertEquals(amt(80), splits.get(2).getBigDecimal("curspiltpayamount"));
    }
}
