package kd.pmgt.pmbs.common.enums;

/**
 * 启用状态。Enable state of base data (enable); "1" is the literal the callers also compare with.
 */
public enum EnableEnum {
    /** 启用 / enabled */
    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
