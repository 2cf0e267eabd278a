/*
 * Base class for dashboard nodes, typed by their user object. It provides a recursive detach and a
 * detach on removal from the parent. changeSubtree applies a function bottom-up and reports the
 * changed children to the model, parent by parent. Subclasses supply detach, the label and the
 * icon.
 */
package com.almworks.tracklink.toolwindow.tree;

import com.intellij.ui.dualView.DualTreeElement;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

public abstract class DashboardTreeNode<T> extends FilteringTreeNode implements DualTreeElement {
  protected DashboardTreeNode(@NotNull T userObject) {
    super(userObject);
  }

  public boolean shouldBeInTheFlatView() {
    return true;
  }

  /**
   * Pre-order: this node detaches before its children; children that are not DashboardTreeNode are
   * skipped.
   */
  protected final void doDetach() {
    detach();
    for (FilteringTreeNode filteringTreeNode : getChildrenAsArray()) {
      if (filteringTreeNode instanceof DashboardTreeNode)
        ((DashboardTreeNode) filteringTreeNode).doDetach();
    }
  }

  protected abstract void detach();

  public final T getUserObject() {
    return (T) super.getUserObject();
  }

  /**
   * Detaches only this node, not its descendants.
   */
  public final void removeFromParent() {
    detach();
    super.removeFromParent();
  }

  public abstract String getText();

  public abstract Icon getIcon();

  public String toString() {
    return getClass().toString() + "{" + getText() + "}";
  }

  /**
   * Descends into a child's subtree before applying the function to that child, so deeper changes
   * are reported first. A null or false result counts as unchanged, and the node this is called on
   * is never passed to the function. Example: true for children 0 and 2 gives nodesChanged(this,
   * [0, 2]).
   */
  public final void changeSubtree(Function<DashboardTreeNode, Boolean> changeFunction) {
    List<Integer> changed = null;
    for (int i = 0, count = getChildCount(); i < count; i++) {
      TreeNode child = getChildAt(i);
      if (child instanceof DashboardTreeNode) {
        DashboardTreeNode childNode = (DashboardTreeNode) child;
        if (child.getChildCount() > 0)
          childNode.changeSubtree(changeFunction);
        Boolean b = changeFunction.fun(childNode);
        if (b != null && b) {
          if (changed == null)
            changed = new ArrayList<Integer>();
          changed.add(i);
        }
      }
    }
    if (changed != null) {
      int[] array = new int[changed.size()];
      for (int i = 0; i < array.length; i++)
        array[i] = changed.get(i);
      getModel().nodesChanged(this, array);
    }
  }

  public DashboardTreeNode getRoot() {
    // Assumes the tree's root is itself a DashboardTreeNode.
    return (DashboardTreeNode) super.getRoot();
  }
}
