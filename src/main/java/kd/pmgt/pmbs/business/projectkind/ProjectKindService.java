/*
 * Builds the tree of project kinds that a set of organisations may use.
 * getAuthorizedProjectKindList keeps only enabled, checked kinds that also appear in
 * pmbs_projectkind. When projectKindCtrlService asks for it, the list is further narrowed by the
 * base-data control strategy for the given orgs, and the result is sorted by number. getNodes then
 * turns that flat array into TreeNode trees: getChildMap groups kinds by parent id, and
 * constructTreeNode recurses from each root through that map.
 */
package kd.pmgt.pmbs.business.projectkind;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ProjectKindService {
    // 项目类型根节点的id
    public static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Its needCtrlStrategyTree answer decides whether the org-based base-data filter is applied.
     */
    protected ProjectKindCtrlService projectKindCtrlService = new ProjectKindCtrlService();

    private static final Log logger = LogFactory.getLog(ProjectKindService.class);

    /**
     * 是否需要管控项目类型树
     */

    public boolean needCtrlStrategyTree() {
        return this.projectKindCtrlService.needCtrlStrategyTree();
    }

    /**
     * 获取已经授权的项目类型树
     *
     * @param orgId
     * @return
     */
    public List<TreeNode> getAuthorizedProjectKindNodeList(Long orgId) {
        // A null filter list means only the built-in enable and status filters are used.
        return getNodes(getAuthorizedProjectKindList(null, orgId));
    }

    /**
     * A kind counts as a root when its parent is null or is missing from the given array. For
     * example, if A's parent X was filtered out and B's parent is A, then A becomes a root and B
     * is reached through A.
     */
    public List<TreeNode> getNodes(DynamicObject[] kinds) {
        // 生成存储子节点的map
        Map<Long, DynamicObjectCollection> childMap = getChildMap(kinds);
        List<TreeNode> treeNodeList = new ArrayList<>(10);
        // 生成树节点
        for (DynamicObject treeData : kinds) {
            boolean hasParent = (treeData.get("parent") != null);
            // Parent and candidate are compared by the string form of their primary keys, scanning
            // the whole array for each kind.
            hasParent = hasParent && Arrays.stream(kinds).anyMatch(entry -> StringUtils.equals(((DynamicObject) treeData.get("parent")).getPkValue().toString(), entry.getPkValue().toString()));
            if (!hasParent) {
                // 递归生成树结构
                TreeNode treeNode = constructTreeNode(treeData, childMap, null);
                treeNodeList.add(treeNode);
            }
        }
        return treeNodeList;
    }

    // 递归生成树结构的函数
    private TreeNode constructTreeNode(DynamicObject treeData, Map<Long, DynamicObjectCollection> childMap, String parentId) {
        // 获取 root 基础资料的名称字段
        MainEntityType refMainType = EntityMetadataCache.getDataEntityType("bd_projectkind");
        // The display field comes from the bd_projectkind metadata, so the kinds must carry that
        // property.
        String nameProperty = ((BasedataEntityType) refMainType).getNameProperty();
        // Falls back to the field name when the metadata declares no name property.
        nameProperty = StringUtils.isBlank(nameProperty) ? "name" : nameProperty;
        String treeNodeName = treeData.get(nameProperty).toString();
        TreeNode treeNode = new TreeNode(parentId, treeData.getPkValue().toString(), treeNodeName, true);
        // 获取子节点
        Long dataId = (Long) treeData.getPkValue();

        // Leaves get null children rather than an empty list.
        if (null == childMap.get(dataId)) {
            treeNode.setChildren(null);
            return treeNode;
        }

        DynamicObjectCollection childDataCol = childMap.get(dataId);

        // 遍历每个子节点,递归生成树结构
        for (DynamicObject childData : childDataCol) {
            // The child records this node's id as its parent id, so the TreeNode links mirror the
            // parent links in the data.
            TreeNode childNode = constructTreeNode(childData, childMap, treeNode.getId());
            treeNode.addChild(childNode);
        }
        return treeNode;
    }

    // 获取子节点map的函数
    private Map<Long, DynamicObjectCollection> getChildMap(DynamicObject[] allNodes) {
        // 存储子节点的数据结构,key是父节点的id,value是子节点的集合
        Map<Long, DynamicObjectCollection> childMap = new HashMap<>();

        // 遍历所有节点,生成存储子节点的map
        for (DynamicObject treeData : allNodes) {
            // Kinds without a parent are never keys' children; they only show up in getNodes as
            // roots.
            if (treeData.get("parent") != null) {
                DynamicObject parent = (DynamicObject) treeData.get("parent");
                Long parentId = (Long) parent.getPkValue();
                DynamicObjectCollection col;
                if (childMap.get(parentId) != null) {
                    col = childMap.get(parentId);
                } else {
                    col = new DynamicObjectCollection();
                }
                col.add(treeData);
                // The put is needed for a freshly created collection; for an existing one it just
                // replaces it with itself.
                childMap.put(parentId, col);
            }
        }
        return childMap;
    }

    /**
     * 获取已授权项目类型集合
     *
     * @param filterList
     * @param orgId
     * @return
     */
    public DynamicObject[] getAuthorizedProjectKindList(List<QFilter> filterList, Long orgId) {
        // Wraps the single org id so both overloads share one query path.
        return getAuthorizedProjectKindList(filterList, Collections.singletonList(orgId));
    }

    /**
     * 获取已授权项目类型集合
     *
     * @param filterList
     * @param orgIds
     * @return
     */
    public DynamicObject[] getAuthorizedProjectKindList(List<QFilter> filterList, Collection<Long> orgIds) {
        // A caller-supplied list is mutated: the enable and status filters are appended to it.
        if (filterList == null) {
            filterList = new ArrayList<>(10);
        }
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        filterList.add(enableFilter);
        filterList.add(statusFilter);
        List<Object> pmgtProKindIdList = new ArrayList<>(10);
        // The first query only collects the ids of the matching pmbs_projectkind records. Those
        // ids restrict the bd_projectkind query below.
        DynamicObject[] pmgtProKinds = QueryDataServiceUtils.loadDyn("pmbs_projectkind", "number", filterList.toArray(new QFilter[0]));
        for (DynamicObject pmgtProKind : pmgtProKinds) {
            pmgtProKindIdList.add(pmgtProKind.getPkValue());
        }
        QFilter proKindIdFilter = new QFilter("id", "in", pmgtProKindIdList);
        boolean needCtrlStrategyTree = needCtrlStrategyTree();
        if (needCtrlStrategyTree) {
            // The strategy filter is built for all given org ids and ANDed onto the id filter.
            QFilter ctrlStrategyFilter = BaseDataServiceHelper.getBaseDataFilter("bd_projectkind", new ArrayList<>(orgIds), true);
            proKindIdFilter.and(ctrlStrategyFilter);
            logger.info("getAuthorizedProjectKindList_ctrlStrategyFilter: {}", ctrlStrategyFilter);

        }
        logger.info("getAuthorizedProjectKindList_proKindIdFilter: {}", proKindIdFilter);
        // Only these fields are selected from bd_projectkind for the returned records; the sort
        // below reads the number and the tree builders the name.
        String queryProperties = String.join(",", "id", "number", "name", "parent", "isleaf", "level");
        DynamicObject[] dynamicObjects = QueryDataServiceUtils.loadDyn("bd_projectkind",
                queryProperties, new QFilter[]{statusFilter, enableFilter, proKindIdFilter});
        //  排序返回
        Arrays.sort(dynamicObjects, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Collator instance = Collator.getInstance();
                // A missing number compares as an empty string, so such records sort first.
                String source = o1.getString("number") != null ? o1.getString("number") : "";
                String target = o2.getString("number") != null ? o2.getString("number") : "";
                return instance.compare(source, target);
            }
        });
        return dynamicObjects;
    }

}
