/*
 * Shows a component's center panel in a modal dialog. Its OK button follows the component's
 * correctness reports, and Escape closes it as cancelled.
 */
package com.almworks.tracklink.dialogs;

import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class DialogWrapperImpl extends DialogWrapper {
    private JComponent myContent;
    private DialogOrientedComponent myComponent;

    public DialogWrapperImpl(JComponent invoker, DialogOrientedComponent component, String title) {
        super(invoker, false);
        myComponent = component;
        setTitle(title);
        setModal(true);
        // The content must be set before init(), because init() builds the dialog by calling
        // createCenterPanel(), which returns this field.
        myContent = component.getCenterPanel();
        init();
        // Escape closes the dialog with Cancel's exit code, from anywhere in the window.
        myContent.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(CANCEL_EXIT_CODE);
            }

        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The OK state follows each correctness change reported after construction; until the
        // first report it keeps the dialog's default.
        myComponent.addCorrectnessChangeListener(new CorrectnessChangeListener() {
            public void correctnessChanged(boolean isCorrectNow) {
                setOKActionEnabled(isCorrectNow);
            }
        });
    }

    protected JComponent createCenterPanel() {
        return myContent;
    }

    public JComponent getPreferredFocusedComponent() {
        return myComponent.getPreferredFocusedComponent();
    }
}
