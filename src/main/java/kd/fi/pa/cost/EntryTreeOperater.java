/*
 * Applies tree edits (delete, promote, demote, copy) plus level and selection checks to a tree
 * entry grid on a form. The constructor builds an EntryTreeNode tree from the entry rows and
 * stores the ids of the rows selected at that moment, and each operation finds its nodes by those
 * ids. Edits change both the node tree and the model's rows. refresh then rebuilds the tree from
 * the model, blanks the value fields of rows that have children, and enables or disables attribute
 * and fixedvalue per row. Tree indices must match model row indices, so reSort or refresh runs
 * after rows are deleted or inserted.
 */
package kd.fi.pa.cost;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;

/**
 * 树型分录编辑操作（是否为叶子节点） 这里呢维护index会比较复杂
 */
public class EntryTreeOperater {

    private final String controlKey;
    private final IFormView view;
    /**
     * 选中行的分录id
     */
    private final long[] selectRowIds;
    private final TreeEntryGrid control;
    private EntryTreeNode root;

    /**
     * Built on first use by getEntryFields.
     */
    private Set<String> clearSet;

    public EntryTreeOperater(final IFormView view, final String controlKey) {
        this.controlKey = controlKey;
        this.view = view;
        this.loadData();
        this.control = view.getControl(controlKey);
        final int[] selectRows = this.control.getSelectRows();
        this.selectRowIds = new long[selectRows.length];
        // Selected rows are stored as ids, since row indices shift after edits while ids stay
        // fixed.
        for (int i = 0; i < selectRows.length; i++) {
            this.selectRowIds[i] = view.getModel().getEntryRowEntity(controlKey, selectRows[i]).getLong("id");
        }
    }

    private void loadData() {
        final DynamicObjectCollection datas = this.view.getModel().getEntryEntity(this.controlKey);
        this.root = CvprofitBusinessHelper.buildTreeNode(datas);
    }

    /**
     * 仅能选取一行操作的校验
     */
    private boolean onlySelectOne() {
        if (this.selectRowIds.length == 1) {
            return true;
        }
        if (this.selectRowIds.length == 0) {
            this.view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EntryTreeOperater_0", "fi-pa-business", new Object[0]));
            return false;
        }
        this.view.showTipNotification(ResManager.loadKDString("仅能选择一行数据。", "EntryTreeOperater_4", "fi-pa-business", new Object[0]));
        return false;
    }

    /**
     * 移动插入
     *
     * @param self
     *            自己
     * @param offset
     *            移动的行数
     */
    private void insertEntryRow(final EntryTreeNode self, final int offset) {
        final IDataModel model = this.view.getModel();
        // Rows are requested at self's index shifted by offset minus one, with a count equal to
        // self's subtree row count; the returned row indices are paired in order with self's
        // pre-order node list.
        final int[] ints = model.appendEntryRow(this.controlKey, self.getIndex() + offset - 1, self.getRowCount());
        final List<EntryTreeNode> nodes = self.getNodes();
        for (int i = 0; i < ints.length; i++) {
            final EntryTreeNode node = nodes.get(i);
            final int rowIndex = ints[i];
            final EntryTreeNode pNode = node.getParent();
            long pid;
            // A top-level node gets pid 0; self keeps the pid its node holds, which uplevel has
            // already changed through setParent; any other node points at the row of its parent
            // shifted by offset. E.g. copying self at row 4 with a row count of 3 gives offset 3,
            // so a child whose parent is at row 4 takes the id stored at row 7.
            if (pNode.isRoot()) {
                pid = 0L;
            } else if(Objects.equals(self,node)){
                pid = self.getPid();
            } else {
                final int prowIndex = pNode.getIndex() + offset;
                pid = model.getEntryRowEntity(this.controlKey, prowIndex).getLong("id");
            }
            model.setValue("pid", pid, rowIndex);
            // Copies reportitem, the getEntryFields values and remark from the node's stored data,
            // which was read when the tree was built before these row changes.
            model.setValue("reportitem", node.getData().get("reportitem"), rowIndex);
            for (final String entryField : this.getEntryFields()) {
                model.setValue(entryField, node.getData().get(entryField), rowIndex);
            }
            model.setValue("remark", node.getData().get("remark"), rowIndex);
        }

    }

    private void focusRows(int pRowIndex, final int index) {
        // A negative parent index comes from a top-level node, whose root parent has index -1, so
        // the row's own index is used instead: focusRows(-1, 5) focuses (5, 5).
        if (pRowIndex < 0) {
            pRowIndex = index;
        }
        this.control.focus(pRowIndex, index);
        this.control.selectRows(index);
        this.view.getModel().setEntryCurrentRowIndex(this.controlKey, index);
    }

    /**
     * 获取选取节点的前一个节点
     */
    public EntryTreeNode getPreBrotherNode() {
        if (this.onlySelectOne()) {
            final long selectRowId = this.selectRowIds[0];
            final EntryTreeNode node = this.root.getNode(selectRowId);
            // The first sibling has a null preBrotherId and getNode(null) returns null, so the
            // result is null then.
            final Long preBrotherId = node.getPreBrotherId();
            return this.root.getNode(preBrotherId);
        }
        return null;
    }

    /**
     * 获取选取的节点
     */
    public EntryTreeNode getSelectNode() {
        if (this.onlySelectOne()) {
            final long selectRowId = this.selectRowIds[0];
            return this.root.getNode(selectRowId);
        }
        return null;
    }

    /**
     * 取消插入 报表项目只能支持三层
     */
    public boolean cancelInsertentry() {
        if (this.onlySelectOne()) {
            final long selectRowId = this.selectRowIds[0];
            final EntryTreeNode node = this.root.getNode(selectRowId);
            final int level = node.getLevel();
            // Top-level rows are level 1, so levels 1 and 2 return false and level 3 or deeper
            // returns true after the tip; without exactly one selected row it also returns true.
            if (level < 3) {
                return false;
            }
            this.view.showTipNotification(ResManager.loadKDString("报表项目最多支持3层。", "EntryTreeOperater_1", "fi-pa-business", new Object[0]));
            return true;
        }
        return true;
    }

    // 判断那不能降级
    public boolean cancelDownlevelentity() {
        if (this.onlySelectOne()) {
            final long selectRowId = this.selectRowIds[0];
            final EntryTreeNode self = this.root.getNode(selectRowId);

            final Long preBrotherId = self.getPreBrotherId();
            // Demoting makes the previous sibling the new parent, so the first sibling has no row
            // to go under.
            if (preBrotherId == null) {
                this.view.showTipNotification(ResManager.loadKDString("该节点为同层级下的首个节点，不允许降级。", "EntryTreeOperater_3", "fi-pa-business", new Object[0]));
                return true;
            }
            // Demoting adds one level to the whole subtree, so its deepest level must stay below
            // 3: a subtree reaching level 2 passes and would end at level 3.
            final int maxlevel = self.getMaxLevel();
            if (maxlevel >= 3) {
                this.view.showTipNotification(ResManager.loadKDString("报表项目最多支持3层。", "EntryTreeOperater_1", "fi-pa-business", new Object[0]));
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * 判断选择内容中是否存在非叶子节点
     */
    public boolean containNotLeaf() {
        // Returns true as soon as any selected row has children.
        for (final long selectRowId : this.selectRowIds) {
            final EntryTreeNode self = this.root.getNode(selectRowId);
            if (!self.isLeaf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除分录 删除后，没必要重设index
     */
    public void deleteentry() {
        // LinkedHashSet keeps first-seen order and drops rows already gathered when one selected
        // node lies inside another selected node's subtree.
        final Set<Integer> rows = new LinkedHashSet<>();
        for (final long selectRowId : this.selectRowIds) {
            final EntryTreeNode self = this.root.getNode(selectRowId);
            // If any selected id is not found, the method returns before deleting anything.
            if (null == self) {
                return;
            }

            final List<EntryTreeNode> nodes = self.getNodes();
            for (int i = nodes.size() - 1; i >= 0; i--) {  //逆向加入rows
                rows.add(nodes.get(i).getIndex());  //去重的分录行号列表
            }
        }

        final IDataModel model = this.view.getModel();
        model.beginInit();
        model.deleteEntryRows(this.controlKey, rows.stream().mapToInt(Integer::intValue).toArray());
        model.endInit();
        // Rebuilds the tree from the remaining rows, which renumbers indices, and re-enables the
        // fields on rows that no longer have children.
        this.refresh();
    }

    /**
     * 向上提一级
     */
    public void uplevel() {
        if (this.onlySelectOne()) {
            final EntryTreeNode self = this.root.getNode(this.selectRowIds[0]);
            if (null == self) {
                return;
            }
            // The parent is found by pid in the tree; when it is the root, the node is already
            // top-level.
            final EntryTreeNode parent = this.root.getNode(self.getPid());
            if (parent == this.root) {
                this.view.showTipNotification(ResManager.loadKDString("根节点不允许升级。", "EntryTreeOperater_2", "fi-pa-business", new Object[0]));
                return;
            }
            // 1、操作树结构
            parent.getChildren().remove(self);  //在父节点中移除自己
            final EntryTreeNode pparent = parent.getParent();  //爷爷节点
            final List<EntryTreeNode> children = pparent.getChildren();  //爷爷节点的所有儿子节点包括自己
            // Placing self right after its old parent makes it that parent's next sibling: [P, Q]
            // becomes [P, self, Q].
            final int indexOf = children.indexOf(parent);
            children.add(indexOf + 1, self);
            // Updates self's pid to the grandparent's id along with its level; descendants keep
            // their old levels until refresh rebuilds the tree.
            self.setParent(pparent);
            // 2、操作分录
            final IDataModel model = this.view.getModel();
            // These indices are read before reSort, so they still name the rows the subtree
            // occupies in the grid now.
            final int[] selfAllNodeRows = self.getAllNodeRows();
            // Deleting first and renumbering afterwards lets insertEntryRow with offset 0 put the
            // subtree at its new pre-order positions.
            model.deleteEntryRows(this.controlKey, selfAllNodeRows);
            // 3、移动排序重设index
            this.root.reSort();
            // 4 重新插入
            this.insertEntryRow(self, 0);
            this.refresh();
            this.focusRows(self.getParent().getIndex(), self.getIndex());

        }

    }

    /**
     * 降一级
     */
    public void downlevel() {
        if (this.onlySelectOne()) {
            final EntryTreeNode self = this.root.getNode(this.selectRowIds[0]);
            if (null == self) {
                return;
            }
            final Long preBrotherId = self.getPreBrotherId();
            // The node link alone does not move the row, so the row's pid is written as well;
            // refresh then rebuilds the tree with self under its previous sibling, and its
            // descendants follow because their pids still point at self.
            self.setParent(this.root.getNode(preBrotherId));
            this.view.getModel().setValue("pid", preBrotherId, self.getIndex());
            this.refresh();
            // self.getParent() is the previous sibling node from the tree built before refresh.
            this.focusRows(self.getParent().getIndex(), self.getIndex());
        }
    }

    /**
     * 复制分录行
     */
    public void copyentryrow() {
        if (this.onlySelectOne()) {
            final EntryTreeNode self = this.root.getNode(this.selectRowIds[0]);
            // An offset equal to the subtree's row count places the copy right after the whole
            // original subtree, and the children's pids point at the copied parent rows.
            this.insertEntryRow(self, self.getRowCount());
            this.refresh();
            // Focus moves by the same row count onto the copied node; its parent row is unchanged.
            this.focusRows(self.getParent().getIndex(), self.getIndex() + self.getRowCount());
        }

    }

    public Set<String> getEntryFields() {
        if (null == this.clearSet) {
            this.clearSet = new HashSet<String>();
            this.clearSet.add("attribute");
            this.clearSet.add("evaluation");
            this.clearSet.add("evaluation_tag");
            this.clearSet.add("fixedvalue");
        }
        return this.clearSet;
    }

    /**
     * 刷新：重新加载树数据，清空非叶子节点行的取值字段并设置字段锁定
     */
    public void refresh() {
        final IDataModel model = this.view.getModel();
        // The cache is updated before loadData so the rebuilt tree reads the rows as edited.
        model.updateCache();
        this.loadData();
        this.clearAndLock();
        this.view.updateView(this.controlKey);
    }

    public void clearAndLock() {
        // 获取最新数据
        final List<EntryTreeNode> nodes = this.root.getNodes(false);
        final IDataModel model = this.view.getModel();
        for (final EntryTreeNode node : nodes) {
            // Rows with children lose their attribute, evaluation, evaluation_tag and fixedvalue
            // values.
            if (!node.isLeaf()) {
                final int rowIndex = node.getIndex();
                for (final String entryField : this.getEntryFields()) {
                    model.setValue(entryField, null, rowIndex);
                }
            }
        }
        this.lock(nodes);
    }

    /**
     * Re-applies only the enable state from the current tree, without clearing any values.
     */
    public void refreshLock() {
        this.lock(this.root.getNodes(false));
    }

    public void lock(final List<EntryTreeNode> nodes) {
        
        // Only attribute and fixedvalue are toggled per row: disabled on rows with children,
        // enabled on leaves.
        for (final EntryTreeNode node : nodes) {
            if (!node.isLeaf()) {
                // 取消这里的非叶子不维护报表公式，但是这里还是不能编辑的
                this.view.setEnable(Boolean.FALSE, node.getIndex(), new String[] {"attribute", "fixedvalue"});
            } else {
                this.view.setEnable(Boolean.TRUE, node.getIndex(), new String[] {"attribute", "fixedvalue"});
            }
        }

    }

    public void expandAll() {
        // Only rows with children are passed to expand; the root is no row and is left out.
        this.control.expand(this.root.getNodes(false).stream().filter(EntryTreeNode::notLeaf).mapToInt(EntryTreeNode::getIndex).toArray());
    }

}
