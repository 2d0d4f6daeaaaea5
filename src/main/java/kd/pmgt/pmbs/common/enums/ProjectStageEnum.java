package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段。Number of a preset project stage (pmbs_projectstage.number).
 */
public enum ProjectStageEnum {
    /** 项目建议书阶段 / proposal stage */
    PROPOSALSTAGE_S("PROPOSALSTAGE_S");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
