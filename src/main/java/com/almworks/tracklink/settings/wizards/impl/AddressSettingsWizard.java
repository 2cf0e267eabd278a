package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;

import java.awt.Component;
import java.net.MalformedURLException;

import org.jetbrains.annotations.Nullable;

/**
 * A wizard that makes the patterns from the address of the user's tracker server.
 */
abstract class AddressSettingsWizard implements PatternSettingsWizard {
    protected abstract String getPrompt();

    protected abstract Pair<String, String> createPatternsFor(String url) throws MalformedURLException;

    /**
     * Asks for the server's address until it is a good one or the user cancels.
     */
    @Nullable
    public Pair<String, String> requestUser(Component parent) {
        String url = "";
        while (true) {
            url = Messages.showInputDialog(parent, getPrompt(), StringBundle.get("wizard.pattern.title"),
                Messages.getQuestionIcon(), url, null);
            if (url == null)
                return null;
            try {
                return createPatternsFor(url);
            } catch (MalformedURLException e) {
                Messages.showErrorDialog(parent, StringBundle.get("step2.warning.badurl"), StringBundle.get("wizard.pattern.title"));
            }
        }
    }
}
