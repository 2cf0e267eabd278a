/*
 * Runs a search for one or more issue URLs and shows the hits in the IDE usage view. findUsages
 * resolves the project and asks for search settings, then showIssueLinks builds the usages, one
 * target per URL, and the view. createUsages runs two searches inside a progress task: code
 * comments whose link pattern rewrites to a requested URL, and VCS cache revisions recorded for
 * the URL. Code hits come first in the result, followed by VCS hits ordered by revision date.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.ModelCache;
import com.almworks.tracklink.PatternIndexer;
import com.almworks.tracklink.codelinks.CodeLink;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.codelinks.highlight.URLTextRange;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.almworks.tracklink.vcslinks.cache.impl.VirtualFileRevision;
import com.almworks.util.Log;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.IndexPatternOccurrence;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.searches.IndexPatternSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.UsageViewPresentation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.jetbrains.annotations.Nullable;

public class FindUtils {

   /**
    * May return null, and showIssueLinks then stops before any search or dialog.
    */
   @Nullable
   public static PatternIndexer getPatternIndexer() {
      return ModelCache.getInstance().getPatternIndexer();
   }

   /**
    * Returns quietly when the project or the pattern indexer is missing, so the user sees neither
    * a view nor a "not found" message.
    */
   private static void showIssueLinks(@Nullable Project project, FindUsagesSettings settings, String... urls) {
      PatternIndexer provider = getPatternIndexer();
      if (project == null || provider == null) {
         return;
      }
      // The boolean flags from the settings pick which of the two searches run; the refresh value
      // passes through to the VCS cache lookup.
      Usage[] usages = createUsages(project, settings.needSearchInCode(), settings.needSearchInVCS(),
         settings.getRefresh(), urls);

      IssueLinkUsageViewPresentation presentation = new IssueLinkUsageViewPresentation(
         settings.openInNewTab());

      // Targets are built from the same URL array, so the view header lists each requested URL
      // even when only some of them were found.
      UsageTarget[] targets = createUsageTargets(project, urls);
      showFindUsages(project, presentation, targets, usages);
   }

   /**
    * Returns, for every URL, each code occurrence whose link type rewrites it to exactly that URL,
    * paired with the element found there. A URL given twice in the array yields its matches twice,
    * while link types are already unique from filterCodeLinkTypes.
    */
   private static List<Pair<PsiElement, URLTextRange>> filterProject(PatternIndexer provider, Project project, String... urls) {
      CodeLinkType[] codeLinkTypes = filterCodeLinkTypes(provider.getIndexPatterns(), urls);
      PsiSearchHelper searchHelper = PsiManager.getInstance(project).getSearchHelper();
      // Only files that already hold index pattern occurrences are scanned; other files cannot
      // contain a code link.
      PsiFile[] files = searchHelper.findFilesWithTodoItems();
      List<Pair<PsiElement, URLTextRange>> foundElements = new ArrayList<Pair<PsiElement, URLTextRange>>();
      for (String url : urls) {
         for (CodeLinkType codeLinkType : codeLinkTypes) {
            for (PsiFile file : files) {
               // The cheap count check keeps the full occurrence search off files with no hit for
               // this link type.
               int issuesCount = IndexPatternSearch.getOccurrencesCount(file, codeLinkType);
               if (issuesCount > 0) {
                  Collection<IndexPatternOccurrence> occurrences =
                     IndexPatternSearch.search(file, codeLinkType).findAll();
                  for (IndexPatternOccurrence indexPatternOccurrence : occurrences) {
                     TextRange textRange = indexPatternOccurrence.getTextRange();
                     String codeFragment = file.getText().substring(textRange.getStartOffset(), textRange.getEndOffset());
                     Matcher matcher = codeLinkType.getPattern().matcher(codeFragment);
                     // replaceAll rewrites the matched fragment through the type's replacement
                     // pattern; a hit needs the whole result, including any text the pattern left
                     // unmatched, to equal the URL.
                     String fragmentURL = matcher.replaceAll(codeLinkType.getReplacePattern());
                     if (url.equals(fragmentURL)) {
                        URLTextRange urlTextRange = new URLTextRange(
                           textRange.getStartOffset(), textRange.getEndOffset(),
                           new CodeLink(codeFragment, fragmentURL), codeLinkType, false);
                        // The element is looked up one character past the start of the occurrence
                        // rather than at its first offset.
                        foundElements.add(Pair.create(file.findElementAt(textRange.getStartOffset() + 1),
                           urlTextRange));
                     }
                  }
               }
            }
         }
      }
      return foundElements;
   }

   /**
    * Yields one URLUsageTarget per URL, in the same order as the input.
    */
   private static UsageTarget[] createUsageTargets(Project project, String... urls) {
      UsageTarget[] result = new UsageTarget[urls.length];
      for (int i = 0; i < urls.length; i++) {
         result[i] = new URLUsageTarget(project, urls[i]);
      }
      return result;
   }

   /**
    * Fills the usages list from a Runnable that must run to completion before the array is built,
    * so every path below runs it synchronously: through Application, through ProgressManager, or
    * directly.
    */
   private static Usage[] createUsages(Project project, boolean searchInCode, boolean searchInVCS, @Nullable Boolean refresh,
                                       String... urls) {
      final List<Usage> usages = new ArrayList<Usage>();
      final String title = StringBundle.get("find.progress.title", urls.length);
      final Runnable runnable = new Runnable() {
         public void run() {
            if (searchInCode) {
               usages.addAll(createCodeLinkUsages(project, urls));
            }
            if (searchInVCS) {
               usages.addAll(createVCSUsages(project, refresh, urls));
            }
         }
      };

      /*
      runProcessWithProgressSynchronously() is looked up reflectively because it lives in
      different classes depending on the IntelliJ IDEA build
      */
      boolean wasInvoked = false;

      // try the old method runProcessWithProgressSynchronously() from Application class
      try {
         // A class or method that cannot be found or reached only moves the search on to the next
         // option.
         Class<?> aClass = Class.forName("com.intellij.openapi.application.Application");
         Method method = aClass.getMethod("runProcessWithProgressSynchronously",
            Runnable.class, String.class, boolean.class, Project.class);
         method.invoke(ApplicationManager.getApplication(), runnable, title, true, project);
         wasInvoked = true;
         Log.debug("Build #4155 or earlier");
      } catch (ClassNotFoundException e) {
         // nothing to do
      } catch (NoSuchMethodException e) {
         // nothing to do
      } catch (IllegalAccessException e) {
         // nothing to do
      } catch (InvocationTargetException e) {
         // the search itself failed: not run again
         throw new RuntimeException(e.getCause());
      }
      // Reached when the Application variant could not be found or called; the search has not run
      // yet.
      if (!wasInvoked) {
         // try the new method runProcessWithProgressSynchronously() from ProgressManager class
         try {
            Class<?> aClass = Class.forName("com.intellij.openapi.progress.ProgressManager");
            Method method = aClass.getMethod("runProcessWithProgressSynchronously",
               Runnable.class, String.class, boolean.class, Project.class);
            method.invoke(ProgressManager.getInstance(), runnable, title, true, project);
            wasInvoked = true;
            Log.debug("Build #5201 or later");
         } catch (ClassNotFoundException e) {
            // nothing to do
         } catch (NoSuchMethodException e) {
            // nothing to do
         } catch (IllegalAccessException e) {
            // nothing to do
         } catch (InvocationTargetException e) {
            // the search itself failed: not run again
            throw new RuntimeException(e.getCause());
         }
      }
      // Neither progress method could be called, so the search runs on the current thread with no
      // progress dialog.
      if (!wasInvoked) {
         // no progress for this build
         Log.error("Cannot invoke runProcessWithProgressSynchronously(), invoke without Progress");
         runnable.run();
      }

      // Code usages come before VCS usages because the Runnable adds them in that order.
      return usages.toArray(new Usage[usages.size()]);
   }

   /**
    * Wraps each found element and its URL range as a CodeLinkUsage, keeping the order from
    * filterProject.
    */
   private static List<Usage> createCodeLinkUsages(Project project, String... urls) {
      List<Usage> usages = new ArrayList<Usage>();
      List<Pair<PsiElement, URLTextRange>> foundElements = filterProject(getPatternIndexer(), project, urls);
      for (Pair<PsiElement, URLTextRange> pair : foundElements) {
         usages.add(new CodeLinkUsage(new UsageInfo(pair.getFirst()), pair.getSecond()));

      }
      return usages;
   }

   /**
    * Returns an empty list when the project has no VCS cache.
    */
   private static List<Usage> createVCSUsages(Project project, Boolean refresh, String... urls) {
      List<Usage> usages = new ArrayList<Usage>();
      VCSCache cache = Utils.getVCSCache(project);
      if (cache != null) {
         // The linked set drops revisions shared by several URLs and keeps the order in which they
         // were first seen.
         Set<VirtualFileRevision> allRevisions = new LinkedHashSet<VirtualFileRevision>();
         // Only the first lookup that returns revisions uses the caller's refresh value; later
         // URLs pass FALSE. With refresh TRUE and URLs a, b, c, where a returns null, b is still
         // asked with TRUE, and c with FALSE.
         Boolean realRefresh = refresh;
         for (String url : urls) {
            Set<VirtualFileRevision> revisions = cache.getFiles(url, realRefresh);
            if (revisions != null) {
               realRefresh = Boolean.FALSE;
               allRevisions.addAll(revisions);
            }
         }
         List<VCSLinkUsage> vcsLinkUsages = new ArrayList<VCSLinkUsage>();
         for (VirtualFileRevision revision : allRevisions) {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(revision.getVirtualFile());
            if (psiFile == null || psiFile.getTextRange() == null) {
               // file deleted from VFS
               continue;
            }
            UsageInfo usageInfo = new UsageInfo(psiFile);
            // Revisions are dropped when create returns null.
            VCSLinkUsage usage = VCSLinkUsage.create(usageInfo, revision, project);
            if (usage != null) {
               vcsLinkUsages.add(usage);
            }
         }

         // sort usages by date
         Collections.sort(vcsLinkUsages, new Comparator<VCSLinkUsage>() {
            // Sorts ascending, so the oldest revision comes first in the view.
            public int compare(VCSLinkUsage o1, VCSLinkUsage o2) {
               return o1.getDate().compareTo(o2.getDate());
            }
         });
         usages.addAll(vcsLinkUsages);
      }
      return usages;
   }

   /**
    * Keeps each link type that gives a visual ID for at least one URL, each type only once, in the
    * order first matched. For URLs u1 and u2 with types A and B, where only B knows u1 and both
    * know u2, the result is B, then A.
    */
   public static CodeLinkType[] filterCodeLinkTypes(CodeLinkType[] types, String... urls) {
      List<CodeLinkType> result = new ArrayList<CodeLinkType>();
      for (String url : urls) {
         for (CodeLinkType linkType : types) {
            if (linkType.getVisualID(url) != null && !result.contains(linkType)) {
               result.add(linkType);
            }
         }
      }
      return result.toArray(new CodeLinkType[result.size()]);
   }

   private static void showFindUsages(Project project, UsageViewPresentation presentation, UsageTarget[] targets,
                                      Usage[] usages) {
      // With no usages, an info message is shown instead of an empty usage view.
      if (usages.length == 0) {
         Messages.showInfoMessage(project, StringBundle.get("usages.not.found"), StringBundle.get("usages.not.found.title"));
      } else {
         UsageViewManager uvm = UsageViewManager.getInstance(project);
         uvm.showUsages(targets, usages, presentation);
      }
   }

   /**
    * A null project is taken from the current data context; the settings step may also stop the
    * search by returning null.
    */
   public static void findUsages(Project project, String... urls) {
      if (project == null) {
         DataContext context = DataManager.getInstance().getDataContext();
         project = (Project) context.getData("project");
      }
      if (project == null) {
         // With assertions enabled this fails and reports the URLs; otherwise the call just
         // returns.
         assert false : urls;
         return;
      }
      FindUsagesSettings usagesSettings = FindUsagesActionUtil.getFindUsageSettings(project, urls);
      if (usagesSettings != null) {
         showIssueLinks(project, usagesSettings, urls);
      }
   }
}
