/*
 * Receives tree model change notifications, so node code can choose whether its edits are reported
 * or dropped; SILENT ignores all four kinds.
 */
package com.almworks.tracklink.toolwindow.tree;

import javax.swing.tree.TreeNode;

public abstract class TreeEventPolicy {
    public static final TreeEventPolicy SILENT = new TreeEventPolicy(){
        @Override
        public void nodesChanged(TreeNode parent, int[] changedChildren) {
        }

        @Override
        public void nodeStructureChanged(TreeNode parent) {
        }

        @Override
        public void nodesWereRemoved(TreeNode parent, int[] removedIndexes, Object[] removedChildren) {
        }

        @Override
        public void nodesWereInserted(TreeNode parent, int[] insertedIndices) {
        }
    };

    public abstract void nodesChanged(TreeNode parent, int[] changedChildren);

    public abstract void nodeStructureChanged(TreeNode parent);

    public abstract void nodesWereRemoved(TreeNode parent, int[] removedIndexes, Object[] removedChildren);

    public abstract void nodesWereInserted(TreeNode parent, int[] insertedIndices);

    /**
     * Reports a change to one node through its index in its parent, or, for a node without a
     * parent, as a change of the node itself with a null index array.
     */
    public void nodeChanged(TreeNode node) {
        if (node == null)
            return;
        TreeNode parent = node.getParent();
        if (parent != null) {
            int index = parent.getIndex(node);
            // A null node or one its parent cannot find, with index -1, produces no event.
            if (index != -1) {
                nodesChanged(parent, new int[]{index});
            }
        } else
            nodesChanged(node, null);
    }
}
