package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;

/**
 * 项目权限工具。Permission look-ups shared by the project permission helpers: permission
 * organizations of a user for a bill, the permission item of a bill operation, the project filter
 * columns of a list, and the project cloud's parameters (bos_customparam_app rows of the app; a
 * row with an org is that organization's own value).
 */
public class ProjectPermissionHelper {

    /** 项目云应用 / the project cloud app whose parameters are read. */
    private static final String APP_ID = "03PF22H/7KKW";

    /** 业务单元视图 / the view type of the permission organizations. */
    private static final String ORG_VIEW_TYPE = "15";

    /**
     * 数据隔离参数。Whether the app parameter with this key is on ("true" in any case); off when
     * it is not set.
     */
    public static Boolean getDataIsolateParam(String paramKey) {
        String value = getAppParam(paramKey);
        return Boolean.valueOf(value != null && value.equalsIgnoreCase("true"));
    }

    /**
     * The organization's own value of the parameter, for "personseparate" the id of the
     * organization pattern at which persons are separated; null when the organization has none.
     */
    public static String getPatternIdByParam(Long orgId, String paramKey) {
        return getOrgParams(paramKey, Arrays.asList(orgId)).get(orgId);
    }

    /**
     * The parameter value of each organization, keyed by the organization id as text: its own
     * value, or else that of its nearest superior in the view of the given type that has one.
     * Organizations with neither are left out.
     */
    public static Map<String, String> getBatchPatternIdByOrgIds(List<Long> orgIds, String paramKey, String viewType) {
        Map<Long, List<Long>> chains = new HashMap<>(orgIds.size());
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        for (Long orgId : orgIds) {
            List<Long> chain = new ArrayList<>(10);
            chain.add(orgId);
            chain.addAll(OrgTreeUtils.getParentByOrgId(orgId, viewType));
            chains.put(orgId, chain);
            allOrgIds.addAll(chain);
        }
        Map<Long, String> orgParams = getOrgParams(paramKey, allOrgIds);
        Map<String, String> patternIdMap = new HashMap<>(orgIds.size());
        for (Map.Entry<Long, List<Long>> chain : chains.entrySet()) {
            chain.getValue().stream().filter(orgParams::containsKey).findFirst()
                    .ifPresent(org -> patternIdMap.put(String.valueOf(chain.getKey()), orgParams.get(org)));
        }
        return patternIdMap;
    }

    /**
     * 按组织形态获取人员范围。For each organization, its nearest organization (itself or a superior
     * in the view of the given type) whose pattern is the given one, and then every organization
     * under those, themselves included. Empty for a blank pattern or when no organization has it.
     */
    public static List<Long> getAllSubOrgUnitsByPattern(String patternId, List<Long> orgIds, String viewType) {
        if (StringUtils.isBlank(patternId) || orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(10);
        }
        Set<Long> patternOrgs = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            List<Long> chain = new ArrayList<>(10);
            chain.add(orgId);
            chain.addAll(OrgTreeUtils.getParentByOrgId(orgId, viewType));
            DynamicObject[] orgs = QueryDataServiceUtils.loadDyn("bos_org", "id,pattern",
                    new QFilter[]{new QFilter("id", "in", chain), new QFilter("pattern", "=", Long.parseLong(patternId))});
            Set<Long> matched = Arrays.stream(orgs).map(org -> Long.parseLong(org.getPkValue().toString()))
                    .collect(Collectors.toSet());
            chain.stream().filter(matched::contains).findFirst().ifPresent(patternOrgs::add);
        }
        if (patternOrgs.isEmpty()) {
            return new ArrayList<>(10);
        }
        return new ArrayList<>(new LinkedHashSet<>(
                OrgServiceHelper.getAllSubordinateOrgs(viewType, new ArrayList<>(patternOrgs), true)));
    }

    /**
     * The organizations in which the user holds the permission item for the bill; with rights in
     * every organization, the whole view below the root.
     */
    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId, String entityNum,
                                                      String permItemId) {
        return ProjectTeamPermissionHelper.getAllPermOrgsByPermItem(orgViewType, Long.valueOf(userId), appId, entityNum,
                permItemId);
    }

    /**
     * The organizations in which the user may run the bill operation: those of the operation's
     * permission item, or every organization when the operation has no permission item.
     */
    public static List<Long> getAllPermOrgs(String userId, String appId, String entityNum, String operateKey) {
        Map<String, Object> permObj = getPermObj(entityNum, operateKey);
        if (permObj.isEmpty()) {
            return OrgUnitServiceHelper.getAllOrg(ORG_VIEW_TYPE);
        }
        return getAllPermOrgsByPermItem(ORG_VIEW_TYPE, userId, appId, entityNum, (String) permObj.get("permItemId"));
    }

    /**
     * 操作权限项。The permission item of the bill operation as "permItemId", "permNumber" and
     * "permName"; empty when the operation has no permission item.
     */
    public static Map<String, Object> getPermObj(String billFormId, String operateKey) {
        Map<String, Object> permObj = new HashMap<>(4);
        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(billFormId, operateKey);
        Object permItemId = operate == null ? null : operate.get("permission");
        if (permItemId == null || StringUtils.isBlank(permItemId.toString())) {
            return permObj;
        }
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number,name",
                new QFilter[]{new QFilter("id", "=", permItemId.toString())});
        if (permItem != null) {
            permObj.put("permItemId", permItem.getString("id"));
            permObj.put("permNumber", permItem.getString("number"));
            permObj.put("permName", permItem.getString("name"));
        }
        return permObj;
    }

    /**
     * 项目范围。Numbers of the clouds whose projects are in range, from the app parameter
     * "projectrange" (numbers separated by commas); the project cloud PMGT alone when it is not
     * set. The list may be changed by the caller.
     */
    public static List<String> getCloudNumberListProjectRangeBySysParameter() {
        String value = getAppParam("projectrange");
        List<String> cloudNumbers = new ArrayList<>(10);
        if (StringUtils.isBlank(value)) {
            cloudNumbers.add("PMGT");
            return cloudNumbers;
        }
        for (String number : value.split(",")) {
            if (StringUtils.isNotBlank(number)) {
                cloudNumbers.add(number.trim());
            }
        }
        return cloudNumbers;
    }

    /**
     * The filter columns of the plug-in's list filter ("filtercontainerap") whose field refers to
     * projects (bd_project).
     */
    public static List<CommonFilterColumn> getProjectFilter(AbstractFormPlugin formPlugin) {
        List<CommonFilterColumn> projectColumns = new ArrayList<>(2);
        FilterContainer filterContainer = (FilterContainer) formPlugin.getView().getControl("filtercontainerap");
        if (filterContainer == null) {
            return projectColumns;
        }
        for (Control control : filterContainer.getItems()) {
            if (control instanceof FilterGridView) {
                for (Control item : ((FilterGridView) control).getItems()) {
                    if (item instanceof CommonFilterColumn
                            && StringUtils.equals(((CommonFilterColumn) item).getFilterField().getRefEntityId(), "bd_project")) {
                        projectColumns.add((CommonFilterColumn) item);
                    }
                }
            }
        }
        return projectColumns;
    }

    /**
     * The app-wide value of the parameter (a row without an organization), or null.
     */
    private static String getAppParam(String paramKey) {
        QFilter filter = new QFilter("appid", "=", APP_ID).and("key", "=", paramKey);
        for (DynamicObject param : QueryDataServiceUtils.loadDyn("bos_customparam_app", "value,org",
                new QFilter[]{filter})) {
            if (param.getLong("org") == 0L) {
                return param.getString("value");
            }
        }
        return null;
    }

    /**
     * The organizations' own non-blank values of the parameter, by organization id.
     */
    private static Map<Long, String> getOrgParams(String paramKey, Collection<Long> orgIds) {
        QFilter filter = new QFilter("appid", "=", APP_ID).and("key", "=", paramKey).and("org", "in", orgIds);
        Map<Long, String> orgParams = new HashMap<>(16);
        for (DynamicObject param : QueryDataServiceUtils.loadDyn("bos_customparam_app", "value,org",
                new QFilter[]{filter})) {
            if (StringUtils.isNotBlank(param.getString("value"))) {
                orgParams.putIfAbsent(param.getLong("org"), param.getString("value"));
            }
        }
        return orgParams;
    }
}
