/*
 * Fills the rows of a project budget report and its bill drill-downs, working on entry collections
 * the caller owns and changing them in place. Leaf rows come from buildBudgetEntry or
 * buildNewBudgetEntry, which read budget control lists, payment bills and cost split bills and
 * convert foreign-currency splits with getExchangeRate. buildParentBudgetEntry then walks the
 * collection backward to add child amounts into parent rows. mergeBudgetEntryDataToRow or
 * mergeNewBudgetEntryDataToRow then adds the top-level rows (pid "0") into row 0, the total row
 * whose id is "1". The fill* methods add one detail row per business bill for the budget item a
 * user clicks, and exportProBudgetExcelData turns the rows into parallel header, key and data
 * lists for export.
 */
package kd.pmgt.pmbs.business.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * Holds no instance state; the only shared data are the static header and key arrays, which the
 * export reads by index. Every method gets its inputs through parameters and reports results by
 * changing the collections and maps passed in.
 */
public class OutBudgetReportHelper {
    
    /**
     * Column keys for the project budget sheet, parallel by index to proBudgetHeaders. The export
     * removes entries by position, so adding, removing or reordering a key here shifts every later
     * index and breaks the fixed indices used when the JSON rows are built.
     */
    protected static String[] proBudgetColumnKeys = new String[]{"name", "number", "budgetsumamount", "sumbudamt", "budgetamount", "remindamt", "controlamt",
            "remindrate", "controlrate", "occupyamt", "performamt", "actualpayamount", "budgetusedamt", "costamt",
            "remainamt", "remainrate", "useremainamt", "useremainrate"};

    /**
     * Must stay the same length and order as proBudgetColumnKeys, because the export removes the
     * same positions from both arrays. Labels are resolved through ResManager once, when the class
     * is loaded.
     */
    protected static String[] proBudgetHeaders = new String[]{ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("预算项编码", "OutBudgetReportHelper_2", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("总体预算金额", "OutBudgetReportHelper_3", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("年度累计预算金额", "OutBudgetReportHelper_4", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("年度预算金额", "OutBudgetReportHelper_5", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("提醒限额", "OutBudgetReportHelper_6", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("强控限额", "OutBudgetReportHelper_7", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("提醒占比（%）", "OutBudgetReportHelper_33", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("强控占比（%）", "OutBudgetReportHelper_34", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("已占用金额", "OutBudgetReportHelper_8", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("已合同支付请款金额", "OutBudgetReportHelper_35", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("实付金额", "OutBudgetReportHelper_10", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("预算使用金额", "OutBudgetReportHelper_11", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("成本确认金额", "OutBudgetReportHelper_12", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("占用余额", "OutBudgetReportHelper_13", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("占用余额比例（%）", "OutBudgetReportHelper_14", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("使用余额", "OutBudgetReportHelper_37", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("使用余额比例（%）", "OutBudgetReportHelper_38", "pmgt-pmbs-business", new Object[0])};

    /**
     * Keys for the contract detail sheet, parallel to contBudgetHeaders. Index 9 is filled from
     * the cache JSON passed to the export, not from a loaded entity.
     */
    protected static String[] contBudgetColumnKeys = new String[]{"name", "contbillno", "contbillname", "contbillstatus",
            "occupyamount", "contractsubmitamt", "settlesubmitamt", "applysubmitamt", "paysubmitamt", "contcostsplitamt"};

    protected static String[] contBudgetHeaders = new String[]{ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("单据编码", "OutBudgetReportHelper_15", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("单据名称", "OutBudgetReportHelper_16", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("单据状态", "OutBudgetReportHelper_17", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("本合同已占用预算金额", "OutBudgetReportHelper_18", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("合同累计预算占用金额（含在途）①", "OutBudgetReportHelper_19", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("结算累计预算占用金额（含在途）②", "OutBudgetReportHelper_20", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("合同支付请款累计预算占用金额（含在途）③", "OutBudgetReportHelper_36", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("实付累计预算占用金额（含在途）④", "OutBudgetReportHelper_22", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("累计合同成本分摊金额", "OutBudgetReportHelper_23", "pmgt-pmbs-business", new Object[0])};

    /**
     * Keys for the budget execution record sheet, in the same order as budgetRecordHeaders; the
     * export writes them by fixed index 0 to 11.
     */
    protected static String[] budgetRecordColumnKeys = new String[]{"name", "contbillno", "contbillname", "billtype", "billno",
            "billname", "billamt", "billstatus", "billcreator", "billcreatedate", "billauditor", "billauditdate"};

    protected static String[] budgetRecordHeaders = new String[]{ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("合同编码", "OutBudgetReportHelper_24", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("合同名称", "OutBudgetReportHelper_25", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("业务单据类型", "OutBudgetReportHelper_26", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("单据编码", "OutBudgetReportHelper_15", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("单据名称", "OutBudgetReportHelper_16", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("含税金额（项目币）", "OutBudgetReportHelper_27", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("单据状态", "OutBudgetReportHelper_17", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("创建人", "OutBudgetReportHelper_28", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("创建日期", "OutBudgetReportHelper_29", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("审核人", "OutBudgetReportHelper_30", "pmgt-pmbs-business", new Object[0]),
            ResManager.loadKDString("审核日期", "OutBudgetReportHelper_31", "pmgt-pmbs-business", new Object[0])};

    /**
     * 构造单行项目预算分录对象
     * @param budget
     * @param dt
     * @param parentIdSet
     * @param budgetToCostAmtMap
     * @return
     */
    public static DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType dt, Set<Long> parentIdSet, Map<Object, BigDecimal> budgetToCostAmtMap) {
        // Copies one budget's stored amounts into a new row of type dt and derives the remaining
        // amount, the remaining rate, the used amount and the cost amount. A row is a leaf only
        // when its id is absent from parentIdSet. Parent rows get their own stored values here,
        // and buildParentBudgetEntry later replaces them with the sums of their children.
        DynamicObject budgetEntry = new DynamicObject(dt);
        budgetEntry.set("id", budget.getPkValue());
        if (budget.get("parent") != null) {
            // pid is set only when the budget has a parent. Top-level rows keep the default, and
            // the merge methods find them by comparing pid with "0".
            budgetEntry.set("pid", budget.getLong("parent"));
        }
        budgetEntry.set("name", budget.get("name"));
        budgetEntry.set("number", budget.get("number"));
        BigDecimal budgetAmount =  budget.getBigDecimal("budgetamount");
        budgetEntry.set("budgetamount", budgetAmount);
        budgetEntry.set("budgetsumamount", budgetAmount);
        budgetEntry.set("remindamt", budget.get("remindamt"));
        budgetEntry.set("controlamt", budget.get("controlamt"));
        budgetEntry.set("preoccupyamt", budget.get("preoccupyamt"));
        //已占用金额
        budgetEntry.set("occupyamt", budget.get("occupyamt"));
        //已合同支付请款金额
        budgetEntry.set("performamt", budget.get("performamt"));
        budgetEntry.set("actualpayamount", budget.getBigDecimal("actualamt"));
        //剩余可用金额
        BigDecimal remainAmt = budgetAmount.subtract(budget.getBigDecimal("occupyamt"));
        budgetEntry.set("remainamt", remainAmt);
        // A zero budget would make the division fail, so remainrate is left unset in that case.
        // Otherwise it is a fraction with scale 10, for example 700 / 1000 = 0.7000000000; the
        // export multiplies it by 100 to show a percentage.
        if (budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
            budgetEntry.set("remainrate", remainAmt.divide(budgetAmount, 10, RoundingMode.HALF_UP));
        }
        //预算使用金额，结算、合同支付请款、实付金额取最大值 + 成本关联金额
        BigDecimal maxUsedAmt = getMaxUsedAmt(budget);
        // The used amount is the largest of the checked settlement total, performamt and
        // actualamt, plus procostamt. Example: settled 500, performed 400, actual 450 and
        // procostamt 50 give 550.
        budgetEntry.set("budgetusedamt", maxUsedAmt.add(budget.getBigDecimal("procostamt")));
        //成本确认金额 = 科目成本分摊金额 + 成本关联金额
        BigDecimal costAmt = budgetToCostAmtMap.get(budget.getPkValue());
        if (costAmt != null) {
            budgetEntry.set("costamt", costAmt.add(budget.getBigDecimal("procostamt")));
        } else {
            budgetEntry.set("costamt", budget.getBigDecimal("procostamt"));
        }
        budgetEntry.set("budgetcurrency", budget.get("currency"));
        // parentIdSet holds the ids of rows that have children. Only leaves get isleaf and the
        // checkbill label, and the export later treats any row with a non-empty checkbill as a
        // detail row to drill into.
        if (!parentIdSet.contains(budget.getLong("id"))) {
            budgetEntry.set("isleaf", true);
            budgetEntry.set("checkbill", ResManager.loadKDString("查看单据", "OutBudgetReportHelper_0", "pmgt-pmbs-business", new Object[0]));
        }
        return budgetEntry;
    }

    /**
     * 根据项目获取科目成本-合同成本分摊、科目成本-合同费用摊销单据中的成本金额
     * @param project
     * @return
     */
    public static Map<Object, BigDecimal> getBudgetCostAmtByPro(DynamicObject project) {
        // The returned map mixes two kinds of keys: the project pk maps to the sum of header
        // costamount over all checked bills, and each budget item pk maps to its split amounts
        // converted to project currency. A null project returns an empty map.
        Map<Object, BigDecimal> budgetCostAmtMap = new HashMap<>(16);
        if (project != null) {
            // 查询条件
            String selectProperties = String.join(",", "costamount","entryentity",
                    "subentryentity","budgetitem","amount","currency");
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            // Only checked (audited) contract cost bills of this project count. The exists query
            // comes first so that nothing is loaded when there are none.
            boolean exists = QueryServiceHelper.exists("pmco_contractcost", new QFilter[]{statusFilter, proFilter});
            if (exists) {
                DynamicObject[] contractCostBills = BusinessDataServiceHelper.load("pmco_contractcost",
                        selectProperties, new QFilter[]{statusFilter, proFilter});
                if (contractCostBills.length != 0) {
                    // 科目成本字段所有数据之和，作为项目总成本
                    BigDecimal costAmt = Arrays.stream(contractCostBills).map(costBill ->
                            costBill.getBigDecimal("costamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    budgetCostAmtMap.put(project.getPkValue(), costAmt);
                    // 获取分录信息，按预算项汇总分摊金额信息
                    getBudgetCostAmtByConCost(contractCostBills, budgetCostAmtMap, project.getPkValue().toString());
                }
            }
            // 查询条件
            selectProperties = String.join(",", "costamount","costdetails",
                    "costsplitdetails","probudget","splitamount","curreney");
            statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            // When the project has no checked pay apply cost split bills, the map is returned
            // holding only the contract cost results gathered above.
            exists = QueryServiceHelper.exists("pmco_payapplycostsplit", new QFilter[]{statusFilter, proFilter});
            if (!exists) {
                return budgetCostAmtMap;
            }
            DynamicObject[] payApplyCostBills = BusinessDataServiceHelper.load("pmco_payapplycostsplit",
                    selectProperties, new QFilter[]{statusFilter, proFilter});
            // 科目成本字段所有数据之和，作为项目总成本
            BigDecimal costAmt = Arrays.stream(payApplyCostBills).map(costBill ->
                    costBill.getBigDecimal("costamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // The project total adds to any total left by the contract cost bills. Example: 1000
            // from contract cost bills plus 200 from these bills stores 1200 under the project pk.
            BigDecimal totalCostAmt = budgetCostAmtMap.get(project.getPkValue());
            // 添加到之前的map
            if (totalCostAmt != null) {
                totalCostAmt = totalCostAmt.add(costAmt);
            } else {
                totalCostAmt = costAmt;
            }
            budgetCostAmtMap.put(project.getPkValue(), totalCostAmt);
            // 按预算项汇总分摊金额信息
            getBudgetCostAmtByPayApplyCost(payApplyCostBills, budgetCostAmtMap, project.getPkValue().toString());
        }
        return budgetCostAmtMap;
    }

    /**
     * 查询科目-合同成本分摊明细的金额信息
     * @param contractCostBills
     * @param budgetCostAmtMap
     * @param projectId
     */
    protected static void getBudgetCostAmtByConCost(DynamicObject[] contractCostBills,
                                          Map<Object, BigDecimal> budgetCostAmtMap,
                                          String projectId) {
        // 校验项目币
        DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", "id,name",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(projectId))});
        // The target currency is the currencyfield of the project's approval record. If the
        // project or its approval is missing it stays null, and getExchangeRate then returns 1, so
        // amounts are added unconverted.
        DynamicObject proCurrency = null;
        if (project != null) {
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "currencyfield",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            if (proApp != null) {
                proCurrency = proApp.getDynamicObject("currencyfield");
            }
        }

        // The rate is computed once per bill, from that bill's currency, and every split row of
        // the bill uses it. Amounts are added into the shared map, so values already there
        // (including those of an earlier call) are kept and increased.
        for (DynamicObject contractCostObj : contractCostBills) {
            // 汇率换算
            DynamicObject stdCurrency = contractCostObj.getDynamicObject("currency");
            BigDecimal exchangeRate = getExchangeRate(stdCurrency, proCurrency, Long.parseLong(projectId));
            // 科目明细分录-合同
            DynamicObjectCollection contCostEntryEntity = contractCostObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject contCostEntryRow : contCostEntryEntity) {
                // 科目明细分录-分摊
                DynamicObjectCollection contCostSubEntryEntity = contCostEntryRow.getDynamicObjectCollection("subentryentity");
                for (DynamicObject contCostSubEntryRow : contCostSubEntryEntity) {
                    // 预算项
                    DynamicObject budgetItem = contCostSubEntryRow.getDynamicObject("budgetitem");
                    // Split rows with no budget item are skipped; their amounts count only toward
                    // the header costamount total.
                    if (budgetItem != null) {
                        // 预算项id：金额
                        BigDecimal costAmt = budgetCostAmtMap.get(budgetItem.getPkValue());
                        if (costAmt != null) {
                            // The same budget item may appear in many rows and bills, so amounts
                            // are summed. Example: rows of 100 and 50 at rate 2 leave 300 under
                            // that item.
                            costAmt = costAmt.add(contCostSubEntryRow.getBigDecimal("amount").multiply(exchangeRate));
                        } else {
                            costAmt = contCostSubEntryRow.getBigDecimal("amount").multiply(exchangeRate);
                        }
                        budgetCostAmtMap.put(budgetItem.getPkValue(), costAmt);
                    }
                }
            }
        }
    }

    /**
     * 查询科目-合同费用摊销明细的金额信息
     * @param payApplyCostBills
     * @param budgetCostAmtMap
     * @param projectId
     */
    public static void getBudgetCostAmtByPayApplyCost(DynamicObject[] payApplyCostBills,
                                                    Map<Object, BigDecimal> budgetCostAmtMap,
                                                    String projectId) {
        // 校验项目币
        DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", "id,name",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(projectId))});
        // Same currency lookup as for contract cost bills: a null approval currency leaves the
        // rate at 1.
        DynamicObject proCurrency = null;
        if (project != null) {
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "currencyfield",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            if (proApp != null) {
                proCurrency = proApp.getDynamicObject("currencyfield");
            }
        }
        // These bills keep their currency in the field "curreney", and the split amounts in
        // "splitamount" under costdetails and costsplitdetails; the amounts are added into the
        // same map as the contract cost amounts.
        for (DynamicObject payApplyCostBill : payApplyCostBills) {
            // 汇率换算
            DynamicObject stdCurrency = payApplyCostBill.getDynamicObject("curreney");
            BigDecimal exchangeRate = getExchangeRate(stdCurrency, proCurrency, Long.parseLong(projectId));
            // 科目明细分录-合同
            DynamicObjectCollection costEntryEntity = payApplyCostBill.getDynamicObjectCollection("costdetails");
            for (DynamicObject costEntryRow : costEntryEntity) {
                // 科目明细分录-分摊
                DynamicObjectCollection costSubEntryEntity = costEntryRow.getDynamicObjectCollection("costsplitdetails");
                for (DynamicObject costSubEntry : costSubEntryEntity) {
                    // 预算项
                    DynamicObject proBudget = costSubEntry.getDynamicObject("probudget");
                    // Rows without a budget item are skipped and add nothing to the per-item
                    // totals.
                    if (proBudget != null) {
                        // 预算项id：金额
                        BigDecimal costAmt = budgetCostAmtMap.get(proBudget.getPkValue());
                        if (costAmt != null) {
                            costAmt = costAmt.add(costSubEntry.getBigDecimal("splitamount").multiply(exchangeRate));
                        } else {
                            costAmt = costSubEntry.getBigDecimal("splitamount").multiply(exchangeRate);
                        }
                        budgetCostAmtMap.put(proBudget.getPkValue(), costAmt);
                    }
                }
            }
        }
    }

    /**
     * 获取结算、合同支付请款、实付金额取最大值
     * @param budget
     * @return
     */
    private static BigDecimal getMaxUsedAmt(DynamicObject budget) {
        // Only performentry rows that are of the settlement type and in checked status add their
        // billamt to the settled total; rows in any other status are ignored.
        DynamicObjectCollection performEntry = budget.getDynamicObjectCollection("performentry");
        BigDecimal settledAmt = BigDecimal.ZERO;
        for (DynamicObject performEntryRow : performEntry) {
            String performAmtType = performEntryRow.getString("performamttype");
            String billStatus = performEntryRow.getString("billstatus");
            if (StringUtils.equals(performAmtType, PerformAmountTypeEnum.SETTLE.getValue()) &&
                    StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
                settledAmt = settledAmt.add(performEntryRow.getBigDecimal("billamt"));
            }
        }
        BigDecimal performAmt = budget.getBigDecimal("performamt");
        BigDecimal actualAmt = budget.getBigDecimal("actualamt");
        // Two comparisons pick the largest of the three amounts. Example: settled 500, performamt
        // 400 and actualamt 450 give 500; with actualamt 600 they give 600. On a tie the earlier
        // value is kept, which is the same amount.
        BigDecimal maxUsedAmt = settledAmt.compareTo(performAmt) > 0 ? settledAmt : performAmt;
        maxUsedAmt = maxUsedAmt.compareTo(actualAmt) > 0 ? maxUsedAmt : actualAmt;
        return maxUsedAmt;
    }

    /**
     * 处理合同字段【本合同已占用预算金额】【合同累计预算占用金额】【结算累计预算占用金额】
     * 【合同支付请款累计预算占用金额】【实付累计预算占用金额】的单据明细数据
     * @param proBudgetId
     * @param billId
     * @param entryEntity
     * @param columnName
     */
    public static void fillPerformBillEntry(Long proBudgetId, String billId,
                                            DynamicObjectCollection entryEntity, String columnName) {
        // Maps the clicked column to a perform amount type. "occupyamount" maps to "", which
        // buildPerformBillEntry treats as matching contract rows of any type. For any other column
        // name, "contcostsplitamt" included, the type stays null.
        String performAmtType = null;
        if (StringUtils.equals(columnName, "contractsubmitamt")) {
            performAmtType = PerformAmountTypeEnum.CONTRACT.getValue();
        } else if (StringUtils.equals(columnName, "settlesubmitamt")) {
            performAmtType = PerformAmountTypeEnum.SETTLE.getValue();
        } else if (StringUtils.equals(columnName, "applysubmitamt")) {
            performAmtType = PerformAmountTypeEnum.PAY.getValue();
        } else if (StringUtils.equals(columnName, "paysubmitamt")) {
            performAmtType = PerformAmountTypeEnum.ACTUAL_PAY.getValue();
        } else if (StringUtils.equals(columnName, "occupyamount")) {
            performAmtType = "";
        }

        // 加载项目预算执行对象
        DynamicObject budgetPerform = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudgetperform");
        // The perform object is loaded by the budget pk, so the budget and its perform record
        // share an id. If none is found, nothing is added. Matching rows are appended first; for
        // the "contcostsplitamt" column, rows for contract cost bills follow them.
        if (budgetPerform != null) {
            DynamicObject proCurrency = budgetPerform.getDynamicObject("currency");
            DynamicObject pro = budgetPerform.getDynamicObject("project");
            DynamicObjectType dt = entryEntity.getDynamicObjectType();
            // 项目预算执行分录
            DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
            for (DynamicObject performEntryObj : performEntry) {
                // Rows that do not match the bill or the type come back as null and are left out.
                DynamicObject performEntryObject = buildPerformBillEntry(performEntryObj, dt, proCurrency, performAmtType, billId);
                if (performEntryObject != null) {
                    entryEntity.add(performEntryObject);
                }
            }
            // 处理科目成本分摊明细
            if (StringUtils.equals(columnName, "contcostsplitamt")) {
                // 构造科目成本合同分摊对象
                buildContCostSplitEntry(proBudgetId, billId, pro.getPkValue(), proCurrency, entryEntity);
            }
        }
    }

    /**
     * 构造单行合同项目预算执行对象
     * @param performEntryObj
     * @param dt
     * @param proCurrency
     * @param performAmtType
     * @param billId
     * @return
     */
    public static DynamicObject buildPerformBillEntry(DynamicObject performEntryObj, DynamicObjectType dt,
                                                      DynamicObject proCurrency, String performAmtType, String billId) {
        // Returns a detail row only when the perform row belongs to the clicked bill; otherwise it
        // returns null. Rows with a contract are matched on the contract id. Rows without one are
        // matched on billid, and only when their type is OTHER.
        DynamicObject budgetEntry = null;
        DynamicObject contract = performEntryObj.getDynamicObject("contract");
        // 获取当前项目预算执行记录的业务类型
        String curPerformAmtType = performEntryObj.getString("performamttype");
        if (contract != null) {
            // The contract id is compared as a string with billId. An empty performAmtType accepts
            // every type, and a non-empty one must equal the row's own type.
            if (StringUtils.equals(contract.getString("id"), billId)
                    && (StringUtils.equals("", performAmtType) || StringUtils.equals(curPerformAmtType, performAmtType))) {
                budgetEntry = buildBudgetEntry(performEntryObj, dt, proCurrency);
            }
        } else {
            // An empty billId short-circuits before parseLong, so such rows never match. The type
            // check ignores case.
            Long relateBillId = performEntryObj.getLong("billid");
            if (StringUtils.isNotEmpty(billId) && relateBillId.equals(Long.parseLong(billId)) &&
                    (StringUtils.equalsIgnoreCase(performEntryObj.getString("performamttype"), PerformAmountTypeEnum.OTHER.getValue()))) {
                budgetEntry = buildBudgetEntry(performEntryObj, dt, proCurrency);
            }
        }
        return budgetEntry;
    }

    /**
     * 构造项目预算执行详情对象
     * @param performEntryObj
     * @param dt
     * @param proCurrency
     * @return
     */
    public static DynamicObject buildBudgetEntry(DynamicObject performEntryObj, DynamicObjectType dt, DynamicObject proCurrency) {
        // Copies the bill fields of one perform row into a new row of the detail type.
        // billcurrency is set only when a project currency is known; otherwise the row keeps its
        // default.
        DynamicObject budgetEntry = new DynamicObject(dt);
        budgetEntry.set("id", performEntryObj.getPkValue());
        budgetEntry.set("performtype", performEntryObj.get("performtype"));
        budgetEntry.set("billtype", performEntryObj.getDynamicObject("billtype"));
        budgetEntry.set("billno", performEntryObj.getString("billno"));
        budgetEntry.set("billname", performEntryObj.getString("billname"));
        budgetEntry.set("billamt", performEntryObj.getBigDecimal("billamt"));
        budgetEntry.set("billstatus", performEntryObj.getString("billstatus"));
        budgetEntry.set("billcreator", performEntryObj.getDynamicObject("billcreator"));
        budgetEntry.set("billcreatedate", performEntryObj.getDate("billcreatedate"));
        budgetEntry.set("billauditor", performEntryObj.getDynamicObject("billauditor"));
        budgetEntry.set("billauditdate", performEntryObj.getDate("billauditdate"));
        budgetEntry.set("billid", performEntryObj.getLong("billid"));
        if (proCurrency != null) {
            budgetEntry.set("billcurrency", proCurrency);
        }
        return budgetEntry;
    }

    /**
     * 构造科目成本合同分摊单据明细对象
     * @param proBudgetId
     * @param contractId
     * @param proPk
     * @param proCurrency
     * @param entryEntity
     */
    private static void buildContCostSplitEntry(Long proBudgetId, String contractId,
                                                  Object proPk,DynamicObject proCurrency,
                                                  DynamicObjectCollection entryEntity) {
        // The query already limits bills to those with some entry row for the contract. The loop
        // still checks each entry row, because a bill can also carry rows for other contracts
        // whose splits must not be counted.
        DynamicObjectType dt = entryEntity.getDynamicObjectType();
        // 处理科目成本分摊明细
        QFilter proFilter = new QFilter("project", "=", Long.parseLong(proPk.toString()));
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter entryContFilter = new QFilter("entryentity.contract", "=", Long.parseLong(contractId));
        DynamicObject[] costObjs = BusinessDataServiceHelper.load("pmco_contractcost",
                "billno,billname,billstatus,creator,createtime,auditor,auditdate" +
                ",entryentity,contract,subentryentity,budgetitem,amount,currency",
                new QFilter[]{proFilter, statusFilter, entryContFilter});
        // contToCostAmtMap holds the converted amount per bill. contCostSet collects only the
        // bills that had at least one split for both this contract and this budget item, so a bill
        // for the contract with no matching split gets no row.
        Map<Object, BigDecimal> contToCostAmtMap = new HashMap<>(costObjs.length);
        Set<DynamicObject> contCostSet = new HashSet<>(costObjs.length);
        for (DynamicObject costObj : costObjs) {
            // 汇率换算
            DynamicObject stdCurrency = costObj.getDynamicObject("currency");
            BigDecimal exchangeRate = getExchangeRate(stdCurrency, proCurrency, Long.parseLong(proPk.toString()));
            // 查询分录合同，看是否存在当前合同
            DynamicObjectCollection contSettleEntry = costObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject contSettleEntryRow : contSettleEntry) {
                long entryContId = contSettleEntryRow.getLong("contract.id");
                if (entryContId == Long.parseLong(contractId)) {
                    DynamicObjectCollection costSplitSubEntry = contSettleEntryRow.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject costSplitSubEntryRow : costSplitSubEntry) {
                        DynamicObject budgetItem = costSplitSubEntryRow.getDynamicObject("budgetitem");
                        // 若当前预算项等于传过来的预算id，累加分摊明细中的金额
                        if (budgetItem != null && budgetItem.getLong("id") == proBudgetId) {
                            contCostSet.add(costObj);
                            BigDecimal costAmt = contToCostAmtMap.get(costObj.getPkValue());
                            if (costAmt != null) {
                                // Amounts of all matching splits in one bill are summed after
                                // conversion. Example: splits of 100 and 50 at rate 1 give a
                                // billamt of 150 for that bill's row.
                                costAmt = costAmt.add(costSplitSubEntryRow.getBigDecimal("amount").multiply(exchangeRate));
                            } else {
                                costAmt = costSplitSubEntryRow.getBigDecimal("amount").multiply(exchangeRate);
                            }
                            contToCostAmtMap.put(costObj.getPkValue(), costAmt);
                        }
                    }
                }
            }
        }

        // 单据类型
        QFilter filter = new QFilter("number", "=", "pmco_contractcost");
        // The object type of pmco_contractcost is loaded once and set as billtype on every row, so
        // the detail grid shows the same bill type for all contract cost rows.
        DynamicObject objectType = BusinessDataServiceHelper.loadSingle("bos_objecttype", "", new QFilter[]{filter});

        // One row per matched bill; the bill pk is used both as the row id and as billid, and
        // billamt is the summed converted amount for this contract and budget item.
        if (!contCostSet.isEmpty()) {
            for (DynamicObject contCostObj : contCostSet) {
                DynamicObject budgetEntry = new DynamicObject(dt);
                budgetEntry.set("id", contCostObj.getPkValue());
                budgetEntry.set("billtype", objectType);
                budgetEntry.set("billno", contCostObj.getString("billno"));
                budgetEntry.set("billname", contCostObj.getString("billname"));
                budgetEntry.set("billamt", contToCostAmtMap.get(contCostObj.getPkValue()));
                budgetEntry.set("billstatus", contCostObj.getString("billstatus"));
                budgetEntry.set("billcreator", contCostObj.getDynamicObject("creator"));
                budgetEntry.set("billcreatedate", contCostObj.getDate("createtime"));
                budgetEntry.set("billauditor", contCostObj.getDynamicObject("auditor"));
                budgetEntry.set("billauditdate", contCostObj.getDate("auditdate"));
                budgetEntry.set("billid", contCostObj.getPkValue());
                if (proCurrency != null) {
                    budgetEntry.set("billcurrency", proCurrency);
                }
                entryEntity.add(budgetEntry);
            }
        }
    }

    /**
     * 获取目标币种的转换汇率
     * @param stdCurrency
     * @param targetCurrency
     * @param projectId
     * @return
     */
    public static BigDecimal getExchangeRate(DynamicObject stdCurrency, DynamicObject targetCurrency, Long projectId) {
        // The rate stays 1 when either currency is null, the project is not found, it has no
        // pmascreateorg, or the org has no rate table, so callers then use amounts as they are.
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (stdCurrency != null && targetCurrency != null) {
            //利用项目创建组织查询
            QFilter idFilter = new QFilter("id", "=", projectId);
            DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project","pmascreateorg", new QFilter[]{idFilter});
            if (project != null) {
                DynamicObject pmasCreateOrg = project.getDynamicObject("pmascreateorg");
                if (pmasCreateOrg != null) {
                    // 获取汇率表
                    DynamicObject exRateTable = CurrencyHelper.getExRateTable(pmasCreateOrg.getLong("id"));
                    if (exRateTable != null) {
                        // 调用公共方法获取汇率
                        exchangeRate = CurrencyHelper.getExChangeRate(stdCurrency.getLong("id"),
                                targetCurrency.getLong("id"),
                                exRateTable.getLong("id"),
                                Date.from(Instant.now()));
                    }
                }
            }
        }
        return exchangeRate;
    }

    /**
     * 构造子预算分录对象
     * @param budgetEntryEntity
     * @param project
     * @param budgets
     * @param budgetControlType
     */
    public static void buildNewBudgetEntry(DynamicObjectCollection budgetEntryEntity, DynamicObject project,
                                           DynamicObject[] budgets, String budgetControlType) {
        // Nothing is filled when budgets is empty or project is null. Budget pks are parsed as
        // Long so that they can be used in the "in" filters of the control list queries.
        if (budgets.length != 0 && project != null) {
            Set<Long> budgetIds = Arrays.stream(budgets).map(o -> Long.parseLong(o.getPkValue().toString())).collect(Collectors.toSet());

            // 总体预算控制清单、年度预算控制清单
            Map<Object, DynamicObject> totalBudgetCtrlMap = getTotalBudgetCtrlInfo(budgetIds,project);
            // Both maps are keyed by budget pk, plus the project pk for the project-level record.
            // The year map holds only records of the current calendar year.
            Map<Object, DynamicObject> yearBudgetCtrlMap = getYearBudgetCtrlInfo(budgetIds,project);

            // 查询合同执行项目预算
            Map<Object, BigDecimal> paidApplicationAmtByPro = new HashMap<>(16);
            Map<Object, BigDecimal> actualPaidAmtByPro = new HashMap<>(16);
            // Fills per-budget and project-level request and actual paid totals from payment bills
            // and cost splits; see getPaidApplicationAmtByPro.
            getPaidApplicationAmtByPro(project,paidApplicationAmtByPro,actualPaidAmtByPro);

            // Control lists store rates as percentages, and rows hold fractions, so each rate is
            // divided by 100 with scale 10; for example 80 becomes 0.8.
            BigDecimal oneHundred = new BigDecimal("100");

            // 遍历分录数据
            for (DynamicObject budgetEntry : budgetEntryEntity) {
                // The row with id "1" is the total row. Here it gets only the remind and control
                // rates from the project-level total control record, while its amounts are filled
                // later by mergeNewBudgetEntryDataToRow.
                Object rowId = budgetEntry.get("id");
                // 处理合计行数据
                if (StringUtils.equals("1", rowId.toString())) {
                    // 从总体预算控制获取预警限额占比、控制限额占比
                    DynamicObject tBudgetControl = totalBudgetCtrlMap.get(project.getPkValue());
                    if (tBudgetControl != null) {
                        BigDecimal remindRate = tBudgetControl.getBigDecimal("tremindrate")
                                .divide(oneHundred, 10, RoundingMode.HALF_UP);
                        budgetEntry.set("remindrate",remindRate);
                        BigDecimal controlRate = tBudgetControl.getBigDecimal("tcontrolrate")
                                .divide(oneHundred, 10, RoundingMode.HALF_UP);
                        budgetEntry.set("controlrate",controlRate);
                    }
                    continue;
                }
                // 处理非合计行数据
                Object budgetId = budgetEntry.getDynamicObject("projectbudget").get("id");
                // All values start at zero, so a budget with no control record still gets zero
                // amounts on its row rather than stale or empty values.
                BigDecimal totalBudgetItemAmt = BigDecimal.ZERO;
                BigDecimal sumBudAmt = BigDecimal.ZERO;
                BigDecimal preOccupyAmt = BigDecimal.ZERO;
                BigDecimal budgetOccupyAmt = BigDecimal.ZERO;
                BigDecimal preUseAmt = BigDecimal.ZERO;
                BigDecimal budgetUsedAmt = BigDecimal.ZERO;
                BigDecimal remindRate = BigDecimal.ZERO;
                BigDecimal controlRate = BigDecimal.ZERO;

                // 处理总体预算控制清单数据
                if (!totalBudgetCtrlMap.isEmpty() && totalBudgetCtrlMap.get(budgetId) != null) {
                    // Total budget, annual cumulative budget, preoccupied and occupied amounts
                    // always come from the total control record, whatever the control type.
                    DynamicObject tBudgetControl = totalBudgetCtrlMap.get(budgetId);
                    totalBudgetItemAmt = tBudgetControl.getBigDecimal("budgetamt");
                    // 年度累计预算
                    sumBudAmt = tBudgetControl.getBigDecimal("sumbudamt");

                    preOccupyAmt = tBudgetControl.getBigDecimal("preoccupyamt");
                    budgetOccupyAmt = tBudgetControl.getBigDecimal("occupyamt");

                    // 年度控制使用年度预算控制清单的使用金额
                    if (ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType)) {
                        // Under annual control the used amounts come from the year record. If that
                        // record is missing they stay zero even though a total record exists.
                        if (!yearBudgetCtrlMap.isEmpty() && yearBudgetCtrlMap.get(budgetId) != null) {
                            DynamicObject yBudgetControl = yearBudgetCtrlMap.get(budgetId);
                            budgetUsedAmt = yBudgetControl.getBigDecimal("usageamt");
                            preUseAmt = yBudgetControl.getBigDecimal("preoccupyusageamt");
                        }
                    } else {
                        // 总体预算、年度累计预算模式使用总体预算控制清单中的数据
                        budgetUsedAmt = tBudgetControl.getBigDecimal("usageamt");
                        preUseAmt = tBudgetControl.getBigDecimal("preoccupyusageamt");
                    }
                    // The row currency comes from the total control record only; rows without one
                    // keep their existing currency.
                    budgetEntry.set("budgetcurrency", tBudgetControl.getDynamicObject("currency"));

                    // The rates are taken from the total record only in the non-annual modes;
                    // under annual control they are filled from the year record below.
                    if (!ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType)) {
                        remindRate = tBudgetControl.getBigDecimal("remindrate");
                        controlRate = tBudgetControl.getBigDecimal("controlrate");
                    }
                }
                // These are written even when no total record was found, which resets the row to
                // zero.
                budgetEntry.set("budgetsumamount", totalBudgetItemAmt);
                budgetEntry.set("sumbudamt", sumBudAmt);
                budgetEntry.set("preoccupyamt", preOccupyAmt);
                //已占用金额 = 已占用金额 + 预占用金额
                budgetEntry.set("occupyamt", budgetOccupyAmt.add(preOccupyAmt));
                // The used amount includes pre-occupied usage. Example: usageamt 300 and
                // preoccupyusageamt 20 give 320.
                budgetEntry.set("budgetusedamt", budgetUsedAmt.add(preUseAmt));

                // 获取项目预算引用
                boolean exists = QueryServiceHelper.exists("pmas_projectbudget", budgetId);
                // The reference is set only when the budget still exists, so a row pointing at a
                // removed budget keeps its old reference value.
                if (exists) {
                    budgetEntry.set("projectbudget_id", budgetId);
                }

                // 若非选择年度控制，从总体预算控制清单获取预警限额占比、控制限额占比
                if (!ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType)) {
                    // In non-annual modes this writes the total-record rates; the same values are
                    // written again further down, because remindRate and controlRate are not
                    // changed in between.
                    budgetEntry.set("remindrate", remindRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
                    budgetEntry.set("controlrate", controlRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
                }

                // Remaining amount = total budget minus occupied minus pre-occupied. Example: 1000
                // − (300 + 100) = 600, giving remainrate 0.6. The rate is left unset when the
                // total budget is zero.
                BigDecimal occupyAmt = budgetOccupyAmt.add(preOccupyAmt);
                // 可用余额
                budgetEntry.set("remainamt", totalBudgetItemAmt.subtract(occupyAmt));
                // 占用余额比例
                BigDecimal remainAmt = totalBudgetItemAmt.subtract(occupyAmt);
                if (totalBudgetItemAmt.compareTo(BigDecimal.ZERO) != 0) {
                    budgetEntry.set("remainrate", remainAmt.divide(totalBudgetItemAmt, 10, RoundingMode.HALF_UP));
                }

                // 处理年度预算控制清单数据
                BigDecimal budgetAmount = BigDecimal.ZERO;
                // The annual budget amount comes only from the year record of the current year and
                // is zero without one.
                if (!yearBudgetCtrlMap.isEmpty() && yearBudgetCtrlMap.get(budgetId) != null) {
                    DynamicObject yBudgetControl = yearBudgetCtrlMap.get(budgetId);
                    budgetAmount = yBudgetControl.getBigDecimal("budgetamt");
                    // 使用控制清单：选择年度控制，从年度预算控制清单获取预警限额占比、控制限额占比
                    if (ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType)) {
                        remindRate = yBudgetControl.getBigDecimal("remindrate");
                        controlRate = yBudgetControl.getBigDecimal("controlrate");
                    }
                }
                budgetEntry.set("budgetamount", budgetAmount);
                // Final rate write for every mode. Under annual control with no year record both
                // rates end as zero.
                budgetEntry.set("remindrate", remindRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
                budgetEntry.set("controlrate", controlRate.divide(oneHundred, 10, RoundingMode.HALF_UP));


                // Looked up by budget pk in the map filled by getPaidApplicationAmtByPro; a budget
                // with no bills shows zero.
                BigDecimal paidApplicationAmt = BigDecimal.ZERO;
                if (!paidApplicationAmtByPro.isEmpty() && paidApplicationAmtByPro.get(budgetId) != null) {
                    paidApplicationAmt = paidApplicationAmtByPro.get(budgetId);
                }
                budgetEntry.set("performamt", paidApplicationAmt);

                BigDecimal actualPaidAmt = BigDecimal.ZERO;
                if (!actualPaidAmtByPro.isEmpty() && actualPaidAmtByPro.get(budgetId) != null) {
                    actualPaidAmt = actualPaidAmtByPro.get(budgetId);
                }
                budgetEntry.set("actualpayamount", actualPaidAmt);


                // The remaining usable amount depends on the control type: overall uses the total
                // budget, cumulative annual uses sumbudamt, and annual uses the year budgetAmount.
                // Example (overall): 1000 − 320 = 680 and rate 0.68. The switch compares the raw
                // strings, so any other value leaves useremainamt and useremainrate untouched.
                BigDecimal useAmt = budgetUsedAmt.add(preUseAmt);
                // 使用余额
                switch (budgetControlType) {
                    // 总体预算：总体预算控制清单的预算总金额-预算使用金额
                    case "CTRL_OVERALLBUDGET":
                        BigDecimal amt = totalBudgetItemAmt.subtract(useAmt);
                        budgetEntry.set("useremainamt", amt);
                        if (totalBudgetItemAmt.compareTo(BigDecimal.ZERO) != 0) {
                            budgetEntry.set("useremainrate", amt.divide(totalBudgetItemAmt, 10, RoundingMode.HALF_UP));
                        }
                        break;
                    case "CTRL_SUMYEARBUDGET":
                        // 年度累计预算：总体预算控制清单的年度累计预算金额-预算使用金额
                        amt = sumBudAmt.subtract(useAmt);
                        budgetEntry.set("useremainamt", amt);
                        if (sumBudAmt.compareTo(BigDecimal.ZERO) != 0) {
                            budgetEntry.set("useremainrate", amt.divide(sumBudAmt, 10, RoundingMode.HALF_UP));
                        }
                        break;
                    case "CTRL_YEARBUDGET":
                        // 年度控制：年度预算控制清单的预算总金额-预算使用金额
                        amt = budgetAmount.subtract(useAmt);
                        budgetEntry.set("useremainamt", amt);
                        if (budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
                            budgetEntry.set("useremainrate", amt.divide(budgetAmount, 10, RoundingMode.HALF_UP));
                        }
                        break;
                }

            }
        }
    }
    /**
     * 获取总体预算控制清单表中数据
     * @param budgetIds 所有项目预算id
     * @param project 项目
     * @return
     */
    private static Map<Object, DynamicObject> getTotalBudgetCtrlInfo(Set<Long> budgetIds, DynamicObject project) {
        // 从总体预算控制表获取取预警限额占比、控制限额占比
        Map<Object, DynamicObject> totalBudgetCtrlMap = new HashMap<>();
        // When budgetIds is null or empty the detail query is skipped and only the project-level
        // record is loaded; fillFirstEntryByNoBudget depends on this by passing null.
        if (budgetIds != null && budgetIds.size() > 0) {
            String selectProperties = String.join(",",
                    "budget", "budgetamt", "sumbudamt", "occupyamt", "preoccupyamt",
                    "preoccupyusageamt", "usageamt", "remindamt", "controlamt", "remindrate", "controlrate", "currency");
            // Only details of the OUT budget type for this project and these budgets are read.
            QFilter qFilter = new QFilter("budget", "in", budgetIds);
            qFilter.and("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue())
                    .and("project", "=", project.getPkValue());

            boolean exists = QueryServiceHelper.exists("pmas_tbudgetctrldetail", new QFilter[]{qFilter});
            if (exists) {
                DynamicObject[] tBudgetControls = BusinessDataServiceHelper.load("pmas_tbudgetctrldetail", selectProperties,
                        new QFilter[]{qFilter});
                // If several details point at the same budget, the last one loaded replaces the
                // earlier ones in the map.
                for (DynamicObject tBudgetControl : tBudgetControls) {
                    DynamicObject budget = tBudgetControl.getDynamicObject("budget");
                    if (budget != null) {
                        totalBudgetCtrlMap.put(budget.getPkValue(), tBudgetControl);
                    }
                }
            }
        }

        // The project-level record uses fields with a "t" prefix (tproject, tbudgettype,
        // tremindrate, ...), and it is stored in the same map under the project pk, where callers
        // look it up for the total row.
        QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        boolean exists = QueryServiceHelper.exists("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        if (exists) {
            DynamicObject tBudgetControl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
            if (tBudgetControl != null) {
                totalBudgetCtrlMap.put(project.getPkValue(), tBudgetControl);
            }
        }
        return totalBudgetCtrlMap;
    }

    /**
     * 查询出年度预算控制清单数据
     * @param budgetIds
     * @param project
     * @return
     */
    private static Map<Object, DynamicObject> getYearBudgetCtrlInfo(Set<Long> budgetIds, DynamicObject project) {
        // 从年度预算控制表获取取预警限额占比、控制限额占比
        Map<Object, DynamicObject> yearBudgetCtrlMap = new HashMap<>();
        // The year is taken from the default-time-zone Calendar at call time, and both year
        // queries compare it with YEAR() of the stored year field.
        Calendar calendar = Calendar.getInstance();
        // 获取年份
        int year = calendar.get(Calendar.YEAR);
        if (budgetIds != null && budgetIds.size() > 0) {
            String selectProperties = String.join(",", "budget", "budgetamt", "remindamt", "controlamt", "remindrate",
                    "controlrate", "currency", "usageamt", "preoccupyusageamt");
            QFilter qFilter = new QFilter("budget", "in", budgetIds);
            qFilter.and("YEAR(year)", "=", year);
            qFilter.and("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            qFilter.and("project", "=", project.getPkValue());
            // Unlike the total list, no exists query comes first; an empty result simply leaves
            // the map without details.
            DynamicObject[] yBudgetControls = BusinessDataServiceHelper.load("pmas_ybudgetctrldetail", selectProperties,
                    new QFilter[]{qFilter});
            for (DynamicObject yBudgetControl : yBudgetControls) {
                DynamicObject budget = yBudgetControl.getDynamicObject("budget");
                if (budget != null) {
                    yearBudgetCtrlMap.put(budget.getPkValue(), yBudgetControl);
                }
            }
        }

        // The project-level year record uses "y"-prefixed fields and, like the total record, is
        // stored under the project pk.
        QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("YEAR(yyear)", "=", year);
        qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        boolean exists = QueryServiceHelper.exists("pmas_ybudgetctrl", new QFilter[]{qFilter});
        if (exists) {
            DynamicObject yBudgetControl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
            if (yBudgetControl != null) {
                yearBudgetCtrlMap.put(project.getPkValue(), yBudgetControl);
            }
        }
        return yearBudgetCtrlMap;
    }

    /**
     * 获取项目下的用户请款单、付款申请单、科目成本分摊单
     * @param project 当前查看项目总预算的项目
     * @param paidApplicationAmtMap 请款累计预算占用金额（含在途）
     * @param actualPaidAmtMap 实付累计预算占用金额
     */
    private static void getPaidApplicationAmtByPro(DynamicObject project, Map<Object, BigDecimal> paidApplicationAmtMap,
                                                   Map<Object, BigDecimal> actualPaidAmtMap) {
        // Fills two caller-owned maps keyed by budget pk and project pk: request amounts
        // (paidApplicationAmtMap) and actual paid amounts (actualPaidAmtMap). User payment applies
        // must come first, because their project totals are stored with put, while payment
        // applications and cost splits add to the existing value. Nothing is done for a null
        // project.
        if (project != null) {
            // 用户请款单
            String selectProperties = String.join(",", "sumamount", "entryentity", "contpro",
                    "payapplysplitentry", "bugdetitem", "cursplitamt", "prepaysplit", "curspiltpayamount");
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            // The filter matches checked bills that have at least one contract row naming this
            // project through contpro.
            QFilter proFilter = new QFilter(String.join(".",
                    "entryentity", "contpro"), "=", project.getPkValue());
            boolean exists = QueryServiceHelper.exists("pmct_paymentapply", new QFilter[]{statusFilter, proFilter});
            if (exists) {
                DynamicObject[] paymentApplyBills = BusinessDataServiceHelper.load("pmct_paymentapply",
                        selectProperties,new QFilter[]{statusFilter, proFilter});
                if (paymentApplyBills.length != 0) {
                    BigDecimal sumRegisterAmt = BigDecimal.ZERO;
                    for (DynamicObject paymentApplyBill : paymentApplyBills) {
                        // 合同付款信息
                        DynamicObjectCollection conPayEntry = paymentApplyBill.getDynamicObjectCollection("entryentity");
                        if (!conPayEntry.isEmpty()) {
                            for (DynamicObject conPay : conPayEntry) {
                                // 预算分摊明细（是否预付分摊，分摊金额）
                                DynamicObjectCollection splitEntry = conPay.getDynamicObjectCollection("payapplysplitentry");
                                if (splitEntry.isEmpty()) {continue;}
                                for (DynamicObject split : splitEntry) {
                                    // 获取预算项目
                                    DynamicObject budget = split.getDynamicObject("bugdetitem");
                                    if (budget == null) {continue;}
                                    // Every split with a budget item adds its curspiltpayamount to
                                    // the actual paid total, prepaid splits included, because the
                                    // prepaid check comes after this step.
                                    if (actualPaidAmtMap.containsKey(budget.getPkValue())) {
                                        actualPaidAmtMap.put(budget.getPkValue(), actualPaidAmtMap.get(budget.getPkValue())
                                                .add(split.getBigDecimal("curspiltpayamount")));
                                    } else {
                                        actualPaidAmtMap.put(budget.getPkValue(), split.getBigDecimal("curspiltpayamount"));
                                    }
                                    // The project-level actual paid total is the sum of split
                                    // payment amounts, not of the header sumamount.
                                    sumRegisterAmt = sumRegisterAmt.add(split.getBigDecimal("curspiltpayamount"));
                                    // Prepaid splits are excluded only from the request amount;
                                    // they have already been counted as paid above.
                                    boolean prePaySplit = split.getBoolean("prepaysplit");
                                    // 预付分摊不计入请款金额，跳过该行数据
                                    if (prePaySplit) {continue;}
                                    // 用户请款单分摊金额
                                    BigDecimal splitAmt = split.getBigDecimal("cursplitamt");
                                    Object budgetId = budget.getPkValue();
                                    // 同一笔预算在分录中会出现多个
                                    BigDecimal sumSplitAmt = paidApplicationAmtMap.get(budgetId);
                                    if (sumSplitAmt == null) {
                                        sumSplitAmt = splitAmt;
                                    } else {
                                        sumSplitAmt = sumSplitAmt.add(splitAmt);
                                    }
                                    paidApplicationAmtMap.put(budgetId, sumSplitAmt);
                                }
                            }
                        }
                    }

                    // 用户请款单中的总金额，作为项目总预算下的合同支付的金额
                    BigDecimal totalApplyAmt = Arrays.stream(paymentApplyBills).map(applyBill ->
                            applyBill.getBigDecimal("sumamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // The project-level request total is the sum of header sumamount. Because this
                    // is a put, the maps are expected to start without a project entry, as they do
                    // for every caller in this class.
                    paidApplicationAmtMap.put(project.getPkValue(), totalApplyAmt);
                    // Stored only when user payment apply bills exist; otherwise later sources
                    // create this entry.
                    actualPaidAmtMap.put(project.getPkValue(), sumRegisterAmt);
                }
            }

            // 付款申请单
            selectProperties = String.join(",", "curpaytotal", "splitentry", "bugdetitem", "cursplitamt");
            statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            // Payment application bills are matched on their header project, unlike user payment
            // applies, which are matched through entry rows.
            exists = QueryServiceHelper.exists("pmct_applymentpay", new QFilter[]{statusFilter, proFilter});
            if (exists) {
                DynamicObject[] paymentApplyBills = BusinessDataServiceHelper.load("pmct_applymentpay",
                        selectProperties,new QFilter[]{statusFilter, proFilter});
                if (paymentApplyBills.length != 0) {
                    // The header curpaytotal totals are added to the project request total.
                    // Example: 500 from user payment applies plus 300 here stores 800. Actual paid
                    // amounts are not changed by this source.
                    BigDecimal totalApplyAmt = Arrays.stream(paymentApplyBills).map(applyBill ->
                            applyBill.getBigDecimal("curpaytotal")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    BigDecimal proApplyAmt = paidApplicationAmtMap.get(project.getPkValue());
                    if (proApplyAmt == null) {
                        proApplyAmt = totalApplyAmt;
                    } else {
                        proApplyAmt = proApplyAmt.add(totalApplyAmt);
                    }
                    paidApplicationAmtMap.put(project.getPkValue(), proApplyAmt);

                    // Split cursplitamt values are added per budget item; repeated budget items
                    // across rows and bills are summed.
                    for (DynamicObject paymentApplyBill : paymentApplyBills) {
                        DynamicObjectCollection splitEntry = paymentApplyBill.getDynamicObjectCollection("splitentry");
                        if (!splitEntry.isEmpty()) {
                            for (DynamicObject split : splitEntry) {
                                DynamicObject budget = split.getDynamicObject("bugdetitem");
                                if (budget == null) {continue;}
                                // 付款申请单分摊金额
                                BigDecimal splitAmt = split.getBigDecimal("cursplitamt");
                                Object budgetId = budget.getPkValue();
                                // 同一笔预算在分录中会出现多个
                                BigDecimal sumSplitAmt = paidApplicationAmtMap.get(budgetId);
                                if (sumSplitAmt == null) {
                                    sumSplitAmt = splitAmt;
                                } else {
                                    sumSplitAmt = sumSplitAmt.add(splitAmt);
                                }
                                paidApplicationAmtMap.put(budgetId, sumSplitAmt);
                            }
                        }
                    }
                }
            }
            // 添加科目成本分摊单
            getProCostSplit(project, paidApplicationAmtMap, actualPaidAmtMap);
        }
    }

    /**
     * 添加科目成本分摊单中的数据
     * @param project
     * @param paidApplicationAmtMap
     * @param actualPaidAmtMap
     */
    private static void getProCostSplit(DynamicObject project, Map<Object, BigDecimal> paidApplicationAmtMap,
                                        Map<Object, BigDecimal> actualPaidAmtMap) {
        // Cost split bills count as both requested and paid: header totalcostamt is added to the
        // project entry of both maps, and each split's costamt is added to the budget item entry
        // of both.
        if (project != null) {
            // 科目成本分摊单
            String selectProperties = String.join(",", "totalcostamt", "procostsplitentry", "budgetitem", "costamt");
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            boolean exists = QueryServiceHelper.exists("pmco_procostsplit", new QFilter[]{statusFilter, proFilter});
            if (!exists) {return;}
            DynamicObject[] proCostSplitBills = BusinessDataServiceHelper.load("pmco_procostsplit",
                    selectProperties,new QFilter[]{statusFilter, proFilter});
            if (proCostSplitBills.length != 0) {
                // 科目成本分摊单中的总金额，作为项目总预算下的合同支付的金额
                BigDecimal totalProCostSplitAmt = Arrays.stream(proCostSplitBills).map(costSplitBill ->
                        costSplitBill.getBigDecimal("totalcostamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                // Example: a project request total of 800 plus cost splits of 200 stores 1000; the
                // actual paid total grows by the same 200.
                BigDecimal payAppTotalAmt = paidApplicationAmtMap.get(project.getPkValue());
                if (payAppTotalAmt == null) {
                    payAppTotalAmt = totalProCostSplitAmt;
                } else {
                    payAppTotalAmt = payAppTotalAmt.add(totalProCostSplitAmt);
                }
                paidApplicationAmtMap.put(project.getPkValue(), payAppTotalAmt);

                BigDecimal actualPaidTotalAmt = actualPaidAmtMap.get(project.getPkValue());
                if (actualPaidTotalAmt == null) {
                    actualPaidTotalAmt = totalProCostSplitAmt;
                } else {
                    actualPaidTotalAmt = actualPaidTotalAmt.add(totalProCostSplitAmt);
                }
                actualPaidAmtMap.put(project.getPkValue(), actualPaidTotalAmt);

                for (DynamicObject proCostSplitBill : proCostSplitBills) {
                    DynamicObjectCollection splitEntry = proCostSplitBill.getDynamicObjectCollection("procostsplitentry");
                    if (!splitEntry.isEmpty()) {
                        for (DynamicObject split : splitEntry) {
                            DynamicObject budget = split.getDynamicObject("budgetitem");
                            // Rows without a budget item add only to the header-based project
                            // totals.
                            if (budget == null) {continue;}
                            // 科目成本分摊单分摊金额
                            BigDecimal splitAmt = split.getBigDecimal("costamt");
                            Object budgetId = budget.getPkValue();
                            // 同一笔预算在分录中会出现多个
                            BigDecimal sumSplitAmt = paidApplicationAmtMap.get(budgetId);
                            if (sumSplitAmt == null) {
                                sumSplitAmt = splitAmt;
                            } else {
                                sumSplitAmt = sumSplitAmt.add(splitAmt);
                            }
                            paidApplicationAmtMap.put(budgetId, sumSplitAmt);

                            sumSplitAmt = actualPaidAmtMap.get(budgetId);
                            if (sumSplitAmt == null) {
                                sumSplitAmt = splitAmt;
                            } else {
                                sumSplitAmt = sumSplitAmt.add(splitAmt);
                            }
                            actualPaidAmtMap.put(budgetId, sumSplitAmt);
                        }
                    }
                }
            }
        }
    }

    /**
     * 不选择预算时填充第一行的数据
     * @param budgetEntryEntity
     * @param project
     * @param budgetControlType
     * @param isNew
     */
    public static void fillFirstEntryByNoBudget(DynamicObjectCollection budgetEntryEntity, DynamicObject project,
                                                String budgetControlType, Boolean isNew) {
        // Expects budgetEntryEntity to hold the total row at index 0; a null project leaves the
        // rows unchanged.
        if (project == null) {
            return;
        }
        // 总体预算金额、年度预算金额、合同累计已占用预算金额、合同支付请款（含在途）、实付金额
        // 预算使用金额、占用控制余额、占用控制余额占比、使用控制余额、使用控制余额占比、成本确认累计金额
        DynamicObject budgetEntry = budgetEntryEntity.get(0);

        // With isNew the amounts come from the project-level total and year control records.
        // Without it only the request, paid and cost amounts below are filled.
        if (isNew) {
            // 获取总体预算控制清单、年度预算控制清单数据
            Map<Object, DynamicObject> totalBudgetCtrlMap = getTotalBudgetCtrlInfo(null,project);
            Map<Object, DynamicObject> yearBudgetCtrlMap = getYearBudgetCtrlInfo(null, project);
            // 获取总体预算控制清单数据
            DynamicObject tBudgetControl = totalBudgetCtrlMap.get(project.getPkValue());
            if (tBudgetControl != null) {
                // The project-level record keeps its values in "t"-prefixed fields (tbudgetamt,
                // tsumbudamt, ...).
                BigDecimal tBudgetAmt = tBudgetControl.getBigDecimal("tbudgetamt");
                // 总体预算金额
                budgetEntry.set("budgetsumamount", tBudgetAmt);

                BigDecimal sumAmt = tBudgetControl.getBigDecimal("tsumbudamt");

                // 年度累计预算金额
                budgetEntry.set("sumbudamt", sumAmt);
                // 预占用金额
                budgetEntry.set("preoccupyamt", tBudgetControl.getBigDecimal("tpreoccupyamt"));
                // 已占用金额 = 已占用金额 + 预占用金额
                BigDecimal tOccupyAmt = tBudgetControl.getBigDecimal("toccupyamt");
                BigDecimal tPreOccupyAmt = tBudgetControl.getBigDecimal("tpreoccupyamt");
                // As on item rows, the occupied amount shown includes the pre-occupied amount.
                BigDecimal occupyAmt = tOccupyAmt.add(tPreOccupyAmt);
                budgetEntry.set("occupyamt", occupyAmt);
                // 币种
                budgetEntry.set("budgetcurrency", tBudgetControl.getDynamicObject("tcurrency"));
                // 非年度控制时，从总体预算控制清单获取提醒/控制占比
                if (!ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType)) {
                    // This divide keeps the scale of the stored rate rather than using scale 10: a
                    // rate stored as 80.00 becomes 0.80, and one with scale 0 is rounded to a
                    // whole number.
                    BigDecimal divisor = new BigDecimal("100");
                    budgetEntry.set("remindrate", tBudgetControl.getBigDecimal("tremindrate").divide(divisor, RoundingMode.HALF_UP));
                    budgetEntry.set("controlrate", tBudgetControl.getBigDecimal("tcontrolrate").divide(divisor, RoundingMode.HALF_UP));
                }

                // 可用余额=总体预算金额-已占用金额
                BigDecimal remainAmt = tBudgetAmt.subtract(occupyAmt);
                // Remaining amount = tbudgetamt − occupied. Example: 5000 − 1200 = 3800 and
                // remainrate 0.76; the rate is left unset when tbudgetamt is zero.
                budgetEntry.set("remainamt", remainAmt);
                // 占用余额比例 = 可用余额 / 总体预算金额
                if (tBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                    budgetEntry.set("remainrate", remainAmt.divide(tBudgetAmt, 10, RoundingMode.HALF_UP));
                }
                // 使用金额
                BigDecimal tUseAmt = tBudgetControl.getBigDecimal("tusageamt");
                BigDecimal tPreUseAmt = tBudgetControl.getBigDecimal("tpreoccupyusageamt");
                // Used amount = usage + pre-occupied usage. It is written here only in the overall
                // and cumulative annual modes; annual mode takes it from the year record below.
                BigDecimal useAmt = tUseAmt.add(tPreUseAmt);
                // 预算使用金额
                if (ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(budgetControlType) ||
                    ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(budgetControlType)) {
                    budgetEntry.set("budgetusedamt", useAmt);
                }

                // 使用余额
                // 总体预算：总体预算金额-预算使用金额
                if (ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(budgetControlType)) {
                    BigDecimal overRemainAmt = tBudgetAmt.subtract(useAmt);
                    budgetEntry.set("useremainamt", overRemainAmt);
                    if (tBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                        budgetEntry.set("useremainrate", overRemainAmt.divide(tBudgetAmt, 10, RoundingMode.HALF_UP));
                    }
                }
                // 年度累计预算：年度累计预算金额-预算使用金额
                if (ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(budgetControlType)) {
                    // For cumulative annual mode the remaining amount and its rate are measured
                    // from tsumbudamt, as mergeNewBudgetEntryDataToRow does for the same row.
                    BigDecimal sumRemainAmt = sumAmt.subtract(useAmt);
                    budgetEntry.set("useremainamt", sumRemainAmt);
                    if (sumAmt.compareTo(BigDecimal.ZERO) != 0) {
                        budgetEntry.set("useremainrate", sumRemainAmt.divide(sumAmt, 10, RoundingMode.HALF_UP));
                    }
                }
            }

            // 获取年度预算控制清单数据
            DynamicObject yearBudgetCtrl = yearBudgetCtrlMap.get(project.getPkValue());
            // The year budget amount is set whenever a current-year record exists, whatever the
            // control type.
            if (yearBudgetCtrl != null) {
                // 年度预算金额
                budgetEntry.set("budgetamount", yearBudgetCtrl.getBigDecimal("ybudgetamt"));

                // 年度预算控制，预警限额、控制限额从年度预算控制清单中获取
                if (ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType)) {
                    // Under annual control the rates come from the year record, which stores
                    // percentages like the total record, so they are divided by 100 as well.
                    budgetEntry.set("remindrate", yearBudgetCtrl.getBigDecimal("yremindrate").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                    budgetEntry.set("controlrate", yearBudgetCtrl.getBigDecimal("ycontrolrate").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));

                    // 年度预算金额
                    BigDecimal budgetAmt = yearBudgetCtrl.getBigDecimal("ybudgetamt");
                    budgetEntry.set("budgetamount", budgetAmt);
                    // 预算使用金额
                    BigDecimal preOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                    BigDecimal usageAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
                    // Example: ypreoccupyusageamt 50 and yusageamt 450 give 500; with ybudgetamt
                    // 2000 the remaining amount is 1500 and the rate 0.75.
                    BigDecimal useAmt = preOccupyUsageAmt.add(usageAmt);
                    budgetEntry.set("budgetusedamt", useAmt);
                    // 使用余额
                    BigDecimal remainAmt = budgetAmt.subtract(useAmt);
                    budgetEntry.set("useremainamt",remainAmt);
                    if (budgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                        budgetEntry.set("useremainrate", remainAmt.divide(budgetAmt, 10, RoundingMode.HALF_UP));
                    }
                }
            }
        }

        // 已合同支付请款（含在途）、实付金额
        Map<Object, BigDecimal> paidApplicationAmtByPro = new HashMap<>(16);
        Map<Object, BigDecimal> actualPaidAmtByPro = new HashMap<>(16);
        // Runs whatever isNew is. Only the project-pk entries of these maps are used for the total
        // row.
        getPaidApplicationAmtByPro(project, paidApplicationAmtByPro, actualPaidAmtByPro);

        // 成本确认金额：以科目成本-合同成本分摊、科目成本-合同费用摊销单据中的成本金额为依据
        Map<Object, BigDecimal> budgetCostAmtMap = getBudgetCostAmtByPro(project);

        // 设置值：根据项目id
        BigDecimal paidApplicationAmt = paidApplicationAmtByPro.get(project.getPkValue());
        // Fields are set only when a total exists, so a project with no bills keeps whatever the
        // row already held.
        if (paidApplicationAmt != null) {
            budgetEntry.set("performamt", paidApplicationAmt);
        }
        BigDecimal actualPaidAmt = actualPaidAmtByPro.get(project.getPkValue());
        if (actualPaidAmt != null) {
            budgetEntry.set("actualpayamount", actualPaidAmt);
        }
        // The cost amount is the project-pk entry, which is the unconverted sum of header
        // costamount from both cost bill types.
        BigDecimal budgetCostAmt = budgetCostAmtMap.get(project.getPkValue());
        if (budgetCostAmt != null) {
            budgetEntry.set("costamt", budgetCostAmt);
        }
    }

    /**
     * 计算父级节点项目预算分录数据
     * @param parentIdSet
     * @param budgetEntryEntity
     */
    public static void buildParentBudgetEntry(Set<Long> parentIdSet, DynamicObjectCollection budgetEntryEntity) {
        // 缓存：按父节点id累计子节点的各字段值
        // Five caches, each mapping a parent id to the running sum of its direct children's values
        // for one column.
        Map<Long, BigDecimal> occupyAmtMap = new HashMap<>();
        Map<Long, BigDecimal> performAmtMap = new HashMap<>();
        Map<Long, BigDecimal> actualPaidAmtMap = new HashMap<>();
        Map<Long, BigDecimal> budgetUseAmtMap = new HashMap<>();
        Map<Long, BigDecimal> costAmtMap = new HashMap<>();

        int size = budgetEntryEntity.size();

        // 从最后一个分录往前遍历，子节点的值先累计到父节点的缓存中，遍历到父节点时取缓存中的值
        for (int i = size -1; i >= 0; i--) {
            // The backward walk needs every child to come after its parent in the collection. Then
            // all of a parent's children have been cached by the time the parent is reached.
            // Example: P (id 10), A (pid 10, occupyamt 100), B (pid 10, occupyamt 50); B caches
            // 50, A makes it 150, and P gets occupyamt 150.
            DynamicObject entry = budgetEntryEntity.get(i);

            // 子节点ID、父节点ID
            long id = entry.getLong("id");
            // Rows without a parent read pid 0; 0 is not in parentIdSet, so nothing is cached for
            // them.
            long parentId = entry.getLong("pid");

            // 当前节点的各字段值
            BigDecimal occupyAmt = entry.getBigDecimal("occupyamt");
            BigDecimal performAmt = entry.getBigDecimal("performamt");
            BigDecimal actualPaidAmt = entry.getBigDecimal("actualpayamount");
            BigDecimal budgetUseAmt = entry.getBigDecimal("budgetusedamt");
            BigDecimal costAmt = entry.getBigDecimal("costamt");

            // 当前节点在缓存中的各字段值
            BigDecimal parentOccupyAmt = occupyAmtMap.get(id);
            BigDecimal parentPerformAmt = performAmtMap.get(id);
            BigDecimal parentActualPaidAmt = actualPaidAmtMap.get(id);
            BigDecimal parentBudgetUseAmt = budgetUseAmtMap.get(id);
            BigDecimal parentCostAmt = costAmtMap.get(id);

            //父级节点
            if (parentIdSet.contains(id)) {
                // A parent's value is replaced only when some child added to it. Reassigning the
                // local variable lets the rolled-up sum, not the parent's own stored value, flow
                // on to the grandparent.
                if (parentOccupyAmt != null) {
                    entry.set("occupyamt", parentOccupyAmt);
                    // 可用余额
                    BigDecimal totalBudgetAmt = entry.getBigDecimal("budgetsumamount");
                    // The remaining amount is recomputed from budgetsumamount (total budget), and
                    // its rate is left as before when that amount is zero.
                    entry.set("remainamt", totalBudgetAmt.subtract(parentOccupyAmt));
                    // 占用余额比例 = 可用余额 / 预算总金额
                    BigDecimal remainAmt = totalBudgetAmt.subtract(parentOccupyAmt);
                    if (totalBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                        entry.set("remainrate", remainAmt.divide(totalBudgetAmt, 10, RoundingMode.HALF_UP));
                    }
                    occupyAmt = parentOccupyAmt;
                }
                if (parentPerformAmt != null) {
                    entry.set("performamt", parentPerformAmt);
                    performAmt = parentPerformAmt;
                }
                if (parentActualPaidAmt != null) {
                    entry.set("actualpayamount", parentActualPaidAmt);
                    actualPaidAmt = parentActualPaidAmt;
                }
                if (parentBudgetUseAmt != null) {
                    entry.set("budgetusedamt", parentBudgetUseAmt);
                    budgetUseAmt = parentBudgetUseAmt;
                }
                if (parentCostAmt != null) {
                    entry.set("costamt", parentCostAmt);
                    costAmt = parentCostAmt;
                }
            }

            // 若父节点在父节点id集合中，放入缓存中
            if (parentIdSet.contains(parentId)) {
                // 已占用金额
                if (occupyAmtMap.get(parentId) == null) {
                    // The first child's value is stored as is, and later siblings add to it. This
                    // happens only when the parent id is in parentIdSet.
                    occupyAmtMap.put(parentId, occupyAmt);
                } else {
                    parentOccupyAmt = occupyAmt.add(occupyAmtMap.get(parentId));
                    occupyAmtMap.put(parentId, parentOccupyAmt);
                }
                // 已合同支付请款（含在途）
                if (performAmtMap.get(parentId) == null) {
                    performAmtMap.put(parentId, performAmt);
                } else {
                    parentPerformAmt = performAmt.add(performAmtMap.get(parentId));
                    performAmtMap.put(parentId, parentPerformAmt);
                }
                // 实付金额
                if (actualPaidAmtMap.get(parentId) == null) {
                    actualPaidAmtMap.put(parentId, actualPaidAmt);
                } else {
                    parentActualPaidAmt = actualPaidAmt.add(actualPaidAmtMap.get(parentId));
                    actualPaidAmtMap.put(parentId, parentActualPaidAmt);
                }
                // 预算使用金额
                if (budgetUseAmtMap.get(parentId) == null) {
                    budgetUseAmtMap.put(parentId, budgetUseAmt);
                } else {
                    parentBudgetUseAmt = budgetUseAmt.add(budgetUseAmtMap.get(parentId));
                    budgetUseAmtMap.put(parentId, parentBudgetUseAmt);
                }
                // 成本确认
                if (costAmtMap.get(parentId) == null) {
                    costAmtMap.put(parentId, costAmt);
                } else {
                    parentCostAmt = costAmt.add(costAmtMap.get(parentId));
                    costAmtMap.put(parentId, parentCostAmt);
                }
            }
        }
    }

    /**
     * 将分录数据合并到表头分录
     * @param budgetEntryEntity 预算分录
     */
    public static void mergeBudgetEntryDataToRow(DynamicObjectCollection budgetEntryEntity) {
        // 通过一级分录明细汇总计算合计行：预算汇总，可用余额，余额比例
        BigDecimal sumBudgetAmt = BigDecimal.ZERO;
        BigDecimal totalOccupyAmt = BigDecimal.ZERO;
        BigDecimal totalPerformAmt = BigDecimal.ZERO;
        BigDecimal totalRemainAmt = BigDecimal.ZERO;
        BigDecimal totalActualPayAmt = BigDecimal.ZERO;
        // 实际已收款
        BigDecimal totalActualIncomeAmt = BigDecimal.ZERO;
        BigDecimal totalRemainActualIncomeAmt = BigDecimal.ZERO;
        // 预算执行
        BigDecimal totalBudgetUsedAmt = BigDecimal.ZERO;
        BigDecimal totalCostAmt = BigDecimal.ZERO;
        // 总体预算
        BigDecimal totalBudgetSumAmt = BigDecimal.ZERO;
        BigDecimal yearBudgetSumAmt = BigDecimal.ZERO;
        // Only top-level rows (pid "0") are summed, and the total row (id "1") is skipped. Child
        // values already sit in their top-level parents after buildParentBudgetEntry, so adding
        // every row would count them twice.
        for (DynamicObject rowEntity : budgetEntryEntity) {
            // pid is compared as a string; a row whose pid was never set reads "0" and counts as
            // top-level.
            if (!StringUtils.equals(rowEntity.getString("pid"), "0")) {
                continue;
            }
            if (StringUtils.equals(rowEntity.getString("id"), "1")) {
                continue;
            }
            sumBudgetAmt = sumBudgetAmt.add(rowEntity.getBigDecimal("budgetamount"));
            totalOccupyAmt = totalOccupyAmt.add(rowEntity.getBigDecimal("occupyamt"));
            totalPerformAmt = totalPerformAmt.add(rowEntity.getBigDecimal("performamt"));
            totalRemainAmt = totalRemainAmt.add(rowEntity.getBigDecimal("remainamt"));
            totalActualPayAmt = totalActualPayAmt.add(rowEntity.getBigDecimal("actualpayamount"));
            // 实际已收款
            totalActualIncomeAmt = totalActualIncomeAmt.add(rowEntity.getBigDecimal("incomeamount"));
            totalRemainActualIncomeAmt = totalRemainActualIncomeAmt.add(rowEntity.getBigDecimal("remainincomeamt"));
            // 预算执行
            totalBudgetUsedAmt = totalBudgetUsedAmt.add(rowEntity.getBigDecimal("budgetusedamt"));
            totalCostAmt = totalCostAmt.add(rowEntity.getBigDecimal("costamt"));
            // 总体预算
            totalBudgetSumAmt = totalBudgetSumAmt.add(rowEntity.getBigDecimal("budgetsumamount"));
            yearBudgetSumAmt = yearBudgetSumAmt.add(rowEntity.getBigDecimal("sumbudamt"));
        }
        // Row 0 is taken to be the total row; this method has no empty check, so the collection
        // must not be empty.
        DynamicObject firstEntry = budgetEntryEntity.get(0);
        // 预算汇总
        firstEntry.set("budgetamount", sumBudgetAmt);
        firstEntry.set("occupyamt", totalOccupyAmt);
        firstEntry.set("performamt", totalPerformAmt);
        firstEntry.set("remainamt", totalRemainAmt);
        firstEntry.set("actualpayamount", totalActualPayAmt);
        // 实际已收款
        firstEntry.set("incomeamount", totalActualIncomeAmt);
        firstEntry.set("remainincomeamt", totalRemainActualIncomeAmt);
        // 预算执行
        firstEntry.set("budgetusedamt", totalBudgetUsedAmt);
        firstEntry.set("costamt", totalCostAmt);
        // 总体预算
        firstEntry.set("budgetsumamount", totalBudgetSumAmt);
        firstEntry.set("sumbudamt", yearBudgetSumAmt);
        // 可用余额比例
        BigDecimal remainRate = BigDecimal.ZERO;
        BigDecimal actualInRate = BigDecimal.ZERO;
        // Both rates divide by the summed total budget. Example: remaining 600 over 2000 gives
        // 0.3. When the total is zero both rates are set to zero instead of being left unset.
        if (totalBudgetSumAmt.compareTo(BigDecimal.ZERO) != 0) {
            remainRate = totalRemainAmt.divide(totalBudgetSumAmt, 10, RoundingMode.HALF_UP);
            actualInRate = totalActualIncomeAmt.divide(totalBudgetSumAmt, 10, RoundingMode.HALF_UP);
        }
        firstEntry.set("remainrate", remainRate);
        firstEntry.set("actualinrate", actualInRate);
    }

    /**
     * 将新建的预算分录数据合并到表头分录
     * @param budgetEntryEntity 预算分录
     * @param budgetControlType
     */
    public static void mergeNewBudgetEntryDataToRow(DynamicObjectCollection budgetEntryEntity, String budgetControlType) {
        // Returns at once for an empty collection, since there would be no total row to write
        // into.
        if (budgetEntryEntity.isEmpty()) {
            return;
        }
        // 通过一级分录明细汇总计算合计行：预算汇总，可用余额，余额比例
        BigDecimal sumBudgetAmt = BigDecimal.ZERO;
        BigDecimal totalOccupyAmt = BigDecimal.ZERO;
        BigDecimal totalPerformAmt = BigDecimal.ZERO;
        BigDecimal totalRemainAmt = BigDecimal.ZERO;
        BigDecimal totalActualPayAmt = BigDecimal.ZERO;
        // 实际已收款
        BigDecimal totalActualIncomeAmt = BigDecimal.ZERO;
        BigDecimal totalRemainActualIncomeAmt = BigDecimal.ZERO;
        // 预算执行
        BigDecimal totalBudgetUsedAmt = BigDecimal.ZERO;
        BigDecimal totalCostAmt = BigDecimal.ZERO;
        // 总体预算、年度累计预算
        BigDecimal totalBudgetSumAmt = BigDecimal.ZERO;
        BigDecimal yearBudgetSumAmt = BigDecimal.ZERO;
        // 使用余额
        BigDecimal totalUseRemainAmt = BigDecimal.ZERO;
        // Summing uses the same top-level rule as mergeBudgetEntryDataToRow, and also adds
        // useremainamt.
        for (DynamicObject rowEntity : budgetEntryEntity) {
            if (!StringUtils.equals(rowEntity.getString("pid"), "0")) {
                continue;
            }
            if (StringUtils.equals(rowEntity.getString("id"), "1")) {
                continue;
            }
            sumBudgetAmt = sumBudgetAmt.add(rowEntity.getBigDecimal("budgetamount"));
            totalOccupyAmt = totalOccupyAmt.add(rowEntity.getBigDecimal("occupyamt"));
            totalPerformAmt = totalPerformAmt.add(rowEntity.getBigDecimal("performamt"));
            totalRemainAmt = totalRemainAmt.add(rowEntity.getBigDecimal("remainamt"));
            totalActualPayAmt = totalActualPayAmt.add(rowEntity.getBigDecimal("actualpayamount"));
            // 实际已收款
            totalActualIncomeAmt = totalActualIncomeAmt.add(rowEntity.getBigDecimal("incomeamount"));
            totalRemainActualIncomeAmt = totalRemainActualIncomeAmt.add(rowEntity.getBigDecimal("remainincomeamt"));
            // 预算执行
            totalBudgetUsedAmt = totalBudgetUsedAmt.add(rowEntity.getBigDecimal("budgetusedamt"));
            totalCostAmt = totalCostAmt.add(rowEntity.getBigDecimal("costamt"));
            // 总体预算、年度累计预算
            totalBudgetSumAmt = totalBudgetSumAmt.add(rowEntity.getBigDecimal("budgetsumamount"));
            yearBudgetSumAmt = yearBudgetSumAmt.add(rowEntity.getBigDecimal("sumbudamt"));
            // 使用余额
            totalUseRemainAmt = totalUseRemainAmt.add(rowEntity.getBigDecimal("useremainamt"));
        }
        DynamicObject firstEntry = budgetEntryEntity.get(0);
        // 预算汇总
        firstEntry.set("budgetamount", sumBudgetAmt);
        firstEntry.set("occupyamt", totalOccupyAmt);
        firstEntry.set("performamt", totalPerformAmt);
        firstEntry.set("remainamt", totalRemainAmt);
        firstEntry.set("actualpayamount", totalActualPayAmt);
        // 实际已收款
        firstEntry.set("incomeamount", totalActualIncomeAmt);
        firstEntry.set("remainincomeamt", totalRemainActualIncomeAmt);
        // 预算执行
        firstEntry.set("budgetusedamt", totalBudgetUsedAmt);
        firstEntry.set("costamt", totalCostAmt);
        // 总体预算
        firstEntry.set("budgetsumamount", totalBudgetSumAmt);
        firstEntry.set("sumbudamt", yearBudgetSumAmt);
        // 使用余额
        firstEntry.set("useremainamt", totalUseRemainAmt);
        // 可用余额比例
        BigDecimal remainRate = BigDecimal.ZERO;
        BigDecimal actualInRate = BigDecimal.ZERO;
        if (totalBudgetSumAmt.compareTo(BigDecimal.ZERO) != 0) {
            remainRate = totalRemainAmt.divide(totalBudgetSumAmt, 10, RoundingMode.HALF_UP);
            actualInRate = totalActualIncomeAmt.divide(totalBudgetSumAmt, 10, RoundingMode.HALF_UP);
        }
        firstEntry.set("remainrate", remainRate);
        firstEntry.set("actualinrate", actualInRate);
        // 使用控制余额比例
        switch (budgetControlType) {
            // 总体预算：使用余额 / 总体预算金额
            case "CTRL_OVERALLBUDGET":
                // Example (overall): summed useremainamt 680 over summed total budget 1000 gives
                // 0.68; with a zero total the rate is left as it was.
                if (totalBudgetSumAmt.compareTo(BigDecimal.ZERO) != 0) {
                    firstEntry.set("useremainrate", totalUseRemainAmt.divide(totalBudgetSumAmt, 10, RoundingMode.HALF_UP));
                }
                break;
            case "CTRL_SUMYEARBUDGET":
                // 年度累计预算：使用余额 / 年度累计预算金额
                if (yearBudgetSumAmt.compareTo(BigDecimal.ZERO) != 0) {
                    firstEntry.set("useremainrate", totalUseRemainAmt.divide(yearBudgetSumAmt, 10, RoundingMode.HALF_UP));
                }
                break;
            // Annual control divides by the summed annual budget (budgetamount) of the top-level
            // rows.
            case "CTRL_YEARBUDGET":
                // 年度控制：使用余额 / 年度预算金额
                if (sumBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                    firstEntry.set("useremainrate", totalUseRemainAmt.divide(sumBudgetAmt, 10, RoundingMode.HALF_UP));
                }
                break;
        }
    }

    /**
     * 填充预算占用或预算使用金额的执行记录单据明细
     * @param budgetPk
     * @param projectId
     * @param fieldName
     * @param performBillEntry
     */
    public static void fillOccupyOrUseBill(Long budgetPk, Long projectId,
                                           String fieldName, DynamicObjectCollection performBillEntry) {
        // 根据项目、预算项查询生效的执行记录
        QFilter qFilter = new QFilter("project", "=", projectId);
        // budgetPk 1 is the total row's id, so the budget filter is dropped and records for all
        // budget items of the project are returned.
        if (budgetPk != 1) {
            qFilter.and("probudget", "=", budgetPk);
        }
        qFilter.and("iseffect", "=", true);
        // Field names other than these two add no control type filter, so both occupation and
        // execution records are read.
        if (StringUtils.equals(fieldName, "occupyamt")) {
            // 预算占用
            qFilter.and("controltype", "=", BudgetControlTypeEnum.TAKEOPERATION);
        } else if (StringUtils.equals(fieldName, "budgetusedamt")) {
            // 预算使用
            qFilter.and("controltype", "=", BudgetControlTypeEnum.EXECOPERATION);
        }
        // Only records whose action is execute or take are loaded, which keeps the classification
        // below to two kinds.
        qFilter.and("opaction", "in", new String[]{BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                BillFieldTypeEnum.TAKE_OPERATION.getNumber()});
        String fields = String.join(",", "bizbillmark", "bizbillname", "billno", "billname",
                "billid", "currency", "oricurrency", "oriamount", "amount", "bizuser", "optime", "opaction");
        DynamicObject[] exeRecords = BusinessDataServiceHelper.load("pmas_budgetexerecord", fields,
                new QFilter[]{qFilter});
        if (exeRecords.length == 0) {
            return;
        }
        // 只有占用动作的单据计入占用记录；占用和执行动作同时存在的单据只计入执行记录
        Map<String, List<DynamicObject>> recordMap = new HashMap<>(16);
        // Sorts bills by action. After the set operation below execSet holds bills with exec
        // records, and takeSet holds bills with take records only. Example: A (take), B
        // (take+exec), C (exec) give takeSet {A}, execSet {B, C}.
        Set<String> takeSet = new HashSet<>(16);
        Set<String> execSet = new HashSet<>(16);
        for (DynamicObject record : exeRecords) {
            String billId = record.getString("billid");
            String currentOpAction = record.getString("opaction");
            if (StringUtils.equals(currentOpAction, BillFieldTypeEnum.TAKE_OPERATION.getNumber())) {
                takeSet.add(billId);
            } else {
                execSet.add(billId);
            }
        }
        takeSet.removeAll(execSet);
        for (DynamicObject record : exeRecords) {
            String billId = record.getString("billid");
            String currentOpAction = record.getString("opaction");
            // The two sets do not overlap after the step above. A take-only bill keeps all its
            // records, while a bill with both actions keeps only its exec records.
            if (takeSet.contains(billId) && !execSet.contains(billId)) {
                List<DynamicObject> list = recordMap.get(billId);
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(record);
                } else {
                    list.add(record);
                }
                recordMap.put(billId, list);
            }
            if (execSet.contains(billId) && BillFieldTypeEnum.EXEC_OPERATION.getNumber().equals(currentOpAction)) {
                List<DynamicObject> list = recordMap.get(billId);
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(record);
                } else {
                    list.add(record);
                }
                recordMap.put(billId, list);
            }

        }

        // One record per bill remains: records are sorted newest optime first with null times
        // last, amount and oriamount are summed, and the totals are written onto the newest
        // record. Example: 100 at T1 and 50 at a later T2 give the T2 record with amount 150.
        Map<String, DynamicObject> finalRecordMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : recordMap.entrySet()) {
            List<DynamicObject> records = entry.getValue();
            // 根据字段optime 排序，最新的在第一个索引位置，不为空时根据降序，否则空值放后面
            List<DynamicObject> sorted = records.stream()
                    .sorted(Comparator.comparing(record -> record.getDate("optime"), Comparator.nullsLast(Comparator.reverseOrder())))
                    .collect(Collectors.toList());
            BigDecimal amount = sorted.stream().map(record -> record.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal oriAmount = sorted.stream().map(record -> record.getBigDecimal("oriamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject latestRecord = sorted.get(0);
            latestRecord.set("amount", amount);
            latestRecord.set("oriamount", oriAmount);
            finalRecordMap.put(entry.getKey(), latestRecord);
        }
        // Values come from a HashMap, so the detail rows follow no set order.
        exeRecords = finalRecordMap.values().toArray(new DynamicObject[0]);
        // 相关业务单据信息 (数据来源于执行记录单据明细)
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        for (DynamicObject exeRecord : exeRecords) {
            // Each detail row takes bill identity, currencies, amounts, user and time from the one
            // record kept for that bill.
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", exeRecord.getString("billid"));
            entryObj.set("bizbillmark", exeRecord.getString("bizbillmark"));
            entryObj.set("bizbilltype", exeRecord.getString("bizbillname"));
            entryObj.set("bizbillno", exeRecord.getString("billno"));
            entryObj.set("bizbillname", exeRecord.getString("billname"));
            entryObj.set("oricurrency", exeRecord.getDynamicObject("oricurrency"));
            entryObj.set("oriamount", exeRecord.getBigDecimal("oriamount"));
            entryObj.set("currency", exeRecord.getDynamicObject("currency"));
            entryObj.set("amount", exeRecord.getBigDecimal("amount"));
            entryObj.set("bizuser", exeRecord.getDynamicObject("bizuser"));
            entryObj.set("optime", exeRecord.getDate("optime"));
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 累计实付金额单据明细：用户请款单、付款申请单
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillPaymentApply(Long projectId, String budgetPk,
                                           DynamicObjectCollection performBillEntry) {
        // User payment apply bills are matched through entry rows naming the project. budgetPk "1"
        // (the total row) accepts splits of any budget item.
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        // 用户请款单
        String selectProperties = String.join(",", "id", "billname", "billno", "currency", "creator", "auditdate",
                "entryentity", "payapplysplitentry", "bugdetitem", "cursplitamt", "prepaysplit");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter(String.join(".",
                "entryentity", "contpro"), "=", projectId);
        DynamicObject[] paymentApplyBills = BusinessDataServiceHelper.load("pmct_paymentapply",
                selectProperties, new QFilter[]{statusFilter, proFilter});
        for (DynamicObject paymentApplyBill : paymentApplyBills) {
            DynamicObjectCollection entryEntity = paymentApplyBill.getDynamicObjectCollection("entryentity");
            // Bills with no contract rows are skipped; a bill gets a row only if at least one
            // split passes the filters below.
            if (entryEntity.size() == 0) {
                continue;
            }
            // 取符合条件分录
            List<DynamicObject> splitObjList = new ArrayList<>();
            for (DynamicObject conPaidEntry : entryEntity) {
                DynamicObjectCollection splitEntry = conPaidEntry.getDynamicObjectCollection("payapplysplitentry");
                if (splitEntry.size() == 0) {
                    continue;
                }
                // 筛选所有满足条件的非预付分摊数据
                List<DynamicObject> splits;
                // Splits must belong to the budget item, have a non-zero cursplitamt and not be
                // prepaid. All such splits across all contract rows of the bill are kept, not just
                // the first.
                if (Long.parseLong(budgetPk) != 1) {
                    splits = splitEntry.stream().filter(o -> o.getDynamicObject("bugdetitem") != null &&
                            StringUtils.equals(o.getDynamicObject("bugdetitem").getPkValue().toString(), budgetPk))
                            .filter(o -> o.getBigDecimal("cursplitamt").compareTo(BigDecimal.ZERO) != 0)
                            .filter(o -> !o.getBoolean("prepaysplit"))
                            .collect(Collectors.toList());
                } else {
                    splits = splitEntry.stream()
                            .filter(o -> o.getBigDecimal("cursplitamt").compareTo(BigDecimal.ZERO) != 0)
                            .filter(o -> !o.getBoolean("prepaysplit"))
                            .collect(Collectors.toList());
                }
                if (splits.size() > 0) {
                    splitObjList.addAll(splits);
                }
            }
            if (splitObjList.size() == 0) {continue;}

            // 相关业务单据信息 (合同内的相关付款、付款申请数据)
            DynamicObject entryObj = new DynamicObject(dt);
            // bizbillmark is the entity number and bizbilltype its localized display name. Both
            // currency fields take the bill currency because no conversion is done.
            entryObj.set("bizbillid", paymentApplyBill.getPkValue().toString());
            entryObj.set("bizbillmark", paymentApplyBill.getDataEntityType().getName());
            entryObj.set("bizbilltype", paymentApplyBill.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", paymentApplyBill.getString("billno"));
            entryObj.set("bizbillname", paymentApplyBill.getString("billname"));
            entryObj.set("oricurrency", paymentApplyBill.getDynamicObject("currency"));
            entryObj.set("currency", paymentApplyBill.getDynamicObject("currency"));
            entryObj.set("bizuser", paymentApplyBill.getDynamicObject("creator"));
            entryObj.set("optime", paymentApplyBill.getDate("auditdate"));
            // 预算分摊明细的分摊金额之和
            BigDecimal splitAmt = splitObjList.stream()
                    .map(o -> o.getBigDecimal("cursplitamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Original and converted amounts are the same sum. Example: matching splits of 120 and
            // 80 give 200 in both fields.
            entryObj.set("oriamount", splitAmt);
            entryObj.set("amount", splitAmt);
            performBillEntry.add(entryObj);
        }

        // 付款申请单
        selectProperties = String.join(",", "id", "billname", "billno", "currency", "creator", "auditdate",
                "splitentry", "bugdetitem", "cursplitamt");
        statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        proFilter = new QFilter("project", "=", projectId);
        // Payment application bills are matched on the header project. Only the first split per
        // bill that passes the filters is used, so further matching splits in the same bill are
        // not added, and the prepaid flag is not checked.
        paymentApplyBills = BusinessDataServiceHelper.load("pmct_applymentpay",
                selectProperties,new QFilter[]{statusFilter, proFilter});
        for (DynamicObject paymentApplyBill : paymentApplyBills) {
            DynamicObjectCollection splitEntry = paymentApplyBill.getDynamicObjectCollection("splitentry");
            if (splitEntry.size() == 0) {
                continue;
            }
            // 筛选满足条件的第一条分录
            Optional<DynamicObject> first;
            if (Long.parseLong(budgetPk) != 1) {
                first = splitEntry.stream().filter(o -> o.getDynamicObject("bugdetitem") != null &&
                        StringUtils.equals(o.getDynamicObject("bugdetitem").getPkValue().toString(), budgetPk))
                        .filter(o -> o.getBigDecimal("cursplitamt").compareTo(BigDecimal.ZERO) != 0)
                        .findFirst();
            } else {
                first = splitEntry.stream().filter(o -> o.getBigDecimal("cursplitamt").compareTo(BigDecimal.ZERO) != 0)
                        .findFirst();
            }
            if (first.isPresent()) {
                DynamicObject split = first.get();
                // 相关业务单据信息 (合同内的相关付款、付款申请数据)
                DynamicObject entryObj = new DynamicObject(dt);
                entryObj.set("bizbillid", paymentApplyBill.getPkValue().toString());
                entryObj.set("bizbillmark", paymentApplyBill.getDataEntityType().getName());
                entryObj.set("bizbilltype", paymentApplyBill.getDataEntityType().getDisplayName().getLocaleValue());
                entryObj.set("bizbillno", paymentApplyBill.getString("billno"));
                entryObj.set("bizbillname", paymentApplyBill.getString("billname"));
                entryObj.set("oricurrency", paymentApplyBill.getDynamicObject("currency"));
                entryObj.set("currency", paymentApplyBill.getDynamicObject("currency"));
                entryObj.set("bizuser", paymentApplyBill.getDynamicObject("creator"));
                entryObj.set("optime", paymentApplyBill.getDate("auditdate"));
                entryObj.set("oriamount", split.getBigDecimal("cursplitamt"));
                entryObj.set("amount", split.getBigDecimal("cursplitamt"));
                performBillEntry.add(entryObj);
            }
        }
    }

    /**
     * 累计实付金额单据明细、科目成本分摊单
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillProCostSplit(Long projectId, String budgetPk,
                                           DynamicObjectCollection performBillEntry) {
        // 通过分摊数据明细获取科目成本分摊单数据
        List<DynamicObject> proCostSplitBillList = new ArrayList<>(16);
        // Collects cost split bills from two queries: bills whose header project is this project,
        // and bills with enablemultipro whose entry rows name this project.
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        // 科目成本分摊单
        String selectProperties = String.join(",", "id", "billname", "billno", "enablemultipro",
                "currency", "creator", "auditdate", "procostsplitentry", "entryproject", "budgetitem", "costamt");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", projectId);
        DynamicObject[] proCostSplitBills = BusinessDataServiceHelper.load("pmco_procostsplit",
                selectProperties,new QFilter[]{statusFilter, proFilter});
        if (proCostSplitBills.length != 0) {
            proCostSplitBillList.addAll(Arrays.stream(proCostSplitBills).collect(Collectors.toList()));
        }

        // 启用多项目
        QFilter multiProQFilter = new QFilter("enablemultipro", "=", true);
        // The second query finds the multi-project bills whose header names another project, as
        // long as some entry row names this one; those of this project came with the first.
        proFilter = new QFilter("procostsplitentry.entryproject", "=", projectId);
        QFilter otherProFilter = new QFilter("project", "!=", projectId);
        proCostSplitBills = BusinessDataServiceHelper.load("pmco_procostsplit",
                selectProperties,new QFilter[]{statusFilter, multiProQFilter, proFilter, otherProFilter});
        if (proCostSplitBills.length != 0) {
            proCostSplitBillList.addAll(Arrays.stream(proCostSplitBills).collect(Collectors.toList()));
        }
        for (DynamicObject proCostSplitBill : proCostSplitBillList) {
            DynamicObjectCollection costSplitEntry = proCostSplitBill.getDynamicObjectCollection("procostsplitentry");
            if (costSplitEntry.size() == 0) { continue;}
            Optional<DynamicObject> first;
            BigDecimal totalCostAmt;
            // For a specific budget item, rows of that item with a non-zero costamt are summed;
            // first only tells whether any such row exists.
            if (Long.parseLong(budgetPk) != 1) {
                first = costSplitEntry.stream().filter(o -> o.getDynamicObject("budgetitem") != null &&
                        StringUtils.equals(o.getDynamicObject("budgetitem").getPkValue().toString(), budgetPk))
                        .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                        .findFirst();
                totalCostAmt = costSplitEntry.stream().filter(o -> o.getDynamicObject("budgetitem") != null &&
                                StringUtils.equals(o.getDynamicObject("budgetitem").getPkValue().toString(), budgetPk))
                        .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                        .map(o -> o.getBigDecimal("costamt"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            } else {
                // 启用多项目时按分录项目获取数据
                if (proCostSplitBill.getBoolean("enablemultipro")) {
                    // For the total row of a multi-project bill, only rows whose entryproject is
                    // this project count. Example: rows of 300 for this project and 200 for
                    // another give 300.
                    first = costSplitEntry.stream().filter(o -> o.getDynamicObject("entryproject") != null)
                            .filter(o -> Long.parseLong(o.getDynamicObject("entryproject").getPkValue().toString()) == projectId)
                            .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                    totalCostAmt = costSplitEntry.stream().filter(o -> o.getDynamicObject("entryproject") != null)
                            .filter(o -> Long.parseLong(o.getDynamicObject("entryproject").getPkValue().toString()) == projectId)
                            .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                            .map(o -> o.getBigDecimal("costamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                } else {
                    // For the total row of a single-project bill, every row with a non-zero
                    // costamt counts.
                    first = costSplitEntry.stream()
                            .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                    totalCostAmt = costSplitEntry.stream()
                            .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                            .map(o -> o.getBigDecimal("costamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
            }

            // Bills with no qualifying row get no detail row; the amount written is totalCostAmt,
            // not first's own amount.
            if (!first.isPresent()) {
                continue;
            }

            // 相关业务单据信息(合同内的相关付款、付款申请数据)
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", proCostSplitBill.getPkValue().toString());
            entryObj.set("bizbillmark", proCostSplitBill.getDataEntityType().getName());
            entryObj.set("bizbilltype", proCostSplitBill.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", proCostSplitBill.getString("billno"));
            entryObj.set("bizbillname", proCostSplitBill.getString("billname"));
            entryObj.set("oricurrency", proCostSplitBill.getDynamicObject("currency"));
            entryObj.set("currency", proCostSplitBill.getDynamicObject("currency"));
            entryObj.set("bizuser", proCostSplitBill.getDynamicObject("creator"));
            entryObj.set("optime", proCostSplitBill.getDate("auditdate"));
            entryObj.set("oriamount", totalCostAmt);
            entryObj.set("amount", totalCostAmt);
            performBillEntry.add(entryObj);
        }
    }
    /**
     * 累计实付金额单据明细、付款登记单
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillPayRegistration(Long projectId, String budgetPk,
                                           DynamicObjectCollection performBillEntry) {
        // Payment registers are matched on the header project. Within each entry row only the
        // first split that passes the filters is kept, and those firsts are summed across entry
        // rows.
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        // 付款登记单
        String selectProperties = String.join(",", "id", "billname", "billno", "currency", "creator", "auditdate",
                "entryentity", "subentryentity", "budgetitem", "curactualpaysplitamt");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", projectId);
        DynamicObject[] paymentRegisters = BusinessDataServiceHelper.load("pmct_paymentregister",
                selectProperties,new QFilter[]{statusFilter, proFilter});
        for (DynamicObject paymentRegister : paymentRegisters) {
            DynamicObjectCollection entryEntity = paymentRegister.getDynamicObjectCollection("entryentity");
            if (entryEntity.size() == 0) {
                continue;
            }
            // 取满足条件的数据
            List<DynamicObject> splitObjList = new ArrayList<>();
            for (DynamicObject paidInfoEntry : entryEntity) {
                DynamicObjectCollection splitEntry = paidInfoEntry.getDynamicObjectCollection("subentryentity");
                if (splitEntry.size() == 0) {
                    continue;
                }
                // 若存在满足条件的第一条分摊数据则添加到集合
                Optional<DynamicObject> first;
                // budgetPk "1" drops the budget item match and keeps only the non-zero amount
                // filter.
                if (Long.parseLong(budgetPk) != 1) {
                    first = splitEntry.stream().filter(o -> o.getDynamicObject("budgetitem") != null &&
                            StringUtils.equals(o.getDynamicObject("budgetitem").getPkValue().toString(), budgetPk))
                            .filter(o -> o.getBigDecimal("curactualpaysplitamt").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                } else {
                    first = splitEntry.stream()
                            .filter(o -> o.getBigDecimal("curactualpaysplitamt").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                }
                if (!first.isPresent()) {continue;}
                splitObjList.add(first.get());
            }
            if (splitObjList.size() == 0) {continue;}

            // 相关业务单据信息 (合同内的相关付款、付款申请数据)
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", paymentRegister.getPkValue().toString());
            entryObj.set("bizbillmark", paymentRegister.getDataEntityType().getName());
            entryObj.set("bizbilltype", paymentRegister.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", paymentRegister.getString("billno"));
            entryObj.set("bizbillname", paymentRegister.getString("billname"));
            entryObj.set("oricurrency", paymentRegister.getDynamicObject("currency"));
            entryObj.set("currency", paymentRegister.getDynamicObject("currency"));
            entryObj.set("bizuser", paymentRegister.getDynamicObject("creator"));
            entryObj.set("optime", paymentRegister.getDate("auditdate"));
            // 满足条件的分摊金额之和
            BigDecimal splitAmt = splitObjList.stream()
                    .map(o -> o.getBigDecimal("curactualpaysplitamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Example: two entry rows whose first qualifying splits are 100 and 40 give 140; a
            // second qualifying split inside the same entry row is not counted.
            entryObj.set("oriamount", splitAmt);
            entryObj.set("amount", splitAmt);
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 累计实付金额单据明细、费用报销摊销单
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillPayApplyCostSplit(Long projectId, String budgetPk,
                                           DynamicObjectCollection performBillEntry) {
        // Same pattern as fillPayRegistration for expense cost split bills: costdetails rows, the
        // first costsplitdetails split with a non-zero splitamount for the budget item (any item
        // when budgetPk is "1"), summed across rows. The currency comes from the "curreney" field.
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        // 费用报销摊销单
        String selectProperties = String.join(",", "id", "billname", "billno", "curreney", "creator", "auditdate",
                "costdetails", "costsplitdetails", "probudget", "splitamount");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", projectId);
        DynamicObject[] payApplyCostSplits = BusinessDataServiceHelper.load("pmco_payapplycostsplit",
                selectProperties,new QFilter[]{statusFilter, proFilter});
        for (DynamicObject payApplyCostSplit : payApplyCostSplits) {
            DynamicObjectCollection entryEntity = payApplyCostSplit.getDynamicObjectCollection("costdetails");
            if (entryEntity.size() == 0) {
                continue;
            }
            // 满足条件的分录集合
            List<DynamicObject> splitObjList = new ArrayList<>();
            for (DynamicObject paidInfoEntry : entryEntity) {
                DynamicObjectCollection splitEntry = paidInfoEntry.getDynamicObjectCollection("costsplitdetails");
                if (splitEntry.size() == 0) {
                    continue;
                }
                Optional<DynamicObject> first;
                if (Long.parseLong(budgetPk) != 1) {
                    // 若存在满足条件的第一条分录则添加到集合中
                    first = splitEntry.stream().filter(o -> o.getDynamicObject("probudget") != null &&
                            StringUtils.equals(o.getDynamicObject("probudget").getPkValue().toString(), budgetPk))
                            .filter(o -> o.getBigDecimal("splitamount").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                } else {
                    first = splitEntry.stream()
                            .filter(o -> o.getBigDecimal("splitamount").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                }
                if (!first.isPresent()) {continue;}
                splitObjList.add(first.get());
            }
            // Bills with no qualifying split in any row are left out of the detail list.
            if (splitObjList.size() == 0) {continue;}

            // 相关业务单据信息 (合同内的相关付款、付款申请数据)
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", payApplyCostSplit.getPkValue().toString());
            entryObj.set("bizbillmark", payApplyCostSplit.getDataEntityType().getName());
            entryObj.set("bizbilltype", payApplyCostSplit.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", payApplyCostSplit.getString("billno"));
            entryObj.set("bizbillname", payApplyCostSplit.getString("billname"));
            entryObj.set("oricurrency", payApplyCostSplit.getDynamicObject("curreney"));
            entryObj.set("currency", payApplyCostSplit.getDynamicObject("curreney"));
            entryObj.set("bizuser", payApplyCostSplit.getDynamicObject("creator"));
            entryObj.set("optime", payApplyCostSplit.getDate("auditdate"));
            // 满足条件的分摊金额之和
            BigDecimal splitAmt = splitObjList.stream()
                    .map(o -> o.getBigDecimal("splitamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            entryObj.set("oriamount", splitAmt);
            entryObj.set("amount", splitAmt);
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 累计实付金额单据明细、科目成本合同分摊单
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillContractCostSplit(Long projectId, String budgetPk,
                                           DynamicObjectCollection performBillEntry) {
        // Same pattern for contract cost bills: entryentity rows, the first subentryentity split
        // with a non-zero amount for the budget item (any item for "1"), summed across rows, with
        // no currency conversion.
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        // 科目成本合同分摊单
        String selectProperties = String.join(",", "id", "billname", "billno", "currency", "creator", "auditdate",
                "entryentity", "subentryentity", "budgetitem", "amount");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", projectId);
        DynamicObject[] contractCostSplits = BusinessDataServiceHelper.load("pmco_contractcost",
                selectProperties,new QFilter[]{statusFilter, proFilter});
        for (DynamicObject contractCostSplit : contractCostSplits) {
            DynamicObjectCollection entryEntity = contractCostSplit.getDynamicObjectCollection("entryentity");
            if (entryEntity.size() == 0) {
                continue;
            }
            List<DynamicObject> splitObjList = new ArrayList<>();
            for (DynamicObject paidInfoEntry : entryEntity) {
                DynamicObjectCollection splitEntry = paidInfoEntry.getDynamicObjectCollection("subentryentity");
                if (splitEntry.size() == 0) {
                    continue;
                }
                Optional<DynamicObject> first;
                if (Long.parseLong(budgetPk) != 1) {
                    first = splitEntry.stream().filter(o -> o.getDynamicObject("budgetitem") != null &&
                            StringUtils.equals(o.getDynamicObject("budgetitem").getPkValue().toString(), budgetPk))
                            .filter(o -> o.getBigDecimal("amount").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                } else {
                    first = splitEntry.stream()
                            .filter(o -> o.getBigDecimal("amount").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                }
                if (!first.isPresent()) {continue;}
                splitObjList.add(first.get());
            }
            // Bills with no qualifying split in any row are left out of the detail list.
            if (splitObjList.size() == 0) {continue;}

            // 相关业务单据信息(合同内的相关付款、付款申请数据)
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", contractCostSplit.getPkValue().toString());
            entryObj.set("bizbillmark", contractCostSplit.getDataEntityType().getName());
            entryObj.set("bizbilltype", contractCostSplit.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", contractCostSplit.getString("billno"));
            entryObj.set("bizbillname", contractCostSplit.getString("billname"));
            entryObj.set("oricurrency", contractCostSplit.getDynamicObject("currency"));
            entryObj.set("currency", contractCostSplit.getDynamicObject("currency"));
            entryObj.set("bizuser", contractCostSplit.getDynamicObject("creator"));
            entryObj.set("optime", contractCostSplit.getDate("auditdate"));
            // 满足条件的分摊金额之和
            BigDecimal splitAmt = splitObjList.stream()
                    .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            entryObj.set("oriamount", splitAmt);
            entryObj.set("amount", splitAmt);
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 导出项目总预算分录数据
     * @param budgetEntryEntity 预算分录
     */
    public static void exportProBudgetExcelData(DynamicObjectCollection budgetEntryEntity,
                                                List<String[]> headerList, List<String[]> columnList,
                                                List<JSONArray> jsonDataList,String isNew, String cache) {
        // Appends parallel entries to headerList, columnList and jsonDataList: one sheet when
        // isNew is "true", otherwise three (budget rows, contract details, execution records).
        // cache is a JSON object mapping contract pk strings to cumulative cost split amounts.
        JSONArray jsonArray = new JSONArray();
        Set<DynamicObject> detailBudgetRowSet = new HashSet<>(budgetEntryEntity.size());
        // The tree skips row 0, so the total row is not exported.
        Tree tree = buildTree(budgetEntryEntity);
        List<TreeNode> treeNodeList = tree.getList();
        BigDecimal oneHundred = new BigDecimal("100");
        String[] oldProBudgetColumnKeys = null;
        String[] newProBudgetColumnKeys = null;
        // 动态表头
        if (StringUtils.isNotEmpty(isNew) && Boolean.parseBoolean(isNew)) {
            // Removing index 5 twice drops remindamt and then controlamt, which has shifted to
            // index 5, leaving 16 keys; the loop below writes indices 0 to 15 against this layout.
            String[] newProBudgetHeaders = (String[]) ArrayUtils.remove(proBudgetHeaders, 5);
            newProBudgetHeaders = (String[]) ArrayUtils.remove(newProBudgetHeaders, 5);
            headerList.add(newProBudgetHeaders);
            // 处理导出数据的key
            newProBudgetColumnKeys = (String[]) ArrayUtils.remove(proBudgetColumnKeys, 5);
            newProBudgetColumnKeys = (String[]) ArrayUtils.remove(newProBudgetColumnKeys, 5);
            columnList.add(newProBudgetColumnKeys);
        } else {
            // Removing positions 1, 1, 1, 4, 4, 6 leaves name, budgetamount, remindamt,
            // controlamt, occupyamt, performamt, budgetusedamt, costamt, remainamt, remainrate,
            // useremainamt, useremainrate. The loop fills indices 0 to 9 only; the last two keys
            // get no values. Header 1 is relabeled because that column now holds budgetamount.
            String[] oldProBudgetHeaders = (String[]) ArrayUtils.remove(proBudgetHeaders, 1);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 1);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 1);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 4);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 4);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 6);
            oldProBudgetHeaders[1] = ResManager.loadKDString("预算金额", "OutBudgetReportHelper_32", "pmgt-pmbs-business", new Object[0]);
            headerList.add(oldProBudgetHeaders);
            // 处理导出数据的key
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(proBudgetColumnKeys, 1);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 1);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 1);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 4);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 4);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 6);
            columnList.add(oldProBudgetColumnKeys);
        }

        // 构造项目预算分录
        for (TreeNode node : treeNodeList) {
            StringBuilder blank = new StringBuilder();
            int level = node.getLevel();
            // Indentation shows tree depth: a level 1 node gets no prefix, and a level 3 node gets
            // eight spaces.
            while (--level > 0) {
                blank.append("    ");
            }
            DynamicObject budgetEntryRow = node.getData();
            JSONObject jsonObject = new JSONObject();
            DynamicObject currency = budgetEntryRow.getDynamicObject("budgetcurrency");
            // Amounts are rounded to the row currency's amtprecision, or to 10 places when the row
            // has no currency.
            int precision = currency == null ? 10 : currency.getInt("amtprecision");
            // 获取可查看单据的明细预算行
            String checkBill = budgetEntryRow.getString("checkbill");
            // Only rows with checkbill set, the leaves from buildBudgetEntry, are collected for
            // the contract and execution sheets.
            if (StringUtils.isNotEmpty(checkBill)) {
                detailBudgetRowSet.add(budgetEntryRow);
            }
            if (StringUtils.isNotEmpty(isNew) && Boolean.parseBoolean(isNew)) {
                // 项目预算数据
                if (newProBudgetColumnKeys != null) {
                    jsonObject.put(newProBudgetColumnKeys[0], String.format("%s%s", blank, budgetEntryRow.getString("name")));
                    jsonObject.put(newProBudgetColumnKeys[1], budgetEntryRow.getString("number"));
                    jsonObject.put(newProBudgetColumnKeys[2], budgetEntryRow.getBigDecimal("budgetsumamount").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[3], budgetEntryRow.getBigDecimal("sumbudamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[4], budgetEntryRow.getBigDecimal("budgetamount").setScale(precision, RoundingMode.HALF_UP));
                    // Rates are kept as fractions and shown as percentages with two decimals: 0.8
                    // becomes 80.00.
                    BigDecimal remindRate = budgetEntryRow.getBigDecimal("remindrate").multiply(oneHundred);
                    jsonObject.put(newProBudgetColumnKeys[5], remindRate.setScale(2, RoundingMode.HALF_UP));
                    BigDecimal controlRate = budgetEntryRow.getBigDecimal("controlrate").multiply(oneHundred);
                    jsonObject.put(newProBudgetColumnKeys[6], controlRate.setScale(2, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[7], budgetEntryRow.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[8], budgetEntryRow.getBigDecimal("performamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[9], budgetEntryRow.getBigDecimal("actualpayamount").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[10], budgetEntryRow.getBigDecimal("budgetusedamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[11], budgetEntryRow.getBigDecimal("costamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[12], budgetEntryRow.getBigDecimal("remainamt").setScale(precision, RoundingMode.HALF_UP));
                    BigDecimal remainRate = budgetEntryRow.getBigDecimal("remainrate").multiply(oneHundred);
                    jsonObject.put(newProBudgetColumnKeys[13], remainRate.setScale(2, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[14], budgetEntryRow.getBigDecimal("useremainamt").setScale(precision, RoundingMode.HALF_UP));
                    BigDecimal useRemainRate = budgetEntryRow.getBigDecimal("useremainrate").multiply(oneHundred);
                    jsonObject.put(newProBudgetColumnKeys[15], useRemainRate.setScale(2, RoundingMode.HALF_UP));
                    jsonArray.add(jsonObject);
                }
            } else {
                if (oldProBudgetColumnKeys != null) {
                    jsonObject.put(oldProBudgetColumnKeys[0], String.format("%s%s", blank, budgetEntryRow.getString("name")));
                    jsonObject.put(oldProBudgetColumnKeys[1], budgetEntryRow.getBigDecimal("budgetamount").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[2], budgetEntryRow.getBigDecimal("remindamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[3], budgetEntryRow.getBigDecimal("controlamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[4], budgetEntryRow.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[5], budgetEntryRow.getBigDecimal("performamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[6], budgetEntryRow.getBigDecimal("budgetusedamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[7], budgetEntryRow.getBigDecimal("costamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[8], budgetEntryRow.getBigDecimal("remainamt").setScale(precision, RoundingMode.HALF_UP));
                    BigDecimal remainRate = budgetEntryRow.getBigDecimal("remainrate").multiply(oneHundred);
                    jsonObject.put(oldProBudgetColumnKeys[9], remainRate.setScale(2, RoundingMode.HALF_UP));
                    jsonArray.add(jsonObject);
                }
            }
        }
        jsonDataList.add(jsonArray);

        // The new layout exports only the budget row sheet.
        if (StringUtils.isNotEmpty(isNew) && Boolean.parseBoolean(isNew)) {
            return;
        }

        // 构造合同项目预算数据
        jsonArray = new JSONArray();
        for (DynamicObject detailBudgetRow : detailBudgetRowSet) {
            DynamicObject currency = detailBudgetRow.getDynamicObject("budgetcurrency");
            int precision = currency == null ? 10 : currency.getInt("amtprecision");
            // Contract budgets are read per leaf row using the row pk as budget item; each is
            // joined to its contract template for number, name and status.
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", detailBudgetRow.getPkValue());
            DynamicObject[] contBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract,occupyamt,contractsubmitamt,contractauditamt,settlesubmitamt," +
                            "settleauditamt,payapplysubmitamt,payapplyauditamt,actualsubmitamt,actualauditamt," +
                            "projectcurrency",
                    new QFilter[]{budgetItemFilter});
            Set<Object> contractIdSet = new HashSet<>(contBudgets.length);
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    contractIdSet.add(contract.getPkValue());
                }
            }
            // All contracts of this budget row are loaded in one call and indexed by pk, so the
            // loop below can look each one up without a query.
            DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIdSet.toArray(),
                    EntityMetadataCache.getDataEntityType("pmct_contracttpl"));
            Map<Object, DynamicObject> contractMap = new HashMap<>(contracts.length);
            for (DynamicObject contract : contracts) {
                contractMap.put(contract.getPkValue(), contract);
            }
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    JSONObject jsonObject = new JSONObject();
                    contract = contractMap.get(contract.getPkValue());
                    jsonObject.put(contBudgetColumnKeys[0], detailBudgetRow.getString("name"));
                    jsonObject.put(contBudgetColumnKeys[1], contract.get("billno"));
                    jsonObject.put(contBudgetColumnKeys[2], contract.get("billname"));
                    StatusEnum statusEnum = StatusEnum.getEnumByValue(contract.get("billstatus"));
                    if (statusEnum != null) {
                        jsonObject.put(contBudgetColumnKeys[3], statusEnum.getName());
                    }
                    jsonObject.put(contBudgetColumnKeys[4], contBudget.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(contBudgetColumnKeys[5], contBudget.getBigDecimal("contractsubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(contBudgetColumnKeys[6], contBudget.getBigDecimal("settlesubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(contBudgetColumnKeys[7], contBudget.getBigDecimal("payapplysubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(contBudgetColumnKeys[8], contBudget.getBigDecimal("actualsubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    // 累计合同成本分摊金额，从前面传过来的参数中获取
                    BigDecimal value = BigDecimal.ZERO;
                    // Without a cache string the cost split column is zero for every contract;
                    // with one, the value is read by contract pk.
                    if (StringUtils.isNotEmpty(cache)) {
                        JSONObject json = JSON.parseObject(cache);
                        value = json.getBigDecimal(contBudget.getDynamicObject("contract").getPkValue().toString());
                    }
                    jsonObject.put(contBudgetColumnKeys[9], value);
                    jsonArray.add(jsonObject);
                }
            }

            // 其它相关业务单据数据(数据来源于项目预算执行分录)
            budgetItemFilter = new QFilter("id", "=", detailBudgetRow.getPkValue());
            // Besides contract budgets, OTHER-type perform rows of the same budget are exported.
            // Only the name, number, status and amount columns are filled; the submitted-amount
            // columns stay empty.
            DynamicObject projectBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget",
                    "currency, , performentry.billid, performentry.billno, performentry.billname, " +
                            "performentry.billtype, performentry.billstatus, performentry.performamttype, " +
                            "performentry.billamtoncont",
                    new QFilter[]{budgetItemFilter});
            for (DynamicObject otherBillBudget : projectBudget.getDynamicObjectCollection("performentry")) {
                if (!StringUtils.equalsIgnoreCase(otherBillBudget.getString("performamttype"), PerformAmountTypeEnum.OTHER.getValue())) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(contBudgetColumnKeys[0], detailBudgetRow.getString("name"));
                jsonObject.put(contBudgetColumnKeys[1], otherBillBudget.get("billno"));
                jsonObject.put(contBudgetColumnKeys[2], otherBillBudget.get("billname"));
                StatusEnum statusEnum = StatusEnum.getEnumByValue(otherBillBudget.get("billstatus"));
                if (statusEnum != null) {
                    jsonObject.put(contBudgetColumnKeys[3], statusEnum.getName());
                }
                jsonObject.put(contBudgetColumnKeys[4], otherBillBudget.getBigDecimal("billamtoncont").setScale(precision, RoundingMode.HALF_UP));
                jsonArray.add(jsonObject);
            }
        }
        headerList.add(contBudgetHeaders);
        columnList.add(contBudgetColumnKeys);
        jsonDataList.add(jsonArray);

        // 构造项目预算执行记录数据
        jsonArray = new JSONArray();
        // Execution records are loaded by the pks of the leaf rows, de-duplicated, since the
        // perform object shares the budget's pk; every perform entry of each budget becomes one
        // line.
        DynamicObject[] budgetPerforms = BusinessDataServiceHelper.load(detailBudgetRowSet.stream()
                        .map(DataEntityBase::getPkValue).distinct().toArray(),
                EntityMetadataCache.getDataEntityType("pmas_projectbudgetperform"));
        for (DynamicObject budgetPerform : budgetPerforms) {
            DynamicObject currency = budgetPerform.getDynamicObject("currency");
            int precision = currency == null ? 10 : currency.getInt("amtprecision");
            DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
            for (DynamicObject performEntryObj : performEntry) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(budgetRecordColumnKeys[0], budgetPerform.get("name"));
                DynamicObject contract = performEntryObj.getDynamicObject("contract");
                if (contract != null) {
                    jsonObject.put(budgetRecordColumnKeys[1], contract.get("billno"));
                    jsonObject.put(budgetRecordColumnKeys[2], contract.get("billname"));
                }
                if (performEntryObj.getDynamicObject("billtype") != null) {
                    jsonObject.put(budgetRecordColumnKeys[3], performEntryObj.getDynamicObject("billtype").getLocaleString("name"));
                }
                jsonObject.put(budgetRecordColumnKeys[4], performEntryObj.getString("billno"));
                jsonObject.put(budgetRecordColumnKeys[5], performEntryObj.getString("billname"));
                jsonObject.put(budgetRecordColumnKeys[6], performEntryObj.getBigDecimal("billamt").setScale(precision, RoundingMode.HALF_UP));
                StatusEnum statusEnum = StatusEnum.getEnumByValue(performEntryObj.getString("billstatus"));
                if (statusEnum != null) {
                    jsonObject.put(budgetRecordColumnKeys[7], statusEnum.getName());
                }
                if (performEntryObj.getDynamicObject("billcreator") != null) {
                    jsonObject.put(budgetRecordColumnKeys[8], performEntryObj.getDynamicObject("billcreator").getLocaleString("name"));
                }

                jsonObject.put(budgetRecordColumnKeys[9], performEntryObj.getDate("billcreatedate"));
                if (performEntryObj.getDynamicObject("billauditor") != null) {
                    jsonObject.put(budgetRecordColumnKeys[10], performEntryObj.getDynamicObject("billauditor").getLocaleString("name"));
                }
                jsonObject.put(budgetRecordColumnKeys[11], performEntryObj.getDate("billauditdate"));
                jsonArray.add(jsonObject);
            }
        }
        headerList.add(budgetRecordHeaders);
        columnList.add(budgetRecordColumnKeys);
        jsonDataList.add(jsonArray);
    }

    /**
     * Wraps every row except row 0 (the total row) in a TreeNode keyed by id and pid, and builds
     * the tree from those parent links.
     */
    public static Tree buildTree(DynamicObjectCollection budgetEntryEntity) {
        List<TreeNode> nodesList = new ArrayList<>(budgetEntryEntity.size());
        // 跳过第一行合计行
        for (int i = 1; i < budgetEntryEntity.size(); i++) {
            DynamicObject row = budgetEntryEntity.get(i);
            String id = row.getString("id");
            String pid = row.getString("pid");
            nodesList.add(new TreeNode(id, pid, "", row));
        }
        return Tree.buildTreeByPid(nodesList);
    }

    public static void fullChildBudgetAmtData(DynamicObject project, DynamicObjectCollection budgetEntryEntity, ProBudgetCtrlEnums budgetControlType, DynamicObject[] totalBudgetCtrlDetails, DynamicObject[] yearBudgetCtrlDetails) {
        // Fills rows that belong to child projects from control details loaded by the caller,
        // grouped by project and then budget. Rows of the root project, and rows with neither a
        // project nor a budget, are left untouched. Unlike buildNewBudgetEntry, occupyamt and
        // budgetusedamt here do not include pre-occupied amounts, and no usable remainder is
        // computed.
        Long rootProjectId = project.getLong("id");
        // 按项目、预算项归集总体预算控制清单明细
        Map<Long, Map<Long,DynamicObject>> totalProBudgetCtrlMap = new HashMap<>();
        // When two details share a project and budget, the later one replaces the earlier.
        for (DynamicObject detail : totalBudgetCtrlDetails) {
            Long projectId = detail.getDynamicObject("project").getLong("id");
            Long budgetId = detail.getDynamicObject("budget").getLong("id");
            if (!totalProBudgetCtrlMap.containsKey(projectId)) {
                totalProBudgetCtrlMap.put(projectId, new HashMap<>());
            }
            totalProBudgetCtrlMap.get(projectId).put(budgetId, detail);
        }

        // 按项目、预算项归集年度预算控制清单明细
        Map<Long, Map<Long,DynamicObject>> yearProBudgetCtrlMap = new HashMap<>();
        for (DynamicObject detail : yearBudgetCtrlDetails) {
            Long projectId = detail.getDynamicObject("project").getLong("id");
            Long budgetId = detail.getDynamicObject("budget").getLong("id");
            if (!yearProBudgetCtrlMap.containsKey(projectId)) {
                yearProBudgetCtrlMap.put(projectId, new HashMap<>());
            }
            yearProBudgetCtrlMap.get(projectId).put(budgetId, detail);
        }

        BigDecimal oneHundred = new BigDecimal("100");
        // 根据预算分录，获取子项目的各项数据，填充到对应的预算数据
        for (DynamicObject budgetEntry : budgetEntryEntity) {
            // 项目和预算项都为0或属于根项目时跳过
            Long entryProjectId = budgetEntry.getLong("entryproject_id");
            Long proBudgetId = budgetEntry.getLong("projectbudget_id");
            // Rows with zero for both project and budget are taken to be rows not tied to any
            // child project budget, such as the total row.
            if (entryProjectId.longValue() == 0L && proBudgetId.longValue() == 0L) {
                continue;
            }
            if (entryProjectId.longValue() == rootProjectId.longValue()) {
                continue;
            }
            // The project is loaded and its payment totals are computed again for each row, even
            // when several rows belong to the same child project.
            DynamicObject entryProject = BusinessDataServiceHelper.loadSingle(entryProjectId, "bd_project");
            Map<Object, BigDecimal> paidApplicationAmtByPro = new HashMap<>(16);
            Map<Object, BigDecimal> actualPaidAmtByPro = new HashMap<>(16);
            getPaidApplicationAmtByPro(entryProject,paidApplicationAmtByPro,actualPaidAmtByPro);

            // Either map is null when the caller passed no details for this project; the null
            // checks then leave the zero defaults in place.
            Map<Long, DynamicObject> totalBudgetCtrlMap = totalProBudgetCtrlMap.get(entryProjectId);
            Map<Long, DynamicObject> yearBudgetCtrlMap = yearProBudgetCtrlMap.get(entryProjectId);

            BigDecimal totalBudgetItemAmt = BigDecimal.ZERO;
            BigDecimal sumBudAmt = BigDecimal.ZERO;
            BigDecimal preOccupyAmt = BigDecimal.ZERO;
            BigDecimal budgetOccupyAmt = BigDecimal.ZERO;
            BigDecimal budgetUsedAmt = BigDecimal.ZERO;
            BigDecimal remindRate = BigDecimal.ZERO;
            BigDecimal controlRate = BigDecimal.ZERO;

            // 处理总体预算控制清单数据
            if (totalBudgetCtrlMap != null && !totalBudgetCtrlMap.isEmpty()
                    && totalBudgetCtrlMap.get(proBudgetId) != null) {
                DynamicObject tBudgetControl = totalBudgetCtrlMap.get(proBudgetId);
                totalBudgetItemAmt = tBudgetControl.getBigDecimal("budgetamt");
                sumBudAmt = tBudgetControl.getBigDecimal("sumbudamt");
                preOccupyAmt = tBudgetControl.getBigDecimal("preoccupyamt");
                budgetOccupyAmt = tBudgetControl.getBigDecimal("occupyamt");

                budgetUsedAmt = tBudgetControl.getBigDecimal("usageamt");

                budgetEntry.set("budgetcurrency", tBudgetControl.getDynamicObject("currency"));

                // 非年度控制时，从总体预算控制清单获取预警限额占比、控制限额占比
                if (!ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType.getValue())) {
                    remindRate = tBudgetControl.getBigDecimal("remindrate");
                    controlRate = tBudgetControl.getBigDecimal("controlrate");
                }
            }
            budgetEntry.set("budgetsumamount", totalBudgetItemAmt);
            budgetEntry.set("sumbudamt", sumBudAmt);
            budgetEntry.set("preoccupyamt", preOccupyAmt);
            //已占用金额
            budgetEntry.set("occupyamt", budgetOccupyAmt);
            budgetEntry.set("budgetusedamt", budgetUsedAmt);
            // 若非选择年度控制，从总体预算控制清单获取预警限额占比、控制限额占比
            if (!ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType.getValue())) {
                budgetEntry.set("remindrate", remindRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
                budgetEntry.set("controlrate", controlRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
            }

            // 可用余额
            budgetEntry.set("remainamt", totalBudgetItemAmt.subtract(budgetOccupyAmt));
            // 占用余额比例
            BigDecimal remainAmt = totalBudgetItemAmt.subtract(budgetOccupyAmt);
            // Remaining amount = total budget − occupied, without pre-occupied. Example: 1000 −
            // 300 = 700 and rate 0.7; the rate is left unset for a zero budget.
            if (totalBudgetItemAmt.compareTo(BigDecimal.ZERO) != 0) {
                budgetEntry.set("remainrate", remainAmt.divide(totalBudgetItemAmt, 10, RoundingMode.HALF_UP));
            }

            // 处理年度预算控制清单数据
            BigDecimal budgetAmount = BigDecimal.ZERO;
            if (yearBudgetCtrlMap != null && !yearBudgetCtrlMap.isEmpty()
                    && yearBudgetCtrlMap.get(proBudgetId) != null) {
                DynamicObject yBudgetControl = yearBudgetCtrlMap.get(proBudgetId);
                budgetAmount = yBudgetControl.getBigDecimal("budgetamt");
                // 使用控制清单：选择年度控制，从年度预算控制清单获取预警限额占比、控制限额占比
                if (ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType.getValue())) {
                    remindRate = yBudgetControl.getBigDecimal("remindrate");
                    controlRate = yBudgetControl.getBigDecimal("controlrate");
                }
            }

            budgetEntry.set("budgetamount", budgetAmount);
            // Final rate write for every mode; under annual control with no year detail both rates
            // end as zero.
            budgetEntry.set("remindrate", remindRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
            budgetEntry.set("controlrate", controlRate.divide(oneHundred, 10, RoundingMode.HALF_UP));


            BigDecimal paidApplicationAmt = BigDecimal.ZERO;
            // Looked up by the row's budget id in the maps filled for this child project; a
            // missing entry gives zero.
            if (!paidApplicationAmtByPro.isEmpty() && paidApplicationAmtByPro.get(proBudgetId) != null) {
                paidApplicationAmt = paidApplicationAmtByPro.get(proBudgetId);
            }
            budgetEntry.set("performamt", paidApplicationAmt);

            BigDecimal actualPaidAmt = BigDecimal.ZERO;
            if (!actualPaidAmtByPro.isEmpty() && actualPaidAmtByPro.get(proBudgetId) != null) {
                actualPaidAmt = actualPaidAmtByPro.get(proBudgetId);
            }
            budgetEntry.set("actualpayamount", actualPaidAmt);
        }
    }
}
