/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The one window: the project folder's files on the left, the editors in the middle, tool windows on the right,
 * a menu bar (File, then the main menu's groups) and a status line. Closing it exits the IDE.
 */
package standin.idea.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.fileEditor.FileEditorManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import standin.idea.Host;
import standin.idea.HostProject;
import standin.idea.dialogs.HostSettings;
import standin.idea.vfs.HostLocalFileSystem;

public class MainFrame {
  private static MainFrame ourInstance;
  private final JFrame myFrame = new JFrame();
  private final JPanel myFiles = new JPanel(new BorderLayout());
  private final JPanel myEditors = new JPanel(new BorderLayout());
  private final JPanel myToolWindows = new JPanel(new BorderLayout());
  private final JLabel myStatus = new JLabel(" ");

  MainFrame(final HostProject project, JComponent toolWindows) {
    myFrame.setTitle(project.getName() + " - " + project.getFolder().getPath());
    myFrame.setJMenuBar(new JMenuBar());
    JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, myEditors, myToolWindows);
    right.setResizeWeight(0.6);
    JSplitPane all = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, myFiles, right);
    all.setResizeWeight(0.2);
    myFrame.getContentPane().add(all, BorderLayout.CENTER);
    myFrame.getContentPane().add(myStatus, BorderLayout.SOUTH);
    myFrame.setSize(new Dimension(1280, 820));
    // set widths, so that what the panes hold (a long tool window title) does not move the dividers
    all.setDividerLocation(200);
    right.setDividerLocation(480);
    myToolWindows.add(toolWindows, BorderLayout.CENTER);
    myFiles.add(new JScrollPane(fileTree(project)), BorderLayout.CENTER);

    JMenu file = menu("File");
    item(file, "Settings...", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        HostSettings.showSettings(project);
      }
    });
    file.addSeparator();
    item(file, "Exit", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Host.exit();
      }
    });
    ActionGroup main = (ActionGroup)ActionManager.getInstance().getAction(HostActionManager.MAIN_MENU);
    for (AnAction child : main.getChildren(null))
      if (child instanceof ActionGroup && ((ActionGroup)child).getChildren(null).length > 0)
        myFrame.getJMenuBar().add(ActionMenus.menu((ActionGroup)child, ActionPlaces.MAIN_MENU, null));

    myFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    myFrame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        Host.exit();
      }
    });
  }

  /** The folder's files; a double-click opens a file in an editor. */
  private static JTree fileTree(final HostProject project) {
    final JTree tree = new JTree(node(project.getFolder()));
    tree.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (e.getClickCount() != 2 || path == null)
          return;
        File file = ((FileNode)path.getLastPathComponent()).myFile;
        if (file.isFile())
          FileEditorManager.getInstance(project).openFile(HostLocalFileSystem.getHost().fileFor(file), true);
      }
    });
    return tree;
  }

  private static FileNode node(File file) {
    FileNode node = new FileNode(file);
    File[] children = file.listFiles();
    if (children == null)
      return node;
    Arrays.sort(children, new Comparator<File>() {
      public int compare(File a, File b) {
        return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName());
      }
    });
    for (File child : children)
      if (!child.getName().startsWith("."))
        node.add(node(child));
    return node;
  }

  private static class FileNode extends DefaultMutableTreeNode {
    final File myFile;

    FileNode(File file) {
      super(file.getName());
      myFile = file;
    }
  }

  private static void item(JMenu menu, String text, ActionListener listener) {
    JMenuItem item = new JMenuItem(text);
    item.addActionListener(listener);
    menu.add(item);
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

  /** Shows the text in the status line at the window's foot. */
  void setStatus(String text) {
    myStatus.setText(text == null || text.length() == 0 ? " " : text);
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
