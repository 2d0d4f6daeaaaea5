/*
 * Builds a forest of projects, each carrying a forest of its outbound budgets, for reporting.
 * buildProjectTree sorts the project records by level. For each project it loads the budgets
 * referenced by that project's OUT-type budget control details, trims them and hands them to
 * buildBudgetTree. A second pass then links each project to its parent. Both builders use the same
 * two-pass scheme: first wrap every record and index it by id, then attach each node to its
 * indexed parent or make it a root.
 */
package kd.pmgt.pmbs.business.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

public class TreeBuilder {

    public static List<Project> buildProjectTree(List<DynamicObject> projectDynList) {
        final Map<Long, Project> projectMap = new HashMap<>(16);
        final List<Project> roots = new ArrayList<>();

        // Stable sort by level, so the roots and each children list come out ordered by level and
        // then by input order. The linking itself does not depend on this order, because the map
        // is complete before the second loop starts.
        projectDynList = projectDynList.stream()
                .sorted(Comparator.comparingInt(project -> project.getInt("level")))
                .collect(Collectors.toList());
        // 构建映射
        for (DynamicObject dynObj : projectDynList) {
            Long id = dynObj.getLong("id");
            DynamicObject proParent = dynObj.getDynamicObject("parent");
            Long parentId = proParent != null ? proParent.getLong("id") : null;
            String name = dynObj.getString("name");

            Project project = new Project(id, parentId, name, dynObj);

            // 获取项目的OUT类型预算树
            QFilter sourceTypeFilter = new QFilter("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            QFilter budgetProjectFilter = new QFilter("project", "=", dynObj.getPkValue());
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(sourceTypeFilter);
            filterList.add(budgetProjectFilter);
            DynamicObject[] details = BusinessDataServiceHelper.load("pmas_tbudgetctrldetail", "budget", filterList.toArray(new QFilter[0]));
            // The control details only carry the budget reference, so the full budget records are
            // loaded in one call by their primary keys; these budgets may belong to other
            // projects.
            DynamicObject[] budgets = BusinessDataServiceHelper.load(Arrays.stream(details).map(detail -> detail.getDynamicObject("budget").getPkValue()).toArray(), EntityMetadataCache.getDataEntityType("pmas_projectbudget"));

            // Parent ids of every loaded budget; a budget whose id is absent from this list has no
            // loaded child and counts as a leaf.
            List<Long> budgetParentIds = Arrays.stream(budgets).map(budget -> budget.getLong("parent")).collect(Collectors.toList());

            List<DynamicObject> budgetDynList = new ArrayList<>();
            for (DynamicObject budget : budgets) {
                long proId = budget.getDynamicObject("project").getLong("id");
                if (proId == id) {
                    budgetDynList.add(budget);
                } else {
                    // 不是当前项目的预算,只保留叶子节点
                    long budgetId = budget.getLong("id");
                    // Example: budgets 1 (own project, parent 0), 2 (other project, parent 1) and
                    // 3 (other project, parent 2) give parent ids [0, 1, 2]; budget 2 is dropped
                    // because it parents 3, and budget 3 is kept.
                    if (!budgetParentIds.contains(budgetId)) {
                        // 不包含,所以是叶子节点
                        budgetDynList.add(budget);
                    }
                }
            }
            List<Budget> budgetList = buildBudgetTree(budgetDynList, dynObj);
            project.setBudgetRoots(budgetList);
            project.setChildren(new ArrayList<>());
            projectMap.put(id, project);
        }

        // 构建树
        for (DynamicObject dynObj : projectDynList) {
            Long id = dynObj.getLong("id");
            DynamicObject proParent = dynObj.getDynamicObject("parent");
            Long parentId = proParent != null ? proParent.getLong("id") : null;

            Project current = projectMap.get(id);
            // A project whose parent is not in the input list also becomes a root, so a partial
            // selection still yields a usable forest instead of losing nodes.
            if (parentId == null || projectMap.get(parentId) == null) {
                // 根节点直接加入 roots
                roots.add(current);
            } else {
                Project parent = projectMap.get(parentId);
                if (parent != null) {
                    parent.getChildren().add(current);
                }
            }
        }

        return roots;
    }

    public static List<Budget> buildBudgetTree(List<DynamicObject> dynamicBudgets, DynamicObject projectDyn) {
        final Map<Long, Budget> budgetMap = new HashMap<>(16);
        final List<Budget> roots = new ArrayList<>();

        // 构建映射
        for (DynamicObject dynObj : dynamicBudgets) {
            Long id = dynObj.getLong("id");
            // A parent value of 0 marks a budget without a parent; the root check below relies on
            // that.
            Long parentBudgetId = dynObj.getLong("parent");
            String name = dynObj.getString("name");
            String number = dynObj.getString("number");

            Budget budget = new Budget(id, parentBudgetId, name, number, projectDyn, dynObj);
            budget.setChildren(new ArrayList<>());

            budgetMap.put(id, budget);
        }

        // 构建树
        for (DynamicObject dynObj : dynamicBudgets) {
            Long id = dynObj.getLong("id");
            Long parentId = dynObj.getLong("parent");

            Budget current = budgetMap.get(id);
            // Continuing the example above, kept leaf 3 has parent 2, which is not in this list,
            // so it becomes a root next to budget 1 and hangs directly under the project.
            if (parentId == 0 || budgetMap.get(parentId) == null) {
                // 根节点直接加入 roots
                roots.add(current);
            } else {
                Budget parent = budgetMap.get(parentId);
                if (parent != null) {
                    parent.getChildren().add(current);
                }
            }
        }

        return roots;
    }


}
