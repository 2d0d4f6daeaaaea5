package kd.pmgt.pmbs.common.enums;

/**
 * 是否。Yes/no value of check fields such as isvalid and enable ("1" / "0").
 */
public enum DefaultEnum {
    /** 是 / yes */
    YES("1"),
    /** 否 / no */
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
