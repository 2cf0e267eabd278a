package standin.idea.vcs;

import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.usages.UsageView;
import com.intellij.usages.UsageViewManager;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;

import standin.idea.HostTestCase;
import standin.idea.dialogs.HostDialogPeer;
import standin.idea.ui.MainFrame;
import standin.idea.vfs.HostLocalFileSystem;

import static org.junit.Assert.assertTrue;
import static standin.idea.dialogs.DialogJobCase.all;

/** A project folder that is a git work tree, with commits made at given times, and link type BUG-n. */
public abstract class GitTestCase extends HostTestCase {
  /**
   * Writes the project file with the link type BUG-(\d+) -> URL$1 and the plug-in's last version (no first-run
   * wizard), and starts a git work tree.
   */
  protected void init() throws Exception {
    write(new File(myConfig, "TrackLinkPlugin.xml"), "<component lastversion=\"" + StringBundle.get("plugin.version") + "\"/>");
    writeProjectWithLinkType();
    write(".gitignore", "*.iws\n");
    git(null, "init", "-q");
  }

  /** A tracker workspace holding a tracker.properties with these lines, chosen in the project's settings. */
  protected void tracker(String properties) throws Exception {
    File workspace = myTemp.newFolder("workspace");
    write(new File(workspace, "tracker.properties"), "tracker.application=DESKZILLA\n" + properties);
    write(myFolder.getName() + ".iws", "<project version=\"4\"><component name=\"TrackLink.DashboardWindow\" "
      + "discoverWorkspace=\"false\" integrate=\"1\" workspace=\"" + workspace + "\"/></project>");
  }

  /**
   * Asks the issue cache for the issues at once (as the editor does for the references it shows: the cache hears
   * of the tracker's answers from its first use on) and waits until the tracker has answered for each.
   */
  protected void waitForIssues(final String... urls) throws Exception {
    final ArtifactInfoCache cache = myProject.getComponent(Dashboard.class).getArtifactInfoCache();
    final Callable<Boolean> known = new Callable<Boolean>() {
      public Boolean call() {
        for (String url : urls)
          if (cache.getArtifactInfoSnapshot(url).getStatus() == null || !cache.getArtifactInfoSnapshot(url).getStatus().isOk())
            return false;
        return true;
      }
    };
    onEdt(new Step() {
      public void run() throws Exception {
        known.call();
      }
    });
    waitFor("the issues known", known);
  }

  /** Commits every change, at the given hour of 2024-01-01 (author and committer time). */
  protected void commit(int hour, String message) throws Exception {
    git(null, "add", "-A");
    git(String.format("2024-01-01T%02d:00:00+0000", hour), "commit", "-q", "-m", message);
  }

  protected void write(String path, String text) throws IOException {
    write(new File(myFolder, path), text);
  }

  protected VirtualFile file(String path) {
    return HostLocalFileSystem.getHost().findFileByIoFile(new File(myFolder, path));
  }

  /**
   * Runs "Find References to Issue" on the reference in the file, opened in an editor, with the find dialog's
   * choices: in code comments, in VCS history. The usage view shown.
   */
  protected UsageView findReferences(String path, String reference, final boolean inCode, final boolean inVcs)
    throws Exception
  {
    Editor editor = openEditor(new OpenFileDescriptor(myProject, file(path), text(path).indexOf(reference) + 1));
    HostDialogPeer.answer(new HostDialogPeer.Answer() {
      public void shown(DialogWrapper dialog) {
        for (JCheckBox box : all(dialog.getContentPane(), JCheckBox.class)) {
          if (box.getText().equals(StringBundle.get("find.dialog.codelinks")))
            box.setSelected(inCode);
          if (box.getText().equals(StringBundle.get("find.dialog.vcslinks")))
            box.setSelected(inVcs);
        }
        dialog.clickDefaultButton();
      }
    });
    assertTrue(performAction("TrackLink.ShowSameCodeLinks", editor.getContentComponent()));
    return UsageViewManager.getInstance(myProject).getSelectedUsageView();
  }

  /** Opens the file in an editor tab at the descriptor's offset, as a double-click in the file tree does. */
  protected Editor openEditor(final OpenFileDescriptor at) throws Exception {
    final Editor[] editor = new Editor[1];
    onEdt(new Step() {
      public void run() {
        editor[0] = FileEditorManager.getInstance(myProject).openTextEditor(at, true);
      }
    });
    return editor[0];
  }

  /**
   * Chooses VCS | Commit... in the main window, ticks the plug-in's "link commit to issues", writes the message and
   * presses Commit.
   */
  protected void commitLinked(final String message) throws Exception {
    onEdt(new Step() {
      public void run() {
        JMenu menu = MainFrame.get().menu("VCS");
        for (int i = 0; i < menu.getItemCount(); i++)
          if (menu.getItem(i).getText().equals("Commit..."))
            menu.getItem(i).doClick();
        for (Window window : Window.getWindows())
          if (window instanceof CommitDialog && window.isVisible()) {
            CommitDialog dialog = (CommitDialog)window;
            for (JCheckBox box : all(dialog.getContentPane(), JCheckBox.class))
              if (box.getText().equals(StringBundle.get("checkin.checkbox.text")))
                box.setSelected(true);
            dialog.getPanel().setCommitMessage(message);
            dialog.commit();
          }
      }
    });
  }

  protected String text(String path) throws IOException {
    return new String(file(path).contentsToByteArray(), "UTF-8");
  }

  /** The shown diff window of a file. */
  protected static JFrame diffWindow(String path) {
    for (Frame frame : Frame.getFrames())
      if (frame.isVisible() && frame instanceof JFrame && path.equals(frame.getTitle()))
        return (JFrame)frame;
    throw new AssertionError("no diff window for " + path);
  }
}
