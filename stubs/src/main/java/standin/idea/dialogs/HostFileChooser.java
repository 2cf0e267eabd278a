/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * File choosers: a dialog around a JFileChooser that gives the chosen local files or folders as virtual files.
 */
package standin.idea.dialogs;

import com.intellij.CommonBundle;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDialog;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

public abstract class HostFileChooser extends FileChooserFactory {
  public FileChooserDialog createFileChooser(FileChooserDescriptor descriptor, Component parent) {
    return new ChooserDialog(descriptor, parent);
  }

  public static class ChooserDialog extends DialogWrapper implements FileChooserDialog {
    private final JFileChooser myChooser = new JFileChooser();

    ChooserDialog(FileChooserDescriptor descriptor, Component parent) {
      super(parent, true);
      setTitle(descriptor.getTitle());
      // Only the descriptor's folder, file and multiple-choice flags reach the JFileChooser. Its
      // file filters are not applied, unlike IntelliJ's chooser, which hides and refuses files the
      // descriptor does not accept.
      int mode = JFileChooser.FILES_ONLY;
      if (descriptor.isChooseFolders())
        mode = descriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY;
      myChooser.setFileSelectionMode(mode);
      myChooser.setMultiSelectionEnabled(descriptor.isChooseMultiple());
      myChooser.setApproveButtonText(CommonBundle.getOkButtonText());
      // the chooser's own buttons close the dialog: they take a typed name into account
      myChooser.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          close(JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()) ? OK_EXIT_CODE : CANCEL_EXIT_CODE);
        }
      });
      init();
    }

    /**
     * Unlike DialogWrapper's default, the dialog gets no OK or Cancel buttons of its own, so it
     * ends only through the JFileChooser's approve and cancel buttons.
     */
    protected Action[] createActions() {
      return new Action[0];
    }

    public JFileChooser getChooser() {
      return myChooser;
    }

    protected JComponent createCenterPanel() {
      return myChooser;
    }

    /** The chosen files; none when cancelled. */
    public VirtualFile[] choose(VirtualFile toSelect, Project project) {
      if (toSelect != null)
        myChooser.setSelectedFile(new File(toSelect.getPath()));
      show();
      List<VirtualFile> chosen = new ArrayList<VirtualFile>();
      if (isOK()) {
        File[] files = myChooser.isMultiSelectionEnabled() ? myChooser.getSelectedFiles() : new File[] {myChooser.getSelectedFile()};
        for (File file : files) {
          VirtualFile found = file == null ? null : LocalFileSystem.getInstance().findFileByIoFile(file);
          if (found != null)
            chosen.add(found);
        }
      }
      return chosen.toArray(new VirtualFile[chosen.size()]);
    }
  }
}
