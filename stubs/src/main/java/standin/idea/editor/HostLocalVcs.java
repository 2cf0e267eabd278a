/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Local history, only as far as its labels: each action started is listed, with its time and file, in the
 * "Local History" tool window (made on the first label) and printed to the standard output.
 */
package standin.idea.editor;

import com.intellij.openapi.localVcs.LocalVcs;
import com.intellij.openapi.localVcs.LvcsAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public abstract class HostLocalVcs extends LocalVcs {
  public static final String TOOL_WINDOW_ID = "Local History";
  private final Project myProject;
  private final DefaultListModel myLabels = new DefaultListModel();

  protected HostLocalVcs(Project project) {
    myProject = project;
  }

  @SuppressWarnings("unchecked")
  public LvcsAction startAction(String label, String path, boolean isExternalChange) {
    String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  " + label + "  (" + path + ")";
    System.out.println("Local history: " + line);
    if (myLabels.isEmpty())
      ToolWindowManager.getInstance(myProject).registerToolWindow(TOOL_WINDOW_ID, new JScrollPane(new JList(myLabels)), ToolWindowAnchor.BOTTOM);
    myLabels.addElement(line);
    return LvcsAction.EMPTY;
  }

  /** The labels recorded so far, oldest first. */
  public Object[] getLabels() {
    return myLabels.toArray();
  }
}
