package standin.idea.editor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;

import standin.idea.HostTestCase;

/**
 * A project whose link type turns "BUG-<n>" into a Bugzilla URL, with the tracker's workspace chosen in the settings
 * (a tracker.properties the test writes) and the plug-in's wizards already seen.
 */
public abstract class EditorJobCase extends HostTestCase {
  protected File myWorkspace;

  protected void open(String trackerProperties) throws Exception {
    myWorkspace = myTemp.newFolder("workspace");
    write(new File(myWorkspace, "tracker.properties"), "tracker.application=DESKZILLA\n" + trackerProperties);
    write(new File(myConfig, "TrackLinkPlugin.xml"), "<component name=\"TrackLinkPlugin\" lastversion=\"1.0\"/>");
    writeProjectWithLinkType();
    write(new File(myFolder, "project.iws"), "<project version=\"4\"><component name=\"TrackLink.DashboardWindow\" "
      + "discoverWorkspace=\"false\" integrate=\"1\" workspace=\"" + myWorkspace + "\"/></project>");
    open();
  }

  /** Opens the project's file in an editor tab, as a double-click in the file tree does. */
  protected Editor openEditor(final String name, String text) throws Exception {
    final File file = new File(myFolder, name);
    write(file, text);
    final Editor[] editor = new Editor[1];
    onEdt(new Step() {
      public void run() {
        FileEditorManager manager = FileEditorManager.getInstance(myProject);
        editor[0] = ((TextEditor)manager.openFile(LocalFileSystem.getInstance().findFileByIoFile(file), true)[0]).getEditor();
      }
    });
    return editor[0];
  }

  /** Types the text at the offset, as a user does in the editor. */
  protected static void type(final Editor editor, final int offset, final String text) throws Exception {
    onEdt(new Step() {
      public void run() {
        JTextArea area = (JTextArea)editor.getContentComponent();
        area.setCaretPosition(offset);
        area.replaceSelection(text);
      }
    });
  }

  /** Presses a mouse button on the editor's text at the offset, as a user does (button 3 is the popup trigger). */
  protected static void press(final Editor editor, final int offset, final int modifiers, final int button) throws Exception {
    onEdt(new Step() {
      public void run() {
        Point p = editor.logicalPositionToXY(editor.offsetToLogicalPosition(offset));
        JComponent text = editor.getContentComponent();
        text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers,
          p.x + 2, p.y + 2, 1, button == MouseEvent.BUTTON3, button));
      }
    });
  }

  /** The text pane of the issue popup on the screen, or null when none shows. */
  protected static JEditorPane popupPane() {
    for (Window window : Window.getWindows())
      if (window.isShowing() && window instanceof JDialog && ((JDialog)window).isUndecorated()) {
        JEditorPane pane = find(JEditorPane.class, window);
        if (pane != null)
          return pane;
      }
    return null;
  }

  /** The text of the issue popup on the screen, or null when none shows. */
  protected static String popupText() throws Exception {
    JEditorPane pane = popupPane();
    return pane == null ? null : pane.getDocument().getText(0, pane.getDocument().getLength());
  }

  /** Whether the issue popup shows, with this text in it. */
  protected static Callable<Boolean> shows(final String text) {
    return new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return popupText() != null && popupText().contains(text);
      }
    };
  }

  public static <T> T find(Class<T> type, Component c) {
    if (type.isInstance(c))
      return type.cast(c);
    if (c instanceof Container)
      for (Component child : ((Container)c).getComponents()) {
        T found = find(type, child);
        if (found != null)
          return found;
      }
    return null;
  }
}
