package com.almworks.tracklink.toolwindow.tree;

import javax.swing.tree.TreeNode;

/**
 * Provides a possibility to receive some tree model events and accept action performed by user
 */
public interface TreeModelEventAcceptor {

    /**
     * Will notify that node is going to be removed by user.
     */
    void onBeforeNodeRemoving(TreeNode treeNode);

    /**
     * Asks the view to expand the given dashboard node.
     */
    void expandNode(DashboardTreeNode node);
}
