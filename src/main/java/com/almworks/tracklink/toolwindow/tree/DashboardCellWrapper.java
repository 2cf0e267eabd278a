/*
 * Styles cells of the dual-view table. Every cell is first set to a plain font, and artifact rows
 * whose URL the file mapper reports as active are switched to bold.
 */
package com.almworks.tracklink.toolwindow.tree;

import com.almworks.tracklink.filemonitoring.FileMapper;
import com.intellij.ui.dualView.CellWrapper;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

public class DashboardCellWrapper implements CellWrapper {
  private FileMapper myFileMapper;

  public DashboardCellWrapper(FileMapper fileMapper) {
    myFileMapper = fileMapper;
  }

  public void wrap(Component component, JTable table, Object value, boolean selected, boolean hasFocus, int row, int column, Object treeNode) {
    component.setFont(component.getFont().deriveFont(Font.PLAIN));
    if (treeNode instanceof ArtifactInfoNode) {
      boolean isActiveURL = myFileMapper.isURLActive(((ArtifactInfoNode) treeNode).getUserObject().getUrl());
      if (isActiveURL) {
        component.setFont(component.getFont().deriveFont(Font.BOLD));
      }
    }
  }
}
