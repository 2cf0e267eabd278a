/*
 * Builds a link model with a bug-number pattern of 4 to 8 digits and an upper-case key pattern.
 * From one user comment and three issues it makes a commit message under each of the 16
 * combinations of four checkin options. Each message must parse back to exactly the three issue
 * URLs and keep or drop the user's line as replaceUserComment says. It must also have one or three
 * issue lines, respect the column limit, and include summaries only when they are allowed and fit.
 */
package com.almworks.tracklink.vcslinks.comments;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.ArtifactPresentationKey;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.CheckinOptions;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLinkType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommentMakerTest {
  private static final String BUGZILLA = "http://bugs.example.com/show_bug.cgi?id=";
  private static final String JIRA = "http://jira.example.com/browse/";

  @Test
  public void messageIsParsedBackToTheCheckedIssuesUnderEachOption() {
    IssueLinkModel model = new IssueLinkModel();
    // $2 is the digits, since group 1 is the optional "id:".
    model.add(new CodeLinkType("bug\\s*(id:)?\\s*#?(\\d{4,8})\\b", BUGZILLA + "$2"));
    model.add(new CodeLinkType("\\b([A-Z][A-Z0-9_]+-\\d+)\\b", JIRA + "$1"));
    model.apply();
    // The second summary has a double space and a newline, which the message must turn into single
    // spaces; the third issue has no summary.
    List<ArtifactInfo> infos = Arrays.asList(info(BUGZILLA + "12345", "Crash when the main window closes"),
      info(JIRA + "ABC-7", "Wrong  colour\nof the toolbar"), info(BUGZILLA + "23456", null));
    // Given in sorted order, to match the parsed URLs once they are sorted.
    List<String> expected = Arrays.asList(BUGZILLA + "12345", BUGZILLA + "23456", JIRA + "ABC-7");
    // Each bit sets one option: bit 0 summary, bit 1 multiline, bit 2 replace, bit 3 a 40-column
    // limit (0 means none). For example, 5 means summary and replace, one line, no limit.
    for (int flags = 0; flags < 16; flags++) {
      CheckinOptions options = new CheckinOptions();
      options.setIncludeSummary((flags & 1) != 0);
      options.setAllowMultiline((flags & 2) != 0);
      options.setReplaceUserComment((flags & 4) != 0);
      options.setMaximumColumns((flags & 8) != 0 ? 40 : 0);
      String message = new CommentMaker("Fixed the crash\n", infos, model, options).getMessage();
      List<String> urls = new ArrayList<String>(new CommentParser(message, model).getUrls());
      Collections.sort(urls);
      assertEquals(message, expected, urls);

      List<String> lines = new ArrayList<String>(Arrays.asList(message.split("\n")));
      // remove returns whether the line was there, so the user's line must be present exactly when
      // it is not replaced.
      assertEquals(message, !options.isReplaceUserComment(), lines.remove("Fixed the crash"));
      // Multiline mode gives one line per issue; otherwise all three issues share a single line.
      assertEquals(message, options.isAllowMultiline() ? 3 : 1, lines.size());
      for (String line : lines)
        assertTrue(message, options.getMaximumColumns() == 0 || line.length() <= options.getMaximumColumns());
      // on one line of 40 columns there is no room left for summaries
      assertEquals(message, options.isIncludeSummary() && (options.isAllowMultiline() || (flags & 8) == 0),
        message.contains("Wrong colour of the toolbar"));
    }
    // With no issues and default options, the message is the comment unchanged, with no newline
    // added.
    assertEquals("Fixed", new CommentMaker("Fixed", Collections.<ArtifactInfo>emptyList(), model,
      new CheckinOptions()).getMessage());
  }

  private static ArtifactInfo info(final String url, final String summary) {
    return new ArtifactInfo() {
      public String getUrl() {
        return url;
      }

      public ArtifactInfoStatus getStatus() {
        return ArtifactInfoStatus.OK;
      }

      public long getTimestamp() {
        return 0;
      }

      @SuppressWarnings("unchecked")
      public <T> T getPresentation(ArtifactPresentationKey<T> key) {
        // Only the SUMMARY key itself, compared by reference, gives the summary; every other key
        // gives null.
        return key == GenericKeys.SUMMARY ? (T) summary : null;
      }

      public Collection<ArtifactPresentationKey> getApplicableKeys() {
        return Collections.<ArtifactPresentationKey>singleton(GenericKeys.SUMMARY);
      }
    };
  }
}
