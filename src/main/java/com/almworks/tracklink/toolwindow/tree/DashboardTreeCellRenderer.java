/*
 * Renders dashboard tree rows. After the default rendering, it resets the font to plain and bolds
 * artifact nodes whose URL the file mapper reports as active. Text and icon come from the node's
 * getText and getIcon, and the border is cleared.
 */
package com.almworks.tracklink.toolwindow.tree;

import com.almworks.tracklink.filemonitoring.FileMapper;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DashboardTreeCellRenderer extends DefaultTreeCellRenderer {
  private final FileMapper myFileMapper;

  public DashboardTreeCellRenderer(FileMapper fileMapper) {
    myFileMapper = fileMapper;
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    // The same component instance is returned for every row, so the font must be reset or a bold
    // row would carry over to the next.
    setFont(getFont().deriveFont(Font.PLAIN));
    if (value instanceof DashboardTreeNode) {
      DashboardTreeNode treeNode = (DashboardTreeNode) value;
      boolean isActiveURL = false;
      if (treeNode instanceof ArtifactInfoNode) {
        isActiveURL = myFileMapper.isURLActive(((ArtifactInfoNode)treeNode).getUserObject().getUrl());
      }
      if (isActiveURL) {
        setFont(getFont().deriveFont(Font.BOLD));
      }
      setText(treeNode.getText());
      setIcon(treeNode.getIcon());
    }
    setBorder(null);
    return this;
  }
}
