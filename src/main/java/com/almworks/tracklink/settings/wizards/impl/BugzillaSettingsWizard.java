package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;

import java.awt.Component;
import java.net.MalformedURLException;
import java.util.regex.Matcher;

import org.jetbrains.annotations.Nullable;

/**
 * Links "bug 1234", "bug #1234" or "bug id: 1234" to the bug's page on a Bugzilla server.
 */
public class BugzillaSettingsWizard implements PatternSettingsWizard {
    public String getName() {
        return StringBundle.get("wizard.bugzilla.name");
    }

    /**
     * Asks for the server's address until it is a good one or the user cancels.
     */
    @Nullable
    public Pair<String, String> requestUser(Component parent) {
        String url = "";
        while (true) {
            url = Messages.showInputDialog(parent, StringBundle.get("wizard.bugzilla.prompt"),
                StringBundle.get("wizard.pattern.title"), Messages.getQuestionIcon(), url, null);
            if (url == null)
                return null;
            try {
                return createPatterns(url);
            } catch (MalformedURLException e) {
                Messages.showErrorDialog(parent, StringBundle.get("step2.warning.badurl"), StringBundle.get("wizard.pattern.title"));
            }
        }
    }

    public static Pair<String, String> createPatterns(String url) throws MalformedURLException {
        String base = Matcher.quoteReplacement(Utils.normalizeBugzillaURL(url));
        return Pair.create("bug\\s*(id:)?\\s*#?(\\d{4,8})\\b", base + "show_bug.cgi?id=$2");
    }
}
