/*
 * Adds a cached child count and a cached array of children to the Swing mutable tree node, and
 * every override that adds, inserts or removes children drops both caches, as sorting does.
 * Sorting reorders the child list in place and then reports a structure change through a
 * TreeEventPolicy. The default policy forwards each event to the DefaultTreeModel that getModel
 * finds through the node's parent. Code that changes children outside these overrides must clear
 * the caches, or getChildCount and getChildrenAsArray return stale results.
 */
package com.almworks.tracklink.toolwindow.tree;

import com.almworks.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

public class FilteringTreeNode extends DefaultMutableTreeNode {
    private static final FilteringTreeNode[] EMPTY = new FilteringTreeNode[0];
    public static final DefaultTreeModel SAFE_MODEL = new DefaultTreeModel(new DefaultMutableTreeNode());

    protected static final TreeEventPolicy DEFAULT_POLICY;

    private FilteringTreeNode[] myChildrenCache = null;

    /**
     * The value -1 marks the count as stale; any value of zero or more is reused until clearCache
     * runs.
     */
    private int myChildCountCache = -1;

    public FilteringTreeNode(Object userObject) {
        super(userObject);
    }

    /**
     * The library version calls the parent's remove(MutableTreeNode), so the parent's caches are
     * cleared through that override.
     */
    public void removeFromParent() {
        super.removeFromParent();
    }    

    /**
     * Any call to change whether this node allows children fails.
     */
    public void setAllowsChildren(boolean allowsChildren) {
        throw new UnsupportedOperationException();
    }

    public void sortChildren(Comparator<FilteringTreeNode> comparator) {
        sortChildren(comparator, DEFAULT_POLICY);
    }

    public void sortChildren(Comparator<FilteringTreeNode> comparator, TreeEventPolicy policy) {
        // A node with no child list or an empty one is left unchanged and fires no event.
        if (children != null && children.size() > 0) {
            Collections.sort(children, comparator);
            // Collections.sort changes the list without going through the overrides, so the caches
            // must be dropped here by hand.
            clearCache();
            policy.nodeStructureChanged(this);
        }
    }

    static {
        DEFAULT_POLICY = new DefaultTreeEventPolicy();
    }

    private void clearCache() {
        myChildrenCache = null;
        myChildCountCache = -1;
    }

    public final int getChildCount() {
        if (myChildCountCache < 0) {
            myChildCountCache = super.getChildCount();
        }
        return myChildCountCache;
    }

    public final FilteringTreeNode[] getChildrenAsArray() {
        if (myChildrenCache == null) {
            List<FilteringTreeNode> allChildren = children;
            if (allChildren == null) {
                myChildrenCache = EMPTY;
            } else {
                int count = allChildren.size();
                if (count == 0) {
                    myChildrenCache = EMPTY;
                } else {
                    // The same array instance is returned on each later call until a change clears
                    // it.
                    myChildrenCache = allChildren.toArray(new FilteringTreeNode[count]);
                }
            }
        }
        return myChildrenCache;
    }    

    protected  @NotNull DefaultTreeModel getModel() {
        TreeNode parent = getParent();
        // Only a parent of the DashboardTreeNode type can supply a model. Otherwise the assertion
        // fails when assertions are enabled; without them a warning is logged and a fallback model
        // is returned, so callers never get null.
        if (parent != null && parent instanceof DashboardTreeNode) {
            return ((DashboardTreeNode)parent).getModel();
        }
        assert false : this + " " + parent;
        Log.warn("no model for " + this + " (" + parent +")");
        return DashboardTreeNode.SAFE_MODEL;
    }

    public void insert(MutableTreeNode mutableTreeNode, int i) {
        clearCache();
        super.insert(mutableTreeNode, i);
    }

    public void remove(int i) {
        clearCache();
        super.remove(i);
    }

    public void remove(MutableTreeNode mutableTreeNode) {
        clearCache();
        super.remove(mutableTreeNode);    
    }

    public void removeAllChildren() {
        clearCache();
        super.removeAllChildren();
    }

    public void add(MutableTreeNode mutableTreeNode) {
        clearCache();
        super.add(mutableTreeNode);
    }

    private static class DefaultTreeEventPolicy extends TreeEventPolicy {
        public void nodesChanged(TreeNode parent, int[] changedChildren) {
            getModel(parent).nodesChanged(parent, changedChildren);
        }

        public void nodeStructureChanged(TreeNode parent) {
            getModel(parent).nodeStructureChanged(parent);
        }

        public void nodesWereRemoved(TreeNode parent, int[] removedIndexes, Object[] removedChildren) {
            getModel(parent).nodesWereRemoved(parent, removedIndexes, removedChildren);
        }

        public void nodesWereInserted(TreeNode parent, int[] insertedIndices) {
            getModel(parent).nodesWereInserted(parent, insertedIndices);
        }

        /**
         * Casts the node to FilteringTreeNode, so these events work only for parents of this
         * class.
         */
        private DefaultTreeModel getModel(TreeNode node) {
            return ((FilteringTreeNode)node).getModel();
        }
    }
}
