package kd.pmgt.pmbs.common.enums;

/**
 * 控制维度。Control type of a budget control strategy (pmco_budgetcontrol.controltype): by project or by
 * organization.
 */
public enum ControlTypeEnum {
    /** 项目 / project */
    PROJECT("PROJECT"),
    /** 组织 / organization */
    ORG("ORG");

    private final String value;

    ControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
