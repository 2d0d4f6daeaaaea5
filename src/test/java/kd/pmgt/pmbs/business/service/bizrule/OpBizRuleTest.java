/*
 * Saves operation business-rule sets for pmct_outcontract (two budget rules and otherRule) and one
 * budget rule for pmct_incontract. The tests then run OpBizRuleSupport's update and delete methods
 * and compare each bill's rule sets, read back from the store, with expected strings. Update must
 * rebuild the budget rules of a bill named by its configuration rows and leave other rules and
 * other bills as they were; delete must remove the given rules together with the budget rules.
 * Each test starts from the same four sets, which seed() saves.
 */
package kd.pmgt.pmbs.business.service.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;

/** A bill's operation business-rule sets kept in line with its budget operation rows. */
class OpBizRuleTest {

    private static final String BILL = "pmct_outcontract";

    @BeforeEach
    void seed() {
        // Clearing the store before saving the four sets means each test sees exactly these sets
        // and no others.
        ORM.reset();
        OpBizRuleSetServiceHelper.saveOpBizRuleSet(BILL, "requestProjectBudget", Arrays.asList("save"));
        OpBizRuleSetServiceHelper.saveOpBizRuleSet(BILL, "clearProjectBudget", Arrays.asList("close"));
        OpBizRuleSetServiceHelper.saveOpBizRuleSet(BILL, "otherRule", Arrays.asList("save"));
        OpBizRuleSetServiceHelper.saveOpBizRuleSet("pmct_incontract", "execProjectBudget", Arrays.asList("audit"));
    }

    /** Rule -> operation keys of the bill's rule sets. */
    private static Map<String, Set<String>> rules(String bill) {
        // The TreeMap and TreeSet sort rules and keys, so toString gives a fixed order to compare
        // against; a second set with the same rule name would overwrite the first.
        Map<String, Set<String>> rules = new TreeMap<>();
        for (DynamicObject set : ORM.select("bos_opbizruleset", new QFilter[]{new QFilter("objecttype", "=", bill)})) {
            Set<String> keys = new TreeSet<>();
            set.getDynamicObjectCollection("entryentity").forEach(row -> keys.add(row.getString("operationkey")));
            rules.put(set.getString("opbizrule"), keys);
        }
        return rules;
    }

    @Test
    void updateReplacesTheBudgetRulesOfTheBill() {
        // no configuration rows: no bill is known, nothing changes
        new OpBizRuleSupport(new DynamicObjectCollection()).updateOpBizRule();
        assertEquals("{clearProjectBudget=[close], otherRule=[save], requestProjectBudget=[save]}", rules(BILL).toString());

        DynamicObject opBill = BusinessDataServiceHelper.newDynamicObject("pmbs_billfield");
        // The configuration rows below reach the bill only through this record's fieldtable value.
        opBill.set("fieldtable", BILL);
        DynamicObjectCollection rows = new DynamicObjectCollection(BusinessDataServiceHelper.newDynamicObject("pmbs_budgetreg").getDynamicObjectType(), null);
        // Each pair is an operation key and a budget action. In the expected result the TAKE rows
        // become requestProjectBudget and the EXEC row becomes execProjectBudget. The RETURN row
        // with an empty key and the unknown action add nothing. The repeated submit row cannot be
        // seen here, because the TreeSet in rules() would hide a duplicate key.
        String[][] config = {{"submit", "TAKE_OPERATION"}, {"audit", "TAKE_OPERATION"}, {"audit", "EXEC_OPERATION"},
            {"", "RETURN_OPERATION"}, {"unaudit", "NO_SUCH_OPERATION"}, {"submit", "TAKE_OPERATION"}};
        for (String[] line : config) {
            DynamicObject row = rows.addNew();
            row.set("opbill", opBill);
            row.set("bizopnumber", line[0]);
            row.set("budgetopactionnum", line[1]);
        }
        new OpBizRuleSupport(rows).updateOpBizRule();

        Map<String, Set<String>> rules = rules(BILL);
        // clearProjectBudget, which seed() saved for the bill, is expected to be gone, while
        // otherRule stays untouched.
        assertEquals("{execProjectBudget=[audit], otherRule=[save], requestProjectBudget=[audit, submit]}", rules.toString());
        // No configuration row names pmct_incontract, so its rule set must stay as seeded.
        assertEquals("{execProjectBudget=[audit]}", rules("pmct_incontract").toString());
    }

    @Test
    void deleteRemovesTheGivenAndTheBudgetRules() {
        // The set must be mutable, because deleteOpBizRule is expected to add keys to the caller's
        // set: its size goes from one to seven.
        Set<String> keys = new HashSet<>(Arrays.asList("otherRule"));
        new OpBizRuleSupport(new DynamicObjectCollection()).deleteOpBizRule(BILL, keys);
        // All three sets of the bill are gone, including otherRule, which was removed only because
        // it was passed in.
        assertEquals("{}", rules(BILL).toString());
        assertEquals(7, keys.size());
        assertEquals("{execProjectBudget=[audit]}", rules("pmct_incontract").toString());
    }
}
