/*
 * Works out which project ids a user may see or act on by merging several grant sources:
 * departments the user heads (with subordinate and shared orgs), exception-person settings in
 * pmbs_propermission, current team membership in pmas_nowteam, and permission orgs. Org grants are
 * matched both against bd_project.pmascreateorg and against the five org columns of audited
 * pmas_pro_approval bills. loadHasPermProjects passes one Set<Long> by reference through the
 * loadProjectBy* methods, and each of them adds to it. The two judgeIsHasProOpPerm overloads
 * answer per-project operation checks; the bulk one expects the org map built by
 * getOtherSpecialOrgMap. Role checks all go through judgePermByRoles, and the remaining members
 * build filters, combo items and contract id sets.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

import org.apache.commons.collections4.ListUtils;

/**
 * 项目团队权限工具类
 */
public class ProjectTeamPermissionHelper {
    /**
     * Every log line here carries the same bracketed prefix, so the steps of one permission
     * computation can be followed together in the log.
     */
    private static final Log logger = LogFactory.getLog(ProjectTeamPermissionHelper.class);

    /**
     * 取所有有权限的项目，不用再过滤登录组织
     *
     * @param proQFilter
     * @return
     */
    public static Set<Long> loadHasPermProjects(QFilter proQFilter, boolean ctrlParam, boolean isLoadNoPermOrgTeamPro, Long userId, List<Long> orgIds, String appId, String entityNum) {
        // Elapsed time is logged only on the non-super path, below.
        long startTime = new Date().getTime();
        Set<Long> bdProjects = new HashSet<>();
        // The super-user check uses the userId argument, while the admin check reads the user of
        // the current request context.
        boolean superUser = PermissionServiceHelper.isSuperUser(userId);
        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        // Either flag skips every per-source step below; the user gets whatever loadProjectBySuper
        // finds across all orgs.
        if (superUser || adminUser) {
            // This replaces the caller's orgIds with the full org list returned for this view
            // type, so the caller's list has no effect for these users.
            orgIds = OrgUnitServiceHelper.getAllOrg("15");
            loadProjectBySuper(bdProjects, proQFilter, orgIds);
            logger.info("[项目云项目权限日志]：全功能用户的项目数: {}", bdProjects.size());
        } else {
            //步骤一：部门负责人
            loadProjectByDeptManager(bdProjects, proQFilter, userId);
            // Department-manager projects are filtered by the caller's proQFilter and by the
            // headed orgs.
            logger.info("[项目云项目权限日志]：部门负责人项目数: {}", bdProjects.size());
            //步骤二：自定义例外人员
            Set<Long> projectByExceptions = loadProjectByExUser(userId, proQFilter);
            // Results are merged into one set, so a project reached through several sources is
            // counted once.
            if (projectByExceptions.size() > 0) {
                bdProjects.addAll(projectByExceptions);
            }
            logger.info("[项目云项目权限日志]：项目例外人员设置 + 部门负责人的项目数: {}", bdProjects.size());
            // The team system parameter decides whether team membership is a source at all, and
            // ctrlParam picks strong control. Under strong control only team projects are added;
            // otherwise permission-org projects are added as well. With team permission off, only
            // permission-org projects are added.
            boolean enableProTeamPerm = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
            if (enableProTeamPerm) {
                if (ctrlParam) {
                    //步骤三：项目团队强控有权限的项目
                    loadProjectByTeam(bdProjects, userId, orgIds, appId, entityNum);
                    logger.info("[项目云项目权限日志]：项目例外人员设置 + 部门负责人 + 项目团队（强控）项目数: {}", bdProjects.size());
                } else {
                    //步骤四：根据项目团队查询项目
                    loadProjectByTeam(bdProjects, userId, orgIds, appId, entityNum);
                    //步骤五：根据权限组织查询项目
                    loadProjectByOrg(bdProjects, userId, orgIds, appId, entityNum);
                    logger.info("[项目云项目权限日志]：项目例外人员设置 + 部门负责人 + 项目团队 + 组织项目数: {}", bdProjects.size());
                }
            } else {
                // orgIds may be null here, in which case loadProjectByOrg looks up the user's
                // permission orgs itself.
                loadProjectByOrg(bdProjects, userId, orgIds, appId, entityNum);
                logger.info("[项目云项目权限日志]：项目例外人员设置 + 部门负责人 + 组织项目数: {}", bdProjects.size());
            }
            // Measured from the start of the method in milliseconds, covering all the steps above.
            long endTime = new Date().getTime();
            logger.info("[项目云项目权限日志]：查询项目所需时间：{}", endTime - startTime);
            logger.info("[项目云项目权限日志]：项目团队 + 部门负责人 + 项目例外人员设置项目数: {}", bdProjects.size());
        }
        // The returned set is mutable and unordered, and it may be the empty set when no source
        // grants anything.
        return bdProjects;
    }

    /**
     * 组织负责人对应项目
     *
     * @param bdProjects
     * @param userId
     * @param orgIds
     * @param appId
     * @param entityNum
     */
    public static void loadProjectByOrg(Set<Long> bdProjects, Long userId, List<Long> orgIds, String appId, String entityNum) {
        // Only null triggers the lookup; an empty list passed in skips both queries below and adds
        // nothing.
        if (orgIds == null) {
            orgIds = new ArrayList<>();
            // The view type and permission item arguments are fixed constants passed through
            // unchanged to the shared helper.
            List<Long> allPermOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId), appId, entityNum, "47150e89000000ac");
            orgIds.addAll(allPermOrgList);
        }
        if (orgIds.size() > 0) {
            // Two sources are unioned: audited approval bills whose any org column is in orgIds,
            // and checked, enabled projects whose pmascreateorg is in orgIds.
            Set<Long> approvalPros = loadProjectsByApproval(orgIds);
            if (approvalPros.size() > 0) {
                bdProjects.addAll(approvalPros);
            }
            QFilter qFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
            qFilter.and("enable", "=", EnableEnum.ENABLE.getValue());
            // batchQueryProject applies the org restriction in memory after the database filter.
            Set<Long> mainProjects = batchQueryProject(qFilter,orgIds);
            if (mainProjects.size() > 0) {
                bdProjects.addAll(mainProjects);
            }
        }
    }

    /**
     * 超级用户根据组织过滤项目，避免查询项目全量数据
     *
     * @param bdProjects
     * @param qFilter
     */
    public static void loadProjectBySuper(Set<Long> bdProjects, QFilter qFilter,
                                          List<Long> orgIds) {
        // Approvals are matched only when orgs are given. With null or empty orgIds,
        // batchQueryProject applies no org restriction and returns every project matching qFilter.
        if (orgIds != null && orgIds.size() > 0) {
            Set<Long> approvalPros = loadProjectsByApproval(orgIds);
            if (approvalPros.size() > 0) {
                bdProjects.addAll(approvalPros);
            }
        }
        bdProjects.addAll(batchQueryProject(qFilter,orgIds));
    }

    /**
     * 部门负责人对应项目
     *
     * @param bdProjects
     * @param qFilter
     * @param userId
     */
    public static void loadProjectByDeptManager(Set<Long> bdProjects, QFilter qFilter, Long userId) {
        // These are the departments returned for the user with the TRUE flag, treated here as the
        // departments the user heads; a null or empty result adds nothing.
        List<Long> chargeOrgList = UserServiceHelper.getUserDepartment(userId, Boolean.TRUE);
        if (chargeOrgList != null && chargeOrgList.size() > 0) {
            // The headed departments are replaced by their expansion through view "01", so the org
            // checks below cover the subordinate orgs.
            chargeOrgList = OrgServiceHelper.getAllSubordinateOrgs("01", chargeOrgList, true);
            // 加上共享组织
            List<Long> shareOrgUnits = loadShareOrgUnitsByAdminOrg(chargeOrgList);
            if (shareOrgUnits.size() > 0) {
                chargeOrgList.addAll(shareOrgUnits);
            }
            //根据审批表查询项目
            Set<Long> approvalPros = loadProjectsByApproval(chargeOrgList);
            if (approvalPros.size() > 0) {
                bdProjects.addAll(approvalPros);
            }
            // Keeps rows that match the caller's qFilter and whose pmascreateorg is in the
            // expanded list. The approval projects added above are not checked against qFilter.
            bdProjects.addAll(batchQueryProject(qFilter, chargeOrgList));
        }
    }


    /**
     * 根据项目团队成员查询项目
     *
     * @param bdProjects
     * @param userId
     * @param orgIds
     * @param appId
     * @param entityNum
     * @return
     */
    public static Set<Long> loadProjectByTeam(Set<Long> bdProjects, Long userId, List<Long> orgIds, String appId, String entityNum) {
        // Project status, enablement and the orgIds, appId and entityNum arguments play no part;
        // every project row in pmas_nowteam listing the user as member is added.
        QFilter memberQFilter = new QFilter("member", "=", userId);
        DataSet projectSet = ORM.create().queryDataSet("ProjectTeamPermissionHelper#loadProjectByTeam", "pmas_nowteam", "project", new QFilter[]{memberQFilter});
        while (projectSet.hasNext()) {
            Row row = projectSet.next();
            bdProjects.add(row.getLong("project"));
        }
        projectSet.close();
        // Returns the same set instance it was given, now including the team projects.
        return bdProjects;
    }

    /**
     * 从项目团队中，根据组织进行二次过滤
     *
     * @param bdProjects
     * @param userId
     * @param orgIds
     */
    public static void loadProjectTeamProsByOrg(Set<Long> bdProjects, Long userId, List<Long> orgIds) {
        // Narrows the user's team projects to those also reachable through orgIds. For example,
        // team projects {1,2,3} and org projects {2,3,4} add 2 and 3.
        QFilter qFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("enable", "=", true);
        // With null or empty orgIds this step returns every checked, enabled project, because
        // batchQueryProject then applies no org restriction.
        Set<Long> projectsByOrg = batchQueryProject(qFilter, orgIds);
        // Approval projects count as reachable through the orgs, even if their pmascreateorg is
        // elsewhere.
        Set<Long> projectsByApproval = loadProjectsByApproval(orgIds);
        if (projectsByApproval.size() > 0) {
            projectsByOrg.addAll(projectsByApproval);
        }
        QFilter memberQFilter = new QFilter("member", "=", userId);
        DataSet projectSet = ORM.create().queryDataSet("ProjectTeamPermissionHelper#loadProjectByTeam", "pmas_nowteam", "project", new QFilter[]{memberQFilter});
        while (projectSet.hasNext()) {
            Row row = projectSet.next();
            Long projectId = row.getLong("project");
            // Only team projects inside the org set are copied into the caller's set.
            if (projectsByOrg.contains(projectId)) {
                bdProjects.add(projectId);
            }
        }
        projectSet.close();
    }

    /**
     * 根据项目团队、查询项目，去除有权限的组织
     *
     * @param bdProjects
     * @param userId
     * @param appId
     * @param entityNum
     */
    public static void loadProjectsByNoPermOrg(Set<Long> bdProjects, Long userId, String appId, String entityNum) {
        // Produces the team projects that the user can NOT already reach through permission orgs.
        // For example, team {1,2,3} with perm-org team projects {2} leaves {1,3}.
        QFilter memberQFilter = new QFilter("member", "=", userId);
        DataSet projectSet = ORM.create().queryDataSet("ProjectTeamPermissionHelper#loadProjectByTeam", "pmas_nowteam", "project", new QFilter[]{memberQFilter});
        while (projectSet.hasNext()) {
            Row row = projectSet.next();
            Long projectId = row.getLong("project");
            bdProjects.add(projectId);
        }
        projectSet.close();
        // These are the same fixed view type and permission item values that loadProjectByOrg uses
        // for its own lookup.
        List<Long> allPermOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId), appId, entityNum, "47150e89000000ac");
        Set<Long> hasPermOrgPros = new HashSet<>(10);
        // The subtraction set is built in a separate set so the team projects already added above
        // are not changed before removal.
        loadProjectTeamProsByOrg(hasPermOrgPros, userId, allPermOrgList);
        if (hasPermOrgPros.size() > 0) {
            // removeAll deletes from the caller's whole set, so ids that were in it before this
            // call are also removed if they match.
            bdProjects.removeAll(hasPermOrgPros);
        }
    }

    /**
     * 例外人员设置对应的项目
     */
    public static Set<Long> loadProjectByExUser(Long userId, QFilter qFilter) {
        // Each enabled setting row for the user grants an org (or that org plus its subordinates),
        // may list excluded projects, and is unioned with the other rows. The granted projects
        // must have an audited approval tied to those orgs, match qFilter and have pmascreateorg
        // in the orgs.
        Set<Long> bdProjects = new HashSet<>(16);
        // Only org, issubordinate and exclusionproj are read below; the other selected fields are
        // loaded but not used.
        String selectors = String.join(",", "org", "issubordinate", "excluprojstr", "rolesstr", "exclusionproj");
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("user", "=", userId);
        DynamicObject[] proPermissions = QueryDataServiceUtils.loadDyn("pmbs_propermission", selectors, new QFilter[]{filter});
        Set<Long> adminOrgIds = new HashSet<>();
        Set<Long> excludeProIds = new HashSet<>();
        for (DynamicObject proPermission : proPermissions) {
            // The setting's org must be filled in; its primary key is parsed into a long.
            long orgId = Long.parseLong(proPermission.getDynamicObject("org").getPkValue().toString());
            boolean isSubordinate = proPermission.getBoolean("issubordinate");
            // When issubordinate is set, the row grants the org's whole subtree through view "01";
            // otherwise it grants just that org.
            if (isSubordinate) {
                adminOrgIds.addAll(OrgServiceHelper.getAllSubordinateOrgs("01", Stream.of(orgId).collect(Collectors.toList()), true));
            } else {
                adminOrgIds.add(orgId);
            }
            DynamicObjectCollection excludeObj = proPermission.getDynamicObjectCollection("exclusionproj");
            // exclusionproj is a multi-select collection whose entries hold the project in
            // fbasedataId; empty entries are skipped.
            Set<Long> excludeProObj = excludeObj.stream().filter(pro -> pro.getDynamicObject("fbasedataId") != null).map(pro -> Long.parseLong(pro.getDynamicObject("fbasedataId").getPkValue().toString())).collect(Collectors.toSet());
            excludeProIds.addAll(excludeProObj);
        }
        logger.info("[项目云项目权限日志]：人员所具备的行政组织: {}", adminOrgIds);
        logger.info("[项目云项目权限日志]：排除的项目: {}", excludeProIds);
        // A user with no enabled settings, or with settings that give no orgs, gets an empty set
        // without any project query.
        if (proPermissions.length > 0 && adminOrgIds.size() > 0) {
            // 加上共享组织
            List<Long> shareUnits = loadShareOrgUnitsByAdminOrg(new ArrayList<>(adminOrgIds));
            if (shareUnits.size() > 0) {
                adminOrgIds.addAll(shareUnits);
            }
            //根据审批表查询项目
            Set<Long> projectAppIds = loadProjectsByApproval(new ArrayList<>(adminOrgIds));
            // Project ids must come from the audited approvals of the granted orgs; an empty
            // approval set gives an "id in" filter with no values.
            QFilter projectAppFilter = new QFilter("id", "in", projectAppIds);
            // batchQueryProject additionally requires pmascreateorg to be among the granted orgs,
            // so a project needs both an approval match and a matching creating org.
            Set<Long> projectIds = batchQueryProject(qFilter.and(projectAppFilter), adminOrgIds.stream().collect(Collectors.toList()));
            if (projectIds.size() > 0) {
                // 排除掉排除的项目
                projectIds.removeIf(excludeProIds::contains);
                bdProjects.addAll(projectIds);
            }
        }
        return bdProjects;
    }

    /**
     * 根据qfilter及单据，查询业务单据出来的项目
     *
     * @param qFilters
     * @param proIdentity
     * @param formId
     * @return
     */
    public static Set<Long> loadProjectsByBizBill(List<QFilter> qFilters, String proIdentity, String formId) {
        // Projects come from the proIdentity field of formId bills matching all filters; rows
        // whose value is 0 are ignored.
        Set<Long> bdProjects = new HashSet<>(16);
        // An empty filter list returns an empty set without querying, rather than loading every
        // bill.
        if (qFilters.size() > 0) {
            DynamicObjectCollection busBills = QueryServiceHelper.query(formId, proIdentity, qFilters.toArray(new QFilter[0]));
            if (busBills.size() > 0) {
                // The presized set is replaced by the collector's set, so the returned instance is
                // new.
                bdProjects = busBills.stream().filter(bill -> bill.getLong(proIdentity) != 0).map(bill -> bill.getLong(proIdentity)).collect(Collectors.toSet());
            }
        }
        return bdProjects;
    }

    /**
     * 根据组织，查询项目审批对应项目
     *
     * @param orgIds
     * @return
     */
    private static Set<Long> loadProjectsByApproval(List<Long> orgIds) {
        // Loads every audited approval and filters in memory, so the cost grows with the total
        // number of approvals, not with orgIds.
        Set<Long> proApprovalSet = new HashSet<>(10);
        QFilter statusQFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Five org columns are read because a match on any one of them ties the project to the
        // org.
        DynamicObjectCollection proApprovals = QueryServiceHelper.query("pmas_pro_approval",
                String.join(",", "id", "pro", "department", "org", "syscreateorg", "accountorg", "createorg"),
                new QFilter[]{statusQFilter});
        if (proApprovals.size() > 0) {
            // Rows without a project (pro 0) are dropped. An empty orgIds matches nothing and
            // gives an empty set.
            proApprovalSet = proApprovals.stream().filter(o -> o.getLong("pro") != 0)
                    .filter(o -> orgIds.contains(o.getLong("org"))
                            || orgIds.contains(o.getLong("department"))
                            || orgIds.contains(o.getLong("syscreateorg"))
                            || orgIds.contains(o.getLong("accountorg"))
                            || orgIds.contains(o.getLong("createorg")))
                    .map(o -> o.getLong("pro")).collect(Collectors.toSet());
        }
        return proApprovalSet;
    }

    /**
     * 根据项目查询有权限的合同
     *
     * @param conQFilter
     * @param projectIds
     * @return
     */
    public static Set<Long> loadPermContract(QFilter conQFilter, List<Long> projectIds) {
        // Returns ids of pmct_contracttpl contracts for the given projects; the branch depends on
        // how many projects there are.
        List<DynamicObject> contracts = new ArrayList<>(16);
        // With more than one project the ids are queried in chunks. Each query is conQFilter AND
        // (project in chunk OR project = 0), and the set union removes the project-0 contracts
        // that repeat in every chunk.
        if (projectIds.size() > 1) {
            QFilter proQFilter = new QFilter("project", "=", 0L);
            // The chunk size comes from the orm.opt.in.maxsize system property when set, otherwise
            // 10000. For example, 25,000 ids at 10000 give chunks of 10000, 10000 and 5000.
            String maxsize = System.getProperty("orm.opt.in.maxsize");
            int pageSize = 10000;
            if (!StringUtils.isEmpty(maxsize)) {
                pageSize = Integer.parseInt(maxsize);
            }
            List<List<Long>> partition = ListUtils.partition(projectIds, pageSize);
            for (List<Long> proIds : partition) {
                QFilter qFilter = new QFilter("project", "in", proIds);
                qFilter.or(proQFilter);
                contracts.addAll(QueryServiceHelper.query("pmct_contracttpl", "id", new QFilter[]{conQFilter, qFilter}));
            }
        } else if (projectIds.size() == 1) {
            // With exactly one project, the query is conQFilter AND that project, without
            // project-0 contracts.
            QFilter proQFilter = new QFilter("project", "=", projectIds.get(0));
            contracts.addAll(QueryServiceHelper.query("pmct_contracttpl", "id", new QFilter[]{conQFilter, proQFilter}));
        } else {
            // With no projects, only contracts without a project that match conQFilter are
            // returned.
            QFilter proQFilter = new QFilter("project", "=", 0L);
            contracts.addAll(QueryServiceHelper.query("pmct_contracttpl", "id", new QFilter[]{conQFilter, proQFilter}));
        }
        return contracts.stream()
                .map(o -> o.getLong("id")).collect(Collectors.toSet());
    }


    /**
     * 判断项目的操作权限，返回哪些项目有权限操作，key为单据标识+操作键，permOrgMap为当前用户具备权限组织map，包含chargeOrgList、projectPersonSettingOrgList和permOrgList
     *
     * @param projectIdList
     * @param billFormId
     * @param operateKey
     * @param userId
     * @param permOrgMap
     * @return Map<Long, Boolean> map long为主项目，Boolean为是否有权限
     */
    public static Map<Long, Boolean> judgeIsHasProOpPerm(Set<Long> projectIdList, String billFormId, String operateKey, Long userId, Map<String, Set<Long>> permOrgMap) {
        // The map may end up with keys outside projectIdList, because later steps put every
        // project they find as TRUE. Callers should look up their own ids.
        Map<Long, Boolean> result = new HashMap<>(16);
        //还未计算出有无权限的项目ID列表
        List<Long> unPermProjectList = new ArrayList<>(10);
        // Null or empty input returns an empty map before any parameter or permission lookup.
        if (projectIdList == null || projectIdList.isEmpty()) {
            return result;
        }
        // isTeamPerm is the strong-control flag; enableProTeamPermSysParam only says whether teams
        // take part in permission at all.
        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        //项目团队是否启用(只表示是否启用项目团队，不标识启用强控)
        boolean enableProTeamPermSysParam = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        logger.info("[项目云项目权限日志]：项目团队强控参数是否开启={}", isTeamPerm);
        logger.info("[项目云项目权限日志]：项目团队权限控制参数是否开启={}", enableProTeamPermSysParam);
        logger.info("[项目云项目权限日志]：开始获取有权限的项目，单据标识={}，操作标识={}，用户ID={}", billFormId, operateKey, userId);
        Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, operateKey);
        // When the bill operation has no permission item configured, every requested project is
        // allowed.
        if (permObj.isEmpty()) {
            logger.info("[项目云项目权限日志]：单据{}的{}操作未配置权限项", billFormId, operateKey);
            for (Long projectId : projectIdList) {
                result.put(projectId, Boolean.TRUE);
            }
            return result;
        }
        //初始化有无权限列表，如果项目团队启用，默认无权限
        for (Long projectId : projectIdList) {
            // With teams enabled each project starts denied and must be granted by a step below;
            // otherwise each starts allowed, and only the exclusion step can turn one to FALSE.
            if (enableProTeamPermSysParam) {
                result.put(projectId, Boolean.FALSE);
            } else {
                result.put(projectId, Boolean.TRUE);
            }
            // unPermProjectList holds ids no step has granted yet; each step removes what it
            // grants so that later steps and the early returns can skip them.
            unPermProjectList.add(projectId);
        }
        logger.info("[项目云项目权限日志]：初始项目权限列表{}", result);
        logger.info("[项目云项目权限日志]：1、开始计算项目团队中是否有权限的项目");

        // Step 1: team rows for the user on the requested projects. A project-leader row grants
        // directly, and any other row is granted when its single role carries the bill's
        // permission item.
        if (enableProTeamPermSysParam) {
            QFilter teamQFilter = new QFilter("project", "in", projectIdList);
            teamQFilter.and("member", "=", userId);
            DynamicObjectCollection teams = QueryServiceHelper.query("pmas_nowteam", "project,role,ischarge", new QFilter[]{teamQFilter});
            for (DynamicObject team : teams) {
                //是否为项目负责人
                boolean isCharge = team.getBoolean("ischarge");
                if (isCharge) {
                    // getLong returns a number, which is boxed here, so List.remove(Object) drops
                    // the id by value rather than by index; the same holds for the removals below.
                    result.put(team.getLong("project"), Boolean.TRUE);
                    //将查询查询出来的项目从未计算集合移除，避免在之后的多次计算多次塞值，浪费性能
                    unPermProjectList.remove(team.getLong("project"));
                } else {
                    String role = team.getString("role");
                    Set<String> roles = new HashSet<>();
                    roles.add(role);
                    // Each team row is checked with just its own role; a user with several rows on
                    // one project is granted if any of those rows passes.
                    boolean hasPerm = judgePermByRoles(billFormId, roles, (String) permObj.get("permNumber"));
                    if (hasPerm) {
                        result.put(team.getLong("project"), Boolean.TRUE);
                        unPermProjectList.remove(team.getLong("project"));
                    }
                }
            }
            // Without strong control, projects reachable through the user's permission orgs are
            // granted too. permOrgMap must contain a permOrgList entry, otherwise copying it
            // fails.
            if (!isTeamPerm) {
                List<Long> permOrgList = new ArrayList<>(permOrgMap.get("permOrgList"));
                if (!permOrgList.isEmpty()) {
                    Set<Long> bdProjects = new HashSet<>();
                    //非强控根据授权组织查询对应项目
                    loadProjectByOrg(bdProjects, userId, permOrgList, null, billFormId);
                    if (bdProjects.size() > 0) {
                        // Every org project is put into the map as TRUE, including ones not
                        // requested.
                        unPermProjectList.removeAll(bdProjects);
                        for (Long bdProject : bdProjects) {
                            result.put(bdProject, Boolean.TRUE);
                        }
                    }
                }
            }

            // Early return once every requested project is decided; this is skipped entirely when
            // teams are disabled.
            if (unPermProjectList.size() == 0) {
                //如果还未计算出有无权限的项目ID列表size为0则说明所有项目都有操作权限可直接返回
                return result;
            }
            logger.info("[项目云项目权限日志]：按项目团队计算否有权限的项目后，项目权限列表{}", result);
        }
        logger.info("[项目云项目权限日志]：2、开始按行政组织负责人计算是否有权限的项目");

        // Step 2: department-manager orgs. permOrgMap must contain a chargeOrgList entry. A
        // project is granted when any org column of its approval is in that set.
        Set<Long> chargeOrgList = permOrgMap.get("chargeOrgList");
        if (!chargeOrgList.isEmpty()) {
            QFilter projectFilter = new QFilter("pro", "!=", 0L).and("billstatus", "=", 'C');
            DynamicObjectCollection approvalProjectIdList = QueryServiceHelper.query("pmas_pro_approval", "pro", new QFilter[]{projectFilter});
            // The retainAll that follows permanently removes undecided ids that have no approval.
            // Step 4 only looks at unPermProjectList, so it can never grant those ids.
            Set<Long> approvalProjectIdSet = new HashSet<>(10);
            if (approvalProjectIdList != null && approvalProjectIdList.size() > 0) {
                approvalProjectIdSet = approvalProjectIdList.stream().map(item -> item.getLong("pro")).collect(Collectors.toSet());
            }
            //取出所有审批过的ID列表,并与未计算出有无权限的项目ID列表取交集
            unPermProjectList.retainAll(approvalProjectIdSet);
            // Only approvals of still-undecided projects are loaded and matched against the five
            // org columns.
            QFilter qFilter = new QFilter("pro", "in", unPermProjectList);
            DynamicObjectCollection proApprovals = QueryServiceHelper.query("pmas_pro_approval",
                    String.join(",", "pro", "id", "department", "org", "syscreateorg", "accountorg", "createorg"),
                    new QFilter[]{qFilter});
            if (proApprovals.size() > 0) {
                for (DynamicObject bill : proApprovals) {
                    // The same five-column match used in loadProjectsByApproval, here against the
                    // department-manager org set.
                    boolean flag = chargeOrgList.contains(bill.getLong("org")) || chargeOrgList.contains(bill.getLong("department")) || chargeOrgList.contains(bill.getLong("syscreateorg"))
                            || chargeOrgList.contains(bill.getLong("accountorg")) || chargeOrgList.contains(bill.getLong("createorg"));
                    if (flag) {
                        result.put(bill.getLong("pro"), Boolean.TRUE);
                        unPermProjectList.remove(bill.getLong("pro"));
                    }
                }
            }
        }
        logger.info("[项目云项目权限日志]：按行政组织负责人计算是否有权限的项目后,项目权限列表{}", result);

        // Stop early when steps 1 and 2 granted everything.
        if (unPermProjectList.size() == 0) {
            return result;
        }
        logger.info("[项目云项目权限日志]：3、开始按其他云参数计算是否有权限的项目");

        // Step 3: projects that the other-cloud helper returns for the permission orgs are
        // granted, whether or not they were requested.
        List<Long> permOrgList = new ArrayList<>(permOrgMap.get("permOrgList"));
        if (permOrgList.size() > 0) {
            //根据其他云的权限计算项目
            Set<Long> otherCloudProjectIdList = ProjectF7FilterHelper.getOtherCloudProjectIdList(permOrgList);
            for (Long projectId : otherCloudProjectIdList) {
                result.put(projectId, Boolean.TRUE);
                unPermProjectList.remove(projectId);
            }
        }
        logger.info("[项目云项目权限日志]：按其他云计算是否有权限的项目后,项目权限列表{}", result);

        if (unPermProjectList.size() == 0) {
            return result;
        }
        logger.info("[项目云项目权限日志]：4、开始按例外人员设置计算是否有权限的项目");

        //查询自定义的例外人员配置
        String selectors = String.join(",", "org", "issubordinate",
                "excluprojstr", "rolesstr", "exclusionproj");
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("user", "=", userId);
        // Step 4: exception-person settings. The orgs come from the projectPersonSettingOrgList
        // entry of permOrgMap, which must be present, and the excluded projects are read per
        // setting row.
        DynamicObjectCollection proPermissions = QueryServiceHelper.query("pmbs_propermission", selectors, new QFilter[]{filter});
        if (proPermissions != null && !proPermissions.isEmpty()) {
            // 排除项目
            Set<Long> adminOrgIds = permOrgMap.get("projectPersonSettingOrgList");
            // Collects the excluded project ids of all the user's enabled settings, regardless of
            // which org each setting covers.
            Set<Long> excludeProIds = new HashSet<>();
            ORM orm = ORM.create();
            for (DynamicObject proPermission : proPermissions) {
                // exclusionproj is read as a long key and used as fid in the exclusion table; rows
                // with 0 have no exclusions and are skipped.
                long excludeProjectMulti = proPermission.getLong("exclusionproj");
                if (excludeProjectMulti != 0) {
                    StringBuilder querySQL = new StringBuilder("select fbasedataId from t_pmbs_exclusionproj where fid =").append(excludeProjectMulti);
                    // One query per setting row with exclusions, run through the "cr" route and
                    // read as plain objects with an fbasedataId column.
                    DataSet dataSet = DB.queryDataSet("kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper.judgeIsHasProOpPerm#1", DBRoute.of("cr"), querySQL.toString());
                    DynamicObjectCollection excludeProjectList = orm.toPlainDynamicObjectCollection(dataSet);
                    dataSet.close();
                    for (DynamicObject item : excludeProjectList) {
                        excludeProIds.add(item.getLong("fbasedataId"));
                    }
                }
            }

            // Audited approval projects of the setting orgs, minus the exclusions, grant the
            // requested ids that are still undecided.
            Set<Long> projectAppIds = loadProjectsByApproval(new ArrayList<>(adminOrgIds));
            if (!projectAppIds.isEmpty()) {
                // Exclusions are removed before granting, so an excluded project is never granted
                // by this step.
                projectAppIds.removeAll(excludeProIds);
                // unPermProjectList is not updated here because no later step reads it.
                for (Long item : unPermProjectList) {
                    if (projectAppIds.contains(item)) {
                        result.put(item, Boolean.TRUE);
                    }
                }
            }
            // 排除掉排除的项目
            for (Long excludeProId : excludeProIds) {
                // Any excluded project already in the map is forced to FALSE, overriding grants
                // from the team, department-manager and other-cloud steps.
                if (result.containsKey(excludeProId)) {
                    result.put(excludeProId, Boolean.FALSE);
                }
            }
        }
        logger.info("[项目云项目权限日志]：按例外人员设置计算是否有权限的项目后，项目权限列表{}", result);
        // The map holds TRUE or FALSE for each requested id plus any extra ids the steps added.
        return result;
    }

    /**
     * 判断单个项目的操作权限，有权限返回hasPerm，无权限返回提示信息noHasPerm
     *
     * @param billFormId
     * @param operateKey
     * @return
     */
    public static Map<String, String> judgeIsHasProOpPerm(Long selectProjectId, String billFormId, String operateKey, Long userId) {
        // The result holds "hasPerm" = "true" or "noHasPerm" = a message. A project id of 0
        // returns an empty map with neither key.
        Map<String, String> tipMap = new HashMap<>(16);
        // An unconfigured bill operation is always allowed, even for project 0.
        Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, operateKey);
        // 没有配置权限项，直接有权限
        if (permObj.isEmpty()) {
            tipMap.put("hasPerm", Boolean.TRUE.toString());
            return tipMap;
        }
        // selectProjectId is unboxed for the comparison with 0.
        if (!(selectProjectId == 0)) {
            // 未启用项目团队权限，直接有权限
            boolean enableProTeam = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
            // With teams disabled every non-zero project is allowed; no team or exception checks
            // run.
            if (!enableProTeam) {
                tipMap.put("hasPerm", Boolean.TRUE.toString());
                return tipMap;
            }

            //判断自定义例外人员配置（单据权限和查看子单据权限）
            Map<String, String> resultMap = judgeProjectPermByExUser(userId, billFormId, operateKey, selectProjectId);
            // For view and modify only, exception view rights or heading the project's department
            // grant access before the stricter checks below.
            if ("view".equals(operateKey) || "modify".equals(operateKey)) {
                // A missing key is treated as false.
                if (resultMap.get("hasViewPerm") != null &&
                        Boolean.parseBoolean(resultMap.get("hasViewPerm"))) {
                    tipMap.put("hasPerm", Boolean.TRUE.toString());
                    return tipMap;
                }
                //判断当前用户是否为项目部门负责人
                QFilter projectFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                projectFilter.and("enable", "=", EnableEnum.ENABLE.getValue());
                Set<Long> deptManagerProjects = new HashSet<>();
                // The department-manager check computes all of the user's department projects under
                // this filter and then tests membership, so its cost does not depend on one
                // project.
                loadProjectByDeptManager(deptManagerProjects, projectFilter, userId);
                if (deptManagerProjects.contains(selectProjectId)) {
                    tipMap.put("hasPerm", Boolean.TRUE.toString());
                    return tipMap;
                }
            }
            // Exception-setting operation rights apply to every operation key, after the
            // view/modify shortcuts.
            if (resultMap.get("hasPerm") != null && Boolean.parseBoolean(resultMap.get("hasPerm"))) {
                tipMap.put("hasPerm", Boolean.TRUE.toString());
                return tipMap;
            }

            //判断当前人员是否为项目负责人
            // The leader check looks at the latest audited team adjustment, or at the new-team bill
            // if there is no adjustment.
            boolean isProLeader = judgeIfProLeader(selectProjectId, userId);
            if (isProLeader) {
                tipMap.put("hasPerm", Boolean.TRUE.toString());
                return tipMap;
            }
            // The project is loaded here only to put its name into the denial messages.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(selectProjectId, "bd_project");
            //获取当前用户的团队数据
            QFilter teamQFilter = new QFilter("project", "=", selectProjectId);
            teamQFilter.and("member", "=", userId);
            // Current team rows of the user on this project; each row's role reference is read.
            DynamicObject[] teams = QueryDataServiceUtils.loadDyn("pmas_nowteam", "role,ischarge", new QFilter[]{teamQFilter});
            // A team membership with a role decides the result either way: granted if a role
            // carries the permission item, otherwise a role-specific denial.
            if (teams != null && teams.length > 0) {
                // Rows without a role are dropped. If all are dropped, the role check gets an empty
                // set and the result is denied.
                Set<String> roles = Arrays.stream(teams).filter(o -> o.getDynamicObject("role") != null)
                        .map(o -> o.getDynamicObject("role").getPkValue().toString()).collect(Collectors.toSet());
                boolean hasPerm = judgePermByRoles(billFormId, roles, (String) permObj.get("permNumber"));
                if (hasPerm) {
                    tipMap.put("hasPerm", Boolean.TRUE.toString());
                } else {
                    // The message gets two arguments: project name and permission item name.
                    tipMap.put("noHasPerm", String.format(ResManager.loadKDString("您没有“%1$s”项目的“%2$s”操作权限，请检查项目团队中的角色。", "ProjectTeamPermissionHelper_6", "pmgt-pmbs-business", new Object[0]), project.getString("name"), permObj.get("permName")));
                }
                return tipMap;
            }
            // Reached only when the user is not on the team at all.
            tipMap.put("noHasPerm", String.format(ResManager.loadKDString("您没有“%s”项目的操作权限，请检查当前用户是否是项目团队成员或项目管理例外人员。", "ProjectTeamPermissionHelper_11", "pmgt-pmbs-business", new Object[0]), project.getString("name")));
            return tipMap;
        }
        // Any non-zero project reaches a return above, so this line only returns the empty map for
        // project 0.
        return tipMap;
    }

    /**
     * 判断是否有例外人员权限
     *
     * @param userId
     * @param billFormId
     * @param operateKey
     * @param projectId
     * @return hasPerm-是否有单据权限  hasViewPerm-是否有查看子单据权限
     */
    public static Map<String, String> judgeProjectPermByExUser(long userId, String billFormId, String operateKey, long projectId) {
        // Exception-person check for one project. hasViewPerm becomes true when a setting covers
        // one of the project's orgs and does not exclude it; hasPerm also needs a role from those
        // settings that carries the bill's permission item.
        Map<String, String> resultMap = new HashMap<>(16);
        Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, operateKey);
        if (permObj.isEmpty()) {
            resultMap.put("hasPerm", Boolean.TRUE.toString());
            resultMap.put("hasViewPerm", Boolean.TRUE.toString());
            return resultMap;
        }
        Set<Long> adminOrgIds = new HashSet<>();
        Set<Long> excludeProObj = new HashSet<>();
        Set<String> roleIds = new HashSet<>();
        Set<Long> proOrgs = new HashSet<>(10);
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
        // The project's org set starts with bd_project.pmascreateorg, which must be filled in.
        proOrgs.add(Long.parseLong(project.getDynamicObject("pmascreateorg").getPkValue().toString()));
        // Approvals of this project of any bill status add their org columns; null columns are
        // skipped.
        QFilter qFilter = new QFilter("pro", "=", projectId);
        DynamicObjectCollection proApprovals = QueryServiceHelper.query("pmas_pro_approval",
                String.join(",", "pro", "id", "department", "org", "syscreateorg", "accountorg", "createorg"),
                new QFilter[]{qFilter});
        for (DynamicObject proApproval : proApprovals) {
            if (proApproval.get("department") != null) {
                proOrgs.add(proApproval.getLong("department"));
            }
            if (proApproval.get("org") != null) {
                proOrgs.add(proApproval.getLong("org"));
            }
            if (proApproval.get("syscreateorg") != null) {
                proOrgs.add(proApproval.getLong("syscreateorg"));
            }
            if (proApproval.get("accountorg") != null) {
                proOrgs.add(proApproval.getLong("accountorg"));
            }
            if (proApproval.get("createorg") != null) {
                proOrgs.add(proApproval.getLong("createorg"));
            }
        }
        String selectors = String.join(",", "org", "issubordinate", "roles", "exclusionproj");
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("user", "=", userId);
        DynamicObject[] proPermissions = QueryDataServiceUtils.loadDyn("pmbs_propermission", selectors, new QFilter[]{filter});
        // Each setting row is tested on its own: its orgs (subtree when flagged) plus their shared
        // orgs are intersected with the project's orgs.
        for (DynamicObject proPermission : proPermissions) {
            List<Long> adminOrgIdsByOrg = new ArrayList<>();
            long orgId = Long.parseLong(proPermission.getDynamicObject("org").getPkValue().toString());
            boolean isSubordinate = proPermission.getBoolean("issubordinate");
            if (isSubordinate) {
                adminOrgIdsByOrg = OrgServiceHelper.getAllSubordinateOrgs("01", Stream.of(orgId).collect(Collectors.toList()), true);
            } else {
                adminOrgIdsByOrg.add(orgId);
            }
            // 加上共享组织
            List<Long> shareUnits = loadShareOrgUnitsByAdminOrg(adminOrgIdsByOrg);
            if (shareUnits.size() > 0) {
                adminOrgIdsByOrg.addAll(shareUnits);
            }
            // For example, a setting on org 7 without subordinates, and a project whose orgs are
            // {7, 9}, leave {7}, so the row applies.
            adminOrgIdsByOrg.retainAll(proOrgs);
            // Rows whose orgs do not touch the project are skipped completely, so their exclusions
            // and roles do not count either.
            if (adminOrgIdsByOrg.size() == 0) {
                continue;
            }
            adminOrgIds.addAll(adminOrgIdsByOrg);
            DynamicObjectCollection excludeObj = proPermission.getDynamicObjectCollection("exclusionproj");
            Set<Long> excludePro = excludeObj.stream().filter(pro -> pro.getDynamicObject("fbasedataId") != null).map(pro -> Long.parseLong(pro.getDynamicObject("fbasedataId").getPkValue().toString())).collect(Collectors.toSet());
            if (excludePro.size() > 0) {
                excludeProObj.addAll(excludePro);
            }
            DynamicObjectCollection roleColl = proPermission.getDynamicObjectCollection("roles");
            if (roleColl != null && roleColl.size() > 0) {
                Set<String> roles = roleColl.stream().map(pro -> String.valueOf(pro.getDynamicObject("fbasedataId").getPkValue())).collect(Collectors.toSet());
                if (roles.size() > 0) {
                    roleIds.addAll(roles);
                }
            }
        }
        // No applicable row, or an exclusion of this project by any applicable row, denies both
        // rights.
        if (adminOrgIds.size() == 0 || excludeProObj.contains(projectId)) {
            resultMap.put("hasPerm", Boolean.FALSE.toString());
            resultMap.put("hasViewPerm", Boolean.FALSE.toString());
            return resultMap;
        }
        // From here view rights are granted; hasPerm is written only when true, and callers treat a
        // missing key as false.
        resultMap.put("hasViewPerm", Boolean.TRUE.toString());
        // Roles are unioned across the applicable rows and checked together against the permission
        // item.
        if (roleIds.size() > 0) {
            boolean hasPerm = judgePermByRoles(billFormId, roleIds, permObj.get("permNumber").toString());
            if (hasPerm) {
                resultMap.put("hasPerm", Boolean.TRUE.toString());
            }
        }
        return resultMap;
    }

    /**
     * 判断指定角色下是否有授权
     *
     * @param billFormId 项目业务单据ID
     * @param roles      角色ID
     * @param permNumber 权限项
     * @return true-有授权 false-无授权
     */
    private static boolean judgePermByRoles(String billFormId, Set<String> roles, String permNumber) {
        // True when at least one of the roles has a role-permission entry whose entity number
        // equals billFormId and whose permission item number equals permNumber.
        Set<String> hasPermRoles = new HashSet<>(16);
        for (String role : roles) {
            // Each role's permission rows are fetched separately, one service call per role.
            DynamicObject[] rightPermData = PermissionServiceHelper.getRightPermDataByRoleId(role);
            for (DynamicObject rightPerm : rightPermData) {
                DynamicObjectCollection rolePerms = rightPerm.getDynamicObjectCollection("roleperm");
                if (rolePerms != null) {
                    for (DynamicObject perm : rolePerms) {
                        DynamicObject entity = perm.getDynamicObject("entity");
                        DynamicObject perItem = perm.getDynamicObject("permitem");
                        String entityNumber = "";
                        String perItemNumber = "";
                        if (entity != null) {
                            entityNumber = entity.getString("number");
                        }
                        if (perItem != null) {
                            perItemNumber = perItem.getString("number");
                        }
                        // A missing entity or item compares as an empty string, so such entries
                        // never match a real form id or item number.
                        if (entityNumber.equals(billFormId) && perItemNumber.equals(permNumber)) {
                            hasPermRoles.add(role);
                            // break leaves only the entry loop of the current permission row; later
                            // rows of the same role are still scanned.
                            break;
                        }
                    }
                }
            }
        }
        // Any single matching role is enough.
        return hasPermRoles.size() > 0;
    }

    /**
     * 批量查询项目
     *
     * @param qFilter
     * @return
     */
    private static Set<Long> batchQueryProject(QFilter qFilter, List<Long> orgIds) {
        // Runs qFilter over bd_project (sorted by id descending) and then keeps rows by
        // pmascreateorg in memory. Null or empty orgIds mean no org restriction.
        Set<Long> projectIdSet = new HashSet<>(16);
        DataSet projectIds = ORM.create().queryDataSet("ProjectTeamPermissionHelper#batchQueryProject", "bd_project", String.join(",", "id", "pmascreateorg"), new QFilter[]{qFilter}, "id desc");
        while (projectIds.hasNext()) {
            Row row = projectIds.next();
            Long proId = row.getLong("id");
            Long orgid = row.getLong("pmascreateorg");
            // For example, orgIds [5] with rows (1, org 5) and (2, org 6) returns {1}.
            if (orgIds == null || orgIds.size() == 0) {
                projectIdSet.add(proId);
            } else {
                if (orgIds != null && orgIds.contains(orgid)) {
                    projectIdSet.add(proId);
                }
            }
        }
        projectIds.close();
        return projectIdSet;
    }

    /**
     * 设置下拉框所有值
     *
     * @param formPlugin
     * @param <T>
     */
    public static <T extends AbstractFormPlugin> void setProjectNotCloseComboItems(T formPlugin, List<Long> orgIds) {
        // Fills the combo items of every project filter column with open projects belonging to
        // orgIds, topped up for the team bill and capped at the approval bill's return limit.
        List<CommonFilterColumn> projectItems = ProjectPermissionHelper.getProjectFilter(formPlugin);
        for (CommonFilterColumn projectFilterItem : projectItems) {
            QFilter filter = getProjectNotCloseFilter();
            // The database filter accepts a match on any of five org columns. batchQueryProject
            // then also requires pmascreateorg to be in a non-empty orgIds, so only projects whose
            // creating org is listed are kept.
            QFilter proOrgQFilter = new QFilter("department", "in", orgIds);
            //项目管理组织
            proOrgQFilter.or("pmascreateorg", "in", orgIds);
            //项目主职能组织
            proOrgQFilter.or("org", "in", orgIds);
            //创建组织
            proOrgQFilter.or("createorg", "in", orgIds);
            //使用组织
            proOrgQFilter.or("useorg", "in", orgIds);
            filter.and(proOrgQFilter);
            Set<Long> projectIds = batchQueryProject(filter, orgIds);
            //项目团队单据加上业务单据中的项目
            // The billFormId custom parameter comes from the form's show parameters; only the
            // pmas_team form adds projects from its own bills.
            Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
            if (customParams.get("billFormId") != null) {
                String formId = formPlugin.getView().getFormShowParameter().getCustomParams().get("billFormId").toString();
                if (StringUtils.equals(formId, "pmas_team")) {
                    // Projects referenced by pmas_team bills whose org is in orgIds are added
                    // without the open-project filter.
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(new QFilter("org", "in", orgIds));
                    Set<Long> bizBillPros = loadProjectsByBizBill(qFilters, "project", formId);
                    if (bizBillPros.size() > 0) {
                        projectIds.addAll(bizBillPros);
                    }
                }
            }
            // The maxreturndata value of the pmas_pro_approval bill parameter is the cap.
            DynamicObject dynamicObject = ParameterReader.getBillParameter("pmas_pro_approval");
            int maxParamLimit = dynamicObject.getInt("maxreturndata");
            // When over the cap, a tip is shown and only the first maxParamLimit ids are kept. For
            // example, 1200 ids with a cap of 1000 keep 1000; the list comes from a hash set, so
            // which ids remain is not defined.
            if (projectIds.size() > maxParamLimit) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("查询的项目数超过列表限制数，请缩小查询范围。", "ProjectTeamPermissionHelper_9", "pmgt-pmbs-business", new Object[0]));
            }
            List<Long> projectIdList = new ArrayList<>(projectIds);
            if (projectIds.size() > 0) {
                List<List<Long>> partition = ListUtils.partition(projectIdList, maxParamLimit);
                projectIdList = partition.get(0);
            }
            // With no projects, the filter is an "id in" with an empty list.
            QFilter qFilter = new QFilter("id", "in", projectIdList);
            projectFilterItem.setComboItems(BuildCommonFilterList.buildComboItem("bd_project", qFilter));
        }
    }

    /**
     * 未关闭的项目
     *
     * @return
     */
    public static QFilter getProjectNotCloseFilter() {
        // The four status ids are stored as strings in the enum and parsed to long for the "not in"
        // list.
        long businessCloseId = Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId());
        long financialCloseId = Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId());
        long suspendId = Long.parseLong(ProjectStatusEnum.SUSPEND.getId());
        long quitId = Long.parseLong(ProjectStatusEnum.QUIT.getId());
        // Open project: audited, enabled, and prostatus not one of the business-closed,
        // financial-closed, suspended or quit status ids.
        return new QFilter("status", "=", StatusEnum.CHECKED.getValue())
                .and("enable", "=", EnableEnum.ENABLE.getValue())
                .and("prostatus", "not in", new long[]{businessCloseId, financialCloseId, suspendId, quitId});
    }

    /**
     * 查询用户权限组织
     *
     * @param orgViewType
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, Long userId, String appId, String entityNum, String permItemId) {
        // Returns the user's permission orgs for the given item. A user with all-org rights gets
        // the root org expanded through view 15 instead of the result's own list.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
        if (result.hasAllOrgPerm()){
            List<Long> orgList = new ArrayList<>(10);
            orgList.add(Long.valueOf(OrgUnitServiceHelper.getRootOrgId()));
            return OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
        }
        return result.getHasPermOrgs();
    }

    /**
     * 查询出当前用户部门负责人、例外人员设置、项目团队的组织
     *
     * @param userId
     * @return
     */
    public static Map<String, Set<Long>> getOtherSpecialOrgMap(long userId) {
        // Builds three org sets for the bulk judgeIsHasProOpPerm: chargeOrgList,
        // projectPersonSettingOrgList and projectTeamOrgList. Each key is always present and may
        // hold an empty set.
        Map<String, Set<Long>> otherSpecialOrgMap = new HashMap<>(10);
        //获取部门负责人的组织
        Set<Long> orgList = new HashSet<>(2000);
        // The department-manager part reads the departments of the request's current user, not the
        // userId argument.
        List<Long> chargeOrgList = UserServiceHelper.getUserDepartment(RequestContext.get().getCurrUserId(), Boolean.TRUE);
        if (!chargeOrgList.isEmpty()) {
            // The expanded departments and then their shared orgs are both added, so the set holds
            // the subtree plus the shared orgs.
            chargeOrgList = OrgServiceHelper.getAllSubordinateOrgs("01", chargeOrgList, true);
            orgList.addAll(chargeOrgList);
            //加用户共享组织
            chargeOrgList = ProjectTeamPermissionHelper.loadShareOrgUnitsByAdminOrg(chargeOrgList);
            orgList.addAll(chargeOrgList);
        }
        otherSpecialOrgMap.put("chargeOrgList", orgList);
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("user", "=", userId);
        DynamicObjectCollection proPermissions = QueryServiceHelper.query("pmbs_propermission",
                String.join(",", "org", "issubordinate"), new QFilter[]{filter});
        //获取项管理例外人员设置的组织
        Set<Long> personSettingOrgList = new HashSet<>(2000);
        if (proPermissions != null && !proPermissions.isEmpty()) {
            // Each setting row adds its org, plus its subordinates through view "01" when
            // issubordinate is set.
            for (DynamicObject item : proPermissions) {
                Long orgId = item.getLong("org");
                personSettingOrgList.add(orgId);
                if (item.getBoolean("issubordinate")) {
                    personSettingOrgList.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs("01", Collections.singletonList(orgId), false));
                }
            }
        }
        // A fresh set is assigned before each part, so the three map values are separate sets.
        orgList = new HashSet<>(2000);
        if (!personSettingOrgList.isEmpty()) {
            orgList.addAll(personSettingOrgList);
            //加用户共享组织
            // Shared orgs are looked up from the setting orgs gathered so far and added to the same
            // set.
            orgList.addAll(ProjectTeamPermissionHelper.loadShareOrgUnitsByAdminOrg(new ArrayList<>(personSettingOrgList)));
        }
        otherSpecialOrgMap.put("projectPersonSettingOrgList", orgList);
        orgList = new HashSet<>(2000);
        //获取项目团队的组织
        // projectTeamOrgList is the org of every pmas_team bill whose project lists the user as a
        // current team member.
        QFilter userFilter = new QFilter("member", "=", userId);
        DynamicObjectCollection projectCollection = QueryServiceHelper.query("pmas_nowteam", "project", new QFilter[]{userFilter});
        if (projectCollection != null && !projectCollection.isEmpty()) {
            Set<Long> projectList = projectCollection.stream().map(item -> item.getLong("project")).collect(Collectors.toSet());
            if (!projectList.isEmpty()) {
                QFilter projectFilter = new QFilter("project", "in", projectList);
                DynamicObjectCollection teamCollection = QueryServiceHelper.query("pmas_team", "org", new QFilter[]{projectFilter});
                if (!teamCollection.isEmpty()) {
                    orgList.addAll(teamCollection.stream().map(item -> item.getLong("org")).collect(Collectors.toSet()));
                }
            }
        }
        otherSpecialOrgMap.put("projectTeamOrgList", orgList);
        return otherSpecialOrgMap;
    }

    /**
     * 获取共享组织集合
     *
     * @param adminOrgList 共享前组织集合
     * @return 共享后组织集合
     */
    public static List<Long> loadShareOrgUnitsByAdminOrg(List<Long> adminOrgList) {
        // Returns the "from" orgs of org-relation rows whose "to" org is in adminOrgList, only
        // while the org-unit department-allocation system parameter is on; otherwise it returns an
        // empty list.
        List<Long> orgUnitList = new ArrayList<>(10);
        boolean enable = ProjectPermFilterHelper.getOrgUnitAllocateDeptSysParam();
        if (enable) {
            QFilter qFilter = new QFilter("toorg", "in", adminOrgList);
            DynamicObject[] fromOrgs = QueryDataServiceUtils.loadDyn("bos_org_orgrelation_dept", "fromorg", new QFilter[]{qFilter});
            if (fromOrgs.length > 0) {
                // Rows without a from-org are skipped. The list is not de-duplicated, so one org
                // may appear more than once.
                orgUnitList = Arrays.stream(fromOrgs).filter(o -> o.getDynamicObject("fromorg") != null)
                        .map(o -> Long.parseLong(o.getDynamicObject("fromorg").getPkValue().toString())).collect(Collectors.toList());
            }
        }
        return orgUnitList;
    }

    /**
     * 判断当前人员是否为项目负责人：取最后一次审核的团队调整单的项目负责人，没有调整单时取新建团队的项目负责人
     *
     * @param project
     * @param userId
     * @return
     */
    public static boolean judgeIfProLeader(Long project, Long userId) {
        // Project leader check: the latest audited ADJUST bill by audit date decides when one
        // exists; the NEW team bill is consulted only when there is none.
        boolean result = false;
        QFilter qFilter = new QFilter("project", "=", project);
        qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("type", "=", "ADJUST");
        // Only one row is fetched, in descending audit-date order.
        DynamicObject[] teamAdjusts = QueryDataServiceUtils.loadDyn("pmas_teamadjust", "proleader", new QFilter[]{qFilter}, " auditdate desc", 1);
        if (teamAdjusts.length > 0) {
            DynamicObject teamAdjust = teamAdjusts[0];
            DynamicObject proLeader = teamAdjust.getDynamicObject("proleader");
            // When an adjustment exists, a null leader on it means false, even if the NEW bill
            // names this user.
            if (proLeader != null) {
                // userId is unboxed, so the comparison is numeric rather than by reference.
                if (userId == Long.parseLong(proLeader.getPkValue().toString())) {
                    result = true;
                }
            }
        } else {
            // Without adjustments, the user must be the leader on an audited NEW team bill of the
            // project.
            qFilter = new QFilter("project", "=", project);
            qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
            qFilter.and("proleader", "=", userId);
            qFilter.and("type", "=", "NEW");
            if (QueryServiceHelper.exists("pmas_team", new QFilter[]{qFilter})) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 根据权限number返回ID
     *
     * @param permItemNum
     * @return
     */
    public static String getPermItemId(String permItemNum) {
        // Looks up a perm_permitem by its number and returns its id as a string, or an empty string
        // when none is found.
        String permItemId = "";
        DynamicObject permPermItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id, number", new QFilter("number", "=", permItemNum).toArray());
        if (permPermItem != null) {
            permItemId = permPermItem.getString("id");
        }
        return permItemId;
    }
}
