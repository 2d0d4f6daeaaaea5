package kd.pmgt.pmbs.common.enums;

/**
 * 付款计划来源。Source bill type of a contract pay or collect item (sourcebilltype), also part of the item
 * number.
 */
public enum PayPlanSourceEnum {
    /** 合同 / contract */
    CONTRACT("CONTRACT"),
    /** 合同变更 / contract revision */
    REVISE("REVISE"),
    /** 收入合同变更 / income contract revision */
    MODIFY("MODIFY"),
    /** 索赔 / claim */
    CLAIM("CLAIM"),
    /** 补充协议 / additional agreement */
    ADDITION("ADDITION");

    private final String value;

    PayPlanSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
