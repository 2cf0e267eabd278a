/*
 * Clears markup through the SelectionMarkupProvider taken from the data context by calling
 * doMarkup(false, false); update enables it only when that provider exists and isEmpty(false)
 * returns false.
 */
package com.almworks.tracklink.checkin.actions;

import com.almworks.tracklink.util.SelectionMarkupProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class ClearAllAction extends AnAction {

	public void update(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"SelectionMarkupProvider");
		// The first setEnabled covers a missing provider; with a provider present, the second call
		// replaces it with the emptiness check.
		e.getPresentation().setEnabled(markupProvider != null);
		if (markupProvider != null) {
			e.getPresentation().setEnabled(!markupProvider.isEmpty(false));
		}
	}

	public void actionPerformed(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"SelectionMarkupProvider");
		if (markupProvider != null) {
			markupProvider.doMarkup(false, false);
		}
	}
}
