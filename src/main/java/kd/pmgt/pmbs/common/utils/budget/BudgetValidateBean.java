/*
 * Holds the outcome of checking one registration line against the reminder and control limits of
 * its project or budget, as a plain mutable holder filled through its setters and read back
 * through its getters. No method here computes or checks anything: each getter returns the field
 * exactly as last set. The BigDecimal, String, Date and DynamicObject fields stay null until set,
 * and the booleans start false. The caller decides which of the occupancy or usage groups of
 * fields it fills for a given check, so a reader must allow for null in any field it did not set.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;

/**
 * 预算校验结果。The result of checking one registration line against the reminder and control
 * limits of its project or budget: the thresholds, the compared total, how far it exceeds them,
 * and whether strong (control) or weak (reminder) control applies.
 */
public class BudgetValidateBean {
    private String billId; // bill id, set only when a threshold is exceeded
    private String operation; // operation key of the bill
    private String checkBalanceType; // OCCUPY or USAGE, the balance that was checked
    private BudgetControlTargetEnum budgetControlTargetEnum; // control target of the bill
    private boolean budgetCtrl; // whether the project uses the new budget control
    /**
     * The project and the budget record of the checked line, held by reference, so changes made
     * elsewhere to the same DynamicObject show through this bean.
     */
    private DynamicObject project;
    private DynamicObject budget;
    /**
     * Stored by reference like any Date, so a later setTime on the same object changes what
     * getBizDate returns.
     */
    private Date bizDate;
    private DynamicObject currency;
    private BigDecimal amount; // line amount
    /**
     * The flag and the custom text are independent fields, so the text may be set while the flag
     * is false; a reader should check the flag before using the text.
     */
    private boolean enableCustomMsg;
    private String budgetCustomText;
    /**
     * Both rates are kept exactly as given; nothing in this class limits them to a range or
     * converts them.
     */
    private BigDecimal strongControlRate; // control rate in percent
    private BigDecimal weakControlRate; // reminder rate in percent
    private BigDecimal sumAmount; // the compared total
    /**
     * Occupancy side of the check: the balance left before the reminder and before the control
     * limit, each paired with the amount by which the compared total goes past it.
     */
    private BigDecimal occupancyReminderBalance;
    private BigDecimal exceedOccupancyReminderAmount;
    private BigDecimal occupancyBalance;
    private BigDecimal exceedOccupancyAmount;
    /**
     * Usage side, with the same four values as the occupancy fields; which side is filled follows
     * checkBalanceType.
     */
    private BigDecimal usageReminderBalance;
    private BigDecimal exceedUsageReminderAmount;
    private BigDecimal usageBalance;
    private BigDecimal exceedUsageAmount;
    /**
     * Nothing in this class keeps strongControl and weakControl exclusive, so a reader that needs
     * a single outcome should test strongControl before weakControl.
     */
    private boolean strongControl; // total above the control amount
    private boolean weakControl; // total above the reminder amount only
    private BigDecimal balanceAmount; // amount by which the threshold is exceeded

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getCheckBalanceType() {
        return checkBalanceType;
    }

    public void setCheckBalanceType(String checkBalanceType) {
        this.checkBalanceType = checkBalanceType;
    }

    public BudgetControlTargetEnum getBudgetControlTargetEnum() {
        return budgetControlTargetEnum;
    }

    public void setBudgetControlTargetEnum(BudgetControlTargetEnum budgetControlTargetEnum) {
        this.budgetControlTargetEnum = budgetControlTargetEnum;
    }

    public boolean isBudgetCtrl() {
        return budgetCtrl;
    }

    public void setBudgetCtrl(boolean budgetCtrl) {
        this.budgetCtrl = budgetCtrl;
    }

    public DynamicObject getProject() {
        return project;
    }

    public void setProject(DynamicObject project) {
        this.project = project;
    }

    public DynamicObject getBudget() {
        return budget;
    }

    public void setBudget(DynamicObject budget) {
        this.budget = budget;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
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

    public BigDecimal getStrongControlRate() {
        return strongControlRate;
    }

    public void setStrongControlRate(BigDecimal strongControlRate) {
        this.strongControlRate = strongControlRate;
    }

    public BigDecimal getWeakControlRate() {
        return weakControlRate;
    }

    public void setWeakControlRate(BigDecimal weakControlRate) {
        this.weakControlRate = weakControlRate;
    }

    public BigDecimal getSumAmount() {
        return sumAmount;
    }

    public void setSumAmount(BigDecimal sumAmount) {
        this.sumAmount = sumAmount;
    }

    public BigDecimal getOccupancyReminderBalance() {
        return occupancyReminderBalance;
    }

    public void setOccupancyReminderBalance(BigDecimal occupancyReminderBalance) {
        this.occupancyReminderBalance = occupancyReminderBalance;
    }

    public BigDecimal getExceedOccupancyReminderAmount() {
        return exceedOccupancyReminderAmount;
    }

    public void setExceedOccupancyReminderAmount(BigDecimal exceedOccupancyReminderAmount) {
        this.exceedOccupancyReminderAmount = exceedOccupancyReminderAmount;
    }

    public BigDecimal getOccupancyBalance() {
        return occupancyBalance;
    }

    public void setOccupancyBalance(BigDecimal occupancyBalance) {
        this.occupancyBalance = occupancyBalance;
    }

    public BigDecimal getExceedOccupancyAmount() {
        return exceedOccupancyAmount;
    }

    public void setExceedOccupancyAmount(BigDecimal exceedOccupancyAmount) {
        this.exceedOccupancyAmount = exceedOccupancyAmount;
    }

    public BigDecimal getUsageReminderBalance() {
        return usageReminderBalance;
    }

    public void setUsageReminderBalance(BigDecimal usageReminderBalance) {
        this.usageReminderBalance = usageReminderBalance;
    }

    public BigDecimal getExceedUsageReminderAmount() {
        return exceedUsageReminderAmount;
    }

    public void setExceedUsageReminderAmount(BigDecimal exceedUsageReminderAmount) {
        this.exceedUsageReminderAmount = exceedUsageReminderAmount;
    }

    public BigDecimal getUsageBalance() {
        return usageBalance;
    }

    public void setUsageBalance(BigDecimal usageBalance) {
        this.usageBalance = usageBalance;
    }

    public BigDecimal getExceedUsageAmount() {
        return exceedUsageAmount;
    }

    public void setExceedUsageAmount(BigDecimal exceedUsageAmount) {
        this.exceedUsageAmount = exceedUsageAmount;
    }

    public boolean isStrongControl() {
        return strongControl;
    }

    public void setStrongControl(boolean strongControl) {
        this.strongControl = strongControl;
    }

    public boolean isWeakControl() {
        return weakControl;
    }

    public void setWeakControl(boolean weakControl) {
        this.weakControl = weakControl;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }
}
