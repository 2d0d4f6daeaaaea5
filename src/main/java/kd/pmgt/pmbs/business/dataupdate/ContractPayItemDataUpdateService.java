/*
 * Generates missing pay items for historical checked out-contracts, so that the items follow the
 * pay-plan entries. Each contract is reloaded in full, and contracts that already own any
 * pmbs_contractpayitem are skipped. Otherwise, when a checked revision exists, the plan of the
 * latest one replaces the contract's own plan entries in memory, and ContractPayItemHelper.save
 * builds the items with source REVISE. Without a revision, the items are built with source
 * CONTRACT. The bill that owns the plan entries is then saved, so each entry keeps its item's id.
 */
package kd.pmgt.pmbs.business.dataupdate;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * 项目云历史数据处理类：升级合同的付款条目，使付款条目与分录的付款计划对应上
 */
public class ContractPayItemDataUpdateService {
    private static final Log logger = LogFactory.getLog(ContractPayItemDataUpdateService.class);

    /**
     * 处理合同付款条目数据
     */
    public void doRepairContractPayItem() {

        // 筛选所有已审核的支出合同
        QFilter payDirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
        // 只查询支出合同的单据id、乙方、合同付款计划分录
        DynamicObject[] outContracts = QueryDataServiceUtils.loadDyn("pmct_outcontract", String.join(",", "id", "partb", "outcontpayplanentry"), new QFilter[]{payDirectionFilter, statusFilter});
        if (outContracts.length == 0) {
            return;
        }
        // 已审核合同
        Arrays.stream(outContracts).forEach(contract -> {
            // The query above returns only a few fields, so the whole contract is loaded before
            // its plan entries are read or replaced.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
            QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
            // 尝试查询当前合同有无合同付款条目
            DynamicObject[] contractPayItems = QueryDataServiceUtils.loadDyn("pmbs_contractpayitem", "id", new QFilter[]{contractFilter});
            // 如果一开始存在合同付款条目
            if (contractPayItems.length > 0) {
                // Any existing item, whatever its status, means the contract was already handled,
                // which keeps reruns from creating duplicates.
                return;
            }
            // 查询已审核的合同变更单，按版本号倒序
            DynamicObject[] contractRevisions = QueryDataServiceUtils.loadDyn("pmct_contractrevision", "id", new QFilter[]{contractFilter, billStatusFilter}, "versionnumber desc");
            // Defaults to CONTRACT and switches to REVISE only when a checked revision exists, so
            // the source always matches where the plan entries came from.
            PayPlanSourceEnum payPlanSource = PayPlanSourceEnum.CONTRACT;
            // The bill that owns the plan entries, which keep the ids of their new items.
            DynamicObject planOwner = contract;
            // 合同付款计划变更了，使用合同变更的数据生成合同付款条目
            if (contractRevisions.length > 0) {
                DynamicObject contractRevision = BusinessDataServiceHelper.loadSingle(contractRevisions[0].getPkValue(), "pmct_contractrevision");
                DynamicObjectCollection outContractPayPlanEntries = contractRevision.getDynamicObjectCollection("outcontpayplanentry");
                // Replacing the collection on the in-memory contract lets the helper read the
                // revision's plan through the same field; for example, a contract with checked
                // versions 1 and 2 uses the entries of version 2.
                contract.set("outcontpayplanentry", outContractPayPlanEntries);
                payPlanSource = PayPlanSourceEnum.REVISE;
                planOwner = contractRevision;
            }
            // 保存合同付款条目，如果合同未变更就用合同的付款计划，否则使用最新变更单的付款计划
            ContractPayItemHelper.save(contract, payPlanSource);
            SaveServiceHelper.update(planOwner);
        });

        // The ids of all queried contracts are logged, including skipped ones.
        logger.info("ContractPayItemDataUpdateService#outContracts.ids:{}"
                , Arrays.stream(outContracts).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
    }

}
