/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The window behind every DialogWrapper: a JDialog, modal unless set otherwise, decorated or not; its root pane answers data
 * through the wrapper when the wrapper is a DataProvider. Tests script the answers to modal dialogs here.
 */
package standin.idea.dialogs;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.DialogWrapperPeer;
import com.intellij.openapi.ui.DialogWrapperPeerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import standin.idea.Stubs;
import standin.idea.ui.MainFrame;

public abstract class HostDialogPeer extends DialogWrapperPeer {
  private static final LinkedList<Answer> ourAnswers = new LinkedList<Answer>();
  private final DialogWrapper myWrapper;
  private final HostDialog myDialog;
  private boolean myLocated;

  /** What a test does while a modal dialog shows, e.g. fill a field and {@code dialog.clickDefaultButton()}. */
  public interface Answer {
    void shown(DialogWrapper dialog) throws Exception;
  }

  /**
   * In unit-test mode, the next modal dialogs run these answers in turn while they show; a dialog still open
   * after its answer, or one with no answer left, is cancelled.
   */
  public static void answer(Answer... answers) {
    for (Answer answer : answers)
      ourAnswers.add(answer);
  }

  static void forgetAnswers() {
    ourAnswers.clear();
  }

  protected HostDialogPeer(DialogWrapper wrapper, Component parent) {
    myWrapper = wrapper;
    Window owner = parent instanceof Window ? (Window)parent : parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
    if (owner == null)
      owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (owner == null && MainFrame.get() != null)
      owner = MainFrame.get().getFrame();
    myDialog = new HostDialog(owner);
    myDialog.setModal(true);
    myDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    myDialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        if (myWrapper.shouldCloseOnCross())
          myWrapper.doCancelAction();
      }

      /** As DialogWrapper's window does in the IDE: the wrapper's preferred component gets the focus. */
      public void windowOpened(WindowEvent e) {
        JComponent preferred = myWrapper.getPreferredFocusedComponent();
        if (preferred != null)
          preferred.requestFocusInWindow();
      }
    });
    if (wrapper instanceof DataProvider)
      myDialog.getRootPane().putClientProperty(DataManager.CLIENT_PROPERTY_DATA_PROVIDER, wrapper);
  }

  private static class HostDialog extends JDialog {
    HostDialog(Window owner) {
      super(owner);
    }

    /** Content that grows while the dialog shows (a wizard's next step) gets room, within the screen. */
    public void validate() {
      Dimension wanted = getPreferredSize();
      Rectangle screen = getGraphicsConfiguration().getBounds();
      if (isShowing() && (wanted.width > getWidth() || wanted.height > getHeight()))
        setSize(Math.min(Math.max(wanted.width, getWidth()), screen.width), Math.min(Math.max(wanted.height, getHeight()), screen.height));
      super.validate();
    }

    protected JRootPane createRootPane() {
      return new JRootPane() {
        public boolean isValidateRoot() {
          return false;
        }
      };
    }
  }

  public void show() {
    if (myDialog.getWidth() == 0)
      myDialog.pack();
    // no larger than the screen, so that the buttons stay in reach
    Rectangle screen = myDialog.getGraphicsConfiguration().getBounds();
    myDialog.setSize(Math.min(myDialog.getWidth(), screen.width), Math.min(myDialog.getHeight(), screen.height));
    if (!myLocated)
      myDialog.setLocationRelativeTo(myDialog.getOwner());
    if (!myDialog.isModal() || !ApplicationManager.getApplication().isUnitTestMode()) {
      myDialog.setVisible(true);
      return;
    }
    final Answer answer = ourAnswers.poll();
    if (answer == null) {
      System.err.println("stand-in IDE: no scripted answer for the dialog \"" + myDialog.getTitle() + "\": cancelled");
      myWrapper.close(DialogWrapper.CANCEL_EXIT_CODE);
      return;
    }
    final Throwable[] failure = new Throwable[1];
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          answer.shown(myWrapper);
        } catch (Throwable e) {
          failure[0] = e;
        } finally {
          if (myDialog.isVisible())
            myWrapper.close(DialogWrapper.CANCEL_EXIT_CODE);
        }
      }
    });
    myDialog.setVisible(true);
    if (failure[0] instanceof Error)
      throw (Error)failure[0];
    if (failure[0] != null)
      throw new IllegalStateException("the scripted answer to \"" + myDialog.getTitle() + "\" failed", failure[0]);
  }

  /** Hidden first, which ends a modal show(), so that a component failing as it is removed cannot keep it blocked. */
  protected void dispose() {
    myDialog.setVisible(false);
    myDialog.dispose();
  }

  public Window getWindow() {
    return myDialog;
  }

  public JRootPane getRootPane() {
    return myDialog.getRootPane();
  }

  public Container getContentPane() {
    return myDialog.getContentPane();
  }

  public void setContentPane(JComponent content) {
    myDialog.setContentPane(content);
  }

  public String getTitle() {
    return myDialog.getTitle();
  }

  public void setTitle(String title) {
    myDialog.setTitle(title);
  }

  public void setModal(boolean modal) {
    myDialog.setModal(modal);
  }

  public void setUndecorated(boolean undecorated) {
    myDialog.setUndecorated(undecorated);
  }

  public Dimension getSize() {
    return myDialog.getSize();
  }

  public Dimension getPreferredSize() {
    return myDialog.getPreferredSize();
  }

  public void setSize(int width, int height) {
    myDialog.setSize(width, height);
  }

  public Point getLocation() {
    return myDialog.getLocation();
  }

  public void setLocation(Point location) {
    setLocation(location.x, location.y);
  }

  public void setLocation(int x, int y) {
    myLocated = true;
    myDialog.setLocation(x, y);
  }

  public void centerInParent() {
    myDialog.setLocationRelativeTo(myDialog.getOwner());
  }

  public void pack() {
    myDialog.pack();
  }

  /** Makes the peers: the dialog's owner is the window of the given component, else the active window or the main one. */
  public static class Factory extends DialogWrapperPeerFactory {
    public DialogWrapperPeer createPeer(DialogWrapper wrapper, Component parent, boolean canBeParent) {
      return Stubs.create(HostDialogPeer.class, wrapper, parent);
    }

    public DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent) {
      return Stubs.create(HostDialogPeer.class, wrapper, null);
    }

    public DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent) {
      return Stubs.create(HostDialogPeer.class, wrapper, null);
    }
  }
}
