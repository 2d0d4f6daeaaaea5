/*
 * Before each test, seeds four heads that each carry the same set of settlement, payment and
 * income bills, then checks the sums that MultiSettleAmtService reads back. The heads differ in
 * org, project and status, and each head's amounts are multiplied by its own factor of 1, 10, 100
 * or 1000, so every total shows which heads it counted. For example, a settle sum of 100 means
 * only the checked head of this org and project was read. A sum of 1100 means the other project's
 * head was added.
 */
package kd.pmgt.pmbs.business.manage;

import static kd.pmgt.pmbs.business.helper.BudgetControlSeeds.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Contract sums from settlement, payment and income bills. Each sum reads checked bills of
 * ORG for CONTRACT (partner FIRST) or MULTI (a multi contract of partner FIRST); the noise is a bill
 * of another project, another org, one not checked and rows of another contract.
 */
class MultiSettleAmtTest {
    private final MultiSettleAmtService service = new MultiSettleAmtService();
    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject contract;
    private DynamicObject multi;
    private DynamicObject other;
    private DynamicObject first;
    private DynamicObject second;
    private DynamicObject period;

    @BeforeEach
    void seedRecords() {
        // Resets the ORM before seeding, so the sums below see only the records saved here.
        ORM.reset();
        org = save("bos_org", 11L);
        project = save("bd_project", 100L);
        first = save("bd_supplier", 61L);
        second = save("bd_supplier", 62L);
        period = save("bd_period", 71L);
        contract = save("pmct_outcontract", 900L, "partb", first, "ismulticontract", false);
        multi = save("pmct_outcontract", 901L, "partb", first, "ismulticontract", true);
        other = save("pmct_outcontract", 902L, "partb", second);
        DynamicObject otherProject = save("bd_project", 110L);
        DynamicObject otherOrg = save("bos_org", 12L);
        // Each head holds an org, a project, a bill status and a factor. Status C is the checked
        // one the sums count and A is not counted. The factors 1, 10, 100 and 1000 keep each
        // head's share separate inside a total.
        Object[][] heads = {{org, project, "C", 1L}, {org, otherProject, "C", 10L}, {org, project, "A", 100L}, {otherOrg, project, "C", 1000L}};
        for (Object[] head : heads) {
            long n = (Long) head[3];
            bill("pmct_outcontract_settle", head, "contract", contract, "settleoftaxamount", amt(100 * n));
            bill("pmct_applymentpay", head, "contract", contract, "curpaytotal", amt(300 * n));
            // Rows come as contract, partner, amount triples. The payment apply's second row
            // belongs to the other contract, so a contract sum takes only 200 of the 700.
            rows(bill("pmct_paymentapply", head), "applyoftaxamount", n, contract, first, 200, other, first, 500);
            rows(bill("pmct_paymentregister", head), "thispaymentoftaxamount", n, contract, first, 80, contract, second, 40);
            // The multi contract has a row for each partner, and only partner first's row, 60 per
            // factor, is expected to count.
            rows(bill("pmct_paymentregister", head), "thispaymentoftaxamount", n, multi, first, 60, multi, second, 30);
            rows(bill("pmct_incomeregister", head), "receiptoftaxamount", n, contract, first, 70, other, first, 500);
            // Only the income applies carry the period that getIncomeApplyTaxAmtSum filters on.
            rows(bill("pmct_incomeapply", head, "period", period), "applyoftaxamount", n, contract, first, 90, other, first, 500);
        }
    }

    private static DynamicObject bill(String entity, Object[] head, Object... values) {
        // Every bill gets its org, project and status from the head array in the same way, so the
        // heads differ only in these fields and in the factor.
        DynamicObject bill = create(entity, 0L, values);
        bill.set("org", head[0]);
        bill.set("project", head[1]);
        bill.set("billstatus", head[2]);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** Two contract rows: contract, partner, amount (times n) each. */
    private static void rows(DynamicObject bill, String field, long n, Object... rows) {
        // Steps through the varargs three at a time. The amount is an Integer, scaled by n before
        // it is set on the row.
        for (int i = 0; i < rows.length; i += 3) {
            row(bill, "entryentity", "entrycontract", rows[i], "contpartb", rows[i + 1], field, amt(n * (Integer) rows[i + 2]));
        }
        // The bill is saved again after its rows are added, so the stored bill holds them.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    void contractSumsFromCheckedBills() {
        assertEquals(amt(100), service.getMultiTotalSettleOfTaxAmt(org, project, contract));
        // A null project drops the project filter. This org's checked heads have factors 1 and 10,
        // so the sum is 100 + 1000.
        assertEquals(amt(1100), service.getMultiTotalSettleOfTaxAmt(org, null, contract));
        assertEquals(amt(300 + 200), service.getMultiTotalApplyOfTaxAmount(org, project, contract));
        // (300 + 200) × (1 + 10).
        assertEquals(amt(3300 + 2200), service.getMultiTotalApplyOfTaxAmount(org, null, contract));
        assertEquals(amt(80 + 40), service.getMultiTotalPayOfTaxAmt(org, project, contract));
        // a multi contract counts only the rows of its own partner
        assertEquals(amt(60), service.getMultiTotalPayOfTaxAmt(org, project, multi));
        // 60 × (1 + 10) for this org's checked heads of both projects.
        assertEquals(amt(660), service.getMultiTotalPayOfTaxAmt(org, null, multi));
        assertEquals(amt(70), service.getTotalRealOfTaxAmount(org, project, contract));
        assertEquals(amt(770), service.getTotalRealOfTaxAmount(org, null, contract));
        assertEquals(amt(90), service.getIncomeApplyTaxAmtSum(org, project, period, contract));
        // A null org drops the org filter. The checked heads of this project have factors 1 and
        // 1000, so the sum is 90 + 90000.
        assertEquals(amt(90 + 90000), service.getIncomeApplyTaxAmtSum(null, project, period, contract));
        // A period with no bills gives zero rather than null.
        assertEquals(amt(0), service.getIncomeApplyTaxAmtSum(org, project, save("bd_period", 72L), contract));
        // without a contract every row of the period's bills is summed
        assertEquals(amt(90 + 500), service.getIncomeApplyTaxAmtSum(org, project, period, null));
        // The other contract has no settlement bills, so its sum is zero.
        assertEquals(amt(0), service.getMultiTotalSettleOfTaxAmt(org, project, other));
    }
}
