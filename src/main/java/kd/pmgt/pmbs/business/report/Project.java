/*
 * Node of a project tree used by BudgetTreeBuilder. It holds the project record, the parent
 * project id, child projects and the roots of the budget trees attached to this project.
 */
package kd.pmgt.pmbs.business.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目信息
 */
public class Project {
    private Long id;
    private DynamicObject obj;
    /**
     * BudgetTreeBuilder searches the tree from its roots for this id to find the parent project's
     * budgets.
     */
    private Long parentProjectId;
    private String name;
    /**
     * Only the tree roots are stored here, and lower budgets are reached through each root's
     * children.
     */
    private List<Budget> budgetRoots = new ArrayList<>(); // 项目下的预算树根节点
    /**
     * Live list that callers extend directly through getChildren.
     */
    private List<Project> children = new ArrayList<>();    // 子项目

    public Project(Long id, Long parentProjectId, String name, DynamicObject obj) {
        this.id = id;
        this.parentProjectId = parentProjectId;
        this.name = name;
        this.obj = obj ;
    }

    public Long getId() {
        return id;
    }

    public Long getParentProjectId() {
        return parentProjectId;
    }

    public String getName() {
        return name;
    }

    public List<Budget> getBudgetRoots() {
        return budgetRoots;
    }

    public List<Project> getChildren() {
        return children;
    }

    /**
     * Appends to the same list getBudgetRoots returns, and does no duplicate check.
     */
    public void addBudgetRoot(Budget budget) {
        budgetRoots.add(budget);
    }

    public DynamicObject getObj() {
        return obj;
    }

    public void setObj(DynamicObject obj) {
        this.obj = obj;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParentProjectId(Long parentProjectId) {
        this.parentProjectId = parentProjectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBudgetRoots(List<Budget> budgetRoots) {
        this.budgetRoots = budgetRoots;
    }

    public void setChildren(List<Project> children) {
        this.children = children;
    }
}
