package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 树节点。A node of a Tree built from id and parent id: it carries its row and, once the tree is
 * built, its level (1 for a root) and its children.
 */
public class TreeNode {
    final String id;
    final String pid;
    final String name;
    private final DynamicObject data;
    int level;
    final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id, String pid, String name, DynamicObject data) {
        this.id = id;
        this.pid = pid;
        this.name = name;
        this.data = data;
    }

    public int getLevel() {
        return level;
    }

    public DynamicObject getData() {
        return data;
    }
}
