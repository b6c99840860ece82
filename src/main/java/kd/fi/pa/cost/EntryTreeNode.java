/*
 * Models one tree-shaped entry row as a node holding its id, parent id, sequence, grid row index
 * and the row's DynamicObject, linked to a parent and an ordered child list. appendChildren links
 * a child, computes its level from the parent and records the id of its previous sibling. getNodes
 * walks a subtree in pre-order, and reSort uses that same order to number the row indices of
 * descendants from 0, so index order follows grid row order. Lookups by id or by index search
 * depth-first, and equality and hashing use the id alone.
 */
package kd.fi.pa.cost;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 树形分录数据
 */
public class EntryTreeNode {

    final private int seq;
    private Long id;
    private Long pid;
    /**
     * 根节点level为0
     */
    private int level = 0;
    private Long preBrotherId;
    private final List<EntryTreeNode> children = new ArrayList<EntryTreeNode>();
    private DynamicObject data;

    /**
     * Grid row position, -1 until setIndex or reSort assigns one; the root keeps -1 unless it is
     * set.
     */
    private int index = -1;

    private EntryTreeNode parent;

    /**
     * Root constructor: id 0 is what isRoot tests for, and level 0 makes top-level rows level 1.
     */
    public EntryTreeNode() {
        this.id = 0L;
        this.seq = 0;
        this.level = 0;
    }

    public EntryTreeNode(final DynamicObject entry) {
        this.id = entry.getLong("id");
        this.pid = entry.getLong("pid");
        this.seq = entry.getInt("seq");
        this.data = entry;
    }

    public EntryTreeNode getParent() {
        return this.parent;
    }

    /**
     * Sets pid, parent link and level from the new parent only; it neither adds this node to the
     * parent's children nor recomputes the levels of this node's descendants.
     */
    public void setParent(final EntryTreeNode parent) {
        this.pid = parent.getId();
        this.parent = parent;
        this.level = parent.getLevel() + 1;
    }

    public List<EntryTreeNode> getChildren() {
        return this.children;
    }

    public List<EntryTreeNode> getList() {
        return new ArrayList<EntryTreeNode>();
    }

    public EntryTreeNode getNode(final Long id) {
        if (id == null) {
            return null;
        }
        if (Objects.equals(id, this.id)) {
            return this;
        }
        for (final EntryTreeNode child : this.children) {
            final EntryTreeNode node = child.getNode(id);
            if (null != node) {
                return node;
            }
        }
        return null;

    }

    /**
     * A null index is not rejected here, but it cannot equal the int index of any node, so the
     * search then returns null.
     */
    public EntryTreeNode getNode(final Integer index) {
        if (Objects.equals(index, this.index)) {
            return this;
        }
        for (final EntryTreeNode child : this.children) {
            final EntryTreeNode node = child.getNode(index);
            if (null != node) {
                return node;
            }
        }
        return null;
    }

    public void appendChildren(final EntryTreeNode node) {
        node.setParent(this);
        final List<EntryTreeNode> brothers = this.getChildren();
        // The previous sibling is whichever child was appended last, so siblings must be appended
        // in display order; the first child keeps a null preBrotherId.
        if (!brothers.isEmpty()) {
            final EntryTreeNode brotherNode = brothers.get(brothers.size() - 1);  //最后一个节点，即同级节点
            node.setPreBrotherId(brotherNode.getId());
        }
        brothers.add(node);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getPid() {
        return this.pid;
    }

    public int getSeq() {
        return this.seq;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public int getLevel() {
        return this.level;
    }

    public Long getPreBrotherId() {
        return this.preBrotherId;
    }

    public void setPreBrotherId(final Long preBrotherId) {
        this.preBrotherId = preBrotherId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        final EntryTreeNode treeNode = (EntryTreeNode)o;
        return Objects.equals(this.id, treeNode.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id);
    }

    @Override
    public String toString() {
        return "Node {" + "id=" + this.id + ", pid=" + this.pid + ", index=" + this.index + ", pindex=" + (this.parent == null ? -1 : this.parent.getIndex()) + '}';
    }

    /**
     * Counts this node plus every descendant, e.g. a node with two leaf children gives 3, the
     * number of grid rows its subtree occupies.
     */
    public int getRowCount() {
        int count = 1;
        for (final EntryTreeNode child : this.children) {
            count += child.getRowCount();
        }
        return count;
    }

    /**
     * Numbers descendants in pre-order from 0, leaving this node out; on the root, children A
     * (with child A1) and B get A=0, A1=1, B=2.
     */
    public void reSort() {
        final List<EntryTreeNode> nodes = this.getNodes(false);
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setIndex(i);
        }
    }

    /**
     * 获取子节点+ 自己 以及子节点
     */
    public List<EntryTreeNode> getNodes(final boolean includeSelf) {
        final List<EntryTreeNode> nodes = new ArrayList<>();
        if (includeSelf) {
            nodes.add(this);
        }
        for (final EntryTreeNode child : this.children) {
            // Recursing with includeSelf true puts each child before its own descendants, giving
            // pre-order.
            nodes.addAll(child.getNodes());
        }
        return nodes;
    }

    public List<EntryTreeNode> getNodes() {
        return this.getNodes(true);
    }

    public int[] getAllNodeRows() {
        return this.getNodes().stream().mapToInt(EntryTreeNode::getIndex).toArray();
    }

    public DynamicObject getData() {
        return this.data;
    }

    public boolean isLeaf() {
        return this.children.isEmpty();
    }

    public boolean notLeaf() {
        return !this.isLeaf();
    }

    public boolean isRoot() {
        return Objects.equals(id, 0L);
    }

    /**
     * 获取子节点的最大层级，判断用于深度判断的时候
     */
    public int getMaxLevel() {
        // Starts from this node's own level so a leaf returns that level; a level-1 node with a
        // level-2 child returns 2.
        int maxLevel = this.level;
        final List<EntryTreeNode> nodes = this.getNodes(false);
        for (final EntryTreeNode node : nodes) {
            maxLevel = Math.max(maxLevel, node.getLevel());
        }
        return maxLevel;
    }

    public boolean filled() {
        // True when the row has a non-empty attribute or evaluation, or any non-null fixedvalue.
        return data != null && (StringUtils.isNotEmpty(this.data.getString("attribute")) || StringUtils.isNotEmpty(this.data.getString("evaluation")) || this.data.getBigDecimal("fixedvalue") != null);
    }
}
