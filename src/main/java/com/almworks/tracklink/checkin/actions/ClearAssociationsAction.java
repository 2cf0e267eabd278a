/*
 * Clears markup through a SelectionMarkupProvider looked up under the data key
 * WorkedOnCleanProvider, not the SelectionMarkupProvider key its sibling actions read, calling
 * doMarkup(false, true) as ClearSelectionAction does; it is enabled only when that provider exists
 * and isEmpty(true) is false.
 */
package com.almworks.tracklink.checkin.actions;

import com.almworks.tracklink.util.SelectionMarkupProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class ClearAssociationsAction extends AnAction {

	public void update(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"WorkedOnCleanProvider");
		e.getPresentation().setEnabled(markupProvider != null && !markupProvider.isEmpty(true));
	}

	public void actionPerformed(AnActionEvent e) {
		SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) e.getDataContext().getData(
			"WorkedOnCleanProvider");
		if (markupProvider != null) {
			markupProvider.doMarkup(false, true);
		}
	}


}
