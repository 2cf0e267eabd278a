/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Installs editors, documents, file editors and the PSI.
 */
package standin.idea.editor;

import com.intellij.ide.SelectInEditorManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.localVcs.LocalVcs;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.TokenType;


import standin.idea.HostApplication;
import standin.idea.HostProject;
import standin.idea.Stubs;
import standin.idea.ui.MainFrame;

public final class EditorServices {
  private EditorServices() {
  }

  /** Registers the application services of this part (called before any component is created). */
  public static void installApplication(HostApplication app) {
    app.getStore().register(FileTypeManager.class, Stubs.create(HostFileTypeManager.class));
    app.getStore().register(FileDocumentManager.class, Stubs.create(HostFileDocumentManager.class));
    // The IDE registers its basic token types at start; the plain lexer that the usage view reads a usage's line
    // through (EmptyLexer) hands out the first one registered.
    TokenType.WHITE_SPACE.getIndex();
  }

  /** Registers the project services of this part (called before the project's components are created). */
  public static void installProject(HostProject project) {
    project.getStore().register(FileEditorManager.class, Stubs.create(HostFileEditorManager.class, project));
    project.getStore().register(SelectInEditorManager.class, Stubs.create(HostFileEditorManager.SelectIn.class, project));
    project.getStore().register(PsiManager.class, Stubs.create(HostPsiManager.class, project));
    project.getStore().register(PsiDocumentManager.class, Stubs.create(HostPsiManager.HostPsiDocumentManager.class));
    project.getStore().register(SmartPointerManager.class, Stubs.create(HostPsiManager.HostSmartPointerManager.class));
    project.getStore().register(LocalVcs.class, Stubs.create(HostLocalVcs.class, project));
  }

  /** Called after the project's components are initialised and before their projectOpened. */
  public static void projectOpened(HostProject project) {
    MainFrame frame = MainFrame.get();
    if (frame == null)
      return;
    frame.setEditorArea(((HostFileEditorManager)FileEditorManager.getInstance(project)).getComponent());
  }

  /** Called after the components' projectClosed. */
  public static void projectClosed(HostProject project) {
    ((HostFileEditorManager)FileEditorManager.getInstance(project)).closeAll();
  }
}
