/*
 * Stand-in for the host platform: numbering by coding rule. A rule is a "bos_coderule" record
 * with "bizobjectid" (the entity), "prefix", "seriallength" and "serial" (the last number given,
 * counted up and saved on each call).
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleServiceHelper {
    /** The next number of the entity's rule, or null when the entity has no rule. */
    public static String getNumber(String entityName, DynamicObject data, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter[]{new QFilter("bizobjectid", "=", entityName)});
        if (rule == null) {
            return null;
        }
        int serial = rule.getInt("serial") + 1;
        rule.set("serial", serial);
        ORM.save(new DynamicObject[]{rule});
        String digits = String.valueOf(serial);
        StringBuilder number = new StringBuilder(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        for (int i = digits.length(); i < rule.getInt("seriallength"); i++) {
            number.append('0');
        }
        return number.append(digits).toString();
    }
}
