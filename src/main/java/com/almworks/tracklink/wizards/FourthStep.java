/*
 * Defines wizard step 4, which shows an HTML summary whose text depends on the tracker URL stored
 * earlier in the StepManager.
 */
package com.almworks.tracklink.wizards;

import com.almworks.tracklink.util.HTMLViewer;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.ui.GuiUtils;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

class FourthStep extends CustomStep {
    private HTMLViewer myHTMLViewer;

    public FourthStep(StepManager manager) {
        super(manager);
        // Created once here so initContentPanel and doAfterInit work on the same viewer instance.
        myHTMLViewer = new HTMLViewer();
    }

    protected int getStepNumber() {
        return 4;
    }

    protected void initContentPanel(JPanel contentPanel) {
        myHTMLViewer.setAutoStyleEnabled(true);
        contentPanel.setLayout(GuiUtils.createBorderLayout());
        contentPanel.add(new JScrollPane(myHTMLViewer), BorderLayout.CENTER);
    }

    /**
     * Checks the Bugzilla key before the Jira key; a non-null value under a key means that tracker
     * was chosen. If neither key is set, the other-tracker text is used and the sample argument
     * passed to it is null.
     */
    protected void doAfterInit() {
        String sample = null;
        if (myStepManager.get(StepManager.BUGZILLA_KEY) != null) {
            sample = StringBundle.get("step2.content.sample.bugzilla");
        } else if (myStepManager.get(StepManager.JIRA_KEY) != null) {
            sample = StringBundle.get("step2.content.sample.jira");
        }
        if (sample != null) {
            myHTMLViewer.setText(StringBundle.get("step4.content.html", sample));
        } else {
            myHTMLViewer.setText(StringBundle.get("step4.content.othertracker.html", sample));
        }
    }

    /**
     * This step only displays text, so committing stores nothing.
     */
    public void doCommit(boolean finish) throws CommitStepException {
    }
}
