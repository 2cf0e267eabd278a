package com.almworks.tracklink.toolwindow.tree;

import javax.swing.tree.TreeNode;

/**
 * Dynamic filter for tree node. If some tree node does not satisfy condition it should be filtered out
 * from the tree.
 */
public interface TreeNodeFilter {
    /**
     * Returns false when the node should be filtered out.
     */
    boolean isNodeAllowed(TreeNode node);
}
