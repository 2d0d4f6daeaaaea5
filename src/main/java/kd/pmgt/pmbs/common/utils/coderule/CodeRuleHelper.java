package kd.pmgt.pmbs.common.utils.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则工具。Numbers a new record by the coding rule of its entity for an organization.
 */
public class CodeRuleHelper {

    /**
     * The next number the entity's coding rule gives the record under the organization, or null
     * when the entity has no coding rule there.
     */
    public static String getBillNo(String entityNumber, DynamicObject data, String orgId) {
        return CodeRuleServiceHelper.getNumber(entityNumber, data, orgId);
    }
}
