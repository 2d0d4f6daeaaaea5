/*
 * Works out a project's approved amount for one year by falling back through several sources, and
 * its latest overall approved amount from audited amount-adjustment bills. The yearly lookup
 * prefers a caller-supplied approval. Failing that, it uses a checked approval applied for in that
 * year, then that year's budget control bill of the OUT budget type, then the most recently
 * audited checked adjustment for that year. When none exists, or project or year is null, the
 * result is zero.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * 项目立项通用帮助类
 *
 */
public class ProjectInitiationHelper {

    /**
     * 获取最近年度批复金额
     *
     * @param year    组织年度
     * @param project 项目
     * @return 年度批复金额
     */
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project) {
        return obtainLastApprovalAmt(year, project, null);
    }

    /**
     * 获取最近年度批复金额
     *
     * @param year      组织年度
     * @param project   项目
     * @param approval  项目批复
     * @return 年度批复金额
     */
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project,
        DynamicObject approval) {
        BigDecimal yearApprovalAmt = BigDecimal.ZERO;
        if (project != null && year != null) {
            // Only the calendar year of the date is used, taken in the JVM's default time zone.
            int organizationYear = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                .getYear();
            //未传入项目批复时，按组织年度查询已审核的项目批复
            if (approval == null) {
                // 1.组织年度的项目批复
                QFilter qFilter = new QFilter("pro", QCP.equals,
                    Long.parseLong(project.getPkValue().toString()));
                qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                qFilter.and("YEAR(projectapplydate)", QCP.equals, organizationYear);
                approval = BusinessDataServiceHelper
                    .loadSingle("pmas_pro_approval", String
                        .join(",", "proyearbudgetamt", "projectapplydate", "createtime"), new QFilter[] {qFilter});
            }
            if (approval != null) {
                // Only the year budget amount is read, so a caller-supplied approval must have
                // proyearbudgetamt loaded.
                yearApprovalAmt = approval.getBigDecimal("proyearbudgetamt");
            } else {
                // 2.年度预算控制
                QFilter qFilter = new QFilter("yproject", QCP.equals,
                    Long.parseLong(project.getPkValue().toString()));
                qFilter.and("ybudgettype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
                qFilter.and("YEAR(yyear)", QCP.equals, organizationYear);
                DynamicObject yBudgetCtrlBill = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl",
                    new QFilter[] {qFilter});
                if (yBudgetCtrlBill != null) {
                    yearApprovalAmt = yBudgetCtrlBill.getBigDecimal("yearproamt");
                } else {
                    // 3.批复金额调整
                    qFilter = new QFilter("project", QCP.equals,
                        Long.parseLong(project.getPkValue().toString()));
                    qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    qFilter.and("YEAR(year)", QCP.equals, organizationYear);
                    // Sorting by audit date descending puts the latest audited adjustment at index
                    // 0; an empty result keeps the zero default.
                    DynamicObject[] amtModifyBills = QueryDataServiceUtils.loadDyn(
                        "pmas_approval_amtmodify",
                        "id,afterproyearamt,year", new QFilter[] {qFilter},
                        " auditdate desc");
                    // 存在调整单时，取最近审核的调整后年度金额
                    if (amtModifyBills.length > 0) {
                        yearApprovalAmt = amtModifyBills[0].getBigDecimal("afterproyearamt");
                    }
                }
            }
        }
        return yearApprovalAmt;
    }

    /**
     * 获取最近批复金额
     *
     * @param year        组织年度
     * @param projectId   项目Id
     * @param approvalAmt 立项批复金额
     * @return 最近批复金额
     */
    public BigDecimal getLastApprovalAmt(Date year, Object projectId, BigDecimal approvalAmt) {
        // 批复金额调整
        QFilter qFilter = new QFilter("project", QCP.equals, projectId);
        // Unlike the yearly lookup, this query filters only by project and checked status. The
        // latest audited adjustment from any year therefore wins, and its afterproamt replaces the
        // passed amount. With no adjustment, approvalAmt is returned unchanged, even if null.
        qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        DynamicObject[] amtModifyBills = QueryDataServiceUtils.loadDyn(
            "pmas_approval_amtmodify",
            "id,afterproyearamt,year,afterproamt", new QFilter[] {qFilter},
            " auditdate desc");
        // 存在调整单时，取最近审核的调整后金额
        if (amtModifyBills.length > 0) {
            approvalAmt = amtModifyBills[0].getBigDecimal("afterproamt");
        }
        return approvalAmt;
    }
}
