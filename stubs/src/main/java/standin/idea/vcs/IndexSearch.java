/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The index-pattern (TODO) search: occurrences of a pattern inside the comments of a file, each range the exact
 * match, and the project's files that hold any occurrence of the index-pattern providers' patterns.
 */
package standin.idea.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.javadoc.PsiDocToken;
import com.intellij.psi.search.IndexPattern;
import com.intellij.psi.search.IndexPatternOccurrence;
import com.intellij.psi.search.IndexPatternProvider;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.searches.IndexPatternSearch;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.Argument;
import net.bytebuddy.matcher.ElementMatchers;

import standin.idea.Host;
import standin.idea.HostProject;

public final class IndexSearch {
  private IndexSearch() {
  }

  /**
   * Sets IndexPatternSearch's instance: a subclass made at run time (a subclass compiled here would need the trove
   * types of its superclass at compile time) whose counts and queries run {@link #find}.
   */
  public static void install() throws Exception {
    IndexPatternSearch search = new ByteBuddy().subclass(IndexPatternSearch.class)
      .method(ElementMatchers.named("getOccurrencesCountImpl")).intercept(MethodDelegation.to(Counter.class))
      .make().load(IndexSearch.class.getClassLoader(), ClassLoadingStrategy.Default.INJECTION).getLoaded().newInstance();
    search.registerExecutor(new QueryExecutor<IndexPatternOccurrence, IndexPatternSearch.SearchParameters>() {
      public boolean execute(IndexPatternSearch.SearchParameters parameters, Processor<IndexPatternOccurrence> consumer) {
        IndexPattern[] patterns = parameters.getPattern() != null ? new IndexPattern[]{parameters.getPattern()}
          : parameters.getPatternProvider().getIndexPatterns();
        for (IndexPattern pattern : patterns)
          for (IndexPatternOccurrence occurrence : find(parameters.getFile(), pattern))
            if (parameters.getRange() == null || parameters.getRange().contains(occurrence.getTextRange()))
              if (!consumer.process(occurrence))
                return false;
        return true;
      }
    });
    IndexPatternSearch.INDEX_PATTERN_SEARCH_INSTANCE = search;
  }

  /** The body of getOccurrencesCountImpl(PsiFile, IndexPattern | IndexPatternProvider). */
  public static class Counter {
    public static int count(@Argument(0) PsiFile file, @Argument(1) Object patterns) {
      return (patterns instanceof IndexPattern ? IndexPatternSearch.search(file, (IndexPattern)patterns)
        : IndexPatternSearch.search(file, (IndexPatternProvider)patterns)).findAll().size();
    }
  }

  /** The pattern's matches inside the file's comments (a match never reaches past its comment). */
  static List<IndexPatternOccurrence> find(final PsiFile file, final IndexPattern pattern) {
    List<IndexPatternOccurrence> found = new ArrayList<IndexPatternOccurrence>();
    if (pattern.getPattern() == null)
      return found;
    Matcher matcher = pattern.getPattern().matcher(file.getText());
    for (TextRange comment : comments(file)) {
      matcher.region(comment.getStartOffset(), comment.getEndOffset());
      while (matcher.find())
        if (matcher.end() > matcher.start()) {
          final TextRange range = new TextRange(matcher.start(), matcher.end());
          found.add(new IndexPatternOccurrence() {
            public PsiFile getFile() {
              return file;
            }

            public TextRange getTextRange() {
              return range;
            }

            public IndexPattern getPattern() {
              return pattern;
            }
          });
        }
    }
    return found;
  }

  /** The ranges of the file's comments (PsiComment or doc comment tokens), adjacent ones joined. */
  private static List<TextRange> comments(PsiFile file) {
    List<TextRange> ranges = new ArrayList<TextRange>();
    for (PsiElement element : file.getChildren()) {
      if (!(element instanceof PsiComment || element instanceof PsiDocToken))
        continue;
      TextRange range = element.getTextRange();
      TextRange last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
      if (last != null && last.getEndOffset() == range.getStartOffset())
        ranges.set(ranges.size() - 1, new TextRange(last.getStartOffset(), range.getEndOffset()));
      else
        ranges.add(range);
    }
    return ranges;
  }

  /** Finds the project's files with index-pattern occurrences; the rest of the search helper is not reached. */
  public abstract static class SearchHelper implements PsiSearchHelper {
    private final HostProject myProject;

    protected SearchHelper(HostProject project) {
      myProject = project;
    }

    public PsiFile[] findFilesWithTodoItems() {
      List<PsiFile> files = new ArrayList<PsiFile>();
      collect(myProject.getBaseDir(), files);
      return files.toArray(new PsiFile[files.size()]);
    }

    private void collect(VirtualFile folder, List<PsiFile> files) {
      for (VirtualFile child : folder.getChildren()) {
        if (child.getName().startsWith("."))
          continue;
        if (child.isDirectory()) {
          collect(child, files);
          continue;
        }
        PsiFile file = PsiManager.getInstance(myProject).findFile(child);
        if (file != null)
          for (Object held : Host.getApplication().getStore().getHeld())
            if (held instanceof IndexPatternProvider && IndexPatternSearch.getOccurrencesCount(file, (IndexPatternProvider)held) > 0) {
              files.add(file);
              break;
            }
      }
    }
  }
}
