/*
 * Calls doMarkup(true, false) on the SelectionMarkupProvider from the data context, the
 * counterpart of ClearAllAction, which passes false as the first flag.
 */
package com.almworks.tracklink.checkin.actions;

import com.almworks.tracklink.util.SelectionMarkupProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class SetAllAction extends AnAction {

	public void update(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"SelectionMarkupProvider");
		// Enablement mirrors ClearAllAction: no provider disables it, otherwise isEmpty(false)
		// decides.
		e.getPresentation().setEnabled(markupProvider != null);
		if (markupProvider != null) {
			e.getPresentation().setEnabled(!markupProvider.isEmpty(false));
		}
	}

	public void actionPerformed(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"SelectionMarkupProvider");
		if (markupProvider != null) {
			markupProvider.doMarkup(true, false);
		}
	}
}
