package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制类型。Control type of a budget execution record (pmas_budgetexerecord.controltype): occupation
 * or execution.
 */
public enum BudgetControlTypeEnum {
    /** 占用 / occupation */
    TAKEOPERATION("TAKEOPERATION"),
    /** 执行（使用） / execution (usage) */
    EXECOPERATION("EXECOPERATION");

    private final String value;

    BudgetControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
