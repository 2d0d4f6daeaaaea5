/*
 * Adds up money amounts for one contract, optionally narrowed to a project, from bills in several
 * pmct entities: settlement bills, payment applications, payment registers, income registers and
 * income applications. Each method builds QFilter conditions for org, bill status and contract,
 * loads the matching DynamicObjects through QueryDataServiceUtils.loadDyn, then sums one
 * BigDecimal field starting from zero, so an empty result gives zero. Where the contract sits on
 * entry rows rather than the bill header, the rows are walked and matched against the contract's
 * primary key again, so only that contract's rows count. The class keeps no state, so its methods
 * can be called independently and in any order.
 */
package kd.pmgt.pmbs.business.manage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

public class MultiSettleAmtService {

    /**
     * @param org      组织
     * @param project  项目
     * @param contract 合同
     * @Description 从支出合同结算获取含税结算总额
     */
    public BigDecimal getMultiTotalSettleOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {

        // org and contract must be non-null because their primary keys are read directly; project
        // is optional and adds a condition only when given.
        QFilter orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
        QFilter contractFilter = new QFilter("contract", QCP.equals, contract.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        // The values returned by and() are not kept, so the status, contract and project
        // conditions stay attached to orgFilter, which is the only filter passed to the query.
        orgFilter.and(billStatusFilter).and(contractFilter);

        if (project != null) {
            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            orgFilter.and(projectFilter);
        }

        DynamicObject[] contractSettleBills = QueryDataServiceUtils.loadDyn(
                "pmct_outcontract_settle",
                String.join(",", "id", "settleoftaxamount"),
                new QFilter[]{orgFilter});
        // Example: two matching bills of 100 and 250 give 350; with no bills, reduce yields an
        // empty Optional and orElse returns ZERO.
        return Arrays.stream(contractSettleBills)
                .map(bill -> bill.getBigDecimal("settleoftaxamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
    }

    /**
     * @param org      组织
     * @param project  项目
     * @param contract 合同
     * @Description 从合同付款申请单获取合同申请总额/从应付申请/付款申请获取付款申请总额
     */
    public BigDecimal getMultiTotalApplyOfTaxAmount(DynamicObject org, DynamicObject project, DynamicObject contract) {
        // The result combines two sources: header-level curpaytotal on pmct_applymentpay bills and
        // entry-level applyoftaxamount on pmct_paymentapply rows for this contract.
        QFilter orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
        QFilter contractFilter = new QFilter("contract", QCP.equals, contract.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        orgFilter.and(billStatusFilter).and(contractFilter);
        if (project != null) {
            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            orgFilter.and(projectFilter);
        }
        DynamicObject[] applyPaymentBills = QueryDataServiceUtils.loadDyn(
                "pmct_applymentpay",
                String.join(",", "id", "curpaytotal"),
                new QFilter[]{orgFilter});
        BigDecimal applyPayTotal = Arrays.stream(applyPaymentBills)
                .map(bill -> bill.getBigDecimal("curpaytotal"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);

        // New filter objects are built because pmct_paymentapply keeps the contract on its entry
        // rows (entryentity.entrycontract) rather than on the header, and the old orgFilter
        // already holds the header contract condition.
        orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
        contractFilter = new QFilter("entryentity.entrycontract", QCP.equals, contract.getPkValue());
        billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        orgFilter.and(billStatusFilter).and(contractFilter);
        if (project != null) {
            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            orgFilter.and(projectFilter);
        }
        DynamicObject[] paymentApplyBills = QueryDataServiceUtils.loadDyn(
                "pmct_paymentapply",
                String.join(",", "id", "entryentity.entrycontract", "entryentity.applyoftaxamount"),
                new QFilter[]{orgFilter});

        // A bill matches when any of its rows names the contract, so rows for other contracts on
        // the same bill can come back; comparing primary keys as strings keeps only this
        // contract's rows.
        BigDecimal paymentApplyTotal = Arrays.stream(paymentApplyBills)
                .map(bill -> bill.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .filter(entity -> StringUtils.equals(contract.getPkValue().toString(),
                        entity.getDynamicObject("entrycontract").getPkValue().toString()))
                .map(entity -> entity.getBigDecimal("applyoftaxamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // Example: applymentpay bills totalling 300, plus paymentapply rows of 200 for this
        // contract and 500 for another contract, return 300 + 200 = 500.
        return applyPayTotal.add(paymentApplyTotal);
    }

    /**
     * @param org      组织
     * @param project  项目
     * @param contract 合同
     * @Description 从付款登记中获取实付金额
     */
    public BigDecimal getMultiTotalPayOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {

        BigDecimal totalRealOfTaxAmount = BigDecimal.ZERO;

        List<QFilter> filterList = new ArrayList<QFilter>();
        filterList.add(new QFilter("entryentity.entrycontract.id", QCP.equals, contract.getPkValue()));
        filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        filterList.add(new QFilter("org", QCP.equals, org.getPkValue()));
        if (project != null) {
            filterList.add(new QFilter("project", QCP.equals, project.getPkValue()));
        }

        // The array is sized before the optional contpartb filter is added; List.toArray allocates
        // a larger array when the list has grown, so that filter is still sent to the query.
        QFilter[] qFilters = new QFilter[filterList.size()];
        DynamicObject contPartB = contract.getDynamicObject("partb");
        // For a contract flagged ismulticontract, registers are further narrowed to rows whose
        // contpartb equals the contract's partb; when partb is missing, the condition compares
        // with null.
        if (contract.getBoolean("ismulticontract")) {
            filterList.add(new QFilter("entryentity.contpartb", QCP.equals, contPartB != null ? contPartB.getPkValue() : null));
        }

        DynamicObject[] outcomeRegisters = QueryDataServiceUtils.loadDyn("pmct_paymentregister",
                "thispaymentoftaxamount,entryentity.entrycontract,entryentity.contpartb",
                filterList.toArray(qFilters));

        for (DynamicObject outcomeRegister : outcomeRegisters) {
            DynamicObjectCollection outcomeEntries = outcomeRegister.getDynamicObjectCollection("entryentity");
            for (DynamicObject outcomeEntry : outcomeEntries) {

                DynamicObject entryContract = outcomeEntry.getDynamicObject("entrycontract");
                DynamicObject entryContPartB = outcomeEntry.getDynamicObject("contpartb");

                BigDecimal entryPayAmt = BigDecimal.ZERO;
                // A row counts only when its entrycontract matches; for a multi contract its
                // contpartb must also equal partb, and a row that fails either check adds zero.
                if (contract.getPkValue().equals(entryContract.getPkValue())) {
                    if (!contract.getBoolean("ismulticontract")) {
                        entryPayAmt = outcomeEntry.getBigDecimal("thispaymentoftaxamount");
                    } else if (contPartB != null && entryContPartB != null && contPartB.getPkValue().equals(entryContPartB.getPkValue())) {
                        entryPayAmt = outcomeEntry.getBigDecimal("thispaymentoftaxamount");
                    }
                }

                // Example: a multi contract with partb P1 and matching rows of 80 under P1 and 40
                // under P2 adds only 80.
                totalRealOfTaxAmount = totalRealOfTaxAmount.add(entryPayAmt);
            }
        }

        return totalRealOfTaxAmount;
    }

    /**
     * Sums receiptoftaxamount on pmct_incomeregister rows for the contract, loading only bills
     * whose billstatus is C that match org and, when given, project.
     */
    public BigDecimal getTotalRealOfTaxAmount(DynamicObject org, DynamicObject project, DynamicObject contract) {
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("org", "=", org.getPkValue()));
        if (null != project) {
            qFilters.add(new QFilter("project", "=", project.getPkValue()));
        }
        qFilters.add(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()));

        DynamicObject[] incomeRegisters = QueryDataServiceUtils.loadDyn("pmct_incomeregister", "entryentity, entryentity.entrycontract, entryentity.receiptoftaxamount", qFilters.toArray(new QFilter[0]));

        BigDecimal totalRealOfTaxAmt = BigDecimal.ZERO;
        for (DynamicObject incomeRegister : incomeRegisters) {

            DynamicObjectCollection entryColl = incomeRegister.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryColl) {

                // Rows are matched by comparing long ids, so rows for other contracts on a loaded
                // register are skipped.
                if (entry.getDynamicObject("entrycontract").getLong("id") == contract.getLong("id")) {
                    totalRealOfTaxAmt = totalRealOfTaxAmt.add(entry.getBigDecimal("receiptoftaxamount"));
                }
            }
        }

        return totalRealOfTaxAmt;
    }

    /**
     * Sums applyoftaxamount on pmct_incomeapply rows for one period; period is required, while
     * org, project and contract each add a filter only when non-null.
     */
    public BigDecimal getIncomeApplyTaxAmtSum(DynamicObject org, DynamicObject project, DynamicObject period, DynamicObject contract) {
        List<QFilter> qFilters = new ArrayList<QFilter>(5);

        qFilters.add(new QFilter("billstatus", QCP.equals, "C"));
        qFilters.add(new QFilter("period", QCP.equals, period.getPkValue()));
        if (null != org) {
            qFilters.add(new QFilter("org", "=", org.getPkValue()));
        }
        if (null != project) {
            qFilters.add(new QFilter("project", "=", project.getPkValue()));
        }
        if (null != contract) {
            qFilters.add(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()));
        }

        DynamicObject[] incomeApplys = QueryDataServiceUtils.loadDyn("pmct_incomeapply", "entryentity, entryentity.entrycontract, entryentity.applyoftaxamount", qFilters.toArray(new QFilter[0]));

        BigDecimal applyTaxAmtSum = BigDecimal.ZERO;
        for (DynamicObject incomeApply : incomeApplys) {

            DynamicObjectCollection incomeApplyEntryColl = incomeApply.getDynamicObjectCollection("entryentity");
            for (DynamicObject incomeApplyEntry : incomeApplyEntryColl) {

                // When contract is null every row of the loaded bills counts.
                if (contract == null || incomeApplyEntry.getDynamicObject("entrycontract").getLong("id") == contract.getLong("id")) {
                    applyTaxAmtSum = applyTaxAmtSum.add(incomeApplyEntry.getBigDecimal("applyoftaxamount"));
                }
            }
        }

        return applyTaxAmtSum;
    }
}
