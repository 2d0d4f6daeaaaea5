package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ControlStrategyEnum;
import kd.pmgt.pmbs.common.enums.ControlTypeEnum;

/**
 * 预算控制比例工具。Reads the reminder and control rates of budget items from the enabled budget
 * control strategies (pmco_budgetcontrol) and their rate rows (budgetcontrolentry). A project
 * strategy rates project budgets (probudgetitem); an organization strategy rates standard budget
 * items (budgetitem) for the organization itself (SELF or SELFANDSUB) and, with SELFANDSUB, for
 * its subordinates, the nearest superior winning.
 */
public class BudgetControlHelper {

    /**
     * 预算控制比例缓存。The rate rows that apply to a project, keyed by id text:
     * "proBudgetItemMap" by project budget id, from the project's strategy, and "budgetItemMap" by
     * standard budget item id, from the strategies of the project's use organization and its
     * superiors. Both keys are always present.
     */
    public static Map<String, Map<String, DynamicObject>> getControlRateMap(Long projectId) {
        Map<String, DynamicObject> proBudgetItemMap = new HashMap<>(16);
        Map<String, DynamicObject> budgetItemMap = new HashMap<>(16);
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter projectFilter = new QFilter("project", "=", projectId);
        QFilter projectTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.PROJECT.getValue());
        DynamicObject projectCtrl = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                new QFilter[]{enableFilter, projectTypeFilter, projectFilter});
        if (projectCtrl != null) {
            for (DynamicObject row : projectCtrl.getDynamicObjectCollection("budgetcontrolentry")) {
                DynamicObject proBudget = row.getDynamicObject("probudgetitem");
                if (proBudget != null) {
                    proBudgetItemMap.putIfAbsent(proBudget.getPkValue().toString(), row);
                }
            }
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
        if (project != null && project.getDynamicObject("useorg") != null) {
            long orgId = Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString());
            // The organization's own strategy first, then its superiors nearest first, so a nearer
            // rate row is kept for an item.
            for (DynamicObject orgCtrl : getOrgControls(orgId)) {
                for (DynamicObject row : orgCtrl.getDynamicObjectCollection("budgetcontrolentry")) {
                    DynamicObject budgetItem = row.getDynamicObject("budgetitem");
                    if (budgetItem != null) {
                        budgetItemMap.putIfAbsent(budgetItem.getPkValue().toString(), row);
                    }
                }
            }
        }
        Map<String, Map<String, DynamicObject>> controlRateMap = new HashMap<>(2);
        controlRateMap.put("proBudgetItemMap", proBudgetItemMap);
        controlRateMap.put("budgetItemMap", budgetItemMap);
        return controlRateMap;
    }

    /**
     * The "remindrate" and "controlrate" of a standard budget item for an organization, from the
     * first strategy of the organization or its superiors that rates the item, or null when none
     * does.
     */
    public static Map<String, BigDecimal> getControlByOrgAndBudgetItem(long orgId, long budgetItemId) {
        for (DynamicObject orgCtrl : getOrgControls(orgId)) {
            for (DynamicObject row : orgCtrl.getDynamicObjectCollection("budgetcontrolentry")) {
                DynamicObject budgetItem = row.getDynamicObject("budgetitem");
                if (budgetItem != null && Long.parseLong(budgetItem.getPkValue().toString()) == budgetItemId) {
                    Map<String, BigDecimal> ratio = new HashMap<>(2);
                    ratio.put("remindrate", row.getBigDecimal("remindrate"));
                    ratio.put("controlrate", row.getBigDecimal("controlrate"));
                    return ratio;
                }
            }
        }
        return null;
    }

    /**
     * The enabled organization strategies that apply to an organization, nearest first: its own
     * (SELF or SELFANDSUB), then those of its superiors in view "15" that cover subordinates
     * (SELFANDSUB).
     */
    private static List<DynamicObject> getOrgControls(long orgId) {
        List<DynamicObject> controls = new ArrayList<>(4);
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter orgTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.ORG.getValue());
        QFilter strategyFilter = new QFilter("controlstrategy", "in",
                new String[]{ControlStrategyEnum.SELF.getValue(), ControlStrategyEnum.SELFANDSUB.getValue()});
        DynamicObject own = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                new QFilter[]{enableFilter, orgTypeFilter, new QFilter("org", "=", orgId), strategyFilter});
        if (own != null) {
            controls.add(own);
        }
        QFilter subFilter = new QFilter("controlstrategy", "=", ControlStrategyEnum.SELFANDSUB.getValue());
        for (Long parentOrg : OrgTreeUtils.getParentByOrgId(orgId, "15")) {
            DynamicObject parentCtrl = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                    new QFilter[]{enableFilter, orgTypeFilter, new QFilter("org", "=", parentOrg), subFilter});
            if (parentCtrl != null) {
                controls.add(parentCtrl);
            }
        }
        return controls;
    }
}
