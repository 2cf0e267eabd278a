/*
 * Writes the plug-in's state with a given last version into the state folder, registers an answer
 * that records each dialog's title and drives the wizard, then opens the project. With no earlier
 * version, the first-run wizard appears. The test picks a tracker, goes back, switches to JIRA and
 * finishes, and exactly one link type with a JIRA-style address must result. With version 0.9 and
 * a project that already has a link type, the what's-new dialog appears and is closed with its
 * finish button.
 */
package com.almworks.tracklink.wizards;

import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.ui.DialogWrapper;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

import standin.idea.dialogs.DialogJobCase;
import standin.idea.dialogs.HostDialogPeer;

import static org.junit.Assert.assertEquals;

/** The first-run wizard when the plug-in was never set up, the what's-new one for a new version. */
public class WizardsTest extends DialogJobCase {
  /**
   * Title of the last dialog answered; an array so the anonymous answer can write it.
   */
  private final String[] myTitle = new String[1];

  /** Opens the project after a run of the given plug-in version ("" for none); the wizard's answer is given. */
  private void openAfterVersion(String lastVersion, final HostDialogPeer.Answer wizard) throws Exception {
    // Written before open() starts the application on the state folder.
    write(new File(myConfig, "TrackLinkPlugin.xml"), "<component name=\"TrackLinkPlugin\" lastversion=\"" + lastVersion + "\"/>");
    HostDialogPeer.answer(new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) throws Exception {
        myTitle[0] = dialog.getTitle();
        wizard.shown(dialog);
      }
    });
    open();
  }

  /** The tracker chosen last counts: Bugzilla, Next, Back, then JIRA. */
  @Test
  public void theFirstRunWizardAddsALinkTypeForTheTracker() throws Exception {
    openAfterVersion("", new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        CustomWizard wizard = (CustomWizard)dialog;
        wizard.getNextButton().doClick();
        // Fills the address on the page now shown; it is dropped once the test goes back.
        setAddress(dialog, "bugzilla.example.com");
        wizard.getNextButton().doClick();
        // The Back button is found by its literal text.
        find(dialog.getContentPane(), JButton.class, "< Back").doClick();
        find(dialog.getContentPane(), JRadioButton.class, StringBundle.get("step2.content.jira")).doClick();
        setAddress(dialog, "http://bugs.example.org/");
        wizard.getFinishButton().doClick();
      }
    });
    assertEquals(StringBundle.get("wizard.title"), myTitle[0]);
    List<CodeLinkType> types = myProject.getComponent(TrackLinkPlugin.class).getModel().getReferenceTypes();
    assertEquals(1, types.size());
    // The JIRA address typed last becomes the only type, with browse/$1 appended; the Bugzilla
    // address left no type.
    assertEquals("http://bugs.example.org/browse/$1", types.get(0).getReplacePattern());
  }

  private static void setAddress(DialogWrapper dialog, String address) {
    for (JTextField field : all(dialog.getContentPane(), JTextField.class))
      if (field.isShowing() && field.isEditable())
        field.setText(address);
  }

  @Test
  public void whatsNewIsShownForANewVersion() throws Exception {
    writeProjectWithLinkType();
    openAfterVersion("0.9", new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        JButton close = ((CustomWizard)dialog).getFinishButton();
        // find throws when no label matches, so the closing hint must name the finish button's own
        // text.
        find(dialog.getContentPane(), JLabel.class, "Press " + close.getText() + " to close.");
        close.doClick();
      }
    });
    assertEquals(StringBundle.get("whatsnew.title"), myTitle[0]);
  }
}
