/*
 * Calls doMarkup(true, true) on the SelectionMarkupProvider from the data context, the counterpart
 * of ClearSelectionAction.
 */
package com.almworks.tracklink.checkin.actions;

import com.almworks.tracklink.util.SelectionMarkupProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class SetSelectionAction extends AnAction {

	public void update(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"SelectionMarkupProvider");
		// Disabled without a provider; otherwise enabled unless isEmpty(true) is true, the same
		// test ClearSelectionAction and ClearAssociationsAction apply.
		e.getPresentation().setEnabled(markupProvider != null);
		if (markupProvider != null) {
			e.getPresentation().setEnabled(!markupProvider.isEmpty(true));
		}
	}

	public void actionPerformed(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"SelectionMarkupProvider");
		if (markupProvider != null) {
			markupProvider.doMarkup(true, true);
		}
	}
}
