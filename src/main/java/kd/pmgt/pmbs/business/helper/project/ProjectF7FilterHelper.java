/*
 * Produces project id sets for project F7 selection, based on projects that are checked
 * (StatusEnum.CHECKED) and enabled. Permitted ids come from
 * ProjectTeamPermissionHelper.loadHasPermProjects, which is fed the team-permission system
 * parameter, the current user from RequestContext, and the given view's app id and entity id.
 * loadHasPermProjectList also merges bd_project ids of the other clouds named in system
 * parameters, restricted by create organization. setProjectF7QFilter turns that merged set into an
 * "id in" condition on a list show parameter.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 获取项目F7过滤条件
 */
public class ProjectF7FilterHelper {

    private static final Log logger = LogFactory.getLog(ProjectF7FilterHelper.class);


    /**
     * 过滤项目信息
     * @param view 视图
     * @param orgList 权限组织列表
     * @return 项目id
     */
    @SdkDeprecated
    public static Set<Long> loadHasPermProjectList(IFormView view, List<Long> orgList) {
        // 获取当前用户id
        long userId = RequestContext.get().getCurrUserId();
        // 获取当前视图应用id
        String appId = view.getFormShowParameter().getAppId();
        // 获取当前视图标识
        String billFormId = view.getEntityId();
        // Only the team-permission projects get this status filter; the other-cloud ids added
        // below are queried without it.
        QFilter filter = getProjectQFilter();

        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        Set<Long> projectTeamProList = ProjectTeamPermissionHelper.loadHasPermProjects(
                filter, isTeamPerm, Boolean.TRUE, userId, orgList, appId, billFormId);

        // 获取非项目云的项目信息
        Set<Long> otherCloudProjectIdList = getOtherCloudProjectIdList(orgList);
        // The other-cloud ids are added directly into the set returned by loadHasPermProjects.
        projectTeamProList.addAll(otherCloudProjectIdList);
        return projectTeamProList;
    }


    /**
     * 设置项目F7过滤条件
     * @param view 视图
     * @param listFormShowParameter listform参数
     * @param orgList 权限组织列表
     */
    public static void setProjectF7QFilter(IFormView view,ListShowParameter listFormShowParameter,List<Long> orgList){
        // 获取有权限的项目ids
        Set<Long> hasPermProjectIdList = loadHasPermProjectList(view, orgList);
        // The condition is appended to the existing list filters, so it narrows them rather than
        // replacing them.
        QFilter idFilter = new QFilter("id", "in", hasPermProjectIdList);
        listFormShowParameter.getListFilterParameter().getQFilters().add(idFilter);
    }

    /**
     * 根据权限组织获取项目f7过滤器
     *
     * @param view 视图
     * @param orgIds 权限组织列表
     * @return 项目id
     */
    public static Set<Long> getProjectF7QFilterByOrgList(IFormView view, List<Long> orgIds) {

        // 获取当前用户id
        long userId = RequestContext.get().getCurrUserId();
        // 获取当前视图标识
        String billFormId = view.getEntityId();
        // 获取当前视图应用id
        String appId = view.getFormShowParameter().getAppId();

        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        return ProjectTeamPermissionHelper.loadHasPermProjects(getProjectQFilter(), isTeamPerm, Boolean.TRUE, userId, orgIds, appId, billFormId);
    }

    /**
     * 根据全部权限组织获取项目f7过滤器
     *
     * @param view 视图
     * @return 项目id
     */
    public static Set<Long> getProjectF7QFilterByAllPermOrgList(IFormView view) {

        // 获取当前用户id
        long userId = RequestContext.get().getCurrUserId();
        // 获取当前视图标识
        String billFormId = view.getEntityId();
        // 获取当前视图应用id
        String appId = view.getFormShowParameter().getAppId();

        // 获取有权限的所有组织
        List<Long> allPermOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId), appId, billFormId, "47150e89000000ac");

        // Unlike loadHasPermProjectList, this takes every organization permitted under the
        // permission item and leaves other-cloud projects out.
        return getProjectF7QFilterByOrgList(view, allPermOrgList);
    }


    /**
     * 根据pmas_pro_approval表获取项目id
     * @return 项目id
     */
    public static Set<Long> getPMGTProjectIds() {
        // 获取立项中关联的项目id
        QFilter proApprovalFilter = new QFilter("pro", "!=", 0L);
        // Rows whose pro is 0 are excluded, and repeated project ids collapse because the result
        // is a set.
        DynamicObjectCollection proApprovalCollection = QueryServiceHelper.query(
                "pmas_pro_approval", "pro", proApprovalFilter.toArray());

        return proApprovalCollection.stream()
                .map(proApp -> proApp.getLong("pro"))
                .collect(Collectors.toSet());


    }

    /**
     * 获取非项目云项目信息
     * @param permOrgList 权限组织范围
     * @return 项目id
     */
    public static Set<Long> getOtherCloudProjectIdList(List<Long> permOrgList) {

        // The list from system parameters is changed in place. List.remove drops only the first
        // "PMGT" entry.
        List<String> cloudNumberList = ProjectPermissionHelper.getCloudNumberListProjectRangeBySysParameter();

        // 移除PMGT
        cloudNumberList.remove("PMGT");

        return getOtherCloudsProjectIdList(cloudNumberList, permOrgList);
    }

    /**
     * 获取指定云的项目信息
     *
     * @param cloudNumberList 编码集合
     * @param permOrgList 权限组织
     * @return 项目信息
     */
    public static Set<Long> getOtherCloudsProjectIdList(List<String> cloudNumberList, List<Long> permOrgList) {
        Set<Long> projectIdList = new HashSet<>();

        QFilter qFilter = new QFilter("systemtype", "in", cloudNumberList);
        // With an empty organization list no organization condition is added, so every project of
        // the given clouds matches.
        if (permOrgList.size() > 0) {
            qFilter.and(new QFilter("pmascreateorg","in",permOrgList));
        }

        DynamicObjectCollection projectList = QueryServiceHelper.query(
                "bd_project", "id", new QFilter[]{qFilter});
        // Returns an empty set rather than null when nothing matches.
        if (projectList != null && !projectList.isEmpty()) {
            projectIdList = projectList.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        }
        return projectIdList;
    }


    /**
     * 获取项目的过滤条件
     * @return QFilter
     */
    public static QFilter getProjectQFilter() {
        // 获取审核并启用的项目
        QFilter filter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        filter.and("enable", "=", EnableEnum.ENABLE.getValue());
        return filter;
    }

}
