package kd.pmgt.pmbs.business.budget;

import java.util.List;

import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * 预算校验接口
 */
public interface ProjectBudgetValidateService {
    /**
     * 批量预算占用控制
     */
    List<BudgetValidateBean> batchCheckOccupyBalance(List<BudgetParam> budgetParams);
    /**
     * 批量预算可用检查
     */
    List<BudgetValidateBean> batchCheckAvailableBalance(List<BudgetParam> budgetParams);
    /**
     * 单个预算占用控制
     */
    List<BudgetValidateBean> checkOccupyBalance(BudgetParam budgetParam);
    /**
     * 单个预算可用检查
     */
    List<BudgetValidateBean> checkAvailableBalance(BudgetParam budgetParam);
}
