package kd.pmgt.pmbs.common.enums.budgetreg;

/**
 * 预算操作动作。Budget operation action of a registered bill operation (budgetopactionnum), also
 * stored as the opaction of a budget execution record.
 */
public enum BillFieldTypeEnum {
    /** 占用 / take */
    TAKE_OPERATION("TAKE_OPERATION"),
    /** 执行 / execute */
    EXEC_OPERATION("EXEC_OPERATION"),
    /** 还原 / return */
    RETURN_OPERATION("RETURN_OPERATION"),
    /** 释放 / clear */
    CLEAR_OPERATION("CLEAR_OPERATION"),
    /** 还原并释放 / return and clear */
    RETURNANDCLEAR_OPERATION("RETURNANDCLEAR_OPERATION"),
    /** 占用并执行 / take and execute */
    TAKEANDEXEC_OPERATION("TAKEANDEXEC_OPERATION");

    private final String number;

    BillFieldTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
