package kd.pmgt.pmbs.common.enums.budgetreg;

/**
 * 业务单据树节点类型。Node type of the bill tree of a budget registration: cloud, application or
 * bill. InRecognitionService builds parent keys as number + "-" + type, and matches cloud rows by
 * number + "-cloud".
 */
public enum EventBillTreeTypeEnum {
    /** 云 / cloud */
    CLOUD("cloud"),
    /** 应用 / application */
    APPLICATION("application"),
    /** 单据 / bill */
    BILL("bill");

    private final String number;

    EventBillTreeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
