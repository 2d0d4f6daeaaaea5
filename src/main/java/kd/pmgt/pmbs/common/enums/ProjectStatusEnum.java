package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态。Ids of the preset project status records (bd_project.prostatus); callers parse them as long.
 */
public enum ProjectStatusEnum {
    /** 业务关闭 / business closed */
    BUSSINESS_CLOSE("1000003"),
    /** 财务关闭 / financially closed */
    FINANCIAL_CLOSE("1000004"),
    /** 暂停 / suspended */
    SUSPEND("1000005"),
    /** 退出 / quit */
    QUIT("1000006");

    private final String id;

    ProjectStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
