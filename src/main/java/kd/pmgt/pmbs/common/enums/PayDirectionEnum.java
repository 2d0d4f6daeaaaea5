package kd.pmgt.pmbs.common.enums;

/**
 * 收支方向。Pay direction of contracts and contract items (paydirection); "in" and "out" are also
 * written as literals by the callers.
 */
public enum PayDirectionEnum {
    /** 收入 / income */
    IN("in"),
    /** 支出 / expense */
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
