/*
 * Builds project kind trees for form tree controls and caches their child nodes. Candidate kinds
 * come from the project cloud's own kind list, filtered to enabled and audited rows. Depending on
 * the entry point, these are used as they are, combined with the kinds each organization may use
 * under its control strategy, or narrowed to the kinds one organization may use. The resulting
 * base project kinds are sorted with a locale collator and handed to ConstructorTreeDataHelper,
 * which produces the tree JSON or the list of child nodes. Every tree builder returns an empty
 * string when no kind qualifies.
 */
package kd.pmgt.pmbs.business.helper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

import org.apache.commons.collections.CollectionUtils;

public class AuthProjectKindHelper {
    private static final Log logger = LogFactory.getLog(AuthProjectKindHelper.class);
    public static final String PROJECT_KIND_ORG_LIST = "PROJECT_KIND_ORG_LIST";
    /**
     * Root node id used by every tree builder that does not take a root id from its caller.
     */
    public static final String ROOT_NODE_ID = "001";

    /**
     * 返回项目分类树形控件的JSON
     * @param rootNodeName 树根名称
     * @param filterList 项目分类的过滤条件
     */
    public static String buildProjectKindTree(IFormView view, String treeKey, String rootNodeName, List<QFilter> filterList, boolean showNumber){
        // Passing a null org list selects the project-cloud-only query instead of the
        // per-organization one.
        return buildProjectKindTree(view, treeKey, rootNodeName, filterList, showNumber, null);
    }


    /**
     * 返回项目分类树形控件的JSON
     * @param rootNodeName 树根名称
     * @param filterList 项目分类的过滤条件
     */
    public static String buildProjectKindTree(IFormView view, String treeKey, String rootNodeId, String rootNodeName, List<QFilter> filterList, boolean showNumber, List<String> orgPkList){

        List<DynamicObject> treeData;
        // A null list means no organization handling at all. An empty but non-null list goes down
        // the organization path, which then falls back to the current organization.
        if (orgPkList != null) {
            treeData = getProjectKinds(filterList, orgPkList);
        } else {
            treeData = getProjectKinds(filterList);
        }

        // An empty result short-circuits to an empty string, so the tree helper is never built
        // with no nodes.
        if (CollectionUtils.isEmpty(treeData)) return "";

        ConstructorTreeDataHelper tree = new ConstructorTreeDataHelper(view,treeKey, rootNodeId,rootNodeName,treeData.toArray(new DynamicObject[0]));

        return tree.constructorTreeData(showNumber);
    }

    public static String buildProjectKindTree(IFormView view, String treeKey, String rootNodeName, List<QFilter> filterList, boolean showNumber, List<String> orgPkList){

        List<DynamicObject> treeData;
        if (orgPkList != null) {
            treeData = getProjectKinds(filterList, orgPkList);
        } else {
            treeData = getProjectKinds(filterList);
        }

        if (CollectionUtils.isEmpty(treeData)) return "";

        ConstructorTreeDataHelper tree = new ConstructorTreeDataHelper(view,treeKey, ROOT_NODE_ID,rootNodeName,treeData.toArray(new DynamicObject[0]));

        return tree.constructorTreeData(showNumber);
    }

    /**
     * 根据项目云的项目分类及给定组织下的管控策略，返回项目分类树形控件的JSON
     * @param rootNodeName 树根名称
     * @param filterList 项目分类的过滤条件
     * @param orgId 用于管控策略过滤的组织
     */
    public static String buildCloudProjectKindTree(IFormView view, String treeKey, String rootNodeName, List<QFilter> filterList, boolean showNumber, Long orgId){
        // The enable and status filters are appended to the list passed in, so a caller's own list
        // gains these two entries.
        if (filterList == null)
            filterList = new ArrayList<>(10);
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());  // 启用
        QFilter statusFilter =new QFilter("status", "=", StatusEnum.CHECKED.getValue()); // 已审核
        filterList.add(enableFilter);
        filterList.add(statusFilter);

        List<Object> pmgtProKindIdList = new ArrayList<>(10);
        DynamicObject[] pmgtProKinds = QueryDataServiceUtils
                .loadDyn("pmbs_projectkind", "number", filterList.toArray(new QFilter[0]));
        for (DynamicObject pmgtProKind : pmgtProKinds) {
            pmgtProKindIdList.add(pmgtProKind.getPkValue());
        }
        // Ids of the enabled, audited project cloud kinds; with no such kinds, the "in" list is
        // empty.
        QFilter proKindIdFilter = new QFilter("id", "in", pmgtProKindIdList);
        // 管控策略的隔离
        QFilter ctrlStrategyFilter = BaseDataServiceHelper.getBaseDataIdInFilter("bd_projectkind", orgId); // 注入控制策略过滤条件
        // AND with the control strategy filter keeps only kinds that are both in the project cloud
        // and usable by orgId. By contrast, getAuthorizedProjectKindList takes the union over
        // several organizations.
        proKindIdFilter.and(ctrlStrategyFilter);

        String queryProperties = String.join(",", "id", "parent", "isleaf", "level");
        DynamicObject[] authorizedProjectKinds = QueryDataServiceUtils
                .loadDyn("bd_projectkind", queryProperties, new QFilter[]{statusFilter, enableFilter, proKindIdFilter});
        // Sorts with the default-locale Collator so that ordering follows locale rules rather than
        // raw char codes; a null value sorts as the empty string.
        Arrays.sort(authorizedProjectKinds, new Comparator<DynamicObject>() {
            public int compare(DynamicObject o1, DynamicObject o2) {
                Collator instance = Collator.getInstance();
                String source = o1.getString("number") != null ? o1.getString("number") : "";
                String target = o2.getString("number") != null ? o2.getString("number") : "";
                return instance.compare(source, target);
            }
        });
        List<DynamicObject> treeData = Arrays.asList(authorizedProjectKinds);
        if (CollectionUtils.isEmpty(treeData)) return "";

        ConstructorTreeDataHelper tree = new ConstructorTreeDataHelper(view,treeKey, ROOT_NODE_ID,rootNodeName,treeData.toArray(new DynamicObject[0]));

        return tree.constructorTreeData(showNumber);
    }

    /**
     * 【缓存所有子节点】
     */
    public static void cacheChildNodes(IFormView view, List<QFilter> filterList, boolean showNumber, List<String > orgPkList){
        // Always uses the organization path; a null or empty orgPkList therefore resolves to the
        // current organization.
        List<DynamicObject> treeData = getProjectKinds(filterList, orgPkList);

        if (CollectionUtils.isEmpty(treeData)) return;

        logger.info(String.format("cacheChildNodes for orgs: %s, treeData: %s", orgPkList, treeData));

        // Only the node data matters for getChildNodes, so tree key, root id and root name are
        // left null.
        ConstructorTreeDataHelper tree = new ConstructorTreeDataHelper(view,null, null,null,treeData.toArray(new DynamicObject[0]));
        List<TreeNode> childNodes = tree.getChildNodes(treeData.toArray(new DynamicObject[0]),showNumber);
        // The serialized child nodes are stored in the page cache under a fixed key, so a later
        // call on the same view replaces the earlier value.
        view.getPageCache().put("PROJECT_KIND_LIST_CACHE_KEY", SerializationUtils.toJsonString(childNodes));

    }

    /**
     * 根据给定的组织列表，处理基于项目云项目分类的控制策略
     * @param filterList 项目分类的过滤条件
     * @param orgPkList 组织列表
     */
    public static List<DynamicObject> getProjectKinds(List<QFilter> filterList, List<String> orgPkList){
        List<DynamicObject> authorizedProjectKindList = getAuthorizedProjectKindList(filterList, orgPkList);
        // Callers always get a non-null list; a non-empty result is the fixed-size view returned
        // by Arrays.asList, so elements cannot be added to it.
        if (CollectionUtils.isEmpty(authorizedProjectKindList)) {
            return new ArrayList<>();
        }
        return authorizedProjectKindList;
    }

    /**
     * 纯粹依据项目云中配置的项目分类
     * @param filterList 项目分类的过滤条件
     */
    public static List<DynamicObject> getProjectKinds(List<QFilter> filterList){
        // No control strategy applies here: only kinds present in the project cloud list and
        // enabled and audited in bd_projectkind are returned.
        List<DynamicObject> authorizedProjectKindList = getPmbsProjectKindList(filterList);
        if (CollectionUtils.isEmpty(authorizedProjectKindList)) {
            return new ArrayList<>();
        }
        return authorizedProjectKindList;
    }

    /**
     * 纯粹依据项目云中的数据，返回对应的基础项目分类
     */
    private static List<DynamicObject> getPmbsProjectKindList(List<QFilter> filterList) {
        if (filterList == null)
            filterList = new ArrayList<>(10);
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());  // 启用
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue()); // 已审核
        filterList.add(enableFilter);
        filterList.add(statusFilter);

        // 查询项目云的项目分类
        DynamicObject[] projectCloudProKinds = QueryDataServiceUtils
                .loadDyn("pmbs_projectkind", "number", filterList.toArray(new QFilter[0]));
        // A set removes duplicate ids before they become the "in" filter value.
        Set<Object> projectCloudProKindIdList = Arrays.stream(projectCloudProKinds).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter projectCloudProKindIdFilter = new QFilter("id", "in", projectCloudProKindIdList);

        String queryProperties = String.join(",", "id", "parent", "isleaf", "level");
        DynamicObject[] authorizedProjectKinds = QueryDataServiceUtils
                .loadDyn("bd_projectkind", queryProperties, new QFilter[]{statusFilter, enableFilter, projectCloudProKindIdFilter});
        // 排序
        Arrays.sort(authorizedProjectKinds, new Comparator<DynamicObject>()
        {
            public int compare(DynamicObject o1,
                               DynamicObject o2) {
                Collator instance = Collator.getInstance();
                String source = o1.getString("number") != null ? o1.getString("number") : "";
                String target = o2.getString("number") != null ? o2.getString("number") : "";
                return instance.compare(source, target);
            }
        });

        return  Arrays.asList(authorizedProjectKinds);
    }

    /**
     * 依据项目云的项目分类及各组织下受管控策略控制的项目分类，查询基础项目分类
     */
    private static List<DynamicObject> getAuthorizedProjectKindList(List<QFilter> filterList, List<String> orgPkList) {
        if (filterList == null)
            filterList = new ArrayList<>(10);
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());  // 启用
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue()); // 已审核
        filterList.add(enableFilter);
        filterList.add(statusFilter);

        // 查询项目云的项目分类
        long start1 = System.currentTimeMillis();
        DynamicObject[] projectCloudProKinds = QueryDataServiceUtils
                .loadDyn("pmbs_projectkind", "number", filterList.toArray(new QFilter[0]));
        long end1 = System.currentTimeMillis();
        logger.info("查询项目云的项目分类，耗时：{}毫秒", (end1 - start1));
        // Starts the id set from the project cloud kinds; the loop below adds to it and never
        // removes, so the final set is a union.
        Set<Object> projectCloudProKindIdList = Arrays.stream(projectCloudProKinds).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // An empty or null list is replaced by the current request's organization. A non-null
        // empty list passed in is filled in place, so the caller's list then holds that id.
        if (CollectionUtils.isEmpty(orgPkList)) {
            // 默认使用当前组织
            if (orgPkList == null) {
                orgPkList = new ArrayList<>(1);
            }
            orgPkList.add(String.valueOf(RequestContext.get().getOrgId()));
        }

        long start2 = System.currentTimeMillis();
        logger.info("准备开始调用BaseDataServiceHelper.getBaseDataIdInFilter接口，将查询{}个组织下受管控策略控制的项目分类", orgPkList.size());
        // 合并各组织下受管控策略控制的项目分类
        for (String userOrgId : orgPkList) {
            // Blank entries are skipped. A non-blank entry that is not a number makes
            // Long.parseLong throw NumberFormatException, which ends the whole call.
            if (StringUtils.isNotBlank(userOrgId)) {
                long startX = System.currentTimeMillis();
                QFilter qFilter = BaseDataServiceHelper.getBaseDataIdInFilter("bd_projectkind", Long.parseLong(userOrgId)); // 注入控制策略过滤条件
                long endX = System.currentTimeMillis();
                logger.info("调用基础服务BaseDataServiceHelper.getBaseDataIdInFilter接口查询组织[{}]系统服务云的受管控策略控制的项目分类，耗时：{}毫秒", userOrgId, (endX - startX));
                if (qFilter != null) {
                    // The value of the returned "in" filter is cast to HashSet and merged.
                    // Example: with project cloud kinds {1, 2}, org A allowing {2, 3} and org B
                    // allowing {5}, the set becomes {1, 2, 3, 5}.
                    projectCloudProKindIdList.addAll((HashSet<Object>) qFilter.getValue());
                }
            }
        }
        long end2 = System.currentTimeMillis();
        logger.info("调用基础服务BaseDataServiceHelper.getBaseDataIdInFilter接口查询系统服务云的受管控策略控制的项目分类，总耗时：{}毫秒", (end2 - start2));

        // The merged set drives the final query, which keeps only kinds that are also enabled and
        // audited in bd_projectkind.
        QFilter proKindIdFilter = new QFilter("id", "in", projectCloudProKindIdList);

        long start3 = System.currentTimeMillis();
        String queryProperties = String.join(",", "id", "parent", "isleaf", "level");
        DynamicObject[] authorizedProjectKinds = QueryDataServiceUtils
                .loadDyn("bd_projectkind", queryProperties, new QFilter[]{statusFilter, enableFilter, proKindIdFilter});
        // 排序
        Arrays.sort(authorizedProjectKinds, new Comparator<DynamicObject>()
        {
            public int compare(DynamicObject o1,
                               DynamicObject o2) {
                // Same collator ordering as the other queries, so all three tree sources present
                // kinds in a consistent order.
                Collator instance = Collator.getInstance();
                String source = o1.getString("number") != null ? o1.getString("number") : "";
                String target = o2.getString("number") != null ? o2.getString("number") : "";
                return instance.compare(source, target);
            }
        });
        long end3 = System.currentTimeMillis();
        logger.info("查询符合条件的项目分类，耗时：{} 毫秒", (end3 - start3));
        // Returns a fixed-size list backed by the sorted array.
        return  Arrays.asList(authorizedProjectKinds);
    }

}
