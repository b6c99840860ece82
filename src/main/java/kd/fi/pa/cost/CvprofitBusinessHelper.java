/*
 * Builds an in-memory tree from flat tree-entry rows. It makes two passes so that a child row may
 * come before its parent in the collection.
 */
package kd.fi.pa.cost;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 本量利方案业务工具
 */
public class CvprofitBusinessHelper {

    private CvprofitBusinessHelper() {
    }

    /**
     * 由树形分录行构建树: pid 为0的行挂在根节点下, 节点index为分录行号, 前序遍历即分录行顺序
     *
     * @param entryRows 树形分录行
     * @return 根节点
     */
    public static EntryTreeNode buildTreeNode(DynamicObjectCollection entryRows) {
        EntryTreeNode root = new EntryTreeNode();
        Map<Long, EntryTreeNode> nodes = new HashMap<>();
        // The root is registered under its own id, so rows whose pid equals that id attach
        // directly under it.
        nodes.put(root.getId(), root);
        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject row = entryRows.get(i);
            EntryTreeNode node = new EntryTreeNode(row);
            // The index is the 0-based position of the row in entryRows.
            node.setIndex(i);
            nodes.put(node.getId(), node);
        }
        for (DynamicObject row : entryRows) {
            EntryTreeNode node = nodes.get(row.getLong("id"));
            // Each row's pid must match another row's id or the root's id; otherwise the lookup
            // returns null and appendChildren fails. Children are appended in row order, so rows
            // A(pid root), B(pid A), C(pid root) give root→A→B and root→C.
            nodes.get(node.getPid()).appendChildren(node);
        }
        return root;
    }
}
