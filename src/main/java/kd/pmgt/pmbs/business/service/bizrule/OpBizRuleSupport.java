/*
 * Keeps the platform's operation business-rule sets for one entity in line with a budget
 * configuration. The constructor fixes six project-budget rule types and maps each budget
 * operation number to one of them. It folds the given rows into bizRuleMap, which maps a rule type
 * to a set of business operation numbers, and takes entityNumber from the first row's opbill.
 * updateOpBizRule loads the existing bos_opbizruleset rows for that entity, deletes every budget
 * rule type and saves the new sets, so a call replaces the rules rather than merging them.
 * deleteOpBizRule removes rules for an entity and key set given by the caller.
 */
package kd.pmgt.pmbs.business.service.bizrule;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;

public class OpBizRuleSupport {

    /**
     * 规则类型集合
     */
    private Set<String> ruleTypes = Sets.newHashSet();

    /**
     * operationKey -> ruleType
     */
    private Map<String, String> operationToRuleMap = new HashMap<>();

    /**
     * 业务对象标识
     */
    private String entityNumber;

    /**
     * 业务规则信息
     */
    private Map<String,Set<String>> bizRuleMap = null;

    /**
     * The order matters: the operation map must be filled before initOpBizRuleParam reads it.
     */
    public OpBizRuleSupport(DynamicObjectCollection collection) {
        initProjectBudgetRuleTypes();
        initOpBizRuleParam(collection);
    }

    /**
     * 初始化预算相关业务策略类型
     */
    private void initProjectBudgetRuleTypes() {
        ruleTypes = Sets.newHashSet("requestProjectBudget", "execProjectBudget", "returnProjectBudget", "clearProjectBudget", "returnAndClearProjectBudget", "requestAndExecProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), "requestProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.RETURN_OPERATION.getNumber(), "returnProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), "execProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.CLEAR_OPERATION.getNumber(), "clearProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.RETURNANDCLEAR_OPERATION.getNumber(), "returnAndClearProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.TAKEANDEXEC_OPERATION.getNumber(), "requestAndExecProjectBudget");
    }

    /**
     * 更新单据操作规则
     */
    public void updateOpBizRule() {
        if(null==bizRuleMap){
            return;
        }
        // Because every budget rule type is deleted before saving, an operation dropped from the
        // configuration loses its rule, and a rule type with no operations left gets no set.
        Map<String, Map<String, Map<String, Long>>> bosRuleMap = loadBosRule();
        removeOpRuleSet(bosRuleMap);
        updateOpRuleSet(bizRuleMap);
    }

    /**
     * 删除掉单据的业务规则关系
     */
    public void deleteOpBizRule(String entityNumber, Set<String> opKeyList) {
        // The caller's set is changed in place, so it must be mutable; the six rule type names are
        // added to it, and each element is then deleted for the given entity.
        opKeyList.addAll(Sets.newHashSet("requestProjectBudget", "execProjectBudget", "returnProjectBudget", "clearProjectBudget", "returnAndClearProjectBudget", "requestAndExecProjectBudget"));
        for (String opKey: opKeyList) {
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, opKey);
        }
    }

    /**
     * 初始化参数： bizOpNumber -> operationKey -> ruleType
     * @param collection 规则关系信息
     */
    private Map<String, Set<String>> initOpBizRuleParam(DynamicObjectCollection collection) {
        // bizRuleMap is filled as a side effect; the method always returns null and the
        // constructor ignores the result.
        bizRuleMap = new HashMap<>();
        String bizOpNumber, operationNumber, bizRule;
        Set<String> bizOpNumberSet;
        for (DynamicObject entry: collection) {
            // entityNumber comes from the first row read while it is still empty; later rows'
            // opbill values are not compared.
            if (StringUtils.isEmpty(entityNumber)) {
                entityNumber = entry.getDynamicObject("opbill").getString("fieldtable");
            }

            bizOpNumber = entry.getString("bizopnumber");
            if (StringUtils.isEmpty(bizOpNumber)) {
                continue;
            }
            operationNumber = entry.getString("budgetopactionnum");
            // For example, two rows carrying the take-operation number with bizopnumber "submit"
            // and "audit" give {"requestProjectBudget" -> {"submit", "audit"}}; a repeated
            // bizopnumber is kept once by the set.
            bizRule = operationToRuleMap.get(operationNumber);
            if (StringUtils.isBlank(bizRule)) {
                continue;
            }
            bizOpNumberSet = bizRuleMap.get(bizRule);
            if (bizOpNumberSet == null) {
                bizOpNumberSet = new HashSet<>();
            }
            bizOpNumberSet.add(bizOpNumber);
            bizRuleMap.put(bizRule, bizOpNumberSet);
        }
        return null;
    }

    /**
     * 加载已存在的规则关系
     * @return  bosRuleMap
     */
    private Map<String, Map<String, Map<String, Long>>> loadBosRule() {
        // 单据标识 -> (业务策略 -> (单据操作->关联业务策略主键) ）
        Map<String, Map<String, Map<String, Long>>> bosRuleMap = new HashMap<>();
        // The query is limited to the six budget rule types and the current entity; with an empty
        // collection entityNumber is null.
        QFilter typeFilter = new QFilter("opbizrule", "in", ruleTypes);
        QFilter objectTypeFilter = new QFilter("objecttype", "=", this.entityNumber);
        String selectFields = "opbizrule, objecttype, entryentity.id, entryentity.operationkey";
        DynamicObjectCollection opRules = QueryServiceHelper.query("bos_opbizruleset", selectFields, new QFilter[] {typeFilter, objectTypeFilter});

        for (DynamicObject opRule: opRules) {
            // Reassigning from objecttype keeps the same value, because the query filtered
            // objecttype on this entity.
            this.entityNumber = opRule.getString("objecttype");
            // The map nests entity, rule type, operation key and entry id; the query returns one
            // row per rule entry, so each rule type gathers all its operation keys.
            Map<String, Map<String, Long>> ruleMap = bosRuleMap.computeIfAbsent(this.entityNumber, k -> new HashMap<>());
            Map<String, Long> operationMap = ruleMap.computeIfAbsent(opRule.getString("opbizrule"), k -> new HashMap<>());
            operationMap.put(opRule.getString("entryentity.operationkey"), opRule.getLong("entryentity.id"));
        }

        return bosRuleMap;
    }

    /**
     * 更新规则关系
     */
    private void updateOpRuleSet(Map<String, Set<String>> bizRuleMap) {
        if (bizRuleMap == null || bizRuleMap.isEmpty()) {
            return;
        }

        for (Entry<String, Set<String>> ruleEntry : bizRuleMap.entrySet()) {
            String rule = ruleEntry.getKey();
            Set<String> operations = ruleEntry.getValue();
            // A rule is saved only when the entity is known and its operation set is non-empty;
            // the set is copied into a new list for the helper.
            if (this.entityNumber == null || rule == null || operations == null || operations.isEmpty()) {
                continue;
            }
            OpBizRuleSetServiceHelper.saveOpBizRuleSet(this.entityNumber, rule, new ArrayList<>(operations));
        }
    }

    /**
     * 移除已存在的规则关系
     * @param bosRuleMap 旧的单据业务关系规则
     */
    private void removeOpRuleSet(Map<String, Map<String, Map<String, Long>>> bosRuleMap) {
        if (bosRuleMap == null || bosRuleMap.isEmpty()) {
            return;
        }

        // Only the entity keys of the loaded map are used; every budget rule type is deleted for
        // each entity, even types with no existing row, and the inner maps are not read.
        for (Entry<String, Map<String, Map<String, Long>>> entry : bosRuleMap.entrySet()) {
            for (String projectBudgetRuleType : this.ruleTypes) {
                OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entry.getKey(), projectBudgetRuleType);
            }
        }
    }
}
