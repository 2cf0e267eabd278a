/*
 * Third wizard step: a checkbox sits above a scrolling HTML pane. After init, the step reads the
 * "Bugzilla" entry from the StepManager that all wizard steps share. That entry decides whether
 * the box is checked and enabled and which HTML page is shown. Whether "deskzilla" is installed
 * picks the checkbox label. Committing the step does nothing.
 */
package com.almworks.tracklink.wizards;

import com.almworks.tracklink.settings.TrackerInstallHelper;
import com.almworks.tracklink.util.HTMLViewer;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.ui.GuiUtils;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ThirdStep extends CustomStep {
  private JCheckBox myCheckBox = new JCheckBox("", true);
  private HTMLViewer myHtmlViewer = new HTMLViewer();

  public ThirdStep(StepManager stepManager) {
    super(stepManager);
  }

  protected int getStepNumber() {
    return 3;
  }

  protected void initContentPanel(JPanel contentPane) {
    contentPane.setLayout(GuiUtils.createBorderLayout());
    myHtmlViewer.setAutoStyleEnabled(true);
    contentPane.add(myCheckBox, BorderLayout.NORTH);
    contentPane.add(new JScrollPane(myHtmlViewer), BorderLayout.CENTER);
  }

  public void doCommit(boolean finish) throws CommitStepException {
  }

  protected void doAfterInit() {
    // A non-null entry means a Bugzilla URL is present. Otherwise the box ends up unchecked and
    // disabled, and the no-Bugzilla page is shown.
    boolean integrate = myStepManager.get("Bugzilla") != null;
    boolean deskzillaPresent = TrackerInstallHelper.isInstalled("deskzilla");
    myCheckBox.setSelected(integrate);
    myCheckBox.setEnabled(integrate);
    myCheckBox.setText(StringBundle.get(deskzillaPresent?"step3.content.intergationcheckbox":"step3.content.integrationcheckbox.nodeskzilla"));
    // Clears any earlier mnemonic so that setMnemonicIfNeed works from the label text just set.
    myCheckBox.setMnemonic(0);
    Utils.setMnemonicIfNeed(myCheckBox);
    myHtmlViewer.setText(StringBundle.get(integrate?"step3.content.html":"step3.content.nobugzilla.html"));
  }
}
