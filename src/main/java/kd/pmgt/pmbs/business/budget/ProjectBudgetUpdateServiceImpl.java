/*
 * Keeps the budget balances of cost-controlled projects in step with business bills, and writes an
 * execution record for every change. The occupy methods move a bill's amount through pre-occupied,
 * occupied, returned and released states on the total control record and its per-budget detail.
 * The execute methods do the same for pre-occupied usage and usage, and also touch the year
 * control and year detail records. The shared state is the set of `pmas_budgetexerecord` rows.
 * `logBudgetRecord` first marks the records of the opposing action invalid and then inserts a new
 * effective one. Later calls such as `occupyEffect`, `executeEffect`, `executeReturn` and
 * `executeRelease` read these records back to learn what was reserved earlier, so each bill is
 * expected to reach them in lifecycle order. The map-driven methods hand a reservation from a
 * source bill to a downstream bill by invalidating source records and creating balance and
 * downstream records.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * The class holds no fields, so every balance and record lives in the persisted entities. Each
 * method loads a record, changes it and saves it at once, with one save per record touched. Later
 * rows in the same loop reload records and so build on what earlier rows saved.
 */
public class ProjectBudgetUpdateServiceImpl implements ProjectBudgetUpdateService {

    /**
     * 占用预算
     * 1、预算总控单/预算项目控制明细单 预占用金额 <- 预占用金额 + 本单预算金额
     * 2、记录预算执行记录
     */
    @Override
    public void occupyOccupy(BudgetParam budgetParam) {
        // Each qualifying row adds its amount to `tpreoccupyamt` on the total control found by
        // project and budget type. When the row names a budget, the amount is also added to
        // `preoccupyamt` on the matching detail. If either record is missing, that level is
        // skipped without error, but the execution record is still logged for the row.
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            // A row without a project is ignored completely: no balance changes and no execution
            // record. The same three gates (project present, cost control on, new control on) open
            // every row loop in this class.
            if (project == null) {
                continue;
            }
            // 判断是否勾选了项目预算管控校验
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                // 没有管控不做预算的占用
                continue;
            }
            // 判断是否启用了新管控
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            // The budget type value feeds both lookups. The total control filters on `t`-prefixed
            // fields (`tproject`, `tbudgettype`), while the detail entity uses the plain names.
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            QFilter filter = new QFilter("tproject", "=", project.getPkValue())
                    .and("tbudgettype", "=", budgetType);
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                // For example, with `tpreoccupyamt` at 1000 and a row amount of 200, the field
                // becomes 1200. A second row of the same project and type reloads the saved 1200
                // and adds its own amount.
                BigDecimal newPreOccupyAmt = preOccupyAmt.add(amount);
                totalBudgetCtrl.set("tpreoccupyamt", newPreOccupyAmt);
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }
            // The detail level is only touched when the row carries a budget. After both levels,
            // `logBudgetRecord` logs a TAKE_OPERATION record, which first invalidates this bill's
            // effective CLEAR and RETURN records for the same control target.
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                filter = new QFilter("project", "=", project.getPkValue())
                        .and("budgettype", "=", budgetType)
                        .and("budget", "=", budget.getPkValue());
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail != null) {
                    BigDecimal sumPreOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                    BigDecimal newSumPreOccupyAmt = sumPreOccupyAmt.add(amount);
                    totalBudgetCtrlDetail.set("preoccupyamt", newSumPreOccupyAmt);
                    SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrlDetail});
                }
            }
            //记录预算执行记录
            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.TAKEOPERATION);
        }
    }

    /**
     * 生效
     */
    @Override
    public void occupyEffect(BudgetParam budgetParam) {
        // Converts pre-occupied amounts into occupied ones. The pre-occupied amount that is taken
        // away depends on whether the bill's current total matches what was reserved before,
        // according to the execution records.
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        String billId = budgetParam.bill.getPkValue().toString();
        String controlTarget = budgetParam.regBillInfo.getString("controltarget");
        String budgetAction = budgetParam.budgetAction;
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
        // 记录每个项目的金额
        Map<String, BigDecimal> proTotalAmtMap = new HashMap<>(16);
        // 记录每个预算的金额
        Map<String, BigDecimal> budgetTotalAmtMap = new HashMap<>(16);
        // The first pass only totals the amounts of qualifying rows, per project key and per
        // budget key. The second pass needs these bill-wide totals before any record is changed.
        // Both passes apply the same three gates, so they see the same rows.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            // 判断是否勾选了项目预算管控校验
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                // 没有管控不做预算的占用
                continue;
            }
            // 判断是否启用了新管控
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            BigDecimal amount = budgetRegValue.getAmountValue();
            // Example: two rows of one project with amounts 200 and 150 leave 350 under that
            // project's key. A row without a budget still counts toward its project total but not
            // toward any budget total.
            BigDecimal proTotalAmt = proTotalAmtMap.get(project.getPkValue().toString());
            if (proTotalAmt == null) {
                proTotalAmt = BigDecimal.ZERO;
            }
            // 记录项目金额
            proTotalAmtMap.put(project.getPkValue().toString(), proTotalAmt.add(amount));
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                BigDecimal budgetTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                if (budgetTotalAmt == null) {
                    budgetTotalAmt = BigDecimal.ZERO;
                }
                // 记录预算金额
                budgetTotalAmtMap.put(budget.getPkValue().toString(), budgetTotalAmt.add(amount));
            }
        }
        // These maps only act as "already handled" markers, one entry per project or budget key.
        // They make the previously reserved amount come off the pre-occupied balance once per bill
        // rather than once per row. The stored value itself is never read.
        Map<String, BigDecimal> proPreOccupyAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budgetPreOccupyAmtMap = new HashMap<>(16);
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            // 判断是否勾选了项目预算管控校验
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                // 没有管控不做预算的占用
                continue;
            }
            // 判断是否启用了新管控
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            QFilter filter = new QFilter("tproject", "=", project.getPkValue())
                    .and("tbudgettype", "=", budgetType);
            // The total control is reloaded for every row, so a second row of the same project
            // sees the first row's saved result.
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                BigDecimal newPreOccupyAmount = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                // 获取占用金额当前项目的总金额
                BigDecimal proTotalAmt = proTotalAmtMap.get(project.getPkValue().toString()) == null ? BigDecimal.ZERO : proTotalAmtMap.get(project.getPkValue().toString());
                // 查询上次占用的金额
                BigDecimal lastOpAmount = getLastOpAmount(billId, null, controlTargetEnum.getValue(), project, budgetAction);
                // If the reserved total from the records differs from the bill's current total,
                // the whole reserved amount is removed on the first row of the project, and later
                // rows remove nothing. Example: reserved 300, rows 200 and 150, so the total is
                // 350 and differs. Row one takes 300 off pre-occupied, row two takes 0, and
                // occupied rises by 200 and then 150. If the totals match (100 + 200 = 300), each
                // row removes its own amount.
                if (lastOpAmount.compareTo(proTotalAmt) != 0) {
                    BigDecimal proPreOccupyAmt = proPreOccupyAmtMap.get(project.getPkValue().toString());
                    if (proPreOccupyAmt == null) {
                        // 金额有变化时，减掉的是上次占用的金额
                        newPreOccupyAmount =
                                newPreOccupyAmount.subtract(lastOpAmount);
                        proPreOccupyAmtMap.put(project.getPkValue().toString(), newPreOccupyAmount);
                    }
                } else {
                    // With unchanged totals, the reserved amount and the row amounts agree, so
                    // removing row by row leaves the same end balance as removing the reserved
                    // total once.
                    newPreOccupyAmount = newPreOccupyAmount.subtract(amount);
                }
                totalBudgetCtrl.set("tpreoccupyamt", newPreOccupyAmount);
                // Occupied always grows by the row's current amount, whichever branch adjusted
                // pre-occupied. Across the bill, occupied therefore grows by the bill's new total.
                BigDecimal occupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                BigDecimal newOccupyAmt = occupyAmt.add(amount);
                totalBudgetCtrl.set("toccupyamt", newOccupyAmt);
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                filter = new QFilter("project", "=", project.getPkValue())
                        .and("budgettype", "=", budgetType)
                        .and("budget", "=", budget.getPkValue());
                // The detail level repeats the project-level logic keyed by budget.
                // `getLastOpAmount` is called with the budget, so only that budget's earlier TAKE
                // records are summed.
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail != null) {
                    BigDecimal newSumPreOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                    // 获取占用金额当前预算的总金额
                    BigDecimal budgetTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString()) == null ? BigDecimal.ZERO : budgetTotalAmtMap.get(budget.getPkValue().toString());
                    // 查询上次占用的金额
                    BigDecimal lastOpAmount = getLastOpAmount(billId, budget, controlTargetEnum.getValue(), project, budgetAction);
                    // Example at budget level: earlier TAKE records for budget B sum to 80 and the
                    // bill now gives B 100. The first row of B subtracts 80 from `preoccupyamt`,
                    // and each row of B adds its amount to `occupyamt`.
                    if (lastOpAmount.compareTo(budgetTotalAmt) != 0) {
                        BigDecimal budgetPreOccupyAmt = budgetPreOccupyAmtMap.get(budget.getPkValue().toString());
                        if (budgetPreOccupyAmt == null) {
                            // 金额有变化时，减掉的是上次占用的金额
                            newSumPreOccupyAmt =
                                    newSumPreOccupyAmt.subtract(lastOpAmount);
                            budgetPreOccupyAmtMap.put(budget.getPkValue().toString(), newSumPreOccupyAmt);
                        }
                    } else {
                        newSumPreOccupyAmt = newSumPreOccupyAmt.subtract(amount);
                    }
                    totalBudgetCtrlDetail.set("preoccupyamt", newSumPreOccupyAmt);
                    BigDecimal sumOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("occupyamt");
                    BigDecimal newSumOccupyAmt = sumOccupyAmt.add(amount);
                    totalBudgetCtrlDetail.set("occupyamt", newSumOccupyAmt);
                    SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrlDetail});
                }
            }
            //记录预算执行记录
            // Afterwards the row is logged as EXEC_OPERATION. The log first invalidates this bill's
            // effective RETURN records, and when the action is `execProjectBudget` it also rewrites
            // earlier record amounts through `updateRecordAmt`.
            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.EXEC_OPERATION, BudgetControlTypeEnum.TAKEOPERATION);
        }
    }

    /**
     * 反生效
     */
    @Override
    public void occupyReturn(BudgetParam budgetParam) {
        // Reverses an effect row by row: the amount goes back to pre-occupied and leaves occupied,
        // on both the total control and the detail. Example: pre-occupied 0 and occupied 500 with
        // a row of 500 become 500 and 0.
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            // 判断是否勾选了项目预算管控校验
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                // 没有管控不做预算的占用
                continue;
            }
            // 判断是否启用了新管控
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            QFilter filter = new QFilter("tproject", "=", project.getPkValue())
                    .and("tbudgettype", "=", budgetType);
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                // Both fields change on the same loaded record before one save, so the pair stays
                // consistent for this row.
                BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                BigDecimal newPreOccupyAmount = preOccupyAmt.add(amount);
                totalBudgetCtrl.set("tpreoccupyamt", newPreOccupyAmount);
                // The row's current amount is subtracted, not an amount read from the execution
                // records. The bill's rows are expected to carry the amounts that were made
                // effective.
                BigDecimal occupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                BigDecimal newOccupyAmt = occupyAmt.subtract(amount);
                totalBudgetCtrl.set("toccupyamt", newOccupyAmt);
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                filter = new QFilter("project", "=", project.getPkValue())
                        .and("budgettype", "=", budgetType)
                        .and("budget", "=", budget.getPkValue());
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail != null) {
                    BigDecimal sumPreOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                    BigDecimal newSumPreOccupyAmt = sumPreOccupyAmt.add(amount);
                    totalBudgetCtrlDetail.set("preoccupyamt", newSumPreOccupyAmt);
                    BigDecimal sumOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("occupyamt");
                    BigDecimal newSumOccupyAmt = sumOccupyAmt.subtract(amount);
                    totalBudgetCtrlDetail.set("occupyamt", newSumOccupyAmt);
                    SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrlDetail});
                }
            }
            //记录预算执行记录
            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.RETURN_OPERATION, BudgetControlTypeEnum.TAKEOPERATION);
        }
    }

    /**
     * Releases a pre-occupation: the row amount is taken off `tpreoccupyamt` and off the detail's
     * `preoccupyamt`, undoing `occupyOccupy`. The CLEAR_OPERATION record logged afterwards
     * invalidates this bill's effective TAKE records for the same control target.
     */
    @Override
    public void occupyRelease(BudgetParam budgetParam) {
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            // 判断是否勾选了项目预算管控校验
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                // 没有管控不做预算的占用
                continue;
            }
            // 判断是否启用了新管控
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            QFilter filter = new QFilter("tproject", "=", project.getPkValue())
                    .and("tbudgettype", "=", budgetType);
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                // Occupied amounts are not touched here; only the pre-occupied field is lowered.
                BigDecimal newPreOccupyAmt = preOccupyAmt.subtract(amount);
                totalBudgetCtrl.set("tpreoccupyamt", newPreOccupyAmt);
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                filter = new QFilter("project", "=", project.getPkValue())
                        .and("budgettype", "=", budgetType)
                        .and("budget", "=", budget.getPkValue());
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail != null) {
                    BigDecimal sumPreOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                    BigDecimal newSumPreOccupyAmt = sumPreOccupyAmt.subtract(amount);
                    totalBudgetCtrlDetail.set("preoccupyamt", newSumPreOccupyAmt);
                    SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrlDetail});
                }
            }
            //记录预算执行记录
            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.CLEAR_OPERATION, BudgetControlTypeEnum.TAKEOPERATION);
        }
    }


    /**
     * 占用执行
     */
    @Override
    public void executeOccupy(BudgetParam budgetParam) {
        // Reserves usage for each qualifying row. The total control's `tpreoccupyusageamt` always
        // grows by the row amount. How the year level is charged depends on the project's control
        // type: summed-year control may draw first on the previous year's unused balance, year
        // control charges the current year, and other types only log. Rows without a budget update
        // the year control. Rows with a budget also update the total detail and the year detail.
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            // 判断是否勾选了项目预算管控校验
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                // 没有管控不做预算的占用
                continue;
            }
            // 判断是否启用了新管控
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            // Unlike the occupy methods, a row without a business date is skipped before any
            // balance changes, because the target year comes from this date.
            Date bizDate = budgetRegValue.getBizDateValue();
            if (bizDate == null) {
                continue;
            }
            // The year is taken in the JVM default time zone. A date near midnight on 31 December
            // can therefore fall into different years on servers in different zones.
            Instant instant = bizDate.toInstant();
            ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
            int year = zonedDateTime.getYear();
            int lastYear = year - 1;

            // 更新总预算控制
            QFilter filter = new QFilter("tproject", "=", project.getPkValue())
                    .and("tbudgettype", "=", budgetType);
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                // This total-level increase happens for every dated row, before and regardless of
                // any year split below.
                BigDecimal preOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                BigDecimal newPreOccupyUsageAmt = preOccupyUsageAmt.add(amount);
                totalBudgetCtrl.set("tpreoccupyusageamt", newPreOccupyUsageAmt);
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }

            // The control type is read once per row and steers both the no-budget and the
            // with-budget branches.
            ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
            DynamicObject budget = budgetRegValue.getBudgetValue();
            // With no budget on the row, only the year control (`pmas_ybudgetctrl`) is involved.
            // It is loaded for the row's year up front, because each control-type branch may add
            // to it.
            if (budget == null) {
                filter = new QFilter("yproject", "=", project.getPkValue())
                        .and("ybudgettype", "=", budgetType)
                        .and("YEAR(yyear)", "=", year);
                DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});

                // Summed-year control: the previous year's unused balance is spent first, and only
                // the remainder falls on the current year.
                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())) {
                    // 更新年度预算控制单信息：按项目+预算类型+年更新年度预算控制单
                    zonedDateTime = zonedDateTime.minusYears(1);
                    // 控制单
                    filter = new QFilter("yproject", "=", project.getPkValue())
                            .and("ybudgettype", "=", budgetType)
                            .and("YEAR(yyear)", "=", lastYear);
                    // Last year's control is found by the year part of `yyear`, so any date within
                    // that year matches.
                    DynamicObject lastYearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                    if (lastYearBudgetCtrl != null) {
                        BigDecimal lastYearBudgetAmt = lastYearBudgetCtrl.getBigDecimal("ybudgetamt");
                        BigDecimal lastYearPreUsageAmt = lastYearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                        BigDecimal lastYearUsageAmt = lastYearBudgetCtrl.getBigDecimal("yusageamt");
                        // 上一年可用余额 = 上一年预算金额 - 上一年预占用使用金额 - 上一年使用金额
                        BigDecimal lastYearAvailableBalance =
                                lastYearBudgetAmt.subtract(lastYearPreUsageAmt).subtract(lastYearUsageAmt);
                        // The test is strictly greater. Example: last year's budget 1000,
                        // pre-usage 600 and usage 300 leave a balance of 100. A row of 50 goes
                        // fully to last year. A row of 250 puts 100 on last year and 150 on this
                        // year. A row of exactly 100 takes the else branch: 100 on last year, plus
                        // a 0 charge and a 0-amount record on this year if its control exists.
                        if (lastYearAvailableBalance.compareTo(amount) > 0) {
                            // 上一年总预算控制单.预占用使用金额 <- 预占用使用金额 + 上一年本单预算金额
                            lastYearBudgetCtrl.set("ypreoccupyusageamt", lastYearPreUsageAmt.add(amount));

                            // The row object is changed in place, so `logBudgetRecord` writes a
                            // biz date one year earlier and the record's year, quarter and month
                            // follow it. `minusYears` keeps month and day and clamps 29 February
                            // to 28 February.
                            budgetRegValue.setBizDateValue(Date.from(zonedDateTime.toInstant()));
                            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                        } else {
                            // 上一年预算不足：先占用上一年可用余额，差额占用当前年度
                            if (lastYearAvailableBalance.compareTo(BigDecimal.ZERO) > 0) {
                                // 上一年总预算控制单.预占用使用金额 <- 预占用使用金额 + 上一年可用余额
                                lastYearBudgetCtrl.set("ypreoccupyusageamt", lastYearPreUsageAmt.add(lastYearAvailableBalance));

                                // The partial charge is logged with last year's date and only the
                                // available balance as amount, so it becomes a separate execution
                                // record from the current-year part.
                                budgetRegValue.setBizDateValue(Date.from(zonedDateTime.toInstant()));
                                budgetRegValue.setAmountValue(lastYearAvailableBalance);
                                logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                            }
                            // The remainder is charged to the current year only if this year's
                            // control exists. Otherwise the remainder is neither charged nor
                            // logged.
                            if (yearBudgetCtrl != null) {
                                BigDecimal yearPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                                // The remainder uses the original row amount captured before the
                                // row object was changed, less what last year took (nothing when
                                // its balance is not positive). The row's amount and date are then
                                // set back to the remainder and the real business date for the
                                // second log entry.
                                BigDecimal diffAmt = amount.subtract(lastYearAvailableBalance.max(BigDecimal.ZERO));
                                BigDecimal newYearPreOccupyUsageAmt = yearPreOccupyUsageAmt.add(diffAmt);
                                yearBudgetCtrl.set("ypreoccupyusageamt", newYearPreOccupyUsageAmt);

                                budgetRegValue.setAmountValue(diffAmt);
                                budgetRegValue.setBizDateValue(bizDate);
                                logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                            }
                        }
                        // Last year's control is saved whichever way the split went. The current
                        // year's control is saved once, further down.
                        SaveServiceHelper.save(new DynamicObject[]{lastYearBudgetCtrl});
                    } else {
                        // 上一年年度预算控制单不存在：更新当前年度
                        if (yearBudgetCtrl != null) {
                            // With no control for last year, the whole amount lands on the current
                            // year, and the row is logged only when that year's control exists.
                            BigDecimal yearPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                            BigDecimal newYearPreOccupyUsageAmt = yearPreOccupyUsageAmt.add(amount);
                            yearBudgetCtrl.set("ypreoccupyusageamt", newYearPreOccupyUsageAmt);
                            //记录预算执行记录
                            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                        }
                    }
                } else if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                    // 更新年度预算控制单的控制数据
                    if (yearBudgetCtrl != null) {
                        BigDecimal yearPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                        BigDecimal newYearPreOccupyUsageAmt = yearPreOccupyUsageAmt.add(amount);
                        yearBudgetCtrl.set("ypreoccupyusageamt", newYearPreOccupyUsageAmt);

                        logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                    }
                } else {
                    // For control types other than summed-year and year, nothing at year level
                    // changes. The row is still logged so later execute steps can find it.
                    logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                }

                // The current-year control is saved after every branch so that one save covers any
                // change made above. It is skipped when the record is missing.
                if (yearBudgetCtrl != null) {
                    SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
                }
            }
            // With a budget, the total detail takes the full amount, and the year control and year
            // detail are loaded for the row's year before the control-type branches.
            if (budget != null) {
                filter = new QFilter("project", "=", project.getPkValue())
                        .and("budgettype", "=", budgetType)
                        .and("budget", "=", budget.getPkValue());
                // The detail grows by the whole row amount even when the year split below moves
                // part of it to last year. Year splitting only affects year-level records.
                DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (tBudgetCtrlDetail != null) {
                    BigDecimal tPreOccupyUsageAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                    BigDecimal newTPreOccupyUsageAmt = tPreOccupyUsageAmt.add(amount);
                    tBudgetCtrlDetail.set("preoccupyusageamt", newTPreOccupyUsageAmt);
                    SaveServiceHelper.save(new DynamicObject[]{tBudgetCtrlDetail});
                }

                filter = new QFilter("yproject", "=", project.getPkValue())
                        .and("ybudgettype", "=", budgetType)
                        .and("YEAR(yyear)", "=", year);
                DynamicObject yBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                filter = new QFilter("project", "=", project.getPkValue())
                        .and("budgettype", "=", budgetType)
                        .and("budget", "=", budget.getPkValue())
                        .and("YEAR(year)", "=", year);
                // The year detail filters on `year` with `YEAR(...)`, mirroring the `yyear` filter
                // used for the year control.
                DynamicObject yBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                // Summed-year control with a budget: the available balance is computed from last
                // year's detail (`budgetamt`, `preoccupyusageamt`, `usageamt`), not from last
                // year's control. Whatever share goes to the detail is added to last year's
                // control as well, if that control exists.
                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())) {
                    // 按项目+预算类型+年更新年度预算控制单，按项目+预算类型+预算+年更新年度预算控制明细单
                    zonedDateTime = zonedDateTime.minusYears(1);
                    // 控制单
                    filter = new QFilter("yproject", "=", project.getPkValue())
                            .and("ybudgettype", "=", budgetType)
                            .and("YEAR(yyear)", "=", lastYear);
                    DynamicObject lastYearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                    // 明细单
                    filter = new QFilter("project", "=", project.getPkValue())
                            .and("budgettype", "=", budgetType)
                            .and("budget", "=", budget.getPkValue())
                            .and("YEAR(year)", "=", lastYear);
                    DynamicObject lastYearBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                    // When last year's detail is missing, the summed-year case falls back to
                    // charging the full amount to this year's detail and control.
                    if (lastYearBudgetCtrlDetail != null) {
                        BigDecimal lastYearBudgetAmt = lastYearBudgetCtrlDetail.getBigDecimal("budgetamt");
                        BigDecimal lastYearPreUsageAmt = lastYearBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                        BigDecimal lastYearUsageAmt = lastYearBudgetCtrlDetail.getBigDecimal("usageamt");
                        // 上一年可用余额 = 上一年预算金额 - 上一年预占用使用金额 - 上一年使用金额
                        BigDecimal lastYearAvailableBalance =
                                lastYearBudgetAmt.subtract(lastYearPreUsageAmt).subtract(lastYearUsageAmt);
                        // Same strict comparison as the no-budget branch. Example: detail balance
                        // 100 and row 250 put 100 on last year's detail and control, and 150 on
                        // this year's detail and control.
                        if (lastYearAvailableBalance.compareTo(amount) > 0) {
                            // 上一年总预算控制单明细信息.预占用使用金额 <- 预占用使用金额 + 上一年本预算金额
                            lastYearBudgetCtrlDetail.set("preoccupyusageamt", lastYearPreUsageAmt.add(amount));
                            // 上一年的控制单也要记录，加上上一年预占用金额
                            if (lastYearBudgetCtrl != null) {
                                BigDecimal lastYearPreOccupyUseAmt = lastYearBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(amount);
                                lastYearBudgetCtrl.set("ypreoccupyusageamt", lastYearPreOccupyUseAmt);
                            }

                            // As above, the shifted date makes the logged record carry last year's
                            // year, quarter and month.
                            budgetRegValue.setBizDateValue(Date.from(zonedDateTime.toInstant()));
                            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                        } else {
                            // 上一年预算不足：先占用上一年可用余额，差额占用当前年度
                            if (lastYearAvailableBalance.compareTo(BigDecimal.ZERO) > 0) {
                                // 上一年明细.预占用使用金额 <- 预占用使用金额 + 上一年可用余额
                                lastYearBudgetCtrlDetail.set("preoccupyusageamt", lastYearPreUsageAmt.add(lastYearAvailableBalance));
                                // 上一年的控制单也要记录，加上上一年预占用金额
                                if (lastYearBudgetCtrl != null) {
                                    BigDecimal lastYearPreOccupyUseAmt = lastYearBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(lastYearAvailableBalance);
                                    lastYearBudgetCtrl.set("ypreoccupyusageamt", lastYearPreOccupyUseAmt);
                                }

                                // The available-balance part is logged first with last year's
                                // date. The remainder follows with the real business date.
                                budgetRegValue.setBizDateValue(Date.from(zonedDateTime.toInstant()));
                                budgetRegValue.setAmountValue(lastYearAvailableBalance);
                                logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                            }
                            // 更新当前年明细单占用信息
                            BigDecimal diffAmt = amount.subtract(lastYearAvailableBalance.max(BigDecimal.ZERO));
                            // Here the remainder is charged to whichever current-year records
                            // exist and is always logged. In the no-budget branch it is logged
                            // only when the year control exists.
                            if (yBudgetCtrlDetail != null) {
                                BigDecimal newYearBudgetCtrlDetailPreUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt").add(diffAmt);
                                yBudgetCtrlDetail.set("preoccupyusageamt", newYearBudgetCtrlDetailPreUsageAmt);
                            }
                            if (yBudgetCtrl != null) {
                                BigDecimal newYBudgetCtrlPreUsageAmt = yBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(diffAmt);
                                yBudgetCtrl.set("ypreoccupyusageamt", newYBudgetCtrlPreUsageAmt);
                            }
                            // The row object ends with the remainder amount and the original
                            // business date after this branch.
                            budgetRegValue.setAmountValue(diffAmt);
                            budgetRegValue.setBizDateValue(bizDate);
                            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                        }
                        // Both of last year's records are saved after either split path, since
                        // either path may have changed them; last year's control only if it exists.
                        SaveServiceHelper.save(new DynamicObject[]{lastYearBudgetCtrlDetail});
                        if (lastYearBudgetCtrl != null) {
                            SaveServiceHelper.save(new DynamicObject[]{lastYearBudgetCtrl});
                        }
                    } else {
                        // No detail for last year: the full row amount goes to this year's detail
                        // and control, and one record is logged with the row as given.
                        if (yBudgetCtrlDetail != null) {
                            BigDecimal yearBudgetCtrlDetailPreUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                            BigDecimal newYearBudgetCtrlDetailPreUsageAmt = yearBudgetCtrlDetailPreUsageAmt.add(amount);
                            yBudgetCtrlDetail.set("preoccupyusageamt", newYearBudgetCtrlDetailPreUsageAmt);
                        }
                        if (yBudgetCtrl != null) {
                            BigDecimal newYBudgetCtrlPreUsageAmt = yBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(amount);
                            yBudgetCtrl.set("ypreoccupyusageamt", newYBudgetCtrlPreUsageAmt);
                        }
                        logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                    }
                } else if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                    // 更新年度预算控制单的控制数据
                    if (yBudgetCtrlDetail != null) {
                        // Year control with a budget: this year's detail and control each take the
                        // full amount, each only if it exists, and the row is always logged.
                        BigDecimal yearBudgetCtrlDetailPreUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                        BigDecimal newYearBudgetCtrlDetailPreUsageAmt = yearBudgetCtrlDetailPreUsageAmt.add(amount);
                        yBudgetCtrlDetail.set("preoccupyusageamt", newYearBudgetCtrlDetailPreUsageAmt);
                    }

                    if (yBudgetCtrl != null) {
                        BigDecimal newYBudgetCtrlPreUsageAmt = yBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(amount);
                        yBudgetCtrl.set("ypreoccupyusageamt", newYBudgetCtrlPreUsageAmt);
                    }
                    logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                } else {
                    // For other control types, only the total detail was changed above. The row is
                    // still logged.
                    logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                }
                if (yBudgetCtrlDetail != null) {
                    SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrlDetail});
                }
                if (yBudgetCtrl != null) {
                    SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrl});
                }
            }
        }
    }

    /**
     * 执行生效：预占用使用金额转为使用金额，并记录预算执行记录
     */
    @Override
    public void executeEffect(BudgetParam budgetParam) {
        // Turns reserved usage into actual usage. It compares this bill's current amounts with the
        // effective TAKE records of control type EXECOPERATION that `executeOccupy` wrote, and
        // applies the balance changes record by record. It then logs one EXEC_OPERATION record per
        // current row.
        String ctrlTarget = budgetParam.regBillInfo.getString("controltarget");
        BudgetControlTargetEnum ctrlTargetEnum = BudgetControlTargetEnum.getEnumByValue(ctrlTarget);
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        Map<String, BigDecimal> curBillTotalAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budgetAmtMap = new HashMap<>(16);
        // The first loop totals the bill's current qualifying rows, per project and per budget. A
        // row without a budget counts only toward the project total.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            // The amount is read before the budget check, so the project total includes rows that
            // have no budget.
            BigDecimal amount = budgetRegValue.getAmountValue();
            BigDecimal curBillTotalAmt = curBillTotalAmtMap.get(project.getPkValue().toString());
            if (curBillTotalAmt == null) {
                curBillTotalAmt = BigDecimal.ZERO;
            }
            curBillTotalAmtMap.put(project.getPkValue().toString(), curBillTotalAmt.add(amount));
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget == null) {
                continue;
            }
            BigDecimal budgetAmt = budgetAmtMap.get(budget.getPkValue().toString());
            if (budgetAmt == null) {
                budgetAmt = BigDecimal.ZERO;
            }
            budgetAmtMap.put(budget.getPkValue().toString(), budgetAmt.add(amount));
        }
        // The records match this bill, the bill's control target and the TAKE action from
        // `executeOccupy`, and must still be effective. A split occupation therefore contributes
        // one record per year part.
        QFilter filter = new QFilter("billid", "=", budgetParam.bill.getPkValue().toString())
                .and("opaction", "=", BillFieldTypeEnum.TAKE_OPERATION.getNumber())
                .and("iseffect", "=", true).and("optype", "=", ctrlTarget)
                .and("controltype", "=", BudgetControlTypeEnum.EXECOPERATION.getValue());
        // Records are first loaded with an empty field list and then reloaded in full by primary
        // key. The second load gives the complete entities that the loops below read.
        DynamicObject[] records = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "", new QFilter[]{filter});
        if (records.length > 0) {
            DynamicObject[] recordList = QueryDataServiceUtils.loadDyn(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));

            // 已有占用执行记录按项目/预算汇总的金额
            Map<String, BigDecimal> recordTotalAmtMap = new HashMap<>(16);
            Map<String, BigDecimal> recordBudgetAmtMap = new HashMap<>(16);
            // These totals are what was reserved per project and per budget, counted only for
            // projects under cost control. This loop does not check the new-control flag.
            for (DynamicObject record : recordList) {
                DynamicObject project = record.getDynamicObject("project");
                if (project != null) {
                    boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
                    if (isProCostControl) {
                        BigDecimal amount = record.getBigDecimal("amount");
                        BigDecimal recordTotalAmt = recordTotalAmtMap.get(project.getPkValue().toString());
                        if (recordTotalAmt == null) {
                            recordTotalAmt = BigDecimal.ZERO;
                        }
                        recordTotalAmtMap.put(project.getPkValue().toString(), recordTotalAmt.add(amount));
                        DynamicObject budget = record.getDynamicObject("probudget");
                        if (budget != null) {
                            BigDecimal recordBudgetAmt = recordBudgetAmtMap.get(budget.getPkValue().toString());
                            if (recordBudgetAmt == null) {
                                recordBudgetAmt = BigDecimal.ZERO;
                            }

                            recordBudgetAmtMap.put(budget.getPkValue().toString(), recordBudgetAmt.add(amount));
                        }
                    }
                }
            }

            // One marker map per level (project total, budget detail, project year, budget year).
            // They make a changed bill total apply once per key instead of once per record.
            Map<String, BigDecimal> proUseAmtMap = new HashMap<>(16);
            Map<String, BigDecimal> budUseAmtMap = new HashMap<>(16);
            Map<String, BigDecimal> yProUseAmtMap = new HashMap<>(16);
            Map<String, BigDecimal> yBudUseAmtMap = new HashMap<>(16);

            for (DynamicObject record : recordList) {
                String budgetType = record.getString("budgettype");
                DynamicObject project = record.getDynamicObject("project");
                if (project != null) {
                    boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
                    if (isProCostControl) {
                        ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
                        BigDecimal amount = record.getBigDecimal("amount");
                        // Each record carries its own business date. The year part of an
                        // occupation split in `executeOccupy` therefore releases from last year's
                        // records and the rest from this year's.
                        Date bizDate = record.getDate("bizdate");
                        if (bizDate != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(bizDate);
                            // The year is read in the default time zone of the JVM.
                            int year = calendar.get(Calendar.YEAR);
                            filter = (new QFilter("tproject", "=", project.getPkValue())).and("tbudgettype", "=", budgetType);
                            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                            if (totalBudgetCtrl != null) {
                                BigDecimal tPreOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                                // Pre-usage always drops by the record amount, whether or not the
                                // bill total changed.
                                BigDecimal newTPreOccupyUsageAmt = tPreOccupyUsageAmt.subtract(amount);
                                totalBudgetCtrl.set("tpreoccupyusageamt", newTPreOccupyUsageAmt);
                                BigDecimal newTUsageAmt = totalBudgetCtrl.getBigDecimal("tusageamt");
                                BigDecimal newTOccupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                                BigDecimal curBillTotalAmt = curBillTotalAmtMap.get(project.getPkValue().toString());
                                BigDecimal recordTotalAmt = recordTotalAmtMap.get(project.getPkValue().toString());
                                // Both totals must exist and differ to use the bill total.
                                // Example: records of 100 and 200 (300 reserved) against a bill
                                // total of 350. Usage rises by 350 on the first record and by
                                // nothing on the second, and pre-usage drops by 300 in all. For a
                                // BUDGETOCCUPYANDUSE target, occupied also rises by 50.
                                if (curBillTotalAmt != null && recordTotalAmt != null && curBillTotalAmt.compareTo(recordTotalAmt) != 0) {
                                    BigDecimal proUseAmt = proUseAmtMap.get(project.getPkValue().toString());
                                    if (proUseAmt == null) {
                                        newTUsageAmt = newTUsageAmt.add(curBillTotalAmt);
                                        if (StringUtils.equals(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue(), ctrlTargetEnum.getValue())) {
                                            // Only the occupy-and-use target corrects occupied by
                                            // the difference between the new and the reserved
                                            // total. For other targets, occupied is saved
                                            // unchanged.
                                            newTOccupyAmt = newTOccupyAmt.add(curBillTotalAmt.subtract(recordTotalAmt));
                                        }

                                        proUseAmtMap.put(project.getPkValue().toString(), curBillTotalAmt);
                                    }
                                } else {
                                    // With equal totals, or when either total is missing, usage
                                    // simply grows by each record's amount.
                                    newTUsageAmt = newTUsageAmt.add(amount);
                                }

                                totalBudgetCtrl.set("toccupyamt", newTOccupyAmt);
                                totalBudgetCtrl.set("tusageamt", newTUsageAmt);
                                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
                            }

                            // Year records are left alone for overall-budget control. For year
                            // control, usage grows by each record's amount. For any other type,
                            // the project-level rule above applies again with its own marker map,
                            // but without the occupied adjustment.
                            if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                                filter = (new QFilter("yproject", "=", project.getPkValue())).and("ybudgettype", "=", budgetType).and("YEAR(yyear)", "=", year);
                                DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                                if (yearBudgetCtrl != null) {
                                    BigDecimal yearPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                                    yearBudgetCtrl.set("ypreoccupyusageamt", yearPreOccupyUsageAmt.subtract(amount));
                                    BigDecimal newYearUsageAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
                                    if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                                        newYearUsageAmt = newYearUsageAmt.add(amount);
                                    } else {
                                        BigDecimal curBillTotalAmt = curBillTotalAmtMap.get(project.getPkValue().toString());
                                        BigDecimal recordTotalAmt = recordTotalAmtMap.get(project.getPkValue().toString());
                                        if (curBillTotalAmt != null && recordTotalAmt != null && curBillTotalAmt.compareTo(recordTotalAmt) != 0) {
                                            BigDecimal yProUseAmt = yProUseAmtMap.get(project.getPkValue().toString());
                                            if (yProUseAmt == null) {
                                                newYearUsageAmt = newYearUsageAmt.add(curBillTotalAmt);
                                                yProUseAmtMap.put(project.getPkValue().toString(), curBillTotalAmt);
                                            }
                                        } else {
                                            newYearUsageAmt = newYearUsageAmt.add(amount);
                                        }
                                    }

                                    yearBudgetCtrl.set("yusageamt", newYearUsageAmt);
                                    SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
                                }
                            }

                            // The budget level repeats the same logic on the total detail and the
                            // year detail, keyed by the record's budget and compared against the
                            // bill's per-budget totals.
                            DynamicObject budget = record.getDynamicObject("probudget");
                            if (budget != null) {
                                filter = (new QFilter("project", "=", project.getPkValue())).and("budgettype", "=", budgetType).and("budget", "=", budget.getPkValue());
                                DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                                if (tBudgetCtrlDetail != null) {
                                    BigDecimal tBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                                    BigDecimal newTBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetailPreOccupyUsageAmt.subtract(amount);
                                    tBudgetCtrlDetail.set("preoccupyusageamt", newTBudgetCtrlDetailPreOccupyUsageAmt);
                                    BigDecimal newTBudgetCtrlDetailUsageAmt = tBudgetCtrlDetail.getBigDecimal("usageamt");
                                    BigDecimal newOccupyAmt = tBudgetCtrlDetail.getBigDecimal("occupyamt");
                                    BigDecimal budgetAmt = budgetAmtMap.get(budget.getPkValue().toString());
                                    BigDecimal recordBudgetAmt = recordBudgetAmtMap.get(budget.getPkValue().toString());
                                    // Example: budget B reserved 80 in records and the bill now
                                    // gives B 100. Detail usage rises by 100 once, pre-usage drops
                                    // by 80, and with BUDGETOCCUPYANDUSE detail occupied rises by
                                    // 20.
                                    if (budgetAmt != null && recordBudgetAmt != null && budgetAmt.compareTo(recordBudgetAmt) != 0) {
                                        BigDecimal budUseAmt = budUseAmtMap.get(budget.getPkValue().toString());
                                        if (budUseAmt == null) {
                                            newTBudgetCtrlDetailUsageAmt = newTBudgetCtrlDetailUsageAmt.add(budgetAmt);
                                            if (StringUtils.equals(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue(), ctrlTargetEnum.getValue())) {
                                                newOccupyAmt = newOccupyAmt.add(budgetAmt.subtract(recordBudgetAmt));
                                            }

                                            budUseAmtMap.put(budget.getPkValue().toString(), budgetAmt);
                                        }
                                    } else {
                                        newTBudgetCtrlDetailUsageAmt = newTBudgetCtrlDetailUsageAmt.add(amount);
                                    }

                                    tBudgetCtrlDetail.set("occupyamt", newOccupyAmt);
                                    tBudgetCtrlDetail.set("usageamt", newTBudgetCtrlDetailUsageAmt);
                                    SaveServiceHelper.save(new DynamicObject[]{tBudgetCtrlDetail});
                                }

                                if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                                    filter = (new QFilter("project", "=", project.getPkValue())).and("budgettype", "=", budgetType).and("budget", "=", budget.getPkValue()).and("YEAR(year)", "=", year);
                                    DynamicObject yBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                                    if (yBudgetCtrlDetail != null) {
                                        BigDecimal yBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                                        BigDecimal newYBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetailPreOccupyUsageAmt.subtract(amount);
                                        yBudgetCtrlDetail.set("preoccupyusageamt", newYBudgetCtrlDetailPreOccupyUsageAmt);
                                        BigDecimal newYBudgetCtrlDetailUsageAmt = yBudgetCtrlDetail.getBigDecimal("usageamt");
                                        if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                                            newYBudgetCtrlDetailUsageAmt = newYBudgetCtrlDetailUsageAmt.add(amount);
                                        } else {
                                            BigDecimal budgetAmt = budgetAmtMap.get(budget.getPkValue().toString());
                                            BigDecimal recordBudgetAmt = recordBudgetAmtMap.get(budget.getPkValue().toString());
                                            if (budgetAmt != null && recordBudgetAmt != null && budgetAmt.compareTo(recordBudgetAmt) != 0) {
                                                BigDecimal yBudUseAmt = yBudUseAmtMap.get(budget.getPkValue().toString());
                                                if (yBudUseAmt == null) {
                                                    newYBudgetCtrlDetailUsageAmt = newYBudgetCtrlDetailUsageAmt.add(budgetAmt);
                                                    yBudUseAmtMap.put(budget.getPkValue().toString(), budgetAmt);
                                                }
                                            } else {
                                                newYBudgetCtrlDetailUsageAmt = newYBudgetCtrlDetailUsageAmt.add(amount);
                                            }
                                        }
                                        yBudgetCtrlDetail.set("usageamt", newYBudgetCtrlDetailUsageAmt);
                                        SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrlDetail});
                                    }
                                }
                            }

                            // Runs once per processed record. It invalidates this bill's effective
                            // RETURN records whose target is BUDGETUSE, whatever the bill's own
                            // control target. Calls after the first find nothing left to change.
                            this.updateRecordIsEffectStatus(budgetParam.bill, BudgetControlTargetEnum.BUDGETUSE, BillFieldTypeEnum.EXEC_OPERATION);
                        }
                    }
                }
            }
        }

        // The rows are logged only after all balances are moved. Each log call invalidates this
        // bill's effective RETURN records for the bill's target and may rewrite amounts through
        // `updateRecordAmt`.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            this.logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.EXEC_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
        }
    }


    /**
     * Reverses an executed usage. For each effective EXEC_OPERATION record of control type
     * EXECOPERATION, it moves the record amount from usage back to pre-usage at every level. Year
     * levels are skipped for overall-budget control.
     */
    @Override
    public void executeReturn(BudgetParam budgetParam) {
        String ctrlTarget = budgetParam.regBillInfo.getString("controltarget");
        // Only records still marked effective are reversed, so a second call finds nothing once
        // the matching invalidation has run.
        QFilter filter = (new QFilter("billid", "=", budgetParam.bill.getPkValue().toString()))
                .and("opaction", "=", BillFieldTypeEnum.EXEC_OPERATION.getNumber())
                .and("iseffect", "=", true).and("optype", "=", ctrlTarget)
                .and("controltype", "=", BudgetControlTypeEnum.EXECOPERATION.getValue());
        // The RETURN copies are collected here and saved in one call after the loop.
        List<DynamicObject> newRecordList = new ArrayList<>(10);
        DynamicObject[] records = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "", new QFilter[]{filter});
        if (records.length > 0) {
            DynamicObject[] recordList = QueryDataServiceUtils.loadDyn(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            CloneUtils cloneUtils = new CloneUtils(true, true);

            for (DynamicObject record : recordList) {
                String budgetType = record.getString("budgettype");
                DynamicObject project = record.getDynamicObject("project");
                if (project != null) {
                    boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
                    if (isProCostControl) {
                        ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
                        BigDecimal amount = record.getBigDecimal("amount");
                        Date bizDate = record.getDate("bizdate");
                        if (bizDate != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(bizDate);
                            int year = calendar.get(Calendar.YEAR);
                            filter = (new QFilter("tproject", "=", project.getPkValue())).and("tbudgettype", "=", budgetType);
                            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                            if (totalBudgetCtrl != null) {
                                BigDecimal tUsageAmt = totalBudgetCtrl.getBigDecimal("tusageamt");
                                BigDecimal tPreOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                                // Example: usage 500 and pre-usage 0 with a record of 200 become
                                // 300 and 200.
                                BigDecimal newTUsageAmt = tUsageAmt.subtract(amount);
                                BigDecimal newTPreOccupyUsageAmt = tPreOccupyUsageAmt.add(amount);
                                totalBudgetCtrl.set("tusageamt", newTUsageAmt);
                                totalBudgetCtrl.set("tpreoccupyusageamt", newTPreOccupyUsageAmt);
                                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
                            }

                            if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                                filter = (new QFilter("yproject", "=", project.getPkValue())).and("ybudgettype", "=", budgetType).and("YEAR(yyear)", "=", year);
                                DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                                if (yearBudgetCtrl != null) {
                                    BigDecimal yUsageAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
                                    BigDecimal yPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                                    BigDecimal newYUsageAmt = yUsageAmt.subtract(amount);
                                    BigDecimal newYPreOccupyUsageAmt = yPreOccupyUsageAmt.add(amount);
                                    yearBudgetCtrl.set("yusageamt", newYUsageAmt);
                                    yearBudgetCtrl.set("ypreoccupyusageamt", newYPreOccupyUsageAmt);
                                    SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
                                }
                            }

                            DynamicObject budget = record.getDynamicObject("probudget");
                            if (budget != null) {
                                filter = (new QFilter("project", "=", project.getPkValue())).and("budgettype", "=", budgetType).and("budget", "=", budget.getPkValue());
                                DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                                if (tBudgetCtrlDetail != null) {
                                    BigDecimal tBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                                    BigDecimal tBudgetCtrlDetailUsageAmt = tBudgetCtrlDetail.getBigDecimal("usageamt");
                                    BigDecimal newTBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetailPreOccupyUsageAmt.add(amount);
                                    BigDecimal newTBudgetCtrlDetailUsageAmt = tBudgetCtrlDetailUsageAmt.subtract(amount);
                                    tBudgetCtrlDetail.set("preoccupyusageamt", newTBudgetCtrlDetailPreOccupyUsageAmt);
                                    tBudgetCtrlDetail.set("usageamt", newTBudgetCtrlDetailUsageAmt);
                                    SaveServiceHelper.save(new DynamicObject[]{tBudgetCtrlDetail});
                                }

                                if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                                    filter = (new QFilter("project", "=", project.getPkValue())).and("budgettype", "=", budgetType).and("budget", "=", budget.getPkValue()).and("YEAR(year)", "=", year);
                                    DynamicObject yBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                                    if (yBudgetCtrlDetail != null) {
                                        BigDecimal yBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                                        BigDecimal yBudgetCtrlDetailUsageAmt = yBudgetCtrlDetail.getBigDecimal("usageamt");
                                        BigDecimal newYBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetailPreOccupyUsageAmt.add(amount);
                                        BigDecimal newYBudgetCtrlDetailUsageAmt = yBudgetCtrlDetailUsageAmt.subtract(amount);
                                        yBudgetCtrlDetail.set("preoccupyusageamt", newYBudgetCtrlDetailPreOccupyUsageAmt);
                                        yBudgetCtrlDetail.set("usageamt", newYBudgetCtrlDetailUsageAmt);
                                        SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrlDetail});
                                    }
                                }
                            }

                            // Each reversed record yields a RETURN_OPERATION clone stamped with
                            // the current time. It keeps the source record's project, budget,
                            // amount and dates.
                            Date opTime = new Date();
                            DynamicObject newRecord = (DynamicObject) cloneUtils.clone(record);
                            newRecord.set("opaction", BillFieldTypeEnum.RETURN_OPERATION.getNumber());
                            newRecord.set("optime", opTime);
                            newRecordList.add(newRecord);
                            // This invalidates the effective EXEC records with target BUDGETUSE
                            // for the bill. The RETURN clones are saved only after the loop, so
                            // this call cannot touch them.
                            this.updateRecordIsEffectStatus(budgetParam.bill, BudgetControlTargetEnum.BUDGETUSE, BillFieldTypeEnum.RETURN_OPERATION);
                        }
                    }
                }
            }
        }

        // An empty list is still passed to save when no records matched.
        SaveServiceHelper.save(newRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * Drops reserved usage without turning it into usage. For each effective TAKE record of
     * control type EXECOPERATION, it subtracts the record amount from pre-usage at every level and
     * writes a CLEAR_OPERATION clone of the record.
     */
    @Override
    public void executeRelease(BudgetParam budgetParam) {
        String ctrlTarget = budgetParam.regBillInfo.getString("controltarget");
        // TAKE records are the ones `executeOccupy` logged, so a release undoes exactly those,
        // including each year part of a split.
        QFilter filter = (new QFilter("billid", "=", budgetParam.bill.getPkValue().toString()))
                .and("opaction", "=", BillFieldTypeEnum.TAKE_OPERATION.getNumber())
                .and("iseffect", "=", true).and("optype", "=", ctrlTarget)
                .and("controltype", "=", BudgetControlTypeEnum.EXECOPERATION.getValue());
        List<DynamicObject> newRecordList = new ArrayList<>(10);
        DynamicObject[] records = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "", new QFilter[]{filter});
        if (records.length > 0) {
            DynamicObject[] recordList = QueryDataServiceUtils.loadDyn(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            CloneUtils cloneUtils = new CloneUtils(true, true);

            for (DynamicObject record : recordList) {
                String budgetType = record.getString("budgettype");
                DynamicObject project = record.getDynamicObject("project");
                if (project != null) {
                    boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
                    if (isProCostControl) {
                        ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
                        BigDecimal amount = record.getBigDecimal("amount");
                        Date bizDate = record.getDate("bizdate");
                        if (bizDate != null) {
                            // The year comes from the record's own date in the default zone, so a
                            // part charged to last year is released from last year's records.
                            Instant instant = bizDate.toInstant();
                            ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
                            int year = zonedDateTime.getYear();
                            filter = (new QFilter("tproject", "=", project.getPkValue())).and("tbudgettype", "=", budgetType);
                            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                            if (totalBudgetCtrl != null) {
                                BigDecimal tPreOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                                // Only pre-usage changes, because these amounts never became
                                // usage.
                                BigDecimal newTPreOccupyUsageAmt = tPreOccupyUsageAmt.subtract(amount);
                                totalBudgetCtrl.set("tpreoccupyusageamt", newTPreOccupyUsageAmt);
                                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
                            }

                            if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                                filter = (new QFilter("yproject", "=", project.getPkValue())).and("ybudgettype", "=", budgetType).and("YEAR(yyear)", "=", year);
                                DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                                if (yearBudgetCtrl != null) {
                                    BigDecimal yPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                                    BigDecimal newYPreOccupyUsageAmt = yPreOccupyUsageAmt.subtract(amount);
                                    yearBudgetCtrl.set("ypreoccupyusageamt", newYPreOccupyUsageAmt);
                                    SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
                                }
                            }

                            DynamicObject budget = record.getDynamicObject("probudget");
                            if (budget != null) {
                                filter = (new QFilter("project", "=", project.getPkValue())).and("budgettype", "=", budgetType).and("budget", "=", budget.getPkValue());
                                DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                                if (tBudgetCtrlDetail != null) {
                                    BigDecimal tBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                                    BigDecimal newTBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetailPreOccupyUsageAmt.subtract(amount);
                                    tBudgetCtrlDetail.set("preoccupyusageamt", newTBudgetCtrlDetailPreOccupyUsageAmt);
                                    SaveServiceHelper.save(new DynamicObject[]{tBudgetCtrlDetail});
                                }

                                if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                                    filter = (new QFilter("project", "=", project.getPkValue())).and("budgettype", "=", budgetType).and("budget", "=", budget.getPkValue()).and("YEAR(year)", "=", year);
                                    DynamicObject yBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                                    if (yBudgetCtrlDetail != null) {
                                        BigDecimal yBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                                        BigDecimal newYBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetailPreOccupyUsageAmt.subtract(amount);
                                        yBudgetCtrlDetail.set("preoccupyusageamt", newYBudgetCtrlDetailPreOccupyUsageAmt);
                                        SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrlDetail});
                                    }
                                }
                            }

                            Date opTime = new Date();
                            DynamicObject newRecord = (DynamicObject) cloneUtils.clone(record);
                            // The CLEAR clone keeps the original amount and dates. Only its action
                            // and operation time change.
                            newRecord.set("opaction", BillFieldTypeEnum.CLEAR_OPERATION.getNumber());
                            newRecord.set("optime", opTime);
                            newRecordList.add(newRecord);
                            this.updateRecordIsEffectStatus(budgetParam.bill, BudgetControlTargetEnum.BUDGETUSE, BillFieldTypeEnum.CLEAR_OPERATION);
                        }
                    }
                }
            }
        }

        // The clones are saved after the loop, so the TAKE invalidation done inside the loop does
        // not affect them.
        SaveServiceHelper.save(newRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * Returns an occupied amount from a map of loosely typed parameters. It lowers the OUT-type
     * total control's `toccupyamt` and the matching budget entries, then writes a RETURN record
     * through `createBudgetRecord`.
     */
    @Override
    public void executeReturnOccupyBudget(Map<String, Object> budgetUpdateParam) {
        Long projectId = 0L;
        Long proBudgetId = 0L;
        BigDecimal amount = BigDecimal.ZERO;
        Date period = new Date();
        String ctrlTarget = "";
        DynamicObject bill = null;
        Long entryId = 0L;
        // Each value is used only if it has exactly the expected type. An Integer project id, for
        // example, is ignored and leaves 0, which makes the method return without doing anything.
        if (budgetUpdateParam.get("projectId") instanceof Long) {
            projectId = (Long) budgetUpdateParam.get("projectId");
        }
        if (budgetUpdateParam.get("proBudgetId") instanceof Long) {
            proBudgetId = (Long) budgetUpdateParam.get("proBudgetId");
        }
        if (budgetUpdateParam.get("amount") instanceof BigDecimal) {
            amount = (BigDecimal) budgetUpdateParam.get("amount");
        }
        if (budgetUpdateParam.get("period") instanceof Date) {
            period = (Date) budgetUpdateParam.get("period");
        }
        if (budgetUpdateParam.get("budgetTarget") instanceof String) {
            ctrlTarget = budgetUpdateParam.get("budgetTarget").toString();
        }
        if (budgetUpdateParam.get("bill") instanceof DynamicObject) {
            bill = (DynamicObject) budgetUpdateParam.get("bill");
        }
        if (budgetUpdateParam.get("entryId") instanceof Long) {
            entryId = (Long) budgetUpdateParam.get("entryId");
        }
        // A missing or zero project id ends the call before any load.
        if (projectId == 0L) {
            return;
        }
        // Unlike the row-based methods, only the cost-control flag is checked here, not the
        // new-control flag.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
        boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
        if (!isProCostControl) {
            return;
        }
        // Only the OUT budget type is handled here.
        QFilter qFilter = new QFilter("tproject", "=", projectId);
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        if (totalCtrl == null) {
            return;
        }
        BigDecimal occupyAmt = totalCtrl.getBigDecimal("toccupyamt");
        totalCtrl.set("toccupyamt", occupyAmt.subtract(amount));
        // Budget details are changed through the total control's entry collection
        // `tbudgetctrldetail`, so the single save below covers the total and its entries together.
        DynamicObjectCollection details = totalCtrl.getDynamicObjectCollection("tbudgetctrldetail");
        BigDecimal detailOccupyAmt;
        DynamicObject budget;
        long budgetId;
        if (proBudgetId != 0L) {
            for (DynamicObject detail : details) {
                budget = detail.getDynamicObject("budget");
                if (budget != null) {
                    // The budget key is parsed as a long and compared with the unboxed
                    // `proBudgetId`. Every entry for that budget is lowered by the same amount.
                    budgetId = Long.parseLong(budget.getPkValue().toString());
                    if (budgetId == proBudgetId) {
                        detailOccupyAmt = detail.getBigDecimal("occupyamt");
                        detail.set("occupyamt", detailOccupyAmt.subtract(amount));
                    }
                }
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{totalCtrl});
        // The record is written only after the control is saved, and `createBudgetRecord` does
        // nothing when no bill was passed.
        createBudgetRecord(ctrlTarget, bill, projectId, proBudgetId, entryId, amount, period, BudgetControlTypeEnum.TAKEOPERATION);
    }

    /**
     * Moves an occupy reservation from a source bill to this bill, or back, by rewriting execution
     * records only; no control balance changes here. `execProjectBudget` splits the source
     * records. `clearProjectBudget` and `returnProjectBudget` undo that split.
     */
    @Override
    public void transmissionBudget(Map<String, Object> budgetUpdateParam) {
        Long projectId = 0L;
        Long proBudgetId = 0L;
        Map<Long, BigDecimal> entryAmtMap = new HashMap<>();
        BigDecimal billAmt = null;
        DynamicObject bill = null;
        Long sourceEntryId = 0L;
        Long sourceBillId = 0L;
        String budgetAction = "";
        // `isCancel` is read without a type check and is only used by the exec path, to decide
        // whether downstream records are created.
        Boolean isCancel = (Boolean) budgetUpdateParam.get("isCancel");
        if (budgetUpdateParam.get("projectId") instanceof Long) {
            projectId = (Long) budgetUpdateParam.get("projectId");
        }
        if (budgetUpdateParam.get("proBudgetId") instanceof Long) {
            proBudgetId = (Long) budgetUpdateParam.get("proBudgetId");
        }
        if (budgetUpdateParam.get("entryAmt") != null && budgetUpdateParam.get("entryAmt") instanceof Map) {
            entryAmtMap = (Map) budgetUpdateParam.get("entryAmt");
        }
        if (budgetUpdateParam.get("billAmt") != null && budgetUpdateParam.get("billAmt") instanceof BigDecimal) {
            billAmt = (BigDecimal) budgetUpdateParam.get("billAmt");
        }
        if (budgetUpdateParam.get("bill") instanceof DynamicObject) {
            bill = (DynamicObject) budgetUpdateParam.get("bill");
        }
        if (budgetUpdateParam.get("sourceEntryId") instanceof Long) {
            sourceEntryId = (Long) budgetUpdateParam.get("sourceEntryId");
        }
        if (budgetUpdateParam.get("sourceBillId") instanceof Long) {
            sourceBillId = (Long) budgetUpdateParam.get("sourceBillId");
        }
        if (budgetUpdateParam.get("budgetAction") instanceof String) {
            budgetAction = (String) budgetUpdateParam.get("budgetAction");
        }
        // All four values are required. A zero project or source bill id, a missing bill or a
        // blank action ends the call with no change.
        if (projectId == 0L || sourceBillId == 0L || bill == null || StringUtils.isBlank(budgetAction)) {
            return;
        }
        // Any other action value falls through both branches and does nothing.
        if (StringUtils.equals("execProjectBudget", budgetAction)) {
            updateBudgetRecordByExc(projectId, proBudgetId, billAmt, bill, entryAmtMap, sourceEntryId, sourceBillId, isCancel);
        } else if (StringUtils.equals("clearProjectBudget", budgetAction)
                || StringUtils.equals("returnProjectBudget", budgetAction)) {
            updateBudgetRecordByClearOrReturn(projectId, proBudgetId, bill, entryAmtMap, sourceEntryId, sourceBillId);
        }

    }

    /**
     * Works in two steps. First it invalidates the effective occupy EXEC records of this bill and
     * of the source bill. Then it revives the source records that the exec path had marked with
     * this bill's id, by creating new effective copies of them.
     */
    private void updateBudgetRecordByClearOrReturn(Long projectId, Long proBudgetId, DynamicObject bill, Map<Long, BigDecimal> entryAmtMap, Long sourceEntryId, Long sourceBillId) {
        List<String> curEntryIds = new ArrayList<>();
        // Entry ids are compared as strings because the records store `entryid` as a string. An
        // empty map means the whole bill is affected.
        if (!entryAmtMap.isEmpty()) {
            curEntryIds = entryAmtMap.keySet().stream().map(String::valueOf).collect(Collectors.toList());
        }
        // 将有效变无效: 包括本单及源单
        List<String> billIds = new ArrayList<>();
        // Both the current bill and the source bill are searched in one query. Which of their
        // records get invalidated is decided per record below.
        billIds.add(bill.getPkValue().toString());
        billIds.add(String.valueOf(sourceBillId));
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("billid", "in", billIds);
        if (proBudgetId != 0L) {
            qFilter.and("probudget", "=", proBudgetId);
        }
        qFilter.and("budgettype", "=", "OUT");
        qFilter.and("iseffect", "=", true);
        qFilter.and("opaction", "=", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
        qFilter.and("optype", "=", BudgetControlTargetEnum.BUDGETOCCUPY.getValue());
        qFilter.and("controltype", "=", BudgetControlTypeEnum.TAKEOPERATION);
        // Only `entryid`, `iseffect` and `billid` are loaded, enough to decide and write the new
        // flag.
        DynamicObject[] updateRecords = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", String.join(",", "entryid", "iseffect", "billid"), new QFilter[]{qFilter});
        if (updateRecords != null && updateRecords.length > 0) {
            for (DynamicObject updateRecord : updateRecords) {
                String entryId = updateRecord.getString("entryid");
                String billId = updateRecord.getString("billid");
                // For this bill, every matched record is invalidated when no entries were given.
                // Otherwise only records whose entry id is in the map are invalidated.
                if (StringUtils.equals(billId, bill.getPkValue().toString())) {
                    if (curEntryIds.isEmpty()) {
                        updateRecord.set("iseffect", false);
                    } else if (curEntryIds.contains(entryId)) {
                        updateRecord.set("iseffect", false);
                    }
                }
                // For the source bill, a zero source entry id invalidates every matched record. A
                // non-zero one invalidates only records with that entry.
                if (StringUtils.equals(String.valueOf(sourceBillId), billId)) {
                    if (sourceEntryId != 0L && StringUtils.equals(String.valueOf(sourceEntryId), entryId)) {
                        updateRecord.set("iseffect", false);
                    } else if (sourceEntryId == 0L) {
                        updateRecord.set("iseffect", false);
                    }
                }
            }
        }
        // 将失效数据变有效：包括源单的失效数据
        qFilter = new QFilter("project", "=", projectId);
        // The second query looks for invalid source records. The source bill and entry conditions
        // are added only when their ids are non-zero.
        if (proBudgetId != 0L) {
            qFilter.and("probudget", "=", proBudgetId);
        }
        if (sourceBillId != 0L) {
            qFilter.and("billid", "=", String.valueOf(sourceBillId));
        }
        if (sourceEntryId != 0L) {
            qFilter.and("entryid", "=", String.valueOf(sourceEntryId));
        }
        qFilter.and("budgettype", "=", "OUT");
        qFilter.and("iseffect", "=", false);
        qFilter.and("opaction", "=", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
        qFilter.and("optype", "=", BudgetControlTargetEnum.BUDGETOCCUPY.getValue());
        qFilter.and("controltype", "=", BudgetControlTypeEnum.TAKEOPERATION.getValue());
        DynamicObject[] sourceRecords = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "id", new QFilter[]{qFilter});
        if (sourceRecords.length > 0) {
            Object[] recordIds = Arrays.stream(sourceRecords).map(DataEntityBase::getPkValue).toArray();
            sourceRecords = QueryDataServiceUtils.loadDyn(recordIds, EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            // The exec path appended `_` plus this bill's id to the bill number of each source
            // record it invalidated. That suffix picks out the records this bill took over.
            // Example: for bill 123, `B1_123` matches `_123` and becomes `B1` again.
            String mark = "_" + bill.getPkValue().toString();
            List<DynamicObject> sourceRecordsByReverse = Arrays.stream(sourceRecords).filter(o -> o.getString("billno").contains(mark)).collect(Collectors.toList());
            if (!sourceRecordsByReverse.isEmpty()) {
                List<DynamicObject> addExeRecords = new ArrayList<>(16);
                for (DynamicObject sourceRecordByReverse : sourceRecordsByReverse) {
                    String billNo = sourceRecordByReverse.getString("billno");
                    // The suffix is removed on the invalid record itself, so a later call will not
                    // revive it a second time.
                    sourceRecordByReverse.set("billno", billNo.replace(mark, ""));
                    // The clone gets a fresh effective flag and operation time. The cleaned
                    // invalid record is only updated, not re-enabled.
                    DynamicObject budgetExeRecord = (DynamicObject) OrmUtils.clone(sourceRecordByReverse, false, true);
                    budgetExeRecord.set("iseffect", true);
                    budgetExeRecord.set("optime", new Date());
                    addExeRecords.add(budgetExeRecord);
                }
                SaveServiceHelper.update(sourceRecordsByReverse.stream().toArray(DynamicObject[]::new));
                SaveServiceHelper.save(addExeRecords.stream().toArray(DynamicObject[]::new));
            }
        }
        // The step-one changes are persisted only here, so the step-two query read the invalid
        // records as they were before this call.
        if (updateRecords != null && updateRecords.length > 0) {
            SaveServiceHelper.update(updateRecords);
        }
    }

    /**
     * 占用执行和执行：通过源单的入参来修改预算记录
     * 实现逻辑：
     * 1、判断是单据级还是分录级
     * 2、若单据级，找到对应的源单预算记录，源单预算记录无效，新增一条下游预算记录
     * 3、若分录级，找到对应的源单明细预算记录，源单明细预算记录无效，新增下游分录预算记录
     */
    private void updateBudgetRecordByExc(Long projectId, Long proBudgetId, BigDecimal billAmt, DynamicObject bill,
                                         Map<Long, BigDecimal> entryAmtMap, Long sourceEntryId, Long sourceBillId,
                                         Boolean isCancel) {
        // For every effective occupy EXEC record of the source bill, the record is invalidated and
        // a balance clone is created with the source amount minus what this bill takes. Downstream
        // records for this bill are then added unless the call is a cancel.
        BigDecimal totalAmt = BigDecimal.ZERO;
        if (!entryAmtMap.isEmpty()) {
            Set<Map.Entry<Long, BigDecimal>> entries = entryAmtMap.entrySet();
            totalAmt = entries.stream().map(Map.Entry::getValue).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        QFilter qFilter = new QFilter("project", "=", projectId);
        if (proBudgetId != 0L) {
            qFilter.and("probudget", "=", proBudgetId);
        }
        if (sourceBillId != 0L) {
            qFilter.and("billid", "=", String.valueOf(sourceBillId));
        }
        if (sourceEntryId != 0L) {
            qFilter.and("entryid", "=", String.valueOf(sourceEntryId));
        }
        qFilter.and("budgettype", "=", "OUT");
        qFilter.and("iseffect", "=", true);
        qFilter.and("opaction", "=", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
        qFilter.and("optype", "=", BudgetControlTargetEnum.BUDGETOCCUPY.getValue());
        qFilter.and("controltype", "=", BudgetControlTypeEnum.TAKEOPERATION);
        // The query returns ids only. The full records are reloaded next, because they are cloned.
        DynamicObject[] updateRecords = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "id", new QFilter[]{qFilter});
        if (updateRecords != null && updateRecords.length > 0) {
            List<DynamicObject> addExeRecords = new ArrayList<>(16);
            Object[] recordIds = Arrays.stream(updateRecords).map(DataEntityBase::getPkValue).toArray();
            updateRecords = QueryDataServiceUtils.loadDyn(recordIds, EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            for (DynamicObject record : updateRecords) {
                record.set("iseffect", false);
                // The original bill number is kept before the suffix is added. The clearing path
                // uses this suffix to find these records again.
                String billNo = record.getString("billno");
                // 单据编号拼接单据ID
                record.set("billno", billNo + "_" + bill.getPkValue().toString());
                // 生成源单剩余金额的预算执行记录
                DynamicObject budgetExeRecord = (DynamicObject) OrmUtils.clone(record, false, true);
                // The clone copied the suffixed bill number, so it is set back to the original one
                // here.
                budgetExeRecord.set("billno", billNo);
                budgetExeRecord.set("iseffect", true);
                budgetExeRecord.set("optime", new Date());
                // Entry amounts take precedence over `billAmt`. Example: a source record of 1000
                // with entries of 300 and 200 gives a balance record of 500. If neither source is
                // given, the clone keeps the full amount. Each matched source record is reduced by
                // the same total.
                if (!entryAmtMap.isEmpty()) {
                    BigDecimal balanceAmt = record.getBigDecimal("amount").subtract(totalAmt);
                    budgetExeRecord.set("amount", balanceAmt);
                    budgetExeRecord.set("oriamount", balanceAmt);
                } else if (billAmt != null) {
                    BigDecimal balanceAmt = record.getBigDecimal("amount").subtract(billAmt);
                    budgetExeRecord.set("amount", balanceAmt);
                    budgetExeRecord.set("oriamount", balanceAmt);
                }
                addExeRecords.add(budgetExeRecord);
            }
            // Downstream records go into the same list as the balance clones and are saved in one
            // call.
            if (!isCancel) {
                createDownstreamRecords(addExeRecords, projectId, proBudgetId, billAmt, bill, entryAmtMap);
            }
            // Source records are updated (invalid, suffixed) before the new records are saved.
            SaveServiceHelper.update(updateRecords);
            if (!addExeRecords.isEmpty()) {
                SaveServiceHelper.save(addExeRecords.stream().toArray(DynamicObject[]::new));
            }
        }
    }

    /**
     * 更新预算总控的占用金额和明细占用金额
     *
     * @param projectId  项目ID
     * @param proBudgetId  预算科目ID
     * @param billAmt  金额
     * @param entryAmtMap  分录ID金额映射
     * @param dataType  操作类型：为"+"时减去金额，否则加上金额
     */
    private void updateBudgetOccupyAmt(Long projectId, Long proBudgetId, BigDecimal billAmt,
                                       Map<Long, BigDecimal> entryAmtMap, String dataType) {
        BigDecimal totalAmt = BigDecimal.ZERO;
        if (!entryAmtMap.isEmpty()) {
            Set<Map.Entry<Long, BigDecimal>> entries = entryAmtMap.entrySet();
            totalAmt = entries.stream().map(Map.Entry::getValue).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        } else if (billAmt != null) {
            totalAmt = billAmt;
        }
        QFilter qFilter = new QFilter("tproject", "=", projectId);
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalCtrlData = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        if (totalCtrlData != null) {
            BigDecimal occupyAmt = totalCtrlData.getBigDecimal("toccupyamt");
            if (StringUtils.equals("+", dataType)) {
                totalCtrlData.set("toccupyamt", occupyAmt.subtract(totalAmt));
            } else {
                totalCtrlData.set("toccupyamt", occupyAmt.add(totalAmt));
            }
        }
        SaveServiceHelper.update(totalCtrlData);
        if (proBudgetId == null) {
            return;
        }
        qFilter = new QFilter("project", "=", projectId);
        qFilter.and("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        qFilter.and("budget", "=", proBudgetId);
        DynamicObject totalCtrlDetailData = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{qFilter});
        if (totalCtrlDetailData != null) {
            BigDecimal occupyAmt = totalCtrlDetailData.getBigDecimal("occupyamt");
            if (StringUtils.equals("+", dataType)) {
                totalCtrlDetailData.set("occupyamt", occupyAmt.subtract(totalAmt));
            } else {
                totalCtrlDetailData.set("occupyamt", occupyAmt.add(totalAmt));
            }
        }
        SaveServiceHelper.update(totalCtrlDetailData);
    }

    /**
     * 生成下游的预算执行记录---执行占用
     */
    private void createDownstreamRecords(List<DynamicObject> addExeRecords, Long projectId, Long proBudgetId, BigDecimal billAmt, DynamicObject bill, Map<Long, BigDecimal> entryAmtMap) {
        // Entry mode creates one record per map entry with that entry's amount. Otherwise one
        // bill-level record with `billAmt` is created. With neither, nothing is added.
        if (!entryAmtMap.isEmpty()) {
            Set<Map.Entry<Long, BigDecimal>> entries = entryAmtMap.entrySet();
            for (Map.Entry<Long, BigDecimal> entry : entries) {
                Long entryId = entry.getKey();
                BigDecimal entryAmt = entry.getValue();
                DynamicObject exeRecord = encapsulationObject(projectId, proBudgetId, bill, entryId, entryAmt);
                addExeRecords.add(exeRecord);
            }
        } else if (billAmt != null) {
            DynamicObject exeRecord = encapsulationObject(projectId, proBudgetId, bill, null, billAmt);
            addExeRecords.add(exeRecord);
        }
    }


    /**
     * Builds, without saving, an effective occupy EXEC record for this bill with budget type OUT
     * and control type TAKEOPERATION. Year, quarter, month and business date come from the current
     * time, not from the bill.
     */
    private DynamicObject encapsulationObject(Long projectId, Long proBudgetId, DynamicObject bill,
                                              Long entryId, BigDecimal amount) {
        // A zero project or budget id leaves that field unset. A budget id that loads nothing
        // would fail on the currency lookup.
        DynamicObject budgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
        budgetExeRecord.set("optype", BudgetControlTargetEnum.BUDGETOCCUPY.getValue());
        budgetExeRecord.set("opaction", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
        if (projectId != 0L) {
            budgetExeRecord.set("project", BusinessDataServiceHelper.loadSingle(projectId, "bd_project"));
        }
        if (proBudgetId != 0L) {
            DynamicObject proBudget = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudget");
            budgetExeRecord.set("probudget", proBudget);
            budgetExeRecord.set("currency", proBudget.getDynamicObject("currency"));
            budgetExeRecord.set("oricurrency", proBudget.getDynamicObject("currency"));
        }
        // The bill's own entity metadata supplies the display name and the field names used below.
        // Every property must be a `DynamicProperty` because of the cast in the loop.
        String entityNumber = bill.getDataEntityType().getName();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        budgetExeRecord.set("bizbillmark", entityNumber);
        budgetExeRecord.set("bizbillname", dt.getDisplayName());
        budgetExeRecord.set("billid", bill.getPkValue().toString());
        DataEntityPropertyCollection properties = dt.getProperties();
        String billNameField = "";
        String billNoField = "";
        String orgField = "";
        // The scan keeps the last match in property order. If the entity has both `billno` and
        // `number`, whichever comes later wins. The org field counts only when its property type
        // is an entity object.
        for (IDataEntityProperty item : properties) {
            DynamicProperty property = (DynamicProperty) item;
            if (Arrays.asList("billname", "name").contains(property.getName())) {
                billNameField = property.getName();
            }
            if (Arrays.asList("billno", "number").contains(property.getName())) {
                billNoField = property.getName();
            }
            if (StringUtils.equals("org", property.getName())) {
                Class<?> propertyType = property.getPropertyType();
                if (propertyType != null && propertyType.getName().contains("dataentity.entity.DynamicObject")) {
                    orgField = property.getName();
                }
            }
        }
        // When the entity has no name field, the bill number field doubles as the name.
        if (StringUtils.isEmpty(billNameField) && StringUtils.isNotEmpty(billNoField)) {
            billNameField = billNoField;
        }
        if (StringUtils.isNotEmpty(billNameField)) {
            budgetExeRecord.set("billname", bill.getString(billNameField));
        }
        if (StringUtils.isNotEmpty(billNoField)) {
            budgetExeRecord.set("billno", bill.getString(billNoField));
        }
        budgetExeRecord.set("amount", amount);
        budgetExeRecord.set("oriamount", amount);
        if (entryId != null) {
            budgetExeRecord.set("entryid", entryId.toString());
        }
        // Calendar month is zero-based, hence the +1. The year field is 1 January at midnight in
        // the default zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        LocalDate yearDate = LocalDate.of(year, 1, 1);
        ZonedDateTime zonedDateTime = yearDate.atStartOfDay(ZoneId.systemDefault());
        // Example: month 8 gives (8 - 1) / 3 + 1 = 3, the third quarter. Month 1 gives 1 and month
        // 12 gives 4.
        int quarter = (month - 1) / 3 + 1;
        budgetExeRecord.set("year", Date.from(zonedDateTime.toInstant()));
        budgetExeRecord.set("quarter", quarter);
        budgetExeRecord.set("month", month);
        if (StringUtils.isNotEmpty(orgField)) {
            budgetExeRecord.set("org", bill.getDynamicObject(orgField));
        }
        budgetExeRecord.set("bizdate", new Date());
        budgetExeRecord.set("optime", new Date());
        // The bill must have a `creator` field, which becomes the record's user.
        budgetExeRecord.set("bizuser", bill.getDynamicObject("creator"));
        budgetExeRecord.set("iseffect", true);
        budgetExeRecord.set("budgettype", "OUT");
        budgetExeRecord.set("controltype", BudgetControlTypeEnum.TAKEOPERATION.getValue());
        return budgetExeRecord;
    }


    /**
     * Returns usage instead of occupation. It lowers `tusageamt` and the matching
     * `tbudgetctrldetail` entries, then `yusageamt` and the matching `ybudgetctrldetail` entries
     * for the period's year, and writes an EXECOPERATION return record.
     */
    @Override
    public void executeReturnUsageBudget(Map<String, Object> budgetUpdateParam) {
        Long projectId = 0L;
        Long proBudgetId = 0L;
        BigDecimal amount = BigDecimal.ZERO;
        Date period = new Date();
        String ctrlTarget = "";
        DynamicObject bill = null;
        Long entryId = 0L;
        if (budgetUpdateParam.get("projectId") instanceof Long) {
            projectId = (Long) budgetUpdateParam.get("projectId");
        }
        if (budgetUpdateParam.get("proBudgetId") instanceof Long) {
            proBudgetId = (Long) budgetUpdateParam.get("proBudgetId");
        }
        if (budgetUpdateParam.get("amount") instanceof BigDecimal) {
            amount = (BigDecimal) budgetUpdateParam.get("amount");
        }
        if (budgetUpdateParam.get("period") instanceof Date) {
            period = (Date) budgetUpdateParam.get("period");
        }
        if (budgetUpdateParam.get("budgetTarget") instanceof String) {
            ctrlTarget = budgetUpdateParam.get("budgetTarget").toString();
        }
        if (budgetUpdateParam.get("bill") instanceof DynamicObject) {
            bill = (DynamicObject) budgetUpdateParam.get("bill");
        }
        if (budgetUpdateParam.get("entryId") instanceof Long) {
            entryId = (Long) budgetUpdateParam.get("entryId");
        }
        // The same parameter rules as `executeReturnOccupyBudget` apply. A zero or missing project
        // id does nothing.
        if (projectId != 0L) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                return;
            }

            QFilter qFilter = new QFilter("tproject", "=", projectId);
            qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject totalCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
            if (totalCtrl == null) {
                return;
            }
            // The total control's usage and its matching budget entries are changed in memory and
            // saved together further down.
            BigDecimal usageAmt = totalCtrl.getBigDecimal("tusageamt");
            totalCtrl.set("tusageamt", usageAmt.subtract(amount));
            DynamicObjectCollection details = totalCtrl.getDynamicObjectCollection("tbudgetctrldetail");
            BigDecimal detailUsageAmt;
            DynamicObject budget;
            long budgetId;
            // Budget entries are matched by parsed id. With a zero budget id, only the headline
            // usage changes.
            if (proBudgetId != 0L) {
                for (DynamicObject detail : details) {
                    budget = detail.getDynamicObject("budget");
                    if (budget != null) {
                        budgetId = Long.parseLong(budget.getPkValue().toString());
                        if (budgetId == proBudgetId) {
                            detailUsageAmt = detail.getBigDecimal("usageamt");
                            detail.set("usageamt", detailUsageAmt.subtract(amount));
                        }
                    }
                }
            }

            // The period defaults to the current date, so the year level is always considered. The
            // year is taken in the default zone.
            if (period != null) {
                Instant instant = period.toInstant();
                ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
                int year = zonedDateTime.getYear();
                qFilter = new QFilter("yproject", "=", projectId);
                qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
                qFilter.and("YEAR(yyear)", "=", year);
                DynamicObject yearCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
                if (yearCtrl != null) {
                    // The year control's usage and its own detail entries are lowered by the same
                    // amount as the total level.
                    usageAmt = yearCtrl.getBigDecimal("yusageamt");
                    yearCtrl.set("yusageamt", usageAmt.subtract(amount));
                    DynamicObjectCollection yDetails = yearCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                    if (proBudgetId != 0L) {
                        for (DynamicObject yDetail : yDetails) {
                            budget = yDetail.getDynamicObject("budget");
                            if (budget != null) {
                                budgetId = Long.parseLong(budget.getPkValue().toString());
                                if (budgetId == proBudgetId) {
                                    detailUsageAmt = yDetail.getBigDecimal("usageamt");
                                    yDetail.set("usageamt", detailUsageAmt.subtract(amount));
                                }
                            }
                        }
                    }

                    SaveServiceHelper.save(new DynamicObject[]{yearCtrl});
                }
            }

            // The total control is saved after the year control, and the return record is written
            // last.
            SaveServiceHelper.save(new DynamicObject[]{totalCtrl});
            createBudgetRecord(ctrlTarget, bill, projectId, proBudgetId, entryId, amount, period, BudgetControlTypeEnum.EXECOPERATION);
        }
    }

    /**
     * Writes an effective RETURN_OPERATION record for a map-driven return, after first
     * invalidating earlier records of the same entry. It does nothing without a bill. `entryId`
     * must not be null, since it is converted to a string.
     */
    private void createBudgetRecord(String ctrlTarget, DynamicObject bill, Long projectId, Long proBudgetId,
                                    Long entryId, BigDecimal amount, Date period, BudgetControlTypeEnum controlType) {
        if (bill == null) {
            return;
        }
        // The filter uses only the entry id, the control type and "action is not RETURN". It
        // carries no bill id, so every matching record with that entry id is invalidated.
        QFilter qFilter = new QFilter("entryid", "=", entryId.toString());
        qFilter.and("controltype", "=", controlType.getValue());
        qFilter.and("opaction", "!=", BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        DynamicObject[] records = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "id", new QFilter[]{qFilter});
        if (records.length > 0) {
            records = QueryDataServiceUtils.loadDyn(Arrays.stream(records).map(o -> Long.parseLong(o.getPkValue().toString())).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));

            for (DynamicObject record : records) {
                record.set("iseffect", false);
            }

            SaveServiceHelper.update(records);
        }

        // Unlike `logBudgetRecord`, the control target here comes from the caller's parameter map,
        // and the budget type is always OUT.
        DynamicObject budgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
        budgetExeRecord.set("optype", ctrlTarget);
        budgetExeRecord.set("opaction", BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        budgetExeRecord.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
        if (projectId != 0L) {
            budgetExeRecord.set("project", BusinessDataServiceHelper.loadSingle(projectId, "bd_project"));
        }

        if (proBudgetId != 0L) {
            DynamicObject proBudget = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudget");
            budgetExeRecord.set("probudget", proBudget);
            budgetExeRecord.set("currency", proBudget.getDynamicObject("currency"));
            budgetExeRecord.set("oricurrency", proBudget.getDynamicObject("currency"));
        }

        budgetExeRecord.set("controltype", controlType);
        // Year, quarter and month follow the period, while the business date is the current time.
        if (period != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(period);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            LocalDate yearDate = LocalDate.of(year, 1, 1);
            ZonedDateTime zonedDateTime = yearDate.atStartOfDay(ZoneId.systemDefault());
            int quarter = (month - 1) / 3 + 1;
            budgetExeRecord.set("year", Date.from(zonedDateTime.toInstant()));
            budgetExeRecord.set("quarter", quarter);
            budgetExeRecord.set("month", month);
        }

        budgetExeRecord.set("bizdate", new Date());
        String entityNumber = bill.getDataEntityType().getName();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        budgetExeRecord.set("bizbillmark", entityNumber);
        budgetExeRecord.set("bizbillname", dt.getDisplayName());
        DataEntityPropertyCollection properties = dt.getProperties();
        String billNameField = "";
        String billNoField = "";
        String orgField = "";
        for (IDataEntityProperty item : properties) {
            DynamicProperty property = (DynamicProperty) item;
            if (Arrays.asList("billname", "name").contains(property.getName())) {
                billNameField = property.getName();
            }

            if (Arrays.asList("billno", "number").contains(property.getName())) {
                billNoField = property.getName();
            }

            if (StringUtils.equals("org", property.getName())) {
                Class<?> propertyType = property.getPropertyType();
                if (propertyType != null && propertyType.getName().contains("dataentity.entity.DynamicObject")) {
                    orgField = property.getName();
                }
            }
        }

        if (StringUtils.isEmpty(billNameField) && StringUtils.isNotEmpty(billNoField)) {
            billNameField = billNoField;
        }

        if (StringUtils.isNotEmpty(billNameField)) {
            budgetExeRecord.set("billname", bill.getString(billNameField));
        }

        if (StringUtils.isNotEmpty(billNoField)) {
            budgetExeRecord.set("billno", bill.getString(billNoField));
        }

        budgetExeRecord.set("billid", Long.parseLong(bill.getPkValue().toString()));
        budgetExeRecord.set("amount", amount);
        budgetExeRecord.set("entryid", entryId.toString());
        if (StringUtils.isNotEmpty(orgField)) {
            budgetExeRecord.set("org", bill.getDynamicObject(orgField));
        }

        budgetExeRecord.set("oriamount", amount);
        budgetExeRecord.set("bizuser", bill.getDynamicObject("creator"));
        budgetExeRecord.set("optime", new Date());
        budgetExeRecord.set("iseffect", true);
        SaveServiceHelper.save(new DynamicObject[]{budgetExeRecord});
    }

    /**
     * Creates the effective execution record for one row. It first invalidates the bill's
     * effective records of the opposing action, and for `execProjectBudget` it resyncs earlier
     * amounts. Field names come from the bill entity's metadata. Because only opposing actions are
     * invalidated, records of the same action logged by earlier rows in the same loop stay
     * effective.
     */
    private void logBudgetRecord(BudgetParam budgetParam, BudgetRegValue budgetRegValue, BillFieldTypeEnum opAction,
                                 BudgetControlTypeEnum controlType) {
        String ctrlTarget = budgetParam.regBillInfo.getString("controltarget");
        BudgetControlTargetEnum ctrlTargetEnum = BudgetControlTargetEnum.getEnumByValue(ctrlTarget);
        // This must run before the new record is saved, or the invalidation could catch it. For
        // example, a CLEAR log invalidates TAKE records, and the new CLEAR record is not one of
        // them.
        updateRecordIsEffectStatus(budgetParam.bill, ctrlTargetEnum, opAction);
        String budgetAction = budgetParam.budgetAction;
        // Only the `execProjectBudget` action resyncs the amounts of earlier effective records to
        // this row's amount.
        if (StringUtils.equals("execProjectBudget", budgetAction)) {
            updateRecordAmt(budgetParam.bill, budgetRegValue, ctrlTarget);
        }
        String billNameField = "";
        String billNoField = "";
        String orgField = "";
        // The metadata scan uses the same rule as the other builders: the last matching name wins,
        // the number field stands in for a missing name field, and the org field must be an entity
        // object.
        String entityNumber = budgetParam.getEntityNumber();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dt.getProperties();
        for (IDataEntityProperty item : properties) {
            DynamicProperty property = (DynamicProperty) item;
            if (Arrays.asList("billname", "name").contains(property.getName())) {
                billNameField = property.getName();
            }
            if (Arrays.asList("billno", "number").contains(property.getName())) {
                billNoField = property.getName();
            }
            if (StringUtils.equals("org", property.getName())) {
                Class<?> propertyType = property.getPropertyType();
                if (propertyType != null && propertyType.getName().contains("dataentity.entity.DynamicObject")) {
                    orgField = property.getName();
                }
            }
        }

        // The budget type is set from the row's type value object, and the control type from the
        // enum passed by the caller.
        DynamicObject budgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
        budgetExeRecord.set("optype", ctrlTarget);
        budgetExeRecord.set("opaction", opAction.getNumber());
        budgetExeRecord.set("budgettype", budgetRegValue.getBudgetTypeValue());
        budgetExeRecord.set("project", budgetRegValue.getProjectValue());
        budgetExeRecord.set("probudget", budgetRegValue.getBudgetValue());
        budgetExeRecord.set("controltype", controlType);

        // Year, quarter and month come from the row's date, which `executeOccupy` may have moved
        // back one year. Without a date, only the business date is set, to now.
        Date bizDate = budgetRegValue.getBizDateValue();
        if (bizDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bizDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            LocalDate yearDate = LocalDate.of(year, 1, 1);
            ZonedDateTime zonedDateTime = yearDate.atStartOfDay(ZoneId.systemDefault());
            int quarter = (month - 1) / 3 + 1;
            budgetExeRecord.set("year", Date.from(zonedDateTime.toInstant()));
            budgetExeRecord.set("quarter", quarter);
            budgetExeRecord.set("month", month);
            budgetExeRecord.set("bizdate", bizDate);
        } else {
            budgetExeRecord.set("bizdate", new Date());
        }
        budgetExeRecord.set("bizbillmark", entityNumber);
        budgetExeRecord.set("bizbillname", dt.getDisplayName());
        // Bill id, name, number and creator come from `BudgetParam`. The name and number are
        // written only if the entity has a matching field.
        budgetExeRecord.set("billid", budgetParam.getBillId());
        if (StringUtils.isEmpty(billNameField) && StringUtils.isNotEmpty(billNoField)) {
            billNameField = billNoField;
        }
        if (StringUtils.isNotEmpty(billNameField)) {
            budgetExeRecord.set("billname", budgetParam.getBillName());
        }
        if (StringUtils.isNotEmpty(billNoField)) {
            budgetExeRecord.set("billno", budgetParam.getBillNo());
        }
        // The amount and the original amount are both the row's current amount, so split rows from
        // `executeOccupy` produce records with the split parts.
        budgetExeRecord.set("currency", budgetRegValue.getCurrencyValue());
        budgetExeRecord.set("amount", budgetRegValue.getAmountValue());
        budgetExeRecord.set("entryid", budgetRegValue.getEntryId());
        budgetExeRecord.set("oricurrency", budgetRegValue.getCurrencyValue());
        budgetExeRecord.set("oriamount", budgetRegValue.getAmountValue());
        if (StringUtils.isNotEmpty(orgField)) {
            budgetExeRecord.set("org", budgetParam.bill.getDynamicObject(orgField));
        }
        budgetExeRecord.set("bizuser", budgetParam.getCreator());
        budgetExeRecord.set("optime", new Date());
        budgetExeRecord.set("iseffect", true);
        SaveServiceHelper.save(new DynamicObject[]{budgetExeRecord});
    }

    /**
     * Rewrites the amount of this bill's effective records for the row's project, and for its
     * budget and entry when given. TAKE records always get the row amount. EXEC records get it
     * only when the target is BUDGETOCCUPYANDUSE.
     */
    private void updateRecordAmt(DynamicObject bill, BudgetRegValue budgetRegValue, String ctrlTarget) {
        DynamicObject project = budgetRegValue.getProjectValue();
        QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("iseffect", "=", true);
        qFilter.and("billid", "=", bill.getPkValue().toString());
        DynamicObject budget = budgetRegValue.getBudgetValue();
        if (budget != null) {
            qFilter.and("probudget", "=", Long.parseLong(budget.getPkValue().toString()));
        }
        Long entryId = budgetRegValue.getEntryId();
        // A null or zero entry id leaves the entry out of the filter. All matching records of the
        // project or budget on the bill then get the same row amount.
        if (entryId != null && entryId != 0L) {
            qFilter.and("entryid", "=", entryId.toString());
        }
        DynamicObject[] records = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "", new QFilter[]{qFilter});
        List<DynamicObject> list = new ArrayList<>(10);
        if (records.length > 0) {
            DynamicObject[] recordList = QueryDataServiceUtils.loadDyn(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));

            // Records of other actions are still added to the list and written back unchanged.
            for (DynamicObject record : recordList) {
                String opaction = record.getString("opaction");
                if (StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), opaction)) {
                    record.set("amount", budgetRegValue.getAmountValue());
                    record.set("oriamount", budgetRegValue.getAmountValue());
                }

                if (StringUtils.equals(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue(), ctrlTarget) && StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), opaction)) {
                    record.set("amount", budgetRegValue.getAmountValue());
                    record.set("oriamount", budgetRegValue.getAmountValue());
                }

                list.add(record);
            }
        }

        SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
    }

    /**
     * Invalidates this bill's effective records for a control target, limited to the action that
     * the given action cancels: TAKE cancels CLEAR and RETURN, CLEAR cancels TAKE, EXEC cancels
     * RETURN, and RETURN cancels EXEC.
     */
    private void updateRecordIsEffectStatus(DynamicObject bill, BudgetControlTargetEnum ctrlTarget,
                                            BillFieldTypeEnum opAction) {
        QFilter opActionFilter = null;
        // Any other action leaves the action filter null, so every effective record of the bill
        // and target would be invalidated.
        if (BillFieldTypeEnum.TAKE_OPERATION.getNumber().equals(opAction.getNumber())) {
            opActionFilter = new QFilter("opaction", "=", BillFieldTypeEnum.CLEAR_OPERATION.getNumber())
                    .or("opaction", "=", BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        } else if (BillFieldTypeEnum.CLEAR_OPERATION.getNumber().equals(opAction.getNumber())) {
            opActionFilter = new QFilter("opaction", "=", BillFieldTypeEnum.TAKE_OPERATION.getNumber());
        } else if (BillFieldTypeEnum.EXEC_OPERATION.getNumber().equals(opAction.getNumber())) {
            opActionFilter = new QFilter("opaction", "=", BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        } else if (BillFieldTypeEnum.RETURN_OPERATION.getNumber().equals(opAction.getNumber())) {
            opActionFilter = new QFilter("opaction", "=", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
        }
        // The or-filter on actions is added as one condition next to bill, target and effective
        // flag.
        QFilter filter = new QFilter("billid", "=", bill.getPkValue().toString())
                .and("optype", "=", ctrlTarget.getValue()).and("iseffect", "=", true);
        if (opActionFilter != null) {
            filter.and(opActionFilter);
        }
        // Records are first found, then reloaded in full by id before the flag is written. With no
        // match, an empty array is still passed to update.
        DynamicObject[] records = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "", new QFilter[]{filter});
        List<DynamicObject> list = new ArrayList<>(10);
        if (records.length > 0) {
            DynamicObject[] recordList = QueryDataServiceUtils.loadDyn(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            for (DynamicObject record : recordList) {
                record.set("iseffect", false);
                list.add(record);
            }
        }
        SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
    }

    /**
     * Returns how much of a bill's occupation is still reserved for a project, or for one budget
     * when given: the sum of effective TAKE records. For `requestAndExecProjectBudget`, the sum of
     * effective EXEC records is subtracted. With a BUDGETOCCUPYANDUSE target, both sums are
     * limited to control type TAKEOPERATION.
     */
    private BigDecimal getLastOpAmount(String billId, DynamicObject budget, String controlTarget, DynamicObject project, String budgetAction) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal lastAmount = BigDecimal.ZERO;
        boolean existRepeatExecute = false;
        // 占用使用情况下，考虑重复提交执行
        if (StringUtils.equals(budgetAction, "requestAndExecProjectBudget")) {
            // This first query runs only for the request-and-execute action, to account for a bill
            // submitted again after it was already executed.
            QFilter filter = (new QFilter("billid", "=", billId))
                    .and("project", "=", Long.parseLong(project.getPkValue().toString()))
                    .and("iseffect", "=", true)
                    .and("opaction", "=", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
            if (budget != null) {
                filter.and("probudget", "=", Long.parseLong(budget.getPkValue().toString()));
            }
            // The target comparison ignores case. Other targets count records of every control
            // type.
            if (BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue().equalsIgnoreCase(controlTarget)) {
                filter.and("controltype", "=", BudgetControlTypeEnum.TAKEOPERATION.getValue());
            }
            DynamicObject[] lastRecords = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "amount", new QFilter[]{filter});
            if (lastRecords.length > 0) {
                lastAmount = Arrays.stream(lastRecords).map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                existRepeatExecute = true;
            }
        }
        // With no budget, TAKE records of every budget under the project are summed, which is how
        // `occupyEffect` gets the project-wide figure.
        QFilter filter = (new QFilter("billid", "=", billId))
                .and("project", "=", Long.parseLong(project.getPkValue().toString()))
                .and("iseffect", "=", true)
                .and("opaction", "=", BillFieldTypeEnum.TAKE_OPERATION.getNumber());
        if (budget != null) {
            filter.and("probudget", "=", Long.parseLong(budget.getPkValue().toString()));
        }
        if (BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue().equalsIgnoreCase(controlTarget)) {
            filter.and("controltype", "=", BudgetControlTypeEnum.TAKEOPERATION.getValue());
        }
        DynamicObject[] records = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "amount", new QFilter[]{filter});
        if (records.length > 0) {
            amount = Arrays.stream(records).map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Example: TAKE records of 500 and EXEC records of 200 give 300. If there are no TAKE
            // records, the result stays 0 even when EXEC records exist.
            if (existRepeatExecute) {
                amount = amount.subtract(lastAmount);
            }
        }
        return amount;
    }

}
