/*
 * Checks that a link type's search pattern and URL replacement can be turned around, so that a URL
 * built from a reference gives back a visual id, and that pairs which cannot be turned around give
 * no id at all. Each case is a row of strings run through the same assertions, with the pattern as
 * the failure message.
 */
package com.almworks.tracklink.codelinks;

import com.almworks.util.PatternInversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CodeLinkTypeTest {
  @Test
  public void visualIDIsReadBackFromTheURLsOfItsLinkType() {
    String[][] cases = {
      // search pattern, URL replacement, reference in a comment, visual id
      {"bug\\s*(id:)?\\s*#?(\\d{4,8})\\b", "http://b/show_bug.cgi?id=$2", "bug id: #12345", "bug 12345"},
      {"\\b([A-Z][A-Z0-9_]+-\\d+)\\b", "http://j/browse/$1", "ABC-12", "ABC-12"},
      {"#(\\d+)", "http://t/$1?again=$1", "#7", "#7"},
      {"(bug|issue)\\s*(\\d+)", "http://t/$2", "issue 7", "bug 7"},
      {"(?<key>[a-z]+)-(\\d+)", "http://t/$2/$1", "ab-7", "ab-7"},
      {"\\Qa.b\\E(\\d+)", "http://t/$0", "a.b12", "a.b12"},
    };
    for (String[] c : cases) {
      CodeLinkType type = new CodeLinkType(c[0], c[1]);
      // The URL is made the way a matched reference would be: every match of the pattern in the
      // comment text is replaced with the URL replacement.
      String url = type.getPattern().matcher(c[2]).replaceAll(c[1]);
      assertEquals(c[0], c[3], type.getVisualID(url));
      // Round trip: the visual id must itself match the pattern and rebuild the very same URL, so
      // in the fourth row "bug 7" gives the same address as "issue 7".
      assertEquals(c[0], url, type.getPattern().matcher(c[3]).replaceAll(c[1]));
      // A URL on another host must give null, not a partial id.
      assertNull(c[0], type.getVisualID("http://other/12345"));
    }
  }

  @Test
  public void patternsThatCannotBeInvertedAreRefused() {
    String[][] cases = {
      {"[a-z]+(\\d+)", "http://t/$1"},
      {"(\\d+)|([a-z]+)", "http://t/$1$2"},
      {"bug(\\d+)", "http://t/$2"},
      {"(?i)bug(\\d+)", "http://t/$1"},
      {"bug(\\d+)", ""},
    };
    for (String[] c : cases) {
      try {
        // Each refused pair must fail inversion with this exception; any other exception leaves
        // the method and fails the test.
        new PatternInversion(c[0], c[1]).invert();
        fail(c[0] + " " + c[1]);
      } catch (PatternInversion.InversionImpossibleException expected) {
      }
      // The link type built from a refused pair must answer null rather than an id.
      assertNull(new CodeLinkType(c[0], c[1]).getVisualID("http://t/12"));
    }
  }
}
