/*
 * Carries state between wizard steps: a string map that one step writes on commit and a later step
 * reads. It also controls the wizard's Next and Finish buttons.
 */
package com.almworks.tracklink.wizards;

import com.intellij.util.containers.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Controls step-to-step communication and changes in wizard
 */
class StepManager {
    public static final String BUGZILLA_KEY = "Bugzilla";
    public static final String JIRA_KEY = "Jira";
    /**
     * Values may be null. A step puts null under a key to clear it, and get returns null both then
     * and for a key never put.
     */
    private final HashMap<String, String> myMap = new HashMap<String, String>();
    /**
     *  Link to wizard
     */
    private CustomWizard myWizard;

    /**
     * Button calls go straight to this wizard, so it must be non-null.
     */
    public StepManager(@NotNull CustomWizard wizard) {
        myWizard = wizard;
    }

    public String get(String key) {
        return myMap.get(key);
    }

    public void put(String key, String value) {
        myMap.put(key, value);
    }

    public void setNextButtonEnabled(boolean enabled) {
        myWizard.getNextButton().setEnabled(enabled);
    }

    public void setFinishButtonEnabled(boolean enabled) {
        myWizard.getFinishButton().setEnabled(enabled);
    }
}
