/*
 * Fills the supplier of out-contract pay-plan entries from the contract's party B where the
 * supplier is empty. Contracts with ismulticontract false and direction OUT are loaded with only
 * id, party B and plan entries. Those with at least one entry are reloaded in full, and the
 * entries lacking a supplier are changed and gathered into one flat array. Only those entries are
 * saved, not the whole contracts.
 */
package kd.pmgt.pmbs.business.dataupdate;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * 项目云历史数据处理类：合同付款计划分录未填写供应商时，填充为合同乙方
 */
public class ContractSupplierDataUpdateService {

    private static final Log logger  = LogFactory.getLog(ContractSupplierDataUpdateService.class);

    /**
     * 升级历史数据
     */
    public void doRepairContractSupplier() {

        // 筛选 ismulticontract 为否的支出合同
        QFilter isMultiContractFilter = new QFilter("ismulticontract", "=", false);
        QFilter payDirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
        // 只查询支出合同的单据id、乙方、合同付款计划分录
        DynamicObject[] outContracts = BusinessDataServiceHelper.load("pmct_outcontract", String.join(",", "id", "partb", "outcontpayplanentry"), new QFilter[]{isMultiContractFilter, payDirectionFilter});
        // No matching contract means there is nothing to change.
        if (outContracts.length == 0) {
            return;
        }
        // 过滤出有合同付款计划分录的合同，并加载出完整的合同
        // 后面使用单分录更新的方式
        DynamicObject[] newPlanEntries = Arrays.stream(outContracts).filter(contract -> {
            DynamicObjectCollection outContPayPlanEntries = contract.getDynamicObjectCollection("outcontpayplanentry");
            return outContPayPlanEntries != null && !outContPayPlanEntries.isEmpty();
        }).map(
                contract -> BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract")
        ).map(
                // 把需要修复的值返回，这里修复的是付款计划分录的供应商，修复为合同乙方
                contract -> {
                    DynamicObjectCollection outContPayPlanEntries = contract.getDynamicObjectCollection("outcontpayplanentry");
                    // peek changes each entry as collect pulls it through, so only entries with no
                    // supplier are modified and returned; a contract whose entries all have
                    // suppliers adds none.
                    return outContPayPlanEntries.stream().filter(plan -> null == plan.getDynamicObject("supplier")).peek(plan -> plan.set("supplier", contract.get("partb"))).collect(Collectors.toList());
                }
        ).flatMap(
                Collection::stream
        ).toArray(DynamicObject[]::new);
        List<Object> pks = Arrays.stream(newPlanEntries).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        logger.info("ContractSupplierDataUpdateService#进行升级的合同计划id:{}",pks);
        // If no entry lacked a supplier, the array passed here is empty.
        SaveServiceHelper.update(newPlanEntries);
    }
}
