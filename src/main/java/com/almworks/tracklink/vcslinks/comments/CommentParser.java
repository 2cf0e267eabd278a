/*
 * Pulls link strings out of a comment. It runs each reference type's regex over the text and
 * expands that type's replace pattern for every match. The list is built on the first getUrls call
 * and cached. A null comment is treated as empty, which yields an empty list.
 */
package com.almworks.tracklink.vcslinks.comments;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLinkType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class CommentParser {

  private final String myComment;
  private List<String> myUrls = null;
  private final IssueLinkModel myModel;

  public CommentParser(String comment, IssueLinkModel model) {
    myComment = comment != null ? comment : "";
    myModel = model;
  }

  @NotNull
  public List<String> getUrls() {
    // Later calls return the same cached list instance without re-parsing, even if the model's
    // reference types have changed since.
    if (myUrls == null)
      myUrls = buildUrls();
    return myUrls;
  }

  private List<String> buildUrls() {

    if (myComment.length() == 0)
      return Collections.emptyList();

    // Get reference types
    List<String> foundURLs = new ArrayList<String>();
    List<CodeLinkType> types = myModel.getReferenceTypes();
    for (CodeLinkType type : types) {

      Pattern pattern = type.getPattern();
      if (pattern == null)
        continue; // It is possible and legal

      String replacePattern = type.getReplacePattern().trim();
      if (replacePattern.length() == 0) {
        // It is possible and legal
        continue;
      }

      Matcher matcher = pattern.matcher(myComment);
      StringBuffer buf = new StringBuffer();
      int customBeginIndex = 0;
      while (matcher.find()) {
        int difference = matcher.start() - customBeginIndex;
        customBeginIndex = matcher.end();

        // appendReplacement first copies the text between the previous match end and this match
        // start, then the expansion. So the expansion starts difference chars past the old buffer
        // end. Example: previous match ended at 9, this one starts at 14, buffer length 20. The
        // gap " and " is 5 chars, so the expansion is read from index 25.
        int customBufBeginIndex = buf.length() + difference;
        matcher.appendReplacement(buf, replacePattern);
        if (buf.length() < customBufBeginIndex) {
          assert false : buf + " " + myComment; // should not happen
          break;
        }
        String customCodeReference = buf.substring(customBufBeginIndex);
        // A match whose replacement expands to nothing adds no entry.
        if (customCodeReference.length() > 0) {
          foundURLs.add(customCodeReference);
        }
      }
    }
    return foundURLs;
  }

}
