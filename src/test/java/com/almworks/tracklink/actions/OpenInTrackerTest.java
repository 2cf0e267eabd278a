package com.almworks.tracklink.actions;

import com.almworks.tracker.alpha.AlphaConnector;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.DialogWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import standin.idea.dialogs.HostDialogPeer;
import standin.idea.editor.EditorJobCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An issue referenced in the editor is opened in the tracker, which is started first once the user agrees;
 * without that, the request is dropped.
 */
public class OpenInTrackerTest extends EditorJobCase {
  @Test
  public void theTrackerIsStartedAfterConfirmationAndShowsTheIssue() throws Exception {
    final List<String> log = new ArrayList<String>();
    // the tracker stand-in logs the issues it opens (at INFO, below the plug-in's own WARNING level)
    Logger tracker = Logger.getLogger(AlphaConnector.class.getName());
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        log.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    };
    tracker.addHandler(handler);
    try {
      open("tracker.running=false\n");
      final Editor editor = openEditor("Main.java", "// fixes BUG-12\n");
      onEdt(new Step() {
        public void run() {
          editor.getCaretModel().moveToOffset(11);
        }
      });
      final List<String> asked = new ArrayList<String>();
      HostDialogPeer.answer(new HostDialogPeer.Answer() {
        public void shown(DialogWrapper dialog) {
          asked.add(dialog.getTitle());
        }
      }, new HostDialogPeer.Answer() {
        public void shown(DialogWrapper dialog) {
          asked.add(dialog.getTitle());
          dialog.clickDefaultButton();
        }
      });
      // No: the tracker is not started and the request is dropped; then Yes
      assertTrue(performAction("TrackLink.OpenArtifacts", editor.getContentComponent()));
      flush();
      assertTrue(performAction("TrackLink.OpenArtifacts", editor.getContentComponent()));
      String title = StringBundle.get("popup.start_deskzilla_title");
      assertEquals(Arrays.asList(title, title), asked);
      final String opened = "Opened in the tracker: " + URL + "12";
      waitFor("the issue opened in the tracker", new Callable<Boolean>() {
        public Boolean call() {
          return log.contains(opened);
        }
      });
      assertEquals("opened once, after Yes", 1, Collections.frequency(log, opened));
    } finally {
      tracker.removeHandler(handler);
    }
  }
}
