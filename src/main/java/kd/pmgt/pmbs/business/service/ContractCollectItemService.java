package kd.pmgt.pmbs.business.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

public class ContractCollectItemService {

  private static final Log logger = LogFactory.getLog(ContractCollectItemService.class);

  /**
   * Returns whatever SaveServiceHelper.save returns for the created items. The failing contract is
   * logged before rollback, and the exception still reaches the caller.
   */
  public Object[] save(DynamicObject contract, PayPlanSourceEnum billType) {
    try (TXHandle h = TX.required()) {
      try {
        return doSave(contract, billType);
      } catch (Exception e) {
        logger.info("收款条目新增失败,contractId: {}, billType: {}", contract.getPkValue(), billType);
        h.markRollback();
        throw e;
      }
    }
  }

  /**
   * contractRevisionBill must be non-null, because the catch block reads its key for the log line.
   */
  public void update(DynamicObject contract, DynamicObject contractRevisionBill, PayPlanSourceEnum billType) {
    try (TXHandle h = TX.required()) {
      try {
        doUpdate(contract, contractRevisionBill, billType);
      } catch (Exception e) {
        logger.info("收款条目更新失败,contractId: {}, contractRevisionId: {}, billType: {}", contract.getPkValue(), contractRevisionBill.getPkValue(), billType);
        h.markRollback();
        throw e;
      }
    }
  }



  /**
   * Fills the income item name of each plan entry row on the open form. The entry and source type
   * are picked from the form's entity name; any other form leaves the model untouched.
   */
  public static void setBillNameInPayPlanEntry(IDataModel model) {
    DynamicObjectCollection planEntry = null;
    String sourceName = null;

    String formBillId = model.getDataEntityType().getName();
    String billno = (String) model.getValue("billno");
    switch (formBillId) {
      case "pmct_incontract":
        planEntry = model.getEntryEntity("incontpayplanentry");
        sourceName = PayPlanSourceEnum.CONTRACT.getValue();
        break;
      case "pmct_contractrevision":
        planEntry = model.getEntryEntity("incontpayplanentry");
        sourceName = PayPlanSourceEnum.REVISE.getValue();
        break;
      case "pmct_incontractrevision":
        planEntry = model.getEntryEntity("incomeplanentry");
        sourceName = PayPlanSourceEnum.MODIFY.getValue();
        break;
      case "pmct_inclaimbill":
        planEntry = model.getEntryEntity("claimincomeplanentry");
        sourceName = PayPlanSourceEnum.CLAIM.getValue();
        break;
      case "pmct_inaddagreement":
        planEntry = model.getEntryEntity("incomeplanentry");
        sourceName = PayPlanSourceEnum.ADDITION.getValue();
        break;
      default:
        break;
    }
    if (planEntry != null) {
      String billStatus = (String) model.getValue("billstatus");

      for (int i = 0; i < planEntry.size(); i++) {
        // Unaudited bills get a generated name that uses the zero-based row index as sequence. For
        // example, row 0 of bill HT-01 gives <type>_<source>_HT-01_0.
        if (StatusEnum.UNCHECKED.getValue().equals(billStatus)) {
          String incomeType = planEntry.get(i).getString("incometype");
          model.setValue("incomeitemname", setBillName(incomeType, sourceName, billno, String.valueOf(i)), i);
        } else if (StatusEnum.CHECKED.getValue().equals(billStatus)) {
          // Audited bills instead take the name of the linked collection item. conpayitemid is
          // read at header level, and Long.parseLong throws if it is null or not a number.
          String conPayItemId = (String) model.getValue("conpayitemid");
          QFilter idFilter = new QFilter("id", "=", Long.parseLong(conPayItemId));
          DynamicObject payItem = BusinessDataServiceHelper.loadSingle("pmbs_contractpayitem", "name", new QFilter[]{idFilter});
          if (payItem != null) {
            // The localized name is preferred; the raw field value is the fallback when the
            // current locale has no text.
            String payItemName = payItem.getLocaleString("name").getLocaleValue();
            if (StringUtils.isBlank(payItemName)) {
              payItemName = payItem.getString("name");
            }
            model.setValue("incomeitemname", payItemName, i);
          }
        }
      }
    }
  }

  /**
   * Joins the parts with underscores, so ("T", "S", "HT-01", "2") gives T_S_HT-01_2. A blank seq
   * drops the last part, giving T_S_HT-01.
   */
  public static String setBillName(String incomeType, String sourceName, String billNo, String seq) {
    if (StringUtils.isNotBlank(seq)) {
      return String.format("%s_%s_%s_%s", incomeType, sourceName, billNo, seq);
    }
    return String.format("%s_%s_%s", incomeType, sourceName, billNo);
  }

  private Object[] doSave(DynamicObject contract, PayPlanSourceEnum billType) {
    Object contractPk = contract.getPkValue();
    logger.info("ContractCollectItemService#save#contract#id:{}", contractPk);
    // 原付款计划分录
    DynamicObjectCollection inContractPayPlanEntries = contract.getDynamicObjectCollection("incontpayplanentry");

    // With no plan entries, every existing item of the contract is removed first, so only the
    // whole-contract item remains.
    if (inContractPayPlanEntries.isEmpty()) {
      QFilter contractPkFilter = new QFilter("contract", "=", contractPk);
      DeleteServiceHelper.delete("pmbs_contractcollectitem", new QFilter[]{contractPkFilter});

      // 没有付款计划时, 生成一个默认的收款条目(按合同整单生成)
      DynamicObject contractPayItem = defaultContractPayItem(contract, billType);
      contractPayItem.set("billno", "IN_" + billType.getValue() + "#" + contract.getString("billno") + "#0");
      return SaveServiceHelper.save(new DynamicObject[]{contractPayItem});
    }

    // Each plan entry becomes a new item, and contractPayItemByPayPlan also writes the new item id
    // back into the entry in memory.
    return SaveServiceHelper.save(inContractPayPlanEntries.stream()
        .map(inContractPayPlanEntry -> contractPayItemByPayPlan(billType, contract, inContractPayPlanEntry)).toArray(DynamicObject[]::new));
  }

  private void doUpdate(DynamicObject contract, DynamicObject contractRevisionBill, PayPlanSourceEnum billType) {
    DynamicObjectCollection incomePlanEntries = contractRevisionBill.getDynamicObjectCollection("incontpayplanentry");
    Object contractPk = contract.getPkValue();

    QFilter contractIdFilter = new QFilter("contract", "=", contractPk);
    DynamicObject[] contractPayItems = QueryDataServiceUtils.loadDyn("pmbs_contractcollectitem", String.join(",", "id", "autogenerated"), new QFilter[]{contractIdFilter});
    // Candidate ids for deletion at the end. Ids leave this list when a plan entry matches them or
    // when they are kept on purpose; whatever remains is deleted.
    List<Long> dbItemIds = Arrays.stream(contractPayItems).map(it -> Long.parseLong(it.getPkValue().toString())).collect(Collectors.toList());
    // 查找自动生成的收款条目, 并区分是否是在索赔阶段生成
    DynamicObject autoGeneratedItem = null;
    for (DynamicObject contractPayItem : contractPayItems) {
      if (contractPayItem.getBoolean("autogenerated")) {
        // 是自动生成的收款条目，查询是否是在索赔阶段生成
        DynamicObject collectItem = BusinessDataServiceHelper.loadSingle(Long.parseLong(contractPayItem.getPkValue().toString()), "pmbs_contractcollectitem");
        String sourceBillType = collectItem.getString("sourcebilltype");
        long sourceBill = collectItem.getLong("sourcebill");
        if (PayPlanSourceEnum.CLAIM.getValue().equals(sourceBillType)) {
          DynamicObject claimBill = BusinessDataServiceHelper.loadSingle(sourceBill, "pmct_claimbilltpl");
          if (!claimBill.getBoolean("isneedsettle")){
            // 不需要补差时保留该收款条目, 不参与后续删除
            dbItemIds.remove(Long.parseLong(contractPayItem.getPkValue().toString()));
          } else {
            autoGeneratedItem = contractPayItem;
          }
        } else {
          // 不是在索赔阶段生成的收款条目
          autoGeneratedItem = contractPayItem;
        }
      }
    }

    if (!incomePlanEntries.isEmpty() && autoGeneratedItem != null) {
      DeleteServiceHelper.delete("pmbs_contractcollectitem", new QFilter[]{new QFilter("id", "=", autoGeneratedItem.getPkValue())});
    }

    DynamicObject[] newContractPayItems;
    if (incomePlanEntries.isEmpty()) {
      // 没有收款计划时, 删除先前已有的收款条目, 同时生成默认的收款条目
      QFilter contractPkFilter = new QFilter("contract", "=", contractPk);
      // This filter also deletes the claim-stage items spared above, so an empty plan always
      // leaves just the new default item.
      DeleteServiceHelper.delete("pmbs_contractcollectitem", new QFilter[]{contractPkFilter});

      DynamicObject contractPayItem = defaultContractPayItem(contract, billType);
      // 使用变更单编号作为收款条目的编号
      contractPayItem.set("billno", "IN_" + billType.getValue() + "#" + contractRevisionBill.getString("billno") + "#0");
      newContractPayItems = new DynamicObject[]{contractPayItem};
    } else {
      // 根据收款计划更新或新增收款条目
      newContractPayItems = incomePlanEntries.stream().map(incomePlanEntry -> {

        long contractItemId = incomePlanEntry.getLong("conincomeitemid");
        // The long argument is boxed, so List.remove(Object) removes by value, not by index; an id
        // of 0 matches nothing.
        dbItemIds.remove(contractItemId);

        DynamicObject contractIncomeItem;
        // 已关联收款条目, 则根据分录信息直接更新合同收款条目
        if (contractItemId != 0) {
          // A linked entry overwrites the existing item in place, keeping its id and its collected
          // amount.
          contractIncomeItem = BusinessDataServiceHelper.loadSingle(contractItemId, "pmbs_contractcollectitem");

          contractIncomeItem.set("customer", incomePlanEntry.get("customer"));
          contractIncomeItem.set("collecttype", incomePlanEntry.get("incometype"));
          contractIncomeItem.set("collectfeq", incomePlanEntry.get("incomemethod"));
          contractIncomeItem.set("collectway", incomePlanEntry.get("incomeway"));
          contractIncomeItem.set("collectpercent", incomePlanEntry.get("incomepercent"));
          contractIncomeItem.set("collectamount", incomePlanEntry.getBigDecimal("incomeamount"));
          contractIncomeItem.set("plancollecttime", incomePlanEntry.get("planincometime"));

          // The remaining amount is recomputed against what has already been collected; for
          // example, a new income amount of 1000 with 300 collected gives 700.
          BigDecimal unCollectedAmt = incomePlanEntry.getBigDecimal("incomeamount").subtract(contractIncomeItem.getBigDecimal("collectedcomamt"));
          contractIncomeItem.set("uncollectedamt", unCollectedAmt);

          contractIncomeItem.set("remarks", incomePlanEntry.get("incomedescription"));
          contractIncomeItem.set("sourcebill", incomePlanEntry.getPkValue());
          contractIncomeItem.set("sourcebilltype", billType.getValue());
          // The number switches to the revision bill's number with the entry's seq.
          contractIncomeItem.set("billno", "IN_" + billType.getValue() + "#" + contractRevisionBill.getString("billno") + "#" +
              incomePlanEntry.getString("seq"));
          contractIncomeItem.set("currency", contract.get("currency"));

          Date now = new Date();
          contractIncomeItem.set("modifytime", now);
          contractIncomeItem.set("modifier", RequestContext.get().getUserId());
        } else {
          // 新的收款计划
          contractIncomeItem = contractPayItemByPayPlan(billType, contract, incomePlanEntry);
        }
        return contractIncomeItem;
      }).toArray(DynamicObject[]::new);

      // The revision bill is updated only after toArray has run the mapping, so the item ids that
      // contractPayItemByPayPlan wrote into new entries are persisted.
      SaveServiceHelper.update(contractRevisionBill);
    }
    // Updated and new items are saved before the items no longer referenced are removed.
    SaveServiceHelper.save(newContractPayItems);
    // 删除不再关联的收款条目
    QFilter pksFilter = new QFilter("id", "in", dbItemIds);
    DeleteServiceHelper.delete("pmbs_contractcollectitem", new QFilter[]{pksFilter});
  }

  /**
   * 根据合同原来的付款计划生成的收款条目
   */
  private DynamicObject contractPayItemByPayPlan(PayPlanSourceEnum billType, DynamicObject contract, DynamicObject inContractPayPlanEntry) {
    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem");
    DynamicObject contractPayItem = new DynamicObject(dt);

    // The same generated id is used for both id and masterid.
    long pk = ORM.create().genLongId("pmbs_contractcollectitem");
    contractPayItem.set("id", pk);
    contractPayItem.set("masterid", pk);

    // 来源单据: 付款计划分录
    contractPayItem.set("sourcebill", inContractPayPlanEntry.getPkValue());
    contractPayItem.set("sourcebilltype", billType.getValue());
    // The default number uses the contract's bill number and the entry's seq; the REVISE branch
    // replaces it.
    contractPayItem.set("billno", "IN_" + billType.getValue() + "#" + contract.getString("billno") + "#" + inContractPayPlanEntry.getString("seq"));
    contractPayItem.set("autogenerated", false);
    contractPayItem.set("currency", contract.get("currency"));
    contractPayItem.set("contract", contract.getPkValue());
    contractPayItem.set("enable", EnableEnum.ENABLE.getValue());
    contractPayItem.set("status", kd.bos.org.model.StatusEnum.Checked.toString());

    // Revision entries use income-prefixed field names and link back through conincomeitemid. All
    // other sources read pay-prefixed fields and link back through conplanitemid.
    if (billType == PayPlanSourceEnum.REVISE) {
      // The entry's parent is reloaded by primary key as pmct_contractrevision to read its bill
      // number.
      DynamicObject contractRevision = (DynamicObject) inContractPayPlanEntry.getParent();
      Long contractRevisionId = Long.parseLong(contractRevision.getPkValue().toString());
      contractRevision = BusinessDataServiceHelper.loadSingle(contractRevisionId, "pmct_contractrevision");
      contractPayItem.set("billno", "IN_" + billType.getValue() + "#" + contractRevision.getString("billno") + "#" + inContractPayPlanEntry.getString("seq"));
      contractPayItem.set("customer", inContractPayPlanEntry.get("customer"));
      contractPayItem.set("collecttype", inContractPayPlanEntry.get("incometype"));
      contractPayItem.set("collectfeq", inContractPayPlanEntry.get("incomemethod"));
      contractPayItem.set("collectway", inContractPayPlanEntry.get("incomeway"));
      contractPayItem.set("collectpercent", inContractPayPlanEntry.get("incomepercent"));
      contractPayItem.set("collectamount", inContractPayPlanEntry.get("incomeamount"));
      // Nothing has been collected yet, so the uncollected amount starts equal to the planned
      // amount.
      contractPayItem.set("uncollectedamt", contractPayItem.get("collectamount"));
      contractPayItem.set("plancollecttime", inContractPayPlanEntry.get("planincometime"));
      contractPayItem.set("remarks", inContractPayPlanEntry.get("incomedescription"));
      contractPayItem.set("nodesetting", inContractPayPlanEntry.get("incomenodesetting"));
      contractPayItem.set("nodesettingsource", inContractPayPlanEntry.get("incomesource"));
      contractPayItem.set("ctrlstrategy", inContractPayPlanEntry.get("incomectrlstrategy"));
      // Only the in-memory entry changes here; doUpdate persists it when it later updates the
      // revision bill.
      inContractPayPlanEntry.set("conincomeitemid", pk);

    } else {
      contractPayItem.set("customer", inContractPayPlanEntry.get("customer"));
      contractPayItem.set("collecttype", inContractPayPlanEntry.get("paytype"));
      contractPayItem.set("collectfeq", inContractPayPlanEntry.get("paymethod"));
      contractPayItem.set("collectway", inContractPayPlanEntry.get("payway"));
      contractPayItem.set("collectpercent", inContractPayPlanEntry.get("paypercent"));
      contractPayItem.set("collectamount", inContractPayPlanEntry.get("payamount"));
      // As in the revision branch, the uncollected amount starts at the full planned amount.
      contractPayItem.set("uncollectedamt", contractPayItem.get("collectamount"));
      contractPayItem.set("plancollecttime", inContractPayPlanEntry.get("planpaytime"));
      contractPayItem.set("remarks", inContractPayPlanEntry.get("remarks"));
      contractPayItem.set("nodesetting", inContractPayPlanEntry.get("nodesetting"));
      contractPayItem.set("nodesettingsource", inContractPayPlanEntry.get("nodesettingsource"));
      contractPayItem.set("ctrlstrategy", inContractPayPlanEntry.get("ctrlstrategy"));

      // 回写已关联的收款条目
      inContractPayPlanEntry.set("conplanitemid", pk);
    }

    Date now = new Date();
    contractPayItem.set("createtime", now);
    contractPayItem.set("modifytime", now);
    contractPayItem.set("creator", RequestContext.get().getUserId());
    contractPayItem.set("modifier", RequestContext.get().getUserId());
    contractPayItem.set("paydirection", PayDirectionEnum.IN.getValue());
    return contractPayItem;
  }

  private DynamicObject defaultContractPayItem(DynamicObject contract, PayPlanSourceEnum billType) {
    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem");
    DynamicObject contractPayItem = new DynamicObject(dt);

    long pk = ORM.create().genLongId("pmbs_contractcollectitem");
    contractPayItem.set("id", pk);
    contractPayItem.set("masterid", pk);

    // 来源单据: 合同
    contractPayItem.set("sourcebill", contract.getPkValue());
    contractPayItem.set("sourcebilltype", billType.getValue());
    contractPayItem.set("billno", "IN_" + billType.getValue() + "#" + contract.getString("billno") + "#0");
    contractPayItem.set("autogenerated", true);
    contractPayItem.set("collectamount", contract.get("originaloftaxamount"));
    contractPayItem.set("uncollectedamt", contractPayItem.get("collectamount"));
    contractPayItem.set("currency", contract.get("currency"));
    contractPayItem.set("contract", contract.getPkValue());
    contractPayItem.set("enable", EnableEnum.ENABLE.getValue());
    contractPayItem.set("status", kd.bos.org.model.StatusEnum.Checked.toString());

    // The customer is taken from the contract's parta field.
    contractPayItem.set("customer", contract.getDynamicObject("parta"));
    contractPayItem.set("collectpercent", 100);

    Date now = new Date();
    contractPayItem.set("createtime", now);
    contractPayItem.set("modifytime", now);
    contractPayItem.set("creator", RequestContext.get().getUserId());
    contractPayItem.set("modifier", RequestContext.get().getUserId());
    contractPayItem.set("paydirection", PayDirectionEnum.IN.getValue());
    return contractPayItem;
  }

  /**
   * Returns the count reported by DeleteServiceHelper.delete for all items of the contract. On
   * failure it rolls back and rethrows, like save.
   */
  public int delete(DynamicObject contract) {
    Object contractPk = contract.getPkValue();
    logger.info("ContractCollectItemService#delete#contract#id:{}", contractPk);

    try (TXHandle h = TX.required()) {
      try {
        return DeleteServiceHelper.delete("pmbs_contractcollectitem", new QFilter[]{new QFilter("contract", "=", contractPk)});
      } catch (Exception e) {
        logger.info("删除合同收款条目失败, contract#id:{}", contractPk);
        h.markRollback();
        throw e;
      }
    }
  }
}
