/*
 * Migrates project budget data into the budget-control model, and also runs one-off upgrades of
 * cost items and project document libraries, returning result rows per bill or project for export.
 * The budget path starts in updateProBudgetData. It splits the selected projects by whether
 * control records already exist. For legacy projects it turns performance entries into execution
 * records; for other projects it reuses the stored records. It then builds annual control records
 * before total control records, because the total builders read the shared list of annual records
 * and may remove entries from it. Every builder appends to one shared result list and checks that
 * list for an existing SUCCESS row per project number, so the call order decides which success
 * message a project shows. Each public entry point that writes runs inside a new transaction that
 * is rolled back when any step throws.
 */
package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.enums.dataupgrade.UpgradeTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;

/**
 * Holds only static routines and three string constants. The working state lives in what callers
 * pass between the methods: the result list, the execution-record map keyed by project id string,
 * and the mutable list of annual control records that the total builders may shrink before it is
 * saved.
 */
public class DataUpgradeHelper {

    /**
     * Map key under which getCostItemByProbudget returns the chosen cost item; both cost-item
     * upgrade methods read the item back with this key and write it into the bill detail.
     */
    public static final String COST_ITEM = "cost_item";

    /**
     * Map key for the Boolean that tells whether more than one cost item matched the project
     * budget. Callers turn a true value into a WARNING row instead of a SUCCESS row, while still
     * writing the first item found.
     */
    public static final String ONE_TO_MANY = "one_to_many";

    public static final String EXPORT_EXCEL = "export_excel";

    /**
     * Description: 更新项目预算执行数据
     * @param projectIds 选中的项目Id
     * @return 升级结果
     */
    public static List<ExcelUtil.ExcelVo> updateProBudgetData(List<Long> projectIds) {
        // Result rows collected from both the legacy path and the restructured path. They are
        // returned only after the transaction block closes without an exception; a failure throws
        // instead of returning partial rows.
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        // A fresh transaction makes the whole budget upgrade one unit. The deletes in
        // doUpdateNewBudget and every save commit together. The catch marks the transaction for
        // rollback, so a thrown validation error from checkBudgetBill, or any later failure,
        // leaves the stored data as it was.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Copy taken before projectIds is narrowed in place. The caller's own list is
                // changed by the retainAll below and holds only the restructured projects
                // afterwards.
                List<Long> oldProjects = new ArrayList<>(projectIds);
                Set<Long> allNewProjectIds = getAllNewProjectIds();
                // Example: a selection of [1,2,3] with control records for {2,9} leaves projectIds
                // as [2] and oldProjects as [1,3]. When no project has control records yet, the
                // list is emptied and every selected project goes through doUpdateOldBudget.
                // 只保留已存在重构后预算控制记录的项目
                projectIds.retainAll(new ArrayList<>(allNewProjectIds));
                // Removing the narrowed list from the copy leaves the selected projects that
                // appear in neither control table. These are the projects treated as legacy ones.
                oldProjects.removeAll(projectIds);
                // 对未重构的项目进行预算升级
                if (!oldProjects.isEmpty()) {
                    // 若存在未审核的预算执行单据，则不允许升级
                    checkBudgetBill(oldProjects);
                    // Legacy projects get new execution records built from their performance
                    // entries. The same in-memory records feed the control-table builders before
                    // they are saved.
                    List<ExcelUtil.ExcelVo> doResultList = doUpdateOldBudget(oldProjects);
                    if (!doResultList.isEmpty()) {
                        resultList.addAll(doResultList);
                    }
                }
                // 对已重构的项目进行预算升级
                if (!projectIds.isEmpty()) {
                    // Restructured projects keep their stored execution records. Only their annual
                    // and total control records are deleted and rebuilt.
                    List<ExcelUtil.ExcelVo> doResultList = doUpdateNewBudget(projectIds);
                    if (!doResultList.isEmpty()) {
                        resultList.addAll(doResultList);
                    }
                }
            } catch (Exception ex) {
                // The rollback mark is set before rethrowing. The caller still sees the original
                // exception, and nothing written so far in this transaction is committed.
                h.markRollback();
                throw ex;
            }
        }
        return resultList;
    }

    /**
     * Description: 若存在未审核的预算执行单据，则不允许升级
     * @param projectIds 项目ID
     */
    private static void checkBudgetBill(List<Long> projectIds) {
        // Loads only the fields needed to find unaudited entries and to word the message: project,
        // bill type, bill number and status of each performance entry.
        String selectProperties = String.join(",", "project", "performentry", "billtype",
                "billno", "billstatus");
        // The filter covers the budgets of all given projects at once. An empty result means
        // nothing can block the upgrade, so the method returns without checking further.
        QFilter qFilter = new QFilter("project", "in", projectIds);
        DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget",
                selectProperties, new QFilter[] {qFilter});
        if (projectBudgets.length == 0) {
            return;
        }
        // Groups the project budgets by project id string, so one message block is built per
        // project. Budgets without a project are ignored.
        Map<String, List<DynamicObject>> projectBudgetMap = new HashMap<>();
        for (DynamicObject projectBudget : projectBudgets) {
            DynamicObject project = projectBudget.getDynamicObject("project");
            if (project != null) {
                String projectId = project.getPkValue().toString();
                List<DynamicObject> projectBudgetList = projectBudgetMap.get(projectId);
                if (projectBudgetList == null) {
                    projectBudgetList = new ArrayList<>();
                }
                projectBudgetList.add(projectBudget);
                projectBudgetMap.put(projectId, projectBudgetList);
            }
        }
        if (!projectBudgetMap.isEmpty()) {
            Set<Map.Entry<String, List<DynamicObject>>> projectBudgetSet = projectBudgetMap.entrySet();
            StringBuilder errorTip = new StringBuilder();
            for (Map.Entry<String, List<DynamicObject>> entry : projectBudgetSet) {
                List<DynamicObject> projectBudgetList = entry.getValue();
                // Gathers the non-empty performance entry collections of every budget of the
                // project. Their entries are then scanned for bills still in the UNCHECKED status.
                List<DynamicObjectCollection> performEntryList = projectBudgetList.stream()
                        .filter(o -> o.getDynamicObjectCollection("performentry").size() > 0)
                        .map(o -> o.getDynamicObjectCollection("performentry")).collect(
                                Collectors.toList());
                List<DynamicObject> uncheckPerformList = new ArrayList<>();
                // 筛选出预算执行数据中存在未审核的单据
                for (DynamicObjectCollection performEntry : performEntryList) {
                    List<DynamicObject> performList = performEntry.stream()
                            .filter(o -> StringUtils.equals(o.getString("billstatus"),
                                    StatusEnum.UNCHECKED.getValue())).collect(Collectors.toList());
                    if (performList.size() > 0) {
                        uncheckPerformList.addAll(performList);
                    }
                }
                // A project whose entries are all audited adds nothing to the message.
                if (uncheckPerformList.isEmpty()) {
                    continue;
                }
                // The project name comes from the first budget of the group; every budget in the
                // group has that project.
                DynamicObject project = projectBudgetList.get(0).getDynamicObject("project");
                // Blocks for different projects are separated by a CRLF line break. Each block is
                // the project name, then one sentence per unaudited bill with its number and bill
                // type name, then a closing refusal sentence.
                if (StringUtils.isNotEmpty(errorTip)) {
                    errorTip.append("\r\n");
                }
                errorTip.append(String.format(
                        ResManager.loadKDString("项目“%1$s”。", "DataUpgradeHelper_16",
                                "pmgt-pmbs-business"), project.getString("name")));
                for (DynamicObject uncheckPerform : uncheckPerformList) {
                    DynamicObject billType = uncheckPerform.getDynamicObject("billtype");
                    String billNo = uncheckPerform.getString("billno");
                    String tip = String.format(
                            ResManager.loadKDString("编号为“%1$s”的“%2$s”尚未审批。",
                                    "DataUpgradeHelper_14",
                                    "pmgt-pmbs-business"), billNo, billType.getLocaleString("name"));
                    errorTip.append(tip);
                }
                errorTip.append(ResManager.loadKDString("不允许升级。",
                        "DataUpgradeHelper_15", "pmgt-pmbs-business"));
            }
            // The exception is thrown only after every project has been scanned, so the message
            // lists all offending bills at once. The outer catch in updateProBudgetData then rolls
            // the transaction back.
            if (StringUtils.isNotEmpty(errorTip.toString())) {
                throw new KDBizException(errorTip.toString());
            }
        }
    }

    /**
     * Description: 更新旧的项目预算执行数据
     * @param projectIds 选中未进行过预算控制重构升级的项目Id
     */
    public static List<ExcelUtil.ExcelVo> doUpdateOldBudget(List<Long> projectIds) {
        // Bill types whose performance entries may be picked as the budget-use entry of a project
        // budget. Among them, the entry with the largest amount wins.
        List<String> useBudgetBillType = new ArrayList<>();
        useBudgetBillType.add("pmct_outfinalsettle");
        useBudgetBillType.add("pmct_paymentapply");
        useBudgetBillType.add("pmct_paymentregister");
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        // excRecords holds every new execution record so they can be saved in one call at the end.
        // budgetExcMap holds the same objects grouped by project id string for the control-table
        // builders.
        List<DynamicObject> excRecords = new ArrayList<>();
        Map<String, List<DynamicObject>> budgetExcMap = new HashMap<>();
        // 加载项目预算
        String selectProperties = String.join(",", "id", "project",
                "sourcetype", "remindrate", "remainamt", "controlrate", "controlamt",
                "currency", "occupyamt", "performamt", "performentry", "performtype",
                "billtype", "billno", "billname", "billamt", "billstatus", "billcreator",
                "billcreatedate", "billauditdate", "billid");
        // Performance entries are read from the project budgets of the legacy projects. With no
        // budgets, the method returns an empty list before any control record is built.
        QFilter qFilter = new QFilter("project", "in", projectIds);
        DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget",
                selectProperties, new QFilter[] {qFilter});
        if (projectBudgets.length == 0) {
            return resultList;
        }
        // Entity metadata for the execution record, used to create each new record object below.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_budgetexerecord");
        for (DynamicObject projectBudget : projectBudgets) {
            DynamicObject project = projectBudget.getDynamicObject("project");
            if (project != null) {
                DynamicObjectCollection performEntry = projectBudget.getDynamicObjectCollection("performentry");
                // A budget with no performance entries yields no records. If none of the project's
                // budgets has entries, the project is absent from budgetExcMap and all its control
                // amounts stay zero.
                if (performEntry.isEmpty()) {
                    continue;
                }
                // 预算占用
                DynamicObject occupyPerform = null;
                // 预算使用
                DynamicObject usePerform = null;
                // The first pass picks one use entry and one occupy entry for each budget. maxAmt
                // starts at zero and the comparison is strict, so entries with amount zero or less
                // are never picked, and on equal amounts the earlier entry is kept. Example:
                // payment apply 300, payment register 500 and then final settlement 500 pick the
                // register entry. The occupy entry is the last entry whose performtype is "1",
                // because later matches overwrite earlier ones.
                BigDecimal maxAmt = BigDecimal.ZERO;
                for (DynamicObject perform : performEntry) {
                    BigDecimal billAmt = perform.getBigDecimal("billamt");
                    DynamicObject billType = perform.getDynamicObject("billtype");
                    if (billType != null) {
                        String formId = billType.getPkValue().toString();
                        // 成本分摊单生成的预算执行记录在此排除
                        if (StringUtils.equals("pmco_procostsplit", formId)) {
                            continue;
                        }
                        if (useBudgetBillType.contains(formId)) {
                            if (billAmt.compareTo(maxAmt) > 0) {
                                maxAmt = billAmt;
                                usePerform = perform;
                            }
                        }
                    }
                    // The occupy pick is independent of bill type, so an entry from one of the use
                    // bill types can be both the occupy pick and the use pick.
                    String performType = perform.getString("performtype");
                    if (StringUtils.equals("1", performType)) {
                        occupyPerform = perform;
                    }
                }
                // Records for several budgets of the same project go into one list. The map
                // therefore ends up keyed by project, holding records from all its budgets, each
                // tagged with its own probudget.
                String projectId = project.getPkValue().toString();
                List<DynamicObject> curProExcRecords = budgetExcMap.get(projectId);
                if (curProExcRecords == null) {
                    curProExcRecords = new ArrayList<>();
                }
                // The second pass turns each entry into at most one execution record. An entry
                // that is neither the occupy pick, the use pick nor a cost split produces no
                // record.
                for (DynamicObject perform : performEntry) {
                    DynamicObject record = new DynamicObject(dt);
                    String budgetControlTarget = null;
                    if (occupyPerform != null && StringUtils.equals(perform.getPkValue().toString(),
                            occupyPerform.getPkValue().toString())) {
                        // 预算占用
                        budgetControlTarget = BudgetControlTargetEnum.BUDGETOCCUPY.getValue();
                    }

                    // This check runs after the occupy check, so an entry that matched occupy is
                    // relabelled as use. The next check turns it into occupy-and-use when both
                    // picks are the same entry. Example: occupy pick id 7 and use pick id 7 give
                    // occupy-and-use for entry 7 and no other target for the budget.
                    if (usePerform != null && StringUtils.equals(perform.getPkValue().toString(),
                            usePerform.getPkValue().toString())) {
                        // 预算使用
                        budgetControlTarget = BudgetControlTargetEnum.BUDGETUSE.getValue();
                    }
                    // 占用执行均有
                    if (occupyPerform != null && usePerform != null && StringUtils.equals(perform.getPkValue().toString(),
                            occupyPerform.getPkValue().toString()) && StringUtils.equals(occupyPerform.getPkValue().toString(),
                            usePerform.getPkValue().toString())) {
                        budgetControlTarget = BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue();
                    }
                    // The bill type is read again here because the second pass has no local from
                    // the first pass.
                    DynamicObject billType = perform.getDynamicObject("billtype");
                    // 成本分摊单同时记录预算占用与使用
                    if (budgetControlTarget == null && billType != null
                            && StringUtils.equals("pmco_procostsplit",
                            billType.getPkValue().toString())) {
                        budgetControlTarget = BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue();
                    }
                    // Entries without a target are skipped before any field is written, so no
                    // half-filled record reaches the save list.
                    if (budgetControlTarget == null) {
                        continue;
                    }
                    // 业务单据标识
                    if (billType != null) {
                        record.set("bizbillmark", billType.getPkValue().toString());
                        record.set("bizbillname", billType.getLocaleString("name"));
                    }
                    // 预算控制目标
                    record.set("optype", budgetControlTarget);
                    // Every record built here carries the EXEC_OPERATION action. The sums that
                    // select TAKE_OPERATION in the control builders therefore come out zero for
                    // legacy projects, and the split between occupy and use rests on controltype
                    // alone.
                    // 操作类型
                    record.set("opaction", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
                    // 记录项目信息
                    record.set("project", project);
                    // 记录对应的项目预算
                    record.set("probudget", projectBudget);
                    // 业务单据信息
                    record.set("billid", perform.getString("billid"));
                    record.set("billno", perform.getString("billno"));
                    record.set("billname", perform.getString("billname"));
                    // The audit date is preferred and the creation date is the fallback. With
                    // neither date, year, month, bizdate and optime stay unset. The annual
                    // builders require a year, so such records are left out of annual sums but
                    // still count in total sums.
                    Date budgetDate = perform.getDate("billauditdate");
                    if (budgetDate == null) {
                        budgetDate = perform.getDate("billcreatedate");
                    }
                    // Example: an audit date in July stores year as 1 January of the same year at
                    // midnight in the system zone, and month as "7". The annual builders compare
                    // only the year part of this value.
                    if (budgetDate != null) {
                        // 业务日期
                        int year = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        int month = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getMonthValue();
                        LocalDate yearDate = LocalDate.of(year, 1, 1);
                        ZonedDateTime zonedDateTime = yearDate.atStartOfDay(ZoneId.systemDefault());
                        // 年份
                        record.set("year", Date.from(zonedDateTime.toInstant()));
                        // 月份
                        record.set("month", String.valueOf(month));
                    }
                    // The org is copied from the source bill only when both the bill mark and the
                    // bill id are present, the bill still exists, and its entity has an org
                    // property. In every other case the record has no org.
                    String bizBillMark = record.getString("bizbillmark");
                    String billId = record.getString("billid");
                    if (StringUtils.isNotEmpty(bizBillMark) && StringUtils.isNotEmpty(billId)) {
                        // The exists check comes before loadSingle, so a source bill that has
                        // since been deleted leaves the org empty instead of stopping the upgrade.
                        if (QueryServiceHelper.exists(bizBillMark, billId)) {
                            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId,
                                    bizBillMark);
                            if (bill.getDynamicObjectType().getProperties().containsKey("org")) {
                                record.set("org", bill.getDynamicObject("org"));
                            }
                        }
                    }
                    // 币别
                    record.set("currency", projectBudget.getDynamicObject("currency"));
                    // 原币币别与币别一致
                    record.set("oricurrency", projectBudget.getDynamicObject("currency"));
                    // 金额与单据金额一致
                    record.set("amount", perform.getBigDecimal("billamt"));
                    // 原币金额与金额一致
                    record.set("oriamount", perform.getBigDecimal("billamt"));
                    // 业务日期
                    record.set("bizdate", budgetDate);
                    // 经办人
                    record.set("bizuser", perform.getDynamicObject("billcreator"));
                    // 操作时间
                    record.set("optime", budgetDate);
                    // 是否生效
                    record.set("iseffect", true);
                    // 年度预算类型
                    record.set("budgettype", projectBudget.getString("sourcetype"));
                    // Occupy-only records get the TAKEOPERATION control type; use and
                    // occupy-and-use records get EXECOPERATION. In the control builders,
                    // TAKEOPERATION sums feed the occupy columns and EXECOPERATION sums feed the
                    // usage columns, so an occupy-and-use amount is counted as usage only.
                    String controlType = StringUtils.equals(budgetControlTarget,
                            BudgetControlTargetEnum.BUDGETOCCUPY.getValue()) ?
                            BudgetControlTypeEnum.TAKEOPERATION.getValue() :
                            BudgetControlTypeEnum.EXECOPERATION.getValue();
                    // 预算控制类型
                    record.set("controltype", controlType);
                    // 添加预算执行记录
                    excRecords.add(record);
                    // curProExcRecords is the list stored under this project's key, so adding to
                    // it here keeps the map and the save list in step.
                    curProExcRecords.add(record);
                }
                // The put stores the list again for a project seen in an earlier budget; the list
                // object is the same one, so earlier records stay.
                budgetExcMap.put(projectId, curProExcRecords);
            }
        }
        // 更新预算控制信息
        doUpdateBudgetCtrlInfo(projectIds, budgetExcMap, resultList);
        // The control tables are computed from these records while they are still unsaved, so the
        // records need not be stored first. When called from updateProBudgetData, both saves fall
        // inside the same transaction.
        if (!excRecords.isEmpty()) {
            SaveServiceHelper.save(excRecords.toArray(new DynamicObject[excRecords.size()]));
        }
        return resultList;
    }

    /**
     * Description: 更新新的项目预算执行数据
     * @param projectIds 已进行过预算控制重构的项目Id
     */
    public static List<ExcelUtil.ExcelVo> doUpdateNewBudget(List<Long> projectIds) {
        // Rebuild path for projects that already have control records. Their annual and total
        // control records are deleted, and new ones are computed from the stored execution
        // records.
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        QFilter qFilter = new QFilter("yproject", "in", projectIds);
        // 删除已预升级的项目预算控制信息
        DeleteServiceHelper.delete("pmas_ybudgetctrl", new QFilter[] {qFilter});
        // Deleting first means a rerun replaces the control records instead of duplicating them.
        // Inside updateProBudgetData the deletes roll back with everything else if a later step
        // throws.
        qFilter = new QFilter("tproject", "in", projectIds);
        // 删除已预升级的项目总体预算控制信息
        DeleteServiceHelper.delete("pmas_totalbudgetctrl", new QFilter[] {qFilter});
        // 加载已重构的新的预算执行记录
        String selectProperties = String.join(",", "opaction", "project",
                "probudget", "year", "currency", "amount", "budgettype", "controltype");
        // Only effective records count. Records whose iseffect flag is false are left out of every
        // sum below.
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("iseffect", "=", true);
        // The selected fields cover every property the control builders read from a record,
        // including probudget for detail matching and year for annual filtering.
        DynamicObject[] budgetExcRecords = BusinessDataServiceHelper.load("pmas_budgetexerecord",
                selectProperties, new QFilter[] {qFilter});
        Map<String, List<DynamicObject>> budgetExcMap = new HashMap<>();
        for (DynamicObject budgetExcRecord : budgetExcRecords) {
            // Grouping by the project id string matches the key form of the legacy path, so both
            // paths feed the same builders.
            if (budgetExcRecord.getDynamicObject("project").getPkValue() != null) {
                String projectId = budgetExcRecord.getDynamicObject("project").getPkValue().toString();
                List<DynamicObject> budgetExcList = budgetExcMap.get(projectId);
                if (budgetExcList == null) {
                    budgetExcList = new ArrayList<>();
                }
                budgetExcList.add(budgetExcRecord);
                budgetExcMap.put(projectId, budgetExcList);
            }
        }
        // 更新预算控制信息
        doUpdateBudgetCtrlInfo(projectIds, budgetExcMap, resultList);
        return resultList;
    }

    /**
     * Description: 更新预算控制信息
     * @param projectIds 项目Id
     * @param budgetExcMap 根据项目分组后的预算执行记录
     */
    public static void doUpdateBudgetCtrlInfo(List<Long> projectIds, Map<String, List<DynamicObject>> budgetExcMap,
                                              List<ExcelUtil.ExcelVo> resultList) {
        // Works on a copy, so each of the three checks below starts again from the full selection
        // instead of from what the previous check left.
        List<Long> budgetProIds = new ArrayList<>(projectIds);
        QFilter qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
        // Projects with a valid income annual budget bill are removed from the copy, and each
        // project left gets an ERROR row. Example: a selection of [1,2] with an income bill for 1
        // only leaves [2], which is reported by its project number. These rows are reports only;
        // the builders below still run for the project.
        DynamicObject[] inYearBudgetBills = BusinessDataServiceHelper.load("pmas_inbudget",
                "project", new QFilter[] {qFilter});
        if (inYearBudgetBills.length > 0) {
            List<Long> inBudgetPros = Arrays.stream(inYearBudgetBills)
                    .map(o -> Long.parseLong(o.getDynamicObject("project").getPkValue().toString()))
                    .collect(Collectors.toList());
            if (!inBudgetPros.isEmpty()) {
                budgetProIds.removeAll(inBudgetPros);
            }
        }
        if (!budgetProIds.isEmpty()) {
            qFilter = new QFilter("id", "in", budgetProIds);
            // Only the project number is loaded; the row's bill type text is the display name of
            // the project entity.
            DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "number", new QFilter[] {qFilter});
            for (DynamicObject project : projects) {
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);

                vo.setMessage(String.format(ResManager.loadKDString("未找到“%1$s”项目的“项目收入预算编制”记录，年度收入预算升级失败。",
                        "DataUpgradeHelper_19",
                        "pmgt-pmbs-business"), project.getString("number")));

                resultList.add(vo);
            }
        }

        // Same check for valid expenditure annual budget bills, each with its own message.
        budgetProIds = new ArrayList<>(projectIds);
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject[] outYearBudgetBills = BusinessDataServiceHelper.load("pmas_outbudget",
                "project", new QFilter[] {qFilter});
        if (outYearBudgetBills.length > 0) {
            List<Long> outBudgetPros = Arrays.stream(outYearBudgetBills)
                    .map(o -> Long.parseLong(o.getDynamicObject("project").getPkValue().toString()))
                    .collect(Collectors.toList());
            if (!outBudgetPros.isEmpty()) {
                budgetProIds.removeAll(outBudgetPros);
            }
        }
        if (!budgetProIds.isEmpty()) {
            qFilter = new QFilter("id", "in", budgetProIds);
            DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "number", new QFilter[] {qFilter});
            for (DynamicObject project : projects) {
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);

                vo.setMessage(String.format(ResManager.loadKDString("未找到\"%1$s\"项目的“项目年度支出预算编制”记录，年度支出预算升级失败。",
                        "DataUpgradeHelper_32",
                        "pmgt-pmbs-business"), project.getString("number")));

                resultList.add(vo);
            }
        }
        // Same check for valid total budget bills.
        budgetProIds = new ArrayList<>(projectIds);
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
        DynamicObject[] totalBudgetBills = BusinessDataServiceHelper.load("pmas_totalbudget",
                "project", new QFilter[] {qFilter});
        if (totalBudgetBills.length > 0) {
            List<Long> totalBudgetPros = Arrays.stream(totalBudgetBills)
                    .map(o -> Long.parseLong(o.getDynamicObject("project").getPkValue().toString()))
                    .collect(Collectors.toList());
            if (!totalBudgetPros.isEmpty()) {
                budgetProIds.removeAll(totalBudgetPros);
            }
        }
        if (!budgetProIds.isEmpty()) {
            qFilter = new QFilter("id", "in", budgetProIds);
            DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "number", new QFilter[] {qFilter});
            for (DynamicObject project : projects) {
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);

                vo.setMessage(String.format(ResManager.loadKDString("未找到“%1$s”项目的“总体支出预算编制”记录，总体支出预算升级失败。",
                        "DataUpgradeHelper_21",
                        "pmgt-pmbs-business"), project.getString("number")));

                resultList.add(vo);
            }
        }


        // 年度预算控制表
        List<DynamicObject> yearBudgetCtrlList = doUpdateYearBudgetCtrlInfo(projectIds, budgetExcMap, resultList);
        // 总体预算控制表
        List<DynamicObject> totalBudgetCtrlList = doUpdateTotalBudgetCtrlInfo(projectIds,
                budgetExcMap, yearBudgetCtrlList, resultList);

        // Saving waits until both builders have finished. The total builders call
        // rejectYearBudgetCtrl, which removes a project's annual records from yearBudgetCtrlList
        // when its total data fail their checks, and only what is left in the list is stored.
        if (!yearBudgetCtrlList.isEmpty()) {
            SaveServiceHelper.save(yearBudgetCtrlList.toArray(new DynamicObject[yearBudgetCtrlList.size()]));
        }
        // Total control records that passed their checks are saved last. Both saves belong to the
        // caller's transaction.
        if (!totalBudgetCtrlList.isEmpty()) {
            SaveServiceHelper.save(totalBudgetCtrlList.toArray(new DynamicObject[totalBudgetCtrlList.size()]));
        }
    }

    /**
     * Description: 总体预算控制表：添加总体收入预算&支出预算数据
     */
    public static List<DynamicObject> doUpdateTotalBudgetCtrlInfo(List<Long> projectIds,
                                                                  Map<String, List<DynamicObject>> budgetExcMap,
                                                                  List<DynamicObject> yearBudgetCtrlList,
                                                                  List<ExcelUtil.ExcelVo> resultList) {
        // 加载项目立项审批
        QFilter qFilter = new QFilter("pro", "in", projectIds);
        // Project approvals are loaded once here and shared by the expenditure and income
        // builders, which take the approved total amount, the project and the currency from them.
        DynamicObject[] proApprovals = BusinessDataServiceHelper.load("pmas_pro_approval",
                String.join(",", "pro", "currencyfield", "projcetbugamt", "probudgetctrl"), new QFilter[] {qFilter});
        // 加载总体预算支出预算编制表
        String selectProperties = String.join(",", "project", "currency",
                "proapprovalamt", "totalamount", "treeentryentity", "projectbudgetitem",
                "budgetitem", "budgetamount");
        // Holds the projects that own a valid total budget bill. It decides which projects are
        // built from their total bill and which from their annual records.
        Set<Long> totalBudgetPros = new HashSet<>();
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
        DynamicObject[] totalBudgetBills = BusinessDataServiceHelper.load("pmas_totalbudget", selectProperties,
                new QFilter[] {qFilter});
        // An empty load leaves the set empty: the expenditure narrowing below then changes
        // nothing, and no income candidate is left.
        if (totalBudgetBills.length > 0) {
            totalBudgetPros = Arrays.stream(totalBudgetBills)
                    .map(o -> Long.parseLong(o.getDynamicObject("project").getPkValue().toString()))
                    .collect(Collectors.toSet());
        }
        // 数据的处理优先级：1总体-2支出-3收入
        List<DynamicObject> totalBudgetCtrlList = doUpdateTBudgetCtrlByTBudgetBill(totalBudgetBills,
                budgetExcMap, yearBudgetCtrlList, resultList);
        // 根据年度预算控制信息，更新总体预算控制表数据：支出预算
        Set<Long> yearBudgetProIds = new HashSet<>();
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "!=", BudgetSourceTypeEnum.TOTAL.getValue());
        DynamicObject[] yearBudgetBills = BusinessDataServiceHelper.load("pmas_totalbudget",
                selectProperties, new QFilter[] {qFilter});
        if (yearBudgetBills.length > 0) {
            yearBudgetProIds = Arrays.stream(yearBudgetBills)
                    .map(o -> Long.parseLong(o.getDynamicObject("project").getPkValue().toString()))
                    .collect(Collectors.toSet());
        }
        // Projects already handled from their total budget bill are dropped, so the annual-record
        // builder does not create a second expenditure total for them.
        if (!totalBudgetPros.isEmpty() && !yearBudgetProIds.isEmpty()) {
            yearBudgetProIds.removeAll(totalBudgetPros);
        }
        // 总体支出预算表
        List<DynamicObject> tBudgetCtrlList = doUpdateTBudgetCtrlByYBudgetCtrl(proApprovals,
                yearBudgetProIds, budgetExcMap, yearBudgetCtrlList, resultList);
        // Results of the three sources are appended to one list in the fixed order: total bill,
        // then expenditure from annual records, then income from annual records.
        if (!tBudgetCtrlList.isEmpty()) {
            totalBudgetCtrlList.addAll(tBudgetCtrlList);
        }
        // Projects with a valid income annual budget bill are the candidates for income totals
        // built from the annual records.
        Set<Long> inBudgetProIds = new HashSet<>();
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
        DynamicObject[] inBudgetBills = BusinessDataServiceHelper.load("pmas_inbudget", selectProperties,
                new QFilter[] {qFilter});
        if (inBudgetBills.length > 0) {
            inBudgetProIds = Arrays.stream(inBudgetBills)
                    .map(o -> Long.parseLong(o.getDynamicObject("project").getPkValue().toString()))
                    .collect(Collectors.toSet());
        }
        // Only projects built from their total budget bill are left: the others had their income
        // totals built from the annual records above.
        inBudgetProIds.retainAll(totalBudgetPros);
        // 总体收入预算表
        List<DynamicObject> totalInBudgetCtrlList = doUpdateInTBudgetCtrlByYBudgetCtrl(proApprovals,
                inBudgetProIds, budgetExcMap, yearBudgetCtrlList, resultList);
        if (!totalInBudgetCtrlList.isEmpty()) {
            totalBudgetCtrlList.addAll(totalInBudgetCtrlList);
        }
        return totalBudgetCtrlList;
    }

    /**
     * Description: 年度预算控制表：添加收入/支出预算数据
     */
    public static List<DynamicObject> doUpdateYearBudgetCtrlInfo(List<Long> projectIds,
                                                                 Map<String, List<DynamicObject>> budgetExcMap,
                                                                 List<ExcelUtil.ExcelVo> resultList) {
        // Builds one annual control record, with detail rows, for each valid non-total annual
        // budget bill of the selected projects. A record is returned only when its checks pass;
        // failures are reported in resultList and the record is dropped.
        List<DynamicObject> yearBudgetCtrlList = new ArrayList<>();
        String selectProperties = String.join(",", "project", "sourcetype", "year",
                "currency", "totalyearamt", "totalamount", "treeentryentity",
                "projectbudgetitem", "budgetamount", "budgetitem");
        QFilter qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "!=", BudgetSourceTypeEnum.TOTAL.getValue());
        DynamicObject[] yearBudgetBills = BusinessDataServiceHelper.load("pmas_budget", selectProperties,
                new QFilter[] {qFilter});
        // No annual bills means no annual records. The total builders that aggregate annual
        // records then have nothing to work with for these projects.
        if (yearBudgetBills.length == 0) {
            return yearBudgetCtrlList;
        }
        // Approvals supply the approved annual amount. A project without an approval leaves
        // yearproamt and yearprooriamt unset.
        qFilter = new QFilter("pro", "in", projectIds);
        DynamicObject[] approvals = BusinessDataServiceHelper.load("pmas_pro_approval",
                String.join(",", "proyearbudgetamt", "pro"), new QFilter[] {qFilter});
        // Metadata of the annual control entity. Its detail entry type is taken from the new
        // record's collection further down.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl");
        for (DynamicObject yearBudgetBill : yearBudgetBills) {
            // Set to false by a failed budget lookup or by the usage mismatch check. A false value
            // keeps the record out of the returned list.
            boolean allowUpdate = true;
            DynamicObject yearBudgetCtrl = new DynamicObject(dt);
            // 年度预算来源类型
            yearBudgetCtrl.set("ybudgettype", yearBudgetBill.getString("sourcetype"));
            // 项目
            DynamicObject project = yearBudgetBill.getDynamicObject("project");
            yearBudgetCtrl.set("yproject", project);
            // 年份
            yearBudgetCtrl.set("yyear", yearBudgetBill.getDate("year"));
            // 币别
            yearBudgetCtrl.set("ycurrency", yearBudgetBill.getDynamicObject("currency"));
            // When several approvals exist for the project, the first one in load order supplies
            // the amount.
            if (approvals.length > 0) {
                String projectId = project.getPkValue().toString();
                Optional<DynamicObject> approval = Arrays.stream(approvals)
                        .filter(o -> StringUtils.equals(projectId, o.getDynamicObject("pro").getPkValue().toString()))
                        .findFirst();
                if (approval.isPresent()) {
                    // 年度预算金额
                    BigDecimal totalYearAmt = approval.get().getBigDecimal("proyearbudgetamt");
                    yearBudgetCtrl.set("yearproamt", totalYearAmt);
                }
            }
            // 年度预算合计金额
            yearBudgetCtrl.set("ybudgetamt", yearBudgetBill.getBigDecimal("totalamount"));
            // 原始币别 = 币别
            yearBudgetCtrl.set("yoricurrency", yearBudgetBill.getDynamicObject("currency"));
            // 年度预算原币金额
            yearBudgetCtrl.set("yearprooriamt", yearBudgetCtrl.getBigDecimal("yearproamt"));
            // 年度预算原始金额等于币别金额
            yearBudgetCtrl.set("ybudgetoriamt", yearBudgetBill.getBigDecimal("totalamount"));
            // The source type drives the filters below. Only execution records whose budgettype
            // equals it, and whose year matches the bill's year, are summed.
            String sourceType = yearBudgetBill.getString("sourcetype");
            if (!budgetExcMap.isEmpty()) {
                List<DynamicObject> excRecords = budgetExcMap.get(yearBudgetBill.getDynamicObject("project").
                        getPkValue().toString());
                // The header sums take every matching execution record of the project and year,
                // whatever its project budget. Example: two EXECOPERATION records of 100 and 200
                // with EXEC_OPERATION action give yusageamt 300. Records of the same kind with
                // TAKE_OPERATION action go to ypreoccupyusageamt instead.
                if (excRecords != null && !excRecords.isEmpty()) {
                    Date yearDate = yearBudgetBill.getDate("year");
                    // Records without a year fail the year filter, so a bill without a year, or
                    // records without a date, add nothing to these sums.
                    if (yearDate != null) {
                        int year = yearDate.toInstant().
                                atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        BigDecimal preOccupyUsageAmt = excRecords.stream()
                                .filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                        o.getString("controltype"))).
                                filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                        o.getString("opaction"))).
                                filter(o -> StringUtils.equals(sourceType, o.getString("budgettype")))
                                .filter(o -> o.getDate("year") != null && o.getDate("year").toInstant().
                                        atZone(ZoneId.systemDefault()).toLocalDate().getYear() == year).
                                map(o -> o.getBigDecimal("amount")).
                                reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        // 预执行使用金额
                        yearBudgetCtrl.set("ypreoccupyusageamt", preOccupyUsageAmt);
                        BigDecimal usageAmt = excRecords.stream().
                                filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                        o.getString("controltype"))).
                                filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                        o.getString("opaction"))).
                                filter(o -> StringUtils.equals(sourceType, o.getString("budgettype")))
                                .filter(o -> o.getDate("year") != null && o.getDate("year").toInstant().
                                        atZone(ZoneId.systemDefault()).toLocalDate().getYear() == year).
                                map(o -> o.getBigDecimal("amount")).
                                reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        // 使用金额
                        yearBudgetCtrl.set("yusageamt", usageAmt);
                    }
                }
            }

            // Income budgets get no reminder or control rate. Other source types read the
            // project-level rates, which is why the helper receives no rate map and no project
            // budget here.
            if (!StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), sourceType)) {
                // 预算提醒比例
                Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper
                        .getProjectBudgetControlRate(null, null, true, project);
                BigDecimal remindRate = budgetParamMap.get("remindrate");
                // 预算超预警比例
                BigDecimal controlRate = budgetParamMap.get("controlrate");
                yearBudgetCtrl.set("yremindrate", remindRate);
                yearBudgetCtrl.set("ycontrolrate", controlRate);
            }
            // 已使用金额
            BigDecimal sumUseAmt = BigDecimal.ZERO;
            // 明细表赋值
            DynamicObjectCollection treeEntryEntity = yearBudgetBill.getDynamicObjectCollection("treeentryentity");
            // The rate map is loaded once per bill and reused for the rates of every detail row.
            if (!treeEntryEntity.isEmpty()) {
                Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper
                        .getControlRateMap(project.getLong("id"));
                DynamicObjectCollection budgetCtrlDetails =
                        yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                DynamicObjectType detailDt = budgetCtrlDetails.getDynamicObjectType();
                for (DynamicObject budgetEntryObj : treeEntryEntity) {
                    // Each tree entry of the bill becomes one detail row, tied to a fully loaded
                    // project budget.
                    DynamicObject projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                    // 如果源单上没有项目预算，则根据预算项和项目的预算来源编号找到唯一的项目预算
                    if (projectBudgetItem == null) {
                        // Fallback lookup by budget item, project and IN or OUT source type.
                        // Exactly one project budget must match. No match or several matches stop
                        // the loop for this bill and add the mapping-required ERROR row;
                        // allowUpdate then keeps the record out of the result.
                        DynamicObject budgetItem = budgetEntryObj.getDynamicObject("budgetitem");
                        if (budgetItem == null) {
                            allowUpdate = false;
                            // 记录需先进行预算项映射的提示信息
                            updateResultInfo(resultList, project);
                            break;
                        }
                        // Any source type other than IN is looked up as an OUT project budget.
                        String proBudgetType = StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                                sourceType) ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
                        String budgetItemId = budgetItem.getPkValue().toString();
                        qFilter = new QFilter("budgetitem", "=", Long.parseLong(budgetItemId));
                        qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
                        qFilter.and("sourcetype", "=", proBudgetType);
                        DynamicObject[] proBudgets = BusinessDataServiceHelper.load(
                                "pmas_projectbudget", "id", new QFilter[]{qFilter});
                        // Both zero and several matches count as failures, because the detail must
                        // point at one project budget.
                        if (proBudgets.length != 1) {
                            allowUpdate = false;
                            // 记录需先进行预算项映射的提示信息
                            updateResultInfo(resultList, project);
                            break;
                        }
                        projectBudgetItem = proBudgets[0];
                    }
                    // The budget is loaded in full because the lookup above loaded only its id,
                    // and the rate helper below receives this object.
                    if (projectBudgetItem != null) {
                        // 重新加载完整的项目预算
                        projectBudgetItem = BusinessDataServiceHelper.loadSingle(
                                projectBudgetItem.getPkValue(), "pmas_projectbudget");
                    }
                    DynamicObject budgetCtrlDetail = new DynamicObject(detailDt);
                    // 预算
                    budgetCtrlDetail.set("budget", projectBudgetItem);
                    // 年度预算来源类型
                    budgetCtrlDetail.set("budgettype", sourceType);
                    // 项目
                    budgetCtrlDetail.set("project", project);
                    // 项目预算项
                    budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem"));
                    // 年份
                    budgetCtrlDetail.set("year", yearBudgetBill.getDate("year"));
                    // 原始币别
                    budgetCtrlDetail.set("oricurrency", yearBudgetBill.getDynamicObject("currency"));
                    // 预算原币金额
                    budgetCtrlDetail.set("budgetoriamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    // 币别
                    budgetCtrlDetail.set("currency", yearBudgetBill.getDynamicObject("currency"));
                    // 预算金额
                    budgetCtrlDetail.set("budgetamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    // Detail usage uses the same filters as the header plus a match on the
                    // record's probudget id. Example: records of 100 for budget P1 and 200 for P2
                    // give detail usages of 100 and 200; their sum of 300 equals the header and
                    // passes the check. A record whose probudget matches no detail row counts in
                    // the header only and triggers the mismatch error.
                    if (projectBudgetItem != null) {
                        long projectBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                        if (!budgetExcMap.isEmpty()) {
                            List<DynamicObject> excRecords = budgetExcMap.get(yearBudgetBill.
                                    getDynamicObject("project").getPkValue().toString());
                            if (excRecords != null && !excRecords.isEmpty()) {
                                Date yearDate = yearBudgetBill.getDate("year");
                                if (yearDate != null) {
                                    // The year is taken from the bill again, so every detail uses
                                    // the same year as the header sums.
                                    int year = yearDate.toInstant().
                                            atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                                    BigDecimal preOccupyUsageAmt = excRecords.stream()
                                            .filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                                    o.getString("controltype"))).
                                            filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                                    o.getString("opaction"))).
                                            filter(o -> StringUtils.equals(sourceType,
                                                    o.getString("budgettype")))
                                            .filter(o -> o.getDate("year") != null && o.getDate("year").toInstant().
                                                    atZone(ZoneId.systemDefault()).toLocalDate().getYear() == year)
                                            .filter(o -> o.getDynamicObject("probudget") != null &&
                                                    Long.parseLong(o.getDynamicObject("probudget").
                                                            getPkValue().toString()) == projectBudgetItemId).
                                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    // 预执行使用金额
                                    budgetCtrlDetail.set("preoccupyusageamt", preOccupyUsageAmt);
                                    BigDecimal usageAmt = excRecords.stream().
                                            filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                                    o.getString("controltype"))).
                                            filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                                    o.getString("opaction"))).
                                            filter(o -> StringUtils.equals(sourceType,
                                                    o.getString("budgettype")))
                                            .filter(o -> o.getDate("year") != null && o.getDate("year").toInstant().
                                                    atZone(ZoneId.systemDefault()).toLocalDate().getYear() == year).
                                            filter(o -> o.getDynamicObject("probudget") != null &&
                                                    Long.parseLong(o.getDynamicObject("probudget").getPkValue().toString()) == projectBudgetItemId).
                                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    budgetCtrlDetail.set("usageamt", usageAmt);
                                    // Only detail usage is added up. Pre-usage has no matching
                                    // check in this method.
                                    sumUseAmt = sumUseAmt.add(usageAmt);
                                }
                            }
                        }
                    }
                    // Detail rates come from the rate map for this project budget; income details
                    // get none.
                    if (!StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), sourceType)) {
                        // 获取执行控制比例
                        Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper
                                .getProjectBudgetControlRate(controlRateMap, projectBudgetItem,
                                        false, project);
                        // 预算提醒比例
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        // 预算超预警比例
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);
                    }
                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }
            // The result row is prepared before the checks and is used either for the mismatch
            // error or for the success message.
            ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
            vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
            vo.setBillNo(project.getString("number"));
            BigDecimal usageAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
            // Header usage must equal the sum of detail usage; otherwise the record is dropped and
            // an ERROR row explains the difference.
            if (usageAmt.compareTo(sumUseAmt) != 0) {
                allowUpdate = false;
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.
                        loadKDString("检测到项目年度预算控制明细表使用数据与项目年度预算控制表使用数据不相符，" +
                                        "数据可能存在偏差，请排查。",
                                "DataUpgradeHelper_8",
                                "pmgt-pmbs-business"));
                resultList.add(vo);
            }
            // A SUCCESS row is added only when no SUCCESS row with this project number exists yet.
            // A project with both income and expenditure bills therefore shows the first success
            // message only, but both records are kept.
            if (allowUpdate) {
                Optional<ExcelUtil.ExcelVo> first = resultList.stream().
                        filter(o -> StringUtils.equals(o.getType(), UpgradeTypeEnum.SUCCESS.getName()))
                        .filter(o -> StringUtils.equals(o.getBillNo(), project.getString("number"))).
                        findFirst();
                if (!first.isPresent()) {
                    vo.setType(UpgradeTypeEnum.SUCCESS);
                    String messageTip = StringUtils.equals(sourceType, BudgetSourceTypeEnum.IN.getValue()) ?
                            ResManager.loadKDString("年度收入预算数据升级成功。",
                                    "DataUpgradeHelper_27",
                                    "pmgt-pmbs-business") :
                            ResManager.loadKDString("年度支出预算数据升级成功。",
                                    "DataUpgradeHelper_28",
                                    "pmgt-pmbs-business");
                    vo.setMessage(messageTip);
                    resultList.add(vo);
                }
                yearBudgetCtrlList.add(yearBudgetCtrl);
            }
        }
        return yearBudgetCtrlList;
    }

    /**
     * Appends the ERROR row stating that the project's budget items must be mapped to project
     * budgets before the upgrade can run. It uses the project's entity display name and number.
     */
    private static void updateResultInfo(List<ExcelUtil.ExcelVo> resultList,
                                         DynamicObject project) {
        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
        vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
        vo.setBillNo(project.getString("number"));
        vo.setType(UpgradeTypeEnum.ERROR);

        vo.setMessage(ResManager.
                loadKDString("项目需要先进行项目预算项关系映射，才能进行预算升级。",
                        "DataUpgradeHelper_17",
                        "pmgt-pmbs-business"));
        resultList.add(vo);
    }

    /**
     * Undoes the annual part of a project's upgrade. Each SUCCESS row with the project's number
     * becomes an ERROR row with the annual expenditure failure text, and the project's records are
     * removed from the shared annual list. It must run before that list is saved, which
     * doUpdateBudgetCtrlInfo does last.
     */
    private static void rejectYearBudgetCtrl(DynamicObject project,
                                             List<DynamicObject> yearBudgetCtrlList,
                                             List<ExcelUtil.ExcelVo> resultList) {
        if (resultList.size() > 0) {
            for (ExcelUtil.ExcelVo vo : resultList) {
                // Rows are matched by project number alone, so a total-level success row of the
                // same project is rewritten as well.
                if (StringUtils.equals(vo.getType(), UpgradeTypeEnum.SUCCESS.getName()) &&
                        StringUtils.equals(vo.getBillNo(), project.getString("number"))) {
                    vo.setType(UpgradeTypeEnum.ERROR);
                    vo.setMessage(ResManager.
                            loadKDString("年度支出预算数据升级失败。",
                                    "DataUpgradeHelper_24",
                                    "pmgt-pmbs-business"));
                }
            }
        }
        // Records without a project are kept. Only records whose yproject id equals this project
        // are removed, through the iterator, so the list can be changed while it is being walked.
        String projectId = project.getPkValue().toString();
        if (!yearBudgetCtrlList.isEmpty()) {
            Iterator<DynamicObject> iterator = yearBudgetCtrlList.iterator();
            while (iterator.hasNext()) {
                DynamicObject yearBudgetCtrl = iterator.next();
                DynamicObject budgetPro = yearBudgetCtrl.getDynamicObject("yproject");
                if (budgetPro == null || !StringUtils.equals(projectId, budgetPro.getPkValue().toString())) {
                    continue;
                }
                iterator.remove();
            }
        }
    }

    /**
     * Description: 总体预算支出预算: 根据总体预算支出预算更新
     */
    public static List<DynamicObject> doUpdateTBudgetCtrlByTBudgetBill(DynamicObject[] totalBudgetBills,
                                                                       Map<String, List<DynamicObject>> budgetExcMap,
                                                                       List<DynamicObject> yearBudgetCtrlList,
                                                                       List<ExcelUtil.ExcelVo> resultList) {
        // Builds one expenditure total control record for each valid total budget bill, with one
        // detail row per budget tree entry.
        List<DynamicObject> totalBudgetCtrlList = new ArrayList<>();
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
        for (DynamicObject totalBudgetBill : totalBudgetBills) {
            // The record is created for every bill, but it is filled and kept only when the bill
            // has a project.
            DynamicObject totalBudgetCtrl = new DynamicObject(dt);
            DynamicObject project = totalBudgetBill.getDynamicObject("project");
            if (project != null) {
                boolean allowUpdate = true;
                // 总体预算来源类型
                totalBudgetCtrl.set("tbudgettype", BudgetSourceTypeEnum.OUT.getValue());
                // 项目
                totalBudgetCtrl.set("tproject", project);
                // 币别
                totalBudgetCtrl.set("tcurrency", totalBudgetBill.getDynamicObject("currency"));
                // 项目总体预算金额
                totalBudgetCtrl.set("proappamt", totalBudgetBill.getBigDecimal("proapprovalamt"));
                // 支出总体预算金额
                totalBudgetCtrl.set("tbudgetamt", totalBudgetBill.getBigDecimal("totalamount"));
                // tsumbudamt is the sum of ybudgetamt over the project's OUT annual records built
                // earlier. Example: annual records of 400 and 600 give 1000. Annual records
                // removed before this point by rejectYearBudgetCtrl are not counted.
                BigDecimal sumBudAmt = BigDecimal.ZERO;
                if (!yearBudgetCtrlList.isEmpty()) {
                    String projectId = project.getPkValue().toString();
                    sumBudAmt = yearBudgetCtrlList.stream().
                            filter(o -> StringUtils.equals(projectId, o.getDynamicObject("yproject").
                                    getPkValue().toString())).
                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                    o.getString("ybudgettype"))).
                            map(o -> o.getBigDecimal("ybudgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
                // 年度预算金额合计
                totalBudgetCtrl.set("tsumbudamt", sumBudAmt);
                // 原始币别 = 币别
                totalBudgetCtrl.set("toricurrency", totalBudgetBill.getDynamicObject("currency"));
                // 项目总体预算原币金额
                totalBudgetCtrl.set("proapporiamt", totalBudgetBill.getBigDecimal("proapprovalamt"));
                // 支出总体预算原币金额
                totalBudgetCtrl.set("tbudgetoriamt", totalBudgetBill.getBigDecimal("totalamount"));
                // 年度预算原币金额合计
                totalBudgetCtrl.set("tsumbudoriamt", sumBudAmt);
                // 预占用金额
                BigDecimal preOccupyAmt = BigDecimal.ZERO;
                // 占用金额
                BigDecimal occupyAmt = BigDecimal.ZERO;
                // 预执行使用金额
                BigDecimal preOccupyUsageAmt = BigDecimal.ZERO;
                // 使用金额
                BigDecimal usageAmt = BigDecimal.ZERO;
                // The header amounts cover every OUT execution record of the project, whatever its
                // year. controltype chooses occupy or usage, and opaction chooses the pre-amount
                // or the actual one: TAKEOPERATION with TAKE_OPERATION is pre-occupy,
                // TAKEOPERATION with EXEC_OPERATION is occupy, EXECOPERATION with TAKE_OPERATION
                // is pre-usage, and EXECOPERATION with EXEC_OPERATION is usage.
                String projectId = project.getPkValue().toString();
                if (!budgetExcMap.isEmpty()) {
                    List<DynamicObject> budgetExcRecords = budgetExcMap.get(projectId);
                    if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                        preOccupyAmt = budgetExcRecords.stream()
                                .filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                        o.getString("controltype"))).
                                filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                        o.getString("opaction"))).
                                filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                        o.getString("budgettype"))).
                                map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        occupyAmt = budgetExcRecords.stream().
                                filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                        o.getString("controltype"))).
                                filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                        o.getString("opaction"))).
                                filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                        o.getString("budgettype"))).
                                map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        preOccupyUsageAmt = budgetExcRecords.stream()
                                .filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                        o.getString("controltype"))).
                                filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                        o.getString("opaction"))).
                                filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                        o.getString("budgettype"))).
                                map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        usageAmt = budgetExcRecords.stream()
                                .filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                        o.getString("controltype"))).
                                filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                        o.getString("opaction"))).
                                filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                        o.getString("budgettype"))).
                                map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    }
                }
                // 支出预算预占用金额
                totalBudgetCtrl.set("tpreoccupyamt", preOccupyAmt);
                // 支出预算占用金额
                totalBudgetCtrl.set("toccupyamt", occupyAmt);
                // 预执行使用金额
                totalBudgetCtrl.set("tpreoccupyusageamt", preOccupyUsageAmt);
                // 支出预算使用金额
                totalBudgetCtrl.set("tusageamt", usageAmt);
                // 获取项目预算控制类型
                ProBudgetControlHelper.getProjectBudgetControlType(project);
                // 预算提醒比例
                Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper
                        .getProjectBudgetControlRate(null, null, true, project);
                // The rates are written only when the helper returns a non-empty map; otherwise
                // the header rates stay unset.
                if (!budgetParamMap.isEmpty()) {
                    // 总体预算提醒比例
                    BigDecimal totalRemindRate = budgetParamMap.get("remindrate");
                    // 总体预算超预警比例
                    BigDecimal totalControlRate = budgetParamMap.get("controlrate");
                    totalBudgetCtrl.set("tremindrate", totalRemindRate);
                    totalBudgetCtrl.set("tcontrolrate", totalControlRate);
                }
                // Running totals of detail occupy and usage, compared with the header amounts
                // after the loop.
                BigDecimal sumOccupyAmt = BigDecimal.ZERO;
                BigDecimal sumUseAmt = BigDecimal.ZERO;
                // 明细表赋值
                DynamicObjectCollection treeEntryEntity = totalBudgetBill.
                        getDynamicObjectCollection("treeentryentity");
                // A bill with no tree entries skips the whole block below, including the checks
                // and the final add, so it produces neither a control record nor a result row.
                if (!treeEntryEntity.isEmpty()) {
                    Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper
                            .getControlRateMap(project.getLong("id"));
                    DynamicObjectCollection budgetCtrlDetails =
                            totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                    DynamicObjectType entryDt = budgetCtrlDetails.getDynamicObjectType();
                    for (DynamicObject budgetEntryObj : treeEntryEntity) {
                        DynamicObject projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                        // 如果源单上没有项目预算，则根据预算项和项目的预算来源编号找到唯一的项目预算
                        if (projectBudgetItem == null) {
                            // Same unique-budget lookup as in the annual builder, always with the
                            // OUT source type. On failure the project's annual records are
                            // rejected too, so a project never keeps annual records without its
                            // total.
                            DynamicObject budgetItem = budgetEntryObj.getDynamicObject("budgetitem");
                            if (budgetItem == null) {
                                allowUpdate = false;
                                // 记录需先进行预算项映射的提示信息
                                updateResultInfo(resultList, project);
                                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
                                break;
                            }
                            String budgetItemId = budgetItem.getPkValue().toString();
                            QFilter qFilter = new QFilter("budgetitem", "=", Long.parseLong(budgetItemId));
                            qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
                            qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                            DynamicObject[] proBudgets = BusinessDataServiceHelper.load(
                                    "pmas_projectbudget", "id", new QFilter[]{qFilter});
                            // Zero or several matching project budgets both stop the loop. The
                            // record is then dropped through allowUpdate, although the checks
                            // after the loop still run.
                            if (proBudgets.length != 1) {
                                allowUpdate = false;
                                // 记录需先进行预算项映射的提示信息
                                updateResultInfo(resultList, project);
                                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
                                break;
                            }
                            projectBudgetItem = proBudgets[0];
                        }
                        if (projectBudgetItem != null) {
                            // 重新加载完整的项目预算
                            projectBudgetItem = BusinessDataServiceHelper.loadSingle(
                                    projectBudgetItem.getPkValue(), "pmas_projectbudget");
                        }
                        // Each detail row is a new object of the entry type of the record's
                        // tbudgetctrldetail collection.
                        DynamicObject budgetCtrlDetail = new DynamicObject(entryDt);
                        budgetCtrlDetail.set("budget", projectBudgetItem);
                        budgetCtrlDetail.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                        // 项目
                        budgetCtrlDetail.set("project", project);
                        // 项目预算项
                        budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem"));
                        // 原始币别 = 币别
                        budgetCtrlDetail.set("oricurrency", totalBudgetBill.getDynamicObject("currency"));
                        // 支出预算原币金额
                        budgetCtrlDetail.set("budgetoriamt",
                                budgetEntryObj.getBigDecimal("budgetamount"));
                        // 币别
                        budgetCtrlDetail.set("currency",
                                totalBudgetBill.getDynamicObject("currency"));
                        // 支出预算金额
                        budgetCtrlDetail.set("budgetamt", budgetEntryObj.getBigDecimal("budgetamount"));
                        // The detail amounts stay zero when the entry has no project budget that
                        // can be resolved.
                        BigDecimal detailPreOccupyAmt = BigDecimal.ZERO;
                        BigDecimal detailOccupyAmt = BigDecimal.ZERO;
                        BigDecimal detailPreUsageAmt = BigDecimal.ZERO;
                        BigDecimal detailUsageAmt = BigDecimal.ZERO;
                        if (projectBudgetItem != null) {
                            String projectBudgetItemId = projectBudgetItem.getPkValue().toString();
                            // 项目预算合计-根据项目预算
                            sumBudAmt = BigDecimal.ZERO;
                            // A detail's sumbudamt is the total budgetamt of the annual detail
                            // rows that point at the same project budget, across every annual
                            // record in the list. Example: P1 budgeted 300 in one year and 200 in
                            // another gives 500. The header sum was already written, so the shared
                            // variable can be reused here.
                            if (!yearBudgetCtrlList.isEmpty()) {
                                for (DynamicObject yearBudgetCtrl : yearBudgetCtrlList) {
                                    DynamicObjectCollection details = yearBudgetCtrl.
                                            getDynamicObjectCollection("ybudgetctrldetail");
                                    if (details.isEmpty()) {
                                        continue;
                                    }
                                    BigDecimal proBudgetAmt = details.stream()
                                            .filter(o -> o.getDynamicObject("budget") != null)
                                            .filter(o -> o.getDynamicObject("budget").getPkValue() != null).
                                            filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("budget").getPkValue().toString())).
                                            map(o -> o.getBigDecimal("budgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    sumBudAmt = sumBudAmt.add(proBudgetAmt);
                                }
                            }
                            // 项目预算金额合计
                            budgetCtrlDetail.set("sumbudamt", sumBudAmt);
                            // 支出项目预算原币金额合计
                            budgetCtrlDetail.set("sumbudoriamt", sumBudAmt);
                            // 预占用、占用、预执行使用、使用金额
                            if (!budgetExcMap.isEmpty()) {
                                List<DynamicObject> budgetExcRecords = budgetExcMap.get(projectId);
                                if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                                    // The same four splits as the header, narrowed to records
                                    // whose probudget id equals this detail's project budget.
                                    detailPreOccupyAmt = budgetExcRecords.stream()
                                            .filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                                    o.getString("controltype"))).
                                            filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                                    o.getString("opaction"))).
                                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                                    o.getString("budgettype"))).
                                            filter(o -> o.getDynamicObject("probudget") != null).
                                            filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                            filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    detailOccupyAmt = budgetExcRecords.stream().
                                            filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                                    o.getString("controltype"))).
                                            filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                                    o.getString("opaction"))).
                                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                                    o.getString("budgettype"))).
                                            filter(o -> o.getDynamicObject("probudget") != null).
                                            filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                            filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    detailPreUsageAmt = budgetExcRecords.stream()
                                            .filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                                    o.getString("controltype"))).
                                            filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                                    o.getString("opaction"))).
                                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                                    o.getString("budgettype"))).
                                            filter(o -> o.getDynamicObject("probudget") != null).
                                            filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                            filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    detailUsageAmt = budgetExcRecords.stream().
                                            filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                                    o.getString("controltype"))).
                                            filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                                    o.getString("opaction"))).
                                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                                    o.getString("budgettype"))).
                                            filter(o -> o.getDynamicObject("probudget") != null).
                                            filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                            filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                }
                            }
                        }
                        // 预占用金额
                        budgetCtrlDetail.set("preoccupyamt", detailPreOccupyAmt);
                        budgetCtrlDetail.set("occupyamt", detailOccupyAmt);
                        budgetCtrlDetail.set("preoccupyusageamt", detailPreUsageAmt);
                        budgetCtrlDetail.set("usageamt", detailUsageAmt);
                        // Only occupy and usage are added up, because those are the two amounts
                        // the checks compare.
                        sumOccupyAmt = sumOccupyAmt.add(detailOccupyAmt);
                        sumUseAmt = sumUseAmt.add(detailUsageAmt);
                        // budgetParamMap is reassigned here with per-budget rates. The header
                        // rates were written earlier, so they are not affected.
                        budgetParamMap = ProBudgetControlHelper
                                .getProjectBudgetControlRate(controlRateMap, projectBudgetItem,
                                        false, project);
                        // 总体预算提醒比例
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        // 总体预算超预警比例
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);
                        budgetCtrlDetails.add(budgetCtrlDetail);
                    }
                    // Header occupy must equal the sum of detail occupy. An OUT record for a
                    // project budget that is not in the tree counts in the header only and fails
                    // this check. Each failure adds its own ERROR row and rejects the project's
                    // annual records.
                    if (occupyAmt.compareTo(sumOccupyAmt) != 0) {
                        allowUpdate = false;
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(project.getString("number"));
                        vo.setType(UpgradeTypeEnum.ERROR);
                        vo.setMessage(ResManager.
                                loadKDString("检测到项目总体预算控制明细表占用数据与项目总体预算控制表占用数据不相符，" +
                                                "数据可能存在偏差，请排查。",
                                        "DataUpgradeHelper_10",
                                        "pmgt-pmbs-business"));
                        resultList.add(vo);
                        rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
                    }
                    // The same check for usage. With both mismatches a project gets two ERROR
                    // rows.
                    if (usageAmt.compareTo(sumUseAmt) != 0) {
                        allowUpdate = false;
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(project.getString("number"));
                        vo.setType(UpgradeTypeEnum.ERROR);
                        vo.setMessage(ResManager.
                                loadKDString("检测到项目总体预算控制明细表使用数据与项目总体预算控制表使用数据不相符，" +
                                                "数据可能存在偏差，请排查。",
                                        "DataUpgradeHelper_11",
                                        "pmgt-pmbs-business"));
                        resultList.add(vo);
                        rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
                    }
                    // The success message is added once per project number, and only then is the
                    // total record kept.
                    if (allowUpdate) {
                        Optional<ExcelUtil.ExcelVo> first = resultList.stream().
                                filter(o ->
                                        StringUtils.equals(o.getType(), UpgradeTypeEnum.SUCCESS.getName())).
                                filter(o -> StringUtils.equals(o.getBillNo(), project.getString("number"))).findFirst();
                        if (!first.isPresent()) {
                            ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                            vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                            vo.setBillNo(project.getString("number"));
                            vo.setType(UpgradeTypeEnum.SUCCESS);
                            vo.setMessage(ResManager.
                                    loadKDString("总体支出预算数据升级成功。",
                                            "DataUpgradeHelper_25",
                                            "pmgt-pmbs-business"));
                            resultList.add(vo);
                        }
                        totalBudgetCtrlList.add(totalBudgetCtrl);
                    }
                }
            }
        }
        return totalBudgetCtrlList;
    }

    /**
     * Description: 总体预算: 根据年度预算更新支出及收入数据
     */
    public static List<DynamicObject> doUpdateTBudgetCtrlByYBudgetCtrl(DynamicObject[] proApprovals,
                                                                       Set<Long> yearBudgetProIds,
                                                                       Map<String, List<DynamicObject>> budgetExcMap,
                                                                       List<DynamicObject> yearBudgetCtrlList,
                                                                       List<ExcelUtil.ExcelVo> resultList) {
        // Builds total control records from the annual records for the given projects: expenditure
        // totals first, then income totals, joined into one list.
        List<DynamicObject> totalBudgetCtrlList = new ArrayList<>();
        // With no annual records left there is nothing to aggregate, so neither builder runs.
        if (yearBudgetCtrlList.isEmpty()) {
            return totalBudgetCtrlList;
        }
        List<DynamicObject> outTBudgetCtrlList = doUpdateOutTBudgetCtrlByYBudgetCtrl(proApprovals,
                yearBudgetProIds, budgetExcMap, yearBudgetCtrlList, resultList);
        if (!outTBudgetCtrlList.isEmpty()) {
            totalBudgetCtrlList.addAll(outTBudgetCtrlList);
        }
        List<DynamicObject> inTBudgetCtrlList = doUpdateInTBudgetCtrlByYBudgetCtrl(proApprovals,
                yearBudgetProIds, budgetExcMap, yearBudgetCtrlList, resultList);
        if (!inTBudgetCtrlList.isEmpty()) {
            totalBudgetCtrlList.addAll(inTBudgetCtrlList);
        }
        return totalBudgetCtrlList;
    }

    /**
     * Description: 总体预算支出预算: 根据年度预算
     */
    public static List<DynamicObject> doUpdateOutTBudgetCtrlByYBudgetCtrl(DynamicObject[] proApprovals,
                                                                   Set<Long> yearBudgetProIds,
                                                                   Map<String, List<DynamicObject>> budgetExcMap,
                                                                   List<DynamicObject> yearBudgetCtrlList,
                                                                   List<ExcelUtil.ExcelVo> resultList) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
        List<DynamicObject> totalBudgetCtrlList = new ArrayList<>();
        // One expenditure total per project, built only when the project still has at least one
        // OUT annual record in the shared list.
        for (Long yearBudgetProId : yearBudgetProIds) {
            List<DynamicObject> curProOutYBudgetCtrlList = yearBudgetCtrlList.stream()
                    .filter(o -> o.getDynamicObject("yproject").getPkValue() != null).
                    filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("ybudgettype"))).
                    filter(o -> yearBudgetProId.longValue() ==
                            Long.parseLong(o.getDynamicObject("yproject").getPkValue().toString())).
                    collect(Collectors.toList());
            if (curProOutYBudgetCtrlList.isEmpty()) {
                continue;
            }
            boolean allowUpdate = true;
            // The project and currency are first taken from the first annual record. They are then
            // replaced from the project's approval when one exists, together with the approved
            // total amount.
            DynamicObject totalBudgetCtrl = new DynamicObject(dt);
            // 总体预算来源类型
            totalBudgetCtrl.set("tbudgettype", BudgetSourceTypeEnum.OUT.getValue());
            // 项目
            totalBudgetCtrl.set("tproject", curProOutYBudgetCtrlList.get(0).getDynamicObject("yproject"));
            // 币别
            totalBudgetCtrl.set("tcurrency", curProOutYBudgetCtrlList.get(0).getDynamicObject("ycurrency"));
            // The first approval whose pro id equals the project id is used; without one,
            // proappamt and proapporiamt stay unset.
            if (proApprovals.length > 0) {
                Optional<DynamicObject> first = Arrays.stream(proApprovals)
                        .filter(o -> yearBudgetProId.longValue() ==
                                Long.parseLong(o.getDynamicObject("pro").getPkValue().toString()))
                        .findFirst();
                if (first.isPresent()) {
                    // 项目总体预算金额
                    totalBudgetCtrl.set("proappamt", first.get().getBigDecimal("projcetbugamt"));
                    // 项目
                    totalBudgetCtrl.set("tproject", first.get().getDynamicObject("pro"));
                    // 币别
                    totalBudgetCtrl.set("tcurrency", first.get().getDynamicObject("currencyfield"));
                }
            }

            // 支出总体预算金额
            BigDecimal sumBudgetAmt = curProOutYBudgetCtrlList.stream()
                    .map(o -> o.getBigDecimal("ybudgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // 年度预算金额合计
            totalBudgetCtrl.set("tsumbudamt", sumBudgetAmt);
            // 支出总体预算金额
            totalBudgetCtrl.set("tbudgetamt", sumBudgetAmt);
            // 原始币别 = 币别
            totalBudgetCtrl.set("toricurrency", totalBudgetCtrl.getDynamicObject("tcurrency"));
            // 项目总体预算原币金额
            totalBudgetCtrl.set("proapporiamt", totalBudgetCtrl.getBigDecimal("proappamt"));
            // 支出总体预算原币金额
            totalBudgetCtrl.set("tbudgetoriamt", sumBudgetAmt);
            // 年度预算原币金额合计
            totalBudgetCtrl.set("tsumbudoriamt", sumBudgetAmt);
            // 预占用金额
            BigDecimal preOccupyAmt = BigDecimal.ZERO;
            // 占用金额
            BigDecimal occupyAmt = BigDecimal.ZERO;
            // 预执行使用金额
            BigDecimal preOccupyUsageAmt = BigDecimal.ZERO;
            // 使用金额
            BigDecimal usageAmt = BigDecimal.ZERO;
            // The records are looked up with String.valueOf of the id, which matches the project
            // id strings used as keys when the map was filled. The four sums follow the same
            // splits as in the total-bill builder.
            if (!budgetExcMap.isEmpty()) {
                List<DynamicObject> budgetExcRecords = budgetExcMap.get(String.valueOf(yearBudgetProId));
                if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                    preOccupyAmt = budgetExcRecords.stream()
                            .filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                    o.getString("controltype"))).
                            filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                    o.getString("opaction"))).
                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                    o.getString("budgettype"))).
                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    occupyAmt = budgetExcRecords.stream().
                            filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                    o.getString("controltype"))).
                            filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                    o.getString("opaction"))).
                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                    o.getString("budgettype"))).
                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    preOccupyUsageAmt = budgetExcRecords.stream()
                            .filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                    o.getString("controltype"))).
                            filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                    o.getString("opaction"))).
                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                    o.getString("budgettype"))).
                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    usageAmt = budgetExcRecords.stream()
                            .filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                    o.getString("controltype"))).
                            filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                    o.getString("opaction"))).
                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                    o.getString("budgettype"))).
                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
            }
            // 支出总体预算预占用金额
            totalBudgetCtrl.set("tpreoccupyamt", preOccupyAmt);
            // 支出总体预算占用金额
            totalBudgetCtrl.set("toccupyamt", occupyAmt);
            // 预执行使用金额
            totalBudgetCtrl.set("tpreoccupyusageamt", preOccupyUsageAmt);
            // 支出总体预算使用金额
            totalBudgetCtrl.set("tusageamt", usageAmt);
            totalBudgetCtrl.getDynamicObject("tcurrency");
            // 预算提醒比例
            Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper
                    .getProjectBudgetControlRate(null, null, true, totalBudgetCtrl.getDynamicObject("tproject"));
            // The rates are read for the record's project, which is the approval's pro when an
            // approval was found.
            if (!budgetParamMap.isEmpty()) {
                // 总体预算提醒比例
                BigDecimal totalRemindRate = budgetParamMap.get("remindrate");
                // 总体预算超预警比例
                BigDecimal totalControlRate = budgetParamMap.get("controlrate");
                totalBudgetCtrl.set("tremindrate", totalRemindRate);
                totalBudgetCtrl.set("tcontrolrate", totalControlRate);
            }
            // 将数据根据预算项分组
            Map<String, List<DynamicObject>> yBudgetDetailMap = new HashMap<>();
            // Groups the annual detail rows of all the project's OUT annual records by project
            // budget id, so each project budget gets one total detail covering all its years.
            // Example: P1 with 300 in one year and 200 in another becomes one detail whose
            // budgetamt and sumbudamt are both 500. Details without a budget are skipped and never
            // reach the total.
            for (DynamicObject curProOutYBudgetCtrl : curProOutYBudgetCtrlList) {
                DynamicObjectCollection details = curProOutYBudgetCtrl.
                        getDynamicObjectCollection("ybudgetctrldetail");
                if (details.isEmpty()) {
                    continue;
                }
                for (DynamicObject detail : details) {
                    DynamicObject budget = detail.getDynamicObject("budget");
                    if (budget == null) {
                        continue;
                    }
                    String budgetId = budget.getPkValue().toString();
                    List<DynamicObject> yBudgetDetailList = yBudgetDetailMap.get(budgetId);
                    if (yBudgetDetailList == null) {
                        yBudgetDetailList = new ArrayList<>();
                    }
                    yBudgetDetailList.add(detail);
                    yBudgetDetailMap.put(budgetId, yBudgetDetailList);
                }
            }
            BigDecimal sumOccupyAmt = BigDecimal.ZERO;
            BigDecimal sumUseAmt = BigDecimal.ZERO;
            // The project is read back from the record, so after the approval override it is the
            // approval's pro.
            DynamicObject project = totalBudgetCtrl.getDynamicObject("tproject");
            Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper
                    .getControlRateMap(project.getLong("id"));
            if (!yBudgetDetailMap.isEmpty()) {
                DynamicObjectCollection budgetCtrlDetails = totalBudgetCtrl.
                        getDynamicObjectCollection("tbudgetctrldetail");
                DynamicObjectType entryDt = budgetCtrlDetails.getDynamicObjectType();
                Set<Map.Entry<String, List<DynamicObject>>> entries = yBudgetDetailMap.entrySet();
                for (Map.Entry<String, List<DynamicObject>> yBudgetDetail : entries) {
                    List<DynamicObject> yBudgetDetailList = yBudgetDetail.getValue();
                    if (yBudgetDetailList.isEmpty()) {
                        continue;
                    }
                    // The first row of the group supplies the budget and budget item; all rows in
                    // a group share the same budget id.
                    DynamicObject budgetCtrlDetail = new DynamicObject(entryDt);
                    budgetCtrlDetail.set("budget", yBudgetDetailList.get(0).getDynamicObject("budget"));
                    budgetCtrlDetail.set("budgetitem", yBudgetDetailList.get(0).getDynamicObject("budgetitem"));
                    budgetCtrlDetail.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                    // 项目
                    budgetCtrlDetail.set("project", totalBudgetCtrl.getDynamicObject("tproject"));
                    // 币别
                    budgetCtrlDetail.set("currency", totalBudgetCtrl.getDynamicObject("tcurrency"));
                    // 原始币别 = 币别
                    budgetCtrlDetail.set("oricurrency", totalBudgetCtrl.getDynamicObject("toricurrency"));
                    // 支出预算金额合计：项目预算金额
                    sumBudgetAmt = yBudgetDetailList.stream().map(o -> o.getBigDecimal("budgetamt")).
                            reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // 项目预算金额合计
                    budgetCtrlDetail.set("sumbudamt", sumBudgetAmt);
                    // 支出项目预算原币金额合计
                    budgetCtrlDetail.set("sumbudoriamt", sumBudgetAmt);
                    // 支出预算金额合计
                    budgetCtrlDetail.set("budgetamt", sumBudgetAmt);
                    // 支出预算原币金额合计
                    budgetCtrlDetail.set("budgetoriamt", sumBudgetAmt);
                    BigDecimal detailPreOccupyAmt = BigDecimal.ZERO;
                    BigDecimal detailOccupyAmt = BigDecimal.ZERO;
                    BigDecimal detailPreUsageAmt = BigDecimal.ZERO;
                    BigDecimal detailUsageAmt = BigDecimal.ZERO;
                    // This id filters the execution records exactly as in the total-bill builder,
                    // one group at a time.
                    String projectBudgetItemId = budgetCtrlDetail.getDynamicObject("budget").getPkValue().toString();
                    if (!budgetExcMap.isEmpty()) {
                        List<DynamicObject> budgetExcRecords = budgetExcMap.get(String.valueOf(yearBudgetProId));
                        if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                            detailPreOccupyAmt = budgetExcRecords.stream()
                                    .filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                            o.getString("controltype"))).
                                    filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                            o.getString("opaction"))).
                                    filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                            o.getString("budgettype"))).
                                    filter(o -> o.getDynamicObject("probudget") != null).
                                    filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                    filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                    map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            detailOccupyAmt = budgetExcRecords.stream().
                                    filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                            o.getString("controltype"))).
                                    filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                            o.getString("opaction"))).
                                    filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                            o.getString("budgettype"))).
                                    filter(o -> o.getDynamicObject("probudget") != null).
                                    filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                    filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                    map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            detailPreUsageAmt = budgetExcRecords.stream()
                                    .filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                            o.getString("controltype"))).
                                    filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                            o.getString("opaction"))).
                                    filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                            o.getString("budgettype"))).
                                    filter(o -> o.getDynamicObject("probudget") != null).
                                    filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                    filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                    map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            detailUsageAmt = budgetExcRecords.stream().
                                    filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                            o.getString("controltype"))).
                                    filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                            o.getString("opaction"))).
                                    filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(),
                                            o.getString("budgettype"))).
                                    filter(o -> o.getDynamicObject("probudget") != null).
                                    filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                    filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                    map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        }
                    }
                    // 预占用金额
                    budgetCtrlDetail.set("preoccupyamt", detailPreOccupyAmt);
                    budgetCtrlDetail.set("occupyamt", detailOccupyAmt);
                    budgetCtrlDetail.set("preoccupyusageamt", detailPreUsageAmt);
                    budgetCtrlDetail.set("usageamt", detailUsageAmt);
                    // The detail totals are compared with the header amounts after the loop. A
                    // record whose project budget has no annual detail counts in the header only.
                    sumOccupyAmt = sumOccupyAmt.add(detailOccupyAmt);
                    sumUseAmt = sumUseAmt.add(detailUsageAmt);
                    // Rates are looked up for the budget object taken from the annual detail,
                    // using the project's rate map.
                    DynamicObject projectBudgetItem = budgetCtrlDetail.getDynamicObject("budget");
                    budgetParamMap = ProBudgetControlHelper
                            .getProjectBudgetControlRate(controlRateMap, projectBudgetItem,
                                    false, project);
                    // 总体预算提醒比例
                    BigDecimal remindRate = budgetParamMap.get("remindrate");
                    budgetCtrlDetail.set("remindrate", remindRate);
                    // 总体预算超预警比例
                    BigDecimal controlRate = budgetParamMap.get("controlrate");
                    budgetCtrlDetail.set("controlrate", controlRate);
                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }
            // Header occupy must equal the summed detail occupy. On a mismatch an ERROR row is
            // added and the project's annual records are rejected.
            if (occupyAmt.compareTo(sumOccupyAmt) != 0) {
                allowUpdate = false;
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.
                        loadKDString("检测到项目总体预算控制明细表占用数据与项目总体预算控制表占用数据不相符，" +
                                        "数据可能存在偏差，请排查。",
                                "DataUpgradeHelper_10",
                                "pmgt-pmbs-business"));
                resultList.add(vo);
                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
            }
            // Header usage must equal the summed detail usage. A mismatch adds an ERROR row,
            // keeps this total record out of the result and rejects the project's annual records.
            if (usageAmt.compareTo(sumUseAmt) != 0) {
                allowUpdate = false;
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.
                        loadKDString("检测到项目总体预算控制明细表使用数据与项目总体预算控制表使用数据不相符，" +
                                        "数据可能存在偏差，请排查。",
                                "DataUpgradeHelper_11",
                                "pmgt-pmbs-business"));
                resultList.add(vo);
                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
            }
            // The success row is written once per project number. The record is kept only when
            // both checks passed.
            if (allowUpdate) {
                Optional<ExcelUtil.ExcelVo> first = resultList.stream().
                        filter(o ->
                                StringUtils.equals(o.getType(), UpgradeTypeEnum.SUCCESS.getName())).
                        filter(o -> StringUtils.equals(o.getBillNo(), project.getString("number"))).findFirst();
                if (!first.isPresent()) {
                    ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                    vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                    vo.setBillNo(project.getString("number"));
                    vo.setType(UpgradeTypeEnum.SUCCESS);
                    vo.setMessage(ResManager.
                            loadKDString("总体支出预算数据升级成功。",
                                    "DataUpgradeHelper_25",
                                    "pmgt-pmbs-business"));
                    resultList.add(vo);
                }
                totalBudgetCtrlList.add(totalBudgetCtrl);
            }
        }
        return totalBudgetCtrlList;
    }

    /**
     * Description: 总体预算收入预算: 根据年度预算
     */
    public static List<DynamicObject> doUpdateInTBudgetCtrlByYBudgetCtrl(DynamicObject[] proApprovals,
                                                                  Set<Long> yearBudgetProIds,
                                                                  Map<String, List<DynamicObject>> budgetExcMap,
                                                                  List<DynamicObject> yearBudgetCtrlList,
                                                                  List<ExcelUtil.ExcelVo> resultList) {
        // Income counterpart of the expenditure builder. It works over the IN annual records of
        // the given projects and produces totals with the IN source type.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
        List<DynamicObject> totalBudgetCtrlList = new ArrayList<>();
        for (Long yearBudgetProId : yearBudgetProIds) {
            List<DynamicObject> curProInYBudgetCtrlList = yearBudgetCtrlList.stream()
                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                            o.getString("ybudgettype"))).
                    filter(o -> o.getDynamicObject("yproject").getPkValue() != null).
                    filter(o -> yearBudgetProId.longValue() ==
                            Long.parseLong(o.getDynamicObject("yproject").getPkValue().toString())).
                    collect(Collectors.toList());
            // A project with no IN annual record left in the list is skipped without a result row.
            if (curProInYBudgetCtrlList.isEmpty()) {
                continue;
            }
            boolean allowUpdate = true;
            DynamicObject totalBudgetCtrl = new DynamicObject(dt);
            // 总体预算来源类型
            totalBudgetCtrl.set("tbudgettype", BudgetSourceTypeEnum.IN.getValue());
            // 项目
            totalBudgetCtrl.set("tproject", curProInYBudgetCtrlList.get(0).getDynamicObject("yproject"));
            // 币别
            totalBudgetCtrl.set("tcurrency", curProInYBudgetCtrlList.get(0).getDynamicObject("ycurrency"));
            // The approval found here is kept, so its project and currency can replace the values
            // from the annual record further down.
            DynamicObject proApproval = null;
            if (proApprovals.length > 0) {
                Optional<DynamicObject> first = Arrays.stream(proApprovals)
                        .filter(o -> yearBudgetProId.longValue() ==
                                Long.parseLong(o.getDynamicObject("pro").getPkValue().toString()))
                        .findFirst();
                if (first.isPresent()) {
                    proApproval = first.get();
                    // 项目总体预算金额
                    totalBudgetCtrl.set("proappamt", proApproval.getBigDecimal("projcetbugamt"));
                }
            }
            // 收入总体预算金额
            BigDecimal sumBudgetAmt = curProInYBudgetCtrlList.stream()
                    .map(o -> o.getBigDecimal("ybudgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // 年度预算金额合计
            totalBudgetCtrl.set("tsumbudamt", sumBudgetAmt);
            // 收入总体预算金额
            totalBudgetCtrl.set("tbudgetamt", sumBudgetAmt);

            // 项目
            if (proApproval != null) {
                totalBudgetCtrl.set("tproject", proApproval.getDynamicObject("pro"));
                // 币别
                totalBudgetCtrl.set("tcurrency", proApproval.getDynamicObject("currencyfield"));
            }
            // 原始币别 = 币别
            totalBudgetCtrl.set("toricurrency", totalBudgetCtrl.getDynamicObject("tcurrency"));
            // 项目总体预算原币金额
            totalBudgetCtrl.set("proapporiamt", totalBudgetCtrl.getBigDecimal("proappamt"));
            // 收入总体预算原币金额
            totalBudgetCtrl.set("tbudgetoriamt", sumBudgetAmt);
            // 年度预算原币金额合计
            totalBudgetCtrl.set("tsumbudoriamt", sumBudgetAmt);
            // 预占用金额
            BigDecimal preOccupyAmt = BigDecimal.ZERO;
            // 占用金额
            BigDecimal occupyAmt = BigDecimal.ZERO;
            // 预执行使用金额
            BigDecimal preOccupyUsageAmt = BigDecimal.ZERO;
            // 使用金额
            BigDecimal usageAmt = BigDecimal.ZERO;
            // The four sums here use the IN budget type, so expenditure records never count toward
            // an income total.
            if (!budgetExcMap.isEmpty()) {
                List<DynamicObject> budgetExcRecords = budgetExcMap.get(String.valueOf(yearBudgetProId));
                if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                    preOccupyAmt = budgetExcRecords.stream().
                            filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                    o.getString("controltype"))).
                            filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                    o.getString("opaction"))).
                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                                    o.getString("budgettype"))).
                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    occupyAmt = budgetExcRecords.stream().
                            filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                    o.getString("controltype"))).
                            filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                    o.getString("opaction"))).
                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                                    o.getString("budgettype"))).
                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    preOccupyUsageAmt = budgetExcRecords.stream().
                            filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                    o.getString("controltype"))).
                            filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                    o.getString("opaction"))).
                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                                    o.getString("budgettype"))).
                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    usageAmt = budgetExcRecords.stream().
                            filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                    o.getString("controltype"))).
                            filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                    o.getString("opaction"))).
                            filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                                    o.getString("budgettype"))).
                            map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                }
            }
            // 收入预算预占用金额
            totalBudgetCtrl.set("tpreoccupyamt", preOccupyAmt);
            // 收入预算占用金额
            totalBudgetCtrl.set("toccupyamt", occupyAmt);
            // 预执行使用金额
            totalBudgetCtrl.set("tpreoccupyusageamt", preOccupyUsageAmt);
            // 收入预算使用金额
            totalBudgetCtrl.set("tusageamt", usageAmt);

            // 预算提醒比例
            BigDecimal totalRemindRate = BigDecimal.valueOf(100L);
            // 总体预算超预警比例
            BigDecimal totalControlRate = BigDecimal.valueOf(100L);
            // Income totals do not use project rate settings: the header reminder and control
            // rates are fixed at 100, and each detail gets the value 100 as well.
            totalBudgetCtrl.set("tremindrate", totalRemindRate);
            totalBudgetCtrl.set("tcontrolrate", totalControlRate);
            // 将数据根据预算项分组
            Map<String, List<DynamicObject>> yBudgetDetailMap = new HashMap<>();
            // Groups the annual details by project budget id, as the expenditure builder does, so
            // each budget gets one income detail covering all its years.
            for (DynamicObject curProInYBudgetCtrl : curProInYBudgetCtrlList) {
                DynamicObjectCollection details = curProInYBudgetCtrl.
                        getDynamicObjectCollection("ybudgetctrldetail");
                if (details.isEmpty()) {
                    continue;
                }
                for (DynamicObject detail : details) {
                    DynamicObject budget = detail.getDynamicObject("budget");
                    if (budget == null) {
                        continue;
                    }
                    String budgetId = budget.getPkValue().toString();
                    List<DynamicObject> yBudgetDetailList = yBudgetDetailMap.get(budgetId);
                    if (yBudgetDetailList == null) {
                        yBudgetDetailList = new ArrayList<>();
                    }
                    yBudgetDetailList.add(detail);
                    yBudgetDetailMap.put(budgetId, yBudgetDetailList);
                }
            }
            BigDecimal sumOccupyAmt = BigDecimal.ZERO;
            BigDecimal sumUseAmt = BigDecimal.ZERO;
            if (!yBudgetDetailMap.isEmpty()) {
                DynamicObjectCollection budgetCtrlDetails = totalBudgetCtrl.
                        getDynamicObjectCollection("tbudgetctrldetail");
                DynamicObjectType entryDt = budgetCtrlDetails.getDynamicObjectType();
                Set<Map.Entry<String, List<DynamicObject>>> entries = yBudgetDetailMap.entrySet();
                for (Map.Entry<String, List<DynamicObject>> yBudgetDetail : entries) {
                    List<DynamicObject> yBudgetDetailList = yBudgetDetail.getValue();
                    if (yBudgetDetailList.isEmpty()) {
                        continue;
                    }
                    DynamicObject budgetCtrlDetail = new DynamicObject(entryDt);
                    budgetCtrlDetail.set("budget", yBudgetDetailList.get(0).getDynamicObject("budget"));
                    budgetCtrlDetail.set("budgetitem", yBudgetDetailList.get(0).getDynamicObject("budgetitem"));
                    budgetCtrlDetail.set("budgettype", BudgetSourceTypeEnum.IN.getValue());
                    // 项目
                    budgetCtrlDetail.set("project", totalBudgetCtrl.getDynamicObject("tproject"));
                    // 币别
                    budgetCtrlDetail.set("currency", totalBudgetCtrl.getDynamicObject("tcurrency"));
                    // 原始币别 = 币别
                    budgetCtrlDetail.set("oricurrency", totalBudgetCtrl.getDynamicObject("toricurrency"));
                    // 收入预算金额合计：项目预算金额
                    sumBudgetAmt = yBudgetDetailList.stream().map(o -> o.getBigDecimal("budgetamt")).
                            reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // 项目预算金额合计
                    budgetCtrlDetail.set("sumbudamt", sumBudgetAmt);
                    // 收入项目预算原币金额合计
                    budgetCtrlDetail.set("sumbudoriamt", sumBudgetAmt);
                    // 收入预算金额合计
                    budgetCtrlDetail.set("budgetamt", sumBudgetAmt);
                    // 收入预算原币金额合计
                    budgetCtrlDetail.set("budgetoriamt", sumBudgetAmt);

                    BigDecimal detailPreOccupyAmt = BigDecimal.ZERO;
                    BigDecimal detailOccupyAmt = BigDecimal.ZERO;
                    BigDecimal detailPreUsageAmt = BigDecimal.ZERO;
                    BigDecimal detailUsageAmt = BigDecimal.ZERO;
                    // Records are matched to this detail by probudget id, so an IN record whose
                    // budget has no annual detail is counted in the header only.
                    String projectBudgetItemId = budgetCtrlDetail.getDynamicObject("budget").getPkValue().toString();
                    if (!budgetExcMap.isEmpty()) {
                        List<DynamicObject> budgetExcRecords = budgetExcMap.get(String.valueOf(yearBudgetProId));
                        if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                            detailPreOccupyAmt = budgetExcRecords.stream()
                                    .filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                            o.getString("controltype"))).
                                    filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                            o.getString("opaction"))).
                                    filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                                            o.getString("budgettype"))).
                                    filter(o -> o.getDynamicObject("probudget") != null).
                                    filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                    filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                    map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            detailOccupyAmt = budgetExcRecords.stream().
                                    filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(),
                                            o.getString("controltype"))).
                                    filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                            o.getString("opaction"))).
                                    filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                                            o.getString("budgettype"))).
                                    filter(o -> o.getDynamicObject("probudget") != null).
                                    filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                    filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                    map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            detailPreUsageAmt = budgetExcRecords.stream()
                                    .filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                            o.getString("controltype"))).
                                    filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(),
                                            o.getString("opaction"))).
                                    filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                                            o.getString("budgettype"))).
                                    filter(o -> o.getDynamicObject("probudget") != null).
                                    filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                    filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                    map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            detailUsageAmt = budgetExcRecords.stream().
                                    filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(),
                                            o.getString("controltype"))).
                                    filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(),
                                            o.getString("opaction"))).
                                    filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),
                                            o.getString("budgettype"))).
                                    filter(o -> o.getDynamicObject("probudget") != null).
                                    filter(o -> o.getDynamicObject("probudget").getPkValue() != null).
                                    filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString())).
                                    map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        }
                    }
                    // 预占用金额
                    budgetCtrlDetail.set("preoccupyamt", detailPreOccupyAmt);
                    budgetCtrlDetail.set("occupyamt", detailOccupyAmt);
                    budgetCtrlDetail.set("preoccupyusageamt", detailPreUsageAmt);
                    budgetCtrlDetail.set("usageamt", detailUsageAmt);
                    sumOccupyAmt = sumOccupyAmt.add(detailOccupyAmt);
                    sumUseAmt = sumUseAmt.add(detailUsageAmt);
                    // 总体预算提醒比例
                    budgetCtrlDetail.set("remindrate", String.valueOf(100));
                    // 总体预算超预警比例
                    budgetCtrlDetail.set("controlrate", String.valueOf(100));
                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }
            DynamicObject project = totalBudgetCtrl.getDynamicObject("tproject");
            // Failed checks reject the project's annual records, so the annual data and the total
            // data of a failing project are dropped together.
            if (occupyAmt.compareTo(sumOccupyAmt) != 0) {
                allowUpdate = false;
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.
                        loadKDString("检测到项目总体预算控制明细表占用数据与项目总体预算控制表占用数据不相符，" +
                                        "数据可能存在偏差，请排查。",
                                "DataUpgradeHelper_10",
                                "pmgt-pmbs-business"));
                resultList.add(vo);
                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
            }
            if (usageAmt.compareTo(sumUseAmt) != 0) {
                allowUpdate = false;
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.
                        loadKDString("检测到项目总体预算控制明细表使用数据与项目总体预算控制表使用数据不相符，" +
                                        "数据可能存在偏差，请排查。",
                                "DataUpgradeHelper_11",
                                "pmgt-pmbs-business"));
                resultList.add(vo);
                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
            }
            // The income success message is written only when the project has no SUCCESS row yet,
            // so it rarely shows for a project that also has expenditure data.
            if (allowUpdate) {
                Optional<ExcelUtil.ExcelVo> first = resultList.stream().
                        filter(o ->
                                StringUtils.equals(o.getType(), UpgradeTypeEnum.SUCCESS.getName())).
                        filter(o -> StringUtils.equals(o.getBillNo(), project.getString("number"))).findFirst();
                if (!first.isPresent()) {
                    ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                    vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                    vo.setBillNo(project.getString("number"));
                    vo.setType(UpgradeTypeEnum.SUCCESS);
                    vo.setMessage(ResManager.
                            loadKDString("总体收入预算数据升级成功。",
                                    "DataUpgradeHelper_26",
                                    "pmgt-pmbs-business"));
                    resultList.add(vo);
                }
                totalBudgetCtrlList.add(totalBudgetCtrl);
            }
        }
        return totalBudgetCtrlList;
    }

    /**
     * Description: 获取已升级的项目Id
     * @return 已升级项目Id
     */
    private static Set<Long> getAllNewProjectIds() {
        // Collects every project id found in either the total or the annual control table.
        // updateProBudgetData treats these projects as already restructured.
        Set<Long> projectIds = new HashSet<>();
        // The non-zero filter skips rows without a project. The null check in the stream guards
        // against rows whose project reference could not be loaded.
        QFilter qFilter = new QFilter("tproject", "!=", 0L);
        DynamicObject[] totalBudgetCtrl = BusinessDataServiceHelper.load("pmas_totalbudgetctrl",
                "tproject", new QFilter[] {qFilter});
        if (totalBudgetCtrl.length > 0) {
            Set<Long> proIds = Arrays.stream(totalBudgetCtrl).
                    filter(o -> o.getDynamicObject("tproject") != null).
                    map(o -> Long.parseLong(o.getDynamicObject("tproject").getPkValue().toString())).
                    collect(Collectors.toSet());
            if (!proIds.isEmpty()) {
                projectIds.addAll(proIds);
            }
        }
        qFilter = new QFilter("yproject", "!=", 0L);
        DynamicObject[] yearBudgetCtrl = BusinessDataServiceHelper.load("pmas_ybudgetctrl",
                "yproject", new QFilter[] {qFilter});
        if (yearBudgetCtrl.length > 0) {
            Set<Long> proIds = Arrays.stream(yearBudgetCtrl).
                    filter(o -> o.getDynamicObject("yproject") != null).
                    map(o -> Long.parseLong(o.getDynamicObject("yproject").getPkValue().toString())).
                    collect(Collectors.toSet());
            if (!proIds.isEmpty()) {
                projectIds.addAll(proIds);
            }
        }
        return projectIds;
    }

    /**
     * 成本项自动升级
     */
    public static List<ExcelUtil.ExcelVo> updateCostItemData(List<Long> projectIds) {
        // Cost item upgrade. Contract cost bills are handled first and then payment-apply cost
        // splits, both in one new transaction, so a failure in the second also undoes the first.
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        try (TXHandle h = TX.requiresNew()) {
            try {
                //更新合同成本分摊和付款申请单
                List<ExcelUtil.ExcelVo> updateContractCost = updateContractCost(projectIds);
                List<ExcelUtil.ExcelVo> updatePayApplyCostSplit = updatePayApplyCostSplit(projectIds);
                resultList.addAll(updateContractCost);
                resultList.addAll(updatePayApplyCostSplit);
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
        return resultList;
    }

    /**
     * 项目资料库自动升级
     */
    public static List<ExcelUtil.ExcelVo> updateProjectDocData(List<Long> projectIds){
        // The original document library and its directories are checked before the transaction
        // opens. updateProDoc copies these directories into every new project library, so a
        // missing library or an empty directory set aborts the whole run with a KDBizException.
        String originDocLibNumber = "originaldoclib";
        QFilter numberFilter = new QFilter("number", "=", originDocLibNumber);
        DynamicObject originDocName = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{numberFilter});
        if(originDocName == null){
            throw new KDBizException(ResManager.loadKDString("未找到原始资料库，请联系管理员。",
                    "DataUpgradeHelper_29",
                    "pmgt-pmbs-business"));
        }
        QFilter idFilter = new QFilter("doclibname", "=", originDocName.getPkValue());
        DynamicObject[] directoryIds = BusinessDataServiceHelper.load("pmdc_docdirectory", "id", new QFilter[]{idFilter});
        if(directoryIds.length == 0){
            throw new KDBizException(ResManager.loadKDString("请先在资料管理中设置原始库目录，以便后续项目业务单据自动归档到项目目录下。",
                    "DataUpgradeHelper_30",
                    "pmgt-pmbs-business"));
        }
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        // Only the library creation runs inside the new transaction; it is rolled back as a whole
        // if any project throws.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //更新项目资料库和对应的目录
                List<ExcelUtil.ExcelVo> updateProDocResult = updateProDoc(projectIds);
                resultList.addAll(updateProDocResult);
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
        return resultList;
    }

    /**
     * 更新项目相关的付款申请成本分摊明细的成本项
     * @param projectIds 需升级的项目
     */
    public static List<ExcelUtil.ExcelVo> updatePayApplyCostSplit(List<Long> projectIds){
        // Ids of every cost split that is not temp-saved are loaded first, and the full bills
        // second. The project filter is then applied in memory, so every such bill is loaded, not
        // only those of the selection.
        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.TEMPSAVE.getValue());
        DynamicObject[] pkList = BusinessDataServiceHelper.load("pmco_payapplycostsplit", "id", new QFilter[]{statusFilter});
        Object[] pkArray = Arrays.stream(pkList).map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] payApplyCostSplitList = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("pmco_payapplycostsplit"));
        // The contains check works because getLong returns a long that is boxed to Long for the
        // lookup in the List<Long>.
        List<DynamicObject> selectedData = Arrays.stream(payApplyCostSplitList)
                .filter(dyn -> dyn.getDynamicObject("project") != null)
                .filter(dyn -> projectIds.contains(dyn.getDynamicObject("project").getLong("id")))
                .collect(Collectors.toList());
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        for (DynamicObject data : selectedData) {
            DynamicObject costDimension = data.getDynamicObject("costdimension");
            DynamicObject project = data.getDynamicObject("project");
            // A bill without a cost dimension gets an ERROR row and keeps its data. It still stays
            // in selectedData and is part of the save below.
            if(costDimension == null){
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(data.getString("billno"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("未设置成本维度，无法计算成本项。",
                        "DataUpgradeHelper_0", "pmgt-pmbs-business"));
                resultList.add(vo);
                continue;
            }
            DynamicObjectCollection costDetails = data.getDynamicObjectCollection("costdetails");
            for (DynamicObject costDetail : costDetails) {
                DynamicObjectCollection details = costDetail.getDynamicObjectCollection("costsplitdetails");
                for (DynamicObject detail : details) {
                    DynamicObject proBudget = detail.getDynamicObject("probudget");
                    // A detail without a project budget is reported and skipped. The other details
                    // of the same bill are still processed.
                    if(proBudget == null){
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(data.getString("billno"));
                        vo.setType(UpgradeTypeEnum.ERROR);
                        vo.setMessage(ResManager.loadKDString("成本分摊明细预算项存在空值，无法计算成本项。",
                                "DataUpgradeHelper_1", "pmgt-pmbs-business"));
                        resultList.add(vo);
                        continue;
                    }
                    // Only details without a cost item are filled. Details that already have one
                    // are kept and produce no result row.
                    DynamicObject costItem = detail.getDynamicObject("costitem");
                    if(costItem == null) {
                        Map<String, Object> costItemByProbudget = getCostItemByProbudget(proBudget, project.getLong("id"), costDimension);
                        // A null result means neither the project's mapping bill nor the budget
                        // item lists a cost item for this cost dimension.
                        if (costItemByProbudget == null) {
                            ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                            vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                            vo.setBillNo(data.getString("billno"));
                            vo.setType(UpgradeTypeEnum.ERROR);
                            vo.setMessage(String.format(ResManager.loadKDString("项目“%1$s”的预算项“%2$s”无成本项映射信息，无法计算成本项。", "DataUpgradeHelper_2", "pmgt-pmbs-business"),
                                    project.getString("name"), proBudget.getString("name")));
                            resultList.add(vo);
                            continue;
                        }
                        // The mapped cost item is written, and subcostdimension is set from the
                        // item's own cost dimension.
                        DynamicObject costItemByMapping = (DynamicObject) costItemByProbudget.get(COST_ITEM);
                        detail.set("costitem", costItemByMapping);
                        detail.set("subcostdimension", costItemByMapping.getDynamicObject("costdimension"));
                        Boolean oneToMany = (Boolean) costItemByProbudget.get(ONE_TO_MANY);
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(data.getString("billno"));
                        // When several items match, the first one is still written, but a WARNING
                        // row asks for a manual check instead of reporting SUCCESS.
                        if(oneToMany){
                            vo.setType(UpgradeTypeEnum.WARNING);
                            vo.setMessage(String.format(ResManager.loadKDString("项目“%1$s”的预算项“%2$s”有多个成本项映射信息，已预置成本项“%3$s”，请人工核查数据的正确性。", "DataUpgradeHelper_3", "pmgt-pmbs-business"),
                                    project.getString("name"), proBudget.getString("name"), costItemByMapping.getString("name")));
                        }else{
                            vo.setType(UpgradeTypeEnum.SUCCESS);
                            vo.setMessage(String.format(ResManager.loadKDString("“%1$s”项目“%2$s”预算项已设置“%3$s”成本项。", "DataUpgradeHelper_4", "pmgt-pmbs-business"), project.getString("name"), proBudget.getString("name"), costItemByMapping.getString("name")));
                        }
                        resultList.add(vo);
                    }
                }
            }
        }
        // All selected bills are saved in one call, including bills that only produced errors and
        // were not changed.
        SaveServiceHelper.save(selectedData.toArray(new DynamicObject[selectedData.size()]));
        return resultList;
    }

    /**
     * 根据项目ID，生成项目资料库及其目录
     * @param projectIds 需升级的项目ID
     */
    public static List<ExcelUtil.ExcelVo> updateProDoc(List<Long> projectIds){
        // Creates a document library, with authorized users, authorized organisations and a copied
        // directory tree, for each selected project that has an audited approval and no library
        // yet.
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        QFilter proFilter = new QFilter("pro", "in", projectIds);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] approvals = BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[]{proFilter, statusFilter});
        Object[] pkArray = Arrays.stream(approvals).map(dyn -> dyn.getPkValue()).toArray();
        DynamicObject[] approvalList = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
        // Keys the audited approvals by project id; of two audited approvals of the same project
        // the first is kept.
        Map<Long, DynamicObject> approvalMap = Arrays.stream(approvalList)
                .collect(Collectors.toMap(dyn -> dyn.getDynamicObject("pro").getLong("id"), dyn -> dyn, (e1, e2) -> e1));
        // Projects are loaded in full by id, so ids that no longer exist produce no row.
        List<DynamicObject> projectList = Arrays.stream(BusinessDataServiceHelper.load(projectIds.stream().toArray(), EntityMetadataCache.getDataEntityType("bd_project"))).collect(Collectors.toList());
        for (DynamicObject project : projectList) {
            DynamicObject appPro = approvalMap.get(project.getLong("id"));
            if(appPro == null){
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("该项目没有进行立项，无法自动生成项目资料库。", "DataUpgradeHelper_31", "pmgt-pmbs-business"));
                resultList.add(vo);
                continue;
            }
            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
            // A project that already has a library is reported as SUCCESS with no message and left
            // unchanged, so the upgrade can be run again without creating duplicates.
            boolean exists = QueryServiceHelper.exists("pmdc_doclibname", new QFilter[]{projectFilter});
            if(exists){
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.SUCCESS);
                resultList.add(vo);
                continue;
            }
            //生成项目资料库单据的单据头
            DynamicObject libName = new DynamicObject(EntityMetadataCache.getDataEntityType("pmdc_doclibname"));
            libName.set("project", project);
            libName.set("name", appPro.getString("billname"));
            libName.set("useorg", appPro.get("org"));
            libName.set("createorg", appPro.get("createorg"));
            libName.set("creator", appPro.get("creator"));
            libName.set("createtime", appPro.get("createtime"));
            libName.set("masterid", libName.getPkValue());
            libName.set("status", StatusEnum.TEMPSAVE.getValue());
            libName.set("enable", "1");
            libName.set("autogenerate", "1");
            // The number comes from the coding rule for the library entity under the approval's
            // org. Without a rule result the approval's bill number is used. If another library
            // already has that number, the approval's creation date in yyyy-MM-dd form is appended
            // directly after it.
            String billNo = CodeRuleHelper.getBillNo(
                    "pmdc_doclibname", libName, appPro.getDynamicObject("org").getString("id"));
            if(!StringUtils.isEmpty(billNo)) {
                libName.set("number", billNo);
            }else{
                QFilter numberFilter = new QFilter("number", "=", appPro.getString("billno"));
                boolean numberExists = QueryServiceHelper.exists("pmdc_doclibname", new QFilter[]{numberFilter});
                if (numberExists) {
                    Date createTime = appPro.getDate("createtime");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    libName.set("number", appPro.getString("billno") + sdf.format(createTime));
                }else {
                    libName.set("number", appPro.get("billno"));
                }
            }
            //获取立项单下所有的项目参与人
            DynamicObjectCollection authUserEntry = libName.getDynamicObjectCollection("authuserentry");
            // Users from the internal and the external team entries are merged into one set, so a
            // person listed in both gets one authorized-user row. Each row also records the user's
            // main org as its department.
            DynamicObjectCollection teamUserEntry = appPro.getDynamicObjectCollection("proappteamentity");
            DynamicObjectCollection teamOuterUserEntry = appPro.getDynamicObjectCollection("teamouterstaffentity");
            Set<Long> userIdSet = new HashSet<>(16);
            for(DynamicObject teamUser : teamUserEntry){
                userIdSet.add(teamUser.getDynamicObject("teamuser").getLong("id"));
            }
            for(DynamicObject outUser : teamOuterUserEntry){
                userIdSet.add(outUser.getDynamicObject("outteampartner").getLong("id"));
            }
            //依次将项目参与人与部门插入到字段中
            for(Long user : userIdSet){
                DynamicObject authUser = new DynamicObject(authUserEntry.getDynamicObjectType());
                authUser.set("authuserid", user);
                Long orgId = UserServiceHelper.getUserMainOrgId(user);
                authUser.set("authuserdep", orgId);
                authUser.set("userautogen", Boolean.TRUE);
                authUserEntry.add(authUser);
            }
            //项目资料库下的授权使用组织
            DynamicObjectCollection authOrgEntry = libName.getDynamicObjectCollection("authorizedorgentry");
            //组织信息的set集，包括：组织、创建组织、核算组织、部门
            Set<Long> orgIdSet = new HashSet<>();
            // Each missing org field contributes 0. The set keeps distinct ids, so several missing
            // fields yield a single 0 entry among the authorized orgs.
            long org = appPro.getDynamicObject("org") != null ? appPro.getDynamicObject("org").getLong("id") : 0L;
            long sysCreateOrg = appPro.getDynamicObject("syscreateorg") != null ? appPro.getDynamicObject("syscreateorg").getLong("id") : 0L;
            long accountOrg = appPro.getDynamicObject("accountorg") != null ? appPro.getDynamicObject("accountorg").getLong("id") : 0L;
            long department = appPro.getDynamicObject("department") != null ? appPro.getDynamicObject("department").getLong("id") : 0L;
            orgIdSet.add(org);
            orgIdSet.add(sysCreateOrg);
            orgIdSet.add(accountOrg);
            orgIdSet.add(department);
            //生成DynamicObject对象，并插入到授权组织集合中
            for(Long orgId : orgIdSet){
                DynamicObject authOrg = new DynamicObject(authOrgEntry.getDynamicObjectType());
                authOrg.set("authorgid", orgId);
                authOrg.set("orgautogen", Boolean.TRUE);
                authOrgEntry.add(authOrg);
            }
            // The library is saved before the directories, so the copied directories can refer to
            // it.
            SaveServiceHelper.save(new DynamicObject[]{libName});
            // The original library is read again for each project. Its existence was confirmed in
            // updateProjectDocData before the loop began.
            String originDocLibNumber = "originaldoclib";
            QFilter numberFilter = new QFilter("number", "=", originDocLibNumber);
            DynamicObject originDocName = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{numberFilter});
            QFilter idFilter = new QFilter("doclibname", "=", originDocName.getPkValue());
            DynamicObject[] directoryIds = BusinessDataServiceHelper.load("pmdc_docdirectory", "id", new QFilter[]{idFilter});
            DynamicObject[] originDirectorys = BusinessDataServiceHelper.load(Arrays.stream(directoryIds).map(dyn -> dyn.get("id")).toArray(), EntityMetadataCache.getDataEntityType("pmdc_docdirectory"));
            Set<Long> ids = new HashSet<>(originDirectorys.length);
            for (DynamicObject originDirectory:originDirectorys){
                ids.add(Long.parseLong(originDirectory.getPkValue().toString()));
            }
            new QFilter("id", "in", ids);

            // Maps each original directory id to its index in the array. The second pass uses this
            // to point each copy at the copy of its parent.
            Map<Long, Integer> parentMap = new HashMap<>(originDirectorys.length);
            DynamicObject[] newDirectory = new DynamicObject[originDirectorys.length];
            ORM orm = ORM.create();
            // Ids for all copies are generated up front, so every copy has its final id before
            // parents are relinked. id and masterid both take the new value.
            long[] newDirectoryIds = orm.genLongIds(EntityMetadataCache.getDataEntityType("pmdc_docdirectory"), originDirectorys.length);
            for(int index = 0; index < originDirectorys.length; index++){
                DynamicObject newDirectoryDO = BusinessDataServiceHelper.newDynamicObject("pmdc_docdirectory");
                // The copy takes every field of the template, including the parent, which at this
                // point still refers to an original directory. The copy then records its template
                // in origindirectory.
                DynamicObjectUtils.copy(originDirectorys[index], newDirectoryDO);
                long pkid = newDirectoryIds[index];
                newDirectoryDO.set("id", pkid);
                newDirectoryDO.set("masterid", pkid);
                newDirectoryDO.set("doclibname", libName);
                newDirectoryDO.set("project", project);
                newDirectoryDO.set("autogenerate", Boolean.TRUE);
                newDirectoryDO.set("origindirectory",originDirectorys[index]);
                parentMap.put(Long.parseLong(originDirectorys[index].getPkValue().toString()),index);
                newDirectory[index] = newDirectoryDO;
            }
            // 将复制后目录的上级目录替换为新生成的目录
            for(int index = 0; index < originDirectorys.length; index++){
                // Example: template A at the root and template B with parent A become copies A2
                // and B2, and B2 is relinked to A2. A parent that is not among the templates maps
                // to -1 and keeps its original reference.
                Object parent = newDirectory[index].get("parent");
                if(parent != null){
                    Object parentID = ((DynamicObject)parent).getPkValue();
                    Integer parentIndex = parentMap.getOrDefault((Long)parentID, -1);
                    if(parentIndex != -1){
                        newDirectory[index].set("parent", newDirectory[parentIndex]);
                    }
                }
            }
            // All copies for the project are saved together after relinking, and the project then
            // gets a SUCCESS row.
            SaveServiceHelper.save(newDirectory);
            ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
            vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
            vo.setBillNo(project.getString("number"));
            vo.setType(UpgradeTypeEnum.SUCCESS);
            resultList.add(vo);
        }
        return resultList;
    }

    /**
     * Contract cost counterpart of updatePayApplyCostSplit. It follows the same steps, but the
     * detail rows sit in entryentity and subentryentity, the budget is read from budgetitem, and
     * only costitem is written, not subcostdimension.
     */
    public static List<ExcelUtil.ExcelVo> updateContractCost(List<Long> projectIds) {
        // 合同成本单据不得为暂存状态
        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.TEMPSAVE.getValue());
        DynamicObject[] pkList = BusinessDataServiceHelper.load("pmco_contractcost", "id", new QFilter[]{statusFilter});
        Object[] pkArray = Arrays.stream(pkList).map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] contractCostList = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("pmco_contractcost"));
        List<DynamicObject> selectedData = Arrays.stream(contractCostList)
                .filter(dyn -> dyn.getDynamicObject("project") != null)
                .filter(dyn -> projectIds.contains(dyn.getDynamicObject("project").getLong("id")))
                .collect(Collectors.toList());
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        for (DynamicObject data : selectedData) {
            DynamicObject costDimension = data.getDynamicObject("costdimension");
            DynamicObject project = data.getDynamicObject("project");
            if(costDimension == null){
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(data.getString("billno"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("未设置成本维度，无法计算成本项。",
                        "DataUpgradeHelper_0", "pmgt-pmbs-business"));
                resultList.add(vo);
                continue;
            }
            DynamicObjectCollection costDetails = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject costDetail : costDetails) {
                DynamicObjectCollection details = costDetail.getDynamicObjectCollection("subentryentity");
                for (DynamicObject detail : details) {
                    // The budget value of a contract cost detail is passed on as the project
                    // budget, so getCostItemByProbudget matches it by id against the mapping
                    // bill's probudget.
                    DynamicObject proBudget = detail.getDynamicObject("budgetitem");
                    if(proBudget == null){
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(data.getString("billno"));
                        vo.setType(UpgradeTypeEnum.ERROR);
                        vo.setMessage(ResManager.loadKDString("成本分摊明细预算项存在空值，无法计算成本项。",
                                "DataUpgradeHelper_1", "pmgt-pmbs-business"));
                        resultList.add(vo);
                        continue;
                    }
                    DynamicObject costItem = detail.getDynamicObject("costitem");
                    if(costItem == null) {
                        Map<String, Object> costItemByProbudget = getCostItemByProbudget(proBudget, project.getLong("id"), costDimension);
                        if (costItemByProbudget == null) {
                            ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                            vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                            vo.setBillNo(data.getString("billno"));
                            vo.setType(UpgradeTypeEnum.ERROR);
                            vo.setMessage(String.format(ResManager.loadKDString("项目“%1$s”的预算项“%2$s”无成本项映射信息，无法计算成本项。", "DataUpgradeHelper_2", "pmgt-pmbs-business"),
                                    project.getString("name"), proBudget.getString("name")));
                            resultList.add(vo);
                            continue;
                        }
                        DynamicObject costItemByMapping = (DynamicObject) costItemByProbudget.get(COST_ITEM);
                        detail.set("costitem", costItemByMapping);
                        Boolean oneToMany = (Boolean) costItemByProbudget.get(ONE_TO_MANY);
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(data.getString("billno"));
                        if(oneToMany){
                            vo.setType(UpgradeTypeEnum.WARNING);
                            vo.setMessage(String.format(ResManager.loadKDString("项目“%1$s”的预算项“%2$s”有多个成本项映射信息，已预置成本项“%3$s”，请人工核查数据的正确性。", "DataUpgradeHelper_3", "pmgt-pmbs-business"),
                                    project.getString("name"), proBudget.getString("name"), costItemByMapping.getString("name")));
                        }else{
                            vo.setType(UpgradeTypeEnum.SUCCESS);
                            vo.setMessage(String.format(ResManager.loadKDString("“%1$s”项目“%2$s”预算项已设置“%3$s”成本项。", "DataUpgradeHelper_4", "pmgt-pmbs-business"), project.getString("name"), proBudget.getString("name"), costItemByMapping.getString("name")));
                        }
                        resultList.add(vo);
                    }
                }
            }
        }
        SaveServiceHelper.save(selectedData.toArray(new DynamicObject[selectedData.size()]));
        return resultList;
    }

    /**
     * Picks the cost item for a project budget under a cost dimension. The project's audited
     * budget-to-cost mapping bill is tried first; if it gives no match, the cost items listed on
     * the budget's budget item are used. Returns a map with COST_ITEM and ONE_TO_MANY, or null
     * when neither source has a match.
     */
    public static Map<String, Object> getCostItemByProbudget(DynamicObject proBudget, Long projectId,
                                                              DynamicObject costDimension){
        Map<String,Object> resultMap = new HashMap<>(16);
        boolean oneToMany = false;
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter projectFilter = new QFilter("project", "=", projectId);
        // loadSingle returns one mapping bill for the project. Its detail rows are narrowed to the
        // requested cost dimension before the search.
        DynamicObject proBudgetMapping = BusinessDataServiceHelper.loadSingle("pmco_budgetmapcost", new QFilter[]{statusFilter, projectFilter});
        if(proBudgetMapping != null){
            DynamicObjectCollection details = proBudgetMapping.getDynamicObjectCollection("costsplitdetails");
            details = details.stream().filter(dyn -> dyn.getDynamicObject("costdimension") != null)
                    .filter(dyn -> dyn.getDynamicObject("costdimension").getLong("id") == costDimension.getLong("id"))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // The first detail that matches the budget and has a cost item wins; each further
            // match only sets oneToMany. Example: rows mapping P1 to C1 and then to C2 return C1
            // with ONE_TO_MANY true.
            for (DynamicObject detail : details) {
                DynamicObject budget = detail.getDynamicObject("probudget");
                DynamicObject costItem = detail.getDynamicObject("costitem");
                if(budget != null && proBudget.getLong("id") == budget.getLong("id") && costItem != null){
                    if(resultMap.containsKey(COST_ITEM)){
                        oneToMany = true;
                        continue;
                    }
                    resultMap.put(COST_ITEM, costItem);
                }
            }
        }
        // ONE_TO_MANY is added only together with a found item. Callers read it only after they
        // have checked the map for null.
        if(resultMap.containsKey(COST_ITEM)){
            resultMap.put(ONE_TO_MANY, oneToMany);
            return resultMap;
        }
        // The project budget is loaded in full to reach its budget item.
        proBudget = BusinessDataServiceHelper.loadSingle(proBudget.getPkValue(), "pmas_projectbudget");
        DynamicObject budgetItem = proBudget.getDynamicObject("budgetItem");
        if(budgetItem == null){
            return null;
        }
        // The budget item is loaded in full so that its cost item list and each item's cost
        // dimension can be read.
        budgetItem = BusinessDataServiceHelper.loadSingle(budgetItem.getPkValue(), "pmbs_budgetitem");
        DynamicObjectCollection costitemList = budgetItem.getDynamicObjectCollection("costitem");
        // Keeps the listed items whose cost dimension id equals the requested one. The first is
        // returned, and more than one sets the flag. Example: items C3 and C4 in the dimension
        // return C3 with ONE_TO_MANY true.
        costitemList = costitemList.stream()
                .filter(dyn -> (dyn.getDynamicObject("fbasedataid").getLong("costdimension.id")) == costDimension.getLong("id"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        if(!costitemList.isEmpty()){
            resultMap.put(COST_ITEM, costitemList.get(0).getDynamicObject("fbasedataid"));
            if(costitemList.size() > 1){
                resultMap.put(ONE_TO_MANY, true);
            }else{
                resultMap.put(ONE_TO_MANY, false);
            }
            return resultMap;
        }
        return null;
    }

    /**
     * Fills a form's budgetmappingdetail tree entry from another entry collection, linking each
     * row to the project's OUT project budget with the same budget item. Does nothing when the
     * collection is empty or the form has no project.
     */
    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection entryEntity,
                                            IFormView formView){
        if(entryEntity == null || entryEntity.isEmpty()){
            return;
        }
        IDataModel dataModel = formView.getModel();
        Object projectObj = dataModel.getValue("project");
        if(projectObj == null) {
            return;
        }
        DynamicObject project = (DynamicObject) projectObj;
        // Only the OUT project budgets of the form's project are candidates, loaded once with just
        // their budget item.
        QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject[] proBudgets = BusinessDataServiceHelper.load("pmas_projectbudget",
                "budgetitem", new QFilter[]{qFilter});
        // Rows are added to the model's own collection, which is then pushed to the cache and the
        // view.
        DynamicObjectCollection details = dataModel.getEntryEntity("budgetmappingdetail");
        DynamicObjectType dt = details.getDynamicObjectType();
        for(DynamicObject entry : entryEntity) {
            DynamicObject newTreeEntryData = new DynamicObject(dt);
            newTreeEntryData.set("buagetname", entry.get("budgetitemname"));
            newTreeEntryData.set("budgetnumber", entry.get("budgetitemnum"));
            DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
            if(budgetItem != null){
                newTreeEntryData.set("budgetitem", budgetItem);
                String budgetItemId = budgetItem.getPkValue().toString();
                if(proBudgets.length > 0){
                    // The first OUT project budget with the same budget item id is linked. With no
                    // match, probudget stays empty.
                    Optional<DynamicObject> first = Arrays.stream(proBudgets)
                            .filter(o -> o.getDynamicObject("budgetitem") != null)
                            .filter(o -> StringUtils.equals(budgetItemId, o.getDynamicObject(
                                            "budgetitem").getPkValue().toString()))
                            .findFirst();
                    first.ifPresent(dynamicObject -> newTreeEntryData.set("probudget", dynamicObject));
                }
            }
            // Copying pid and using the source id as the row id keeps the tree structure, because
            // each pid refers to a source id that becomes a new row's id.
            newTreeEntryData.set("pid", entry.get("pid"));
            newTreeEntryData.set("id", entry.getPkValue());
            details.add(newTreeEntryData);
        }
        // updateEntryCache makes the model aware of rows added directly to the collection. The
        // grid is then expanded and refreshed so the whole tree is shown.
        dataModel.updateEntryCache(details);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) formView.getControl("budgetmappingdetail");
        treeEntryGrid.setCollapse(false);
        formView.updateView("budgetmappingdetail");
    }

    /**
     * Description: 统计已升级的项目
     */
    public static Set<Long> getUpdatedProject() {
        // Returns the projects counted as upgraded: those with an OUT total control record or an
        // OUT annual control record. Projects with income records only are not counted.
        Set<Long> projectIdSet = new HashSet<>();
        QFilter qfilter = new QFilter("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject[] totalBudgetCtrls = BusinessDataServiceHelper.load("pmas_totalbudgetctrl",
                "tproject", new QFilter[] {qfilter});
        if (totalBudgetCtrls.length > 0) {
            Set<Long> proIds = Arrays.stream(totalBudgetCtrls).filter(o -> o.getDynamicObject("tproject")
                            != null).
                    map(o -> Long.parseLong(o.getDynamicObject("tproject").getPkValue().
                            toString())).collect(Collectors.toSet());
            if (proIds.size() > 0) {
                projectIdSet.addAll(proIds);
            }
        }
        // The same union for annual records. The set keeps each project id once, even when the
        // project appears in both tables.
        qfilter = new QFilter("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject[] outBudgetCtrls = BusinessDataServiceHelper.load("pmas_ybudgetctrl",
                "yproject", new QFilter[] {qfilter});
        if (outBudgetCtrls.length > 0) {
            Set<Long> proIds = Arrays.stream(outBudgetCtrls).filter(o -> o.getDynamicObject("yproject")
                            != null).
                    map(o -> Long.parseLong(o.getDynamicObject("yproject").getPkValue().
                            toString())).collect(Collectors.toSet());
            if (proIds.size() > 0) {
                projectIdSet.addAll(proIds);
            }
        }
        return projectIdSet;
    }
}
