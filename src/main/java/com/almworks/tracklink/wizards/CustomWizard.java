/*
 * Adapts the IDE wizard base class by dropping the last component of the bottom button panel and
 * turning help into a no-op. It also exposes the Next and Finish buttons publicly, so StepManager
 * can enable or disable them.
 */
package com.almworks.tracklink.wizards;

import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.openapi.project.Project;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;

/**
 * Simple override of AbstractWizard
 * On purpose of removing help button
 */
class CustomWizard extends AbstractWizard {

    public CustomWizard(String title, Project project) {
        super(title, project);    
    }


    /**
     * Made public so code holding the wizard can run the superclass initialization.
     */
    public void init() {
        super.init();
    }

    protected JComponent createSouthPanel() {
        final JComponent panel = super.createSouthPanel();
        final Component[] components = panel.getComponents();
        // Removes whatever component the superclass placed last. This assumes the panel has at
        // least one component.
        panel.remove(components[components.length - 1]);
        return panel;
    }

    protected void helpAction() {
        // nothing
    }

    @NonNls
    protected String getHelpID() {
        // to hide help itself
        return null;
    }

    public JButton getNextButton() {
        return super.getNextButton();
    }

    public JButton getFinishButton() {
        return super.getFinishButton();
    }
}
