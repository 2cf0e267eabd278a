/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The project's editor tabs: one text editor per open text file, each tab with a close button. Listeners hear
 * fileOpened, then selectionChanged (getSelectedTextEditor already gives the new editor), and fileClosed.
 */
package standin.idea.editor;

import com.intellij.ide.SelectInEditorManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import standin.idea.Stubs;

public abstract class HostFileEditorManager extends FileEditorManager {
  private final Project myProject;
  private final JTabbedPane myTabs = new JTabbedPane();
  private final List<Tab> myEditors = new ArrayList<Tab>();
  private final List<FileEditorManagerListener> myListeners = new ArrayList<FileEditorManagerListener>();
  private Tab mySelected;
  private boolean myMuted;

  protected HostFileEditorManager(Project project) {
    myProject = project;
    myTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (!myMuted)
          selected(tabAt(myTabs.getSelectedIndex()));
      }
    });
  }

  /** The tabs, for the middle of the main window. */
  public JComponent getComponent() {
    return myTabs;
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * Only files whose document is a HostDocument get a tab. A folder, a binary file or an
   * unreadable one gives an empty array, where IntelliJ would look for another kind of file editor
   * for it.
   */
  public FileEditor[] openFile(final VirtualFile file, boolean focusEditor) {
    Tab tab = find(file);
    if (tab == null) {
      Document document = FileDocumentManager.getInstance().getDocument(file);
      if (!(document instanceof HostDocument))
        return new FileEditor[0];
      tab = Stubs.create(Tab.class, Stubs.create(HostEditor.class, myProject, file, document));
      myEditors.add(tab);
      JPanel title = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
      title.setOpaque(false);
      title.add(new JLabel(file.getName()));
      JButton close = new JButton("\u00d7");
      close.setMargin(new Insets(0, 2, 0, 2));
      close.setBorderPainted(false);
      close.setContentAreaFilled(false);
      close.setToolTipText("Close " + file.getName());
      close.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          closeFile(file);
        }
      });
      title.add(close);
      myMuted = true;
      try {
        myTabs.addTab(file.getName(), tab.getComponent());
        myTabs.setTabComponentAt(myTabs.getTabCount() - 1, title);
      } finally {
        myMuted = false;
      }
      for (FileEditorManagerListener listener : listeners())
        listener.fileOpened(this, file);
    }
    myTabs.setSelectedComponent(tab.getComponent());
    selected(tab);
    if (focusEditor)
      tab.getEditor().getContentComponent().requestFocusInWindow();
    return new FileEditor[]{tab};
  }

  public void closeFile(VirtualFile file) {
    Tab tab = find(file);
    if (tab == null)
      return;
    myEditors.remove(tab);
    myMuted = true;
    try {
      myTabs.remove(tab.getComponent());
    } finally {
      myMuted = false;
    }
    selected(tabAt(myTabs.getSelectedIndex()));
    for (FileEditorManagerListener listener : listeners())
      listener.fileClosed(this, file);
    ((HostEditor)tab.getEditor()).dispose();
  }

  void closeAll() {
    for (VirtualFile file : getOpenFiles())
      closeFile(file);
  }

  /** Opens the file and puts the caret at the descriptor's offset, or at its line and column. */
  public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    FileEditor[] editors = openFile(descriptor.getFile(), focusEditor);
    if (editors.length == 0)
      return null;
    Editor editor = ((TextEditor)editors[0]).getEditor();
    int offset = descriptor.getOffset();
    if (offset < 0 && descriptor.getLine() >= 0)
      offset = editor.logicalPositionToOffset(new LogicalPosition(descriptor.getLine(), Math.max(0, descriptor.getColumn())));
    if (offset >= 0)
      editor.getCaretModel().moveToOffset(offset);
    return editor;
  }

  public List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    Editor editor = openTextEditor(descriptor, focusEditor);
    return editor == null ? new ArrayList<FileEditor>() : Arrays.<FileEditor>asList(find(descriptor.getFile()));
  }

  private void selected(Tab tab) {
    Tab old = mySelected;
    if (old == tab)
      return;
    mySelected = tab;
    FileEditorManagerEvent event = new FileEditorManagerEvent(this, old == null ? null : old.getFile(), old,
      tab == null ? null : tab.getFile(), tab);
    for (FileEditorManagerListener listener : listeners())
      listener.selectionChanged(event);
  }

  private List<FileEditorManagerListener> listeners() {
    return new ArrayList<FileEditorManagerListener>(myListeners);
  }

  private Tab find(VirtualFile file) {
    for (Tab tab : myEditors)
      if (tab.getFile().equals(file))
        return tab;
    return null;
  }

  private Tab tabAt(int index) {
    for (Tab tab : myEditors)
      if (index >= 0 && tab.getComponent() == myTabs.getComponentAt(index))
        return tab;
    return null;
  }

  public Editor getSelectedTextEditor() {
    return mySelected == null ? null : mySelected.getEditor();
  }

  public boolean isFileOpen(VirtualFile file) {
    return find(file) != null;
  }

  public VirtualFile[] getOpenFiles() {
    VirtualFile[] files = new VirtualFile[myEditors.size()];
    for (int i = 0; i < files.length; i++)
      files[i] = myEditors.get(i).getFile();
    return files;
  }

  public FileEditor getSelectedEditor(VirtualFile file) {
    return find(file);
  }

  public void addFileEditorManagerListener(FileEditorManagerListener listener) {
    myListeners.add(listener);
  }

  public void removeFileEditorManagerListener(FileEditorManagerListener listener) {
    myListeners.remove(listener);
  }

  /** The text editor of one tab. */
  public abstract static class Tab extends UserDataHolderBase implements TextEditor {
    private final HostEditor myEditor;

    protected Tab(HostEditor editor) {
      myEditor = editor;
    }

    VirtualFile getFile() {
      return myEditor.getFile();
    }

    public Editor getEditor() {
      return myEditor;
    }

    public JComponent getComponent() {
      return myEditor.getComponent();
    }

    public String toString() {
      return "TextEditor " + getFile();
    }
  }

  /** Opens the file and selects the range (or puts the caret at its start). */
  public abstract static class SelectIn extends SelectInEditorManager {
    private final Project myProject;

    protected SelectIn(Project project) {
      myProject = project;
    }

    public void selectInEditor(VirtualFile file, int start, int end, boolean toSelect, boolean focusEditor) {
      OpenFileDescriptor descriptor = new OpenFileDescriptor(myProject, file, start);
      Editor editor = FileEditorManager.getInstance(myProject).openTextEditor(descriptor, focusEditor);
      if (editor != null && toSelect)
        editor.getSelectionModel().setSelection(start, end);
    }
  }
}
