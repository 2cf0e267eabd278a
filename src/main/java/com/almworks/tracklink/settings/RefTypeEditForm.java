/*
 * Swing form for editing a code link type's search regex and replacement pattern, with a test
 * field that shows what a sample text turns into. The constructor builds the layout, loads the
 * type's two patterns, adds one button per wizard and attaches one document listener to the three
 * editable fields. Each edit reruns checkCorrectness(), which writes either the result or an error
 * message into the read-only result field, and passes the outcome to the correctness listeners
 * held by DialogOrientedComponent. detachListeners() removes those registrations again.
 */
package com.almworks.tracklink.settings;

import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.dialogs.CorrectnessChangeListener;
import com.almworks.tracklink.dialogs.DialogOrientedComponent;
import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.DocumentAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.SupportCode;
import com.intellij.util.containers.HashMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;

public class RefTypeEditForm extends DialogOrientedComponent {
    /**
     * Colour the result field gets back once an error message has recoloured it.
     */
    private static final Color DEFAULT_FOREGROUND = UIManager.getColor("TextField.foreground");
    /**
     * A search pattern made only of these characters is rejected as too generic, e.g. ".*" or
     * "(.+)".
     */
    private static final String SPECIAL_PATTERN_CHARACTERS = ".*+?() ";

    private JTextField mySearchPatternField;
    private JTextField myReplacePatternField;
    private JTextField myTestExpressionField;
    private JTextField myResultField;


    private JLabel searchLabel;

    private JLabel replaceLabel;

    private JLabel testLabel;
    private JPanel myMainPanel;
    /**
     * One listener shared by the three fields, kept so detachListeners() can remove it.
     */
    private DocumentAdapter myDocumentListener;
    /**
     * Maps each wizard button to its listener so detachListeners() can unregister them.
     */
    private Map<JButton, ActionListener> myWizardListeners;
    private JPanel myWizardsPanel;
    private PatternSettingsWizard[] myWizards;

    /**
     * Order matters: $$$setupUI$$$() must create the fields before anything touches them, the
     * patterns are filled in before attachListeners() so loading them notifies nobody, and
     * checkCorrectness() is then called once directly so the result field reflects the loaded
     * patterns.
     */
    public RefTypeEditForm(CodeLinkType type, PatternSettingsWizard[] wizards) {
        $$$setupUI$$$();
        myWizardListeners = new HashMap<JButton, ActionListener>();
        myWizards = wizards;
        searchLabel.setLabelFor(mySearchPatternField);
        replaceLabel.setLabelFor(myReplacePatternField);
        testLabel.setLabelFor(myTestExpressionField);
        mySearchPatternField.setText(type.getPatternString());
        myReplacePatternField.setText(type.getReplacePattern());
        createWizardsButtons();
        attachListeners();
        checkCorrectness();
    }

    /**
     * Adds one button per wizard to the wizards panel, in array order. A wizard that returns null
     * leaves both fields untouched; otherwise the pair's first value becomes the search pattern
     * and the second the replacement, and those edits trigger the document listener just as typing
     * does.
     */
    private void createWizardsButtons() {
        for (final PatternSettingsWizard wizard : myWizards) {
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Pair<String, String> pattern = wizard.requestUser(getCenterPanel());
                    if (pattern != null) {
                        mySearchPatternField.setText(pattern.getFirst());
                        myReplacePatternField.setText(pattern.getSecond());
                    }
                }
            };
            JButton wizardButton = new JButton(wizard.getName());
            Utils.setMnemonicIfNeed(wizardButton);
            wizardButton.addActionListener(listener);
            myWizardsPanel.add(wizardButton);
            myWizardListeners.put(wizardButton, listener);
        }
    }

    /**
     * Trimmed, so surrounding spaces never reach the regex; the replacement below is returned as
     * typed.
     */
    public String getSearchPattern() {
        return mySearchPatternField.getText().trim();
    }

    public String getReplacePattern() {
        return myReplacePatternField.getText();
    }

    public JComponent getCenterPanel() {
        return myMainPanel;
    }

    public JComponent getPreferredFocusedComponent() {
        return mySearchPatternField;
    }

    private void attachListeners() {
        myDocumentListener = new DocumentAdapter() {
            protected void textChanged(DocumentEvent e) {
                // Recomputed and broadcast on every edit of any of the three fields, whether or
                // not the outcome changed.
                boolean correctNow = checkCorrectness();
                for (CorrectnessChangeListener listener : myCorrectnessChangeListeners) listener.correctnessChanged(correctNow);
            }
        };
        myTestExpressionField.getDocument().addDocumentListener(myDocumentListener);
        mySearchPatternField.getDocument().addDocumentListener(myDocumentListener);
        myReplacePatternField.getDocument().addDocumentListener(myDocumentListener);
    }

    /**
     * Checks run in a fixed order and the first failure wins, writing its message and returning
     * false: empty pattern, empty replacement, invalid regex, too generic, contains a space.
     * Because the generic test comes before the space test, a pattern such as "( )" gets the
     * too-generic message. The replacement is only checked for being empty, so one made of blanks
     * passes.
     */
    protected boolean checkCorrectness() {
        String searchText = getSearchPattern();
        String replaceText = getReplacePattern();
        String testText = myTestExpressionField.getText();
        if (searchText.length() == 0) {
            showError("codelink.edit.error.nopattern");
            return false;
        } else if (replaceText.length() == 0) {
            showError("codelink.edit.error.noreplacement");
            return false;
        }
        Pattern searcher;
        try { // test regex valid
            searcher = Pattern.compile(searchText, Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            showError("codelink.edit.error.badpattern");
            return false;
        }
        // test for "too generic" case
        boolean tooGenericCase = true;
        // Stays true only if every character belongs to SPECIAL_PATTERN_CHARACTERS; one ordinary
        // character, as in "a.*", clears it.
        for (int i = 0; i < searchText.length(); i++)
            if (SPECIAL_PATTERN_CHARACTERS.indexOf(searchText.charAt(i)) == -1)
                tooGenericCase = false;
        if (tooGenericCase) {
            showError("codelink.edit.error.toogenericpattern");
            return false;
        }
        // Only inner spaces can reach here because the pattern is trimmed; "bug 12" is rejected.
        if (searchText.indexOf(' ') != -1) {
            showError("codelink.edit.error.space_warning");
            return false;
        }
        // matches() needs the whole trimmed test text to match, ignoring case. Example: pattern
        // "bug(\d+)", replacement "issue $1" and test "BUG42" give "issue 42"; test "see BUG42"
        // gives the not-matched message, which still counts as correct.
        Matcher searchMatcher = searcher.matcher(testText.trim());
        try {
            // Reset first, because an earlier error left the error colour on the field.
            myResultField.setForeground(DEFAULT_FOREGROUND);
            if (searchMatcher.matches()) {
                myResultField.setText(searchMatcher.replaceAll(replaceText));
            } else {
                myResultField.setText(StringBundle.get("codelink.edit.error.notmatched"));
            }
            return true;
        } catch (Exception e) {
            // replaceAll throws when the replacement refers to a group the pattern lacks, e.g.
            // "$2" with one group, and that is reported as bad group references.
            showError("codelink.edit.error.badgroupreferences");
            return false;
        }
    }

    /**
     * Errors reuse the result field: the error colour plus the bundle text for the key.
     */
    private void showError(final String msgKey) {
        myResultField.setForeground(Utils.ERROR_COLOR);
        myResultField.setText(StringBundle.get(msgKey));
    }


    /**
     * Afterwards edits neither rerun the check nor notify anyone, wizard buttons do nothing, and
     * the registered correctness listeners are dropped too.
     */
    public void detachListeners() {
        mySearchPatternField.getDocument().removeDocumentListener(myDocumentListener);
        myReplacePatternField.getDocument().removeDocumentListener(myDocumentListener);
        myTestExpressionField.getDocument().removeDocumentListener(myDocumentListener);
        for (JButton button : myWizardListeners.keySet()) {
            button.removeActionListener(myWizardListeners.get(button));
        }
        myCorrectnessChangeListeners.clear();
    }

    // Builds the form's components and layout.
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        myMainPanel = panel1;
        // Eight rows by two columns: pattern and replacement in rows 0 and 1, wizard buttons
        // across row 2, a fixed-height spacer in row 3, test and result in rows 4 and 5, a growing
        // spacer in row 6 and help text across row 7.
        panel1.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        searchLabel = label1;
        SupportCode.setTextFromBundle(label1, "setText", "com/almworks/tracklink/util/StringBundle", "codelink.edit.pattern");
        // The labels sit against their fields (ANCHOR_EAST); the fields use ANCHOR_WEST.
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        replaceLabel = label2;
        SupportCode.setTextFromBundle(label2, "setText", "com/almworks/tracklink/util/StringBundle", "codelink.edit.replacement");
        panel1.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        testLabel = label3;
        SupportCode.setTextFromBundle(label3, "setText", "com/almworks/tracklink/util/StringBundle", "codelink.edit.test");
        panel1.add(label3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        SupportCode.setTextFromBundle(label4, "setText", "com/almworks/tracklink/util/StringBundle", "codelink.edit.result");
        panel1.add(label4, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextField textField1 = new JTextField();
        mySearchPatternField = textField1;
        panel1.add(textField1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(150, -1), null));
        final JTextField textField2 = new JTextField();
        myReplacePatternField = textField2;
        panel1.add(textField2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(150, -1), null));
        final JTextField textField3 = new JTextField();
        myTestExpressionField = textField3;
        panel1.add(textField3, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(150, -1), null));
        final JTextField textField4 = new JTextField();
        myResultField = textField4;
        // Read-only but left enabled, so its text is not greyed out.
        textField4.setEditable(false);
        textField4.setText("");
        textField4.setEnabled(true);
        panel1.add(textField4, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(150, -1), null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(400, -1), null));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        panel2.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
        final JPanel panel3 = new JPanel();
        // Wizard buttons sit in the left cell of panel2, while spacer1 in the right cell takes the
        // spare width.
        myWizardsPanel = panel3;
        panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
        panel1.add(spacer2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 19), null));
        final com.intellij.uiDesigner.core.Spacer spacer3 = new com.intellij.uiDesigner.core.Spacer();
        // This spacer takes any extra height, which keeps the help text at the bottom.
        panel1.add(spacer3, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label5 = new JLabel();
        label5.setHorizontalTextPosition(2);
        label5.setVerticalTextPosition(3);
        SupportCode.setTextFromBundle(label5, "setText", "com/almworks/tracklink/util/StringBundle", "codelink.edit.helptext");
        label5.setVerticalAlignment(3);
        label5.setHorizontalAlignment(2);
        panel1.add(label5, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, 0, 0, null, null, null));
    }

}
