/*
 * Mutable node of a budget tree, used by BudgetTreeBuilder. It pairs a budget record with its
 * owning project record, its parent budget id and a live list of child nodes.
 */
package kd.pmgt.pmbs.business.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 辅助实体对应的类
 */
public class Budget {
    private Long id;
    /**
     * Underlying budget record, whose project reference BudgetTreeBuilder compares with the
     * project field.
     */
    private DynamicObject obj;
    /**
     * May be null for a root, and BudgetTreeBuilder overwrites it when linking budgets across
     * projects.
     */
    private Long parentBudgetId;
    private String name;
    private String number;
    private DynamicObject project;
    /**
     * Starts empty, and getChildren returns this same list, so callers add children by mutating it
     * directly.
     */
    private List<Budget> children = new ArrayList<>();

    public Budget(Long id, Long parentBudgetId, String name,String number, DynamicObject project,DynamicObject obj) {
        this.id = id;
        this.parentBudgetId = parentBudgetId;
        this.name = name;
        this.number = number;
        this.project = project;
        this.obj = obj;
    }

    public Long getId() {
        return id;
    }

    public Long getParentBudgetId() {
        return parentBudgetId;
    }

    public void setParentBudgetId(Long parentBudgetId) {
        this.parentBudgetId = parentBudgetId;
    }

    public String getName() {
        return name;
    }

    public List<Budget> getChildren() {
        return children;
    }

    public DynamicObject getProject() {
        return project;
    }

    public void setProject(DynamicObject project) {
        this.project = project;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public void setObj(DynamicObject obj) {
        this.obj = obj;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChildren(List<Budget> children) {
        this.children = children;
    }
}
