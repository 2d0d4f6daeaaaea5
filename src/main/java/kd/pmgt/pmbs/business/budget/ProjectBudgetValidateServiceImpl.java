/*
 * Checks whether amounts that bills register against project budgets would pass the reminder or
 * control limits, and returns one BudgetValidateBean per checked registration line. Every public
 * entry first runs checkBudgetInfo, which throws if a controlled project has no matching budget
 * control record. It then stamps bill id, control target, operation, action and message settings
 * onto each BudgetRegValue and routes the parameters by control target to
 * checkBudgetOccupyBalance, checkBudgetUsageBalance or both. Each check adds up the line amounts
 * per project or budget, adds the stored amounts once per key plus split amounts, and compares the
 * total with thresholds of budget amount times rate percent. For the execProjectBudget action,
 * getLastOpAmount supplies amounts already recorded for the same bills, which are subtracted from
 * the stored pre-occupied figure.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetSplitAmtHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * 预算校验服务实现类
 */
public class ProjectBudgetValidateServiceImpl implements ProjectBudgetValidateService{

    //----------------:占用:-------------------
    @Override
    public List<BudgetValidateBean> batchCheckOccupyBalance(List<BudgetParam> budgetParams){
        // The batch occupy entry shares batchCheckBalance with the batch available entry, so the
        // method called does not pick the check. Each bill's controltarget picks occupy, usage or
        // both.
        return batchCheckBalance(budgetParams);
    }

    //----------------:占用使用:-------------------
    @Override
    public List<BudgetValidateBean> batchCheckAvailableBalance(List<BudgetParam> budgetParams){
        // Same path as batchCheckOccupyBalance: the controltarget stored on each parameter's
        // registration info decides which balance checks run, not this method's name.
        return batchCheckBalance(budgetParams);
    }

    //----------------:占用:-------------------
    @Override
    public List<BudgetValidateBean> checkOccupyBalance(BudgetParam budgetParam){
        // Single-bill entry; checkBalance picks occupy, usage or both from the bill's
        // controltarget, exactly as checkAvailableBalance does.
        return  checkBalance(budgetParam);
    }

    //----------------:占用使用:-------------------
    @Override
    public List<BudgetValidateBean> checkAvailableBalance(BudgetParam budgetParam){
        // Identical delegation to checkOccupyBalance; results depend only on the registration
        // info's control target.
        return checkBalance(budgetParam);
    }

    /**
     * Validates every parameter before any balance is computed, so one project without budget
     * control information aborts the whole batch. The parameters are then grouped by control
     * target, and each group runs its matching check.
     */
    private List<BudgetValidateBean> batchCheckBalance(List<BudgetParam> budgetParams){
        for (BudgetParam budgetParam :budgetParams) {
            // checkBudgetInfo throws KDBizException for the first parameter that has a missing
            // record, so later parameters are not validated and no results are returned.
            checkBudgetInfo(budgetParam);
        }

        // Results are appended in a fixed order: the occupy group, then the use group, then the
        // occupy-and-use group's occupy results followed by its usage results.
        List<BudgetValidateBean> validateBeanList = new ArrayList<>(10);
        Map<String, List<BudgetParam>> conTargetMap = new HashMap<>(3);
        for (BudgetParam budgetParam :budgetParams) {
            // The raw controltarget is converted to the enum and back to its value, so map keys
            // match the enum values used in the lookups below.
            String controlTargetJson = budgetParam.regBillInfo.getString("controltarget");
            BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTargetJson);
            String controlTarget = controlTargetEnum.getValue();

            // Get-or-create for the group list; the put further down stores a newly created list
            // and harmlessly re-stores an existing one.
            List<BudgetParam> budgetParamsList = conTargetMap.get(controlTarget);
            if(budgetParamsList == null){
                budgetParamsList = new ArrayList<>();
            }

            // 预算注册信息
            List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();
            for (BudgetRegValue budgetRegValue : budgetRegValues){
                // The bill primary key is parsed as a long, so a key whose text is not a whole
                // number throws NumberFormatException here.
                budgetRegValue.setBillId(Long.parseLong(
                    budgetParam.bill.getPkValue().toString()));
                // 对于同一个单据设置控制目标都是一样的
                budgetRegValue.setControlTarget(controlTarget);
                // The check methods work on a flattened list of BudgetRegValue objects and read
                // operation, action and message settings per line, so these values must be copied
                // from the parameter before checking; an execProjectBudget action later triggers
                // the last-operation subtraction.
                budgetRegValue.setOperation(budgetParam.getOp());
                budgetRegValue.setBudgetAction(budgetParam.getBudgetAction());
                budgetRegValue.setEnableCustomMsg(budgetParam.enableCustomMsg());
                budgetRegValue.setBudgetCustomText(budgetParam.getBudgetCustomText());
            }

            budgetParamsList.add(budgetParam);
            // Storing the list after adding the parameter keeps bills of the same target in input
            // order within their group.
            conTargetMap.put(controlTarget, budgetParamsList);
        }

        // 根据控制目标不同去校验是占用+使用还是使用
        List<BudgetParam> budgetParamsList = conTargetMap.get(BudgetControlTargetEnum.BUDGETOCCUPY.getValue());
        // Only the three known target values are looked up; parameters grouped under any other
        // value produce no results at all.
        if(budgetParamsList != null && !budgetParamsList.isEmpty()){
            // 校验占用
            List<BudgetValidateBean> validateBeans =  checkBudgetOccupyBalance(budgetParamsList);
            validateBeanList.addAll(validateBeans);
        }

        // Use-only bills are checked against usage balances alone, without any occupy check.
        budgetParamsList = conTargetMap.get(BudgetControlTargetEnum.BUDGETUSE.getValue());
        if(budgetParamsList != null && !budgetParamsList.isEmpty()){
            // 校验使用数据
            List<BudgetValidateBean> validateBeans =  checkBudgetUsageBalance(budgetParamsList);
            validateBeanList.addAll(validateBeans);
        }

        // The occupy-and-use list goes through both checks. Each check builds its own accumulation
        // maps, so totals gathered in the occupy pass do not leak into the usage pass.
        budgetParamsList = conTargetMap.get(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue());
        if(budgetParamsList != null && !budgetParamsList.isEmpty()){
            // 校验占用数据
            List<BudgetValidateBean> validateBeans =  checkBudgetOccupyBalance(budgetParamsList);
            validateBeanList.addAll(validateBeans);

            // 校验使用数据
            validateBeans =  checkBudgetUsageBalance(budgetParamsList);
            validateBeanList.addAll(validateBeans);
        }

        return validateBeanList;
    }

    /**
     * 校验预算
     * @param budgetParam 传输参数
     */
    private List<BudgetValidateBean> checkBalance(BudgetParam budgetParam){
        // Single-bill version of batchCheckBalance; validation runs first, so a missing control
        // record throws before any line is stamped.
        checkBudgetInfo(budgetParam);

        List<BudgetValidateBean> validateBeanList = new ArrayList<>(10);
        // Unlike the batch path, the raw controltarget string is stamped onto the lines, and the
        // check methods convert it again with getEnumByValue.
        String controlTarget = budgetParam.regBillInfo.getString("controltarget");

        // 预算注册信息
        List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();
        for (BudgetRegValue budgetRegValue : budgetRegValues){
            budgetRegValue.setBillId(Long.parseLong(budgetParam.bill.getPkValue().toString()));
            budgetRegValue.setControlTarget(controlTarget);
            budgetRegValue.setOperation(budgetParam.getOp());
            budgetRegValue.setBudgetAction(budgetParam.getBudgetAction());
            budgetRegValue.setEnableCustomMsg(budgetParam.enableCustomMsg());
            budgetRegValue.setBudgetCustomText(budgetParam.getBudgetCustomText());
        }

        // The comparisons ignore case; any target that is neither occupy nor use, occupy-and-use
        // included, falls to the else branch and runs both checks.
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
        // 校验占用的情况
        if(BudgetControlTargetEnum.BUDGETOCCUPY.getValue().equalsIgnoreCase(controlTargetEnum.getValue())){
            // singletonList wraps the single parameter, so the same list-based check methods serve
            // both paths; the returned list replaces the empty one.
            validateBeanList = checkBudgetOccupyBalance(Collections.singletonList(budgetParam));
        }else if(BudgetControlTargetEnum.BUDGETUSE.getValue().equalsIgnoreCase(controlTargetEnum.getValue())){
            validateBeanList = checkBudgetUsageBalance(Collections.singletonList(budgetParam));
        }else{
            //控制目标为占用使用则两个都需要校验
            List<BudgetValidateBean> budgetValidateBeans = checkBudgetOccupyBalance(Collections.singletonList(budgetParam));
            // Occupy results come before usage results in the combined list, matching the order of
            // the batch path.
            validateBeanList.addAll(budgetValidateBeans);
            budgetValidateBeans = checkBudgetUsageBalance(Collections.singletonList(budgetParam));
            validateBeanList.addAll(budgetValidateBeans);
        }

        return validateBeanList;
    }


    /**
     * 检查预算信息是否能找到预算
     */
    public void checkBudgetInfo(BudgetParam budgetParam){

        // 预算注册信息
        List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();

        // 未找到预算控制信息的项目，用于报错
        List<DynamicObject> notBudgetProject = new ArrayList<>(10);

        // A line is skipped when it has no project, cost control is off, new budget control is off
        // or the control target is empty. Every other line must have a matching control record.
        // Missing projects are collected rather than thrown at once, so one exception can name all
        // of them.
        for (BudgetRegValue budgetRegValue : budgetRegValues){
            DynamicObject project = budgetRegValue.getProjectValue();
            if(project == null){
                continue;
            }

            // 判断是否启用预算控制
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if(!isProCostControl){
                continue;
            }

            // 判断是否启用新预算控制
            // The new-control check takes the project id as a Long parsed from the primary key
            // text.
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if(!budgetCtrl){
                continue;
            }

            // 项目预算控制类型
            ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);

            // 预算类型
            BudgetSourceTypeEnum budgetType = budgetRegValue.getBudgetTypeValue();
            // A null budget means a project-level check against the total or year control records;
            // a budget means a check against the per-budget detail records.
            DynamicObject budget = budgetRegValue.getBudgetValue();
            // 控制目标
            String controlTarget = budgetParam.regBillInfo.getString("controltarget");
            // Lines are skipped when the target is empty, so getEnumByValue is never called with
            // an empty value.
            if(StringUtils.isEmpty(controlTarget)){
                continue;
            }
            BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
            String controlTargetValue = controlTargetEnum.getValue();

            // Both conditions below can hold at once. Occupy-and-use under yearly control needs
            // both a total record and a year record, so a project missing both is added twice and
            // named twice in the message.
            if(budget == null){
                // 未指定预算：控制目标为占用或占用使用，或者未按年度预算控制时，校验总预算控制信息
                if(StringUtils.equals(controlTargetValue,BudgetControlTargetEnum.BUDGETOCCUPY.getValue())
                    || StringUtils.equals(controlTargetValue, BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue())
                    || !proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                    // The total control record is matched only by project and budget type, with no
                    // year condition.
                    QFilter filter = new QFilter("tproject", "=", project.getPkValue())
                        .and("tbudgettype", "=", budgetType.getValue());
                    // loadSingle gives null when nothing matches, and the project is recorded as
                    // missing.
                    DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                    if(totalBudgetCtrl == null){
                        notBudgetProject.add(project);
                    }
                }

                // 控制目标为使用或占用使用，且按年度预算控制时，校验年度预算控制信息
                if((StringUtils.equals(controlTargetValue,BudgetControlTargetEnum.BUDGETUSE.getValue())
                    || StringUtils.equals(controlTargetValue, BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue()))
                    && proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())){

                    // Year control records use their own field names (yproject, ybudgettype) for
                    // the same project and type keys.
                    QFilter filter = new QFilter("yproject", "=", project.getPkValue())
                        .and("ybudgettype", "=", budgetType.getValue());

                    Date bizDate = budgetRegValue.getBizDateValue();
                    // The year control lookup needs the business date to derive the year. A null
                    // date aborts at once with its own exception instead of being collected with
                    // the missing projects.
                    if(bizDate == null){
                        throw new KDBizException(ResManager.loadKDString("请检查当前单据的预算注册方案，期间数据不允许为空。",
                            "ProjectBudgetValidateServiceImpl_1", "pmgt-pmbs-business"));
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                    // The year comes from formatting the date with pattern yyyy in the default
                    // time zone; a date in year N adds the condition YEAR(yyear) = N.
                    int year = Integer.parseInt(sdf.format(bizDate));
                    filter.and("YEAR(yyear)", "=", year);
                    DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                    if(yearBudgetCtrl == null){
                        notBudgetProject.add(project);
                    }
                }

            }else{
                // 指定了预算：控制目标为占用或占用使用，或者未按年度预算控制时，校验总预算控制明细
                if(StringUtils.equals(controlTargetValue, BudgetControlTargetEnum.BUDGETOCCUPY.getValue())
                    || StringUtils.equals(controlTargetValue, BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue())
                    || !proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                    // Detail records are keyed by project, budget and budget type together.
                    QFilter filter = new QFilter("project", "=", project.getPkValue())
                        .and("budget", "=",budget.getPkValue())
                        .and("budgettype", "=", budgetType.getValue());

                    DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                    if(totalBudgetCtrlDetail == null){
                        notBudgetProject.add(project);
                    }
                }
                // 控制目标为使用或占用使用，且按年度预算控制时，校验年度预算控制明细
                if((StringUtils.equals(controlTargetValue, BudgetControlTargetEnum.BUDGETUSE.getValue())
                    || StringUtils.equals(controlTargetValue, BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue()))
                    && proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                    // The year detail check starts from the same three keys as the total detail
                    // check and then narrows them by year.
                    QFilter filter = new QFilter("project", "=", project.getPkValue())
                            .and("budget", "=",budget.getPkValue())
                            .and("budgettype", "=", budgetType.getValue());
                    Date bizDate = budgetRegValue.getBizDateValue();
                    if(bizDate == null){
                        throw new KDBizException(ResManager.loadKDString("请检查当前单据的预算注册方案，期间数据不允许为空。",
                                "ProjectBudgetValidateServiceImpl_1", "pmgt-pmbs-business"));
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                    int year = Integer.parseInt(sdf.format(bizDate));
                    // The year detail entity stores its year in a field named year, not yyear as
                    // on the year header.
                    filter.and("YEAR(year)", "=", year);

                    DynamicObject yearBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                    if(yearBudgetCtrlDetail == null){
                        notBudgetProject.add(project);
                    }
                }
            }
        }
        // Builds one message line per missing project with its localized name and throws them all
        // in one KDBizException, so the caller gets no partial results.
        if(!notBudgetProject.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (DynamicObject pro: notBudgetProject) {
                sb.append(String.format(ResManager.loadKDString("未找到项目“%1$s”的预算控制信息，请确认已正确立项或已编制预算。",
                        "ProjectBudgetValidateServiceImpl_0", "pmgt-pmbs-business"),
                    pro.getLocaleString("name").getLocaleValue())).append("\n");
            }
            throw new KDBizException(sb.toString());
        }
    }


    /**
     * 校验使用的余额
     * @param budgetParams
     */
    public List<BudgetValidateBean> checkBudgetUsageBalance(List<BudgetParam> budgetParams) {
        // Works in two passes. The first adds up line amounts per project and per budget and
        // records which bills touch each key. The second builds one bean per line, loads the
        // control record, computes thresholds, adds the stored pre-occupied-use and used amounts
        // once per key, adds split amounts for the business year, and sets strong or weak control.
        List<BudgetValidateBean> validateBeanList = new ArrayList<>(10);
        List<BudgetRegValue> budgetRegValues = new ArrayList<>();
        for (BudgetParam budgetParam :budgetParams) {
            budgetRegValues.addAll(budgetParam.getBudgetRegValues());
        }

        // An empty input returns an empty list before any query runs.
        if(budgetRegValues.isEmpty()){
            return validateBeanList;
        }

        // 当前单据中对于项目/预算存在多次操作都需要累加值
        // 例如同一个单据(项目+预算相同)
        Map<String,BigDecimal> projectTotalAmtMap = new HashMap<>(16);
        // Keyed by the budget primary key text alone, so lines with the same budget share one
        // running total even if their projects differ.
        Map<String,BigDecimal> budgetTotalAmtMap = new HashMap<>(16);
        // Bill ids per project and per budget feed getLastOpAmount, which restricts execution
        // records to the bills in this batch.
        Map<String,Set<String>> projectBillMap = new HashMap<>(16);
        Map<String,Set<String>> budgetBillMap = new HashMap<>(16);
        // The first pass skips lines with no project or with cost control off, but it does not
        // test new budget control. For example, two lines of one project with 100 and 50 leave 150
        // for it here.
        for (BudgetRegValue budgetRegValue : budgetRegValues){
            DynamicObject project = budgetRegValue.getProjectValue();
            if(project == null){
                continue;
            }

            // 判断是否启用预算控制
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if(!isProCostControl){
                continue;
            }

            // 单据行金额
            BigDecimal amount = budgetRegValue.getAmountValue();
            // 保存累加总金额
            BigDecimal proTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());
            if(proTotalAmt == null){
                proTotalAmt = BigDecimal.ZERO;
            }

            // Line amounts are added directly, so getAmountValue must not be null for a controlled
            // project.
            projectTotalAmtMap.put(project.getPkValue().toString(),
                proTotalAmt.add(amount));

            // 同时统计每个项目下涉及的单据
            Set<String> projectBills = projectBillMap.get(project.getPkValue().toString());
            if(projectBills == null){
                projectBills = new HashSet<>();
            }
            // The bill id must already be stamped by batchCheckBalance or checkBalance; calling
            // this public method on unstamped values has no id to add.
            projectBills.add(budgetRegValue.getBillId().toString());
            projectBillMap.put(project.getPkValue().toString(), projectBills);


            // 预算不是必填
            DynamicObject budget = budgetRegValue.getBudgetValue();

            // Lines with a budget count toward both their project total and their budget total,
            // while lines without one count only toward the project.
            if(budget != null){
                BigDecimal budgetAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                if(budgetAmt == null){
                    budgetAmt = BigDecimal.ZERO;
                }

                budgetTotalAmtMap.put(budget.getPkValue().toString(),
                    budgetAmt.add(amount));

                // 统计每个预算下涉及的单据
                Set<String> budgetBills = budgetBillMap.get(budget.getPkValue().toString());
                if(budgetBills == null){
                    budgetBills = new HashSet<>();
                }
                budgetBills.add(budgetRegValue.getBillId().toString());
                budgetBillMap.put(budget.getPkValue().toString(), budgetBills);
            }
        }


        // 保存累加使用预占用的信息
        Map<String,BigDecimal> proPreUseAmtMap = new HashMap<>(16);
        // These maps mark which projects and budgets already had their stored amounts added, so a
        // second line of the same key does not add them again.
        Map<String,BigDecimal> proUseAmtMap = new HashMap<>(16);

        Map<String,BigDecimal> budPreUseAmtMap = new HashMap<>(16);
        Map<String,BigDecimal> budUseAmtMap = new HashMap<>(16);

        // Second pass; a bean is added to the result only if the line reaches the final branch, so
        // any skipped line yields no bean.
        for (BudgetRegValue budgetRegValue : budgetRegValues){
            BudgetValidateBean budgetValidateBean = new BudgetValidateBean();
            // The bean is filled step by step; a continue anywhere below discards it even after
            // fields were set.
            budgetValidateBean.setOperation(budgetRegValue.getOperation());

            // 预算类型
            BudgetSourceTypeEnum budgetType = budgetRegValue.getBudgetTypeValue();

            DynamicObject project = budgetRegValue.getProjectValue();
            if(project == null){
                continue;
            }

            // 判断是否启用预算控制
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if(!isProCostControl){
                continue;
            }

            // 预算不是必填
            DynamicObject budget = budgetRegValue.getBudgetValue();

            // 单据行金额
            BigDecimal amount = budgetRegValue.getAmountValue();
            // 单据行币种
            DynamicObject currency = budgetRegValue.getCurrencyValue();
            // 单据行业务时间
            Date bizDate = budgetRegValue.getBizDateValue();

            // 判断是否启用新预算控制
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            // The new-control flag is recorded before the skip test, but a skipped bean is dropped
            // and never returned.
            budgetValidateBean.setBudgetCtrl(budgetCtrl);
            if(!budgetCtrl){
                continue;
            }

            // 塞入校验用主要信息
            budgetValidateBean.setProject(project);
            budgetValidateBean.setBudget(budget);

            budgetValidateBean.setBizDate(bizDate);
            budgetValidateBean.setCurrency(currency);
            budgetValidateBean.setAmount(amount);

            // 是否自定义提示语
            budgetValidateBean.setEnableCustomMsg(budgetRegValue.isEnableCustomMsg());
            budgetValidateBean.setBudgetCustomText(budgetRegValue.getBudgetCustomText());

            // 校验余额类型
            budgetValidateBean.setCheckBalanceType("USAGE");

            // 控制目标
            String controlTarget = budgetRegValue.getControlTarget();
            // The control target stamped on the line is converted to the enum and passed on in the
            // bean; it also decides the controltype filter in getLastOpAmount.
            BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
            budgetValidateBean.setBudgetControlTargetEnum(controlTargetEnum);

            // 项目预算控制类型
            ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);

            // 无币种时默认精度为10位小数
            int amtPrecision = 10;
            // The currency's amtprecision becomes the scale for the rounded thresholds; with no
            // currency the scale stays 10.
            if(currency != null){
                amtPrecision = currency.getInt("amtprecision");
            }

            // All four are set in every branch that reaches the comparison below; branches that
            // find no control record leave via continue first.
            BigDecimal remindRate;
            BigDecimal controlRate;
            BigDecimal remindAmt;
            BigDecimal controlAmt;

            // With no budget the check is made at project level against the total control record
            // and, under yearly control, the year record.
            if(budget == null){

                // 按项目和预算类型查找总预算控制信息
                QFilter filter = new QFilter("tproject", "=", project.getPkValue())
                    .and("tbudgettype", "=", budgetType.getValue());

                // No matching total record means no bean for this line; no exception is raised
                // here.
                DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                if(totalBudgetCtrl == null){
                    continue;
                }


                // 总预算：提醒比例、控制比例
                remindRate = totalBudgetCtrl.getBigDecimal("tremindrate");
                // Rates are percentages; under yearly control they are replaced by the year
                // record's rates further down.
                controlRate = totalBudgetCtrl.getBigDecimal("tcontrolrate");

                // 预算总金额
                BigDecimal budgetAmt = totalBudgetCtrl.getBigDecimal("tbudgetamt");
                // tsumbudamt is the base only for control types other than overall and yearly.
                BigDecimal sumBudgetAmt = totalBudgetCtrl.getBigDecimal("tsumbudamt");

                BigDecimal preOccupyUsageAmt;
                BigDecimal usageAmt;
                // The project's control type chooses the base amount: overall uses tbudgetamt,
                // yearly uses the year record's ybudgetamt, and any other type uses tsumbudamt.
                if(proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())){
                    // 根据预算总金额进行控制
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    // A threshold is the base times rate/100, rounded half-up to the precision.
                    // Dividing by 100 always ends, so divide needs no MathContext. Example: base
                    // 1000, rate 90, precision 2 gives 900.00. A rate of zero or less gives 0, so
                    // any positive total passes it.
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    // Overall control compares against the stored pre-occupied-use and used
                    // amounts on the total record.
                    preOccupyUsageAmt =  totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                    usageAmt =  totalBudgetCtrl.getBigDecimal("tusageamt");
                }else if(proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())){
                    // 年度预算表获取预算年度
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                    // Under yearly control the business date supplies the year, so getBizDateValue
                    // must not be null on this path.
                    int year = Integer.parseInt(sdf.format(bizDate));

                    // The year record replaces the total record as the source of base amount,
                    // rates and stored amounts for this line.
                    filter = new QFilter("yproject", "=", project.getPkValue())
                        .and("ybudgettype", "=", budgetType.getValue())
                        .and("YEAR(yyear)", "=", year);

                    DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                    if(yearBudgetCtrl == null){
                        // A project with no year record for that year gets no bean.
                        continue;
                    }

                    BigDecimal yearBudgetAmt = yearBudgetCtrl.getBigDecimal("ybudgetamt");

                    // The year record's rates overwrite those read from the total record, and
                    // these are the rates stored on the bean.
                    remindRate = yearBudgetCtrl.getBigDecimal("yremindrate");
                    controlRate = yearBudgetCtrl.getBigDecimal("ycontrolrate");

                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? yearBudgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? yearBudgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    // Stored amounts come from the year record, so only that year's pre-occupied
                    // use and use count.
                    preOccupyUsageAmt =  yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                    usageAmt =  yearBudgetCtrl.getBigDecimal("yusageamt");
                }else{
                    // 其他控制方式按汇总预算金额进行控制
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? sumBudgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? sumBudgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    // Other control types keep the total record's stored amounts while measuring
                    // them against the summed budget amount.
                    preOccupyUsageAmt =  totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                    usageAmt =  totalBudgetCtrl.getBigDecimal("tusageamt");
                }

                // For the execProjectBudget action, the effective take-operation records of every
                // bill in this batch that touches the project are subtracted from the stored
                // pre-occupied use. Example: stored 500 and prior records 200 give 300.
                if(budgetRegValue.getBudgetAction().equals("execProjectBudget")) {
                    Set<String> bills = projectBillMap.get(project.getPkValue().toString());
                    BigDecimal lastOpAmount = getLastOpAmount(bills, null, project, controlTargetEnum.getValue());
                    preOccupyUsageAmt = preOccupyUsageAmt.subtract(lastOpAmount);
                }

                // 计算实际值
                BigDecimal proTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());

                // 预占用
                BigDecimal proPreUseAmt = proPreUseAmtMap.get(project.getPkValue().toString());
                if(proPreUseAmt == null){
                    proTotalAmt = proTotalAmt.add(preOccupyUsageAmt);
                    proPreUseAmtMap.put(project.getPkValue().toString(),preOccupyUsageAmt);
                }

                // 使用
                BigDecimal proUseAmt = proUseAmtMap.get(project.getPkValue().toString());
                if(proUseAmt == null){
                    proTotalAmt = proTotalAmt.add(usageAmt);
                    proUseAmtMap.put(project.getPkValue().toString(),usageAmt);
                }

                // 项目总金额
                projectTotalAmtMap.put(project.getPkValue().toString(),proTotalAmt);


            }else{
                // 预算项目控制表
                // 存在预算时按照当前方式加载
                QFilter filter = new QFilter("project", "=", project.getPkValue())
                    .and("budget", "=",budget.getPkValue())
                    .and("budgettype", "=", budgetType.getValue());

                // With a budget, the detail record for project, budget and type supplies the base,
                // rates and stored amounts.
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});

                if(totalBudgetCtrlDetail == null){
                    continue;
                }

                // 预算金额
                BigDecimal budgetItemAmt = totalBudgetCtrlDetail.getBigDecimal("budgetamt");
                // sumbudamt is the base only for control types other than overall and yearly.
                BigDecimal budgetItemSumAmt = totalBudgetCtrlDetail.getBigDecimal("sumbudamt");

                // Detail rates apply unless yearly control replaces them with the year detail's
                // rates.
                remindRate = totalBudgetCtrlDetail.getBigDecimal("remindrate");
                controlRate = totalBudgetCtrlDetail.getBigDecimal("controlrate");

                BigDecimal preOccupyUsageAmt;
                BigDecimal usageAmt;

                // 根据预算金额进行控制
                if(proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())){
                    // Same threshold formula as the project level, but based on this budget item's
                    // amount.
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    // 预占用 使用
                    preOccupyUsageAmt =  totalBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                    usageAmt =  totalBudgetCtrlDetail.getBigDecimal("usageamt");
                }else if(proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())){
                    // 年度预算表获取预算年度
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                    int year = Integer.parseInt(sdf.format(bizDate));

                    // The year detail is matched by the same keys plus the business date's year.
                    filter = new QFilter("project", "=", project.getPkValue())
                        .and("budget", "=",budget.getPkValue())
                        .and("YEAR(year)", "=", year)
                        .and("budgettype", "=", budgetType.getValue());

                    DynamicObject yearBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                    if(yearBudgetCtrlDetail == null){
                        continue;
                    }

                    // Under yearly control the base is the year detail's budgetamt, not the total
                    // detail amounts read above.
                    BigDecimal budgetAmt = yearBudgetCtrlDetail.getBigDecimal("budgetamt");

                    remindRate = yearBudgetCtrlDetail.getBigDecimal("remindrate");
                    controlRate = yearBudgetCtrlDetail.getBigDecimal("controlrate");

                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    // Stored amounts also come from the year detail, so other years are not
                    // counted.
                    preOccupyUsageAmt =  yearBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                    usageAmt =  yearBudgetCtrlDetail.getBigDecimal("usageamt");
                }else{
                    // 其他控制方式按汇总预算金额进行控制
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemSumAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemSumAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    // 预占用 使用
                    preOccupyUsageAmt =  totalBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                    usageAmt =  totalBudgetCtrlDetail.getBigDecimal("usageamt");
                }

                // The budget-level subtraction uses the bills that touch this budget and also
                // filters the records by the budget itself.
                if(budgetRegValue.getBudgetAction().equals("execProjectBudget")) {
                    Set<String> bills = budgetBillMap.get(budget.getPkValue().toString());
                    BigDecimal lastOpAmount = getLastOpAmount(bills, budget, project, controlTargetEnum.getValue());
                    preOccupyUsageAmt = preOccupyUsageAmt.subtract(lastOpAmount);
                }

                // 计算实际值
                BigDecimal budTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());

                // 预占用
                BigDecimal budPreUseAmt = budPreUseAmtMap.get(budget.getPkValue().toString());
                // Same once-per-key rule as the project level, keyed by budget id: the first line
                // adds the stored amounts and later lines reuse the stored total.
                if(budPreUseAmt == null){
                    budTotalAmt = budTotalAmt.add(preOccupyUsageAmt);
                    budPreUseAmtMap.put(budget.getPkValue().toString(), preOccupyUsageAmt);
                }

                // 使用
                BigDecimal budUseAmt = budUseAmtMap.get(budget.getPkValue().toString());
                if(budUseAmt == null){
                    budTotalAmt = budTotalAmt.add(usageAmt);
                    budUseAmtMap.put(budget.getPkValue().toString(), usageAmt);
                }


                // 预算总金额
                budgetTotalAmtMap.put(budget.getPkValue().toString(),budTotalAmt);
            }

            // Rates go onto the bean whatever the outcome; the amounts derived from them are set
            // below.
            budgetValidateBean.setStrongControlRate(controlRate);
            budgetValidateBean.setWeakControlRate(remindRate);

            // 总预算则取项目的累计，反之去预算累计使用+累计占用使用+预占用
            if(budget != null){
                // 预算控制
                BigDecimal budgetTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                // A null total means no line registered this budget in the first pass; the line is
                // then skipped.
                if(budgetTotalAmt == null){
                    continue;
                }
                // 加上预算在业务年度的分摊金额
                Map<Long, BigDecimal> sumMap = ProBudgetSplitAmtHelper.getBudgetYearSplitAmt(project, bizDate);
                // The split amounts for the business year are keyed by budget id; a missing or
                // empty map, or no entry for this budget, adds nothing.
                if (sumMap != null && !sumMap.isEmpty()) {
                    BigDecimal budgetSplitAmt = sumMap.get(Long.parseLong(budget.getPkValue().toString()));
                    if (budgetSplitAmt != null) {
                        budgetTotalAmt = budgetTotalAmt.add(budgetSplitAmt);
                    }
                }

                // The bean's sum is the full compared figure: line amounts, stored amounts less
                // any last operation, plus the split.
                budgetValidateBean.setSumAmount(budgetTotalAmt);

                budgetValidateBean.setUsageReminderBalance(remindAmt);
                // Exceed amounts can be negative, which shows room left: total 650 against a
                // reminder of 800 gives -150.
                budgetValidateBean.setExceedUsageReminderAmount(budgetTotalAmt.subtract(remindAmt));

                budgetValidateBean.setUsageBalance(controlAmt);
                budgetValidateBean.setExceedUsageAmount(budgetTotalAmt.subtract(controlAmt));

                // Strong control is tested before weak, and a total equal to a threshold trips
                // neither. Example: control 900 and reminder 800 give weak with balance 50 for a
                // total of 850, and strong with balance 50 for 950. A bean that trips neither is
                // still added, without a bill id.
                if(budgetTotalAmt.compareTo(controlAmt) > 0){
                    budgetValidateBean.setBillId(budgetRegValue.getBillId().toString());
                    budgetValidateBean.setStrongControl(true);
                    budgetValidateBean.setBalanceAmount(budgetTotalAmt.subtract(controlAmt));
                    budgetValidateBean.setWeakControl(false);
                }else if(budgetTotalAmt.compareTo(remindAmt) > 0){
                    budgetValidateBean.setBillId(budgetRegValue.getBillId().toString());
                    budgetValidateBean.setStrongControl(false);
                    budgetValidateBean.setBalanceAmount(budgetTotalAmt.subtract(remindAmt));
                    budgetValidateBean.setWeakControl(true);
                }
                // 添加一个分录校验结果
                validateBeanList.add(budgetValidateBean);
            }else{
                // 工程项目总预算控制
                BigDecimal projectTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());
                // 加上项目在业务年度的分摊金额
                projectTotalAmt = projectTotalAmt.add(ProBudgetSplitAmtHelper.getProjectYearSplitAmt(project, bizDate));

                // The project total includes the project's split amount for the business year
                // before it is compared.
                budgetValidateBean.setSumAmount(projectTotalAmt);

                budgetValidateBean.setUsageReminderBalance(remindAmt);
                budgetValidateBean.setExceedUsageReminderAmount(projectTotalAmt.subtract(remindAmt));

                budgetValidateBean.setUsageBalance(controlAmt);
                budgetValidateBean.setExceedUsageAmount(projectTotalAmt.subtract(controlAmt));

                // The same strong-then-weak order applies at project level; here balanceAmount is
                // the amount by which the threshold is exceeded.
                if(projectTotalAmt.compareTo(controlAmt) > 0){
                    budgetValidateBean.setBillId(budgetRegValue.getBillId().toString());
                    budgetValidateBean.setStrongControl(true);
                    budgetValidateBean.setBalanceAmount(projectTotalAmt.subtract(controlAmt));
                    budgetValidateBean.setWeakControl(false);
                }else if(projectTotalAmt.compareTo(remindAmt) > 0){
                    budgetValidateBean.setBillId(budgetRegValue.getBillId().toString());
                    budgetValidateBean.setStrongControl(false);
                    budgetValidateBean.setBalanceAmount(projectTotalAmt.subtract(remindAmt));
                    budgetValidateBean.setWeakControl(true);
                }

                // 添加一个分录校验结果
                validateBeanList.add(budgetValidateBean);
            }
        }

        // The list holds a bean for each line that reached the comparison, in input order, whether
        // or not it exceeded a threshold.
        return validateBeanList;
    }

    /**
     * 校验占用的余额
     * @param budgetParams
     */
    public List<BudgetValidateBean> checkBudgetOccupyBalance(List<BudgetParam> budgetParams){
        // Same two-pass structure as the usage check, but it compares pre-occupied and occupied
        // amounts. It always uses the total record or total detail, whatever the project's control
        // type, and adds total rather than yearly split amounts.
        List<BudgetValidateBean> validateBeanList = new ArrayList<>(10);
        List<BudgetRegValue> budgetRegValues = new ArrayList<>();
        for (BudgetParam budgetParam : budgetParams) {
            budgetRegValues.addAll(budgetParam.getBudgetRegValues());
        }

        // Returns empty without any query when no parameter carries registration lines.
        if (budgetRegValues.isEmpty()) {
            return validateBeanList;
        }

        // 当前单据中对于项目/预算存在多次操作都需要累加值
        // 例如同一个单据(项目+预算相同)
        Map<String, BigDecimal> projectTotalAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budgetTotalAmtMap = new HashMap<>(16);
        Map<String, Set<String>> projectBillMap = new HashMap<>(16);
        Map<String, Set<String>> budgetBillMap = new HashMap<>(16);
        // The first pass matches the usage check: it adds up line amounts per project and budget
        // for controlled projects and records the bills touching each.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }

            // 判断是否启用预算控制
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }

            // 单据行金额
            BigDecimal amount = budgetRegValue.getAmountValue();
            // 保存累加总金额
            BigDecimal proTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());
            if (proTotalAmt == null) {
                proTotalAmt = BigDecimal.ZERO;
            }

            projectTotalAmtMap.put(project.getPkValue().toString(),
                    proTotalAmt.add(amount));

            // 同时统计每个项目下涉及的单据
            Set<String> projectBills = projectBillMap.get(project.getPkValue().toString());
            if (projectBills == null) {
                projectBills = new HashSet<>();
            }
            projectBills.add(budgetRegValue.getBillId().toString());
            projectBillMap.put(project.getPkValue().toString(), projectBills);

            // 预算不是必填
            DynamicObject budget = budgetRegValue.getBudgetValue();

            if (budget != null) {
                BigDecimal budgetAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                if (budgetAmt == null) {
                    budgetAmt = BigDecimal.ZERO;
                }

                budgetTotalAmtMap.put(budget.getPkValue().toString(),
                        budgetAmt.add(amount));

                // 统计每个预算下涉及的单据
                Set<String> budgetBills = budgetBillMap.get(budget.getPkValue().toString());
                if (budgetBills == null) {
                    budgetBills = new HashSet<>();
                }
                budgetBills.add(budgetRegValue.getBillId().toString());
                budgetBillMap.put(budget.getPkValue().toString(), budgetBills);
            }
        }

        // 记录项目累计预占用/占用
        Map<String, BigDecimal> proPreOccupyAmtMap = new HashMap<>(16);
        // Markers so that the stored pre-occupied and occupied amounts are added only once per
        // project; the budget maps below do the same per budget.
        Map<String, BigDecimal> proOccupyAmtMap = new HashMap<>(16);

        Map<String, BigDecimal> budPreOccupyAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budOccupyAmtMap = new HashMap<>(16);

        // Second pass; lines skipped by any continue add no bean to the result.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            BudgetValidateBean budgetValidateBean = new BudgetValidateBean();
            budgetValidateBean.setOperation(budgetRegValue.getOperation());
            // 预算类型
            BudgetSourceTypeEnum budgetType = budgetRegValue.getBudgetTypeValue();

            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }

            // 判断是否启用预算控制
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }

            // 预算不是必填
            DynamicObject budget = budgetRegValue.getBudgetValue();

            // 单据行金额
            BigDecimal amount = budgetRegValue.getAmountValue();
            // 单据行币种
            DynamicObject currency = budgetRegValue.getCurrencyValue();
            // 单据行业务时间
            Date bizDate = budgetRegValue.getBizDateValue();

            // 判断是否启用新预算控制
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            // A line of a project without new budget control is dropped after the flag is set, so
            // its bean is never returned.
            budgetValidateBean.setBudgetCtrl(budgetCtrl);
            if (!budgetCtrl) {
                continue;
            }

            // 塞入校验用主要信息
            budgetValidateBean.setProject(project);
            budgetValidateBean.setBudget(budget);

            budgetValidateBean.setBizDate(bizDate);
            budgetValidateBean.setCurrency(currency);
            budgetValidateBean.setAmount(amount);

            // 是否自定义提示语
            budgetValidateBean.setEnableCustomMsg(budgetRegValue.isEnableCustomMsg());
            budgetValidateBean.setBudgetCustomText(budgetRegValue.getBudgetCustomText());

            // 校验余额类型
            budgetValidateBean.setCheckBalanceType("OCCUPY");

            // 控制目标
            String controlTarget = budgetRegValue.getControlTarget();
            // The enum's value decides whether getLastOpAmount restricts records to the
            // take-operation control type.
            BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
            budgetValidateBean.setBudgetControlTargetEnum(controlTargetEnum);

            // 无币种时默认精度为10位小数
            int amtPrecision = 10;
            // Rounding scale comes from the line currency, falling back to 10 decimals.
            if (currency != null) {
                amtPrecision = currency.getInt("amtprecision");
            }

            BigDecimal remindRate;
            BigDecimal controlRate;
            BigDecimal remindAmt;
            BigDecimal controlAmt;

            // Occupy checks ignore the project's control type: the project level always uses the
            // total record's tbudgetamt as base.
            if (budget == null) {

                // 按项目和预算类型查找总预算控制信息
                QFilter filter = new QFilter("tproject", "=", project.getPkValue())
                        .and("tbudgettype", "=", budgetType.getValue());

                // No total record means no bean for this line.
                DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                if (totalBudgetCtrl == null) {
                    continue;
                }

                // 总预算：提醒比例、控制比例
                remindRate = totalBudgetCtrl.getBigDecimal("tremindrate");
                controlRate = totalBudgetCtrl.getBigDecimal("tcontrolrate");

                // 预算总金额
                BigDecimal budgetAmt = totalBudgetCtrl.getBigDecimal("tbudgetamt");

                // 根据预算总金额进行控制
                remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                // Example: tbudgetamt 2000 with tremindrate 80 and tcontrolrate 100 at precision 2
                // gives reminder 1600.00 and control 2000.00; a zero rate gives a zero threshold.
                controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                // 预占用 占用
                BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                // The stored pre-occupied and occupied amounts on the total record are what this
                // bill's lines are added to.
                BigDecimal occupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                // Only execProjectBudget subtracts earlier effective take-operation amounts of the
                // batch's bills from the stored pre-occupied figure.
                if (budgetRegValue.getBudgetAction().equals("execProjectBudget")) {
                    Set<String> bills = projectBillMap.get(project.getPkValue().toString());
                    BigDecimal lastOpAmount = getLastOpAmount(bills, null, project, controlTargetEnum.getValue());
                    preOccupyAmt = preOccupyAmt.subtract(lastOpAmount);
                }
                // Holds the first pass's line total; the stored amounts are added only for the
                // first line of the project.
                BigDecimal proTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());

                // 预占用
                BigDecimal proPreOccupyAmt = proPreOccupyAmtMap.get(project.getPkValue().toString());
                if (proPreOccupyAmt == null) {
                    proTotalAmt = proTotalAmt.add(preOccupyAmt);
                    proPreOccupyAmtMap.put(project.getPkValue().toString(), preOccupyAmt);
                }

                // 占用
                BigDecimal proOccupyAmt = proOccupyAmtMap.get(project.getPkValue().toString());
                if (proOccupyAmt == null) {
                    proTotalAmt = proTotalAmt.add(occupyAmt);
                    proOccupyAmtMap.put(project.getPkValue().toString(), occupyAmt);
                }

                // Writing the total back lets later lines of the project read it without adding
                // the stored amounts again.
                projectTotalAmtMap.put(project.getPkValue().toString(), proTotalAmt);


            } else {
                // 存在预算时按照当前方式加载
                QFilter filter = new QFilter("project", "=", project.getPkValue())
                        .and("budget", "=", budget.getPkValue())
                        .and("budgettype", "=", budgetType.getValue());

                // The budget-level occupy check reads only the total detail, never the year
                // detail.
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});

                if (totalBudgetCtrlDetail == null) {
                    continue;
                }

                // 预算金额
                BigDecimal budgetItemAmt = totalBudgetCtrlDetail.getBigDecimal("budgetamt");

                // The detail rates always apply here, since there is no yearly substitution in the
                // occupy path.
                remindRate = totalBudgetCtrlDetail.getBigDecimal("remindrate");
                controlRate = totalBudgetCtrlDetail.getBigDecimal("controlrate");

                // 根据预算金额进行控制
                remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                // The base is the detail budgetamt; sumbudamt is not used for occupy checks.
                controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                // 预占用 占用
                BigDecimal preOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                // The detail's stored pre-occupied and occupied amounts for this project, budget
                // and type.
                BigDecimal occupyAmt = totalBudgetCtrlDetail.getBigDecimal("occupyamt");
                // Records are filtered by this budget and the bills touching it, so other budgets'
                // records are not subtracted.
                if (budgetRegValue.getBudgetAction().equals("execProjectBudget")) {
                    Set<String> bills = budgetBillMap.get(budget.getPkValue().toString());
                    BigDecimal lastOpAmount = getLastOpAmount(bills, budget, project, controlTargetEnum.getValue());
                    preOccupyAmt = preOccupyAmt.subtract(lastOpAmount);
                }
                // 计算实际值
                BigDecimal budgetTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());

                // 预占用
                BigDecimal budPreOccupyAmt = budPreOccupyAmtMap.get(budget.getPkValue().toString());
                // The first line of a budget adds the stored amounts; later lines reuse the stored
                // total through budgetTotalAmtMap.
                if (budPreOccupyAmt == null) {
                    budgetTotalAmt = budgetTotalAmt.add(preOccupyAmt);
                    budPreOccupyAmtMap.put(budget.getPkValue().toString(), preOccupyAmt);
                }

                // 占用
                BigDecimal budOccupyAmt = budOccupyAmtMap.get(budget.getPkValue().toString());
                if (budOccupyAmt == null) {
                    budgetTotalAmt = budgetTotalAmt.add(occupyAmt);
                    budOccupyAmtMap.put(budget.getPkValue().toString(), occupyAmt);
                }


                // 预算总金额
                budgetTotalAmtMap.put(budget.getPkValue().toString(), budgetTotalAmt);
            }

            // Rates are recorded on the bean before the occupancy amounts are set.
            budgetValidateBean.setStrongControlRate(controlRate);
            budgetValidateBean.setWeakControlRate(remindRate);

            // 总预算则取项目的累计，反之去预算累计占用+累计预占用
            if (budget != null) {
                // 预算控制
                BigDecimal budgetTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                if (budgetTotalAmt == null) {
                    continue;
                }

                // Occupy checks add the total split per budget from getBudgetTotalSplitAmt, not a
                // business-year split, so the business date plays no part here.
                Map<Long, BigDecimal> sumMap = ProBudgetSplitAmtHelper.getBudgetTotalSplitAmt(project);
                if (sumMap != null && !sumMap.isEmpty()) {
                    BigDecimal budgetSplitAmt = sumMap.get(Long.parseLong(budget.getPkValue().toString()));
                    if (budgetSplitAmt != null) {
                        budgetTotalAmt = budgetTotalAmt.add(budgetSplitAmt);
                    }
                }

                budgetValidateBean.setSumAmount(budgetTotalAmt);

                budgetValidateBean.setOccupancyReminderBalance(remindAmt);
                budgetValidateBean.setExceedOccupancyReminderAmount(budgetTotalAmt.subtract(remindAmt));

                budgetValidateBean.setOccupancyBalance(controlAmt);
                budgetValidateBean.setExceedOccupancyAmount(budgetTotalAmt.subtract(controlAmt));

                // Strong control wins when the total is above the control amount; otherwise a
                // total above the reminder sets weak control, and equal totals set neither.
                if (budgetTotalAmt.compareTo(controlAmt) > 0) {
                    budgetValidateBean.setBillId(budgetRegValue.getBillId().toString());
                    budgetValidateBean.setStrongControl(true);
                    budgetValidateBean.setBalanceAmount(budgetTotalAmt.subtract(controlAmt));
                    budgetValidateBean.setWeakControl(false);
                } else if (budgetTotalAmt.compareTo(remindAmt) > 0) {
                    budgetValidateBean.setBillId(budgetRegValue.getBillId().toString());
                    budgetValidateBean.setStrongControl(false);
                    budgetValidateBean.setBalanceAmount(budgetTotalAmt.subtract(remindAmt));
                    budgetValidateBean.setWeakControl(true);
                }
                // 添加一个分录校验结果
                validateBeanList.add(budgetValidateBean);
            } else {
                // 工程项目总预算控制
                BigDecimal projectTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());
                // A null total means the project had no line counted in the first pass, and the
                // line is skipped.
                if (projectTotalAmt == null) {
                    continue;
                }

                // 这里获取总分摊
                projectTotalAmt = projectTotalAmt.add(ProBudgetSplitAmtHelper.getProjectTotalSplitAmt(project));

                // Reminder and control thresholds go into the occupancy fields; negative exceed
                // amounts mean room left.
                budgetValidateBean.setOccupancyReminderBalance(remindAmt);
                budgetValidateBean.setExceedOccupancyReminderAmount(projectTotalAmt.subtract(remindAmt));

                budgetValidateBean.setOccupancyBalance(controlAmt);
                budgetValidateBean.setExceedOccupancyAmount(projectTotalAmt.subtract(controlAmt));

                // The bean's sum includes the project's total split amount added above.
                budgetValidateBean.setSumAmount(projectTotalAmt);

                // Example: control 2000 and reminder 1600 with a total of 1900 give weak control
                // and a balance of 300.
                if (projectTotalAmt.compareTo(controlAmt) > 0) {
                    budgetValidateBean.setBillId(budgetRegValue.getBillId().toString());
                    budgetValidateBean.setStrongControl(true);
                    budgetValidateBean.setBalanceAmount(projectTotalAmt.subtract(controlAmt));
                    budgetValidateBean.setWeakControl(false);
                } else if (projectTotalAmt.compareTo(remindAmt) > 0) {
                    budgetValidateBean.setBillId(budgetRegValue.getBillId().toString());
                    budgetValidateBean.setStrongControl(false);
                    budgetValidateBean.setBalanceAmount(projectTotalAmt.subtract(remindAmt));
                    budgetValidateBean.setWeakControl(true);
                }

                // 添加一个分录校验结果
                validateBeanList.add(budgetValidateBean);
            }
        }
        // One bean per line that reached the comparison, in input order; skipped lines are absent.
        return validateBeanList;
    }

    /**
     * Adds up the amount of effective take-operation records in pmas_budgetexerecord for the given
     * bills, project and budget. Each condition is added only when its argument is given, and the
     * result is zero when nothing matches.
     */
    private BigDecimal getLastOpAmount(Set<String> billIds, DynamicObject budget, DynamicObject project, String controlTarget){
        BigDecimal amount = BigDecimal.ZERO;
        QFilter filter = new QFilter("iseffect", "=", true)
                .and("opaction", "=", BillFieldTypeEnum.TAKE_OPERATION.getNumber());
        // billIds must not be null; an empty set adds no bill condition, so every matching record
        // of the project or budget is counted.
        if(billIds.size() > 0){
            filter.and("billid", "in", billIds);
        }
        // The project and budget ids are compared as longs parsed from the primary key text.
        if(project != null){
            filter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
        }
        if(budget != null){
            filter.and("probudget", "=", Long.parseLong(budget.getPkValue().toString()));
        }
        // Only occupy-and-use targets restrict records to the take-operation control type; other
        // targets count records of every control type.
        if(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue().equalsIgnoreCase(controlTarget)){
            filter.and("controltype", "=", BudgetControlTypeEnum.TAKEOPERATION.getValue());
        }
        // Only the amount field is loaded, since nothing else is read from the records.
        DynamicObject[] records = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", "amount", new QFilter[]{filter});
        if(records.length > 0){
            // Adds the record amounts together, and orElse gives zero when the stream is empty.
            amount = Arrays.stream(records).map( o -> o.getBigDecimal("amount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        return amount;
    }

}
