package kd.pmgt.pmbs.common.enums;

/**
 * 投资额度管控方式。Investment amount control mode of a project kind setting (proposalctrlapplyamt,
 * applyctrlapprovalamt, budgetauditctrldrawupamt).
 */
public enum InvestBudgetEnum {
    /** 提醒控制 / reminder control */
    REMINDER_CONTROL("1");

    private final String value;

    InvestBudgetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
