/*
 * Calls doMarkup(false, true) on the SelectionMarkupProvider from the data context, making it the
 * counterpart of SetSelectionAction, which passes true as the first flag.
 */
package com.almworks.tracklink.checkin.actions;

import com.almworks.tracklink.util.SelectionMarkupProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class ClearSelectionAction extends AnAction {

	public void update(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"SelectionMarkupProvider");
		// Enabled only with a provider whose isEmpty(true) is false; when a provider is present,
		// the second setEnabled overrides the first.
		e.getPresentation().setEnabled(markupProvider != null);
		if (markupProvider != null) {
			e.getPresentation().setEnabled(!markupProvider.isEmpty(true));
		}
	}

	public void actionPerformed(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"SelectionMarkupProvider");
		if (markupProvider != null) {
			markupProvider.doMarkup(false, true);
		}
	}
}
