/*
 * Shows one VCS revision of a file that mentions an issue URL as a read-only row in the usage
 * view. The row text gives the colored change type, the short date and time, and the author when
 * known. Selecting or highlighting the row opens a diff of the revision pair VCSUtil picks for
 * that date, in place of moving the caret. getFile marks the file with the revision's change type
 * and date, and FindUtils orders rows with getDate.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.vcslinks.VCSUtil;
import com.almworks.tracklink.vcslinks.cache.impl.VirtualFileRevision;
import com.almworks.util.Log;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.TextEditorLocation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.JdkOrderEntry;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.TextChunk;
import com.intellij.usages.Usage;
import com.intellij.usages.UsagePresentation;
import com.intellij.usages.rules.MergeableUsage;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.UsageInFile;
import com.intellij.usages.rules.UsageInLibrary;
import com.intellij.usages.rules.UsageInModule;
import com.intellij.util.Icons;

import java.awt.Font;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class VCSLinkUsage implements Usage, UsageInModule, UsageInLibrary, UsageInFile, PsiElementUsage, MergeableUsage {
   /**
    * Short date and time in the default locale, shared by every row's text.
    */
   private static final DateFormat DATETIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
   private static final TextChunk TEXT_SPACE = new TextChunk(null, " ");
   private static final TextChunk TEXT_BY = new TextChunk(null, " by ");

   /**
    * Shared by all instances: each change type's text attributes are built once, on first use, and
    * then reused.
    */
   private static Map<DifferenceType, TextAttributes> myTextAttributesMap = new HashMap<DifferenceType, TextAttributes>(4);
   private final UsageInfo myUsageInfo;
   private VirtualFileRevision myRevision;
   private Project myProject;

   private VCSLinkUsagePresentation myPresentation;

   /**
    * Private: instances come only through create, which FindUtils calls once per revision.
    */
   private VCSLinkUsage(UsageInfo usageInfo, VirtualFileRevision revision, Project project) {
      myUsageInfo = usageInfo;
      myRevision = revision;
      myProject = project;
      myPresentation = new VCSLinkUsagePresentation();
   }

   @Nullable public static VCSLinkUsage create(UsageInfo usageInfo, VirtualFileRevision revision, Project project) {
      return new VCSLinkUsage(usageInfo, revision, project);
   }

   public Date getDate() {
      return myRevision.getDate();
   }

   private String getUser() {
      return myRevision.getUser();
   }

   public boolean isValid() {
      return true;
   }

   public boolean isReadOnly() {
      return true;
   }

   /**
    * Offset is the usage's start offset plus the element's start in the file. Returns null when
    * there is no file or no editor is selected for it.
    */
   public FileEditorLocation getLocation() {
      VirtualFile virtualFile = getFile();
      if (virtualFile == null) return null;
      FileEditor editor = FileEditorManager.getInstance(myProject).getSelectedEditor(virtualFile);
      if (editor == null) return null;
      return new TextEditorLocation(myUsageInfo.startOffset + getElement().getTextRange().getStartOffset(),
         (TextEditor)editor);
   }

   /**
    * Both selecting and highlighting open the revision diff, as navigate does nothing.
    */
   public void selectInEditor() {
      showRevisionPair();
   }

   public void highlightInEditor() {
      showRevisionPair();
   }

   public UsagePresentation getPresentation() {
      return myPresentation;
   }

   /**
    * Nothing is shown when no revision pair is found, or the found revision has none before it. VCS and I/O failures
    * are logged as warnings and not rethrown.
    */
   private void showRevisionPair() {
      try {
         // Asks VCSUtil for revisions around this revision's date using its MIN_DIFF setting; the
         // first revision of the pair is required before any diff is opened.
         Pair<VcsFileRevision, VcsFileRevision> revisionPair = VCSUtil.getAppropriateRevisionPair(myProject,
            myRevision.getVirtualFile(), getDate(), VCSUtil.MIN_DIFF);

         if (revisionPair == null || revisionPair.getFirst() == null) {
            return;
         }
         VCSUtil.showDiffDialog(revisionPair.getFirst(), revisionPair.getSecond(),
            myProject, myRevision.getVirtualFile());
      } catch (VcsException e) {
         Log.warn(null, e);
      } catch (IOException e) {
         Log.warn(null, e);
      }
   }

   public void navigate(boolean requestFocus) {
   }

   public boolean canNavigate() {
      return false;
   }

   public boolean canNavigateToSource() {
      return false;
   }

   /**
    * Resolves the module through the project's file index; returns null when the usage has no
    * virtual file.
    */
   public Module getModule() {
      if (!isValid()) {
         return null;
      }
      final PsiElement element = getElement();
      final VirtualFile virtualFile = getFile();
      if (virtualFile == null) return null;
      final ProjectRootManager projectRootManager = ProjectRootManager.getInstance(element.getProject());
      final ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
      return fileIndex.getModuleForFile(virtualFile);
   }

   /**
    * Only compiled elements or files in library sources are checked, and the first library or JDK
    * order entry found is returned; all other files give null.
    */
   public OrderEntry getLibraryEntry() {
      if (!isValid()) {
         return null;
      }
      final PsiElement element = getElement();
      final PsiFile psiFile = element.getContainingFile();
      final VirtualFile virtualFile = getFile();
      if (virtualFile == null) return null;
      final ProjectRootManager projectRootManager = ProjectRootManager.getInstance(element.getProject());
      final ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
      if (psiFile instanceof PsiCompiledElement || fileIndex.isInLibrarySource(virtualFile)) {
         final java.util.List<OrderEntry> orders = fileIndex.getOrderEntriesForFile(psiFile.getVirtualFile());
         for (OrderEntry order : orders) {
            if (order instanceof LibraryOrderEntry || order instanceof JdkOrderEntry) {
               return order;
            }
         }
      }
      return null;
   }

   /**
    * Each call stores this revision's change type and modification date on the virtual file as
    * user data, overwriting any values from earlier calls, where VCSUtil keys can read them.
    */
   public VirtualFile getFile() {
      PsiElement element = getElement();
      if (element == null) return null;
      PsiFile containingFile = element.getContainingFile();
      if (containingFile == null) return null;
      VirtualFile file = containingFile.getVirtualFile();
      if (file != null) {
         file.putUserData(VCSUtil.VCS_DIFFERENCE_TYPE, myRevision.getDifferenceType());
         file.putUserData(VCSUtil.VCS_MODIFICATION_DATE, myRevision.getDate());
      }
      return file;
   }

   public PsiElement getElement() {
      return myUsageInfo.getElement();
   }

   public boolean isNonCodeUsage() {
      return false;
   }

    public boolean merge(MergeableUsage mergeableUsage) {
        return false;
    }

    public void reset() {
    }

   private class VCSLinkUsagePresentation implements UsagePresentation {
      public String getTooltipText() {
         return null;
      }

      /**
       * Makes five chunks (change type, space, date, " by ", user) when the user name is
       * non-empty, or just the first three when it is null or empty.
       */
      public TextChunk[] getText() {
         final DifferenceType differenceType = myRevision.getDifferenceType();
         // The change-type chunk alone is colored, with the attributes cached for that type.
         TextChunk action = new TextChunk(getTextAttributes(differenceType), differenceType.getDisplayName());
         TextChunk date = new TextChunk(null, DATETIME_FORMAT.format(getDate()));
         final String userName = getUser();
         if (userName != null && userName.length() > 0) {
            TextChunk user = new TextChunk(null, userName);
            return new TextChunk[]{action, TEXT_SPACE, date, TEXT_BY, user};
         } else {
            return new TextChunk[]{action, TEXT_SPACE, date};
         }
      }

      public Icon getIcon() {
         return Icons.SMALL_VCS_CONFIGURABLE;
      }

      /**
       * The lookup and insert both use the static map, so the first call for a type creates the
       * attributes that every later row reuses.
       */
      public TextAttributes getTextAttributes(DifferenceType differenceType) {
         TextAttributes textAttributes = myTextAttributesMap.get(differenceType);
         if (textAttributes == null) {
            // Foreground and background come from the change type, with plain font and no effect.
            textAttributes = new TextAttributes(
               differenceType.getForegroung(), differenceType.getBackgroung(), null, null, Font.PLAIN);
            myTextAttributesMap.put(differenceType, textAttributes);
         }
         return textAttributes;
      }
   }
}
