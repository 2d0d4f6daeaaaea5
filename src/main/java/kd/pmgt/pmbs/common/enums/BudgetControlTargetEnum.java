package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制目标。Control target of a budget registration (controltarget), also stored as the
 * optype of a budget execution record: occupation, usage, or both.
 */
public enum BudgetControlTargetEnum {
    /** 预算占用 / occupation */
    BUDGETOCCUPY("BUDGETOCCUPY"),
    /** 预算使用 / usage */
    BUDGETUSE("BUDGETUSE"),
    /** 预算占用及使用 / occupation and usage */
    BUDGETOCCUPYANDUSE("BUDGETOCCUPYANDUSE");

    private final String value;

    BudgetControlTargetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant whose value equals the given text, or null when none does.
     */
    public static BudgetControlTargetEnum getEnumByValue(String value) {
        for (BudgetControlTargetEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
