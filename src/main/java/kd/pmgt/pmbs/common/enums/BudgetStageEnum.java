package kd.pmgt.pmbs.common.enums;

/**
 * 预算阶段。Number of a preset budget stage (pmbs_budgetstage.number).
 */
public enum BudgetStageEnum {
    /** 预置预算阶段4 / preset budget stage 4 */
    PREINSTALL_4("PREINSTALL_4");

    private final String value;

    BudgetStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
