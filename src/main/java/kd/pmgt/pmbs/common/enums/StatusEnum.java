package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态。Bill or base data status (billstatus, status): "A" saved, "B" submitted, "C" audited;
 * "C" is also written as a literal by the callers.
 */
public enum StatusEnum {
    /** 暂存 / saved */
    TEMPSAVE("A", "暂存", "StatusEnum_0"),
    /** 已提交 / submitted */
    UNCHECKED("B", "已提交", "StatusEnum_1"),
    /** 已审核 / audited */
    CHECKED("C", "已审核", "StatusEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    StatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The localized status name shown to users.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "pmgt-pmbs-common");
    }

    /**
     * The constant whose value equals the given status value, or null for null or an unknown
     * value.
     */
    public static StatusEnum getEnumByValue(Object value) {
        for (StatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
