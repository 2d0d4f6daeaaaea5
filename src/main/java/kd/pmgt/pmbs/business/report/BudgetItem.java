package kd.pmgt.pmbs.business.report;

/**
 * 预算树行。One flat row built by BudgetTreeBuilder: its id, its parent id (null or 0 for a
 * root), the budget node it stands for and the "project-budget" display name.
 */
public class BudgetItem {
    private Long id;
    private Long parentId;
    private Budget budget;
    private String combinedName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Budget getBudget() {
        return budget;
    }

    public void setBudget(Budget budget) {
        this.budget = budget;
    }

    public String getCombinedName() {
        return combinedName;
    }

    public void setCombinedName(String combinedName) {
        this.combinedName = combinedName;
    }
}
