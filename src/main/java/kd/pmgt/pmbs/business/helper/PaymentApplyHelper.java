/*
 * Builds per-budget-item figures for the split rows of a payment application's contract row, and
 * spreads that row's paid amount over its split rows. getSpiltEntryAmountByBudgetItem calls
 * getSpiltEntryAmount, which loads the outgoing contract and sums three things per budget item.
 * The contract amount comes either from the contract's list entries (getContractListEntryAmount,
 * which first rebuilds list templates through setNewListModel) or from the contract total. The
 * settled amount comes from approved settlement bills, and the paid amount from other approved
 * payment applications. setCurSpiltPayAmount works apart from these, reading and writing only the
 * given contract row.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * @Description 付款申请单Helper服务
 */
public class PaymentApplyHelper {
    /**
     * Narrows the full map from getSpiltEntryAmount to the requested budget items. A requested
     * item that the full map lacks is still put as a key, with a null value. When the full map is
     * empty, the result is empty even if budgetItems is not.
     */
    public static Map<Object, DynamicObject> getSpiltEntryAmountByBudgetItem(DynamicObject parentContractRow, List<Object> budgetItems, Object billId) {
        Map<Object, DynamicObject> resultMap = new HashMap<>(10);
        //向解析数据源
        Map<Object, DynamicObject> spiltEntryAmountByBudgetItem = PaymentApplyHelper.getSpiltEntryAmount(parentContractRow, billId);
        if (spiltEntryAmountByBudgetItem.size() > 0) {
            //以此项目预算科目作为筛选条件最终获取结果
            for (Object budgetItem : budgetItems) {
                // Duplicate budget items in the list collapse into one key, because this is a map
                // put.
                resultMap.put(budgetItem, spiltEntryAmountByBudgetItem.get(budgetItem));
            }
        }
        return resultMap;
    }

    /**
     * 获取拆分金额信息
     *
     * @param parentContractRow
     * @param billId
     * @return
     */
    public static Map<Object, DynamicObject> getSpiltEntryAmount(DynamicObject parentContractRow, Object billId) {
        // Keyed by budget item primary key. Each value is a new, detached row typed like a
        // payapplysplitentry row; it is never added to paySplitEntry.
        Map<Object, DynamicObject> budgetItemMap = new HashMap<>(10);
        //查询见证合同
        DynamicObject entryContract = parentContractRow.getDynamicObject("entrycontract");
        // Reloads the full contract so that isonlist, budgetitem, totaloftaxamount and its list
        // entries can be read. If nothing loads, the result is an empty map.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(entryContract.getPkValue(), "pmct_outcontract");
        //查询已存在数据
        DynamicObjectCollection paySplitEntry = parentContractRow.getDynamicObjectCollection("payapplysplitentry");
        if (contract != null) {
            //判断是否清单模式 1->清单模式
            boolean isOnList = contract.getBoolean("isonlist");
            //获取上期已结算金额
            Map<Object, BigDecimal> contSettleBudgetAmountMap = PaymentApplyHelper.getSettlePayEntryAmount(contract);
            //获取上期已支付金额（本合同好得单据且单据状态已审批）
            Map<Object, BigDecimal> paymentBillBudgetAmountMap = PaymentApplyHelper.getPaymentBillEntryAmount(contract, billId);
            // List mode makes one row per budget item found in the contract list entries.
            // Otherwise at most one row is made, for the contract's own budget item.
            if (isOnList) {
                Map<Object, BigDecimal> contBudgetAmountMap = PaymentApplyHelper.getContractListEntryAmount(contract);
                for (Map.Entry<Object, BigDecimal> mapEntry : contBudgetAmountMap.entrySet()) {
                    DynamicObject paySplitEntryRowObj = new DynamicObject(paySplitEntry.getDynamicObjectType());
                    paySplitEntryRowObj.set("contractamount", mapEntry.getValue());
                    // Items with no approved settlement or payment get zero rather than null, so
                    // the fields always hold a number.
                    paySplitEntryRowObj.set("settledamount", contSettleBudgetAmountMap.getOrDefault(mapEntry.getKey(), BigDecimal.ZERO));
                    paySplitEntryRowObj.set("payedamount", paymentBillBudgetAmountMap.getOrDefault(mapEntry.getKey(), BigDecimal.ZERO));
                    budgetItemMap.put(mapEntry.getKey(), paySplitEntryRowObj);
                }
            } else {
                DynamicObject paySplitEntryRowObj = new DynamicObject(paySplitEntry.getDynamicObjectType());
                //合同上预算科目（真实数据）
                DynamicObject budgetItem = contract.getDynamicObject("budgetitem");
                // A contract without a budget item in non-list mode yields an empty map.
                if (budgetItem != null) {
                    paySplitEntryRowObj.set("contractamount", contract.getBigDecimal("totaloftaxamount"));
                    paySplitEntryRowObj.set("settledamount", contSettleBudgetAmountMap.getOrDefault(budgetItem.getPkValue(), BigDecimal.ZERO));
                    paySplitEntryRowObj.set("payedamount", paymentBillBudgetAmountMap.getOrDefault(budgetItem.getPkValue(), BigDecimal.ZERO));
                    budgetItemMap.put(budgetItem.getPkValue(), paySplitEntryRowObj);
                }
            }
        }
        return budgetItemMap;
    }

    /**
     * 清单金额按预算科目汇总statistic
     *
     * @param contract
     * @return
     */
    public static Map<Object, BigDecimal> getContractListEntryAmount(DynamicObject contract) {
        // Sums lstoftaxamount per listingbudgetitem over every list template on the contract. For
        // example, two list lines of 100 and 50 on the same item give 150.
        Map<Object, BigDecimal> contBudgetAmountMap = new HashMap<>(10);
        DynamicObjectCollection listModelEntry = contract.getDynamicObjectCollection("listmodelentry");
        //默认清单模板和合同上保持一致
        setNewListModel(contract.getPkValue(), listModelEntry);
        if (listModelEntry.size() > 0) {
            for (DynamicObject listModel : listModelEntry) {
                String listModelId = listModel.getString("listmodelid");
                //查询当前合同关联清单
                QFilter contFilter = new QFilter("contractid", "=", contract.getPkValue().toString()).and("listingmodel", "=", listModelId);
                String allProperty = "listingbudgetitem,oftax,lstoftaxamount";
                DynamicObject[] listEntries = QueryDataServiceUtils.loadDyn("pmct_contractlist",
                        allProperty, new QFilter[]{contFilter});
                if (null != listEntries && listEntries.length > 0) {
                    for (DynamicObject subListEntry : listEntries) {
                        DynamicObject budgetItem = subListEntry.getDynamicObject("listingbudgetitem");
                        if (budgetItem != null) {
                            // The first amount for an item is stored as is, and later ones are
                            // added to it. An item with no budget item on the list line is
                            // skipped.
                            if (contBudgetAmountMap.containsKey(budgetItem.getPkValue())) {
                                contBudgetAmountMap.put(budgetItem.getPkValue(), contBudgetAmountMap.get(budgetItem.getPkValue()).add(subListEntry.getBigDecimal("lstoftaxamount")));
                            } else {
                                contBudgetAmountMap.put(budgetItem.getPkValue(), subListEntry.getBigDecimal("lstoftaxamount"));
                            }
                        }
                    }
                }
            }
        }
        return contBudgetAmountMap;
    }

    /**
     * 上期已结算金额-结算单结算金额
     *
     * @param entryContract
     * @return
     */
    public static Map<Object, BigDecimal> getSettlePayEntryAmount(DynamicObject entryContract) {
        // Totals oftaxamount per paybudgetitem over the item entries of every approved settlement
        // bill for this contract.
        Map<Object, BigDecimal> contBudgetAmountMap = new HashMap<>(10);
        //查询上期已结算（已审批结算单）
        QFilter contQFilter = new QFilter("contract", "=", entryContract.getPkValue());
        contQFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        DynamicObject[] contractSettleBills = QueryDataServiceUtils.loadDyn("pmct_outcontract_settle", "itementry,itementry.paybudgetitem,itementry.oftaxamount", new QFilter[]{contQFilter});
        // Relies on loadDyn returning an array, not null, because there is no null check here,
        // unlike in getContractListEntryAmount.
        for (DynamicObject contSettle : contractSettleBills) {
            DynamicObjectCollection listEntries = contSettle.getDynamicObjectCollection("itementry");
            for (DynamicObject listEntry : listEntries) {
                DynamicObject budgetItem = listEntry.getDynamicObject("paybudgetitem");
                if (budgetItem != null) {
                    if (contBudgetAmountMap.containsKey(budgetItem.getPkValue())) {
                        contBudgetAmountMap.put(budgetItem.getPkValue(), contBudgetAmountMap.get(budgetItem.getPkValue()).add(listEntry.getBigDecimal("oftaxamount")));
                    } else {
                        contBudgetAmountMap.put(budgetItem.getPkValue(), listEntry.getBigDecimal("oftaxamount"));
                    }
                }
            }
        }
        return contBudgetAmountMap;
    }

    /**
     * 上期已支付金额
     *
     * @param entryContract
     * @return
     */
    public static Map<Object, BigDecimal> getPaymentBillEntryAmount(DynamicObject entryContract, Object curBillId) {
        // Totals cursplitamt per split-row budget item across approved payment applications that
        // reference this contract. The bill identified by curBillId is left out, so the current
        // bill's own amounts are never counted as already paid.
        Map<Object, BigDecimal> contBudgetAmountMap = new HashMap<>(10);
        //查询当期之外以前期间已支付金额（已审批付款申请单）
        QFilter contQFilter = new QFilter("entryentity.entrycontract.id", "=", entryContract.getPkValue());
        contQFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        contQFilter.and(new QFilter("id", "!=", curBillId));
        DynamicObject[] paymentBills = QueryDataServiceUtils.loadDyn("pmct_paymentapply", "entryentity,entryentity.entrycontract," +
                "entryentity.payapplysplitentry,entryentity.payapplysplitentry," +
                "payapplysplitentry.bugdetitem,payapplysplitentry.cursplitamt", new QFilter[]{contQFilter});
        for (DynamicObject paymentBill : paymentBills) {
            DynamicObjectCollection listEntries = paymentBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject listEntry : listEntries) {
                // A matched bill may also carry rows for other contracts, so only this contract's
                // rows are summed.
                if (listEntry.getDynamicObject("entrycontract").getPkValue().equals(entryContract.getPkValue())) {
                    DynamicObjectCollection subListEntries = listEntry.getDynamicObjectCollection("payapplysplitentry");
                    for (DynamicObject subListEntry : subListEntries) {
                        DynamicObject budgetItem = subListEntry.getDynamicObject("bugdetitem");
                        if (budgetItem != null) {
                            if (contBudgetAmountMap.containsKey(budgetItem.getPkValue())) {
                                contBudgetAmountMap.put(budgetItem.getPkValue(), contBudgetAmountMap.get(budgetItem.getPkValue()).add(subListEntry.getBigDecimal("cursplitamt")));
                            } else {
                                contBudgetAmountMap.put(budgetItem.getPkValue(), subListEntry.getBigDecimal("cursplitamt"));
                            }
                        }
                    }
                }
            }
        }
        return contBudgetAmountMap;
    }

    /**
     * 设置本期拆分付款信息
     *
     * @param contractEntry
     */
    public static void setCurSpiltPayAmount(DynamicObject contractEntry) {
        // Splits entrypaidamount across the split rows that are not prepayment splits, in
        // proportion to each row's cursplitamt against thispayableamount. The result is written to
        // curspiltpayamount.
        DynamicObjectCollection spiltEntries = contractEntry.getDynamicObjectCollection("payapplysplitentry");
        BigDecimal thispayableamount = contractEntry.getBigDecimal("thispayableamount");
        BigDecimal entrypaidamount = contractEntry.getBigDecimal("entrypaidamount");
        BigDecimal remainAmount = entrypaidamount;
        // Prepayment split rows get no share, and their curspiltpayamount is left untouched.
        List<DynamicObject> entryList = spiltEntries.stream().filter(o -> !o.getBoolean("prepaysplit")).collect(Collectors.toList());
        int index = 0;
        Map<Integer, BigDecimal> amountMap = new HashMap<>(10);
        for (DynamicObject spiltEntry : entryList) {
            int seq = spiltEntry.getInt("seq");
            // Every row except the last gets its proportional share. The last row takes what
            // remains, so the shares add up exactly to entrypaidamount despite rounding. Example:
            // thispayableamount 100, entrypaidamount 60, rows of 30 and 70. The first row gets 0.3
            // × 60 = 18, and the last row gets 60 − 18 = 42.
            if (index != (entryList.size() - 1)) {
                // When thispayableamount is zero or negative, the earlier rows get no entry in
                // amountMap and keep their old value. The last row then receives the whole
                // entrypaidamount. With only one non-prepayment row, that row always gets the
                // whole amount.
                if (thispayableamount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal curSplitAmt = spiltEntry.getBigDecimal("cursplitamt");
                    // The ratio is taken to 10 decimal places with rounding mode HALF_DOWN
                    // before it is multiplied. The remainder therefore absorbs any rounding
                    // difference.
                    BigDecimal amount = curSplitAmt.divide(thispayableamount, 10, RoundingMode.HALF_DOWN).multiply(entrypaidamount);
                    remainAmount = remainAmount.subtract(amount);
                    amountMap.put(seq, amount);
                }
            } else {
                //最后一行取剩余金额
                amountMap.put(seq, remainAmount);
            }
            index++;
        }
        //赋值
        for (DynamicObject spiltEntry : spiltEntries) {
            int seq = spiltEntry.getInt("seq");
            if (amountMap.containsKey(seq)) {
                spiltEntry.set("curspiltpayamount", amountMap.get(seq));
            }
        }

    }

    /**
     * 设置清单模板
     *
     * @param contractId
     * @param listModelEntry
     */
    public static void setNewListModel(Object contractId, DynamicObjectCollection listModelEntry) {
        // Loads the same id as a contract template, only to read its contract type.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_contracttpl");
        //获取当前合同的清单单据
        QFilter contFilter = new QFilter("contractid", "=", String.valueOf(contractId));
        DynamicObjectCollection listEntries = QueryServiceHelper.query("pmct_contractlist", "listingmodel", new QFilter[]{contFilter});
        // Collects the template ids that actually have list lines for this contract. Only those
        // templates are copied back below.
        Set<Object> listModelIds = listEntries.stream().map(obj -> obj.getLong("listingmodel")).collect(Collectors.toSet());

        DynamicObjectCollection newListModelEntry = ContractTypeUtils.getListConfigs(contract.getDynamicObject("contracttype"));

        // If the contract type gives no list configuration, the existing entries are kept as they
        // are. Otherwise they are cleared and rebuilt.
        if (newListModelEntry == null) {
            return;
        }
        listModelEntry.clear();
        //字段赋值
        for (DynamicObject listConfig : newListModelEntry) {
            if (listModelIds.contains(listConfig.getPkValue())) {
                String tabname = listConfig.getString("tabname");
                String cmpRule = listConfig.getString("computerule");
                DynamicObject entry = new DynamicObject(listModelEntry.getDynamicObjectType());
                entry.set("listmodelid", listConfig.getPkValue());
                entry.set("modelname", tabname);
                // Maps the configuration's computerule code to the display marker in cmptype. Any
                // other code leaves cmptype unset.
                if ("00".equals(cmpRule)) {
                    entry.set("cmptype", "(+)");
                } else if ("01".equals(cmpRule)) {
                    entry.set("cmptype", "(-)");
                } else if ("02".equals(cmpRule)) {
                    entry.set("cmptype", "(0)");
                }
                listModelEntry.add(entry);
            }
        }
    }
}
