/*
 * Supplies filters and tree data for project kinds and mirrors bd_projectkind records into the
 * pmbs_projectkind copy. The filter methods turn the ids of enabled pmbs_projectkind rows into an
 * id IN filter, which the tree builders combine with enabled and status C conditions when reading
 * bd_projectkind through ConstructorTreeDataHelper. syncToPMGT copies or re-enables kinds, gives
 * each synced kind without one a default control setting, disables removed kinds and deletes their
 * settings, then saves kinds and settings in two batches. The getDef methods look up default bill
 * types by number for those settings.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.InvestBudgetEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * 项目类别帮助类
 *
 */
public class ProjectKindHelper {

    /**
     * Builds an id IN filter from every enabled pmbs_projectkind row; when none are enabled the id
     * list is empty.
     */
    public static QFilter projectKindIdFilter(){
        QFilter enableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());
        DynamicObject[] pmbsProkinds = QueryDataServiceUtils.loadDyn("pmbs_projectkind", "id",
                new QFilter[] {enableFilter});
        List<Long> ids = Arrays.stream(pmbsProkinds).map(kind -> Long.parseLong(kind.getPkValue().toString()))
                .collect(Collectors.toList());
        return new QFilter("id", QCP.in, ids);
    }

    /**
     * 项目类别树
     *
     * @param view 视图
     * @param treeKey 树KEY
     * @param rootNodeName 根节点名称
     * @param idFilter ID过滤条件
     * @param showNumber 是否显示编号
     * @return 树节点
     */
    public static String buildProjectKindTree(IFormView view, String treeKey, String rootNodeName,
        QFilter idFilter,
        boolean showNumber) {
        // Restricts the tree to kinds synced and enabled in pmbs_projectkind unless the caller
        // passes its own id filter; showNumber is handed on to the tree construction.
        List<QFilter> filterList = getProjectKindFilter(idFilter);
        ConstructorTreeDataHelper tree = new ConstructorTreeDataHelper(view, treeKey,
            "bd_projectkind", rootNodeName);
        tree.setQFilters(filterList.toArray(new QFilter[filterList.size()]));
        return tree.constructorTreeData(showNumber);
    }

    /**
     * 项目类别过滤条件
     *
     * @param idFilter ID过滤条件
     * @return 过滤条件列表
     */
    public static List<QFilter> getProjectKindFilter(QFilter idFilter) {
        // Enable is compared with the literal "1" and status with "C", the same values syncToPMGT
        // writes on re-enabled and newly copied kinds.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");

        // A null idFilter is replaced by the ids of enabled pmbs_projectkind rows; the number
        // field is loaded, but only each row's primary key is used.
        if (idFilter == null) {
            DynamicObject[] pmbsProkinds = QueryDataServiceUtils.loadDyn("pmbs_projectkind",
                "number",
                new QFilter[] {enableFilter});
            List<Long> ids = new ArrayList<>(10);
            for (DynamicObject kind : pmbsProkinds) {
                ids.add(Long.parseLong(kind.getPkValue().toString()));
            }
            idFilter = new QFilter("id", QCP.in, ids);
        }

        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(idFilter);
        filterList.add(enableFilter);
        filterList.add(statusFilter);

        return filterList;
    }

    /**
     * 项目类别树
     *
     * @param view 视图
     * @return 树节点
     */
    public static List<TreeNode> getProjectKindTreeNodeWithoutRoot(IFormView view) {
        // With the default filter, only kinds that are synced and enabled in pmbs_projectkind, and
        // also enabled with status C in bd_projectkind, are returned.
        List<QFilter> filterList = getProjectKindFilter(null);
        DynamicObject[] projectKinds = QueryDataServiceUtils.loadDyn("bd_projectkind", "number,parent,name",
                filterList.toArray(new QFilter[filterList.size()]));
        ConstructorTreeDataHelper helper = new ConstructorTreeDataHelper(view);
        return helper.getChildNodes(projectKinds, false);
    }

    /**
     * 将bd_projectkind的项目类别数据同步到PMBS
     * 
     * @param pmgtNewIds 需新增或启用的项目类别ID
     * @param deleteIds 需停用的项目类别ID
     */
    public static void syncToPMGT(Set<Long> pmgtNewIds, Set<Long> deleteIds) {
        // Kind changes and new control settings are collected in these lists and saved in bulk at
        // the end; only the deletion of control settings happens immediately inside the loop.
        List<DynamicObject> pmbsProjectKindList = new ArrayList<>(10);
        List<DynamicObject> proKindCtrlSettingList = new ArrayList<>();
        DynamicObjectType proKindCtrlSettingtype = EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting");
        DynamicObjectType projectKindtype = EntityMetadataCache.getDataEntityType("pmbs_projectkind");

        for (Long id : pmgtNewIds) {
            // 根据ID查询PMBS项目类别,如果不存在，则从bd_projectkind复制
            // 如果存在，但停用，则改成启用
            DynamicObject pmbsProjectKind =
                    BusinessDataServiceHelper.loadSingle("pmbs_projectkind", "enable", new QFilter[] {new QFilter("id",
                            QCP.equals, id)});
            // No pmbs copy exists yet, so the bd_projectkind record is copied field by field under
            // the same id, giving both entities the same primary key. Each id in pmgtNewIds must
            // therefore exist in bd_projectkind.
            if (pmbsProjectKind == null) {
                DynamicObject bdProjectKind = BusinessDataServiceHelper.loadSingle(id, "bd_projectkind");
                pmbsProjectKind = new DynamicObject(projectKindtype);
                pmbsProjectKind.set("id", bdProjectKind.get("id"));
                pmbsProjectKind.set("createorg", bdProjectKind.get("createorg"));
                pmbsProjectKind.set("number", bdProjectKind.get("number"));
                pmbsProjectKind.set("name", bdProjectKind.get("name"));
                pmbsProjectKind.set("parent", bdProjectKind.get("parent")); // 父级
                pmbsProjectKind.set("ctrlstrategy", bdProjectKind.get("ctrlstrategy")); // 控制策略
                pmbsProjectKind.set("createtime", bdProjectKind.get("createtime"));
                pmbsProjectKind.set("modifytime", bdProjectKind.get("modifytime"));
                pmbsProjectKind.set("modifier", bdProjectKind.get("modifier"));
                pmbsProjectKind.set("org", bdProjectKind.get("org"));
                pmbsProjectKind.set("masterid", bdProjectKind.get("masterid"));
                pmbsProjectKind.set("enable", bdProjectKind.get("enable"));
                pmbsProjectKind.set("level", bdProjectKind.get("level")); // 级次
                pmbsProjectKind.set("creator", bdProjectKind.get("creator"));
                pmbsProjectKind.set("longnumber", bdProjectKind.get("longnumber")); // 长编码
                pmbsProjectKind.set("fullname", bdProjectKind.get("fullname"));
                pmbsProjectKind.set("isleaf", bdProjectKind.get("isleaf")); // 是否末级
                // Status is set to C rather than copied, which keeps the new row visible to
                // getProjectKindFilter.
                pmbsProjectKind.set("status", "C"); // 状态
                pmbsProjectKind.set("useorg", bdProjectKind.get("useorg"));

                pmbsProjectKindList.add(pmbsProjectKind);
            } else if (pmbsProjectKind.getString("enable").equals("0")) {
                pmbsProjectKind = BusinessDataServiceHelper.loadSingle(id, "pmbs_projectkind");
                pmbsProjectKind.set("enable", "1");
                pmbsProjectKindList.add(pmbsProjectKind);
            }

            // A default control setting is created only when the kind has none yet, so syncing the
            // same id again adds no duplicate.
            QFilter qFilter = new QFilter("projectkind", QCP.equals, id);
            DynamicObject[] projectKindCtls = QueryDataServiceUtils.loadDyn("pmbs_prokindctrlsetting",
                    "id",  new QFilter[] {qFilter});
            if(null == projectKindCtls || projectKindCtls.length < 1) {
                DynamicObject[] proStages = QueryDataServiceUtils.loadDyn("pmbs_projectstage",
                        "id",  new QFilter[] {new QFilter("number",QCP.equals, ProjectStageEnum.PROPOSALSTAGE_S.getValue())});
                DynamicObject[] budgetStages = QueryDataServiceUtils.loadDyn("pmbs_budgetstage",
                        "id",  new QFilter[] {new QFilter("number",QCP.equals, BudgetStageEnum.PREINSTALL_4.getValue())});
                // The default needs both the proposal project stage and the budget stage record;
                // if either lookup finds nothing, the kind is synced without a control setting.
                if(proStages != null && proStages.length >0 && null != budgetStages && budgetStages.length > 0) {
                    DynamicObject proStage = proStages[0];
                    DynamicObject budgetStage = budgetStages[0];
	                // 增加一条项目类别控制设置默认数据
	                DynamicObject setting = new DynamicObject(proKindCtrlSettingtype);
	                setting.set("enable", true);
	                // The setting references this iteration's kind object, which for a newly
	                // copied kind is not yet stored; it is saved with the kinds batch before the
	                // settings batch.
	                setting.set("projectkind", pmbsProjectKind);
	                setting.set("budgetcontrolmode",BudgetCtlModeEnum.NOTCONTROL.getValue());	                
	                
	                // One project stage entry and one budget stage entry are added, each holding
	                // only the primary key of the stage found above.
	                DynamicObjectCollection projectStageEntity = setting.getDynamicObjectCollection("projectstageentry"); // 项目阶段
	                DynamicObject proEntry = new DynamicObject(projectStageEntity.getDynamicObjectType());	                
	                proEntry.set("projectstage", proStage.getPkValue());
	                projectStageEntity.add(proEntry);
	                
	                DynamicObjectCollection budgetStageEntity = setting.getDynamicObjectCollection("budgetstageentry"); // 预算阶段
	                DynamicObject budgetentry = new DynamicObject(budgetStageEntity.getDynamicObjectType());	                
	                budgetentry.set("budgetstage", budgetStage.getPkValue());
	                budgetStageEntity.add(budgetentry);	                
	                
	                setting.set("budgetcontrolmode","0"); // 预算控制方式：不控制
	                setting.set("projectcostcontrol","0"); // 项目成本控制：不控制
	                
	                // 设置默认单据类型，
	            	DynamicObject proBillType = getDefProApprovalBillType(); // 项目批复单据类型
	            	// Each default bill type is looked up by number and left unset when no such
	            	// bill type exists.
	            	if(proBillType != null) {
	            		setting.set("probilltype", proBillType);
	            	}
	            	
	            	DynamicObject proposalBillType = getDefProjectProposalBillType(); // 项目建议书单据类型		            	
	            	if(proposalBillType != null) {
	            		setting.set("proposalbilltype", proposalBillType);
	            	}	            	
	            	
	            	DynamicObject proApplyBillType = getDefProApplyBillType(); // 投资预算申报单据类型
	            	if(proApplyBillType != null) {
	            		setting.set("proapplybilltype", proApplyBillType);
	            	}
	            	            	
	            	
	                // 项目类别控制设置中-预算及预算外投资额度管控方式，默认提醒控制
	            	setting.set("proposalctrlapplyamt",InvestBudgetEnum.REMINDER_CONTROL.getValue());
	            	setting.set("applyctrlapprovalamt",InvestBudgetEnum.REMINDER_CONTROL.getValue());
	            	setting.set("budgetauditctrldrawupamt",InvestBudgetEnum.REMINDER_CONTROL.getValue());
	                
	            	proKindCtrlSettingList.add(setting);       
                }
            }
        }

        for (Long id : deleteIds) {
            // 判断是否存在，存在的话就将启用状态改为停用
            DynamicObject pmbsProjectKind =
                    BusinessDataServiceHelper.loadSingle("pmbs_projectkind", "enable", new QFilter[] {new QFilter("id",
                            QCP.equals, id)});
            // Only kinds that exist and are enabled are switched to 0; missing or already disabled
            // ids are skipped, but their control settings are still deleted.
            if (pmbsProjectKind != null && pmbsProjectKind.getString("enable").equals("1")) {
                pmbsProjectKind = BusinessDataServiceHelper.loadSingle(id, "pmbs_projectkind");
                pmbsProjectKind.set("enable", "0");
                pmbsProjectKindList.add(pmbsProjectKind);
            }
            // 删除项目类别控制设置
            QFilter qFilter = new QFilter("projectkind", QCP.equals, id);
            DynamicObject[] projectKindCtls = QueryDataServiceUtils.loadDyn("pmbs_prokindctrlsetting",
                    "id",  new QFilter[] {qFilter});
            if(projectKindCtls != null && projectKindCtls.length >0) {
            	// Deletion runs at once instead of in the batch. New settings are only saved at
            	// the end, so an id present in both sets keeps the setting built for it above.
            	DeleteServiceHelper.delete("pmbs_prokindctrlsetting", new QFilter[] {qFilter});
            }
        }

        // 批量保存
        if(!pmbsProjectKindList.isEmpty()) {        	
        	// Kinds are saved before control settings so the settings' projectkind references
        	// point at stored rows.
        	SaveServiceHelper.save(pmbsProjectKindList.toArray(new DynamicObject[pmbsProjectKindList.size()]));
        }
        
        if(!proKindCtrlSettingList.isEmpty()) {
        	SaveServiceHelper.save(proKindCtrlSettingList.toArray(new DynamicObject[proKindCtrlSettingList.size()]));
        }        
    }

    /**
     * Returns the bill type numbered pmas_pro_approval_general with only its id loaded, or null
     * when there is none.
     */
    public static DynamicObject getDefProApprovalBillType() {
        // 按编码取默认单据类型
    	QFilter numberFilter = new QFilter("number", QCP.equals, "pmas_pro_approval_general");
        return BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[] {numberFilter});
    }

    /**
     * Same lookup for the bill type numbered pmim_projectproposal_general; null when absent.
     */
    public static DynamicObject getDefProjectProposalBillType() {
        // 按编码取默认单据类型
    	QFilter numberFilter = new QFilter("number", QCP.equals, "pmim_projectproposal_general");
        return BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[] {numberFilter});
    }    
    
    /**
     * Same lookup for the bill type numbered pmas_approval_apply_BT_S; null when absent.
     */
    public static DynamicObject getDefProApplyBillType() {
        // 按编码取默认单据类型
    	QFilter numberFilter = new QFilter("number", QCP.equals, "pmas_approval_apply_BT_S");
        return BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[] {numberFilter});
    }       
}
