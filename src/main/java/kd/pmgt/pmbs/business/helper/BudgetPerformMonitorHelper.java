/*
 * Drives a two-level drill-down on a budget monitoring form. Clicking a budget row fills the
 * "contperformentry" grid with that budget item's contract budgets and its "other" perform bills.
 * Clicking an amount link in that grid fills "performbillentry" with the matching perform entries.
 * Both handlers use the page cache as toggle state: CHECKBILLID holds the last expanded budget row
 * id and AMOUNTRECORD the last clicked column-plus-row key, so a second click on the same target
 * hides the grid instead of reloading it. PAYDIRECTION is only read here and chooses between
 * outgoing and incoming amount columns.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.report.OutBudgetReportHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * @Description 预算执行监控辅助类
 */
public class BudgetPerformMonitorHelper {

    /**
     * 记录查看关联业务单据的预算项id
     */
    protected static final String CHECKBILLID = "checkbillid";
    /**
     * 记录金额超链接点击的列名和行号
     */
    protected static final String AMOUNTRECORD = "amountrecord";
    /**
     * 收支方向
     */
    protected static final String PAYDIRECTION = "payDirection";

    /**
     * 第一层分级报表
     */
    protected static final String BUDGETENTRY = "budgetentry";
    /**
     * 单据列表选中的合同id
     */
    protected static final String SELECTED_CONTRACTID = "selectedcontractid";

    /**
     * 查看预算项关联单据
     */
    public static void helpCheckBillHyperLinkClick(IFormView view, int rowIndex, IPageCache pageCache) {

        IDataModel model = view.getModel();

        // 清除上次选中信息以及防多点击
        model.deleteEntryData("contperformentry");
        // Forgetting the last amount click means the first amount click on the rebuilt contract
        // grid can never match a stale key, so it always opens the bill grid.
        pageCache.remove(AMOUNTRECORD);

        DynamicObject rowEntity = model.getEntryRowEntity(BUDGETENTRY, rowIndex);
        // Null on the very first click, so the comparison below fails and the grid is loaded.
        final String checkBillId = pageCache.get(CHECKBILLID);

        // 预算项id一致，说明已经点击查看过，取消
        if (StringUtils.equals(checkBillId, rowEntity.getPkValue().toString())) {
            // The same row was clicked twice, so both grids collapse and the row id is forgotten;
            // a third click on it reloads the grid.
            view.setVisible(Boolean.FALSE, new String[]{"contperformentry", "performbillentry"});
            pageCache.remove(CHECKBILLID);
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"contperformentry"});
            view.setVisible(Boolean.FALSE, new String[]{"performbillentry"});
            // 在合同执行查询
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", rowEntity.getPkValue());
            // Contract budget records tied to this budget item; several of them may point at the
            // same contract.
            DynamicObject[] contBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract,occupyamt,contractsubmitamt,contractauditamt,settlesubmitamt,settleauditamt,payapplysubmitamt,payapplyauditamt,actualsubmitamt,actualauditamt,projectcurrency",
                    new QFilter[]{budgetItemFilter});

            // The set removes duplicate contracts, so the batch load below fetches each contract
            // only once.
            Set<Object> contractIdSet = new HashSet<>(contBudgets.length);
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    contractIdSet.add(contract.getPkValue());
                }
            }

            // 获取合同基本信息
            DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIdSet.toArray(),
                    EntityMetadataCache.getDataEntityType("pmct_contracttpl"));
            // Keyed by contract pk; the fill loop swaps each contract reference from a contract
            // budget for this fully loaded copy to read billno, billname and billstatus.
            Map<Object, DynamicObject> contractMap = new HashMap<>(contracts.length);
            for (DynamicObject contract : contracts) {
                contractMap.put(contract.getPkValue(), contract);
            }
            String payDirection = pageCache.get(PAYDIRECTION);
            // Only the OUT value shows the outgoing payment columns; any other cached value,
            // including null, is treated as income.
            if (StringUtils.equals(payDirection, BudgetSourceTypeEnum.OUT.getValue())) {
                // 支出预算 收入执行不可见
                view.setVisible(Boolean.FALSE, new String[]{"reqfundsubmitamt",
                        "reqfundauditamt", "actualinsubmitamt",
                        "actualinauditamt"});
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"applysubmitamt",
                        "applyauditamt", "paysubmitamt", "payauditamt"});
            }
            // Rows are appended to the entry emptied at the start of this method, so the grid
            // holds only the clicked budget item's records.
            DynamicObjectCollection contPerformEntry = model.getEntryEntity("contperformentry");
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    DynamicObject contPerformEntryObj = contPerformEntry.addNew();
                    contract = contractMap.get(contract.getPkValue());
                    contPerformEntryObj.set("id", contBudget.getPkValue());
                    contPerformEntryObj.set("contbillno", contract.get("billno"));
                    contPerformEntryObj.set("contbillname", contract.get("billname"));
                    // The bill type follows the direction: "pmct_outcontract" for OUT, otherwise
                    // "pmct_incontract", looked up by number in bos_objecttype.
                    String formId = StringUtils.equals(payDirection, BudgetSourceTypeEnum.OUT.getValue()) ? "pmct_outcontract" : "pmct_incontract";
                    QFilter filter = new QFilter("number", "=", formId);
                    DynamicObject objectType = BusinessDataServiceHelper.loadSingle("bos_objecttype", "", new QFilter[]{filter});
                    contPerformEntryObj.set("contbilltype", objectType);
                    contPerformEntryObj.set("contbillstatus", contract.get("billstatus"));
                    contPerformEntryObj.set("occupyamount", contBudget.get("occupyamt"));
                    contPerformEntryObj.set("contractsubmitamt", contBudget.get("contractsubmitamt"));
                    contPerformEntryObj.set("contractauditamt", contBudget.get("contractauditamt"));
                    contPerformEntryObj.set("settlesubmitamt", contBudget.get("settlesubmitamt"));
                    contPerformEntryObj.set("settleauditamt", contBudget.get("settleauditamt"));
                    // The same source fields (payapply* and actual*) go into the pay columns for
                    // outgoing budgets and into the request-fund and actual-income columns
                    // otherwise, matching the columns left visible above.
                    if (StringUtils.equals(payDirection, BudgetSourceTypeEnum.OUT.getValue())) {
                        contPerformEntryObj.set("applysubmitamt", contBudget.get("payapplysubmitamt"));
                        contPerformEntryObj.set("applyauditamt", contBudget.get("payapplyauditamt"));
                        contPerformEntryObj.set("paysubmitamt", contBudget.get("actualsubmitamt"));
                        contPerformEntryObj.set("payauditamt", contBudget.get("actualauditamt"));
                    } else {
                        contPerformEntryObj.set("reqfundsubmitamt", contBudget.get("payapplysubmitamt"));
                        contPerformEntryObj.set("reqfundauditamt", contBudget.get("payapplyauditamt"));
                        contPerformEntryObj.set("actualinsubmitamt", contBudget.get("actualsubmitamt"));
                        contPerformEntryObj.set("actualinauditamt", contBudget.get("actualauditamt"));
                    }
                    contPerformEntryObj.set("procurrency", contBudget.get("projectcurrency"));
                    // contractid and probudgetid are stored as strings; helpAmountHyperLinkClick
                    // reads them back from the clicked row to load the budget perform and pick its
                    // bills.
                    contPerformEntryObj.set("contractid", contract.getPkValue().toString());
                    contPerformEntryObj.set("probudgetid", rowEntity.getPkValue().toString());
                }
            }

            // 在基础预算-业务账单查询对应的其他单据，并过滤出执行类型为其他的单据
            budgetItemFilter = new QFilter("id", "=", rowEntity.getPkValue());
            // Second source: the perform entries of the project budget whose id is the clicked
            // row's pk.
            DynamicObject projectBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget",
                    "currency, , performentry.billid, performentry.billno, performentry.billname, performentry.billtype, performentry.billstatus, performentry.performamttype, performentry.billamtoncont",
                    new QFilter[]{budgetItemFilter});
            for (DynamicObject otherBillBudget : projectBudget.getDynamicObjectCollection("performentry")) {
                // Only OTHER-typed entries are added here; contract-typed ones are already covered
                // by the contract budgets above.
                if (!StringUtils.equalsIgnoreCase(otherBillBudget.getString("performamttype"), PerformAmountTypeEnum.OTHER.getValue())) {
                    continue;
                }
                DynamicObject contPerformEntryObj = contPerformEntry.addNew();
                contPerformEntryObj.set("id", otherBillBudget.getPkValue());
                // For other bills, contractid holds the bill id, which buildPerformBillEntry
                // compares with billid for entries that have no contract.
                contPerformEntryObj.set("contractid", otherBillBudget.getString("billid"));
                contPerformEntryObj.set("contbillno", otherBillBudget.get("billno"));
                contPerformEntryObj.set("contbillname", otherBillBudget.get("billname"));
                contPerformEntryObj.set("contbilltype", otherBillBudget.get("billtype"));
                contPerformEntryObj.set("contbillstatus", otherBillBudget.get("billstatus"));
                contPerformEntryObj.set("procurrency", projectBudget.get("currency"));
                contPerformEntryObj.set("occupyamount", otherBillBudget.get("billamtoncont"));
                contPerformEntryObj.set("probudgetid", rowEntity.getPkValue().toString());
            }
            // The rows are pushed to the model cache and the view is refreshed before the row id
            // is recorded as expanded.
            model.updateEntryCache(contPerformEntry);
            view.updateView("contperformentry");
            // Recording the row id lets the next click on the same row take the collapse branch.
            pageCache.put(CHECKBILLID, rowEntity.getPkValue().toString());
        }
    }

    /**
     * 执行金额超链接点击
     */
    public static void helpAmountHyperLinkClick(int rowIndex, String columnName, IFormView view, IPageCache pageCache) {

        IDataModel model = view.getModel();
        // Clearing first means that both a collapse and a reload leave no rows from the previous
        // click.
        model.deleteEntryData("performbillentry");
        // 防多点击
        String amountColumnRow = pageCache.get(AMOUNTRECORD);
        // Maps the clicked column to a perform amount type. The "occupyamount" column maps to "",
        // which buildPerformBillEntry treats as any type; a column not listed leaves the value
        // null.
        String performAmtType = null;
        if (StringUtils.equals(columnName, "contractsubmitamt")) {
            performAmtType = PerformAmountTypeEnum.CONTRACT.getValue();
        } else if (StringUtils.equals(columnName, "settlesubmitamt")) {
            performAmtType = PerformAmountTypeEnum.SETTLE.getValue();
            // 支出
        } else if (StringUtils.equals(columnName, "applysubmitamt")) {
            performAmtType = PerformAmountTypeEnum.PAY.getValue();
        } else if (StringUtils.equals(columnName, "paysubmitamt")) {
            performAmtType = PerformAmountTypeEnum.ACTUAL_PAY.getValue();
            // 收入
        } else if (StringUtils.equals(columnName, "reqfundsubmitamt")) {
            performAmtType = PerformAmountTypeEnum.INCOME.getValue();
        } else if (StringUtils.equals(columnName, "actualinsubmitamt")) {
            performAmtType = PerformAmountTypeEnum.ACTUAL_INCOME.getValue();
            // 其他单据,点击占用金额
        } else if (StringUtils.equals(columnName, "occupyamount")) {
            performAmtType = "";
        }

        // Toggle key made of column and row, e.g. column "settlesubmitamt" on row 3 gives
        // "settlesubmitamt3".
        String amountColumnValue = String.format("%s%s", columnName, rowIndex);
        if (StringUtils.equals(amountColumnRow, amountColumnValue)) {
            view.setVisible(Boolean.FALSE, new String[]{"performbillentry"});
            pageCache.remove(AMOUNTRECORD);
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"performbillentry"});
            String proBudgetId = (String) model.getValue("probudgetid", rowIndex);
            String contractId = (String) model.getValue("contractid", rowIndex);
            // Must be cached before buildPerformBillEntry runs, because it reads the selected id
            // from the cache rather than from a parameter.
            pageCache.put(SELECTED_CONTRACTID, contractId);
            // probudgetid was written as the budget row's pk string, so it parses to the long id
            // of the pmas_projectbudgetperform record.
            DynamicObject budgetPerform = BusinessDataServiceHelper.loadSingle(Long.parseLong(proBudgetId), "pmas_projectbudgetperform");
            if (budgetPerform != null) {
                DynamicObject proCurrency = budgetPerform.getDynamicObject("currency");
                DynamicObjectCollection entryEntity = model.getEntryEntity("performbillentry");
                // The grid's row type is passed to the builder so that the new rows fit this
                // entry.
                DynamicObjectType dt = entryEntity.getDynamicObjectType();
                if (entryEntity != null) {
                    DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
                    for (DynamicObject performEntryObj : performEntry) {
                        // The builder returns null for entries that don't match the clicked
                        // contract and amount type; those are skipped.
                        DynamicObject performEntryObject = buildPerformBillEntry(performEntryObj, dt, proCurrency, performAmtType, pageCache);
                        if (performEntryObject != null) {
                            entryEntity.add(performEntryObject);
                        }
                    }
                    model.updateEntryCache(entryEntity);
                    view.updateView("performbillentry");
                }
            }
            // Storing the key makes a second click on the same cell collapse the grid.
            pageCache.put(AMOUNTRECORD, amountColumnValue);
        }
    }

    /**
     * Decides whether one perform entry belongs in the bill grid, returning a row built by
     * OutBudgetReportHelper.buildBudgetEntry, or null. Entries with a contract match on the
     * contract id; entries without one match on billid and must be OTHER-typed.
     */
    public static DynamicObject buildPerformBillEntry(DynamicObject performEntryObj, DynamicObjectType dt, DynamicObject proCurrency, String performAmtType, IPageCache pageCache) {
        DynamicObject budgetEntry = null;
        // Set by helpAmountHyperLinkClick just before it calls this method for each perform entry.
        String billId = pageCache.get(SELECTED_CONTRACTID);
        // 过滤条件：1.是点击单据占用预算金额的情况；2.点击过高亮的 单据概况-金额超链接的合同
        DynamicObject contract = performEntryObj.getDynamicObject("contract");
        String curPerformAmtType = performEntryObj.getString("performamttype");
        if (contract != null) {
            // Example: clicking "occupyamount" passes "", so every entry of the selected contract
            // is kept; clicking "contractsubmitamt" keeps only CONTRACT-typed entries of that
            // contract.
            if (StringUtils.equals(contract.getString("id"), billId)
                    && (StringUtils.equals("", performAmtType) || StringUtils.equals(curPerformAmtType, performAmtType))) {
                budgetEntry = OutBudgetReportHelper.buildBudgetEntry(performEntryObj, dt, proCurrency);
            }
        } else {
            // No contract: the entry is an other bill, matched against the id stored in the grid's
            // contractid column.
            Long relateBillId = performEntryObj.getLong("billid");
            // 其他单据
            if (StringUtils.isNotEmpty(billId) && relateBillId.equals(Long.parseLong(billId)) &&
                    StringUtils.equalsIgnoreCase(performEntryObj.getString("performamttype"), PerformAmountTypeEnum.OTHER.getValue())) {
                budgetEntry = OutBudgetReportHelper.buildBudgetEntry(performEntryObj, dt, proCurrency);
            }
        }
        return budgetEntry;
    }
}
