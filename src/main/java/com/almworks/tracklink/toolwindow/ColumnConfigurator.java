/*
 * Supplies the set of column definitions that a dashboard view should display.
 */
package com.almworks.tracklink.toolwindow;

import com.intellij.openapi.vcs.fileView.DualViewColumnInfo;

public interface ColumnConfigurator {
	DualViewColumnInfo[] getColumnInfos();
}
