package com.almworks.tracklink.vcslinks.comments;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.CheckinOptions;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLinkType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the commit message: the user's comment, then one reference per checked issue, written the
 * way a link type reads it (its visual id), so CommentParser finds the same issues in the message.
 * Options: the summary after each reference, one issue per line or all on one line, the user's
 * comment replaced, and a maximum line length that cuts summaries (never references).
 */
public final class CommentMaker {
  private static final String SUMMARY_SEPARATOR = " - ";
  private static final String ISSUE_SEPARATOR = ", ";
  private static final String ELLIPSIS = "...";

  private final String myUserComment;
  private final List<ArtifactInfo> myInfos;
  private final IssueLinkModel myModel;
  private final CheckinOptions myOptions;

  public CommentMaker(String userComment, List<ArtifactInfo> checkedInfos, IssueLinkModel model, CheckinOptions options) {
    myUserComment = userComment != null ? userComment : "";
    myInfos = checkedInfos;
    myModel = model;
    myOptions = options;
  }

  /**
   * With no checked issue, the user's comment is returned unchanged.
   */
  @NotNull
  public String getMessage() {
    if (myInfos.isEmpty())
      return myUserComment;
    int columns = myOptions.getMaximumColumns() > 0 ? myOptions.getMaximumColumns() : Integer.MAX_VALUE;
    boolean multiline = myOptions.isAllowMultiline();
    // On one line, each issue gets an equal share of it.
    int width = multiline || columns == Integer.MAX_VALUE ? columns :
      columns / myInfos.size() - ISSUE_SEPARATOR.length();
    StringBuilder issues = new StringBuilder();
    for (ArtifactInfo info : myInfos) {
      if (issues.length() > 0)
        issues.append(multiline ? "\n" : ISSUE_SEPARATOR);
      issues.append(getIssueText(info, width));
    }
    String comment = myUserComment.replaceFirst("\\s+$", "");
    if (myOptions.isReplaceUserComment() || comment.length() == 0)
      return issues.toString();
    return comment + "\n" + issues;
  }

  private String getIssueText(ArtifactInfo info, int width) {
    String reference = getReference(info);
    String summary = myOptions.isIncludeSummary() ? info.getPresentation(GenericKeys.SUMMARY) : null;
    if (summary == null)
      return reference;
    summary = summary.replaceAll("\\s+", " ").trim();
    int room = width - reference.length() - SUMMARY_SEPARATOR.length();
    if (summary.length() > room)
      summary = room > ELLIPSIS.length() ? summary.substring(0, room - ELLIPSIS.length()) + ELLIPSIS : "";
    return summary.length() == 0 ? reference : reference + SUMMARY_SEPARATOR + summary;
  }

  /**
   * The visual id of the first link type that recognises the issue's URL; else its ID, else the URL.
   */
  private String getReference(ArtifactInfo info) {
    String url = info.getUrl();
    for (CodeLinkType type : myModel.getReferenceTypes()) {
      String visualID = type.getVisualID(url);
      if (visualID != null)
        return visualID;
    }
    String id = info.getPresentation(GenericKeys.ID);
    return id != null ? id : url;
  }
}
