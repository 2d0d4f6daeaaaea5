package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型。Budget source type, the text stored in sourcetype, budgettype, tbudgettype and ybudgettype
 * ("IN", "OUT", "TOTAL" are also written as literals by the callers).
 */
public enum BudgetSourceTypeEnum {
    /** 收入预算 / income budget */
    IN("IN"),
    /** 支出预算 / expense budget */
    OUT("OUT"),
    /** 总体预算 / overall budget */
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
