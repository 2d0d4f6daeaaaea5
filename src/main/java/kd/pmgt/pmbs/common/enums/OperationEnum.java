package kd.pmgt.pmbs.common.enums;

/**
 * 操作标识。Operation keys of bill operations.
 */
public enum OperationEnum {
    /** 审核 / audit */
    AUDIT("audit"),
    /** 反审核 / unaudit */
    UNAUDIT("unaudit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
