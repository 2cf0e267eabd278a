package com.almworks.tracklink.settings.wizards;

import com.intellij.openapi.util.Pair;

import java.awt.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Fills a link type for a known kind of issue tracker. The edit form shows one button per wizard.
 */
public interface PatternSettingsWizard {
    /**
     * The button text; an '&' marks the mnemonic.
     */
    String getName();

    /**
     * Asks the user what the wizard needs to know.
     *
     * @return the search pattern and the URL replacement, or null when the user cancelled
     */
    @Nullable
    Pair<String, String> requestUser(Component parent);
}
