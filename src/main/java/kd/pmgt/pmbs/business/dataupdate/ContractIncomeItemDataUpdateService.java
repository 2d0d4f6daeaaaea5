/*
 * Backfills historical income contracts so that their collection items match their collection-plan
 * entries. All in-contracts are loaded and every plan entry without a customer gets the contract's
 * party A. Then each checked contract with no
 * pmbs_contractcollectitem record gets items generated. They come from its highest-version checked
 * revision through ContractCollectItemService.update, or from its own plan through save when it
 * has no checked revision. Last, all contracts are saved. Contracts that already have items are
 * left alone, so a rerun only touches contracts that still lack items.
 */
package kd.pmgt.pmbs.business.dataupdate;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.service.ContractCollectItemService;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * 项目云历史数据处理类：升级合同的收款条目，使收款条目与分录的收款计划对应上
 */
public class ContractIncomeItemDataUpdateService {
    private static final Log logger = LogFactory.getLog(ContractIncomeItemDataUpdateService.class);


    /**
     * 处理合同收款条目数据
     */
    public void doRepairContractIncomeItem() {
        // 筛选所有收入合同
        QFilter payDirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
        // Only ids are queried here; each contract is reloaded in full below, because the plan
        // entries and party A are needed.
        DynamicObject[] inContracts = QueryDataServiceUtils.loadDyn("pmct_incontract", "id", new QFilter[]{payDirectionFilter});
        if (inContracts.length == 0) {
            logger.info("ContractIncomeItemDataUpdateService#无法查询到收入合同");
            return;
        }
        // 对合同收款计划分录补充客户
        inContracts = Arrays.stream(inContracts).map(contract -> {
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            // 合同收款计划分录
            DynamicObjectCollection inContractIncomePlanEntries = contract.getDynamicObjectCollection("incontpayplanentry");
            // 合同甲方，如果合同收款计划分录中没有客户，默认填充为甲方
            DynamicObject partA = contract.getDynamicObject("parta");
            // Null entries are skipped; when party A is itself empty, the customer stays empty.
            inContractIncomePlanEntries.stream()
                .filter(Objects::nonNull)
                .filter(it -> it.getDynamicObject("customer") == null)
                .forEach(it -> it.set("customer", partA));
            return contract;
        }).collect(Collectors.toList()).toArray(new DynamicObject[inContracts.length]);
        // 已审核合同
        Arrays.stream(inContracts).filter(contract -> StringUtils.equals(contract.getString("billstatus"), StatusEnum.Checked.toString()))
            .forEach(contract -> {
                // 生成收款条目并保存
                QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
                // Only checked revisions count, while the item check just below matches any item
                // of the contract regardless of status.
                QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
                // 尝试查询当前合同有无合同收款条目
                DynamicObject[] contractIncomeItems = QueryDataServiceUtils.loadDyn("pmbs_contractcollectitem", "id", new QFilter[]{contractFilter});
                // 如果一开始存在合同收款条目
                if (contractIncomeItems.length > 0) {
                    logger.info("合同id：{}，合同单号：{}，存在合同付款条目，不升级", contract.getPkValue(), contract.getString("billno"));
                    return;
                }
                // Sorted by versionnumber descending, so index 0 is the latest checked revision.
                DynamicObject[] contractRevisions = QueryDataServiceUtils.loadDyn("pmct_contractrevision", "id", new QFilter[]{contractFilter, billStatusFilter}, "versionnumber desc");
                // 合同收款计划变更了
                if (contractRevisions.length > 0) {
                    // 有合同变更
                    DynamicObject contractRevision = BusinessDataServiceHelper.loadSingle(contractRevisions[0].getPkValue(), "pmct_contractrevision");
                    // 合同变更单的收款计划分录
                    DynamicObjectCollection contractIncomePlanEntries = contractRevision.getDynamicObjectCollection("incontpayplanentry");
                    contractRevision.set("incontpayplanentry", contractIncomePlanEntries);
                    // 生成收款条目
                    new ContractCollectItemService().update(contract, contractRevision, PayPlanSourceEnum.REVISE);
                } else {
                    // 没有合同变更
                    new ContractCollectItemService().save(contract, PayPlanSourceEnum.CONTRACT);
                }
            });
        // The contracts are saved after the items are generated, so the filled customers and the
        // item ids written back into the plan entries are stored; every loaded contract is
        // written, whether changed or not.
        SaveServiceHelper.update(inContracts);
        // The logged ids cover every loaded in-contract, including those skipped above.
        logger.info("ContractIncomeItemDataUpdateService#inContracts.ids:{}"
                , Arrays.stream(inContracts).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
    }

}
