/*
 * Defines wizard step 1, which shows fixed HTML text from the string bundle in a scroll pane and
 * stores nothing.
 */
package com.almworks.tracklink.wizards;

import com.almworks.tracklink.util.HTMLViewer;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.ui.GuiUtils;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

class FirstStep extends CustomStep {

    public FirstStep(StepManager stepManager) {
        super(stepManager);
    }

    protected int getStepNumber() {
        return 1;
    }

    protected void initContentPanel(JPanel contentPanel) {
        contentPanel.setLayout(GuiUtils.createBorderLayout());
        // content HTML
        JScrollPane pane = new JScrollPane(new HTMLViewer(
                StringBundle.get("step1.content.html"), true));
        contentPanel.add(pane, BorderLayout.CENTER);

    }

    /**
     * No input on this step, so there is nothing to check or put into the StepManager.
     */
    public void doCommit(boolean finish) throws CommitStepException {
    }

}
