package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 树。A forest built from nodes that name their parent by id. A node whose parent id matches no
 * other node is a root; getList walks the forest depth first, each parent before its children.
 */
public class Tree {
    private final List<TreeNode> roots = new ArrayList<>();

    private Tree() {
    }

    /**
     * Links the nodes by pid. Roots get level 1 and each child its parent's level plus one; nodes
     * keep their input order among their siblings.
     */
    public static Tree buildTreeByPid(List<TreeNode> nodes) {
        Tree tree = new Tree();
        Map<String, TreeNode> nodeMap = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            nodeMap.put(node.id, node);
        }
        for (TreeNode node : nodes) {
            TreeNode parent = nodeMap.get(node.pid);
            if (parent == null || parent == node) {
                tree.roots.add(node);
            } else {
                parent.children.add(node);
            }
        }
        setLevel(tree.roots, 1);
        return tree;
    }

    private static void setLevel(List<TreeNode> nodes, int level) {
        for (TreeNode node : nodes) {
            node.level = level;
            setLevel(node.children, level + 1);
        }
    }

    /**
     * Every node reachable from the roots, in depth-first pre-order.
     */
    public List<TreeNode> getList() {
        List<TreeNode> list = new ArrayList<>();
        addAll(roots, list);
        return list;
    }

    private static void addAll(List<TreeNode> nodes, List<TreeNode> list) {
        for (TreeNode node : nodes) {
            list.add(node);
            addAll(node.children, list);
        }
    }
}
