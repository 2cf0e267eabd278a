/*
 * Builds and drives a settings panel that edits an IssueLinkModel: a table of search and replace
 * pattern pairs with add, edit and remove buttons, a choice of tracker to integrate with, an
 * auto-start checkbox, and a workspace directory that is either auto-detected or typed or browsed.
 * The constructor first builds the component tree in $$$setupUI$$$, then binds the table to the
 * model and wires listeners that write each change straight back to the model. refresh reloads the
 * controls from the model, and detachListeners removes the listeners kept in fields when the form
 * is dropped.
 */
package com.almworks.tracklink.settings;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.dialogs.DialogWrapperImpl;
import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.util.ItemAdapter;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.FixedSizeButton;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.uiDesigner.core.SupportCode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Holds the controls as fields so that the constructor, refresh and detachListeners all act on the
 * same instances that $$$setupUI$$$ created.
 */
public class ReferenceSettingsPanelForm {
  private JPanel myWholePanel;
  private JButton myRemoveButton;
  private JButton myEditButton;
  private JButton myAddButton;
  private JTable myTable;
  private JPanel myLinkPanel;
  private JCheckBox myStarterCheckBox;
  private JRadioButton myAutoDetectRadio;
  private JRadioButton mySpecifiedWorkspaceRadio;
  private JPanel myFileChooserPanel;
  private JRadioButton myIntegrateNone;
  private JRadioButton myIntegrateDeskzilla;
  private JRadioButton myIntegrateJIRAClient;
  private JLabel myIntegrateNoOptionHelper;

  private MouseListener myDoubleClickListener;
  private ListSelectionListener mySelectionListener;
  private AddTypeAction myAddTypeAction;
  private EditTypeAction myEditTypeAction;
  private RemoveTypeAction myRemoveTypeAction;
  private IssueLinkModel myModel;
  private ItemListener myStarterItemListener;
  /**
   * The wizards are handed unchanged to every RefTypeEditForm opened by the add and edit actions.
   */
  private final PatternSettingsWizard[] myWizards;
  private ItemAdapter myWorkspaceItemAdapter;
  /**
   * Created at field initialisation, before the constructor body runs, so initFileChooserPanel can
   * already read its preferred height.
   */
  private JTextField myWorkspaceTextField = new JTextField(50);
  private DocumentAdapter myDocumentAdapter;
  private FixedSizeButton myBrowseButton;
  private JPanel myWorkspacePanel;

  public ReferenceSettingsPanelForm(IssueLinkModel model, PatternSettingsWizard[] wizards) {
    // Must run first, because every component field except the workspace text field is null until
    // this builds the tree.
    $$$setupUI$$$();
    myModel = model;
    myWizards = wizards;
    // No sorter is installed, so a selected view row index is also the model row index that the
    // edit and remove actions pass to the model.
    myTable.setModel(model.getListTableModel());
    myTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Search patterns that fail to compile are shown in red
    myTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
      // DefaultTableCellRenderer.setForeground records the unselected colour, so setting it before
      // the super call decides how an unselected cell is painted. Selected cells keep the table's
      // selection colours.
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column)
      {
        if (!isSelected) {
          try {
            // Only column 0 is compiled. Cells in other columns never throw here and always get
            // the normal table foreground.
            if (column == 0) {
              Pattern.compile((String) value, Pattern.CASE_INSENSITIVE);
            }
            setForeground(UIManager.getColor("Table.foreground"));
          } catch (Exception e) {
            setForeground(Color.RED);
          }
        }
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      }
    });

    myAddTypeAction = new AddTypeAction();
    myAddButton.addActionListener(myAddTypeAction);
    myEditTypeAction = new EditTypeAction();
    myEditButton.addActionListener(myEditTypeAction);
    myRemoveTypeAction = new RemoveTypeAction();
    myRemoveButton.addActionListener(myRemoveTypeAction);
    // Edit and Remove depend on whether a row is selected, so their enabled state is recomputed on
    // every selection change.
    mySelectionListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateButtons();
      }
    };
    myTable.getSelectionModel().addListSelectionListener(mySelectionListener);
    myDoubleClickListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
          // Goes through the button rather than calling the action directly. A disabled button
          // ignores doClick, and EditTypeAction also returns early when no row is selected.
          myEditButton.doClick();
        }
      }
    };
    myTable.addMouseListener(myDoubleClickListener);
    myStarterCheckBox.setSelected(myModel.isAutoStartingAllowed());
    // Writes each checkbox change straight to the model; there is no separate apply step in this
    // form.
    myStarterItemListener = new ItemAdapter() {
      protected void fireSelected(boolean isSelected) {
        myModel.setAutoStartingAllowed(isSelected);
      }
    };
    myStarterCheckBox.addItemListener(myStarterItemListener);
    // Sets the initial enabled state, because no selection event has fired yet. The Add button is
    // never disabled.
    updateButtons();

    // The same bundle entry serves as both the visible link text and the address opened in the
    // browser.
    LinkLabel linkLabel = new LinkLabel(StringBundle.get("settings.weblink"), null, new LinkListener() {
      public void linkSelected(LinkLabel aSource, Object aLinkData) {
        BrowserUtil.launchBrowser(StringBundle.get("settings.weblink"));
      }
    });

    myLinkPanel.setLayout(new BorderLayout());
    myLinkPanel.add(linkLabel, BorderLayout.WEST);
    // initWorkspaceSettings must come first. initIntegrateSettings ends by calling
    // updateWorkspaceDirectorySelectors, which uses myBrowseButton, and that button is only
    // created in initFileChooserPanel.
    initWorkspaceSettings();
    initIntegrateSettings();
  }

  private void initIntegrateSettings() {
    final int integrateWith = myModel.getIntegrateWith();
    ButtonGroup group = new ButtonGroup();
    group.add(myIntegrateNone);
    group.add(myIntegrateDeskzilla);
    group.add(myIntegrateJIRAClient);

    // Each tracker radio is shown if it is installed or if it is the stored choice. A saved choice
    // therefore stays visible even when its tracker is no longer installed. myIntegrateNone is
    // always visible.
    boolean deskzillaInstalled = TrackerInstallHelper.isInstalled("deskzilla");
    boolean jiraclientInstalled = TrackerInstallHelper.isInstalled("jiraclient");

    getIntegrationRadio(integrateWith).setSelected(true);

    myIntegrateDeskzilla.setVisible(myIntegrateDeskzilla.isSelected() || deskzillaInstalled);
    myIntegrateJIRAClient.setVisible(myIntegrateJIRAClient.isSelected() || jiraclientInstalled);

    // When neither tracker radio is visible, the helper label replaces the options and the
    // auto-start checkbox is hidden.
    boolean hasAny = myIntegrateDeskzilla.isVisible() || myIntegrateJIRAClient.isVisible();
    myIntegrateNoOptionHelper.setVisible(!hasAny);
    myStarterCheckBox.setVisible(hasAny);

    // Derives the stored value from the radios and falls back to INTEGRATE_WITH_NONE when neither
    // tracker radio is selected. The starter checkbox and both workspace radios are enabled only
    // while a tracker is chosen.
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int value = IssueLinkModel.INTEGRATE_WITH_NONE;
        if (myIntegrateDeskzilla.isSelected()) {
          value = IssueLinkModel.INTEGRATE_WITH_DESKZILLA;
        } else if (myIntegrateJIRAClient.isSelected()) {
          value = IssueLinkModel.INTEGRATE_WITH_JIRA_CLIENT;
        }
        myModel.setIntegrateWith(value);

        boolean enabled = value != IssueLinkModel.INTEGRATE_WITH_NONE;
        myStarterCheckBox.setEnabled(enabled);
        myAutoDetectRadio.setEnabled(enabled);
        mySpecifiedWorkspaceRadio.setEnabled(enabled);

        // The workspace text field and browse button depend on both the integration choice and the
        // auto-detect radio, so they are recomputed here as well.
        updateWorkspaceDirectorySelectors(myAutoDetectRadio.isSelected());
      }
    };

    myIntegrateDeskzilla.addActionListener(listener);
    myIntegrateJIRAClient.addActionListener(listener);
    myIntegrateNone.addActionListener(listener);
    // Applies the enablement for the initial selection. The listener never reads its event, so
    // passing null is harmless.
    listener.actionPerformed(null);
  }
  
  private void initWorkspaceSettings() {
    ButtonGroup buttongroup = new ButtonGroup();
    buttongroup.add(myAutoDetectRadio);
    buttongroup.add(mySpecifiedWorkspaceRadio);
    initFileChooserPanel();
    // Listens only on myAutoDetectRadio. Because the two radios share a ButtonGroup, choosing the
    // manual radio deselects auto-detect and still fires this listener.
    myWorkspaceItemAdapter = new ItemAdapter() {
      protected void fireSelected(boolean autoSelected) {
        updateWorkspaceDirectorySelectors(autoSelected);
      }
    };
    myAutoDetectRadio.addItemListener(myWorkspaceItemAdapter);
    // The listener is already attached, so this selection fires it and writes the same autodetect
    // status back to the model. During construction no integration radio is selected yet, so
    // `integrate` is briefly true; the final listener.actionPerformed(null) in
    // initIntegrateSettings corrects the enablement.
    if (myModel.getAutodetectStatus()) {
      myAutoDetectRadio.setSelected(true);
    }
    else {
      mySpecifiedWorkspaceRadio.setSelected(true);
    }
    myDocumentAdapter = new DocumentAdapter() {
      protected void textChanged(DocumentEvent e) {
        myModel.setDeskzillaWorkspace(myWorkspaceTextField.getText());
      }
    };
    // The listener is added before setText, so loading the stored workspace writes the same text
    // back to the model through setDeskzillaWorkspace.
    myWorkspaceTextField.getDocument().addDocumentListener(myDocumentAdapter);
    myWorkspaceTextField.setText(myModel.getDeskzillaWorkspace());
    myAutoDetectRadio.setSelected(myModel.getAutodetectStatus());
  }

  /**
   * The path controls are enabled only when auto-detect is off and a tracker is chosen. Worked
   * example: with auto-detect off and myIntegrateNone selected, both stay disabled. The autodetect
   * flag is stored in every case.
   */
  private void updateWorkspaceDirectorySelectors(boolean autoSelected) {
    boolean integrate = !myIntegrateNone.isSelected();
    myWorkspaceTextField.setEnabled(!autoSelected && integrate);
    myBrowseButton.setEnabled(!autoSelected && integrate);
    myModel.setAutodetectStatus(autoSelected);
  }

  private void initFileChooserPanel() {
    // Replaces the grid layout set in $$$setupUI$$$ with a BorderLayout that has a 2-pixel
    // horizontal gap, so the field stretches and the button keeps a fixed size to its right.
    myFileChooserPanel.setLayout(new BorderLayout(2, 0));
    myFileChooserPanel.add(myWorkspaceTextField, BorderLayout.CENTER);
    // A square button sized to the text field's preferred height, so both line up.
    myBrowseButton = new FixedSizeButton(myWorkspaceTextField.getPreferredSize().height);
    // Registers a keyboard action on the text field that clicks the browse button.
    ComponentWithBrowseButton.MyDoClickAction.addTo(myBrowseButton, myWorkspaceTextField);
    myFileChooserPanel.add(myBrowseButton, BorderLayout.EAST);
    myBrowseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        FileChooserDescriptor descriptor = FileChooserDescriptorFactory.getDirectoryChooserDescriptor("Deskzilla Workspace");
        VirtualFile[] files = FileChooser.chooseFiles(myWorkspaceTextField, descriptor);
        // A cancelled chooser returns an empty array and leaves the text unchanged. Otherwise only
        // the first chosen directory is used.
        if (files.length != 0) {
          // The path is converted to the platform's separators. setText also triggers the document
          // listener, which stores the path in the model.
          myWorkspaceTextField.setText(FileUtil.toSystemDependentName(files[0].getPath()));
          myWorkspaceTextField.postActionEvent();
        }
      }
    });
  }

  /**
   * Mirrors each action's isEnabled onto its button. The actions are not attached as Swing
   * Actions, so their enabled state is not propagated to the buttons automatically.
   */
  private void updateButtons() {
    myEditButton.setEnabled(myEditTypeAction.isEnabled());
    myRemoveButton.setEnabled(myRemoveTypeAction.isEnabled());
  }

  public JComponent getComponent() {
    return myWholePanel;
  }

  /**
   * Removes each listener that is kept in a field, undoing the registrations made in the
   * constructor and initWorkspaceSettings.
   */
  public void detachListeners() {
    myTable.getSelectionModel().removeListSelectionListener(mySelectionListener);
    myTable.removeMouseListener(myDoubleClickListener);
    myAddButton.removeActionListener(myAddTypeAction);
    myEditButton.removeActionListener(myEditTypeAction);
    myRemoveButton.removeActionListener(myRemoveTypeAction);
    myStarterCheckBox.removeItemListener(myStarterItemListener);
    myAutoDetectRadio.removeItemListener(myWorkspaceItemAdapter);
    myWorkspaceTextField.getDocument().removeDocumentListener(myDocumentAdapter);
  }

  /**
   * Reloads the choices the constructor filled from the model; the listeners fire and store the same values again.
   */
  public void refresh() {
    myStarterCheckBox.setSelected(myModel.isAutoStartingAllowed());
    myWorkspaceTextField.setText(myModel.getDeskzillaWorkspace());
    (myModel.getAutodetectStatus() ? myAutoDetectRadio : mySpecifiedWorkspaceRadio).setSelected(true);
    // doClick is used instead of setSelected because only a click fires the ActionListener, which
    // stores the value and recomputes the enabled states. A delay of 0 skips the pressed-look
    // pause.
    getIntegrationRadio(myModel.getIntegrateWith()).doClick(0);
  }

  /**
   * Any value that matches neither tracker constant, including unknown ones, maps to
   * myIntegrateNone.
   */
  private JRadioButton getIntegrationRadio(int integrateWith) {
    if (integrateWith == IssueLinkModel.INTEGRATE_WITH_DESKZILLA)
      return myIntegrateDeskzilla;
    if (integrateWith == IssueLinkModel.INTEGRATE_WITH_JIRA_CLIENT)
      return myIntegrateJIRAClient;
    return myIntegrateNone;
  }

  /**
   * The whole panel is a grid with one column and four rows: patterns in row 0, integration in row
   * 1, workspace in row 2 and the footer in row 3. Each GridConstraints call takes row, column,
   * row span, column span, anchor, fill and the horizontal and vertical size policies.
   */
  private void $$$setupUI$$$() {
    JPanel wholePanel = new JPanel();
    myWholePanel = wholePanel;
    wholePanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), 4, -1, false, false));
    Container footerPanel = new JPanel();
    footerPanel.setLayout(new GridLayoutManager(1, 2, new Insets(5, 5, 5, 5), 9, 9, false, false));
    wholePanel.add(footerPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JLabel versionLabel = new JLabel();
    SupportCode.setTextFromBundle(versionLabel, "setText", "com/almworks/tracklink/util/StringBundle", "settings.version");
    footerPanel.add(versionLabel, new GridConstraints(0, 0, 1, 1, 8, 3, 0, 0, null, null, null));
    JPanel linkPanel = new JPanel();
    myLinkPanel = linkPanel;
    footerPanel.add(linkPanel, new GridConstraints(0, 1, 1, 1, 1, 3, 3, 0, null, null, null));

    JPanel patternsPanel = new JPanel();
    patternsPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, 2, false, false));
    // The vertical size policy of 7 (shrink, grow and want-grow) makes the patterns panel take any
    // extra height. The other sections only shrink or grow as needed.
    wholePanel.add(patternsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 7, null, null, null));
    patternsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      SupportCode.getResourceString("com/almworks/tracklink/util/StringBundle", "settings.border.text")));
    JScrollPane scrollPane = new JScrollPane();
    // The table spans all four rows of column 0. The buttons sit in rows 0 to 2 of column 1, and
    // the spacer in row 3 takes the leftover height so the buttons stay at the top.
    patternsPanel.add(scrollPane, new GridConstraints(0, 0, 4, 1, 0, 3, 7, 7, null, null, null));
    JTable table = new JTable();
    myTable = table;
    table.setIntercellSpacing(new Dimension(1, 1));
    // Sets the initial visible table area to 450 by 150 pixels before scrolling is needed.
    table.setPreferredScrollableViewportSize(new Dimension(450, 150));
    scrollPane.setViewportView(table);
    JButton addButton = new JButton();
    myAddButton = addButton;
    addButton.setBorderPainted(true);
    SupportCode.setTextFromBundle(addButton, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.action.add");
    addButton.setFocusCycleRoot(true);
    patternsPanel.add(addButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    JButton editButton = new JButton();
    myEditButton = editButton;
    SupportCode.setTextFromBundle(editButton, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.action.edit");
    patternsPanel.add(editButton, new GridConstraints(1, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    JButton removeButton = new JButton();
    myRemoveButton = removeButton;
    SupportCode.setTextFromBundle(removeButton, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.action.remove");
    patternsPanel.add(removeButton, new GridConstraints(2, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    patternsPanel.add(new Spacer(), new GridConstraints(3, 1, 1, 1, 0, 2, 1, 6, null, null, null));

    JPanel integratePanel = new JPanel();
    // Rows from top to bottom hold the none, first tracker and second tracker radios, the helper
    // label and the auto-start checkbox. Anchor 8 places each of them at the west edge.
    integratePanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, 1, false, false));
    wholePanel.add(integratePanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    integratePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      SupportCode.getResourceString("com/almworks/tracklink/util/StringBundle", "settings.integrate.border")));
    JRadioButton jiraClientRadio = new JRadioButton();
    myIntegrateJIRAClient = jiraClientRadio;
    SupportCode.setTextFromBundle(jiraClientRadio, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.integrate.jiraclient");
    integratePanel.add(jiraClientRadio, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JRadioButton deskzillaRadio = new JRadioButton();
    myIntegrateDeskzilla = deskzillaRadio;
    SupportCode.setTextFromBundle(deskzillaRadio, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.integrate.deskzilla");
    integratePanel.add(deskzillaRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JRadioButton noneRadio = new JRadioButton();
    myIntegrateNone = noneRadio;
    SupportCode.setTextFromBundle(noneRadio, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.integrate.none");
    integratePanel.add(noneRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JLabel noOptionLabel = new JLabel();
    myIntegrateNoOptionHelper = noOptionLabel;
    SupportCode.setTextFromBundle(noOptionLabel, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.integrate.noTrackerInstalled");
    integratePanel.add(noOptionLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JCheckBox starterCheckBox = new JCheckBox();
    myStarterCheckBox = starterCheckBox;
    SupportCode.setTextFromBundle(starterCheckBox, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.appstarter.text");
    integratePanel.add(starterCheckBox, new GridConstraints(4, 0, 1, 1, 8, 1, 3, 0, null, null, null));

    JPanel workspacePanel = new JPanel();
    myWorkspacePanel = workspacePanel;
    workspacePanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 1, false, false));
    wholePanel.add(workspacePanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    workspacePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      SupportCode.getResourceString("com/almworks/tracklink/util/StringBundle", "settings.workspace.border")));
    JRadioButton autoDetectRadio = new JRadioButton();
    myAutoDetectRadio = autoDetectRadio;
    SupportCode.setTextFromBundle(autoDetectRadio, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.workspace.autodetection");
    // The auto-detect radio spans both columns of row 0. Row 1 pairs the manual radio with the
    // file chooser panel, which initFileChooserPanel fills later.
    workspacePanel.add(autoDetectRadio, new GridConstraints(0, 0, 1, 2, 8, 0, 0, 0, null, null, null));
    JRadioButton manualRadio = new JRadioButton();
    mySpecifiedWorkspaceRadio = manualRadio;
    SupportCode.setTextFromBundle(manualRadio, "setText", "com/almworks/tracklink/util/StringBundle",
      "settings.workspace.manually");
    workspacePanel.add(manualRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JPanel fileChooserPanel = new JPanel();
    myFileChooserPanel = fileChooserPanel;
    fileChooserPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    workspacePanel.add(fileChooserPanel, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null));
  }

  /**
   * Opens the edit form on a new empty CodeLinkType. The dialog result is read after show()
   * returns, and nothing is added on cancel.
   */
  private class AddTypeAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      RefTypeEditForm refTypeEditForm =
        new RefTypeEditForm(new CodeLinkType(), myWizards);
      DialogWrapperImpl dialogWrapper = new DialogWrapperImpl(myTable, refTypeEditForm, StringBundle.get("codelink.edit.title.add"));
      dialogWrapper.show();
      // Detaches the form's listeners before its pattern values are read and the new entry is
      // built.
      refTypeEditForm.detachListeners();
      if (dialogWrapper.isOK()) {
        // The model receives a freshly built CodeLinkType from the form's search and replace
        // patterns, not the object that was edited.
        myModel.add(new CodeLinkType(refTypeEditForm.getSearchPattern(), refTypeEditForm.getReplacePattern()));
      }
    }
  }

  private class EditTypeAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      // Returns early when nothing is selected, for example on a double-click over empty table
      // space.
      final int selectedRow = myTable.getSelectedRow();
      if (selectedRow == -1) return;
      final CodeLinkType codeLinkType = myModel.get(selectedRow);
      RefTypeEditForm refTypeEditForm =
        new RefTypeEditForm(codeLinkType, myWizards);
      DialogWrapperImpl dialogWrapper = new DialogWrapperImpl(myTable, refTypeEditForm, StringBundle.get("codelink.edit.title.edit"));
      dialogWrapper.show();
      refTypeEditForm.detachListeners();
      if (dialogWrapper.isOK()) {
        // The original instance identifies the entry to swap for a freshly built one. On cancel
        // the model is left unchanged.
        myModel.replace(codeLinkType, new CodeLinkType(refTypeEditForm.getSearchPattern(), refTypeEditForm.getReplacePattern()));
      }
    }

    /**
     * Queried by updateButtons to enable the Edit button only while a row is selected.
     */
    public boolean isEnabled() {
      return myTable.getSelectedRow() != -1;
    }
  }

  private class RemoveTypeAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      // Messages.showOkCancelDialog returns 0 when OK is chosen, so any other result, including
      // closing the dialog, removes nothing.
      if (0 == Messages.showOkCancelDialog(myWholePanel, StringBundle.get("codelink.remove.confirm"),
        StringBundle.get("codelink.remove.title"), Messages.getQuestionIcon()))
      {
        // The selection is read again after the dialog closes and checked for -1 before its index
        // is passed to the model.
        final int selectedRow = myTable.getSelectedRow();
        if (selectedRow != -1) {
          myModel.remove(selectedRow);
        }
      }
    }

    /**
     * Queried by updateButtons to enable the Remove button only while a row is selected.
     */
    public boolean isEnabled() {
      return myTable.getSelectedRow() != -1;
    }
  }
}
