package kd.pmgt.pmbs.common.enums;

/**
 * 项目预算控制方式。Budget control mode of a project (probudgetctrl on the project approval or
 * the project kind setting, controltype on a budget mapping bill): by the overall budget, by each
 * year's budget, or by the summed year budgets.
 */
public enum ProBudgetCtrlEnums {
    /** 按总体预算控制 / by the overall budget */
    CTRL_OVERALLBUDGET("CTRL_OVERALLBUDGET"),
    /** 按年度预算控制 / by each year's budget */
    CTRL_YEARBUDGET("CTRL_YEARBUDGET"),
    /** 按累计年度预算控制 / by the summed year budgets */
    CTRL_SUMYEARBUDGET("CTRL_SUMYEARBUDGET");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant whose value equals the given text, or null when none does.
     */
    public static ProBudgetCtrlEnums getEnumByValue(String value) {
        for (ProBudgetCtrlEnums item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
