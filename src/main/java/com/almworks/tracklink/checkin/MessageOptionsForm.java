/*
 * Swing panel that shows and edits the commit-message options held in a CheckinOptions object. The
 * constructor builds the layout, installs the spinner model and attaches one shared listener to
 * all controls. setCheckinOptions loads the object's values into the controls and keeps a
 * reference to it. After that, any checkbox click or spinner change writes all four control values
 * back into that same object. Until setCheckinOptions has been called, control changes are
 * ignored.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracklink.CheckinOptions;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.uiDesigner.core.SupportCode;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MessageOptionsForm {
  /**
   * Bounds the column spinner: it starts at 80, stays between 20 and 9990, and steps by 10.
   */
  private final SpinnerNumberModel myMaximumColumnsModel;
  private JPanel myWholePanel;
  private JCheckBox myAllowMultiline;
  private JCheckBox myReplaceUserComment;
  private JCheckBox myIncludeSummary;
  private JLabel mySpinnerLabel;
  private JSpinner myMaximumColumns;
  /**
   * The object that edits are written into; it stays null until setCheckinOptions, and the
   * listener does nothing while it is null.
   */
  private CheckinOptions myCheckinOptions;

  public MessageOptionsForm() {
    // Must run first, because it creates every component that the following lines dereference.
    $$$setupUI$$$();
    // Values from this model come back as Integer, which the listener relies on when it casts the
    // spinner value.
    myMaximumColumnsModel = new SpinnerNumberModel(80, 20, 9990, 10);

    mySpinnerLabel.setLabelFor(myMaximumColumns);
    myMaximumColumns.setModel(myMaximumColumnsModel);

    // One listener instance serves both as the checkboxes' ActionListener and as the spinner's
    // ChangeListener.
    listenChanges();
  }

  private void listenChanges() {
    MyListener listener = new MyListener();

    myAllowMultiline.addActionListener(listener);
    myReplaceUserComment.addActionListener(listener);
    myIncludeSummary.addActionListener(listener);
    // A spinner fires ChangeEvents rather than ActionEvents, so it needs the change-listener
    // registration.
    myMaximumColumns.addChangeListener(listener);
  }

  public JComponent getComponent() {
    return myWholePanel;
  }

  /**
   * The field is assigned before the controls are loaded, and the spinner is loaded last. Setting
   * the spinner value fires a ChangeEvent, which writes every control back into the object.
   * Because the checkboxes already hold the loaded values at that point, the write-back reproduces
   * them instead of overwriting them with stale state.
   */
  public void setCheckinOptions(CheckinOptions checkinOptions) {
    myCheckinOptions = checkinOptions;
    myAllowMultiline.setSelected(checkinOptions.isAllowMultiline());
    myReplaceUserComment.setSelected(checkinOptions.isReplaceUserComment());
    myIncludeSummary.setSelected(checkinOptions.isIncludeSummary());
    myMaximumColumns.setValue(checkinOptions.getMaximumColumns());
  }

  /**
   * Returns the same instance passed to setCheckinOptions, already updated by user edits, or null
   * if none was set.
   */
  public CheckinOptions getCheckinOptions() {
    return myCheckinOptions;
  }

  // Builds the form layout; texts come from the StringBundle resource.
  private void $$$setupUI$$$() {
    JPanel wholePanel = new JPanel();
    myWholePanel = wholePanel;
    // The outer grid is 3 by 3: row 0 holds the summary checkbox, the spinner subpanel and a
    // spacer; row 1 holds the other two checkboxes; row 2 holds the final-comment label.
    wholePanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));

    Container spinnerPanel = new JPanel();
    spinnerPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 1, -1, false, false));
    wholePanel.add(spinnerPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 0, null, null, null));

    JSpinner maximumColumns = new JSpinner();
    myMaximumColumns = maximumColumns;
    spinnerPanel.add(maximumColumns, new GridConstraints(0, 1, 1, 1, 8, 1, 3, 0, null, null, null));

    JLabel spinnerLabel = new JLabel();
    mySpinnerLabel = spinnerLabel;
    SupportCode.setTextFromBundle(spinnerLabel, "setText", "com/almworks/tracklink/util/StringBundle",
      "checkin.dialog.maxLength");
    spinnerPanel.add(spinnerLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    JCheckBox includeSummary = new JCheckBox();
    myIncludeSummary = includeSummary;
    SupportCode.setTextFromBundle(includeSummary, "setText", "com/almworks/tracklink/util/StringBundle",
      "checkin.dialog.useSummary");
    wholePanel.add(includeSummary, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox replaceUserComment = new JCheckBox();
    myReplaceUserComment = replaceUserComment;
    SupportCode.setTextFromBundle(replaceUserComment, "setText", "com/almworks/tracklink/util/StringBundle",
      "checkin.dialog.replaceComment");
    wholePanel.add(replaceUserComment, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox allowMultiline = new JCheckBox();
    myAllowMultiline = allowMultiline;
    SupportCode.setTextFromBundle(allowMultiline, "setText", "com/almworks/tracklink/util/StringBundle",
      "checkin.dialog.useMultiline");
    wholePanel.add(allowMultiline, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    // The spacer in column 2 takes up leftover horizontal space, so the controls stay packed to
    // the left.
    wholePanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));

    Container commentPanel = new JPanel();
    commentPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 5, 0, 0), 0, 0, false, false));
    wholePanel.add(commentPanel, new GridConstraints(2, 0, 1, 1, 10, 0, 0, 0, null, null, null));

    // This label is not kept in a field, so its text is set only here.
    JLabel commentLabel = new JLabel();
    SupportCode.setTextFromBundle(commentLabel, "setText", "com/almworks/tracklink/util/StringBundle",
      "checkin.dialog.finalComment");
    commentPanel.add(commentLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
  }

  private class MyListener implements ActionListener, ChangeListener {
    public void actionPerformed(ActionEvent e) {
      // The field is read into a local once, so the null check and the four writes all use the
      // same object.
      CheckinOptions checkinOptions = myCheckinOptions;
      if (checkinOptions == null) {
        return;
      }
      checkinOptions.setAllowMultiline(myAllowMultiline.isSelected());
      checkinOptions.setReplaceUserComment(myReplaceUserComment.isSelected());
      checkinOptions.setIncludeSummary(myIncludeSummary.isSelected());
      // This cast holds because the spinner's model is the SpinnerNumberModel built with Integer
      // values in the constructor.
      checkinOptions.setMaximumColumns(((Integer) myMaximumColumns.getValue()).intValue());
    }

    public void stateChanged(ChangeEvent e) {
      // actionPerformed never reads its event, so passing null lets spinner changes reuse the same
      // write-back.
      actionPerformed(null);
    }
  }
}
