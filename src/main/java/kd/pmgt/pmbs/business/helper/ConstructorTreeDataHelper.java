package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * 树形控件数据构造。Turns base data records that point at their parent (parent) into tree nodes
 * for a form's tree control: either the whole tree under a named root, as JSON, or the top nodes
 * with their children. The records are given, or read from an entity with filters. The view and
 * tree key name the form and control the data is built for; the helper only returns the data.
 */
public class ConstructorTreeDataHelper {
    /** Root id of a tree read from an entity. */
    private static final String ENTITY_ROOT_NODE_ID = "0";

    private final String rootNodeId;
    private final String rootNodeName;
    private final String entityName;
    private DynamicObject[] treeData;
    private QFilter[] qFilters;

    public ConstructorTreeDataHelper(IFormView view) {
        this(view, null, null, null, new DynamicObject[0]);
    }

    /**
     * A tree of the given records under the root with this id and name.
     */
    public ConstructorTreeDataHelper(IFormView view, String treeKey, String rootNodeId, String rootNodeName,
                                     DynamicObject[] treeData) {
        this.rootNodeId = rootNodeId;
        this.rootNodeName = rootNodeName;
        this.entityName = null;
        this.treeData = treeData;
    }

    /**
     * A tree of the entity's records that pass the filters set by setQFilters, under a root with
     * id "0" and this name.
     */
    public ConstructorTreeDataHelper(IFormView view, String treeKey, String entityName, String rootNodeName) {
        this.rootNodeId = ENTITY_ROOT_NODE_ID;
        this.rootNodeName = rootNodeName;
        this.entityName = entityName;
    }

    public void setQFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    /**
     * The JSON of the root node, whose children are the top records and so on down; node texts are
     * the names, led by the numbers when showNumber is set.
     */
    public String constructorTreeData(boolean showNumber) {
        if (entityName != null) {
            treeData = QueryDataServiceUtils.loadDyn(entityName, "id,number,name,parent",
                    qFilters == null ? new QFilter[0] : qFilters);
        }
        TreeNode root = new TreeNode(null, rootNodeId, rootNodeName, true);
        for (TreeNode node : getChildNodes(treeData, showNumber)) {
            root.addChild(node);
        }
        return SerializationUtils.toJsonString(root);
    }

    /**
     * The nodes of the records whose parent is not among them, in record order, each holding the
     * nodes of its child records; a node without children has null children.
     */
    public List<TreeNode> getChildNodes(DynamicObject[] data, boolean showNumber) {
        Set<String> ids = new HashSet<>(data.length);
        Map<String, List<DynamicObject>> childMap = new HashMap<>(data.length);
        for (DynamicObject record : data) {
            ids.add(record.getPkValue().toString());
        }
        List<DynamicObject> topRecords = new ArrayList<>(data.length);
        for (DynamicObject record : data) {
            DynamicObject parent = record.getDynamicObject("parent");
            if (parent != null && ids.contains(parent.getPkValue().toString())) {
                childMap.computeIfAbsent(parent.getPkValue().toString(), k -> new ArrayList<>()).add(record);
            } else {
                topRecords.add(record);
            }
        }
        List<TreeNode> nodes = new ArrayList<>(topRecords.size());
        for (DynamicObject record : topRecords) {
            nodes.add(buildNode(record, rootNodeId, childMap, showNumber));
        }
        return nodes;
    }

    private TreeNode buildNode(DynamicObject record, String parentId, Map<String, List<DynamicObject>> childMap,
                               boolean showNumber) {
        String id = record.getPkValue().toString();
        String text = showNumber ? record.getString("number") + " " + record.getString("name") : record.getString("name");
        TreeNode node = new TreeNode(parentId, id, text, true);
        List<DynamicObject> children = childMap.get(id);
        if (children == null) {
            node.setChildren(null);
            return node;
        }
        for (DynamicObject child : children) {
            node.addChild(buildNode(child, id, childMap, showNumber));
        }
        return node;
    }
}
