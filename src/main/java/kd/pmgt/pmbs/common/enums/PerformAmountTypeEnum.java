package kd.pmgt.pmbs.common.enums;

/**
 * 执行金额类型。Amount type of a project budget perform entry (performamttype).
 */
public enum PerformAmountTypeEnum {
    /** 合同 / contract */
    CONTRACT("CONTRACT"),
    /** 结算 / settlement */
    SETTLE("SETTLE"),
    /** 合同支付请款 / payment application */
    PAY("PAY"),
    /** 实付 / actual payment */
    ACTUAL_PAY("ACTUAL_PAY"),
    /** 收款申请 / income request */
    INCOME("INCOME"),
    /** 实收 / actual income */
    ACTUAL_INCOME("ACTUAL_INCOME"),
    /** 其他单据 / other bills */
    OTHER("OTHER");

    private final String value;

    PerformAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
