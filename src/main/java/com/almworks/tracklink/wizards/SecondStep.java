package com.almworks.tracklink.wizards;

import com.almworks.tracklink.settings.wizards.impl.BugzillaSettingsWizard;
import com.almworks.tracklink.settings.wizards.impl.JIRASettingsWizard;
import com.almworks.tracklink.util.ItemAdapter;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.DocumentAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.uiDesigner.core.SupportCode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.Nullable;

class SecondStep extends CustomStep {
    private final ButtonGroup myButtonGroup;
    private JRadioButton myBugzillaButton;
    private JRadioButton myJiraButton;
    private JRadioButton myOtherButton;
    private JTextField myURLField;
    private JTextField mySampleResultField;
    private JTextField mySampleFragmentField;
    private JPanel myMainPanel;
    private JLabel myOtherLabel;
    private JLabel mySampleLabel;
    private JLabel myURLLabel;
    private JPanel mySamplePanel;
    private final String myBadURLText;
    private DocumentListener myDocumentListener;
    private ItemListener myItemListener;

    public SecondStep(StepManager manager) {
        super(manager);
        $$$setupUI$$$();
        myButtonGroup = new ButtonGroup();
        myBadURLText = StringBundle.get("step2.warning.badurl");
        myDocumentListener = new DocumentAdapter() {
            protected void textChanged(DocumentEvent e) {
                showSample();
            }
        };
        myItemListener = new ItemAdapter(false) {
            protected void fireSelected(boolean state) {
                setupSamples();
                showSample();
            }
        };
}

    private void setupSamples() {
        boolean invisible = myOtherButton.isSelected();
        myURLLabel.setVisible(!invisible);
        myURLField.setVisible(!invisible);
        mySampleLabel.setVisible(!invisible);
        mySamplePanel.setVisible(!invisible);
        myOtherLabel.setVisible(invisible);
        // set sample Fragment
        if (myBugzillaButton.isSelected())
            mySampleFragmentField.setText(StringBundle.get("step2.content.sample.bugzilla"));
        else if (myJiraButton.isSelected())
            mySampleFragmentField.setText(StringBundle.get("step2.content.sample.jira"));
        else
            mySampleFragmentField.setText("");
            
        
    }

    protected int getStepNumber() {
        return 2;
    }

    protected void initContentPanel(JPanel contentPanel) {
        myButtonGroup.add(myBugzillaButton);
        myButtonGroup.add(myJiraButton);
        myButtonGroup.add(myOtherButton);
        contentPanel.add(myMainPanel);
    }

    protected void doAfterInit() {
        myURLField.getDocument().addDocumentListener(myDocumentListener);            
        myBugzillaButton.addItemListener(myItemListener);
        myJiraButton.addItemListener(myItemListener);
        myOtherButton.addItemListener(myItemListener);
        setupSamples();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showSample();
                myURLField.requestFocus();
            }
        });
    }

    protected void doAfterCommit() {
        myURLField.getDocument().removeDocumentListener(myDocumentListener);
        myBugzillaButton.removeItemListener(myItemListener);
        myJiraButton.removeItemListener(myItemListener);
        myOtherButton.removeItemListener(myItemListener);
    }

    private void showSample() {
        final String sample = mySampleFragmentField.getText();
        final String url = myURLField.getText();
        final Color inactiveInputColor = UIManager.getColor("TextField.inactiveForeground");
        if (!myOtherButton.isSelected()) {
            final Pair<String, String> pair = getPatterns(url);
            if (pair != null) {
                mySampleResultField.setForeground(inactiveInputColor);
                mySampleResultField.setText(Pattern.compile(pair.getFirst()).matcher(sample).replaceAll(pair.getSecond()));
            } else {
                mySampleResultField.setForeground(Utils.ERROR_COLOR);
                mySampleResultField.setText(myBadURLText);
            }
            myStepManager.setNextButtonEnabled(pair != null);
            myStepManager.setFinishButtonEnabled(pair != null);
        } else {
            myStepManager.setNextButtonEnabled(true);
            myStepManager.setFinishButtonEnabled(true);
        }
    }

    @Nullable
    private Pair<String, String> getPatterns(final String url) {
        try {
            if (myBugzillaButton.isSelected())
                return BugzillaSettingsWizard.createPatterns(url);
            if (myJiraButton.isSelected())
                return JIRASettingsWizard.createPatterns(url);
            // only Bugzilla and Jira for now
            return null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void doCommit(boolean finish) throws CommitStepException {
        // check and put patterns in Map
        final String url = myURLField.getText();
        final Pair<String, String> pair = getPatterns(url);
        if (pair == null) {
            myStepManager.put(StepManager.BUGZILLA_KEY, null);
            myStepManager.put(StepManager.JIRA_KEY, null);
        } else {
            final boolean bugzilla = myBugzillaButton.isSelected();
            myStepManager.put(StepManager.BUGZILLA_KEY, bugzilla ? url : null);
            myStepManager.put(StepManager.JIRA_KEY, bugzilla ? null : url);
        }

    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        myMainPanel = new JPanel();
        myMainPanel.setLayout(new GridLayoutManager(10, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        SupportCode.setTextFromBundle(label1, "setText", "com/almworks/tracklink/util/StringBundle", "step2.content.label"); //NON-NLS
        myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myBugzillaButton = new JRadioButton();
        SupportCode.setTextFromBundle(myBugzillaButton, "setText", "com/almworks/tracklink/util/StringBundle", "step2.content.bugzilla"); //NON-NLS
        myBugzillaButton.setSelected(true);
        myMainPanel.add(myBugzillaButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myJiraButton = new JRadioButton();
        SupportCode.setTextFromBundle(myJiraButton, "setText", "com/almworks/tracklink/util/StringBundle", "step2.content.jira"); //NON-NLS
        myMainPanel.add(myJiraButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myOtherButton = new JRadioButton();
        SupportCode.setTextFromBundle(myOtherButton, "setText", "com/almworks/tracklink/util/StringBundle", "step2.content.other"); //NON-NLS
        myMainPanel.add(myOtherButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myURLLabel = new JLabel();
        SupportCode.setTextFromBundle(myURLLabel, "setText", "com/almworks/tracklink/util/StringBundle", "step2.content.urlfield"); //NON-NLS
        myMainPanel.add(myURLLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myURLField = new JTextField();
        myURLField.setText("");
        myMainPanel.add(myURLField, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        mySampleLabel = new JLabel();
        SupportCode.setTextFromBundle(mySampleLabel, "setText", "com/almworks/tracklink/util/StringBundle", "step2.content.sample"); //NON-NLS
        myMainPanel.add(mySampleLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mySamplePanel = new JPanel();
        mySamplePanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        myMainPanel.add(mySamplePanel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mySampleFragmentField = new JTextField();
        mySampleFragmentField.setColumns(8);
        mySampleFragmentField.setEditable(false);
        mySamplePanel.add(mySampleFragmentField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mySampleResultField = new JTextField();
        mySampleResultField.setColumns(30);
        mySampleResultField.setEditable(false);
        mySamplePanel.add(mySampleResultField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText(">>"); //NON-NLS
        label2.setHorizontalAlignment(0);
        label2.setEnabled(true);
        mySamplePanel.add(label2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        myMainPanel.add(spacer1, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        myOtherLabel = new JLabel();
        SupportCode.setTextFromBundle(myOtherLabel, "setText", "com/almworks/tracklink/util/StringBundle", "step2.content.otherlabel"); //NON-NLS
        myOtherLabel.setVisible(false);
        myMainPanel.add(myOtherLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final Spacer spacer2 = new Spacer();
        myMainPanel.add(spacer2, new GridConstraints(0, 1, 10, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

}
