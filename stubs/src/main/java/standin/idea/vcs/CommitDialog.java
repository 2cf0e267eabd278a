/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * VCS | Commit...: the work tree's changed files and a message box, with the before-commit panel of each registered
 * checkin handler; Commit runs the handlers' beforeCheckin (a CANCEL stops), then `git commit` with the message as
 * it stands after them, then checkinSuccessful or checkinFailed.
 */
package standin.idea.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import standin.idea.Stubs;
import standin.idea.ui.MainFrame;
import standin.idea.vfs.HostLocalFileSystem;

public class CommitDialog extends JDialog {
  private final GitVcs myVcs;
  private final Panel myPanel;
  private final List<CheckinHandler> myHandlers = new ArrayList<CheckinHandler>();
  private final List<RefreshableOnComponent> myOptions = new ArrayList<RefreshableOnComponent>();

  public CommitDialog(Project project, GitVcs vcs) {
    // The false argument makes this dialog modeless, so the main window stays usable while it is
    // open, unlike IntelliJ IDEA's commit dialog, which is modal.
    super(MainFrame.get() != null ? MainFrame.get().getFrame() : null, "Commit Changes", false);
    myVcs = vcs;
    FileStatusManager statuses = FileStatusManager.getInstance(project);
    statuses.fileStatusesChanged();
    Map<File, FileStatus> changed = ((VcsManagers.HostFileStatusManager)statuses).getChanged();
    DefaultListModel files = new DefaultListModel();
    for (Map.Entry<File, FileStatus> entry : changed.entrySet())
      files.addElement(entry.getValue().getText() + "   " + vcs.relativePath(entry.getKey()));
    JTextArea message = new JTextArea(6, 50);
    JPanel content = new JPanel(new BorderLayout());
    myPanel = Stubs.create(Panel.class, project, new ArrayList<File>(changed.keySet()), message);

    JPanel options = new JPanel();
    options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
    options.setBorder(new TitledBorder("Before Commit"));
    for (CheckinHandlerFactory factory : ProjectLevelVcsManager.getInstance(project).getRegisteredCheckinHandlerFactories()) {
      CheckinHandler handler = factory.createHandler(myPanel);
      myHandlers.add(handler);
      RefreshableOnComponent option = handler.getBeforeCheckinConfigurationPanel();
      if (option != null) {
        myOptions.add(option);
        options.add(option.getComponent());
        option.refresh();
        option.restoreState();
      }
    }
    JPanel top = new JPanel(new BorderLayout());
    top.add(new JScrollPane(new JList(files)), BorderLayout.CENTER);
    top.add(options, BorderLayout.EAST);
    JScrollPane messagePane = new JScrollPane(message);
    messagePane.setBorder(new TitledBorder("Commit Message"));
    content.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, messagePane), BorderLayout.CENTER);
    JButton commit = new JButton("Commit");
    commit.setEnabled(!changed.isEmpty());
    commit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        commit();
      }
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(commit);
    buttons.add(cancel);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    pack();
    setLocationRelativeTo(getOwner());
  }

  public CheckinProjectPanel getPanel() {
    return myPanel;
  }

  /** What the Commit button does; the dialog closes after a commit made. */
  public void commit() {
    for (RefreshableOnComponent option : myOptions)
      option.saveState();
    for (CheckinHandler handler : myHandlers)
      if (handler.beforeCheckin() == CheckinHandler.ReturnResult.CANCEL)
        return;
    List<String> paths = new ArrayList<String>();
    for (File file : myPanel.getFiles())
      paths.add(myVcs.relativePath(file));
    try {
      Git git = new Git(myVcs.getRoot());
      git.run(arguments(new String[]{"add", "-A", "--"}, paths));
      git.run(arguments(new String[]{"commit", "-m", myPanel.getCommitMessage(), "--"}, paths));
    } catch (VcsException e) {
      for (CheckinHandler handler : myHandlers)
        handler.checkinFailed(Collections.singletonList(e));
      Messages.showErrorDialog(myPanel.getProject(), e.getMessage(), "Commit Failed");
      return;
    }
    FileStatusManager.getInstance(myPanel.getProject()).fileStatusesChanged();
    for (CheckinHandler handler : myHandlers)
      handler.checkinSuccessful();
    dispose();
  }

  private static String[] arguments(String[] command, List<String> paths) {
    List<String> all = new ArrayList<String>();
    Collections.addAll(all, command);
    all.addAll(paths);
    return all.toArray(new String[all.size()]);
  }

  /** The dialog as the checkin handlers see it: its files and its message. */
  public abstract static class Panel implements CheckinProjectPanel {
    private final Project myProject;
    private final List<File> myFiles;
    private final JTextArea myMessage;

    protected Panel(Project project, ArrayList<File> files, JTextArea message) {
      myProject = project;
      myFiles = files;
      myMessage = message;
    }

    public Project getProject() {
      return myProject;
    }

    public Collection<File> getFiles() {
      return myFiles;
    }

    public Collection<VirtualFile> getVirtualFiles() {
      List<VirtualFile> files = new ArrayList<VirtualFile>();
      for (File file : myFiles)
        files.add(HostLocalFileSystem.getHost().fileFor(file));
      return files;
    }

    public String getCommitMessage() {
      return myMessage.getText();
    }

    public void setCommitMessage(String message) {
      myMessage.setText(message);
    }
  }
}
