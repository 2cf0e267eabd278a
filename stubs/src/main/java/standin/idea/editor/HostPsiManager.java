/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The project's PSI: one PsiFile per text file, over the file's document; after each change of a document its
 * file's tree-change listeners hear beforeChildrenChange and childrenChanged, later on the event thread. Also the
 * PSI-document mapping and smart pointers (a range marker finding the element again after edits).
 */
package standin.idea.editor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeEvent;
import com.intellij.psi.PsiTreeChangeListener;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.PsiSearchHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.idea.Stubs;

public abstract class HostPsiManager extends PsiManager {
  private final Project myProject;
  private final Map<VirtualFile, PsiFile> myFiles = new HashMap<VirtualFile, PsiFile>();
  private final List<PsiTreeChangeListener> myListeners = new ArrayList<PsiTreeChangeListener>();

  protected HostPsiManager(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  /** The PsiFile of a text file (a local file or a revision), or null for a folder or a binary file. */
  public PsiFile findFile(VirtualFile file) {
    PsiFile psiFile = myFiles.get(file);
    if (psiFile == null) {
      Document document = FileDocumentManager.getInstance().getDocument(file);
      if (document == null)
        return null;
      final PsiFile made = Stubs.create(HostPsiFile.class, this, file, document);
      document.addDocumentListener(new DocumentAdapter() {
        public void documentChanged(DocumentEvent e) {
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
              fireChanged(made);
            }
          });
        }
      });
      myFiles.put(file, psiFile = made);
    }
    return psiFile;
  }

  private void fireChanged(PsiFile file) {
    PsiTreeChangeEvent event = new ChangeEvent(this, file);
    for (PsiTreeChangeListener listener : new ArrayList<PsiTreeChangeListener>(myListeners))
      listener.beforeChildrenChange(event);
    for (PsiTreeChangeListener listener : new ArrayList<PsiTreeChangeListener>(myListeners))
      listener.childrenChanged(event);
  }

  public void addPsiTreeChangeListener(PsiTreeChangeListener listener) {
    myListeners.add(listener);
  }

  public void removePsiTreeChangeListener(PsiTreeChangeListener listener) {
    myListeners.remove(listener);
  }

  /** The search helper the vcs part registers in the project. */
  public PsiSearchHelper getSearchHelper() {
    return myProject.getComponent(PsiSearchHelper.class);
  }

  private static class ChangeEvent extends PsiTreeChangeEvent {
    ChangeEvent(PsiManager manager, PsiFile file) {
      super(manager);
      myFile = file;
      myParent = file;
    }
  }

  public abstract static class HostPsiDocumentManager extends PsiDocumentManager {
    public Document getDocument(PsiFile file) {
      return FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
    }

    /** The PSI follows its document at once: there is never anything to commit. */
    public void commitAllDocuments() {
    }

  }

  public abstract static class HostSmartPointerManager extends SmartPointerManager {
    /** A pointer to an element of a lexed file finds the element at its range's start again after edits. */
    public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(final E element) {
      if (!(element instanceof HostPsiFile.Element))
        return new SmartPsiElementPointer<E>() {
          public E getElement() {
            return element;
          }
        };
      final PsiFile file = element.getContainingFile();
      final RangeMarker marker = PsiDocumentManager.getInstance(element.getProject()).getDocument(file)
        .createRangeMarker(element.getTextRange().getStartOffset(), element.getTextRange().getEndOffset());
      return new SmartPsiElementPointer<E>() {
        @SuppressWarnings("unchecked")
        public E getElement() {
          return marker.isValid() ? (E)file.findElementAt(marker.getStartOffset()) : null;
        }
      };
    }

  }
}
