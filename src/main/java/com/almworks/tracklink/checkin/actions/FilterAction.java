package com.almworks.tracklink.checkin.actions;

import com.almworks.tracklink.util.BooleanWrapper;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

/**
 * Switches the check-in table between the issues of the committed files (selected) and all issues.
 * Disabled where no "BooleanWrapper" is served.
 */
public class FilterAction extends ToggleAction {

	public void update(AnActionEvent e) {
		super.update(e);
		e.getPresentation().setEnabled(getWrapper(e) != null);
	}

	public boolean isSelected(AnActionEvent e) {
		BooleanWrapper wrapper = getWrapper(e);
		return wrapper != null && wrapper.getValue();
	}

	public void setSelected(AnActionEvent e, boolean state) {
		BooleanWrapper wrapper = getWrapper(e);
		if (wrapper != null) {
			wrapper.setValue(state);
		}
	}

	private BooleanWrapper getWrapper(AnActionEvent e) {
		return (BooleanWrapper) e.getDataContext().getData("BooleanWrapper");
	}
}
