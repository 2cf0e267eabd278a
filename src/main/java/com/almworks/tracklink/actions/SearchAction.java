/*
 * Asks for a comma-separated list of issue URLs, rewrites each one through the indexer's patterns,
 * and runs a usage search for the results. update enables the action only when there is a project
 * and FindUtils offers a pattern indexer.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracklink.PatternIndexer;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.findusages.FindUtils;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;

import java.util.regex.Matcher;

/** Handles search by pattern-based code. */
public class SearchAction extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    Project project = (Project) e.getDataContext().getData(DataConstants.PROJECT);
    e.getPresentation().setEnabled(project != null && FindUtils.getPatternIndexer() != null);
  }

  public void actionPerformed(AnActionEvent e) {
    Project project = (Project) e.getDataContext().getData(DataConstants.PROJECT);
    if (project == null)
      return;
    String[] urls = getURLs(project);
    if (urls.length == 0) {
      return;
    }
    PatternIndexer patternIndexer = FindUtils.getPatternIndexer();
    if (patternIndexer != null) {
      // Patterns apply in indexer order and each rewrite is stored back into urls, so a later
      // pattern sees the already rewritten text. A URL is rewritten by a pattern's replace pattern
      // only if it matches that pattern as a whole, since matches is used rather than find.
      CodeLinkType[] indexedPatterns = patternIndexer.getIndexPatterns();
      for (CodeLinkType pattern : indexedPatterns) {
        for (int j = 0; j < urls.length; j++) {
          String url = urls[j];
          Matcher matcher = pattern.getPattern().matcher(url);
          if (matcher.matches()) {
            urls[j] = matcher.replaceAll(pattern.getReplacePattern());
          }
        }
      }
    }
    FindUtils.findUsages(project, urls);
  }

  private String[] getURLs(Project project) {
    String url = Messages.showInputDialog(project,
      StringBundle.get("search.message"), StringBundle.get("search.title"), Messages.getQuestionIcon());
    // A cancelled dialog or empty input yields an empty array, which makes actionPerformed stop
    // before searching.
    if (StringUtil.isEmpty(url)) {
      return new String[0];
    }
    // Splitting and then trimming turns " A-1 , B-2" into "A-1" and "B-2". String.split drops
    // trailing empty pieces, so "A-1," gives one element, while "A-1,,B-2" keeps an empty middle
    // one.
    String[] strings = url.split(",");
    for (int i = 0; i < strings.length; i++) {
      strings[i] = strings[i].trim();
    }
    return strings;
  }

}
