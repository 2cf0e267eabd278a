/*
 * Asks for a Bugzilla server's address through the inherited prompt loop and turns it into a
 * search regex and a URL replacement. The public static createPatterns builds the same pair
 * without a dialog.
 */
package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Pair;

import java.net.MalformedURLException;
import java.util.regex.Matcher;

/**
 * Links "bug 1234", "bug #1234" or "bug id: 1234" to the bug's page on a Bugzilla server.
 */
public class BugzillaSettingsWizard extends AddressSettingsWizard {
    public String getName() {
        return StringBundle.get("wizard.bugzilla.name");
    }

    protected String getPrompt() {
        return StringBundle.get("wizard.bugzilla.prompt");
    }

    protected Pair<String, String> createPatternsFor(String url) throws MalformedURLException {
        return createPatterns(url);
    }

    public static Pair<String, String> createPatterns(String url) throws MalformedURLException {
        // Quoting keeps any '\' or '$' in the address from being read as part of the replacement
        // syntax.
        String base = Matcher.quoteReplacement(Utils.normalizeBugzillaURL(url));
        // Group 2 holds 4 to 8 digits: "bug #12345" gives the address plus
        // "show_bug.cgi?id=12345", while "bug 123" does not match.
        return Pair.create("bug\\s*(id:)?\\s*#?(\\d{4,8})\\b", base + "show_bug.cgi?id=$2");
    }
}
