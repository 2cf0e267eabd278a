package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Pair;

import java.net.MalformedURLException;
import java.util.regex.Matcher;

/**
 * Links issue keys such as "ABC-123" to the page on a JIRA server.
 */
public class JIRASettingsWizard extends AddressSettingsWizard {
    public String getName() {
        return StringBundle.get("wizard.jira.name");
    }

    protected String getPrompt() {
        return StringBundle.get("wizard.jira.prompt");
    }

    protected Pair<String, String> createPatternsFor(String url) throws MalformedURLException {
        return createPatterns(url);
    }

    public static Pair<String, String> createPatterns(String url) throws MalformedURLException {
        String base = Matcher.quoteReplacement(Utils.normalizeJIRAURL(url));
        return Pair.create("\\b([A-Z][A-Z0-9_]+-\\d+)\\b", base + "browse/$1");
    }
}
