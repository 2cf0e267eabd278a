package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.util.Pair;

import java.net.MalformedURLException;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SettingsWizardsTest {
  @Test
  public void eachWizardTurnsASampleReferenceIntoTheTrackersURL() throws MalformedURLException {
    assertLink(BugzillaSettingsWizard.createPatterns(" bugzilla.example.com/bz/index.cgi "),
      StringBundle.get("step2.content.sample.bugzilla"), "http://bugzilla.example.com/bz/show_bug.cgi?id=12345");
    assertLink(JIRASettingsWizard.createPatterns("https://jira.example.com:8443/browse/ABC-1"),
      StringBundle.get("step2.content.sample.jira"), "https://jira.example.com:8443/browse/PRJ-123");
    assertLink(new SunSettingsWizard().requestUser(null), "sun bug 4670071",
      "http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=4670071");
  }

  /**
   * As the wizard's preview shows it, and the link type made of the pair recognises the URL.
   */
  private static void assertLink(Pair<String, String> pair, String sample, String url) {
    assertEquals(url, Pattern.compile(pair.getFirst()).matcher(sample).replaceAll(pair.getSecond()));
    assertNotNull(new CodeLinkType(pair.getFirst(), pair.getSecond()).getVisualID(url));
  }

  @Test
  public void badAddressesAreRefused() {
    for (String url : new String[] {"  ", "http://", "xyz://host/"}) {
      try {
        BugzillaSettingsWizard.createPatterns(url);
        fail(url);
      } catch (MalformedURLException expected) {
      }
      try {
        JIRASettingsWizard.createPatterns(url);
        fail(url);
      } catch (MalformedURLException expected) {
      }
    }
  }
}
