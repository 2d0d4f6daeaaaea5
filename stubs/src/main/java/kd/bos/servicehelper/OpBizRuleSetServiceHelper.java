/*
 * Stand-in for the host platform: the business-rule sets of bill operations, kept as
 * "bos_opbizruleset" records in the store: "objecttype" (the entity number), "opbizrule" (the rule)
 * and one "entryentity" row per operation ("operationkey").
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpBizRuleSetServiceHelper {
    private static final String ENTITY = "bos_opbizruleset";

    /** Sets the operations that the rule applies to on the entity, replacing those it had. */
    public static void saveOpBizRuleSet(String entityNumber, String opBizRule, List<String> operationKeys) {
        DynamicObject ruleSet = BusinessDataServiceHelper.loadSingle(ENTITY, filters(entityNumber, opBizRule));
        if (ruleSet == null) {
            ruleSet = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            ruleSet.set("objecttype", entityNumber);
            ruleSet.set("opbizrule", opBizRule);
        }
        DynamicObjectCollection rows = ruleSet.getDynamicObjectCollection("entryentity");
        rows.clear();
        for (String operationKey : operationKeys) {
            rows.addNew().set("operationkey", operationKey);
        }
        SaveServiceHelper.save(new DynamicObject[]{ruleSet});
    }

    /** Removes the rule's set from the entity. */
    public static void deleteOpBizRuleSet(String entityNumber, String opBizRule) {
        DeleteServiceHelper.delete(ENTITY, filters(entityNumber, opBizRule));
    }

    private static QFilter[] filters(String entityNumber, String opBizRule) {
        return new QFilter[]{new QFilter("objecttype", "=", entityNumber), new QFilter("opbizrule", "=", opBizRule)};
    }
}
