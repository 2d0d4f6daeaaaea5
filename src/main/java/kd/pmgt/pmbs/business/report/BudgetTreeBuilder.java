/*
 * Flattens budget trees that hang off a project tree into BudgetItem rows, each with an id, a
 * parent id and a "project-budget" display name. build stores the project roots in a field. It
 * then collects every budget in depth-first pre-order across all projects, indexes them by id in
 * budgetMap, and converts the flat list. Leaf budgets whose record points at a different project
 * than their owner are handled separately and given freshly generated ids. The lookup helpers read
 * projectRoots and budgetMap, so they only work after build has set them.
 */
package kd.pmgt.pmbs.business.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BudgetTreeBuilder {

    /**
     * Replaced on each build call.
     */
    private List<Project> projectRoots; // 项目树结构的根节点
    /**
     * Never cleared, so entries from earlier build calls stay, and a duplicate id keeps the last
     * budget put.
     */
    private Map<Long, Budget> budgetMap = new HashMap<>(16);

    public List<BudgetItem> build(List<Project> projectRoots) {
        this.projectRoots = projectRoots;

        List<Budget> allBudgets = collectAllBudgets();
        return buildBudgetItemList(allBudgets);
    }

    // 建立预算层级关系
    private void linkBudgetHierarchy(List<Project> projects) {
        // For each project, leaves of the parent project's budget trees receive the children of
        // this project's budget roots. For example, with parent leaves L1 and L2 and root R with
        // child C, both L1 and L2 get C, and R's parent id ends as L2's id. A project with no
        // budget roots is skipped before its children are recursed into.
        for (Project project : projects) {
            if (project.getBudgetRoots().isEmpty()) continue;

            List<Budget> parentLeaves = new ArrayList<>();

            // 查找父项目预算叶子节点
            Long parentProjectId = project.getParentProjectId();
            if (parentProjectId != null) {
                Project parentProject = findProjectById(projectRoots, parentProjectId);
                if (parentProject != null) {
                    for (Budget parentBudgetRoot : parentProject.getBudgetRoots()) {
                        collectBudgetLeaves(parentBudgetRoot, parentLeaves);
                    }
                }
            }

            // 处理当前项目预算链接
            for (Budget currentBudgetRoot : project.getBudgetRoots()) {
                if (!parentLeaves.isEmpty()) {
                    for (Budget parentLeaf : parentLeaves) {
                        parentLeaf.getChildren().addAll(currentBudgetRoot.getChildren());
                        currentBudgetRoot.setParentBudgetId(parentLeaf.getId());
                    }
                }
            }

            // 递归处理子项目
            linkBudgetHierarchy(project.getChildren());
        }
    }

    // 根据ID查找项目
    private Project findProjectById(List<Project> projects, Long targetId) {
        // Depth-first search that returns the first project with the id, or null.
        for (Project project : projects) {
            if (project.getId().equals(targetId)) {
                return project;
            }
            Project found = findProjectById(project.getChildren(), targetId);
            if (found != null) return found;
        }
        return null;
    }

    // 收集预算叶子节点
    private void collectBudgetLeaves(Budget root, List<Budget> leaves) {
        // A budget with no children is a leaf, and a childless root is its own single leaf.
        if (root.getChildren().isEmpty()) {
            leaves.add(root);
        } else {
            for (Budget child : root.getChildren()) {
                collectBudgetLeaves(child, leaves);
            }
        }
    }

    // 收集所有预算（跨项目层）
    private List<Budget> collectAllBudgets() {
        List<Budget> allBudgets = new ArrayList<>();
        for (Project project : projectRoots) {
            collectProjectBudgets(project, allBudgets);
        }
        allBudgets.forEach(b -> {
            // The returned previous mapping is ignored, so a duplicate id just overwrites.
            budgetMap.put(b.getId(), b);
        });
        return allBudgets;
    }

    // 递归收集项目及子项目的预算
    private void collectProjectBudgets(Project project, List<Budget> allBudgets) {
        // 收集当前项目的预算
        for (Budget budgetRoot : project.getBudgetRoots()) {
            collectBudgets(budgetRoot, allBudgets);
        }

        // 递归处理子项目
        for (Project child : project.getChildren()) {
            collectProjectBudgets(child, allBudgets);
        }
    }

    // 收集预算节点及其子节点
    private void collectBudgets(Budget root, List<Budget> allBudgets) {
        // Pre-order: a parent is always added before its children, and projects are visited in the
        // same order.
        allBudgets.add(root);
        for (Budget child : root.getChildren()) {
            collectBudgets(child, allBudgets);
        }
    }

    // 构建基础数据
    private List<BudgetItem> buildBudgetItemList(List<Budget> budgets) {
        List<BudgetItem> items = new ArrayList<>(16);
        List<Budget> specialBudgetList = new ArrayList<>();
        List<BudgetItem> specialItems = new ArrayList<>();

        for (Budget budget : budgets) {
            List<Budget> children = budget.getChildren();
            DynamicObject project = budget.getProject();
            DynamicObject proBudget = budget.getObj();
            // A leaf whose owning project differs from the project on its record is set aside,
            // while non-leaf budgets always become items. For example, a budget owned by P2 whose
            // record references P1 ends up in specialBudgetList.
            if (children.isEmpty()) {
                long ownerProId = project.getLong("id"); // 项目id
                long recordProId = proBudget.getDynamicObject("project").getLong("id");
                if (ownerProId != recordProId) {
                    specialBudgetList.add(budget);
                    continue;
                }
            }

            BudgetItem item = new BudgetItem();
            item.setId(budget.getId());
            // The parent id is taken straight from the budget and may be null for root budgets.
            item.setParentId(budget.getParentBudgetId());
            item.setBudget(budget);

            // The display name joins the owning project's name and the budget name, e.g.
            // "P1-Labor".
            item.setCombinedName(project.getString("name") + "-" + budget.getName());
            items.add(item);
        }
        // Each special budget is matched against the ordinary items only; the search for it stops as
        // soon as its special item is made, and the special items are appended after the loop.
        if (items.size() > 0) {
            for (Budget special : specialBudgetList) {
                DynamicObject project = special.getProject();
                // The owning project must have a parent here, because its id is what ties the
                // special budget to an existing item.
                Long proParentId = project.getDynamicObject("parent").getLong("id");
                Long budgetId = special.getObj().getLong("id");
                for (BudgetItem item : items) {
                    Long itemBudgetId = item.getBudget().getId();
                    long itemProId = item.getBudget().getObj().getDynamicObject("project").getLong("id");
                    DynamicObjectType dt = item.getBudget().getObj().getDynamicObjectType();
                    if (Objects.equals(itemProId, proParentId) && Objects.equals(itemBudgetId, budgetId)) {

                        BudgetItem specialItem = new BudgetItem();
                        ORM orm = ORM.create();
                        // A new id is generated from the record's type, so the added row does not
                        // reuse the budget's own id.
                        long id = orm.genLongId(dt);
                        specialItem.setId(id);
                        // The special row is hung under the item whose budget id equals the
                        // special record's id.
                        specialItem.setParentId(itemBudgetId);
                        specialItem.setBudget(special);

                        specialItem.setCombinedName(project.getString("name") + "-" + special.getName());
                        specialItems.add(specialItem);
                        break;
                    } else {
                        // The project-id list is rebuilt for every non-matching item. If the
                        // parent project has no items at all, the special budget becomes a root
                        // with parent 0.
                        List<Long> itemProIdList = items.stream().map(budgetItem ->
                                budgetItem.getBudget().getObj().getDynamicObject("project").getLong("id")).collect(Collectors.toList());
                        if (!itemProIdList.contains(proParentId)) {
                            BudgetItem specialItem = new BudgetItem();
                            ORM orm = ORM.create();
                            long id = orm.genLongId(dt);
                            specialItem.setId(id);
                            specialItem.setParentId(0L);
                            specialItem.setBudget(special);

                            specialItem.setCombinedName(project.getString("name") + "-" + special.getName());
                            specialItems.add(specialItem);
                            break;
                        }
                    }
                }
            }
            items.addAll(specialItems);
        } else {
            // With no ordinary items, every special budget becomes a root row with parent id 0 and
            // a fresh id.
            for (Budget special : specialBudgetList) {
                BudgetItem specialItem = new BudgetItem();
                ORM orm = ORM.create();
                DynamicObjectType dt = special.getObj().getDynamicObjectType();
                long id = orm.genLongId(dt);
                DynamicObject project = special.getProject();
                specialItem.setId(id);
                specialItem.setParentId(0L);
                specialItem.setBudget(special);

                specialItem.setCombinedName(project.getString("name") + "-" + special.getName());
                items.add(specialItem);

            }
        }
        return items;
    }

    // 辅助方法：通过预算查找项目
    private Project findProjectByBudget(Budget budget) {
        // 查找预算所属根节点
        Budget root = findBudgetRoot(budget);
        // 通过根预算查找项目
        return findProjectByBudgetRoot(root, projectRoots);
    }

    /**
     * Follows parent ids through budgetMap and stops at a null id or at an id missing from the
     * map, returning the last budget reached.
     */
    private Budget findBudgetRoot(Budget budget) {
        while (budget.getParentBudgetId() != null) {
            Budget parent = budgetMap.get(budget.getParentBudgetId());
            if (parent == null) break;
            budget = parent;
        }
        return budget;
    }

    /**
     * Finds the project whose budget roots include one with the target's id, searching the project
     * tree depth-first.
     */
    private Project findProjectByBudgetRoot(Budget targetRoot, List<Project> projects) {
        for (Project project : projects) {
            for (Budget budgetRoot : project.getBudgetRoots()) {
                if (budgetRoot.getId().equals(targetRoot.getId())) {
                    return project;
                }
            }
            Project found = findProjectByBudgetRoot(targetRoot, project.getChildren());
            if (found != null) return found;
        }
        return null;
    }
}
