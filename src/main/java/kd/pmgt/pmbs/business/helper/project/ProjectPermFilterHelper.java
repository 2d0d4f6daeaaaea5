/*
 * Works out which organizations and projects the current user may view on a list, and reads on/off
 * settings for one fixed app id. getHasPermOrgMap merges special-management orgs from
 * ProjectTeamPermissionHelper with the orgs picked in the list's org filter (getOrgFilterIdList).
 * getHasPermProjectList then queries bills in all those orgs and keeps the projects that pass a
 * "view" check. getOrgFilterIdList also rewrites the default values of the org filter column found
 * by getOrgFilter, so the visible filter matches the orgs actually used. The remaining methods
 * derive field keys from entity metadata or read one row of bos_customparam_app each, falling back
 * to a fixed default.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Stateless utility: every member is static and the logger is the only shared field.
 */
public class ProjectPermFilterHelper {

    private static final Log logger = LogFactory.getLog(ProjectPermFilterHelper.class);

    /**
     * Returns true when the field has no filter entry, an empty value list, or a blank first
     * value. It returns false when the list has no control filters at all, so that case is not
     * treated as "no limit".
     */
    public static boolean isFilterFieldSelectedNoLimit(IListView listView, String fieldKey) {
        ControlFilters controlFilters = listView.getControlFilters();
        if (controlFilters == null) {
            return false;
        }
        // Only the first selected value is examined, so ["", "12"] counts as "no limit" even
        // though a second value is present.
        ControlFilter fieldFilter = listView.getControlFilters().getFilters().get(fieldKey);
        // 过滤字段不存在或未选择值，视为不限
        if (fieldFilter == null || fieldFilter.getValue().size() == 0 || StringUtils.isBlank(fieldFilter.getValue().get(0))) {
           return true;
        }
        return false;
    }

    /**
     * 查询当前用户所在部门及其他特殊管理方式的组织的项目清单
     */
    public static Set<Long> getHasPermProjectList(IListView listView, Map<String, Set<Long>> permOrgMap, String orgKey, String projectKey) {
        // The cast requires the concrete ListView; any other IListView implementation throws
        // ClassCastException here.
        String formId = ((ListView)listView).getEntityTypeId();
        // Unions the org sets under every key of permOrgMap, so the same org listed under several
        // management modes is queried once.
        HashSet<Long> orgList = new HashSet<>(2000);
        for (Map.Entry<String, Set<Long>> item : permOrgMap.entrySet()) {
            orgList.addAll(item.getValue());
        }
        QFilter orgFilter = new QFilter(orgKey, "in", orgList);

        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(orgFilter);
        //获取付款单据类型
        if("pmct_outcontract".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals,"out"));
        }else if("pmct_incontract".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"in"));
        }else if("pmct_outaddagreement".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"out"));
        }else if("pmct_inaddagreement".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"in"));
        }else if("pmct_outclaimbill".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"out"));
        }else if("pmct_inclaimbill".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"in"));
        }else if("pmct_outclarificbill".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"out"));
        }else if("pmct_inclarificbill".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"in"));
        }else if("pmct_outcontract_settle".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"out"));
        }else if("pmct_incontract_settle".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"in"));
        }else if("pmct_outcontractrevision".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"out"));
        }else if("pmct_incontractrevision".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"in"));
        }else if("pmct_outfinalsettle".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"out"));
        }else if("pmct_infinalsettle".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"in"));
        }else if("pmct_outperformrecords".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"out"));
        }else if("pmct_inperformrecords".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("paydirection", QCP.equals,"in"));
        }
        //获取预算单据类型
        else if("pmas_outbudget".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("sourcetype", QCP.equals,"OUT"));
        }else if("pmas_inbudget".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("sourcetype", QCP.equals,"IN"));
        }else if("pmas_totalbudget".equalsIgnoreCase(formId)){
            filterList.add(new QFilter("sourcetype", QCP.equals,"TOTAL"));
        }

        logger.info("[项目云项目权限日志]：开始获取单据列表数据，条件入参{}，项目字段标识{}，实体标识{}", filterList, projectKey, formId);
        // Project ids are loaded from bills of this entity that match the org filter and any
        // direction or source filter, read through the given project field.
        Set<Long> projectList = ProjectTeamPermissionHelper.loadProjectsByBizBill(filterList, projectKey, formId);
        logger.info("[项目云项目权限日志]：完成单据列表数据获取，项目数量{}", projectList.size());

        // Each loaded project is checked for the "view" operation for the current user against the
        // same org map. The result maps project id to allowed.
        Map<Long, Boolean> projectPermMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(projectList, formId, "view", RequestContext.get().getCurrUserId(), permOrgMap);
        // The set returned by the loader is cleared and refilled with the allowed ids, so that set
        // must be mutable. For example, {1: true, 2: false} leaves {1}.
        projectList.clear();
        for (Map.Entry<Long, Boolean> entry : projectPermMap.entrySet()) {
            if(entry.getValue()) {
                projectList.add(entry.getKey());
            }
        }

        return projectList;
    }

    /**
     * 当前所在部门及其他特殊管理方式的组织
     */
    public static Map<String, Set<Long>> getHasPermOrgMap(IListView listView, String orgKey, String orgFilterKey) {

        // "permOrgList" overwrites any entry the helper already stored under that key, and the
        // returned map must accept put. The map then feeds getHasPermProjectList.
        Map<String, Set<Long>> otherSpecialOrgMap = ProjectTeamPermissionHelper.getOtherSpecialOrgMap(RequestContext.get().getCurrUserId());
        otherSpecialOrgMap.put("permOrgList", new HashSet<>( getOrgFilterIdList(listView, orgKey, orgFilterKey)));
        return otherSpecialOrgMap;
    }

    /**
     * Resolves the org ids a list should be limited to. Orgs picked in the matching control filter
     * are used first. With no control filters, the org column's default values are used. In every
     * other case the result falls back to all orgs the user may view for this app and bill form.
     * The result has no duplicates, and its order is not kept.
     */
    public static List<Long> getOrgFilterIdList(IListView listView, String orgKey, String orgFilterKey) {
        List<Long> orgIds = new ArrayList<>(2000);
        ControlFilters filters = listView.getControlFilters();

        if (filters != null) {
            Map<String, ControlFilter> commonFilters = filters.getFilters();
            Set<Map.Entry<String, ControlFilter>> entrySet = commonFilters.entrySet();
            // index counts the filters skipped before the first key containing orgFilterKey. If it
            // equals the map size afterwards, no org filter exists; an empty map also gives 0 ==
            // 0.
            int index = 0;
            for (Map.Entry<String, ControlFilter> entry : entrySet) {
                if (!entry.getKey().contains(orgFilterKey)) {
                    index++;
                    continue;
                }

                // Only the first matching filter is handled, because of the break below.
                List<Object> orgFilters = filters.getFilter(entry.getKey());
                // Non-blank values are parsed with Long.valueOf, so a non-numeric value throws
                // NumberFormatException.
                if (orgFilters.size() > 0 && !orgFilters.get(0).equals("")) {
                    orgIds = orgFilters.stream().filter(StringUtils::isNotBlank)
                            .map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
                    //修改列表组织过滤条件默认值,与过滤条件一致
                    CommonFilterColumn orgFilter = getOrgFilter(listView, orgKey);
                    if (orgFilter != null) {
                        // Defaults are replaced only when they are non-empty and their first entry
                        // differs from the first picked id. For example, picked ["101","102"] and
                        // defaults ["100"] make the defaults ["101","102"]. Empty defaults are
                        // left as they are.
                        if (orgFilter.getDefaultValues() != null && !orgFilter.getDefaultValues().isEmpty() && !orgFilter.getDefaultValues().get(0).toString().equals(orgIds.get(0).toString())) {
                            orgFilter.getDefaultValues().clear();
                            List<String> collect = orgIds.stream().map(Object::toString).collect(Collectors.toList());
                            orgFilter.getDefaultValues().addAll(collect);
                        }
                    }
                } else {
                    // Nothing picked: the column's defaults are cleared so they no longer imply a
                    // selection, and all viewable orgs are used.
                    CommonFilterColumn orgFilter = getOrgFilter(listView, orgKey);
                    if (orgFilter != null) {
                        List<Object> defaultValues = orgFilter.getDefaultValues();
                        if (defaultValues != null) {
                            defaultValues.clear();
                        }
                    }
                    orgIds = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()),
                            listView.getFormShowParameter().getAppId(), listView.getBillFormId(), "view");
                }
                break;
            }

            // Reached only when no filter key contained orgFilterKey. It applies the same
            // clear-and-fall-back as the empty-selection branch.
            if (index == entrySet.size()) {
                CommonFilterColumn orgFilter = getOrgFilter(listView, orgKey);
                if (orgFilter != null) {
                    List<Object> defaultValues = orgFilter.getDefaultValues();
                    if (defaultValues != null) {
                        defaultValues.clear();
                    }
                }
                orgIds = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()),
                        listView.getFormShowParameter().getAppId(), listView.getBillFormId(), "view");
            }
        } else {
            // No control filters yet: the org column's default values decide the orgs, and only an
            // empty default list falls back to all viewable orgs.
            CommonFilterColumn orgFilterColumn = getOrgFilter(listView, orgKey);
            if (orgFilterColumn != null) {
                List<Object> orgList = orgFilterColumn.getDefaultValues();
                if (orgList.size() > 0) {
                    orgIds.addAll(orgList.stream().filter(StringUtils::isNotBlank)
                        .map(o -> Long.valueOf(o.toString())).collect(Collectors.toList()));
                }else {
                    orgIds = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()),
                        listView.getFormShowParameter().getAppId(), listView.getBillFormId(), "view");
                }
            } else {
                orgIds = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()),
                        listView.getFormShowParameter().getAppId(), listView.getBillFormId(), "view");
            }
        }

        // Passing through a HashSet removes duplicate ids, for example from a selection that
        // repeats an org.
        Set<Long> orgIdList = new HashSet<>(orgIds);
        return new ArrayList<>(orgIdList);
    }

    /**
     * 组织过滤控件标识
     */
    public static String getOrgFilterKey(String formId) {

        // Appends ".id" to the main org key, so "org" becomes "org.id". getOrgFilterIdList matches
        // this against filter keys by containment.
        return getOrgKey(formId).concat(".id");
    }

    /**
     * Resolves the form to its entity type and returns that entity's main org property. When none
     * is set, it returns "org", or "project.pmascreateorg" for pmpt_promeettaskmonitor.
     */
    @SdkDeprecated
    public static String getOrgKey(String formId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        String entityTypeId = formConfig.getEntityTypeId();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityTypeId);
        String mainOrg = mainType.getMainOrg();
        if (StringUtils.isBlank(mainOrg)) {
            mainOrg = "org";
            if ("pmpt_promeettaskmonitor".equalsIgnoreCase(formId)) {
                mainOrg = "project.pmascreateorg";
            }
        }

        return mainOrg;
    }

    /**
     * 组织过滤控件
     */
    public static CommonFilterColumn getOrgFilter(IListView listView, String orgField) {
        // Takes the filter container "filtercontainerap", then any FilterGridView inside it. It
        // returns a column whose filter field name starts with orgField, or null when there is no
        // grid or no such column.
        FilterContainer filterContainer = listView.getControl("filtercontainerap");
        List<Control> filterControlList = filterContainer.getItems();
        Optional<Control> isFindGridView = filterControlList.stream()
                .filter(control -> control instanceof FilterGridView).findAny();
        if (isFindGridView.isPresent()) {
            FilterGridView filterGridView = (FilterGridView) isFindGridView.get();
            List<Control> items = filterGridView.getItems();
            Optional<CommonFilterColumn> result =
                    items.stream()
                            .filter(item -> StringUtils.startsWith(((CommonFilterColumn) item).getFilterField().getFieldName(), orgField))
                            .map(item -> (CommonFilterColumn) item).findAny();
            if (result.isPresent()) {
                return result.get();
            }
        }
        return null;
    }

    /**
     * Appends ".id" to the project field name found by getProjectKey, for example "project.id".
     */
    public static String getProjectFilterKey(String formId) {
        String projectKey = getProjectKey(formId);
        return projectKey.concat(".id");
    }

    /**
     * formId is used directly as the entity id here, unlike getOrgKey, which goes through the form
     * config. It scans the top-level properties and returns the name of the first
     * DynamicObject-typed basedata or multi-basedata property whose base entity is bd_project. If
     * none is found, it returns "project".
     */
    public static String getProjectKey(String formId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String projectKey = "project";
        for (IDataEntityProperty property: properties) {
            String baseEntityId = null;
            if (property.getPropertyType() == null || !DynamicObject.class.equals(property.getPropertyType())) {
                continue;
            }
            if (property instanceof BasedataProp) {
                baseEntityId = ((BasedataProp) property).getBaseEntityId();
            } else if (property instanceof MulBasedataProp) {
                baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
            }

            if (StringUtils.equals(baseEntityId, "bd_project")) {
                projectKey = property.getName();
                break;
            }
        }
        return projectKey;
    }

    /**
     * Returns the first column of the first FilterGridView whose referenced entity is bd_project,
     * or null. It matches by referenced entity, not by field name, so it works whatever the
     * project field is called.
     */
    public static CommonFilterColumn getProjectFilter(IListView listView) {
        FilterContainer filterContainer = listView.getControl("filtercontainerap");
        List<Control> filterControlList = filterContainer.getItems();
        CommonFilterColumn projectCommonFilterColumn = null;
        FilterGridView filterGridView = (FilterGridView) filterControlList.stream().filter(control -> control instanceof FilterGridView).findFirst().orElse(null);
        if (filterGridView != null) {
            List<Control> items = filterGridView.getItems();
            projectCommonFilterColumn = items.stream().filter(item -> StringUtils.equals(((CommonFilterColumn)item).getFilterField().getRefEntityId(), "bd_project"))
                    .map(item -> (CommonFilterColumn) item).collect(Collectors.toList()).stream().findFirst().orElse(null);
        }

        return projectCommonFilterColumn;
    }

    /**
     * 获取启用项目团队权限系统参数
     */
    public static boolean getEnableProTeamPermSysParam() {
        boolean isEnableProTeam = true;
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");
        qFilter.and("key", "=", "enableteamperm");
        // loadFromCache returns matching parameter rows keyed by id. With no row, the default
        // stands.
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[] {qFilter});
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp: customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                // Only "true" or "false" in any letter case changes the result; any other value
                // keeps the default. If several rows match, the last one iterated wins.
                if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    isEnableProTeam = Boolean.parseBoolean(value.toString());
                }
            }
        }

        return isEnableProTeam;
    }

    /**
     * 获取是否团队管控系统参数
     */
    public static boolean getTeamPermSysParam() {
        boolean isProTeamCtrl = true;
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");
        qFilter.and("key", "=", "isteamperm");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[] {qFilter});
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp: customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    isProTeamCtrl = Boolean.parseBoolean(value.toString());
                }
            }
        }

        return isProTeamCtrl;
    }


    /**
     * 获取项目审核中是否启用异步审批
     */
    public static boolean getProApprovalAsyncAuditSysParam() {
        boolean isProAppAsyncAudit = false;
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");
        qFilter.and("key", "=", "isproasyncaudit");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[] {qFilter});
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp: customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    isProAppAsyncAudit = Boolean.parseBoolean(value.toString());
                }
            }
        }

        return isProAppAsyncAudit;
    }

    /**
     * 获取是否对项目开启预算控制系统参数
     */
    public static boolean getEnableProBudgetSysParam() {
        boolean enableProBudgetSysParam = true;
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");
        qFilter.and("key", "=", "enableprobudgetctrol");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[] {qFilter});
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp: customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    enableProBudgetSysParam = Boolean.parseBoolean(value.toString());
                }
            }
        }

        return enableProBudgetSysParam;
    }


    /**
     * 获取是否自定义项目权限
     */
    public static boolean getCustomProjectPermSysParam() {
        boolean isCustomProjectPerm = false;
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");
        qFilter.and("key", "=", "customprojectperm");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[] {qFilter});
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp: customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    isCustomProjectPerm = Boolean.parseBoolean(value.toString());
                }
            }
        }

        return isCustomProjectPerm;
    }

    /**
     * 是否开启多币种
     */
    public static boolean getMultiCurrencySysParam() {
        boolean isMultiCurrency = false;
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");
        qFilter.and("key", "=", "MulticurrencySupport");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[] {qFilter});
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp: customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    isMultiCurrency = Boolean.parseBoolean(value.toString());
                }
            }
        }

        return isMultiCurrency;
    }

    /**
     * 单据是否是部门管控
     */
    public static boolean getOrgUnitAllocateDeptSysParam() {
        boolean orgUnitAllocateDept = true;
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");
        qFilter.and("key", "=", "orgUnitAllocateDept");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app",
                "id,value", new QFilter[]{qFilter});
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp : customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                if (value != null && (value.toString().equalsIgnoreCase("true")
                        || value.toString().equalsIgnoreCase("false"))) {
                    orgUnitAllocateDept = Boolean.parseBoolean(value.toString());
                }
            }
        }
        return orgUnitAllocateDept;
    }
}
