/*
 * Carries one registration line as plain fields, each with a getter and a setter. Nothing is
 * checked or derived, so every value reads back exactly as it was set. The first seven fields
 * describe the line itself and are filled by whoever builds it, as line() in the example does. The
 * last six hold the bill and operation context and stay null, or false for enableCustomMsg, until
 * they are set.
 */
package kd.pmgt.pmbs.common.budget;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

/**
 * 预算注册行。One registration line of a bill, read through its budget registration scheme:
 * project, budget, budget type, amount, currency, business date and entry id. The validate
 * service stamps the bill id, control target, operation, action and message settings on it.
 */
public class BudgetRegValue {
    private DynamicObject projectValue;
    /**
     * May be null: nothing here requires a budget item, and the example passes none for its third
     * line.
     */
    private DynamicObject budgetValue;
    private BudgetSourceTypeEnum budgetTypeValue;
    /**
     * Kept as given, with its scale untouched; the example sets whole numbers of scale 0.
     */
    private BigDecimal amountValue;
    private DynamicObject currencyValue;
    private Date bizDateValue;
    private Long entryId;
    private Long billId;
    /**
     * Holds a BudgetControlTargetEnum value text such as BUDGETOCCUPY; getEnumByValue maps it back
     * and gives null for an unknown text.
     */
    private String controlTarget;
    private String operation;
    private String budgetAction;
    /**
     * A primitive, so it is false until set, unlike the object fields, which start as null.
     */
    private boolean enableCustomMsg;
    private String budgetCustomText;

    public DynamicObject getProjectValue() {
        return projectValue;
    }

    public void setProjectValue(DynamicObject projectValue) {
        this.projectValue = projectValue;
    }

    public DynamicObject getBudgetValue() {
        return budgetValue;
    }

    public void setBudgetValue(DynamicObject budgetValue) {
        this.budgetValue = budgetValue;
    }

    public BudgetSourceTypeEnum getBudgetTypeValue() {
        return budgetTypeValue;
    }

    public void setBudgetTypeValue(BudgetSourceTypeEnum budgetTypeValue) {
        this.budgetTypeValue = budgetTypeValue;
    }

    public BigDecimal getAmountValue() {
        return amountValue;
    }

    public void setAmountValue(BigDecimal amountValue) {
        this.amountValue = amountValue;
    }

    public DynamicObject getCurrencyValue() {
        return currencyValue;
    }

    public void setCurrencyValue(DynamicObject currencyValue) {
        this.currencyValue = currencyValue;
    }

    public Date getBizDateValue() {
        return bizDateValue;
    }

    public void setBizDateValue(Date bizDateValue) {
        this.bizDateValue = bizDateValue;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getControlTarget() {
        return controlTarget;
    }

    public void setControlTarget(String controlTarget) {
        this.controlTarget = controlTarget;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getBudgetAction() {
        return budgetAction;
    }

    public void setBudgetAction(String budgetAction) {
        this.budgetAction = budgetAction;
    }

    public boolean isEnableCustomMsg() {
        return enableCustomMsg;
    }

    public void setEnableCustomMsg(boolean enableCustomMsg) {
        this.enableCustomMsg = enableCustomMsg;
    }

    public String getBudgetCustomText() {
        return budgetCustomText;
    }

    public void setBudgetCustomText(String budgetCustomText) {
        this.budgetCustomText = budgetCustomText;
    }
}
