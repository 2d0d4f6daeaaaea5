/*
 * Moves existing project execution status records to the period-balance query mode. For every
 * project created no later than the given time, it looks for an audited project approval whose
 * split type is the control-and-adjust mode. If one exists, it takes that project's execution
 * status record whose budget query type is still empty. It stamps each budget entry with the
 * approval's organization and budget period and with the record's budget project id, number and
 * name. It copies the split type, marks the record with PERIOD_BALANCE, and saves all changed
 * records together in one batch at the end.
 */
package kd.pmgt.pmbs.business.dataupdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

public class ProjectExecStatusDataUpdateService {
	private static final Log LOG = LogFactory.getLog(ProjectExecStatusDataUpdateService.class);
	public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
	/**
	 * Marker written to budgetquerytype; once a record holds it, the empty-type filter below no
	 * longer matches it, so a repeated run skips records already updated.
	 */
	public static final String PERIOD_BALANCE = "periodBalance";
	/**
	 * @param updateDataTime 只处理创建时间不晚于该时间的项目，为null时不做任何处理
	 */
	public void updateByDate(Date updateDataTime) {
		if (updateDataTime == null) {
			return;
		}
		List<DynamicObject> result = new ArrayList<>();
		QFilter createTimeFilter = new QFilter("createtime", "<=", updateDataTime);
		// Loads every matching project; only the primary key is used afterwards, to find the
		// approval.
		DynamicObject[] projects = QueryDataServiceUtils.loadDyn("bd_project", "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,createorg,org,useorg,ctrlstrategy,group,planbegindate,planenddate,prostatus,proaddress", new QFilter[] { createTimeFilter });
		for (DynamicObject project : projects) {
			DynamicObject projectApproval = getProjectApproval(project);
			if (projectApproval != null) {
				QFilter projectFilter = new QFilter("project", "=", projectApproval.getDynamicObject("pro").getPkValue());
				// Selects only records not yet converted, which keeps the update from being
				// applied twice to the same record.
				QFilter queryTypeFilter = new QFilter("budgetquerytype", "=", "");
				// The first query loads only the id; the full record, including its budgetentry
				// collection, is loaded by primary key on the next line.
				DynamicObject projectExecstatusId = BusinessDataServiceHelper.loadSingle("pmsc_projectexecstatus", "id", new QFilter[] { projectFilter, queryTypeFilter });
				if (projectExecstatusId != null) {
					DynamicObject projectExecstatusInfo = BusinessDataServiceHelper.loadSingle(projectExecstatusId.getPkValue(), "pmsc_projectexecstatus");
					DynamicObjectCollection budgetEntries = projectExecstatusInfo.getDynamicObjectCollection("budgetentry");
					DynamicObject org = projectApproval.getDynamicObject("org");
					// A missing org or period is only logged; the null is still written into every
					// entry.
					if (org == null) {
						LOG.info("org is null, projectApproval id is : " + projectApproval.getPkValue());
					}
					Date period = projectApproval.getDate("budgetperiod");
					if (period == null) {
						LOG.info("period is null, projectApproval id is : " + projectApproval.getPkValue());
					}
					long budgetProId = projectExecstatusInfo.getLong("budgetpro");
					String budgetProNumber = projectExecstatusInfo.getString("budgetpronumber");
					String budgetProName = projectExecstatusInfo.getString("budgetproname");
					// Every entry gets the same organization, period and budget project values,
					// taken from the approval and the record header.
					budgetEntries.forEach(budgetEntry -> {
						budgetEntry.set("undertakeorg", org);
						budgetEntry.set("undertakeperiod", period);
						budgetEntry.set("entryproid", budgetProId);
						budgetEntry.set("entrypronumber", budgetProNumber);
						budgetEntry.set("entryproname", budgetProName);
					});
					projectExecstatusInfo.set("splittype", projectApproval.getString("splittype"));
					projectExecstatusInfo.set("budgetquerytype", PERIOD_BALANCE);
					LOG.info("waiting for updating data id: " + projectExecstatusInfo.getPkValue());
					result.add(projectExecstatusInfo);
				}
			}
		}
		// Saves in one call after the loop; if nothing matched, an empty array is passed.
		SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
	}
	private DynamicObject getProjectApproval(DynamicObject project) {
		if (project == null) {
			return null;
		}
		QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
		QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		QFilter splitTypeFilter = new QFilter("splittype", "=", BudgetCtlModeEnum.CONTROLANDADJUST.getValue());
		// Several approvals may match; only the first row returned is used, and it is then
		// reloaded in full so that org, budgetperiod and splittype can be read.
		DynamicObject[] projectApprovalArray = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "id", new QFilter[]{projectFilter, billStatusFilter, splitTypeFilter});
		if (projectApprovalArray.length == 0) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(projectApprovalArray[0].getPkValue(), EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
	}
}
