/*
 * Keeps the project budget control records, a total record (pmas_totalbudgetctrl) and year records
 * (pmas_ybudgetctrl), in step with total and year budget bills, and answers queries about them.
 * The four update methods share one pattern: load or create the header, set header amounts and
 * rates, snapshot and clear the detail rows, then rebuild one row per bill tree row while reusing
 * old rows matched by project budget id, and save once. Warning and control rates come from
 * getProjectBudgetControlRate and getBudgetControlRatio, which fall back from project to
 * organization to parent organizations, with 100 as the default. The other methods read the same
 * records: existence checks, cumulative sums, usage checks, tree back-fill into bills, and
 * relinking bill rows after mapping audits.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ControlStrategyEnum;
import kd.pmgt.pmbs.common.enums.ControlTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 项目预算控制工具类
 */
public class ProBudgetControlHelper {

    /**
     * Written to only when the budget year date cannot be parsed while deriving a year record from
     * a total budget.
     */
    private final static Log logger = LogFactory.getLog(ProBudgetControlHelper.class);

    /**
     * 保存项目后，根据项目总预算生成或者更新 总预算控制表
     *
     * @param totalBudgetBill 总预算单据
     */
    public static void updateTotalBudgetCtrlData(DynamicObject totalBudgetBill) {
        // With no project nothing is loaded or saved. The project primary key is parsed as a long
        // from its string form, so it must be numeric.
        DynamicObject project = totalBudgetBill.getDynamicObject("project");
        if (project != null) {
            QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
            // Any source type other than "IN", including null, is treated as "OUT". Control
            // records therefore only ever carry these two budget types, and the lookup and every
            // row use the normalized value.
            String sourceType = StringUtils.equals("IN", totalBudgetBill.getString("sourcetype")) ? "IN" : "OUT";
            qFilter.and("tbudgettype", "=", sourceType);
            // One total control record is looked up per project and budget type. When none exists,
            // a blank one is built from entity metadata, so this path both creates and updates.
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
            if (totalBudgetCtrl == null) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
                totalBudgetCtrl = new DynamicObject(dt);
            }
            // 设置总预算基础信息
            totalBudgetCtrl.set("tproject", project);
            totalBudgetCtrl.set("tbudgettype", sourceType);
            totalBudgetCtrl.set("tcurrency", totalBudgetBill.getDynamicObject("currency"));
            totalBudgetCtrl.set("proappamt", totalBudgetBill.getBigDecimal("proapprovalamt"));
            totalBudgetCtrl.set("tbudgetamt", totalBudgetBill.getBigDecimal("totalamount"));
            totalBudgetCtrl.set("toricurrency", totalBudgetBill.getDynamicObject("oricurrency"));
            totalBudgetCtrl.set("proapporiamt", totalBudgetBill.getBigDecimal("oriproapprovalamt"));
            totalBudgetCtrl.set("tbudgetoriamt", totalBudgetBill.getBigDecimal("oritotalamount"));
            //初次取时，累计的值等于创建项目预算的初始值
            Map<Long, BigDecimal> countMap = ProBudgetControlHelper.countYearAddUpAmt(project, sourceType);
            if (countMap.isEmpty()) {
                totalBudgetCtrl.set("tsumbudamt", totalBudgetBill.getBigDecimal("totalamount"));
            } else if (countMap.get(Long.parseLong(project.getPkValue().toString())) != null) {
                totalBudgetCtrl.set("tsumbudamt", countMap.get(Long.parseLong(project.getPkValue().toString())));
            }
            // 原币累计值
            Map<Long, BigDecimal> countOriMap = ProBudgetControlHelper.countYearAddUpOriAmt(project, sourceType);
            if (countOriMap.isEmpty()) {
                totalBudgetCtrl.set("tsumbudoriamt", totalBudgetBill.getBigDecimal("oritotalamount"));
            } else if (countOriMap.get(Long.parseLong(project.getPkValue().toString())) != null) {
                totalBudgetCtrl.set("tsumbudoriamt", countOriMap.get(Long.parseLong(project.getPkValue().toString())));
            }

            // 获取预警控制阈值
            if (!StringUtils.equals("IN", sourceType)) {
                // 获取总预算配置阈值
                Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project);
                BigDecimal totalRemindRate = budgetParamMap.get("remindrate");
                BigDecimal totalControlRate = budgetParamMap.get("controlrate");
                totalBudgetCtrl.set("tremindrate", totalRemindRate);
                totalBudgetCtrl.set("tcontrolrate", totalControlRate);
            }

            DynamicObjectCollection treeEntryEntity = totalBudgetBill.getDynamicObjectCollection("treeentryentity");
            // An empty bill tree leaves the existing detail rows exactly as they were, because the
            // clear below only runs inside this branch.
            if (!treeEntryEntity.isEmpty()) {
                // 获取控制比例，默认获取的项目
                Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
                // 获取总预算控制行
                DynamicObjectCollection budgetCtrlDetails = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                // The clone snapshot is taken before clearing so that old rows can still be found
                // and reused by project budget id. Fields this method does not set keep their
                // values on a reused row.
                DynamicObjectCollection budgetCtrlDetailClones = (DynamicObjectCollection) budgetCtrlDetails.clone();
                // 总预算控制行类型
                DynamicObjectType dt = budgetCtrlDetails.getDynamicObjectType();
                //清空分录处理
                budgetCtrlDetails.clear();
                for (DynamicObject budgetEntryObj : treeEntryEntity) {
                    Object proBudgetItemObj = budgetEntryObj.get("projectbudgetitem");
                    if (proBudgetItemObj == null) {
                        // Tree rows without a project budget item produce no control row.
                        continue;
                    }
                    DynamicObject projectBudgetItem;
                    // The field may hold a loaded object or only a key. In the second case the
                    // project budget is loaded from pmas_projectbudget by that key.
                    if (proBudgetItemObj instanceof DynamicObject) {
                        projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                    } else {
                        projectBudgetItem = BusinessDataServiceHelper.loadSingle(proBudgetItemObj, "pmas_projectbudget");
                    }
                    long projectBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                    DynamicObject budgetCtrlDetail;
                    // When no old rows exist every row is new. Otherwise the first old row whose
                    // budget has the same primary key is reused, and a new row is created when
                    // none matches.
                    if (budgetCtrlDetailClones.isEmpty()) {
                        budgetCtrlDetail = new DynamicObject(dt);
                    } else {
                        Optional<DynamicObject> first = budgetCtrlDetailClones.stream()
                                .filter(o -> o.getDynamicObject("budget") != null)
                                .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == projectBudgetItemId)
                                .findFirst();
                        budgetCtrlDetail = first.orElseGet(() -> new DynamicObject(dt));
                    }
                    // 设置总预算，行信息
                    budgetCtrlDetail.set("budget", projectBudgetItem);
                    budgetCtrlDetail.set("budgettype", sourceType);
                    budgetCtrlDetail.set("project", project);
                    budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem")); // 预算项目
                    budgetCtrlDetail.set("oricurrency", totalBudgetBill.getDynamicObject("oricurrency"));
                    budgetCtrlDetail.set("budgetoriamt", budgetEntryObj.getBigDecimal("oribudgetamount"));
                    budgetCtrlDetail.set("currency", totalBudgetBill.getDynamicObject("currency"));
                    budgetCtrlDetail.set("budgetamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    // Row cumulative amounts use the same map as the header, keyed here by project
                    // budget id. When the map is not empty but has no entry for this item,
                    // sumbudamt is not written: a reused row keeps its previous value.
                    if (countMap.isEmpty()) {
                        budgetCtrlDetail.set("sumbudamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    } else if (countMap.get(projectBudgetItemId) != null) {
                        budgetCtrlDetail.set("sumbudamt", countMap.get(projectBudgetItemId));
                    }
                    // 原币累计值
                    if (countOriMap.isEmpty()) {
                        budgetCtrlDetail.set("sumbudoriamt", budgetEntryObj.getBigDecimal("oribudgetamount"));
                    } else if (countOriMap.get(projectBudgetItemId) != null) {
                        budgetCtrlDetail.set("sumbudoriamt", countOriMap.get(projectBudgetItemId));
                    }
                    // 获取预警控制阈值
                    if (!StringUtils.equals("IN", sourceType)) {
                        // 获取项目预算+预算项目配置阈值
                        Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);
                    }
                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }
            // The single save writes the header together with the rebuilt detail collection.
            SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
        }
    }

    /**
     * 保存年度预算中，根据项目年度预算生成或者更新 年预算控制表
     *
     * @param yearBudgetBill 年度预算
     */
    public static void updateYearBudgetCtrlData(DynamicObject yearBudgetBill) {
        DynamicObject project = yearBudgetBill.getDynamicObject("project");
        if (project != null) {
            // Year control records are unique per project, budget type and year. The year
            // condition below keeps each year of the bill in its own record.
            QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
            // Normalized exactly as in the total method: anything but "IN" becomes "OUT".
            String sourceType = StringUtils.equals("IN", yearBudgetBill.getString("sourcetype")) ? "IN" : "OUT";
            qFilter.and("ybudgettype", "=", sourceType);
            qFilter.and("yyear", "=", yearBudgetBill.getDate("year"));
            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
            if (yearBudgetCtrl == null) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl");
                yearBudgetCtrl = new DynamicObject(dt);
            }
            // 设置年预算基础信息
            yearBudgetCtrl.set("ybudgettype", sourceType);
            yearBudgetCtrl.set("yproject", project);
            // The year is copied as the bill's date value; the lookup above matches on that same
            // date.
            yearBudgetCtrl.set("yyear", yearBudgetBill.getDate("year")); // 预算年度
            yearBudgetCtrl.set("yoricurrency", yearBudgetBill.getDynamicObject("oricurrency")); // 原币币别
            yearBudgetCtrl.set("yearprooriamt", yearBudgetBill.getBigDecimal("oritotalyearamt")); // 项目年度预算（原）
            yearBudgetCtrl.set("ybudgetoriamt", yearBudgetBill.getBigDecimal("oritotalamount")); // 年度预算总金额（原）
            yearBudgetCtrl.set("ycurrency", yearBudgetBill.getDynamicObject("currency")); // 本币币别
            yearBudgetCtrl.set("yearproamt", yearBudgetBill.getBigDecimal("totalyearamt")); // 年度预算控制
            // Unlike the total record, the year record has no cumulative fields. Only the
            // current-year amounts and the bill totals are stored.
            yearBudgetCtrl.set("ybudgetamt", yearBudgetBill.getBigDecimal("totalamount")); //年度预算总金额控制
            // 获取预警控制阈值
            if (!StringUtils.equals("IN", sourceType)) {
                // Header rates come from the project or organization strategy and are written only
                // for OUT records.
                Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project);
                BigDecimal remindRate = budgetParamMap.get("remindrate");
                BigDecimal controlRate = budgetParamMap.get("controlrate");
                yearBudgetCtrl.set("yremindrate", remindRate);
                yearBudgetCtrl.set("ycontrolrate", controlRate);
            }

            DynamicObjectCollection treeEntryEntity = yearBudgetBill.getDynamicObjectCollection("treeentryentity");
            // As in the total method, an empty tree leaves the old detail rows untouched.
            if (!treeEntryEntity.isEmpty()) {
                // 获取控制比例，默认获取的项目
                Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
                // 获取预算控制行信息
                DynamicObjectCollection budgetCtrlDetails = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                // Old rows are snapshotted before clearing so they can be reused by project budget
                // id, keeping fields not set here.
                DynamicObjectCollection budgetCtrlDetailClones = (DynamicObjectCollection) budgetCtrlDetails.clone();
                // 分录子类型
                DynamicObjectType dt = budgetCtrlDetails.getDynamicObjectType();
                //清空分录处理
                budgetCtrlDetails.clear();
                for (DynamicObject budgetEntryObj : treeEntryEntity) {
                    Object proBudgetItemObj = budgetEntryObj.get("projectbudgetitem");
                    if (proBudgetItemObj == null) {
                        // Rows without a project budget item are skipped and get no control row.
                        continue;
                    }
                    DynamicObject projectBudgetItem;
                    if (proBudgetItemObj instanceof DynamicObject) {
                        projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                    } else {
                        // A bare key is turned into a loaded project budget so that its id and
                        // budget item fields can be read.
                        projectBudgetItem = BusinessDataServiceHelper.loadSingle(proBudgetItemObj, "pmas_projectbudget");
                    }
                    long projectBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                    DynamicObject budgetCtrlDetail;
                    if (budgetCtrlDetailClones.isEmpty()) {
                        budgetCtrlDetail = new DynamicObject(dt);
                    } else {
                        // A match is on primary key equality of the row's budget. The first match
                        // wins, and a new row is created when nothing matches.
                        Optional<DynamicObject> first = budgetCtrlDetailClones.stream()
                                .filter(o -> o.getDynamicObject("budget") != null)
                                .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == projectBudgetItemId)
                                .findFirst();
                        budgetCtrlDetail = first.orElseGet(() -> new DynamicObject(dt));
                    }
                    // 设置年预算，行信息
                    budgetCtrlDetail.set("budget", projectBudgetItem);
                    budgetCtrlDetail.set("budgettype", sourceType);
                    budgetCtrlDetail.set("project", project);
                    budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem")); // 预算项目
                    // Each row also carries the budget year, taken from the bill header and not
                    // from the row.
                    budgetCtrlDetail.set("year", yearBudgetBill.getDate("year"));
                    budgetCtrlDetail.set("oricurrency", yearBudgetBill.getDynamicObject("oricurrency"));
                    budgetCtrlDetail.set("budgetoriamt", budgetEntryObj.getBigDecimal("oribudgetamount"));
                    budgetCtrlDetail.set("currency", yearBudgetBill.getDynamicObject("currency"));
                    budgetCtrlDetail.set("budgetamt", budgetEntryObj.getBigDecimal("budgetamount"));

                    // 获取预警控制阈值
                    if (!StringUtils.equals("IN", sourceType)) {
                        // 获取项目预算+预算项目配置阈值
                        Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);
                    }
                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }
            // Saves the year record with its rebuilt rows in one call.
            SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
        }
    }


    /**
     * 记录年预算：使用状态为总预算控制下，根据总预算 生成或者更新 年预算控制表
     *
     * @param totalBudgetBill 总预算单据数据
     */
    public static void updateYearBudgetCtrlByTotalBudget(DynamicObject totalBudgetBill) {
        DynamicObject project = totalBudgetBill.getDynamicObject("project");
        if (project != null) {
            // Normalized to "IN" or "OUT" before any lookup, as in the other update methods.
            String sourceType = StringUtils.equals("IN", totalBudgetBill.getString("sourcetype")) ? "IN" : "OUT";
            // 判断使用状态，如果是年预算控制，则不需要进行额外处理
            DynamicObject lastYearBudgetBill = checkExistValidYearBudget(Long.parseLong(project.getPkValue().toString()), sourceType, null);
            if (lastYearBudgetBill != null) {
                return;
            }
            // The lookup has no year condition. The record found for the project and type is
            // reused and its year overwritten below.
            QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
            qFilter.and("ybudgettype", "=", sourceType);
            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
            if (yearBudgetCtrl == null) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl");
                yearBudgetCtrl = new DynamicObject(dt);
            }
            // 设置年预算基础信息
            yearBudgetCtrl.set("yproject", project); // 所属项目
            yearBudgetCtrl.set("ybudgettype", sourceType); // 年度预算类型

            // 预算年度设置为立项申请日期所在年的一月一日
            Date applyDate = totalBudgetBill.getDate("projectapplydate");
            // With no apply date the year field is left unchanged; a new record then has no year.
            if (applyDate != null) {
                LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    yearBudgetCtrl.set("yyear", sdf.parse(localDate.getYear() + "-01-01")); // 预算年度
                } catch (ParseException e) {
                    // A parse failure is only logged. The year keeps its previous value and the
                    // rest of the record is still saved.
                    logger.info("ProBudgetControlHelper#日期转换错误：{}", e.getMessage());
                }
            }
            DynamicObject currency = totalBudgetBill.getDynamicObject("currency");
            DynamicObject oriCurrency = totalBudgetBill.getDynamicObject("oricurrency");
            yearBudgetCtrl.set("yoricurrency", oriCurrency); // 原币币别
            yearBudgetCtrl.set("ycurrency", currency); // 本币币别

            // 获取项目立项信息
            qFilter = new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()));
            // The project approval record supplies the current-year amount; a project without one
            // reads zero.
            DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
            BigDecimal proAppYearAmt = proApproval == null ? BigDecimal.ZERO : proApproval.getBigDecimal("proyearbudgetamt");
            // A zero year amount on the approval falls back to the bill total. Example:
            // proyearbudgetamt 0 and totalamount 800 give yearproamt 800.
            if (proAppYearAmt.compareTo(BigDecimal.ZERO) == 0) {
                proAppYearAmt = totalBudgetBill.getBigDecimal("totalamount");
            }
            yearBudgetCtrl.set("yearproamt", proAppYearAmt);

            BigDecimal oriProAppYearAmt = proApproval == null ? BigDecimal.ZERO : proApproval.getBigDecimal("oriproyearbudgetamt");
            // Same fallback in original currency: zero oriproyearbudgetamt is replaced by
            // oritotalamount.
            if (oriProAppYearAmt.compareTo(BigDecimal.ZERO) == 0) {
                oriProAppYearAmt = totalBudgetBill.getBigDecimal("oritotalamount");
            }
            yearBudgetCtrl.set("yearprooriamt", oriProAppYearAmt);
            // 获取年度预算总金额
            yearBudgetCtrl.set("ybudgetamt", totalBudgetBill.getBigDecimal("totalamount"));
            // 获取年度预算总金额（原）
            yearBudgetCtrl.set("ybudgetoriamt", totalBudgetBill.getBigDecimal("oritotalamount"));
            // 获取预警控制阈值 -- 年预算
            if (!StringUtils.equals("IN", sourceType)) {
                // Header rates for OUT records come from the project or organization strategy.
                Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project);
                BigDecimal yearRemindRate = budgetParamMap.get("remindrate");
                BigDecimal yearControlRate = budgetParamMap.get("controlrate");
                yearBudgetCtrl.set("yremindrate", yearRemindRate);
                yearBudgetCtrl.set("ycontrolrate", yearControlRate);
            }
            // 获取预算项目分录
            DynamicObjectCollection treeEntryEntity = totalBudgetBill.getDynamicObjectCollection("treeentryentity");
            // 获取控制比例，默认获取的项目
            Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
            // 年预算行分录处理
            DynamicObjectCollection budgetCtrlDetails = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
            // Old rows are snapshotted so that they can be reused by project budget id after the
            // clear.
            DynamicObjectCollection budgetCtrlDetailClones = (DynamicObjectCollection) budgetCtrlDetails.clone();
            // 年度预算分录类型
            DynamicObjectType entryDt = budgetCtrlDetails.getDynamicObjectType();
            // 清空分录处理
            budgetCtrlDetails.clear();
            for (DynamicObject entry : treeEntryEntity) {
                Object proBudgetItemObj = entry.get("projectbudgetitem");
                if (proBudgetItemObj == null) {
                    // Tree rows without a project budget item are skipped.
                    continue;
                }
                DynamicObject projectBudgetItem;
                if (proBudgetItemObj instanceof DynamicObject) {
                    projectBudgetItem = entry.getDynamicObject("projectbudgetitem");
                } else {
                    projectBudgetItem = BusinessDataServiceHelper.loadSingle(proBudgetItemObj, "pmas_projectbudget");
                }
                DynamicObject budgetCtrlDetail;
                // 如果为新增年度预算的情况下
                if (budgetCtrlDetailClones.isEmpty()) {
                    // Used when the record had no rows before, as for a newly created year record.
                    budgetCtrlDetail = new DynamicObject(entryDt);
                } else {
                    // The id is only computed when there are old rows to match against.
                    long proBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                    Optional<DynamicObject> first = budgetCtrlDetailClones.stream()
                            .filter(o -> o.getDynamicObject("budget") != null)
                            .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == proBudgetItemId)
                            .findFirst();
                    budgetCtrlDetail = first.orElseGet(() -> new DynamicObject(entryDt));
                }
                // 设置预算行基础信息
                budgetCtrlDetail.set("budget", projectBudgetItem); // 预算
                budgetCtrlDetail.set("project", project); // 项目
                budgetCtrlDetail.set("budgettype", sourceType); // 预算类型
                budgetCtrlDetail.set("budgetitem", entry.getDynamicObject("budgetitem")); // 预算项目
                // Reads the header year set earlier in this method, so the year must be assigned
                // before rows are built.
                budgetCtrlDetail.set("year", yearBudgetCtrl.getDate("yyear")); // 预算年度
                // 获取币别信息
                budgetCtrlDetail.set("currency", currency); // 本币币别
                budgetCtrlDetail.set("oricurrency", oriCurrency); // 原币币别
                // Row amounts are the total bill's row amounts. Under total-budget control the
                // year rows mirror the total budget.
                budgetCtrlDetail.set("budgetamt", entry.getBigDecimal("budgetamount")); // 预算金额
                budgetCtrlDetail.set("budgetoriamt", entry.getBigDecimal("oribudgetamount")); // 预算金额原币

                // 预警信息配置
                if (!StringUtils.equals("IN", sourceType)) {
                    // Row rates for OUT records use the same project budget plus budget item
                    // priority as elsewhere.
                    Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                    BigDecimal remindRate = budgetParamMap.get("remindrate");
                    budgetCtrlDetail.set("remindrate", remindRate);
                    BigDecimal controlRate = budgetParamMap.get("controlrate");
                    budgetCtrlDetail.set("controlrate", controlRate);
                }
                budgetCtrlDetails.add(budgetCtrlDetail);
            }
            // One save writes the year header and all rebuilt rows.
            SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
        }
    }


    /**
     * 年度预算中：使用状态为年度预算控制下，根据年度预算 生成或者更新 总预算控制表
     *
     * @param yearBudgetBill 年度预算单据数据
     */
    public static void updateTotalBudgetCtrlByYearBudget(DynamicObject yearBudgetBill) {
        DynamicObject project = yearBudgetBill.getDynamicObject("project");
        if (project != null) {
            // "IN" or "OUT", as in the other methods.
            String sourceType = StringUtils.equals("IN", yearBudgetBill.getString("sourcetype")) ? "IN" : "OUT";
            // Non-null when the project has a valid total budget bill. When null, the application
            // amounts below are forced to the cumulative values.
            DynamicObject existTotal = checkExistValidTotalBudget(Long.parseLong(project.getPkValue().toString()));
            // Looks for another valid year bill of the same type, excluding the current bill.
            // Non-null means the current bill follows an earlier one, so its change amounts are
            // added to the existing cumulative values instead of replacing them.
            DynamicObject lastYearBudgetBill = checkExistValidYearBudget(Long.parseLong(project.getPkValue().toString()), sourceType, yearBudgetBill.getPkValue());
            // 获取项目总预算控制单
            QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
            qFilter.and("tbudgettype", "=", sourceType);
            // The total control record for the project and type; it may be created here from a
            // year budget.
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
            BigDecimal sumBudgetAmt;
            BigDecimal sumOriBudgetAmt;
            // A new total record starts its cumulative values at this year bill's totals.
            if (totalBudgetCtrl == null) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
                totalBudgetCtrl = new DynamicObject(dt);
                // 总预算控制，则取年度预算的累计值
                sumBudgetAmt = yearBudgetBill.getBigDecimal("totalamount");
                sumOriBudgetAmt = yearBudgetBill.getBigDecimal("oritotalamount");
            } else {
                sumBudgetAmt = totalBudgetCtrl.getBigDecimal("tsumbudamt");
                sumOriBudgetAmt = totalBudgetCtrl.getBigDecimal("tsumbudoriamt");
                // 如果累计值为0，则直接等于当前年预测的金额
                if (sumBudgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                    sumBudgetAmt = yearBudgetBill.getBigDecimal("totalamount");
                    sumOriBudgetAmt = yearBudgetBill.getBigDecimal("oritotalamount");
                } else {
                    // 判定单据类型，用于更新累计值
                    if (lastYearBudgetBill != null) {
                        String type = yearBudgetBill.getString("type");
                        // For a "NEW" bill the s-change amounts are added, for any other type the
                        // v-change amounts. Example: tsumbudamt 500, type "NEW", schangeamount 120
                        // gives 620.
                        if ("NEW".equals(type)) {
                            sumBudgetAmt = sumBudgetAmt.add(yearBudgetBill.getBigDecimal("schangeamount"));
                            sumOriBudgetAmt = sumOriBudgetAmt.add(yearBudgetBill.getBigDecimal("orischangeamount"));
                        } else {
                            sumBudgetAmt = sumBudgetAmt.add(yearBudgetBill.getBigDecimal("vchangeamount"));
                            sumOriBudgetAmt = sumOriBudgetAmt.add(yearBudgetBill.getBigDecimal("orivchangeamount"));
                        }
                    } else {
                        // With no other valid year bill, the cumulative values restart from this
                        // bill's totals.
                        sumBudgetAmt = yearBudgetBill.getBigDecimal("totalamount");
                        sumOriBudgetAmt = yearBudgetBill.getBigDecimal("oritotalamount");
                    }
                }
            }
            // Header cumulative values are written before the loop, because the application amount
            // logic below compares against them.
            totalBudgetCtrl.set("tsumbudamt", sumBudgetAmt);
            totalBudgetCtrl.set("tsumbudoriamt", sumOriBudgetAmt);

            // 设置项目总预算基础信息
            DynamicObject currency = yearBudgetBill.getDynamicObject("currency"); // 本币币别
            DynamicObject oriCurrency = yearBudgetBill.getDynamicObject("oricurrency"); // 原币币别
            totalBudgetCtrl.set("toricurrency", oriCurrency);
            totalBudgetCtrl.set("tcurrency", currency);
            // 如果总预算中的立项金额为0，取立项申请金额与累计值中的大值
            BigDecimal proAppAmt = totalBudgetCtrl.getBigDecimal("proappamt");
            // Only a zero project application amount is refilled: from the approval's
            // projcetbugamt, raised to the cumulative amount if that is larger. Example: approval
            // 400 and cumulative 620 give 620. A non-zero value is kept.
            if (proAppAmt.compareTo(BigDecimal.ZERO) == 0) {
                qFilter = new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()));
                DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
                proAppAmt = proApproval == null ? BigDecimal.ZERO : proApproval.getBigDecimal("projcetbugamt");
                // 取 大值并回填
                if (proAppAmt.compareTo(sumBudgetAmt) < 0) {
                    proAppAmt = sumBudgetAmt;
                }
            }
            // 如果总预算中的立项金额（原）为0，取立项申请金额（原）与累计值（原）中的大值
            BigDecimal oriProAppAmt = totalBudgetCtrl.getBigDecimal("proapporiamt");
            // Same rule in original currency, using oriprojcetbugamt and the original cumulative
            // amount.
            if (oriProAppAmt.compareTo(BigDecimal.ZERO) == 0) {
                qFilter = new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()));
                DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
                oriProAppAmt = proApproval == null ? BigDecimal.ZERO : proApproval.getBigDecimal("oriprojcetbugamt");
                // 取 大值并回填
                if (oriProAppAmt.compareTo(sumOriBudgetAmt) < 0) {
                    oriProAppAmt = sumOriBudgetAmt;
                }
            }
            totalBudgetCtrl.set("proappamt", proAppAmt);
            totalBudgetCtrl.set("proapporiamt", oriProAppAmt);

            totalBudgetCtrl.set("tproject", project);
            totalBudgetCtrl.set("tbudgettype", sourceType);
            // 总预算分录控制处理
            DynamicObjectCollection treeEntryEntity = yearBudgetBill.getDynamicObjectCollection("treeentryentity");
            // 初始化分录合计
            BigDecimal itemTotalAmt = BigDecimal.ZERO;
            BigDecimal oriItemTotalAmt = BigDecimal.ZERO;
            // An empty tree leaves the old detail rows as they were and uses the cumulative
            // amounts as the totals; see the else branch.
            if (!treeEntryEntity.isEmpty()) {
                // 获取控制比例，默认获取的项目
                Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
                // 获取总预算分录
                DynamicObjectCollection budgetCtrlDetails = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                // Old rows are snapshotted before clearing. Their cumulative values are read
                // below, so reuse by project budget id matters here.
                DynamicObjectCollection budgetCtrlDetailClones = (DynamicObjectCollection) budgetCtrlDetails.clone();
                DynamicObjectType dt = budgetCtrlDetails.getDynamicObjectType();
                budgetCtrlDetails.clear();
                for (DynamicObject budgetEntryObj : treeEntryEntity) {
                    Object proBudgetItemObj = budgetEntryObj.get("projectbudgetitem");
                    if (proBudgetItemObj == null) {
                        // Rows without a project budget item are skipped and do not count toward
                        // the top-level totals.
                        continue;
                    }
                    DynamicObject projectBudgetItem;
                    if (proBudgetItemObj instanceof DynamicObject) {
                        projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                    } else {
                        projectBudgetItem = BusinessDataServiceHelper.loadSingle(proBudgetItemObj, "pmas_projectbudget");
                    }
                    long projectBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                    DynamicObject budgetCtrlDetail;
                    BigDecimal sumYearBudAmt; // 变更后的累计费（明细）
                    BigDecimal oriSumYearBudAmt; //  变更后的累计费（原币明细）

                    // With no old rows, each row's cumulative amount starts at the year bill row's
                    // budget amount.
                    if (budgetCtrlDetailClones.isEmpty()) {
                        budgetCtrlDetail = new DynamicObject(dt);
                        // 取年度预算分录的预算金额
                        sumYearBudAmt = budgetEntryObj.getBigDecimal("budgetamount");
                        oriSumYearBudAmt = budgetEntryObj.getBigDecimal("oribudgetamount");
                    } else {
                        // The first old row with the same project budget id is reused, and its
                        // stored cumulative amounts become the starting point.
                        Optional<DynamicObject> first = budgetCtrlDetailClones.stream()
                                .filter(o -> o.getDynamicObject("budget") != null)
                                .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == projectBudgetItemId)
                                .findFirst();
                        budgetCtrlDetail = first.orElseGet(() -> new DynamicObject(dt));
                        // 预算行中的累计值
                        sumYearBudAmt = budgetCtrlDetail.getBigDecimal("sumbudamt");
                        oriSumYearBudAmt = budgetCtrlDetail.getBigDecimal("sumbudoriamt");
                        // 如果取到的值等于0，直接取当前年度预算分录的预算金额
                        if (sumYearBudAmt.compareTo(BigDecimal.ZERO) == 0) {
                            sumYearBudAmt = budgetEntryObj.getBigDecimal("budgetamount");
                            oriSumYearBudAmt = budgetEntryObj.getBigDecimal("oribudgetamount");
                        } else {
                            // 判定单据类型，用于更新累计值
                            if (lastYearBudgetBill != null) {
                                String type = yearBudgetBill.getString("type");
                                // Same switch as the header: "NEW" adds sichangeamount and its
                                // original-currency value, any other type adds vichangeamount.
                                // Example: sumbudamt 100 plus sichangeamount 30 gives 130.
                                if ("NEW".equals(type)) {
                                    sumYearBudAmt = sumYearBudAmt.add(budgetEntryObj.getBigDecimal("sichangeamount"));
                                    oriSumYearBudAmt = oriSumYearBudAmt.add(budgetEntryObj.getBigDecimal("orisichangeamount"));
                                } else {
                                    sumYearBudAmt = sumYearBudAmt.add(budgetEntryObj.getBigDecimal("vichangeamount"));
                                    oriSumYearBudAmt = oriSumYearBudAmt.add(budgetEntryObj.getBigDecimal("orivichangeamount"));
                                }
                            } else {
                                // With no other valid year bill, the row cumulative values restart
                                // from this bill's row amounts.
                                sumYearBudAmt = budgetEntryObj.getBigDecimal("budgetamount");
                                oriSumYearBudAmt = budgetEntryObj.getBigDecimal("oribudgetamount");
                            }
                        }
                    }

                    // 设置总预算的累计值
                    budgetCtrlDetail.set("sumbudamt", sumYearBudAmt);
                    budgetCtrlDetail.set("sumbudoriamt", oriSumYearBudAmt);

                    // 设置总预算，行信息
                    budgetCtrlDetail.set("budget", projectBudgetItem);
                    budgetCtrlDetail.set("budgettype", sourceType);
                    budgetCtrlDetail.set("project", project); // 所属项目
                    budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem")); // 预算项目
                    budgetCtrlDetail.set("oricurrency", yearBudgetBill.getDynamicObject("oricurrency"));
                    budgetCtrlDetail.set("currency", yearBudgetBill.getDynamicObject("currency"));
                    // 判定当前版本已有的申请额，是否为0，如果为0说明不是修订年度预算，直接将申请金额赋值给到申请额
                    BigDecimal budgetItemAmt = budgetCtrlDetail.getBigDecimal("budgetamt");
                    BigDecimal totalAmount = budgetEntryObj.getBigDecimal("itemtotalamount");
                    BigDecimal oriTotalAmount = budgetEntryObj.getBigDecimal("oriitemtotalamount");
                    if (budgetItemAmt.compareTo(BigDecimal.ZERO) == 0) {
                        budgetCtrlDetail.set("budgetoriamt", oriTotalAmount);
                        budgetCtrlDetail.set("budgetamt", totalAmount);
                    }

                    // 不存在有效总预算时，申请金额取累计值
                    if (existTotal == null) {
                        budgetCtrlDetail.set("budgetoriamt", oriSumYearBudAmt);
                        budgetCtrlDetail.set("budgetamt", sumYearBudAmt);
                    }

                    // 仅按顶级行累计申请合计与原币申请合计
                    long pid = budgetEntryObj.getLong("pid");
                    // pid 0 marks a top-level tree row. Example: a parent of 100 with children 60
                    // and 40 adds only 100.
                    if (pid == 0) {
                        itemTotalAmt = itemTotalAmt.add(totalAmount);
                        oriItemTotalAmt = oriItemTotalAmt.add(oriTotalAmount);
                    }

                    // 获取预警控制阈值
                    if (!StringUtils.equals("IN", sourceType)) {
                        // 获取项目预算+预算项目配置阈值
                        Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);
                    }
                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            } else {
                // With no tree rows, the header totals fall back to the cumulative amounts.
                itemTotalAmt = sumBudgetAmt;
                oriItemTotalAmt = sumOriBudgetAmt;
            }

            // 设置总预算单据中的，合计申请/原币合计申请
            BigDecimal budgetAmt = totalBudgetCtrl.getBigDecimal("tbudgetamt");
            // The header application amount is only filled while it is zero, from the top-level
            // row sum.
            if (budgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                totalBudgetCtrl.set("tbudgetamt", itemTotalAmt);
                totalBudgetCtrl.set("tbudgetoriamt", oriItemTotalAmt);
            }

            // 不存在有效总预算时，申请金额取累计值
            if (existTotal == null) {
                totalBudgetCtrl.set("tbudgetamt", sumBudgetAmt);
                totalBudgetCtrl.set("tbudgetoriamt", sumOriBudgetAmt);
            }

            // Header rates from the project or organization strategy, written for OUT records
            // only.
            if (!StringUtils.equals("IN", sourceType)) {
                // 获取总预算配置阈值
                Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project);
                BigDecimal totalRemindRate = budgetParamMap.get("remindrate");
                BigDecimal totalControlRate = budgetParamMap.get("controlrate");
                totalBudgetCtrl.set("tremindrate", totalRemindRate);
                totalBudgetCtrl.set("tcontrolrate", totalControlRate);
            }
            // One save writes header and rows. With an empty tree the old rows are saved
            // unchanged.
            SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
        }
    }

    /**
     * 获取项目预算额/预算项目预算控制比例配置
     *
     * @param controlRateMap {budgetItemMap:预算项目维度 提前大量缓存,proBudgetItemMap:项目预算+预算项目维度}
     * @param projectBudget  项目预算分录
     * @param proCtrl        项目预算控制(专项，有项目就获其控制)
     * @param project        项目
     * @return Map
     */
    public static Map<String, BigDecimal> getProjectBudgetControlRate(Map<String, Map<String, DynamicObject>> controlRateMap,
                                                                      DynamicObject projectBudget, boolean proCtrl, DynamicObject project) {
        // 返回的map
        Map<String, BigDecimal> budgetParamMap = new HashMap<>();

        // 100 is the default for both rates. It is returned whenever no configuration applies,
        // including when both inputs are null in the item branch.
        BigDecimal remindRate = BigDecimal.valueOf(100L);
        BigDecimal controlRate = BigDecimal.valueOf(100L);

        // proCtrl ignores controlRateMap and projectBudget and uses only the strategy found for
        // the project.
        if (proCtrl) {
            DynamicObject budgetControlRatio = getBudgetControlRatio(project);
            // With no strategy found, both rates stay at 100. With a strategy, its total rates are
            // returned as stored.
            if (budgetControlRatio != null) {
                remindRate = budgetControlRatio.getBigDecimal("totalremindrate");
                controlRate = budgetControlRatio.getBigDecimal("totalcontrolrate");
            }
        } else {
            // 校验参数合理性
            if (controlRateMap != null && projectBudget != null) {
                // 项目预算+预算项目 维度优先级最高
                Map<String, DynamicObject> projectBudgetMap = controlRateMap.get("proBudgetItemMap");
                // 其次走标准预算项目维度
                Map<String, DynamicObject> standardBudgetMap = controlRateMap.get("budgetItemMap");

                // The standard budget item linked to the project budget is the fallback lookup
                // key.
                DynamicObject standardBudget = projectBudget.getDynamicObject("budgetitem");
                // 以项目预算+预算项目控制
                DynamicObject budgetParam = (projectBudgetMap == null) ? null : projectBudgetMap.get(projectBudget.getString("id"));
                // 如果未获取到且预算项目不为空，走标准预算项目维度维度
                if (budgetParam == null && standardBudget != null && standardBudgetMap != null
                        && standardBudgetMap.get(standardBudget.getPkValue().toString()) != null) {
                    budgetParam = standardBudgetMap.get(standardBudget.getPkValue().toString());
                }
                // 取到配置且项目预算不为IN时，使用配置的比例
                if (budgetParam != null && !StringUtils.equals(projectBudget.getString("sourcetype"), BudgetSourceTypeEnum.IN.getValue())) {
                    remindRate = budgetParam.getBigDecimal("remindrate");
                    controlRate = budgetParam.getBigDecimal("controlrate");
                }
            }
        }

        // Both keys are always present in the result, so callers can read "remindrate" and
        // "controlrate" without key checks.
        budgetParamMap.put("remindrate", remindRate);
        budgetParamMap.put("controlrate", controlRate);

        return budgetParamMap;
    }


    /**
     * 获取项目下，预算控制策略
     * 依次按项目、项目所属组织、上级组织获取
     *
     * @param project 获取项目数据
     * @return DynamicObject 预算控制策略
     */
    public static DynamicObject getBudgetControlRatio(DynamicObject project) {
        // 1. 项目下的预算比例
        QFilter statusFilter = new QFilter("enable", "=", true);
        // Level one: an enabled strategy of project control type bound to this project.
        QFilter controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.PROJECT.getValue());
        QFilter projectFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        DynamicObject budgetControlRatio = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol", new QFilter[]{statusFilter, controlTypeFilter, projectFilter});
        // 2. 组织下的预算比例，仅获取 组织控制策略 和 组织及下级控制策略
        if (budgetControlRatio == null) {
            // The project is reloaded from bd_project so that its use organization can be read.
            // The reassignment only changes the local variable.
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            // 组织自取比例设置
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString()));
            controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.ORG.getValue());
            QFilter controlStrategyFilter = new QFilter("controlstrategy", "in", new String[]{ControlStrategyEnum.SELF.getValue(), ControlStrategyEnum.SELFANDSUB.getValue()});
            budgetControlRatio = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol", new QFilter[]{statusFilter, controlTypeFilter, orgFilter, controlStrategyFilter});
            // 3. 父集组织下的预算比例， 仅获取 组织及下级控制策略
            if (budgetControlRatio == null) {
                // 上级组织比例设置
                List<Long> parentOrgList = OrgTreeUtils.getParentByOrgId(Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString()), "15");
                orgFilter = new QFilter("org", "in", parentOrgList);
                controlStrategyFilter = new QFilter("controlstrategy", "=", ControlStrategyEnum.SELFANDSUB.getValue());
                // Strategies loaded here hold only org, totalremindrate and totalcontrolrate,
                // which is all that callers read from the result.
                DynamicObject[] budgetCtlList = QueryDataServiceUtils.loadDyn("pmco_budgetcontrol", "org,totalremindrate,totalcontrolrate", new QFilter[]{statusFilter, controlTypeFilter, orgFilter, controlStrategyFilter});
                // 按上级组织顺序取第一个匹配的配置
                if (budgetCtlList.length > 0) {
                    // The parent list order decides priority: the first parent with a matching
                    // strategy wins, not the order the strategies were loaded in.
                    for (Long org : parentOrgList) {
                        Optional<DynamicObject> optional = Arrays.stream(budgetCtlList).filter(dyn -> dyn.getDynamicObject("org").getLong("id") == org).findFirst();
                        if (optional.isPresent()) {
                            budgetControlRatio = optional.get();
                            break;
                        }
                    }
                }
            }
        }
        // Null when no level matched. Callers then use 100 for both rates.
        return budgetControlRatio;
    }

    /**
     * 累计年预算金额
     *
     * @param project    项目
     * @param sourceType 预算类型
     */
    public static Map<Long, BigDecimal> countYearAddUpAmt(DynamicObject project, String sourceType) {
        // Keys mix two kinds of id: the project id for the header sum and project budget ids for
        // row sums. An empty map means no year record was found or the project was null.
        Map<Long, BigDecimal> countMap = new HashMap<>();
        if (project != null) {
            QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
            qFilter.and("ybudgettype", "=", sourceType);
            // All year records of the project and type across every year are read, with the header
            // amount and the detail rows' budget and amount.
            DynamicObject[] yearBudgetControls = QueryDataServiceUtils.loadDyn("pmas_ybudgetctrl", String.join(",", "ybudgetamt", "budgetamt", "budget"), new QFilter[]{qFilter});
            BigDecimal sumBudgetAmt = BigDecimal.ZERO;
            if (yearBudgetControls.length > 0) {
                for (DynamicObject yearBudgetControl : yearBudgetControls) {
                    // 累计项目下，总预算的金额
                    sumBudgetAmt = sumBudgetAmt.add(yearBudgetControl.getBigDecimal("ybudgetamt"));

                    DynamicObjectCollection details = yearBudgetControl.getDynamicObjectCollection("ybudgetctrldetail");
                    for (DynamicObject detail : details) {
                        DynamicObject proBudget = detail.getDynamicObject("budget");
                        if (proBudget != null) {
                            // Row amounts are grouped by project budget id across years. Example:
                            // a budget with 100 in one year and 50 in another sums to 150. Rows
                            // without a budget are ignored.
                            long proBudgetId = Long.parseLong(proBudget.getPkValue().toString());
                            // 累计项目预算下的金额
                            BigDecimal budgetAmt = detail.getBigDecimal("budgetamt");
                            BigDecimal sumBudgetItemAmt = countMap.get(proBudgetId) == null ? BigDecimal.ZERO : countMap.get(proBudgetId);
                            countMap.put(proBudgetId, sumBudgetItemAmt.add(budgetAmt));
                        }
                    }
                }
                // 写入总预算
                countMap.put(Long.parseLong(project.getPkValue().toString()), sumBudgetAmt);
            }
        }
        return countMap;
    }

    /**
     * 累计年预算金额原币
     *
     * @param project    项目
     * @param sourceType 预算类型
     */
    public static Map<Long, BigDecimal> countYearAddUpOriAmt(DynamicObject project, String sourceType) {
        // Same structure as countYearAddUpAmt, but summing original-currency amounts from
        // ybudgetoriamt and budgetoriamt.
        Map<Long, BigDecimal> countMap = new HashMap<>();
        if (project != null) {
            QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
            qFilter.and("ybudgettype", "=", sourceType);
            // Reads only the original-currency fields and the row budget, grouped the same way by
            // project budget id.
            DynamicObject[] yearBudgetControls = QueryDataServiceUtils.loadDyn("pmas_ybudgetctrl", String.join(",", "ybudgetoriamt", "budgetoriamt", "budget"), new QFilter[]{qFilter});
            BigDecimal sumBudgetAmt = BigDecimal.ZERO;
            if (yearBudgetControls.length > 0) {
                for (DynamicObject yearBudgetControl : yearBudgetControls) {
                    // 累计项目下，总预算的金额
                    sumBudgetAmt = sumBudgetAmt.add(yearBudgetControl.getBigDecimal("ybudgetoriamt"));

                    DynamicObjectCollection details = yearBudgetControl.getDynamicObjectCollection("ybudgetctrldetail");
                    for (DynamicObject detail : details) {
                        DynamicObject proBudget = detail.getDynamicObject("budget");
                        if (proBudget != null) {
                            long proBudgetId = Long.parseLong(proBudget.getPkValue().toString());
                            // 累计项目预算下的金额
                            BigDecimal budgetAmt = detail.getBigDecimal("budgetoriamt");
                            BigDecimal sumBudgetItemAmt = countMap.get(proBudgetId) == null ? BigDecimal.ZERO : countMap.get(proBudgetId);
                            // Missing entries start at zero, so the first row for a budget simply
                            // stores its amount.
                            countMap.put(proBudgetId, sumBudgetItemAmt.add(budgetAmt));
                        }
                    }
                }
                // 写入总预算
                countMap.put(Long.parseLong(project.getPkValue().toString()), sumBudgetAmt);
            }
        }
        return countMap;
    }

    /**
     * 检查是否存在有效的年度预算
     *
     * @param projectId  项目
     * @param sourceType 预算类型
     * @param curBillId  当前单据id
     */
    public static DynamicObject checkExistValidYearBudget(Long projectId, String sourceType, Object curBillId) {
        // Searches year budget bills (pmas_outbudget) of the given project and source type that
        // are marked valid.
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("sourcetype", "=", sourceType);
        qFilter.and("isvalid", "=", DefaultEnum.YES.getValue());
        // A non-null current bill id is excluded, so a bill being saved does not count itself as
        // an earlier valid bill.
        if (curBillId != null) {
            qFilter.and("id", "!=", Long.parseLong(curBillId.toString()));
        }
        // Returns one matching bill or null. Callers only test for null.
        return BusinessDataServiceHelper.loadSingle("pmas_outbudget", new QFilter[]{qFilter});
    }

    /**
     * 检查是否存在有效的总预算
     *
     * @param projectId 项目
     */
    public static DynamicObject checkExistValidTotalBudget(Long projectId) {
        // Searches total budget bills with the TOTAL source type that are marked valid for the
        // project.
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
        qFilter.and("isvalid", "=", DefaultEnum.YES.getValue());
        return BusinessDataServiceHelper.loadSingle("pmas_totalbudget", new QFilter[]{qFilter});
    }

    /**
     * 检查项目是否存在新项目预算控制
     *
     * @param projectId 项目Id
     */
    public static boolean checkIsNewProBudgetCtrl(Long projectId) {
        // True when the project has any total or year control record. Both budget types and all
        // years count.
        boolean isNew = false;
        QFilter totalQFilter = new QFilter("tproject", "=", projectId);
        QFilter yearQFilter = new QFilter("yproject", "=", projectId);
        boolean isTotal = QueryServiceHelper.exists("pmas_totalbudgetctrl", new QFilter[]{totalQFilter});
        boolean isYear = QueryServiceHelper.exists("pmas_ybudgetctrl", new QFilter[]{yearQFilter});
        if (isTotal || isYear) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * 批量新项目预算控制
     *
     * @param projectIdList 项目Id
     */
    public static Map<Long, Boolean> batchCheckIsNewProBudgetCtrl(Set<Long> projectIdList) {
        // Every requested id starts as false, so every input id appears in the result.
        Map<Long, Boolean> checkResult = new HashMap<>(16);
        for (Long projectId : projectIdList) {
            checkResult.put(projectId, Boolean.FALSE);
        }
        // Two "in" queries cover all projects at once instead of two existence checks per project.
        QFilter totalQFilter = new QFilter("tproject", "in", projectIdList);
        QFilter yearQFilter = new QFilter("yproject", "in", projectIdList);
        DynamicObjectCollection totalList = QueryServiceHelper.query("pmas_totalbudgetctrl", "tproject", new QFilter[]{totalQFilter});
        DynamicObjectCollection yearList = QueryServiceHelper.query("pmas_ybudgetctrl", "yproject", new QFilter[]{yearQFilter});
        for (DynamicObject totalCtrl : totalList) {
            long projectId = totalCtrl.getLong("tproject");
            // The containsKey guard keeps the result limited to the requested ids.
            if (checkResult.containsKey(projectId)) {
                checkResult.put(projectId, Boolean.TRUE);
            }
        }
        for (DynamicObject yearCtrl : yearList) {
            long projectId = yearCtrl.getLong("yproject");
            if (checkResult.containsKey(projectId)) {
                checkResult.put(projectId, Boolean.TRUE);
            }
        }
        return checkResult;
    }

    /**
     * 检查项目预算是否已被预占或占用
     *
     * @param proBudget 项目预算
     */
    public static boolean checkBudgetItemIsUsage(DynamicObject proBudget) {
        if (proBudget != null) {
            // Only the first total control row found for the project budget is checked. With no
            // row the budget counts as unused.
            QFilter qFilter = new QFilter("budget", "=", Long.parseLong(proBudget.getPkValue().toString()));
            DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{qFilter});
            if (tBudgetCtrlDetail != null) {
                // 获取预算申请剩余额，与申请额不一致则表示被使用了
                BigDecimal budgetAmt = tBudgetCtrlDetail.getBigDecimal("budgetamt");
                BigDecimal preOccupyAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                BigDecimal occupyAmt = tBudgetCtrlDetail.getBigDecimal("occupyamt");
                // Example: budgetamt 100, preoccupyamt 20, occupyamt 0 give a balance of 80, which
                // differs from 100, so the result is true. The result is true exactly when the
                // pre-occupied and occupied amounts together are non-zero.
                BigDecimal balanceAmt = budgetAmt.subtract(preOccupyAmt).subtract(occupyAmt);
                return budgetAmt.compareTo(balanceAmt) != 0;
            }
        }
        return false;
    }

    /**
     * 检查是否注册了分录字段的预算项目维度
     */
    public static boolean hasBudgetItemDimension() {
        // True when any registration of type BUDGET is marked as an entry field, for any bill.
        QFilter filter = new QFilter("type", "=", "BUDGET").and("isentryfield", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("pmbs_bgcontrolbizreg", new QFilter[]{filter});
    }

    /**
     * 检查单据是否注册了预算项目维度
     */
    public static boolean hasBudgetItemDimension(String billEntityNumber) {
        // A blank entity number returns false without a query.
        if (StringUtils.isBlank(billEntityNumber)) {
            return false;
        }
        // True when the given bill has a registration of type BUDGET, whether on the header or an
        // entry field.
        QFilter filter = new QFilter("fieldtable", "=", billEntityNumber).and("type", "=", "BUDGET");
        return QueryServiceHelper.exists("pmbs_bgcontrolbizreg", new QFilter[]{filter});
    }

    /**
     * 将总预算控制行，回填至预算分录
     *
     * @param budgetDetails 暨转预算录入分录
     * @param projectId     项目id
     * @param sourceType    预算类型
     */
    public static void dealCtrlDetailToTree(DynamicObjectCollection budgetDetails, Long projectId, String sourceType) {
        // 将项目预算转总预算控制
        QFilter qFilter = new QFilter("tproject", "=", projectId);
        qFilter.and("tbudgettype", "=", sourceType);
        // With no total control record, or one with no rows, the target collection is left
        // unchanged.
        DynamicObject totalCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        if (totalCtrl == null) {
            return;
        }
        DynamicObjectCollection budgetCtrlDetails = totalCtrl.getDynamicObjectCollection("tbudgetctrldetail");
        if (budgetCtrlDetails.isEmpty()) {
            return;
        }
        // 获取项目预算行主键
        DynamicObjectType dt = budgetDetails.getDynamicObjectType();
        // detailNewPk maps each project budget id to a freshly generated entry id. proBudgetMap
        // holds the fully loaded project budget for each id.
        Map<Object, Long> detailNewPk = new HashMap<>(16);
        Map<Object, DynamicObject> proBudgetMap = new HashMap<>(16);

        // 项目预算Ids
        Set<Object> proBudgetIds = budgetCtrlDetails.stream()
                .filter(o -> o.getDynamicObject("budget") != null)
                .map(o -> o.getDynamicObject("budget").getPkValue())
                .collect(Collectors.toSet());
        if (proBudgetIds.size() > 0) {
            ORM orm = ORM.create();
            // One new id is generated for each distinct project budget, using the entry type of
            // the target collection.
            long[] newIds = orm.genLongIds(dt, proBudgetIds.size());
            int index = 0;
            // 按序号排序后分配新主键
            DynamicObject[] projectBudgets = QueryDataServiceUtils.loadDyn(proBudgetIds.toArray(), EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
            // Project budgets are sorted by sequence before ids are handed out, so new ids are
            // assigned in sequence order.
            Arrays.sort(projectBudgets, Comparator.comparingInt(o -> o.getInt("sequence")));
            for (DynamicObject projectBudget : projectBudgets) {
                proBudgetMap.put(projectBudget.getPkValue(), projectBudget);
                detailNewPk.put(projectBudget.getPkValue(), newIds[index++]);
            }
        }
        List<DynamicObject> sortedCtrlDetails = new ArrayList<>(budgetCtrlDetails);
        // Control rows are processed in project budget sequence order. Rows whose budget was not
        // loaded sort last.
        sortedCtrlDetails.sort(Comparator.comparingInt(o -> {
            DynamicObject budget = o.getDynamicObject("budget");
            if (budget != null) {
                DynamicObject fullBudget = proBudgetMap.get(budget.getPkValue());
                if (fullBudget != null) {
                    return fullBudget.getInt("sequence");
                }
            }
            return Integer.MAX_VALUE;
        }));
        for (DynamicObject budgetCtrlDetail : sortedCtrlDetails) {
            DynamicObject proBudget = budgetCtrlDetail.getDynamicObject("budget");
            if (proBudget == null) {
                continue;
            }
            // New entries are appended; existing entries of the target collection are not removed.
            DynamicObject detail = new DynamicObject(dt);
            // 获取完整的项目预算字段
            proBudget = proBudgetMap.get(proBudget.getPkValue());
            if (proBudget == null) {
                continue;
            }
            detail.set("budgetitemname", proBudget.getString("name"));
            detail.set("budgetitemnum", proBudget.getString("number"));
            detail.set("projectbudgetitem", proBudget);
            detail.set("budgetitem", proBudget.getDynamicObject("budgetitem"));

            // The tree amount is the control row's application amount, and the row is flagged as a
            // total row.
            detail.set("itemtotalamount", budgetCtrlDetail.getBigDecimal("budgetamt"));
            detail.set("istotal", true);
            Long pid = proBudget.getLong("parent");
            Long newPid = 0L;
            // Parent links are translated into the new entry ids. Example: budget B with parent A
            // gets pid equal to A's new id, and top-level budgets keep 0.
            if (!pid.equals(0L)) {
                newPid = detailNewPk.get(pid);
            }
            detail.set("pid", newPid);
            // The entry id comes from the map built above, so parent and child rows refer to each
            // other consistently.
            detail.set("id", detailNewPk.get(proBudget.getPkValue()));
            detail.set("seq", proBudget.getInt("sequence"));
            budgetDetails.add(detail);
        }
    }

    /**
     * 将前置单据的预算行，回填至当前预算分录
     *
     * @param budgetDetails     暨转预算录入分录
     * @param lastBudgetDetails 前置单据控制行
     * @param isAdjust          是否为调整单
     */
    public static void synCtrlDetailToBill(DynamicObjectCollection budgetDetails, DynamicObjectCollection lastBudgetDetails,
                                           boolean isAdjust) {
        // Either collection empty means nothing to copy, and the method returns at once.
        if (lastBudgetDetails.isEmpty()) {
            return;
        }
        if (budgetDetails.isEmpty()) {
            return;
        }
        long projectId = 0;
        // The project is taken from the first row that has a project budget, reloaded so that its
        // project field is filled. With no such row, projectId stays 0.
        Optional<DynamicObject> firstProBudget = budgetDetails.stream()
                .filter(o -> o.getDynamicObject("projectbudgetitem") != null)
                .map(o -> o.getDynamicObject("projectbudgetitem"))
                .findFirst();
        if (firstProBudget.isPresent()) {
            DynamicObject proBudget = firstProBudget.get();
            proBudget = BusinessDataServiceHelper.loadSingle(proBudget.getPkValue(), "pmas_projectbudget");
            if (proBudget.getDynamicObject("project") != null) {
                projectId = Long.parseLong(proBudget.getDynamicObject("project").getPkValue().toString());
            }
        }
        // Decides whether itemtotalamount is copied in adjustment mode.
        DynamicObject existTotal = checkExistValidTotalBudget(projectId);
        for (DynamicObject budgetDetail : budgetDetails) {
            DynamicObject proBudget = budgetDetail.getDynamicObject("projectbudgetitem");
            if (proBudget == null) {
                continue;
            }
            long proBudgetId = Long.parseLong(proBudget.getPkValue().toString());
            // The previous row is matched on the project budget primary key. Rows without a match
            // are left as they are.
            Optional<DynamicObject> first = lastBudgetDetails.stream()
                    .filter(o -> o.getDynamicObject("projectbudgetitem") != null)
                    .filter(o -> Long.parseLong(o.getDynamicObject("projectbudgetitem").getPkValue().toString()) == proBudgetId)
                    .findFirst();
            if (!first.isPresent()) {
                continue;
            }
            DynamicObject lastDetail = first.get();
            // Adjustment: the previous application amount becomes both the before-adjustment
            // amount and the new starting amount, and isprev is set.
            if (isAdjust) {
                // 攥回调整前
                budgetDetail.set("viamount", lastDetail.getBigDecimal("budgetamount"));
                budgetDetail.set("isprev", Boolean.TRUE);
                // 攥回初值（总预算调整）
                budgetDetail.set("budgetamount", lastDetail.getBigDecimal("budgetamount"));

                // With no valid total budget, the total amount also takes the previous application
                // amount.
                if (existTotal == null) {
                    // 不存在有效总预算时，将申请额赋值给到合计金额
                    budgetDetail.set("itemtotalamount", lastDetail.getBigDecimal("budgetamount"));
                }

                // 攥回前置额
                BigDecimal siAmount = lastDetail.getBigDecimal("siamount");
                // 是否存在前置额
                if (BigDecimal.ZERO.compareTo(siAmount) != 0) {
                    budgetDetail.set("siamount", siAmount);
                    budgetDetail.set("ispres", Boolean.TRUE);
                }
            } else {
                // Non-adjustment: the previous application amount fills both siamount and
                // budgetamount.
                BigDecimal budgetAmt = lastDetail.getBigDecimal("budgetamount");
                // 前置额攥回
                budgetDetail.set("siamount", budgetAmt);
                // 申请额攥回
                budgetDetail.set("budgetamount", budgetAmt);
                // ispres is always written here: true for a non-zero amount, false for zero.
                budgetDetail.set("ispres", BigDecimal.ZERO.compareTo(budgetAmt) != 0 ? Boolean.TRUE : Boolean.FALSE);
            }
        }
    }

    /**
     * 获取项目维度下：预算控制方式
     *
     * @param project 项目
     * @return ProBudgetCtrlEnums 项目预算控制方式
     */
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        // The default mode, used when neither the approval nor the project group gives one.
        ProBudgetCtrlEnums proBudgetCtrl = ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET;
        // 1. 根据项目取项目立项附属信息
        QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
        // First source: the project approval's probudgetctrl value.
        DynamicObject approval = QueryServiceHelper.queryOne("pmas_pro_approval", "probudgetctrl", new QFilter[]{projectFilter});
        if (approval != null) {
            proBudgetCtrl = ProBudgetCtrlEnums.getEnumByValue(approval.getString("probudgetctrl"));
        } else {
            // Second source: the control setting of the project's group, found through the group
            // id as projectkind.
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            if (project != null && project.getDynamicObject("group") != null) {
                // 2. 根据项目分组取预算控制设置
                Object group = project.getDynamicObject("group").getPkValue();
                if (group != null && StringUtils.isNotEmpty(group.toString())) {
                    QFilter proKindQFilter = new QFilter("projectkind", "=", Long.parseLong(group.toString()));
                    DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", new QFilter[]{proKindQFilter});
                    if (projectKindSetting != null) {
                        proBudgetCtrl = ProBudgetCtrlEnums.getEnumByValue(projectKindSetting.getString("probudgetctrl"));
                    }
                }
            }
        }
        // An unknown stored value also falls back to the default, so the result is never null.
        if (proBudgetCtrl == null) {
            proBudgetCtrl = ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET;
        }
        return proBudgetCtrl;
    }

    /**
     * 获取项目维度下：工程造价是否进行管控
     *
     * @param project 项目
     * @return boolean 是否工程造价管控
     */
    @SdkDeprecated
    public static boolean checkIsProCostControl(DynamicObject project) {
        // False unless a configuration says otherwise.
        boolean projectCostControlFlag = false;
        if (project != null) {
            // 1. 根据项目取项目立项附属信息
            DynamicObject[] proApp = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "projectcostcontrol", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            // Only the first approval record found is read.
            if (proApp != null && proApp.length > 0) {
                projectCostControlFlag = proApp[0].getBoolean("projectcostcontrol");
            } else {
                // No approval: fall back to the project group's control setting, the same chain as
                // getProjectBudgetControlType.
                project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                if (project != null && project.getDynamicObject("group") != null) {
                    // 2. 根据项目分组取预算控制设置
                    Object group = project.getDynamicObject("group").getPkValue();
                    if (group != null && StringUtils.isNotEmpty(group.toString())) {
                        QFilter qFilter = new QFilter("projectkind", "=", Long.parseLong(group.toString()));
                        DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", new QFilter[]{qFilter});
                        if (projectKindSetting != null) {
                            projectCostControlFlag = projectKindSetting.getBoolean("projectcostcontrol");
                        }
                    }
                }
            }
        }
        return projectCostControlFlag;
    }


    // ========================================= 预算控制比例处理处理 ========================================

    /**
     * 更新总预算控制表的控制比例
     *
     * @param project 项目数据
     */
    public static void updateTotalCtrlRate(DynamicObject project) {
        // 1. 获取项目预算控制方式
        ProBudgetCtrlEnums budgetControlType = getProjectBudgetControlType(project);
        // 2. 获取当前项目下的总预算控制表
        QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
        // Only the OUT total record is updated; IN records are not touched.
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        // A project without a total record has nothing to update.
        if (totalBudgetCtrl == null) {
            return;
        }
        // 3. 处理项目预算控制，比例恢复为100
        resetTotalBudgetCtrlRatio(budgetControlType, totalBudgetCtrl);
        // 4. 获取控制策略处理
        DynamicObject controlRatio = getBudgetControlRatio(project);
        // 获取币别信息
        DynamicObject currency = totalBudgetCtrl.getDynamicObject("tcurrency");
        int amtPrecision = 10;
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }

        // 5. 树处理，树独立处理
        if (controlRatio != null) {
            // 配置了 组织控制策略的情况
            BigDecimal totalRemindRate = controlRatio.getBigDecimal("totalremindrate");
            // Non-positive configured rates are replaced by 100. Example: totalremindrate 0 and
            // totalcontrolrate 90 give 100 and 90.
            BigDecimal totalControlRate = controlRatio.getBigDecimal("totalcontrolrate");
            totalBudgetCtrl.set("tremindrate", totalRemindRate.compareTo(BigDecimal.ZERO) > 0 ? totalRemindRate : new BigDecimal("100"));
            totalBudgetCtrl.set("tcontrolrate", totalControlRate.compareTo(BigDecimal.ZERO) > 0 ? totalControlRate : new BigDecimal("100"));
        }
        // 6. 预算项目维度处理
        // 获取分录数据, 优先级1: 项目预算比例配置, 优先级2: 组织+预算项目
        DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
        // 获取控制策略（项目）
        QFilter statusFilter = new QFilter("enable", "=", true);
        QFilter controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.PROJECT.getValue());
        QFilter projectFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        // The project-level strategy is loaded again here to read its per-item rate entries,
        // separate from the header lookup.
        DynamicObject ctrlRatioByProject = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol", new QFilter[]{statusFilter, controlTypeFilter, projectFilter});
        Map<Long, DynamicObject> detailsMap = new HashMap<>(16);
        // Rows are indexed by project budget id. Each row's budget is read without a null check.
        for (DynamicObject detail : details) {
            Long key = detail.getDynamicObject("budget").getLong("id");
            detailsMap.put(key, detail);
        }
        // 如果存在预算项目与控制比例
        if (ctrlRatioByProject != null) {
            DynamicObjectCollection budgetRatioEntry = ctrlRatioByProject.getDynamicObjectCollection("budgetcontrolentry");
            // First priority: a rate entry for the same project budget. Each matched row is
            // removed from the map, so it is not overwritten below.
            for (DynamicObject ratio : budgetRatioEntry) {
                DynamicObject proBudget = ratio.getDynamicObject("probudgetitem");
                Long proBudgetId = proBudget.getLong("id");
                if (detailsMap.containsKey(proBudgetId)) {
                    DynamicObject detail = detailsMap.get(proBudgetId);
                    detail.set("remindrate", ratio.get("remindrate"));
                    detail.set("controlrate", ratio.get("controlrate"));
                    // 取走之后移除项目预算体系
                    detailsMap.remove(proBudgetId);
                }
            }
        }
        // 存在剩余项目,取项目预算的关联标准科目维度配置
        long org = Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString());
        Map<Long, Map<String, BigDecimal>> queriedBudgetItemMap = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> entry : detailsMap.entrySet()) {
            DynamicObject detail = entry.getValue();
            DynamicObject budgetItem = detail.getDynamicObject("budgetitem");
            if (budgetItem != null) {
                long budgetItemId = budgetItem.getLong("id");
                // 先从已查询的map中取
                if (queriedBudgetItemMap.containsKey(budgetItemId)) {
                    Map<String, BigDecimal> ratio = queriedBudgetItemMap.get(budgetItemId);
                    detail.set("remindrate", ratio.get("remindrate"));
                    detail.set("controlrate", ratio.get("controlrate"));
                    continue;
                }
                Map<String, BigDecimal> ratio = BudgetControlHelper.getControlByOrgAndBudgetItem(org, budgetItemId);
                // 不为空,加入map 并 进行比例处理
                if (ratio != null) {
                    detail.set("remindrate", ratio.get("remindrate"));
                    detail.set("controlrate", ratio.get("controlrate"));
                    queriedBudgetItemMap.put(budgetItemId, ratio);
                }
            }
        }
        // Header and all rows are saved together.
        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
    }


    /**
     * 重置总预算控制比例
     *
     * @param budgetControlType 预算控制方式
     * @param ctrl              总预算控制单数据
     */
    public static void resetTotalBudgetCtrlRatio(ProBudgetCtrlEnums budgetControlType, DynamicObject ctrl) {
        // A null mode leaves every rate as it is.
        if (budgetControlType == null) {
            return;
        }
        // 重置预算控制比例
        ctrl.set("tremindrate", new BigDecimal(100));
        ctrl.set("tcontrolrate", new BigDecimal(100));
        // 重置预算控制行比例
        DynamicObjectCollection details = ctrl.getDynamicObjectCollection("tbudgetctrldetail");
        for (DynamicObject detail : details) {
            detail.set("remindrate", new BigDecimal(100));
            detail.set("controlrate", new BigDecimal(100));
        }
    }

    /**
     * 更新年度预算控制表的控制比例
     *
     * @param project 项目数据
     */
    public static void updateYearCtrlRate(DynamicObject project) {
        // 获取当前项目下的年度预算控制表
        QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
        // Only OUT year records are updated, across all years of the project.
        qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // Ids are queried first and the full records then loaded by id, so each record has its
        // detail rows for the updates below.
        DynamicObject[] yearBudgetCtrls = QueryDataServiceUtils.loadDyn("pmas_ybudgetctrl", "id", new QFilter[]{qFilter});
        Object[] idArrays = Arrays.stream(yearBudgetCtrls).map(dyn -> dyn.getLong("id")).toArray();
        // No year record means nothing to update or save.
        if (idArrays.length == 0) {
            return;
        }
        yearBudgetCtrls = QueryDataServiceUtils.loadDyn(idArrays, EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl"));
        // Each year record is handled on its own: reset to 100, then header strategy rates, then
        // per-row rates.
        for (DynamicObject yearBudgetCtrl : yearBudgetCtrls) {
            // 考虑到项目可能会存在的修订，因此进行复原处理
            resetYearBudgetCtrlRatio(yearBudgetCtrl);
            // The same project or organization strategy is looked up for each year record.
            DynamicObject controlRatio = getBudgetControlRatio(project);
            // 树处理:树处理按照项目/组织处理,行按优先级处理
            if (controlRatio != null) {
                // 配置了 组织控制策略的情况
                BigDecimal yearRemindRate = controlRatio.getBigDecimal("totalremindrate");
                BigDecimal yearControlRate = controlRatio.getBigDecimal("totalcontrolrate");
                // Non-positive configured rates are replaced by 100, as for the total record.
                yearBudgetCtrl.set("yremindrate", yearRemindRate.compareTo(BigDecimal.ZERO) > 0 ? yearRemindRate : new BigDecimal("100"));
                yearBudgetCtrl.set("ycontrolrate", yearControlRate.compareTo(BigDecimal.ZERO) > 0 ? yearControlRate : new BigDecimal("100"));
            }

            // 行明细，按优先级处理
            // 获取分录数据, 优先级1: 项目预算比例配置, 优先级2: 组织+预算项目
            DynamicObjectCollection details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
            // 获取控制策略（项目）
            QFilter statusFilter = new QFilter("enable", "=", true);
            QFilter controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.PROJECT.getValue());
            QFilter projectFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            DynamicObject ctrlRatioByProject = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol", new QFilter[]{statusFilter, controlTypeFilter, projectFilter});
            // Year rows are indexed by project budget id. A row matched by a project rate entry is
            // removed so that the organization lookup skips it.
            Map<Long, DynamicObject> detailsMap = new HashMap<>(16);
            for (DynamicObject detail : details) {
                Long key = detail.getDynamicObject("budget").getLong("id");
                detailsMap.put(key, detail);
            }
            // 如果存在预算项目与控制比例
            if (ctrlRatioByProject != null) {
                DynamicObjectCollection budgetRatioEntry = ctrlRatioByProject.getDynamicObjectCollection("budgetcontrolentry");
                for (DynamicObject ratio : budgetRatioEntry) {
                    DynamicObject proBudget = ratio.getDynamicObject("probudgetitem");
                    Long proBudgetId = proBudget.getLong("id");
                    if (detailsMap.containsKey(proBudgetId)) {
                        DynamicObject detail = detailsMap.get(proBudgetId);
                        detail.set("remindrate", ratio.get("remindrate"));
                        detail.set("controlrate", ratio.get("controlrate"));
                        detailsMap.remove(proBudgetId);
                    }
                }
            }
            // 存在剩余项目,取项目预算的关联标准科目维度配置
            long org = Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString());
            // The budget item cache is rebuilt for each year record, so the same item may be
            // queried once per year.
            Map<Long, Map<String, BigDecimal>> queriedBudgetItemMap = new HashMap<>(16);
            for (Map.Entry<Long, DynamicObject> entry : detailsMap.entrySet()) {
                DynamicObject detail = entry.getValue();
                DynamicObject budgetItem = detail.getDynamicObject("budgetitem");
                if (budgetItem != null) {
                    long budgetItemId = budgetItem.getLong("id");
                    // 先从已查询的map中取
                    if (queriedBudgetItemMap.containsKey(budgetItemId)) {
                        Map<String, BigDecimal> ratio = queriedBudgetItemMap.get(budgetItemId);
                        detail.set("remindrate", ratio.get("remindrate"));
                        detail.set("controlrate", ratio.get("controlrate"));
                        continue;
                    }
                    Map<String, BigDecimal> ratio = BudgetControlHelper.getControlByOrgAndBudgetItem(org, budgetItemId);
                    // Rows with no organization setting keep the 100 from the reset.
                    if (ratio != null) {
                        detail.set("remindrate", ratio.get("remindrate"));
                        detail.set("controlrate", ratio.get("controlrate"));
                        queriedBudgetItemMap.put(budgetItemId, ratio);
                    }
                }
            }
        }
        // All updated year records are saved in a single call after the loop.
        SaveServiceHelper.save(yearBudgetCtrls);
    }


    /**
     * 重置年度预算控制比例
     *
     * @param ctrl 年度预算控制单数据
     */
    public static void resetYearBudgetCtrlRatio(DynamicObject ctrl) {
        // 重置预算控制比例
        ctrl.set("yremindrate", new BigDecimal(100));
        ctrl.set("ycontrolrate", new BigDecimal(100));
        // 重置预算控制行比例
        DynamicObjectCollection details = ctrl.getDynamicObjectCollection("ybudgetctrldetail");
        for (DynamicObject detail : details) {
            detail.set("remindrate", new BigDecimal(100));
            detail.set("controlrate", new BigDecimal(100));
        }
    }

    /**
     * 获取项目立项信息
     *
     * @param projectId 项目id
     */
    public static DynamicObject getApproval(Long projectId) {
        // Returns the first approval linked to the project, or null.
        QFilter projectFilter = new QFilter("pro", "=", projectId);
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{projectFilter});
    }


    // ========================================= 项目预算保存后处理 ==========================================

    /**
     * 根据项目获取项目预算
     *
     * @param projectId  项目id
     * @param budgetType 预算类型:OUT/IN
     * @param isLeaf     是否取到最末级
     */
    public static Set<Long> getProBudgetByPro(Long projectId, String budgetType, boolean isLeaf) {
        Set<Long> proBudgetIds = new HashSet<>();
        // Projects with control records read their project budgets from the control rows. Other
        // projects read them straight from pmas_projectbudget.
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(projectId);
        if (isNew) {
            QFilter qFilter = new QFilter("project", "=", projectId);
            if (StringUtils.isNotBlank(budgetType)) {
                // A blank budget type skips the type filter, so both IN and OUT rows are included.
                qFilter.and("budgettype", "=", budgetType);
            }
            // Project budgets referenced by total control rows.
            DynamicObject[] tbDetails = QueryDataServiceUtils.loadDyn("pmas_tbudgetctrldetail", "budget", new QFilter[]{qFilter});
            if (tbDetails.length > 0) {
                Set<Long> tProBudgetIds = Arrays.stream(tbDetails).filter(dyn -> dyn.getDynamicObject("budget") != null).map(dyn -> Long.parseLong(dyn.getDynamicObject("budget").getPkValue().toString())).collect(Collectors.toSet());
                if (!tProBudgetIds.isEmpty()) {
                    proBudgetIds.addAll(tProBudgetIds);
                }
            }
            qFilter = new QFilter("project", "=", projectId);
            if (StringUtils.isNotBlank(budgetType)) {
                qFilter.and("budgettype", "=", budgetType);
            }
            // Project budgets referenced by year control rows, merged with the total ones. The set
            // removes duplicates.
            DynamicObject[] ybDetails = QueryDataServiceUtils.loadDyn("pmas_ybudgetctrldetail", "budget", new QFilter[]{qFilter});
            if (ybDetails.length > 0) {
                Set<Long> yProBudgetIds = Arrays.stream(ybDetails).filter(dyn -> dyn.getDynamicObject("budget") != null).map(dyn -> Long.parseLong(dyn.getDynamicObject("budget").getPkValue().toString())).collect(Collectors.toSet());
                if (!yProBudgetIds.isEmpty()) {
                    proBudgetIds.addAll(yProBudgetIds);
                }
            }

            if (proBudgetIds.size() > 0) {
                qFilter = new QFilter("id", "in", proBudgetIds);
                // Optionally keeps only leaf project budgets.
                if (isLeaf) {
                    qFilter.and("leaf", "=", true);
                }
                // 如果预算的id不为空，需要过滤是否末级项目
                DynamicObject[] leafBudgets = QueryDataServiceUtils.loadDyn("pmas_projectbudget", "id", new QFilter[]{qFilter});
                // When this query returns no rows, the collected set is returned as is.
                if (leafBudgets.length > 0) {
                    proBudgetIds = Arrays.stream(leafBudgets).map(dyn -> Long.parseLong(dyn.getPkValue().toString())).collect(Collectors.toSet());
                }
            }
        } else {
            QFilter qFilter = new QFilter("project", "=", projectId);
            if (StringUtils.isNotBlank(budgetType)) {
                // Here the budget type is matched against the project budget's own sourcetype
                // field.
                qFilter.and("sourcetype", "=", budgetType);
            }
            if (isLeaf) {
                qFilter.and("leaf", "=", true);
            }
            DynamicObject[] proBudgets = QueryDataServiceUtils.loadDyn("pmas_projectbudget", "id", new QFilter[]{qFilter});
            if (proBudgets.length > 0) {
                // The result holds the ids of the matching project budgets; with none it stays
                // empty.
                proBudgetIds = Arrays.stream(proBudgets).map(dyn -> Long.parseLong(dyn.getPkValue().toString())).collect(Collectors.toSet());
            }
        }
        return proBudgetIds;
    }

    /**
     * 项目关联预算映射关系：更新 前置暨转预算行 的 项目预算项目
     *
     * @param bills        单据数据
     * @param operationKey 操作键名
     */
    public static void updateProBudgetRelation(DynamicObject[] bills, String operationKey) {
        // 需要处理的暨转预算
        if (StringUtils.equals(OperationEnum.AUDIT.getValue(), operationKey)
                || StringUtils.equals(OperationEnum.UNAUDIT.getValue(), operationKey)) {
            // 保存需要更新的暨转预算
            List<DynamicObject> updateBudgetBills = new ArrayList<>();
            // Only audit and unaudit operations reach here. Other operation keys do nothing.
            for (DynamicObject bill : bills) {
                DynamicObject project = bill.getDynamicObject("project");
                if (project != null) {
                    DynamicObjectCollection details = bill.getDynamicObjectCollection("budgetmappingdetail");
                    // Bills without a project or without mapping rows are skipped.
                    if (!details.isEmpty()) {
                        // 获取当前项目下的有效的暨转单
                        String controlType = bill.getString("controltype");
                        // Any control type other than the sum-of-year and year modes updates the
                        // valid OUT year bills. Those two modes update the valid TOTAL total bill
                        // instead.
                        if (!StringUtils.equals(controlType, ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue()) && !StringUtils.equals(controlType, ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                            // 需要找到有效的年度预算，进行更改
                            QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                            qFilter.and("isvalid", "=", true);
                            qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                            DynamicObject[] outBudgetBills = QueryDataServiceUtils.loadDyn("pmas_outbudget", "id", new QFilter[]{qFilter});
                            if (outBudgetBills.length == 0) {
                                // No valid year bill for this project: go on with the next bill.
                                continue;
                            }
                            // 重新加载有效的数据
                            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmas_outbudget");
                            // The ids are reloaded as full bills so that their tree entries can be
                            // changed.
                            outBudgetBills = QueryDataServiceUtils.loadDyn(Arrays.stream(outBudgetBills).map(DataEntityBase::getPkValue).distinct().toArray(), dt);
                            for (DynamicObject outBudgetBill : outBudgetBills) {
                                DynamicObjectCollection treeEntityColl = outBudgetBill.getDynamicObjectCollection("treeentryentity");
                                if (!treeEntityColl.isEmpty()) {
                                    for (DynamicObject treeEntity : treeEntityColl) {
                                        // Audit: a tree row gets the project budget of the mapping
                                        // row with the same primary key, and tree rows without
                                        // such a mapping row keep their value. Unaudit clears the
                                        // link on every tree row.
                                        if (StringUtils.equals(OperationEnum.AUDIT.getValue(), operationKey)) {
                                            String entryId = treeEntity.getPkValue().toString();
                                            Optional<DynamicObject> first = details.stream().filter(o -> StringUtils.equals(o.getPkValue().toString(), entryId)).findFirst();
                                            if (first.isPresent()) {
                                                DynamicObject proBudget = first.get().getDynamicObject("probudget");
                                                treeEntity.set("projectbudgetitem", proBudget);
                                            }
                                        } else {
                                            treeEntity.set("projectbudgetitem", null);
                                        }
                                    }
                                    // Only bills with tree rows are collected for saving.
                                    updateBudgetBills.add(outBudgetBill);
                                }
                            }
                        } else {
                            // 需要找到有效的总预算，进行更改
                            QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                            qFilter.and("isvalid", "=", true);
                            qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
                            // The valid total budget bill of the project; a project without one is
                            // skipped.
                            DynamicObject totalBudgetBill = BusinessDataServiceHelper.loadSingle("pmas_totalbudget", new QFilter[]{qFilter});
                            if (totalBudgetBill != null) {
                                DynamicObjectCollection treeEntityColl = totalBudgetBill.getDynamicObjectCollection("treeentryentity");
                                if (!treeEntityColl.isEmpty()) {
                                    for (DynamicObject treeEntity : treeEntityColl) {
                                        // Same audit and unaudit rule as for year bills, matching
                                        // mapping rows to tree rows by primary key.
                                        if (StringUtils.equals(OperationEnum.AUDIT.getValue(), operationKey)) {
                                            String entryId = treeEntity.getPkValue().toString();
                                            Optional<DynamicObject> first = details.stream().filter(o -> StringUtils.equals(o.getPkValue().toString(), entryId)).findFirst();
                                            if (first.isPresent()) {
                                                DynamicObject proBudget = first.get().getDynamicObject("probudget");
                                                treeEntity.set("projectbudgetitem", proBudget);
                                            }
                                        } else {
                                            treeEntity.set("projectbudgetitem", null);
                                        }
                                    }
                                    // Collected bills from every input bill are written together
                                    // after the loop.
                                    updateBudgetBills.add(totalBudgetBill);
                                }
                            }
                        }
                    }
                }
            }
            // One update call writes all changed bills, and none is made when nothing changed.
            if (updateBudgetBills.size() > 0) {
                // 更新至库里
                SaveServiceHelper.update(updateBudgetBills.toArray(new DynamicObject[0]));
            }
        }
    }
}
