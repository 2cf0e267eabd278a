/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The one window: the project folder's files on the left, the editors in the middle, tool windows on the right,
 * and a menu bar.
 */
package standin.idea.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class MainFrame {
  private static MainFrame ourInstance;
  private final JFrame myFrame = new JFrame();
  private final JPanel myFiles = new JPanel(new BorderLayout());
  private final JPanel myEditors = new JPanel(new BorderLayout());
  private final JPanel myToolWindows = new JPanel(new BorderLayout());

  MainFrame(String title) {
    myFrame.setTitle(title);
    myFrame.setJMenuBar(new JMenuBar());
    JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, myEditors, myToolWindows);
    right.setResizeWeight(0.7);
    JSplitPane all = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, myFiles, right);
    all.setResizeWeight(0.2);
    myFrame.getContentPane().add(all, BorderLayout.CENTER);
    myFrame.setSize(new Dimension(1200, 800));
  }

  /** The window of the open project, or null when none is shown. */
  public static MainFrame get() {
    return ourInstance;
  }

  static void set(MainFrame frame) {
    ourInstance = frame;
  }

  public JFrame getFrame() {
    return myFrame;
  }

  /** Puts the editors' component (the editor tabs) in the middle of the window. */
  public void setEditorArea(JComponent component) {
    myEditors.removeAll();
    myEditors.add(component, BorderLayout.CENTER);
    myEditors.revalidate();
  }

  JPanel getFilesArea() {
    return myFiles;
  }

  JPanel getToolWindowArea() {
    return myToolWindows;
  }

  /** The top-level menu with this title, made (at the end of the bar) when absent. */
  public JMenu menu(String title) {
    JMenuBar bar = myFrame.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (title.equals(bar.getMenu(i).getText()))
        return bar.getMenu(i);
    JMenu menu = new JMenu(title);
    bar.add(menu);
    bar.revalidate();
    return menu;
  }
}
