package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.util.Pair;

import java.awt.Component;

/**
 * Links "sun bug 4670071" to Sun's public bug database, whose address is fixed: nothing is asked.
 */
public class SunSettingsWizard implements PatternSettingsWizard {
    public String getName() {
        return StringBundle.get("wizard.sun.name");
    }

    public Pair<String, String> requestUser(Component parent) {
        return Pair.create("sun\\s*bug\\s*#?(\\d{7})\\b", "http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=$1");
    }
}
