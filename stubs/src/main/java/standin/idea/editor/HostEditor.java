/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * A text editor over a Swing text area showing a document: caret, selection, positions, the markup model painted
 * over the text, mouse motion passed to editor listeners, the editor popup menu on right-click, Ctrl/Cmd+click
 * handed to the mouse shortcuts at the clicked offset, and the data an action in the editor asks for.
 */
package standin.idea.editor;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseEventArea;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;

import standin.idea.Stubs;
import standin.idea.ui.Shortcuts;

public abstract class HostEditor extends UserDataHolderBase implements Editor {
  private static final int CONTROL_OR_META = SystemInfo.isMac ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
  private final Project myProject;
  private final VirtualFile myFile;
  private final HostDocument myDocument;
  private final Content myContent = new Content();
  private final JScrollPane myComponent = new JScrollPane(myContent);
  private final HostMarkupModel myMarkupModel;
  private final CaretModel myCaretModel = Stubs.create(Caret.class, this);
  private final SelectionModel mySelectionModel = Stubs.create(Selection.class, this);
  private final List<EditorMouseMotionListener> myMotionListeners = new ArrayList<EditorMouseMotionListener>();
  private boolean myDisposed;

  protected HostEditor(Project project, VirtualFile file, HostDocument document) {
    myProject = project;
    myFile = file;
    myDocument = document;
    myMarkupModel = Stubs.create(HostMarkupModel.class, document, myContent);
    myContent.setDocument(document.getSwingDocument());
    // The font is fixed at a 13-point monospaced face, where IntelliJ's editor takes its font and
    // size from the colour scheme.
    myContent.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
    myContent.setEditable(document.isWritable());
    MouseAdapter mouse = new MouseAdapter() {
      public void mouseMoved(MouseEvent e) {
        fireMotion(e, false);
      }

      public void mouseDragged(MouseEvent e) {
        fireMotion(e, true);
      }

      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger())
          showPopup(e);
        else if (e.getButton() == MouseEvent.BUTTON1 && (e.getModifiersEx() & CONTROL_OR_META) != 0) {
          myCaretModel.moveToOffset(myContent.viewToModel(e.getPoint()));
          Shortcuts.dispatchMouse(e);
        }
      }

      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger())
          showPopup(e);
      }
    };
    myContent.addMouseListener(mouse);
    myContent.addMouseMotionListener(mouse);
    // tooltips set while the mouse is already inside still show
    ToolTipManager.sharedInstance().registerComponent(myContent);
  }

  private void fireMotion(MouseEvent e, boolean dragged) {
    EditorMouseEvent event = new EditorMouseEvent(this, e, EditorMouseEventArea.EDITING_AREA);
    for (EditorMouseMotionListener listener : new ArrayList<EditorMouseMotionListener>(myMotionListeners))
      if (dragged)
        listener.mouseDragged(event);
      else
        listener.mouseMoved(event);
  }

  /** The group EditorPopupMenu at the click; the caret goes to the click first unless it is inside the selection. */
  private void showPopup(MouseEvent e) {
    int offset = myContent.viewToModel(e.getPoint());
    if (!mySelectionModel.hasSelection() || offset < myContent.getSelectionStart() || offset > myContent.getSelectionEnd())
      myCaretModel.moveToOffset(offset);
    ActionManager manager = ActionManager.getInstance();
    ActionGroup group = (ActionGroup)manager.getAction("EditorPopupMenu");
    if (group != null)
      manager.createActionPopupMenu(ActionPlaces.EDITOR_POPUP, group).getComponent().show(myContent, e.getX(), e.getY());
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public Document getDocument() {
    return myDocument;
  }

  public Project getProject() {
    return myProject;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public JComponent getContentComponent() {
    return myContent;
  }

  public MarkupModel getMarkupModel() {
    return myMarkupModel;
  }

  public CaretModel getCaretModel() {
    return myCaretModel;
  }

  public SelectionModel getSelectionModel() {
    return mySelectionModel;
  }

  public int getLineHeight() {
    return myContent.getLineHeight();
  }

  /**
   * Columns count characters, so a tab is one column here. IntelliJ's logical column widens a tab
   * to the tab size.
   */
  public LogicalPosition offsetToLogicalPosition(int offset) {
    int line = myDocument.getLineNumber(offset);
    return new LogicalPosition(line, offset - myDocument.getLineStartOffset(line));
  }

  /** The line's start plus the column, no further than the line's end. */
  public int logicalPositionToOffset(LogicalPosition position) {
    if (position.line >= myDocument.getLineCount())
      return myDocument.getTextLength();
    int start = myDocument.getLineStartOffset(position.line);
    return Math.min(start + position.column, myDocument.getLineEndOffset(position.line));
  }

  /** Points are in the content component; a point between two characters goes to the nearer one. */
  public LogicalPosition xyToLogicalPosition(Point p) {
    return offsetToLogicalPosition(Math.max(0, myContent.viewToModel(p)));
  }

  /** The top left of the character at the position. */
  public Point logicalPositionToXY(LogicalPosition position) {
    try {
      Rectangle r = myContent.modelToView(logicalPositionToOffset(position));
      return r == null ? new Point(0, position.line * getLineHeight()) : r.getLocation();
    } catch (BadLocationException e) {
      throw new IndexOutOfBoundsException(e.getMessage());
    }
  }

  public void addEditorMouseMotionListener(EditorMouseMotionListener listener) {
    myMotionListeners.add(listener);
  }

  public void removeEditorMouseMotionListener(EditorMouseMotionListener listener) {
    myMotionListeners.remove(listener);
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  void dispose() {
    myDisposed = true;
    myMarkupModel.removeAllHighlighters();
  }

  public String toString() {
    return "Editor " + myFile;
  }

  /** The text area: the highlighters painted over the text; the data for actions started in it. */
  class Content extends JTextArea implements DataProvider {
    int getLineHeight() {
      return getRowHeight();
    }

    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      myMarkupModel.paint(g);
    }

    /** A null text clears the tooltip but, unlike JComponent's, keeps the area with the ToolTipManager. */
    public void setToolTipText(String text) {
      putClientProperty(TOOL_TIP_TEXT_KEY, text);
    }

    public Object getData(String dataId) {
      if (DataConstants.EDITOR.equals(dataId))
        return HostEditor.this;
      if (DataConstants.VIRTUAL_FILE.equals(dataId))
        return myFile;
      if (DataConstants.PSI_FILE.equals(dataId))
        return PsiManager.getInstance(myProject).findFile(myFile);
      return null;
    }
  }

  public abstract static class Caret implements CaretModel {
    private final HostEditor myEditor;

    protected Caret(HostEditor editor) {
      myEditor = editor;
    }

    public int getOffset() {
      return myEditor.myContent.getCaretPosition();
    }

    public void moveToOffset(int offset) {
      myEditor.myContent.setCaretPosition(Math.max(0, Math.min(offset, myEditor.myDocument.getTextLength())));
    }

    public LogicalPosition getLogicalPosition() {
      return myEditor.offsetToLogicalPosition(getOffset());
    }

  }

  public abstract static class Selection implements SelectionModel {
    private final HostEditor myEditor;

    protected Selection(HostEditor editor) {
      myEditor = editor;
    }

    public int getSelectionStart() {
      return myEditor.myContent.getSelectionStart();
    }

    public int getSelectionEnd() {
      return myEditor.myContent.getSelectionEnd();
    }

    public boolean hasSelection() {
      return getSelectionStart() != getSelectionEnd();
    }

    public void setSelection(int startOffset, int endOffset) {
      // JTextArea.select also moves the caret to the selection's end, whereas IntelliJ's
      // setSelection leaves the caret where it was. So after SelectIn, the caret ends at the
      // range's end rather than at its start.
      myEditor.myContent.select(startOffset, endOffset);
    }

  }
}
