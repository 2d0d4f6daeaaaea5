package kd.pmgt.pmbs.common.enums;

/**
 * 控制策略。Control strategy of an organization budget control strategy
 * (pmco_budgetcontrol.controlstrategy).
 */
public enum ControlStrategyEnum {
    /** 本组织 / the organization itself */
    SELF("SELF"),
    /** 本组织及下级 / the organization and its subordinates */
    SELFANDSUB("SELFANDSUB");

    private final String value;

    ControlStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
