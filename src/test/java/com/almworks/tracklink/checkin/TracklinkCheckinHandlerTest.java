/*
 * Sets up a tracker with issue 12 in a default collection and changes A.java after the first
 * commit. The change is associated with issue 12 through the dashboard's file mapper. The commit
 * dialog is answered by waiting until its message area mentions BUG-12 and clicking its default
 * button. The git message must then be the typed text plus a line with the issue key and summary,
 * and the mapper must hold no associations.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracklink.filemonitoring.FileMapper;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.intellij.openapi.ui.DialogWrapper;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.swing.JTextArea;

import org.junit.Test;

import standin.idea.dialogs.HostDialogPeer;
import standin.idea.vcs.Git;
import standin.idea.vcs.GitTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.idea.dialogs.DialogJobCase.all;

/** Committing a file worked on for an issue links the commit to it, and the association is forgotten. */
public class TracklinkCheckinHandlerTest extends GitTestCase {
  @Test
  public void commitMessageNamesTheIssueWorkedOn() throws Exception {
    init();
    tracker("artifact.a.url=" + URL + "12\nartifact.a.summary=Crash on save\n"
      + "collection.c.name=Mine\ncollection.c.artifacts=a\ncollection.c.default=true\n");
    write("A.java", "a\n");
    commit(10, "start");
    open();
    waitForIssues(URL + "12");
    write("A.java", "a2\n");
    final FileMapper mapper = myProject.getComponent(Dashboard.class).getFileMapper();
    onEdt(new Step() {
      public void run() {
        mapper.activateURLs(Collections.singleton(URL + "12"));
        mapper.fileChanged(file("A.java"));
      }
    });
    // The answer is registered before commitLinked, since the dialog it handles opens during that
    // call.
    HostDialogPeer.answer(new HostDialogPeer.Answer() {
      public void shown(final DialogWrapper dialog) throws Exception {
        waitFor("the message with the issue", new Callable<Boolean>() {
          public Boolean call() {
            return all(dialog.getContentPane(), JTextArea.class).get(0).getText().contains("BUG-12");
          }
        });
        dialog.clickDefaultButton();
      }
    });
    commitLinked("Save fix");
    assertEquals("Save fix\nBUG-12 - Crash on save", new Git(myFolder).text("log", "-1", "--format=%B").trim());
    assertTrue(mapper.hasNoAssociations());
  }
}
