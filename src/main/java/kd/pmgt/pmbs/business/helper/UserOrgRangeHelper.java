/*
 * Builds ORM filters on "entryentity.dpt.id" that limit which users' departments the current user
 * may see when the "openpersonseparate" parameter is on. When that parameter is off, or nothing
 * can be resolved, every "01" organization from OrgUnitServiceHelper.getAllOrg is used instead.
 * getUserOrgRanges starts from the login organization in RequestContext.
 * loadUserOrgRangesByPermOrg starts from the departments on the user's bos_user record and climbs
 * bos_org_structure through getParentOrgUnitsByAdminOrg to reach rows whose view is "15". It then
 * groups the departments by their "personseparate" pattern and widens each group with
 * ProjectPermissionHelper.getAllSubOrgUnitsByPattern. loadUserOrgRanges ORs the department range
 * with membership in a project team from loadTeamUserByProject.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * 过滤以人员维度分隔的用户范围
 */
public class UserOrgRangeHelper{

    /**
     * The result depends on the login organization in RequestContext. An organization that passes
     * the "01" function check is used itself, otherwise its related admin organizations are used.
     * The list is then widened by that organization's "personseparate" pattern, and the root
     * organization id is added when the widening yields nothing, so an enabled parameter never
     * gives an empty list.
     */
    public static List<Long> getUserOrgRanges(Long userId) {
        List<Long> orgRanges = new ArrayList<>();
        //获取是否开启以人员维度控制的系统参数
        Boolean dataIsolateParam  = ProjectPermissionHelper.getDataIsolateParam("openpersonseparate");
        if(!dataIsolateParam){
            //未开启加载所有组织
            orgRanges.addAll(OrgUnitServiceHelper.getAllOrg("01"));
            return orgRanges ;
        }
        //先判断用户登录业务单元是否是管理员组织
        boolean isAdmin = OrgUnitServiceHelper.checkOrgFunction(RequestContext.get().getOrgId(), "01");
        if(!isAdmin){
            //如果不是则获取该业务单元所关联的管理员组织
            orgRanges = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(RequestContext.get().
                    getOrgId()),true);
        }else {
            orgRanges.add(RequestContext.get().getOrgId());
        }

        //获取该业务单元所对应的人员的分配模式
        String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "personseparate");
        //获取分配后人员所对应的范围
        orgRanges = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, orgRanges, "01");
        //如果为空，则给根组织
        if(orgRanges.size()==0){
            orgRanges.add(OrgUnitServiceHelper.getRootOrgId());
        }
        return orgRanges;
    }

    //根据当前用户和选中条目的项目id，获取项目下成员+有权看到的人
    public static QFilter loadUserOrgRanges(Long userId,Long projectId){
        // The filter stays null when the range is empty and no team members are found, so callers
        // must handle a null result.
        QFilter qFilter = null;
        //获取当前用户有权看到的部门
        List<Long> userOrgRanges = getUserOrgRanges(userId);
        if(userOrgRanges.size()>0){
            qFilter = new QFilter("entryentity.dpt.id", "in", userOrgRanges);
        }
        //项目实际成员
        if(projectId != 0L ){
            List<Long> userList = loadTeamUserByProject(projectId);
            if(userList.size()>0){
                if(qFilter == null){
                    qFilter = new QFilter("id","in",userList);
                }else {
                    qFilter.or(new QFilter("id", "in", userList));
                }
            }
        }
        return qFilter;
    }


    /**
     * Narrows in stages, and each stage can fall back to every "01" organization: no departments
     * on the user record, parameter off, no view-15 ancestor found, a department with no pattern
     * and no superiors, superiors without any pattern, or an empty final result.
     */
    public static QFilter loadUserOrgRangesByPermOrg(String userId, String appId, String entityNum){
        List<Long> orgRanges = new ArrayList<>();
        List<Long> userOrgList = new ArrayList<>();
        Set<Long> orgUnitOrgSet = new HashSet<>();
        DynamicObject curUser = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        // Departments come from the user's entryentity rows, skipping rows with no dpt; each pk is
        // parsed from its string form.
        if(curUser != null){
            //当前用户
            DynamicObjectCollection entryEntity = curUser.getDynamicObjectCollection("entryentity");
            //判断当前用户是否有部门信息
            if(!entryEntity.isEmpty()){
                //如果有部门信息，将部门放入集合中
                userOrgList = entryEntity.stream().filter(o -> o.getDynamicObject("dpt") != null)
                        .map(o -> Long.parseLong(o.getDynamicObject("dpt").getPkValue().toString()))
                        .collect(Collectors.toList());
            }
        }

        if(userOrgList.isEmpty()){
            //如果该用户没有部门，则加载所有组织
            orgRanges.addAll(OrgUnitServiceHelper.getAllOrg("01"));
            return new QFilter("entryentity.dpt.id", "in", orgRanges);
        }

        //获取是否开启以人员维度控制的系统参数
        Boolean dataIsolateParam  = ProjectPermissionHelper.getDataIsolateParam("openpersonseparate");
        if(!dataIsolateParam){
            //未开启加载所有组织
            orgRanges.addAll(OrgUnitServiceHelper.getAllOrg("01"));
            return new QFilter("entryentity.dpt.id", "in", orgRanges) ;
        }
        //向上查找用户部门所属的业务单元
        HashSet<Long> hasVisOrgUnitSet = new HashSet<>();
        // Fills orgUnitOrgSet with ancestors whose view is "15". hasVisOrgUnitSet starts empty, so
        // the first call filters out none of userOrgList.
        getParentOrgUnitsByAdminOrg(userOrgList, orgUnitOrgSet, hasVisOrgUnitSet);

        if(orgUnitOrgSet.isEmpty()){
            //如果该用户的部门没有所属业务单元，则加载所有组织
            orgRanges.addAll(OrgUnitServiceHelper.getAllOrg("01"));
            return new QFilter("entryentity.dpt.id", "in", orgRanges) ;
        }

        // Patterns are fetched in one batch and keyed by organization id as a string. A department
        // id that has its own entry uses that pattern directly without looking upward.
        Map<String, String> patternIdMap = ProjectPermissionHelper.getBatchPatternIdByOrgIds(new ArrayList<>(orgUnitOrgSet), "personseparate", "15");
        Map<String, List<Long>> adminOrgMap = new HashMap<>(16);
        for (Long adminOrg : userOrgList){
            if(!patternIdMap.isEmpty()){
                String pattern = patternIdMap.get(String.valueOf(adminOrg));
                if(StringUtils.isEmpty(pattern)){
                    //向上找管理组织
                    List<Long> superOrgList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", adminOrg);
                    if(superOrgList.isEmpty()){
                        //如果该组织没有上级组织，则直接加载所有组织
                        orgRanges.addAll(OrgUnitServiceHelper.getAllOrg("01"));
                        // This break stops grouping for all remaining departments, not just this
                        // one.
                        break;
                    }
                    //将上级组织进行降序排列
                    superOrgList = superOrgList.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
                    // Takes the highest id among the superiors that has a pattern in the map, the
                    // nearest one. For example, with superiors 300, 100 and 200 and patterns on 100
                    // and 300, the pattern of 300 is chosen.
                    Optional<Long> first = superOrgList.stream().filter(o -> patternIdMap.get(String.valueOf(o)) != null).findFirst();
                    if(!first.isPresent()){
                        //如果上级组织没有参数设置，则加载所有组织
                        orgRanges.addAll(OrgUnitServiceHelper.getAllOrg("01"));
                        break;
                    }
                    pattern = patternIdMap.get(String.valueOf(first.get()));
                }
                // Departments sharing a pattern are grouped so each pattern is expanded in a
                // single call.
                List<Long> adminOrgList = adminOrgMap.get(pattern);
                if(adminOrgList == null){
                    adminOrgList = new ArrayList<>();
                }
                adminOrgList.add(adminOrg);
                adminOrgMap.put(pattern,adminOrgList);
            }
        }

        // If the collected ids include the root organization, the per-pattern expansion is skipped
        // and the list is returned as it stands.
        if(orgRanges.contains(OrgUnitServiceHelper.getRootOrgId())){
            return new QFilter("entryentity.dpt.id", "in", orgRanges);
        }
        //获取该业务单元所对应的人员的分配模式
        if(!adminOrgMap.isEmpty()){
            Set<Map.Entry<String, List<Long>>> adminOrgListSet = adminOrgMap.entrySet();
            for (Map.Entry<String, List<Long>> adminOrgEntry : adminOrgListSet){
                String pattern = adminOrgEntry.getKey();
                if(StringUtils.isEmpty(pattern)){
                    continue;
                }
                List<Long> adminOrgList = adminOrgEntry.getValue();
                //获取分配后人员所对应的范围
                List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, adminOrgList, "01");
                // When a pattern expands to nothing, that group's own departments are kept so they
                // do not drop out of the range.
                if(allSubOrgUnits.size() == 0){
                    orgRanges.addAll(adminOrgList);
                    continue;
                }
                orgRanges.addAll(allSubOrgUnits);
            }
        }

        //如果为空，则加载所有组织
        if(orgRanges.size()==0){
            orgRanges.addAll(OrgUnitServiceHelper.getAllOrg("01"));
        }
        return new QFilter("entryentity.dpt.id", "in", orgRanges);
    }





    /**
     * Walks upward one level per call. Each call queries unfrozen bos_org_structure rows for the
     * given ids, records the org ids of rows with view 15 into orgUnits, and recurses on the
     * parents of the other rows. hasVisOrgUnit is shared across calls and removed from the input
     * first, so no id is queried twice and a cyclic parent chain ends. The input list is changed
     * in place by removeAll.
     */
    public static void getParentOrgUnitsByAdminOrg(List<Long> adminOrgList,Set<Long> orgUnits,Set<Long> hasVisOrgUnit){
        //需要将组织去重，防止死循环
        adminOrgList.removeAll(hasVisOrgUnit);
        String selectFields = "id," + "org.id," + "parent," + "view";
        QFilter qFilter = new QFilter("org.id", "in", adminOrgList);
        qFilter.and("isfreeze", "=", false);

        //记录处理过的部门信息
        hasVisOrgUnit.addAll(adminOrgList);

        DynamicObjectCollection structures = QueryServiceHelper.query("bos_org_structure",
                selectFields, new QFilter[] {qFilter});
        //如果查询到组织结构
        if (structures.size() > 0) {
            //记录业务单元信息
            Set<Long> orgIdsByOrgViewType = structures.stream()
                    .filter(o -> o.getLong("view") == Long.parseLong("15"))
                    .map(o -> o.getLong("org.id"))
                    .collect(Collectors.toSet());
            if(orgIdsByOrgViewType.size()>0){
                orgUnits.addAll(orgIdsByOrgViewType);
            }

            // A path stops at the root organization, at a view-15 row, or at a parent of 0; only
            // rows that meet none of these continue upward.
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            //找到所有组织的上级组织
            adminOrgList = structures.stream()
                    .filter(o -> o.getLong("org.id") != rootOrgId)
                    .filter(o -> o.getLong("view") != Long.parseLong("15"))
                    .filter(o -> o.getLong("parent") != 0)
                    .map(o -> o.getLong("parent"))
                    .collect(Collectors.toList());
            if(!adminOrgList.isEmpty()){
                getParentOrgUnitsByAdminOrg(adminOrgList,orgUnits,hasVisOrgUnit);
            }

        }
    }

    /**
     * 根据项目信息，获取项目成员信息
     * @param projectId 项目id
     * @return 项目成员信息
     */
    public static List<Long> loadTeamUserByProject(Long projectId){
        // Returns an empty list when pmas_nowteam has no rows for the project. Rows without a
        // member are dropped, and a user on several rows appears more than once.
        List<Long> userList = new ArrayList<>(10);
        //先查出该项目下所有用户
        QFilter proQFilter = new QFilter("project","=",projectId);
        DynamicObject[] teamUsers = QueryDataServiceUtils
                .loadDyn("pmas_nowteam","member",new QFilter[]{proQFilter});
        if(teamUsers.length>0){
            userList = Arrays.stream(teamUsers)
                    .filter(o -> o.getDynamicObject("member") != null)
                    .map(o -> Long.parseLong(o.getDynamicObject("member").getPkValue().toString()))
                    .collect(Collectors.toList());
        }
        return userList;
    }
}
