/*
 * Renders dashboard table cells on top of the default renderer's output. It makes a row bold when
 * its node is an artifact whose URL the file mapper reports as active, and it shows the node's
 * icon only in the first column.
 */
package com.almworks.tracklink.toolwindow;

import com.almworks.tracklink.filemonitoring.FileMapper;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.almworks.tracklink.toolwindow.tree.DashboardTreeNode;
import com.intellij.util.ui.ListTableModel;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DashboardTableCellRenderer extends DefaultTableCellRenderer {
	private final FileMapper myFileMapper;

	public DashboardTableCellRenderer(FileMapper fileMapper) {
		myFileMapper = fileMapper;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, column);
		// The same renderer component is reused for every cell, so the font must go back to plain
		// here, or one bold row would leave later cells bold.
		setFont(getFont().deriveFont(Font.PLAIN));

		// The row index is used directly as an index into the model's item list, so the model must
		// be a ListTableModel.
		ListTableModel ltm = (ListTableModel)table.getModel();
		Object obj = ltm.getItems().get(row);
		if (obj instanceof DashboardTreeNode) {
			DashboardTreeNode dtn = (DashboardTreeNode)obj;
			boolean isActive = false;
			if (dtn instanceof ArtifactInfoNode) {
				isActive = myFileMapper.isURLActive(((ArtifactInfoNode)dtn).getUserObject().getUrl());
			}
			if (isActive) {
				setFont(getFont().deriveFont(Font.BOLD));
			}
			if (column == 0) {
				setIcon(dtn.getIcon());
			} else {
				// This clears any icon that a column-0 cell left on the shared component.
				setIcon(null);
			}
		}
		return this;
	}
}
