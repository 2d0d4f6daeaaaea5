package kd.pmgt.pmbs.common.budget;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算控制参数。What a bill operation hands to the budget services: the bill, its budget
 * registration scheme (whose controltarget picks occupation, usage or both), the registration
 * lines, the operation key, the budget action (for example execProjectBudget) and the custom
 * message settings. Bill id, number, name, creator and entity number are read from the bill.
 */
public class BudgetParam {
    public DynamicObject bill;
    public DynamicObject regBillInfo;
    public List<BudgetRegValue> budgetRegValues;
    public String op;
    public String budgetAction;
    public boolean enableCustomMsg;
    public String budgetCustomText;

    public List<BudgetRegValue> getBudgetRegValues() {
        return budgetRegValues;
    }

    public String getOp() {
        return op;
    }

    public String getBudgetAction() {
        return budgetAction;
    }

    public boolean enableCustomMsg() {
        return enableCustomMsg;
    }

    public String getBudgetCustomText() {
        return budgetCustomText;
    }

    public String getEntityNumber() {
        return bill.getDataEntityType().getName();
    }

    public String getBillId() {
        return bill.getPkValue().toString();
    }

    /**
     * The bill number: billno, or number for bills that have no billno.
     */
    public String getBillNo() {
        return bill.getString(hasField("billno") ? "billno" : "number");
    }

    /**
     * The bill name: billname, else name, else the bill number.
     */
    public String getBillName() {
        if (hasField("billname")) {
            return bill.getString("billname");
        }
        return hasField("name") ? bill.getString("name") : getBillNo();
    }

    public DynamicObject getCreator() {
        return bill.getDynamicObject("creator");
    }

    private boolean hasField(String name) {
        return bill.getDynamicObjectType().getProperties().containsKey(name);
    }
}
