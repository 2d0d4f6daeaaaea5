/*
 * Works out how much of a project's budget can still be split down to its child projects, both for
 * the overall budget and for one year. There are two levels: per budget item, read from
 * budget-control detail rows, and as one total per project, read from control headers or from
 * approval bills. Each "can split" method loads the parent's OUT-type control record and calls its
 * matching "split" method. That method finds child projects through checked approval bills whose
 * parentpro is the parent and adds up the children's amounts. The result is budget minus
 * pre-occupied, occupied (or used) and already split. The approval-based methods subtract the
 * children's approval amounts from the parent's own checked approval amount. Every method is
 * static, runs its own queries and shares no state; the control-based ones catch every exception,
 * log it and return what they have built so far.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

public class ProBudgetSplitAmtHelper {
    /**
     * Shared by every try/catch below; errors are only logged here and never passed back to the
     * caller.
     */
    private static final Log log = LogFactory.getLog(ProBudgetSplitAmtHelper.class);

    /**
     * 获取项目下可拆分的项目预算（总预算
     *
     * @param project
     * @return
     */
    public static Map<Long, BigDecimal> getBudgetTotalCanSplitAmt(DynamicObject project) {
        Map<Long, BigDecimal> sumMap = new HashMap<>(16);
        try {
            //获取项目关联的项目预算（总预算
            QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
            // Only control records of the OUT budget source type count as the parent's budget that
            // can be split.
            qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
            if (totalBudgetCtrl != null) {
                //获取预算明细
                DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                // Details are keyed by budget item id. When two rows point at the same item, the
                // merge keeps the first row and ignores the later row's amounts.
                Map<Long, DynamicObject> budgetMap = details.stream().collect(Collectors.toMap(dyn -> dyn.getDynamicObject("budget").getLong("id"), dyn -> dyn, (e1, e2) -> e1));
                //获取父预算下子预算拆分总额（总预算
                Map<Long, BigDecimal> splitAmtMap = getBudgetTotalSplitAmt(project);
                for (Map.Entry<Long, DynamicObject> entry : budgetMap.entrySet()) {
                    DynamicObject detail = entry.getValue();
                    Long proBudgetId = detail.getDynamicObject("budget").getLong("id");
                    // A budget item that no child has split counts as zero split.
                    BigDecimal splitAmt = splitAmtMap.getOrDefault(proBudgetId, BigDecimal.ZERO);
                    BigDecimal budgetAmt = detail.getBigDecimal("budgetamt");
                    BigDecimal preOccupyAmt = detail.getBigDecimal("preoccupyamt");
                    BigDecimal occupyAmt = detail.getBigDecimal("occupyamt");
                    // Example: budget 100, pre-occupied 10, occupied 20 and split to children 30
                    // leaves 40 to split. The result is not clamped, so an overspent item gives a
                    // negative value. A null amount throws, and the map keeps only the items put
                    // before it.
                    BigDecimal canSplitAmt = budgetAmt.subtract(preOccupyAmt).subtract(occupyAmt).subtract(splitAmt);
                    sumMap.put(proBudgetId, canSplitAmt);
                }
            }
        } catch (Exception e) {
            // Any failure leaves the map partly or wholly empty, and it is still returned, so
            // callers see missing items rather than an error.
            log.error(e);
        }
        return sumMap;
    }

    /**
     * 获取项目下可拆分的项目年度预算
     *
     * @param project
     * @return
     */
    public static Map<Long, BigDecimal> getBudgetYearCanSplitAmt(DynamicObject project, Date year) {
        Map<Long, BigDecimal> sumMap = new HashMap<>(16);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            // A null year falls back to the current date. The formatter keeps only the four-digit
            // year, taken in the default time zone.
            int yearInt = Integer.parseInt(sdf.format(year != null ? year : new Date()));
            //获取项目关联的项目预算（年预算
            QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
            // YEAR(yyear) compares only the year part of the stored date, so a record dated on any
            // day of that year matches.
            qFilter.and("YEAR(yyear)", "=", yearInt);
            qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
            if (yearBudgetCtrl != null) {
                //获取预算明细
                DynamicObjectCollection details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                Map<Long, DynamicObject> budgetMap = details.stream().collect(Collectors.toMap(dyn -> dyn.getDynamicObject("budget").getLong("id"), dyn -> dyn, (e1, e2) -> e1));
                //获取父预算下子预算拆分总额（年预算
                Map<Long, BigDecimal> splitAmtMap = getBudgetYearSplitAmt(project, year != null ? year : new Date());
                for (Map.Entry<Long, DynamicObject> entry : budgetMap.entrySet()) {
                    DynamicObject detail = entry.getValue();
                    Long proBudgetId = detail.getDynamicObject("budget").getLong("id");
                    BigDecimal splitAmt = splitAmtMap.getOrDefault(proBudgetId, BigDecimal.ZERO);
                    BigDecimal budgetAmt = detail.getBigDecimal("budgetamt");
                    BigDecimal preOccupyUsageAmt = detail.getBigDecimal("preoccupyusageamt");
                    BigDecimal usageAmt = detail.getBigDecimal("usageamt");
                    // The year variant subtracts the usage figures instead of the occupied ones;
                    // for example, 50 budget - 5 pre-occupied usage - 15 usage - 10 split = 20.
                    BigDecimal canSplitAmt = budgetAmt.subtract(preOccupyUsageAmt).subtract(usageAmt).subtract(splitAmt);
                    sumMap.put(proBudgetId, canSplitAmt);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return sumMap;
    }

    /**
     * 获取父项目下子项目预算拆分总额汇总（总预算
     *
     * @param proObj
     * @return Map<项目预算id, 总已拆分金额>
     */
    public static Map<Long, BigDecimal> getBudgetTotalSplitAmt(DynamicObject proObj) {
        Map<Long, BigDecimal> sumMap = new HashMap<>(16);
        try {
            // Children are found through approval bills whose parentpro is this project. Only
            // Checked bills count, so children still awaiting audit are not treated as split here.
            QFilter parentProFilter = new QFilter("parentpro", "=", proObj.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
            DynamicObject[] childApprovals = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "pro", new QFilter[]{parentProFilter, statusFilter});
            // With no checked child bills the map stays empty, and callers then default every item
            // to zero.
            if (childApprovals.length > 0) {
                // Collecting into a set means a child with several checked bills is queried, and
                // so summed, only once.
                Set<Long> childProIdSet = Arrays.stream(childApprovals).map(dyn -> dyn.getDynamicObject("pro").getLong("id")).collect(Collectors.toSet());
                QFilter proFilter = new QFilter("project", "in", childProIdSet);
                // Loads only the columns the loop reads, across the detail rows of all children at
                // once.
                DynamicObject[] ctrlDetails = QueryDataServiceUtils.loadDyn("pmas_tbudgetctrldetail", "id,budget,budgetamt", new QFilter[]{proFilter});
                for (DynamicObject detail : ctrlDetails) {
                    Long budgetId = detail.getDynamicObject("budget").getLong("id");
                    BigDecimal budgetAmt = detail.getBigDecimal("budgetamt");
                    // Amounts are added up per budget id. For example, child A giving 30 and child
                    // B giving 20 for the same item yields 50; the first hit stores the amount as
                    // it is.
                    if (sumMap.containsKey(budgetId)) {
                        sumMap.put(budgetId, sumMap.get(budgetId).add(budgetAmt));
                    } else {
                        sumMap.put(budgetId, budgetAmt);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return sumMap;
    }

    /**
     * 获取父项目下子项目预算拆分总额汇总（年预算
     *
     * @param proObj
     * @param year
     * @return Map<项目预算id, 总已拆分金额>
     */
    public static Map<Long, BigDecimal> getBudgetYearSplitAmt(DynamicObject proObj, Date year) {
        Map<Long, BigDecimal> sumMap = new HashMap<>(16);
        try {
            QFilter parentProFilter = new QFilter("parentpro", "=", proObj.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
            DynamicObject[] childApprovals = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "pro", new QFilter[]{parentProFilter, statusFilter});
            if (childApprovals.length > 0) {
                Set<Long> childProIdSet = Arrays.stream(childApprovals).map(dyn -> dyn.getDynamicObject("pro").getLong("id")).collect(Collectors.toSet());
                QFilter proFilter = new QFilter("project", "in", childProIdSet);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                // The year is reduced to its four-digit number. A null year throws here, and the
                // catch then returns an empty map.
                int yearInt = Integer.parseInt(sdf.format(year));
                // Matches child detail rows by the year part of their year field only.
                QFilter yearFilter = new QFilter("YEAR(year)", "=", yearInt);
                DynamicObject[] ctrlDetails = QueryDataServiceUtils.loadDyn("pmas_ybudgetctrldetail", "id,budget,budgetamt", new QFilter[]{proFilter, yearFilter});
                for (DynamicObject detail : ctrlDetails) {
                    Long budgetId = detail.getDynamicObject("budget").getLong("id");
                    BigDecimal budgetAmt = detail.getBigDecimal("budgetamt");
                    if (sumMap.containsKey(budgetId)) {
                        sumMap.put(budgetId, sumMap.get(budgetId).add(budgetAmt));
                    } else {
                        sumMap.put(budgetId, budgetAmt);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return sumMap;
    }

    /**
     * 获取项目下可拆分总额
     *
     * @param project
     * @return
     */
    public static BigDecimal getProjectTotalCanSplitAmt(DynamicObject project) {
        BigDecimal sumAmt = BigDecimal.ZERO;
        try {
            //获取项目关联的项目预算（总预算
            QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
            qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
            if (totalBudgetCtrl != null) {
                //获取父预算下子预算拆分总额
                BigDecimal splitAmt = getProjectTotalSplitAmt(project);
                //预占额
                BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                //占用额
                BigDecimal occupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                //预算额
                BigDecimal budgetAmt = totalBudgetCtrl.getBigDecimal("tbudgetamt");
                // Header-level example: 1000 budget - 100 pre-occupied - 200 occupied - 300 split
                // = 400. A negative result is returned as is.
                sumAmt = budgetAmt.subtract(preOccupyAmt).subtract(occupyAmt).subtract(splitAmt);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return sumAmt;
    }

    /**
     * 获取项目下可拆分年度预算
     *
     * @param proObj
     * @return
     */
    public static BigDecimal getProjectYearCanSplitAmt(DynamicObject proObj, Date year) {
        BigDecimal sumAmt = BigDecimal.ZERO;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            // The same current-date fallback is applied again when the year is passed to
            // getProjectYearSplitAmt, so the parent and child queries always use the same year.
            int yearInt = Integer.parseInt(sdf.format(year != null ? year : new Date()));
            //获取项目关联的项目预算（年预算）
            QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(proObj.getPkValue().toString()));
            qFilter.and("YEAR(yyear)", "=", yearInt);
            qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
            if (yearBudgetCtrl != null) {
                //获取父预算下子预算年度拆分总额
                BigDecimal splitAmt = getProjectYearSplitAmt(proObj, year != null ? year : new Date());
                //预占额
                BigDecimal preOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                //占用额
                BigDecimal usageAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
                //预算额
                BigDecimal budgetAmt = yearBudgetCtrl.getBigDecimal("ybudgetamt");
                // Example: 800 budget - 50 pre-occupied usage - 150 usage - 200 split to children
                // = 400.
                sumAmt = budgetAmt.subtract(preOccupyUsageAmt).subtract(usageAmt).subtract(splitAmt);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return sumAmt;
    }

    /**
     * 获取父项目下子项目预算拆分总额（总预算
     *
     * @param proObj
     * @return BigDecimal
     */
    public static BigDecimal getProjectTotalSplitAmt(DynamicObject proObj) {
        BigDecimal sumAmt = BigDecimal.ZERO;
        try {
            QFilter parentProFilter = new QFilter("parentpro", "=", proObj.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
            // Only Checked child approval bills count, as in the per-item methods.
            DynamicObject[] childApprovals = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "pro", new QFilter[]{parentProFilter, statusFilter});
            if (childApprovals.length > 0) {
                Set<Long> childProIdSet = Arrays.stream(childApprovals).map(dyn -> dyn.getDynamicObject("pro").getLong("id")).collect(Collectors.toSet());
                QFilter proFilter = new QFilter("tproject", "in", childProIdSet);
                // Only the children's tbudgetamt is read, and it is summed over every control
                // header found for them.
                DynamicObject[] ctrls = QueryDataServiceUtils.loadDyn("pmas_totalbudgetctrl", "id,tbudgetamt", new QFilter[]{proFilter});
                for (DynamicObject ctrl : ctrls) {
                    BigDecimal budgetAmt = ctrl.getBigDecimal("tbudgetamt");
                    // A null amount throws. The catch then leaves sumAmt at the total added before
                    // that record, and that total is returned.
                    sumAmt = sumAmt.add(budgetAmt);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return sumAmt;
    }


    /**
     * 获取父项目下子项目预算拆分总额（年预算
     *
     * @param proObj
     * @param year
     * @return BigDecimal
     */
    public static BigDecimal getProjectYearSplitAmt(DynamicObject proObj, Date year) {
        BigDecimal sumAmt = BigDecimal.ZERO;
        try {
            QFilter parentProFilter = new QFilter("parentpro", "=", proObj.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
            DynamicObject[] childApprovals = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "pro", new QFilter[]{parentProFilter, statusFilter});
            if (childApprovals.length > 0) {
                Set<Long> childProIdSet = Arrays.stream(childApprovals).map(dyn -> dyn.getDynamicObject("pro").getLong("id")).collect(Collectors.toSet());
                QFilter proFilter = new QFilter("yproject", "in", childProIdSet);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                // A null year throws here, and the method returns zero through the catch.
                int yearInt = Integer.parseInt(sdf.format(year));
                QFilter yearFilter = new QFilter("YEAR(yyear)", "=", yearInt);
                // Sums ybudgetamt over the children's year control headers for that year.
                DynamicObject[] ctrls = QueryDataServiceUtils.loadDyn("pmas_ybudgetctrl", "id,budget,ybudgetamt", new QFilter[]{proFilter, yearFilter});
                for (DynamicObject ctrl : ctrls) {
                    BigDecimal budgetAmt = ctrl.getBigDecimal("ybudgetamt");
                    sumAmt = sumAmt.add(budgetAmt);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return sumAmt;
    }

    /**
     * 获取项目经费总预算可拆分金额
     *
     * @param proObj
     * @return BigDecimal
     */
    public static BigDecimal getProjectCanSplitBudgetAmt(DynamicObject proObj) {
        BigDecimal sumAmt = BigDecimal.ZERO;
        QFilter proFilter = new QFilter("pro", "=", proObj.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
        // The parent's own Checked approval bill supplies the starting amount. Without one, zero
        // is returned whatever the children hold.
        DynamicObject parentApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proFilter, statusFilter});
        if (parentApproval == null) {
            return sumAmt;
        }
        // A missing projcetbugamt on the parent counts as zero, so the result can only go negative
        // through the children.
        BigDecimal proBudgetAmt = parentApproval.getBigDecimal("projcetbugamt") != null ? parentApproval.getBigDecimal("projcetbugamt") : BigDecimal.ZERO;

        QFilter parentProFilter = new QFilter("parentpro", "=", proObj.getPkValue());
        // Unlike the control-based methods, this also counts children whose bills are UnChecked,
        // so amounts still awaiting audit already reduce what can be split.
        QFilter childStatusFilter = new QFilter("billstatus", "in", new String[]{StatusEnum.Checked.toString(), StatusEnum.UnChecked.toString()});
        // Only ids are fetched first. The full approval objects are then loaded by primary key,
        // and their projcetbugamt is read from those.
        DynamicObject[] childApprovalPks = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "id", new QFilter[]{childStatusFilter, parentProFilter});
        Object[] pks = Arrays.stream(childApprovalPks).map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] childApprovalList = QueryDataServiceUtils.loadDyn(pks, EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
        // Null child amounts count as zero; for example, parent 1000 with children 300 and 200
        // gives 500. This method has no try/catch, so query failures reach the caller.
        BigDecimal childProBudgetAmtSum = Arrays.stream(childApprovalList).map(dyn -> dyn.getBigDecimal("projcetbugamt") != null ? dyn.getBigDecimal("projcetbugamt") : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
        sumAmt = proBudgetAmt.subtract(childProBudgetAmtSum);
        return sumAmt;
    }

    /**
     * Returns the same child sum that getProjectCanSplitBudgetAmt subtracts, but it does not need
     * a parent approval bill and returns zero for a null project.
     */
    public static BigDecimal getProjectSplitedApprovalAmt(DynamicObject proObj) {
        BigDecimal childProBudgetAmtSum = BigDecimal.ZERO;
        if (proObj == null) {
            // Guarding null here avoids the NullPointerException that getPkValue would otherwise
            // throw.
            return childProBudgetAmtSum;
        }
        QFilter parentProFilter = new QFilter("parentpro", "=", proObj.getPkValue());
        QFilter childStatusFilter = new QFilter("billstatus", "in", new String[]{StatusEnum.Checked.toString(), StatusEnum.UnChecked.toString()});
        DynamicObject[] childApprovalPks = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "id", new QFilter[]{childStatusFilter, parentProFilter});
        Object[] pks = Arrays.stream(childApprovalPks).map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] childApprovalList = QueryDataServiceUtils.loadDyn(pks, EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
        childProBudgetAmtSum = Arrays.stream(childApprovalList).map(dyn -> dyn.getBigDecimal("projcetbugamt") != null ? dyn.getBigDecimal("projcetbugamt") : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
        return childProBudgetAmtSum;
    }

    /**
     * 获取项目经费年度预算可拆分金额
     *
     * @param proObj
     * @return BigDecimal
     */
    public static BigDecimal getProjectCanSplitYearBudgetAmt(DynamicObject proObj) {
        BigDecimal sumAmt = BigDecimal.ZERO;
        QFilter proFilter = new QFilter("pro", "=", proObj.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
        DynamicObject parentApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proFilter, statusFilter});
        if (parentApproval == null) {
            return sumAmt;
        }
        // Same flow as getProjectCanSplitBudgetAmt, using proyearbudgetamt instead. No year filter
        // is applied, so every matching child bill is summed whatever year it holds.
        BigDecimal proYearBudgetAmt = parentApproval.getBigDecimal("proyearbudgetamt") != null ? parentApproval.getBigDecimal("proyearbudgetamt") : BigDecimal.ZERO;
        QFilter parentProFilter = new QFilter("parentpro", "=", proObj.getPkValue());
        QFilter childStatusFilter = new QFilter("billstatus", "in", new String[]{StatusEnum.Checked.toString(), StatusEnum.UnChecked.toString()});
        DynamicObject[] childApprovalPks = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "id", new QFilter[]{childStatusFilter, parentProFilter});
        Object[] pks = Arrays.stream(childApprovalPks).map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] childApprovalList = QueryDataServiceUtils.loadDyn(pks, EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
        BigDecimal childProYearBudgetAmtSum = Arrays.stream(childApprovalList).map(dyn -> dyn.getBigDecimal("proyearbudgetamt") != null ? dyn.getBigDecimal("proyearbudgetamt") : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Example: parent year amount 600 with children 250 and 100 gives 250. Failures are not
        // caught here either.
        sumAmt = proYearBudgetAmt.subtract(childProYearBudgetAmtSum);
        return sumAmt;
    }


    /**
     * 获取项目下子项目数据年度预算拆分总额汇总
     *
     * @param proObj
     * @return BigDecimal
     */
    public static BigDecimal getProjectSplitedYearApprovalAmt(DynamicObject proObj) {
        BigDecimal childProBudgetAmtSum = BigDecimal.ZERO;
        // A null project gives zero, and no query runs.
        if (proObj == null) {
            return childProBudgetAmtSum;
        }
        QFilter parentProFilter = new QFilter("parentpro", "=", proObj.getPkValue());
        QFilter childStatusFilter = new QFilter("billstatus", "in", new String[]{StatusEnum.Checked.toString(), StatusEnum.UnChecked.toString()});
        DynamicObject[] childApprovalPks = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "id", new QFilter[]{childStatusFilter, parentProFilter});
        Object[] pks = Arrays.stream(childApprovalPks).map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] childApprovalList = QueryDataServiceUtils.loadDyn(pks, EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
        // Sums proyearbudgetamt over checked and unchecked child bills; this is the amount that
        // getProjectCanSplitYearBudgetAmt subtracts from the parent.
        childProBudgetAmtSum = Arrays.stream(childApprovalList).map(dyn -> dyn.getBigDecimal("proyearbudgetamt") != null ? dyn.getBigDecimal("proyearbudgetamt") : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
        return childProBudgetAmtSum;
    }

}
