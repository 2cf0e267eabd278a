/*
 * Opens a project and drives the plug-in's settings dialogs through queued answers.
 * HostDialogPeer.answer takes one Answer per dialog, in the order the dialogs appear, and each
 * Answer acts on its dialog once it is shown. Tests reach the page through the dashboard action or
 * through HostSettings, and check the plug-in's model afterwards. Message and input dialogs answer
 * through the Messages test hooks, which forgetTestMessages puts back after every test.
 */
package com.almworks.tracklink.settings;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.FixedSizeButton;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialog;
import com.intellij.openapi.ui.TestInputDialog;
import com.intellij.ui.components.labels.LinkLabel;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdom.Element;
import org.junit.After;
import org.junit.Test;

import standin.idea.dialogs.DialogJobCase;
import standin.idea.dialogs.HostDialogPeer;
import standin.idea.dialogs.HostFileChooser;
import standin.idea.dialogs.HostSettings;
import standin.idea.ui.MainFrame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The plug-in's settings page, in File | Settings... and behind the dashboard's Settings... button. */
public class SettingsPageTest extends DialogJobCase {
  /**
   * Set by openProject; each test calls that first, because types() and the checks read the model
   * from this field.
   */
  private TrackLinkPlugin myPlugin;

  private void openProject() throws Exception {
    open("");
    myPlugin = myProject.getComponent(TrackLinkPlugin.class);
  }

  /** The dashboard's Settings... button, answering the settings dialog with the steps given. */
  private void editSettings(HostDialogPeer.Answer... steps) throws Exception {
    // The answers are queued before the action runs, because the action is what shows the dialog.
    HostDialogPeer.answer(steps);
    performAction("TrackLink.ShowSettingsDialog", MainFrame.get().getFrame().getContentPane());
  }

  private static HostDialogPeer.Answer click(final String bundleKey) {
    return new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        // The button is found by its bundle label, not by its position in the dialog.
        find(dialog.getContentPane(), JButton.class, StringBundle.get(bundleKey)).doClick();
      }
    };
  }

  private static final HostDialogPeer.Answer OK = new HostDialogPeer.Answer() {
    public void shown(DialogWrapper dialog) {
      // The dialog's default button serves as OK.
      dialog.clickDefaultButton();
    }
  };

  /** A new link type has no pattern yet: its dialog's OK starts disabled. */
  private static final HostDialogPeer.Answer OK_DISABLED = new HostDialogPeer.Answer() {
    public void shown(DialogWrapper dialog) {
      assertFalse(dialog.isOKActionEnabled());
    }
  };

  @After
  public void forgetTestMessages() throws Exception {
    // Both hooks are static, so they are put back after every test, passed or failed, and no
    // answer carries over to the next test.
    Messages.setTestDialog(TestDialog.DEFAULT);
    setTestInput(TestInputDialog.DEFAULT);
  }

  /** Messages.showInputDialog answers through this in unit-test mode; OpenAPI 6 has no setter for it. */
  private static void setTestInput(TestInputDialog input) throws Exception {
    // The field is private, so it is written by reflection; the null target is allowed because the
    // field is static.
    Field field = Messages.class.getDeclaredField("ourTestInputImplementation");
    field.setAccessible(true);
    field.set(null, input);
  }

  private List<String> types() {
    List<String> types = new ArrayList<String>();
    // Each type becomes "pattern -> replacement", so the whole list can be compared as one string.
    for (CodeLinkType type : myPlugin.getModel().getReferenceTypes())
      types.add(type.getPatternString() + " -> " + type.getReplacePattern());
    return types;
  }

  @Test
  public void settingsDialogAppliesThePageOnOkAndDropsItOnCancel() throws Exception {
    openProject();
    HostDialogPeer.answer(new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        // left open: cancelled
        find(page(dialog), JRadioButton.class, StringBundle.get("settings.integrate.none")).doClick();
        find(page(dialog), JRadioButton.class, StringBundle.get("settings.workspace.autodetection")).doClick();
        // The model is stored while the dialog is still open, and integrate is still "1": clicks
        // on the page do not reach the model before OK.
        Element saved = new Element("saved");
        myPlugin.getModel().storeWorkspaceLevelSettings(saved);
        assertEquals("1", saved.getAttributeValue("integrate"));
      }
    }, new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        // The second showing sees the old choices again, so the clicks of the cancelled first
        // showing were dropped.
        assertTrue(find(page(dialog), JRadioButton.class, StringBundle.get("settings.integrate.deskzilla")).isSelected());
        assertTrue(find(page(dialog), JRadioButton.class, StringBundle.get("settings.workspace.manually")).isSelected());
        find(page(dialog), JRadioButton.class, StringBundle.get("settings.workspace.autodetection")).doClick();
        dialog.clickDefaultButton();
      }
    });
    onEdt(new Step() {
      public void run() {
        // The model is checked between the two showings, after the first dialog has closed without
        // OK.
        HostSettings.showSettings(myProject);
        assertEquals(IssueLinkModel.INTEGRATE_WITH_DESKZILLA, myPlugin.getModel().getIntegrateWith());
        HostSettings.showSettings(myProject);
      }
    });
    // After OK with auto-detection, no workspace folder is kept and nothing is left unapplied.
    assertNull(myPlugin.getModel().getDeskzillaWorkspaceSelector());
    assertFalse(myPlugin.isModified());
  }

  /** The plug-in's tab of File | Settings..., selected. */
  private static Component page(DialogWrapper dialog) {
    // The plug-in's tab is looked up by its bundle title in the first tabbed pane and selected
    // before its page is returned.
    JTabbedPane tabs = all(dialog.getContentPane(), JTabbedPane.class).get(0);
    tabs.setSelectedIndex(tabs.indexOfTab(StringBundle.get("plugin.name")));
    return tabs.getSelectedComponent();
  }

  @Test
  public void linkTypesAreAddedAndEditedWithThePatternWizards() throws Exception {
    openProject();
    // The wizards ask for a server address through input dialogs. A prompt containing the checked
    // word gets a full URL with a trailing slash, and any other prompt gets a bare host name.
    setTestInput(new TestInputDialog() {
      public String show(String message) {
        return message.contains("JIRA") ? "http://jira.example.com/" : "bugzilla.example.com";
      }
    });
    HostDialogPeer.Answer selectSecondRow = new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        // Row 1 is the type that the first Add has just appended after the project's existing one.
        all(dialog.getContentPane(), JTable.class).get(0).setRowSelectionInterval(1, 1);
      }
    };
    // Dialog order: the first Add opens the link-type dialog answered by the second steps (OK
    // starts disabled, the first wizard fills it in, then OK). Edit on row 1 opens the third,
    // whose wizard replaces that new type. The second Add opens the fourth. The list therefore
    // ends with the existing type, the edited type and the last type added, and the first wizard's
    // type is gone.
    editSettings(steps(click("settings.action.add"), selectSecondRow, click("settings.action.edit"),
      click("settings.action.add"), OK),
      steps(OK_DISABLED, click("wizard.bugzilla.name"), OK), steps(click("wizard.jira.name"), OK), steps(click("wizard.sun.name"), OK));
    assertEquals("[BUG-(\\d+) -> http://bugs.example.org/show_bug.cgi?id=$1, "
      + "\\b([A-Z][A-Z0-9_]+-\\d+)\\b -> http://jira.example.com/browse/$1, "
      + "sun\\s*bug\\s*#?(\\d{7})\\b -> http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=$1]", types().toString());
  }

  @Test
  public void aLinkTypeIsRemovedAfterConfirmation() throws Exception {
    openProject();
    // OK answers the confirmation, so the removal goes ahead.
    Messages.setTestDialog(TestDialog.OK);
    editSettings(new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        // Row 0 is the project's only link type, so the list ends empty.
        all(dialog.getContentPane(), JTable.class).get(0).setRowSelectionInterval(0, 0);
        find(dialog.getContentPane(), JButton.class, StringBundle.get("settings.action.remove")).doClick();
        dialog.clickDefaultButton();
      }
    });
    assertEquals("[]", types().toString());
  }

  @Test
  public void theWorkspaceFolderIsChosenInAFolderChooser() throws Exception {
    openProject();
    final File chosen = myTemp.newFolder("other workspace");
    editSettings(new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        find(dialog.getContentPane(), JRadioButton.class, StringBundle.get("settings.workspace.manually")).doClick();
        // The chooser this opens is the second dialog shown, so the second Answer handles it.
        all(dialog.getContentPane(), FixedSizeButton.class).get(0).doClick();
        dialog.clickDefaultButton();
      }
    }, new HostDialogPeer.Answer() {
      public void shown(DialogWrapper chooser) {
        JFileChooser files = ((HostFileChooser.ChooserDialog)chooser).getChooser();
        files.setSelectedFile(chosen);
        files.approveSelection();
      }
    });
    // The model keeps the chosen folder's canonical path, which is why that path is compared.
    assertEquals(chosen.getCanonicalPath(), myPlugin.getModel().getDeskzillaWorkspaceSelector());
    assertFalse(myPlugin.isModified());
  }

  @Test
  public void theWebLinkOpensThePluginsPageInTheBrowser() throws Exception {
    final File log = browserLog();
    openProject();
    editSettings(new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        // The page's first link label is its web link.
        all(dialog.getContentPane(), LinkLabel.class).get(0).doClick();
      }
    });
    waitFor("the page's address in the browser's log", new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // The log may not exist yet, so each poll checks for the file and then compares its
        // trimmed UTF-8 text with the bundle's link address.
        return log.isFile() && new String(Files.readAllBytes(log.toPath()), "UTF-8").trim().equals(StringBundle.get("settings.weblink"));
      }
    });
  }

  /** One answer made of several steps on the same dialog. */
  private static HostDialogPeer.Answer steps(final HostDialogPeer.Answer... steps) {
    // The steps run in order on the same dialog, and the first one that throws stops the rest.
    return new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) throws Exception {
        for (HostDialogPeer.Answer step : steps)
          step.shown(dialog);
      }
    };
  }
}
