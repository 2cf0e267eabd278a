/*
 * Drives every button of the commit dialog's issue toolbar in one pass, with issues 12 and 7 in a
 * default collection and only 12 associated with the changed A.java. After each click it waits for
 * the message area to match the expected text, showing how checked issues become lines of the
 * message. The filter button narrows the table from two rows to the one tied to the committed
 * file, and Forget Associations empties A.java's mapping. Messages answer OK to any confirmation
 * raised along the way.
 */
package com.almworks.tracklink.checkin.actions;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracklink.filemonitoring.FileMapper;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialog;
import com.intellij.ui.table.TableView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.Test;

import standin.idea.dialogs.HostDialogPeer;
import standin.idea.vcs.GitTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.idea.dialogs.DialogJobCase.all;

/**
 * The toolbar of the commit's issue dialog: check or uncheck all issues or the selected ones, show only the
 * issues of the committed files, forget the associations of the selected ones.
 */
public class CheckinToolbarTest extends GitTestCase {
  /**
   * Set inside the dialog answer so the helper methods can reach the open dialog.
   */
  private DialogWrapper myDialog;

  @Test
  public void toolbarChecksFiltersAndForgets() throws Exception {
    init();
    tracker("artifact.a.url=" + URL + "12\nartifact.b.url=" + URL + "7\n"
      + "collection.c.name=Mine\ncollection.c.artifacts=a b\ncollection.c.default=true\n");
    write("A.java", "a\n");
    commit(10, "start");
    open();
    final Dashboard dashboard = myProject.getComponent(Dashboard.class);
    waitForIssues(URL + "12", URL + "7");
    // Waits until both collection issues are monitored, so the dialog's table starts with two
    // rows.
    waitFor("the collection", new Callable<Boolean>() {
      public Boolean call() {
        return dashboard.getAllMonitoringArtifactInfos().size() == 2;
      }
    });
    write("A.java", "a2\n");
    final FileMapper mapper = dashboard.getFileMapper();
    onEdt(new Step() {
      public void run() {
        mapper.activateURLs(Arrays.asList(URL + "12"));
        mapper.fileChanged(file("A.java"));
      }
    });
    Messages.setTestDialog(TestDialog.OK);
    HostDialogPeer.answer(new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) throws Exception {
        myDialog = dialog;
        message("Fix\nBUG-12");
        click("Check All");
        // Checked issues share one line after the text, here with 7 before 12.
        message("Fix\nBUG-7, BUG-12");
        click("Uncheck All");
        message("Fix");
        select(URL + "7");
        click("Check Selected");
        message("Fix\nBUG-7");
        click("Uncheck Selected");
        message("Fix");
        assertEquals(2, table().getItems().size());
        click("Only Issues of Committed Files");
        assertEquals(1, table().getItems().size());
        select(URL + "12");
        click("Forget Associations");
        assertTrue(mapper.getURLs(file("A.java")).isEmpty());
      }
    });
    commitLinked("Fix");
  }

  private void message(final String expected) throws Exception {
    waitFor("the message " + expected, new Callable<Boolean>() {
      public Boolean call() {
        return all(myDialog.getContentPane(), JTextArea.class).get(0).getText().equals(expected);
      }
    });
  }

  /**
   * Polls until an enabled button with this exact text exists; if several match, the last one
   * found in the tree is clicked.
   */
  private void click(final String text) throws Exception {
    final AbstractButton[] button = new AbstractButton[1];
    waitFor(text + " enabled", new Callable<Boolean>() {
      public Boolean call() {
        for (AbstractButton b : all(myDialog.getRootPane(), AbstractButton.class))
          if (text.equals(b.getText()) && b.isEnabled())
            button[0] = b;
        return button[0] != null;
      }
    });
    button[0].doClick();
  }

  private TableView table() {
    return all(myDialog.getContentPane(), TableView.class).get(0);
  }

  /**
   * Rows are matched by the URL of their ArtifactInfo; a URL with no row leaves the selection
   * unchanged.
   */
  private void select(String url) {
    List<?> items = table().getItems();
    for (int i = 0; i < items.size(); i++)
      if (((ArtifactInfo)items.get(i)).getUrl().equals(url))
        table().setRowSelectionInterval(i, i);
  }
}
