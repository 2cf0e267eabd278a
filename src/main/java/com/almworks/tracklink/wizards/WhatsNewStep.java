/*
 * Wizard step numbered 5 that shows the localized what's-new HTML in a scrolling viewer and does
 * nothing on commit. WizardStarter adds it as the only step of its what's-new dialog.
 */
package com.almworks.tracklink.wizards;

import com.almworks.tracklink.util.HTMLViewer;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.ui.GuiUtils;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

class WhatsNewStep extends CustomStep {
  public WhatsNewStep(StepManager stepManager) {
    super(stepManager);
  }

  protected int getStepNumber() {
    return 5;
  }

  protected void initContentPanel(JPanel contentPane) {
    contentPane.setLayout(GuiUtils.createBorderLayout());
    // The second argument is passed to HTMLViewer as true, which ThirdStep gets through
    // setAutoStyleEnabled.
    JScrollPane pane = new JScrollPane(new HTMLViewer(StringBundle.get("whatsnew.content.html"), true));
    contentPane.add(pane, BorderLayout.CENTER);
  }

  protected void doCommit(boolean finish) throws CommitStepException {
  }
}
