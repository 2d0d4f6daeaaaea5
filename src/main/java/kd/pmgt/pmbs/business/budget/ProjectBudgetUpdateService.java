package kd.pmgt.pmbs.business.budget;

import java.util.Map;

import kd.pmgt.pmbs.common.budget.BudgetParam;

/**
 * 项目预算占用接口
 */
public interface ProjectBudgetUpdateService {
    /**
     * 执行预算占用控制
     */
    void occupyOccupy(BudgetParam budgetParam);

    /**
     * 执行预算占用生效
     */
    void occupyEffect(BudgetParam budgetParam);

    /**
     * 执行预算占用还原
     */
    void occupyReturn(BudgetParam budgetParam);
    /**
     * 执行预算占用释放
     */
    void occupyRelease(BudgetParam budgetParam);

    /*预算控制单据执行预算占用service*/

    /**
     * 执行预算占用
     */
    void executeOccupy(BudgetParam budgetParam);

    /**
     * 执行预算占用生效
     */
    void executeEffect(BudgetParam budgetParam);

    /**
     * 执行预算占用还原
     */
    void executeReturn(BudgetParam budgetParam);

    /**
     * 执行预算占用释放
     */
    void executeRelease(BudgetParam budgetParam);

    /**
     * 执行预算占用时产生的执行回写
     */
    public void executeReturnOccupyBudget(Map<String, Object> cardObj);

    /**
     * 执行使用异动金额时产生的执行回写
     */
    public void executeReturnUsageBudget(Map<String, Object> cardObj);

    /**
     * 预算费用回传数据至业务
     */
    public void transmissionBudget(Map<String, Object> paramMap);
}
