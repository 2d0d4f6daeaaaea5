/*
 * Gathers cost item ids for a project budget from two sources: the project's checked
 * budget-to-cost mapping and the cost items configured on the budget's budget item. The union is
 * then kept only where the items belong to the given cost dimension. The result is an empty set
 * when neither source yields anything or no item is in that dimension.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * @Description 成本项辅助类
 */
public class CostItemHelper {

    /**
     * 获取基础预算对应的成本项
     *
     * @param proBudgetId     基础预算id
     * @param projectId       项目Id
     * @param costDimensionId 成本预算的成本维度
     * @return Set<Long> 成本项id集合
     */
    public static Set<Long> getCostItemsByProBudget(Long proBudgetId, Long projectId, Long costDimensionId) {

        Set<Long> costItems = new HashSet<>();

        // 预算成本映射中对应的成本项
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("project", "=", projectId);
        // Only the id is queried first; the full record is loaded next to reach its
        // "costsplitdetails" entry.
        DynamicObject budgetMappingCost = BusinessDataServiceHelper.loadSingle("pmco_budgetmapcost", "id", new QFilter[]{qFilter});
        if (budgetMappingCost != null) {
            budgetMappingCost = BusinessDataServiceHelper.loadSingle(budgetMappingCost.getPkValue(), "pmco_budgetmapcost");
            DynamicObjectCollection costDetails = budgetMappingCost.getDynamicObjectCollection("costsplitdetails");
            if (costDetails.size() > 0) {
                // Keeps the detail rows whose probudget equals proBudgetId, comparing as long
                // values, and replaces the empty set with their cost item ids.
                costItems = costDetails.stream()
                        .filter(o -> Long.parseLong(o.getDynamicObject("probudget").getPkValue().toString()) == proBudgetId)
                        .map(o -> Long.parseLong(o.getDynamicObject("costitem").getPkValue().toString())).collect(Collectors.toSet());
            }
        }
        // 基础预算的预算项对应的成本项
        if (QueryServiceHelper.exists("pmas_projectbudget", proBudgetId)) {
            DynamicObject proBudget = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudget");

            DynamicObject budgetItem = proBudget.getDynamicObject("budgetitem");
            if (budgetItem != null) {
                budgetItem = BusinessDataServiceHelper.loadSingle(budgetItem.getPkValue(), "pmbs_budgetitem");
                // Multi-select cost items; each row's "fbasedataid" holds the referenced cost
                // item.
                DynamicObjectCollection costItemCol = budgetItem.getDynamicObjectCollection("costitem");
                Set<Long> costItemsByBudgetItem = costItemCol.stream().map(o -> {
                    return Long.parseLong(o.getDynamicObject("fbasedataid").getPkValue().toString());
                }).collect(Collectors.toSet());
                if (costItemsByBudgetItem.size() > 0) {
                    // Added to the mapping results, with the set removing duplicates.
                    costItems.addAll(costItemsByBudgetItem);
                }
            }
        }
        // 过滤成本维度进行一下校验
        if (costItems.size() > 0) {
            // Dimension check, e.g. items {10,11} where only 10 has this dimension give {10}; if
            // none match, an empty set is returned.
            qFilter = new QFilter("id", "in", costItems);
            qFilter.and("costdimension", "=", costDimensionId);
            DynamicObject[] costItemObj = QueryDataServiceUtils.loadDyn("pmbs_costitem", "id", new QFilter[]{qFilter});
            if (costItemObj.length <= 0) {
                return new HashSet<>();
            }
            costItems = Arrays.stream(costItemObj).map(o -> Long.parseLong(o.getPkValue().toString())).collect(Collectors.toSet());
        }
        return costItems;
    }

}
