package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制方式。Budget control mode of a project kind setting (budgetcontrolmode) and the split type of a
 * project approval (splittype); "0" is the not-controlled value that ProjectKindHelper also writes
 * as a literal.
 */
public enum BudgetCtlModeEnum {
    /** 不控制 / not controlled */
    NOTCONTROL("0"),
    /** 控制并调剂 / controlled with adjustment */
    CONTROLANDADJUST("2");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
