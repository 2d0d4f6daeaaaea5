/*
 * Builds the data behind a budget execution view: it opens the business bill behind a detail row,
 * fills the detail grid when an amount cell is clicked, rolls child budget amounts up into their
 * parents and builds the three export sheets. The page cache shares state with the fill methods:
 * PROJECTFILTERID holds the selected project, and CACHE_CONT_SHOW_CHILD decides whether a row's
 * own project and budget references are used. budgetAmountHyperLinkClick clears the grid, sends it
 * to one fill method chosen by the clicked field and then refreshes the grid. All queries go
 * through the platform service helpers, and row loading is handed to OutBudgetReportHelper.
 */
package kd.pmgt.pmbs.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.AmountEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.report.OutBudgetReportHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;

/**
 *  执行查看页面helper
 */
public class OutBudgetPerformHelper {

    //项目过滤条件缓存
    protected static final String PROJECTFILTERID = "projectfilterid";

    /**
     * Page cache key for the show-child-projects flag. Only the exact value "1" turns it on; a
     * missing key or any other value leaves it off in all four fill methods.
     */
    private static final String CACHE_CONT_SHOW_CHILD = "showchild";

    /**
     * 打开超链接
     *
     * @param rowIndex 行索引
     */
    public static void hyperLinkToBill(int rowIndex, IFormView view) {
        // The row comes from the bill detail grid: bizbillmark is used as the form id and
        // bizbillid as the primary key of the bill to open.
        IDataModel model = view.getModel();
        DynamicObject performBill = model.getEntryRowEntity("budgetperformbillentry", rowIndex);
        if (performBill != null) {
            String formId = performBill.getString("bizbillmark");
            String billId = performBill.getString("bizbillid");
            // If either value is missing, nothing opens and no message is shown.
            if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(billId)) {
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", formId);
            paramMap.put("pkId", billId);

            // 设置打开参数
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            // The bill opens in a modal window in view mode, so it can't be edited from here.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);

            // 属于exp、tra、cexp应用菜单的单据使用对应应用打开，否则使用单据自身的应用
            String appId = FormMetadataCache.getFormConfig(formId).getAppId();
            // The app is chosen in a fixed order: exp, then tra, then cexp, and the first app
            // whose menu lists this form id wins. Each check reads that app's menu list again. The
            // form's own app id, read just above, is used only when none of the three match.
            List<String> appBillEntityNums = getEntityNumListByAppId("exp");
            if (appBillEntityNums.contains(formId)) {
                showParameter.setAppId("exp");
                view.showForm(showParameter);
                return;
            }
            appBillEntityNums = getEntityNumListByAppId("tra");
            if (appBillEntityNums.contains(formId)) {
                showParameter.setAppId("tra");
                view.showForm(showParameter);
                return;
            }
            appBillEntityNums = getEntityNumListByAppId("cexp");
            if (appBillEntityNums.contains(formId)) {
                showParameter.setAppId("cexp");
                view.showForm(showParameter);
                return;
            }
            showParameter.setAppId(appId);
            view.showForm(showParameter);
        }
    }

    /**
     * Collects the form ids of the app's menu entries, skipping entries that have no form id, and
     * keeps any duplicates. If the app has no menus, it returns an empty list that the caller may
     * still change.
     */
    public static List<String> getEntityNumListByAppId(String appId) {
        List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
        List<String> entityNumList = new ArrayList<>();
        if (menus != null && !menus.isEmpty()) {
            entityNumList = menus.stream().filter(o -> StringUtils.isNotEmpty(o.getFormId()))
                    .map(AppMenuInfo::getFormId).collect(Collectors.toList());
        }
        return entityNumList;
    }

    /**
     * 各类金额带出相关单据
     *
     * @param rowIndex 行索引
     * @param fieldName 字段
     */
    public static void budgetAmountHyperLinkClick(int rowIndex, String fieldName, IFormView view,
                                                  IPageCache pageCache, AmountEdit oriAmount, AmountEdit amount) {

        // The grid is shown and cleared before it is filled again, so clicking amount cells one
        // after another never piles up rows from earlier clicks.
        IDataModel model = view.getModel();
        view.setVisible(Boolean.TRUE, new String[]{"budgetperformbillentry"});
        model.deleteEntryData("budgetperformbillentry");
        // The project filter saved in the page cache comes first. When it is blank, the primary
        // key of the fpro field's project is used instead. If both are missing, projectId stays
        // blank and every fill method returns without adding rows.
        String projectId = pageCache.get(PROJECTFILTERID);
        Object fPro=view.getModel().getValue("fpro");
        if (StringUtils.isBlank(projectId)&&fPro!=null){
            DynamicObject pro = (DynamicObject)fPro;
            projectId = pro.getPkValue().toString();
        }
        LocaleString oriAmountName = null;
        LocaleString amountName = null;
        // The clicked budget row is read from budgetentry. The fill methods add bill rows straight
        // into the performBillEntry collection taken from the model.
        DynamicObject rowEntity = model.getEntryRowEntity("budgetentry", rowIndex);
        DynamicObjectCollection performBillEntry = model.getEntryEntity("budgetperformbillentry");
        // occupyamt and budgetusedamt share one fill method, which receives the field name to tell
        // them apart. actualpayamount and costamt share the same captions but fill from different
        // sources. Any other field leaves the captions as they are and refreshes an empty grid.
        switch (fieldName) {
            case "occupyamt":
                oriAmountName =
                        new LocaleString("zh_CN",
                                ResManager.loadKDString("占用金额（原币）", "OutBudgetPerformHelper_3",
                                        "pmgt-pmbs-business", new Object[0]));
                amountName = new LocaleString("zh_CN",
                        ResManager.loadKDString("占用金额（本位币）", "OutBudgetPerformHelper_4",
                                "pmgt-pmbs-business", new Object[0]));
                fillOccupyOrUseAmt(projectId, rowEntity, performBillEntry, fieldName,pageCache);
                break;
            case "performamt":
                oriAmountName =
                        new LocaleString("zh_CN",
                                ResManager.loadKDString("申请金额（原币）", "OutBudgetPerformHelper_5",
                                        "pmgt-pmbs-business", new Object[0]));
                amountName = new LocaleString("zh_CN",
                        ResManager.loadKDString("申请金额（本位币）", "OutBudgetPerformHelper_6",
                                "pmgt-pmbs-business", new Object[0]));
                fillApplyAmt(projectId, rowEntity, performBillEntry, pageCache);
                break;
            case "budgetusedamt":
                oriAmountName =
                        new LocaleString("zh_CN",
                                ResManager.loadKDString("使用金额（原币）", "OutBudgetPerformHelper_7",
                                        "pmgt-pmbs-business", new Object[0]));
                amountName = new LocaleString("zh_CN",
                        ResManager.loadKDString("使用金额（本位币）", "OutBudgetPerformHelper_8",
                                "pmgt-pmbs-business", new Object[0]));
                fillOccupyOrUseAmt(projectId, rowEntity, performBillEntry, fieldName,pageCache);
                break;
            case "actualpayamount":
            case "costamt":
                oriAmountName =
                        new LocaleString("zh_CN",
                                ResManager.loadKDString("实付金额（原币）", "OutBudgetPerformHelper_9",
                                        "pmgt-pmbs-business", new Object[0]));
                amountName =
                        new LocaleString("zh_CN",
                                ResManager.loadKDString("实付金额（本位币）", "OutBudgetPerformHelper_10",
                                        "pmgt-pmbs-business", new Object[0]));
                if (StringUtils.equals(fieldName, "actualpayamount")) {
                    fillActualPaidAmt(projectId, rowEntity, performBillEntry, pageCache);
                } else {
                    fillCostAmt(projectId, rowEntity, performBillEntry, pageCache);
                }
                break;
            default:
                break;
        }

        if (oriAmountName != null) {
            oriAmount.setCaption(oriAmountName);
        }
        if (amountName != null) {
            amount.setCaption(amountName);
        }
        // The fill methods change the collection directly rather than going through the model, so
        // the entry cache has to be updated and the grid redrawn for the new rows to appear.
        model.updateEntryCache(performBillEntry);
        view.updateView("budgetperformbillentry");
    }

    /**
     * 填充分录数据 --占用金额和使用金额
     */
    public static void fillOccupyOrUseAmt(String projectId, DynamicObject rowEntity,
										  DynamicObjectCollection performBillEntry, String fieldName, IPageCache pageCache) {
        // A missing project or row, or a row without a primary key, leaves the grid empty.
        if (StringUtils.isEmpty(projectId) || rowEntity == null) {
            return;
        }
        Object pkValue = rowEntity.getPkValue();
        if (pkValue == null) {
            return;
        }
        //是否包含子项目
        boolean showChild = false;
        // The flag is read from the page cache on every call, so a change to the checkbox takes
        // effect on the next click without any other refresh.
        String showChildStr = pageCache.get(CACHE_CONT_SHOW_CHILD);
        if (showChildStr != null) {
            showChild = "1".equals(showChildStr);
        }
        // Row id 1 is the built-in budget and always uses the else branch. Other rows use the else
        // branch only when the flag is off. With the flag on, the row's own projectbudget id and
        // entryproject id are used instead of the row key and the filtered project, so bills of
        // child projects are found. Both branches call parseLong, which throws
        // NumberFormatException if a key is not numeric. This call takes the budget id first and
        // the project id second.
        if (Long.parseLong(pkValue.toString()) != 1 && showChild) {
            OutBudgetReportHelper.fillOccupyOrUseBill(
                    rowEntity.getDynamicObject("projectbudget").getLong("id"),
                    rowEntity.getDynamicObject("entryproject").getLong("id"), fieldName,
                    performBillEntry);
        } else {
            OutBudgetReportHelper
                    .fillOccupyOrUseBill(Long.parseLong(pkValue.toString()), Long.parseLong(projectId),
                            fieldName, performBillEntry);
        }
    }

    /**
     * 填充分录数据 --申请金额
     */
    public static void fillApplyAmt(String projectId, DynamicObject rowEntity,
									DynamicObjectCollection performBillEntry, IPageCache pageCache) {
        if (StringUtils.isEmpty(projectId) || rowEntity == null) {
            return;
        }
        Object pkValue = rowEntity.getPkValue();
        if (pkValue == null) {
            return;
        }
        //是否包含子项目
        boolean showChild = false;
        String showChildStr = pageCache.get(CACHE_CONT_SHOW_CHILD);
        if (showChildStr != null) {
            showChild = "1".equals(showChildStr);
        }
        // Uses the same branch rule as fillOccupyOrUseAmt, but here the project id comes first and
        // the budget id is passed as a string. Payment apply rows are added first, then project
        // cost split rows, and both go into the same collection.
        if (Long.parseLong(pkValue.toString()) != 1 && showChild) {
            OutBudgetReportHelper
                    .fillPaymentApply(rowEntity.getDynamicObject("entryproject").getLong("id"),
                            rowEntity.getDynamicObject("projectbudget").getString("id"), performBillEntry);
            OutBudgetReportHelper
                    .fillProCostSplit(rowEntity.getDynamicObject("entryproject").getLong("id"),
                            rowEntity.getDynamicObject("projectbudget").getString("id"), performBillEntry);
        } else {

            String budgetPk = rowEntity.getPkValue().toString();
            OutBudgetReportHelper.fillPaymentApply(Long.parseLong(projectId), budgetPk, performBillEntry);
            OutBudgetReportHelper.fillProCostSplit(Long.parseLong(projectId), budgetPk, performBillEntry);
        }
    }

    /**
     * 填充分录数据 --实付金额
     */
    public static void fillActualPaidAmt(String projectId, DynamicObject rowEntity,
										 DynamicObjectCollection performBillEntry,IPageCache pageCache) {
        if (StringUtils.isEmpty(projectId) || rowEntity == null) {
            return;
        }
        Object pkValue = rowEntity.getPkValue();
        if (pkValue == null) {
            return;
        }
        //是否包含子项目
        boolean showChild = false;
        String showChildStr = pageCache.get(CACHE_CONT_SHOW_CHILD);
        if (showChildStr != null) {
            showChild = "1".equals(showChildStr);
        }
        // Actual paid amounts are shown as payment registration rows followed by project cost
        // split rows. The choice of project and budget follows the same show-child rule as the
        // other fill methods.
        if (Long.parseLong(pkValue.toString()) != 1 && showChild) {
            OutBudgetReportHelper
                    .fillPayRegistration(rowEntity.getDynamicObject("entryproject").getLong("id"),
                            rowEntity.getDynamicObject("projectbudget").getString("id"), performBillEntry);
            OutBudgetReportHelper
                    .fillProCostSplit(rowEntity.getDynamicObject("entryproject").getLong("id"),
                            rowEntity.getDynamicObject("projectbudget").getString("id"), performBillEntry);
        } else {
            String budgetPk = rowEntity.getPkValue().toString();
            OutBudgetReportHelper
                    .fillPayRegistration(Long.parseLong(projectId), budgetPk, performBillEntry);
            OutBudgetReportHelper.fillProCostSplit(Long.parseLong(projectId), budgetPk, performBillEntry);
        }
    }

    /**
     * 填充分录数据 --成本金额
     */
    public static void fillCostAmt(String projectId, DynamicObject rowEntity,
								   DynamicObjectCollection performBillEntry, IPageCache pageCache) {
        if (StringUtils.isEmpty(projectId) || rowEntity == null) {
            return;
        }
        Object pkValue = rowEntity.getPkValue();
        if (pkValue == null) {
            return;
        }
        //是否包含子项目
        boolean showChild = false;
        String showChildStr = pageCache.get(CACHE_CONT_SHOW_CHILD);
        if (showChildStr != null) {
            showChild = "1".equals(showChildStr);
        }
        // Cost amounts come from three sources, added in this order: payment apply cost splits,
        // contract cost splits and project cost splits. In both branches the same project and
        // budget ids are passed to all three calls.
        if (Long.parseLong(pkValue.toString()) != 1 && showChild) {
            OutBudgetReportHelper
                    .fillPayApplyCostSplit(rowEntity.getDynamicObject("entryproject").getLong("id"),
                            rowEntity.getDynamicObject("projectbudget").getString("id"), performBillEntry);
            OutBudgetReportHelper
                    .fillContractCostSplit(rowEntity.getDynamicObject("entryproject").getLong("id"),
                            rowEntity.getDynamicObject("projectbudget").getString("id"), performBillEntry);
            OutBudgetReportHelper
                    .fillProCostSplit(rowEntity.getDynamicObject("entryproject").getLong("id"),
                            rowEntity.getDynamicObject("projectbudget").getString("id"), performBillEntry);
        } else {
            String budgetPk = rowEntity.getPkValue().toString();
            OutBudgetReportHelper
                    .fillPayApplyCostSplit(Long.parseLong(projectId), budgetPk, performBillEntry);
            OutBudgetReportHelper
                    .fillContractCostSplit(Long.parseLong(projectId), budgetPk, performBillEntry);
            OutBudgetReportHelper.fillProCostSplit(Long.parseLong(projectId), budgetPk, performBillEntry);
        }
    }

    /**
     * 收集项目下所有子项目id
     */
    public static void getProjectAllChild(List<Long> idList, DynamicObject project) {
        // Walks the project hierarchy depth first with one query for each node, and adds each
        // child only after all of its own descendants. For A with child B and grandchild C, a call
        // on A adds C and then B. The starting project itself is never added, and idList must be a
        // list that can be changed.
        QFilter parentProFilter = new QFilter("parent", "=", project.getPkValue());
        DynamicObject[] childrenProjectList = BusinessDataServiceHelper.load("bd_project",
                "id,parent", new QFilter[]{parentProFilter});
        //递归所有子项目
        for (DynamicObject child : childrenProjectList) {
            getProjectAllChild(idList, child);
            idList.add(child.getLong("id"));
        }
    }

    /**
     * 根据勾选显示子项目预算数据，将预算分录中子级节点的数据合并计算到对应的父预算中
     */
    public static void sumChildBudgetAmt(DynamicObjectCollection budgetEntryEntity) {

        // 将budgetEntryEntity转为Map，key为id，value为DynamicObject
        Map<Long, DynamicObject> entryMap = budgetEntryEntity.stream().collect(
                Collectors.toMap(row -> row.getLong("id"), row -> row, (existing, replacement) -> existing));

        // 复制一个临时的DynamicObject，集合对象
        DynamicObjectCollection newList = new DynamicObjectCollection();
        // The rows are cloned so that the sums below read each row's own stored amounts. Totals
        // are written back to the original rows, which are reached through entryMap, and never to
        // the clones. If a row were summed after being updated, its already-rolled-up total would
        // be counted a second time in its ancestor.
        for (DynamicObject old : budgetEntryEntity) {
            newList.add((DynamicObject) new CloneUtils(false, false).clone(old.getDataEntityType(), old));
        }

        // 存储所有父级节点
        Set<Long> parentIdSet = new HashSet<>();

        //存储所有行数据，方便后续填充父级预算
        Map<Long, DynamicObject> idToRowData = new HashMap<>();

        //过滤父级预算，整理父级预算，为后续填充数据做准备
        for (DynamicObject treeEntry : newList) {
            // Row id 1, the built-in budget, is skipped. It never becomes a lookup target, so it
            // can't link a child to a higher ancestor, and its pid never marks a parent. Every
            // other row's pid is put into parentIdSet, and that set is what later decides which
            // rows get updated.
            long id = treeEntry.getLong("id");
            // 内置预算不处理
            if (id == 1) {
                continue;
            }
            parentIdSet.add(treeEntry.getLong("pid"));
            idToRowData.put(treeEntry.getLong("id"), treeEntry);
        }

        // 存储所有pid与id对应的数据
        Map<Long, List<DynamicObject>> idToChildrenList = new HashMap<>();
        // Each row is added to the child list of every ancestor, not just its direct parent. For C
        // with parent B and B with parent A, where A's pid is 0, C goes into the lists of both B
        // and A, and B goes into A's list. The walk stops at a null or zero pid. It also stops
        // when an ancestor has no row: parentId then stays the same, hasVis already contains it,
        // and the loop ends. hasVis also breaks pid cycles.
        for (int i = 0; i < newList.size(); i++) {
            DynamicObject treeEntryRow = newList.get(i);
            Long parentId = (Long) treeEntryRow.get("pid");
            Set<Long> hasVis = new HashSet<>();
            while (parentId != null && parentId != 0 && !hasVis.contains(parentId)) {
                hasVis.add(parentId);
                idToChildrenList.computeIfAbsent(parentId, k -> new ArrayList<>()).add(treeEntryRow);
                DynamicObject parentRowData = idToRowData.get(parentId);
                if (parentRowData != null) {
                    parentId = parentRowData.getLong("pid");
                }
            }
        }

        // A parent's total is its own amount plus the own amount of every descendant. With A = 10,
        // B = 5 and C = 2, A becomes 17 and B becomes 7, while C stays at 2. Rows whose id is not
        // in parentIdSet keep their values. entryMap kept the first row for any duplicate id, so
        // only that row receives the totals.
        for (int i = 0; i < newList.size(); i++) {
            DynamicObject parentTreeEntryRow = newList.get(i);

            //父级id
            Long id = parentTreeEntryRow.getLong("id");

            // 获取当前父级为pid对应的所有子级数据集合
            List<DynamicObject> childList = idToChildrenList.getOrDefault(id, new ArrayList<>());

            // 计算当前父级的预算金额
            BigDecimal parentOccupyamt = parentTreeEntryRow.getBigDecimal("occupyamt");
            BigDecimal parentPerformAmt = parentTreeEntryRow.getBigDecimal("performamt");
            BigDecimal parentActualpayamount = parentTreeEntryRow.getBigDecimal("actualpayamount");
            BigDecimal parentBudgetUsedAmt = parentTreeEntryRow.getBigDecimal("budgetusedamt");
            for (DynamicObject rowData : childList) {
                BigDecimal childOccupyAmt = rowData.getBigDecimal("occupyamt");
                parentOccupyamt = parentOccupyamt.add(childOccupyAmt);
                BigDecimal childPerformAmt = rowData.getBigDecimal("performamt");
                parentPerformAmt = parentPerformAmt.add(childPerformAmt);
                BigDecimal childActualpayamount = rowData.getBigDecimal("actualpayamount");
                parentActualpayamount = parentActualpayamount.add(childActualpayamount);
                BigDecimal childBudgetUsedAmt = rowData.getBigDecimal("budgetusedamt");
                parentBudgetUsedAmt = parentBudgetUsedAmt.add(childBudgetUsedAmt);
            }

            if (parentIdSet.contains(id)) {
                entryMap.get(parentTreeEntryRow.getLong("id")).set("occupyamt", parentOccupyamt);
                entryMap.get(parentTreeEntryRow.getLong("id")).set("performamt", parentPerformAmt);
                entryMap.get(parentTreeEntryRow.getLong("id")).set("actualpayamount", parentActualpayamount);
                entryMap.get(parentTreeEntryRow.getLong("id")).set("budgetusedamt", parentBudgetUsedAmt);
            }
        }
    }

    /**
     * 获取总承包预算表数据
     * @param project 项目
     * @return DynamicObjectCollection DynamicObjectCollection
     */
    public static DynamicObjectCollection getTotalBudgetAmount(DynamicObject project) {
        // Only valid budgets whose source type is TOTAL are read. The query returns one flat row
        // per tree entry, holding the budget item name and amount; it does not return one row per
        // budget header.
        QFilter qFilter = new QFilter("project", "=", project.getPkValue());
        //只查询有效预算
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
        return QueryServiceHelper
                .query("pmas_totalbudget", String.join(",", "treeentryentity.budgetitemname", "treeentryentity.budgetamount"),
                        new QFilter[]{qFilter});
    }

    /**
     * 获取立项所属组织相关信息
     */
    public static List<Long> getApprovalProOrg(Object projectId) {

        // When no approval bill exists for the project, an empty list that can be changed is
        // returned.
        List<Long> projectOrgList = new ArrayList<>();

        // 查询立项单
        DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                String.join(",", "org", "department", "syscreateorg", "accountorg", "createorg"),
                new QFilter[]{new QFilter("pro", "=", projectId)});

        if (proApp != null) {
            // The five ids always come in this fixed order: org, department, syscreateorg,
            // accountorg, createorg. Arrays.asList gives a list whose size is fixed, so a caller
            // can't add to it.
            projectOrgList = Arrays
                    .asList(Long.parseLong(proApp.getDynamicObject("org").getPkValue().toString()),
                            Long.parseLong(proApp.getDynamicObject("department").getPkValue().toString()),
                            Long.parseLong(proApp.getDynamicObject("syscreateorg").getPkValue().toString()),
                            Long.parseLong(proApp.getDynamicObject("accountorg").getPkValue().toString()),
                            Long.parseLong(proApp.getDynamicObject("createorg").getPkValue().toString())
                    );
        }
        return projectOrgList;
    }


    /**
     *
     * @param headerList  表头集合
     * @param columnList  列字段集合
     * @param jsonDataList .Json格式的数据集合
     * @param budgetEntryEntity  预算分录集合
     * @param proBudgetColumnKeys 项目预算字段集合
     * @param proBudgetHeaders 项目预算表头集合
     * @param contBudgetColumnKeys 合同预算字段集合
     * @param contBudgetHeaders 合同预算表头集合
     * @param budgetRecordColumnKeys 预算执行字段集合
     * @param budgetRecordHeaders 预算执行表头集合
     */
    public static void initProBudgetExcelData(List<String[]> headerList, List<String[]> columnList,
											  List<JSONArray> jsonDataList, DynamicObjectCollection budgetEntryEntity,
											  String[] proBudgetColumnKeys, String[] proBudgetHeaders,
											  String[] contBudgetColumnKeys, String[] contBudgetHeaders,
											  String[] budgetRecordColumnKeys, String[] budgetRecordHeaders) {
        // Three sheets are appended in order: the budget tree, the contract budgets of detail
        // rows, and the execution records of detail rows. Index i of headerList, columnList and
        // jsonDataList describes the same sheet, so all three lists must stay in step. The key
        // arrays need at least 9, 9 and 12 entries.
        JSONArray jsonArray = new JSONArray();
        // Only rows with a non-empty checkbill are treated as detail budgets. These rows alone
        // feed the second and third sheets.
        Set<DynamicObject> detailBudgetRowSet = new HashSet<>(budgetEntryEntity.size()); // 有明细的预算集合
        // buildTree skips the first entry row, so that row never appears in any sheet.
        Tree tree = buildTree(budgetEntryEntity); // 递归树结构，展示层级
        List<TreeNode> treeNodeList = tree.getList();
        BigDecimal oneHundred = new BigDecimal("100");
        for (int i = 0; i < treeNodeList.size(); i++) {
            TreeNode node = treeNodeList.get(i);
            StringBuilder blank = new StringBuilder();
            int level = node.getLevel();
            // The indent is one four-space block for each level below 1: level 1 gets none and
            // level 3 gets eight spaces.
            while (--level > 0) {
                blank.append("    ");
            }
            DynamicObject budgetEntryRow = node.getData(); // 当前行数据
            JSONObject jsonObject = new JSONObject();
            DynamicObject currency = budgetEntryRow.getDynamicObject("budgetcurrency");
            // When the budget has no currency, amounts are rounded to 10 decimal places.
            int precision = currency == null ? 10 : currency.getInt("amtprecision"); // 预算币别小数位精度
            String checkBill = budgetEntryRow.getString("checkbill");
            if (StringUtils.isNotEmpty(checkBill)) {
                detailBudgetRowSet.add(budgetEntryRow);
            }
            jsonObject.put(proBudgetColumnKeys[0], String.format("%s%s", blank, budgetEntryRow.getString("name")));
            jsonObject.put(proBudgetColumnKeys[1], budgetEntryRow.getBigDecimal("budgetamount").setScale(precision, RoundingMode.HALF_UP));
            jsonObject.put(proBudgetColumnKeys[2], budgetEntryRow.getBigDecimal("remindamt").setScale(precision, RoundingMode.HALF_UP));
            jsonObject.put(proBudgetColumnKeys[3], budgetEntryRow.getBigDecimal("controlamt").setScale(precision, RoundingMode.HALF_UP));
            jsonObject.put(proBudgetColumnKeys[4], budgetEntryRow.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
            jsonObject.put(proBudgetColumnKeys[5], budgetEntryRow.getBigDecimal("performamt").setScale(precision, RoundingMode.HALF_UP));
            jsonObject.put(proBudgetColumnKeys[6], budgetEntryRow.getBigDecimal("actualpayamount").setScale(precision, RoundingMode.HALF_UP));
            jsonObject.put(proBudgetColumnKeys[7], budgetEntryRow.getBigDecimal("remainamt").setScale(precision, RoundingMode.HALF_UP));
            // remainrate is stored as a fraction and shown as a percent with two decimals: 0.12345
            // becomes 12.345 and rounds HALF_UP to 12.35.
            BigDecimal remainRate = budgetEntryRow.getBigDecimal("remainrate").multiply(oneHundred);
            jsonObject.put(proBudgetColumnKeys[8], remainRate.setScale(2, RoundingMode.HALF_UP));
            jsonArray.add(jsonObject);
        }
        headerList.add(proBudgetHeaders);
        columnList.add(proBudgetColumnKeys);
        jsonDataList.add(jsonArray);
        // A new array is started for each sheet, because the finished one is now held by
        // jsonDataList.
        jsonArray = new JSONArray();

        // Detail rows are kept in a HashSet, so the second sheet doesn't follow the tree order of
        // the first.
        for (DynamicObject detailBudgetRow : detailBudgetRowSet) {
            DynamicObject currency = detailBudgetRow.getDynamicObject("budgetcurrency");
            int precision = currency == null ? 10 : currency.getInt("amtprecision"); // 预算币别小数位精度
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", detailBudgetRow.getPkValue());
            // Contract budgets hold only a reference to the contract. Their contracts are then
            // loaded together in one batch, so that bill number, name and status can be read
            // without a query per row.
            DynamicObject[] contBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract,occupyamt,contractsubmitamt,contractauditamt,settlesubmitamt,settleauditamt,payapplysubmitamt,payapplyauditamt,actualsubmitamt,actualauditamt,projectcurrency",
                    new QFilter[]{budgetItemFilter});
            Set<Object> contractIdSet = new HashSet<>(contBudgets.length);
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    contractIdSet.add(contract.getPkValue());
                }
            }
            DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIdSet.toArray(), EntityMetadataCache.getDataEntityType("pmct_contracttpl"));
            Map<Object, DynamicObject> contractMap = new HashMap<>(contracts.length);
            for (DynamicObject contract : contracts) {
                contractMap.put(contract.getPkValue(), contract);
            }
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    JSONObject jsonObject = new JSONObject();
                    // The reference is replaced with the fully loaded contract before its fields
                    // are read. Contract budgets with no contract are skipped completely.
                    contract = contractMap.get(contract.getPkValue());
                    jsonObject.put(contBudgetColumnKeys[0], detailBudgetRow.getString("name"));
                    jsonObject.put(contBudgetColumnKeys[1], contract.get("billno"));
                    jsonObject.put(contBudgetColumnKeys[2], contract.get("billname"));
                    // The status column is left out when the stored status doesn't match a
                    // StatusEnum value.
                    StatusEnum statusEnum = StatusEnum.getEnumByValue(contract.get("billstatus"));
                    if (statusEnum != null) {
                        jsonObject.put(contBudgetColumnKeys[3], statusEnum.getName());
                    }
                    jsonObject.put(contBudgetColumnKeys[4], contBudget.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(contBudgetColumnKeys[5], contBudget.getBigDecimal("contractsubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(contBudgetColumnKeys[6], contBudget.getBigDecimal("settlesubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(contBudgetColumnKeys[7], contBudget.getBigDecimal("payapplysubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(contBudgetColumnKeys[8], contBudget.getBigDecimal("actualsubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonArray.add(jsonObject);
                }
            }
        }

        headerList.add(contBudgetHeaders);
        columnList.add(contBudgetColumnKeys);
        jsonDataList.add(jsonArray);
        jsonArray = new JSONArray();

        // Execution records are loaded with the same primary keys as the detail budget rows, so
        // each record shares its key with its budget row. Each performentry line becomes one row
        // of the third sheet.
        Set<Object> detailBudgetRowIdSet = detailBudgetRowSet.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        DynamicObject[] budgetPerforms = BusinessDataServiceHelper.load(detailBudgetRowIdSet.toArray(), EntityMetadataCache.getDataEntityType("pmas_projectbudgetperform"));
        for (DynamicObject budgetPerform : budgetPerforms) {
            // Here the precision comes from the execution record's own currency, not from the
            // budget row's currency, and it again falls back to 10 places.
            DynamicObject currency = budgetPerform.getDynamicObject("currency");
            int precision = currency == null ? 10 : currency.getInt("amtprecision"); // 预算币别小数位精度
            DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
            for (DynamicObject performEntryObj : performEntry) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(budgetRecordColumnKeys[0], budgetPerform.get("name"));
                DynamicObject contract = performEntryObj.getDynamicObject("contract");
                if (contract != null) {
                    jsonObject.put(budgetRecordColumnKeys[1], contract.get("billno"));
                    jsonObject.put(budgetRecordColumnKeys[2], contract.get("billname"));
                }
                if (performEntryObj.getDynamicObject("billtype") != null) {
                    jsonObject.put(budgetRecordColumnKeys[3], performEntryObj.getDynamicObject("billtype").getLocaleString("name"));
                }
                jsonObject.put(budgetRecordColumnKeys[4], performEntryObj.getString("billno"));
                jsonObject.put(budgetRecordColumnKeys[5], performEntryObj.getString("billname"));
                jsonObject.put(budgetRecordColumnKeys[6], performEntryObj.getBigDecimal("billamt").setScale(precision, RoundingMode.HALF_UP));
                StatusEnum statusEnum = StatusEnum.getEnumByValue(performEntryObj.getString("billstatus"));
                if (statusEnum != null) {
                    jsonObject.put(budgetRecordColumnKeys[7], statusEnum.getName());
                }
                if (performEntryObj.getDynamicObject("billcreator") != null) {
                    jsonObject.put(budgetRecordColumnKeys[8], performEntryObj.getDynamicObject("billcreator").getLocaleString("name"));
                }
                jsonObject.put(budgetRecordColumnKeys[9], performEntryObj.getDate("billcreatedate"));
                if (performEntryObj.getDynamicObject("billauditor") != null) {
                    jsonObject.put(budgetRecordColumnKeys[10], performEntryObj.getDynamicObject("billauditor").getLocaleString("name"));
                }
                jsonObject.put(budgetRecordColumnKeys[11], performEntryObj.getDate("billauditdate"));
                jsonArray.add(jsonObject);
            }
        }
        headerList.add(budgetRecordHeaders);
        columnList.add(budgetRecordColumnKeys);
        jsonDataList.add(jsonArray);
    }

    /**
     * 按id、pid构建预算树，跳过第一行
     */
    public static Tree buildTree(DynamicObjectCollection budgetEntryEntity) {
        // Index 0 is skipped, so the first row is never a node. Ids and pids are passed as
        // strings, and the row itself is kept as the node data.
        List<TreeNode> nodesList = new ArrayList<>(budgetEntryEntity.size());
        for (int i = 1; i < budgetEntryEntity.size(); i++) {
            DynamicObject row = budgetEntryEntity.get(i);
            String id = row.getString("id");
            String pid = row.getString("pid");
            nodesList.add(new TreeNode(id, pid, "", row));
        }
        return Tree.buildTreeByPid(nodesList);
    }

    /**
     * 构建分录行数据
     *
     * @param performEntryObj     执行分录行数据
     * @param dynamicObjectType   业务对象类型
     * @param currency            本位币
     * @return DynamicObject 分录行
     */
    public static DynamicObject buildPerformEntry(DynamicObject performEntryObj,
												  DynamicObjectType dynamicObjectType, DynamicObject currency) {
        DynamicObject billType = performEntryObj.getDynamicObject("billtype");
        // Returns null unless performtype is true or the bill type number is pmct_applymentpay, so
        // callers must check for null before adding the row.
        if (!performEntryObj.getBoolean("performtype") && (billType == null || !billType.getString("number").equals("pmct_applymentpay"))) {
            return null;
        }
        // The new row reuses the source line's primary key as its id, so running this on the same
        // source line twice gives two rows with the same id.
        DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
        budgetEntry.set("id", performEntryObj.getPkValue());
        budgetEntry.set("billtype", billType);
        budgetEntry.set("billno", performEntryObj.getString("billno"));
        budgetEntry.set("billname", performEntryObj.getString("billname"));
        budgetEntry.set("billamt", performEntryObj.getBigDecimal("billamt"));
        budgetEntry.set("billstatus", performEntryObj.getString("billstatus"));
        budgetEntry.set("billcreator", performEntryObj.getDynamicObject("billcreator"));
        budgetEntry.set("billcreatedate", performEntryObj.getDate("billcreatedate"));
        budgetEntry.set("billauditor", performEntryObj.getDynamicObject("billauditor"));
        budgetEntry.set("billauditdate", performEntryObj.getDate("billauditdate"));
        budgetEntry.set("billid", performEntryObj.getLong("billid"));
        // billcurrency is set only when a currency is given; otherwise the new row keeps whatever
        // default its type gives that field.
        if(currency != null) {
            budgetEntry.set("billcurrency", currency);
        }
        return budgetEntry;
    }
}
