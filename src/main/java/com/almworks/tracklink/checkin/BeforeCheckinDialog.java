/*
 * Shows a modal dialog before a check-in. It lists artifacts in a table where the user ticks the
 * ones to mention in the commit message, and it shows a read-only preview of that message. Tick
 * state lives in a LinkCheckMap. Each change there, or in the check-in options, triggers the same
 * runnable, which asks an AWTBottleneck to rebuild the preview through CommentMaker. Toolbar
 * actions reach the dialog state through getData, which hands out the map, a filter toggle and two
 * markup providers. The constructor calls init() first, so createCenterPanel builds myView,
 * myTableModel and myIconColumnInfo before the providers below ever use them.
 */
package com.almworks.tracklink.checkin;

import com.almworks.dup.util.DetachComposite;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.CheckinOptions;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.filemonitoring.FileMapper;
import com.almworks.tracklink.util.BooleanWrapper;
import com.almworks.tracklink.util.SelectionMarkupProvider;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.vcslinks.comments.CommentMaker;
import com.almworks.util.threads.AWTBottleneck;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.table.TableView;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.SortableColumnModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class BeforeCheckinDialog extends DialogWrapper implements DataProvider {
  /**
   * Owns the listener registration on the check-in options; dispose detaches it so the options
   * stop calling back into a closed dialog.
   */
  private final DetachComposite myLifespan = new DetachComposite();
  private final SelectionMarkupProvider myMarkupProvider;
  private final SelectionMarkupProvider myWorkedOnCleanProvider;
  private final LinkCheckMap myMap;
  private final BooleanWrapper myBooleanWrapper;
  private final List<ArtifactInfo> myFilteredInfos;
  final private String myInitialComment;
  private final IssueLinkModel myModel;
  private FileMapper myFileMapper;
  private final VirtualFile[] myVirtualFiles;
  private ListTableModel<ArtifactInfo> myTableModel;
  private TableView myView;

  private JTextArea myPreview;
  private JScrollPane myScrollPane;
  /**
   * Preview rebuilds are requested through this bottleneck, built with 100, instead of calling
   * updateComment directly on every change.
   */
  private final AWTBottleneck myCommentUpdater =
    new AWTBottleneck(100, new Runnable() { public void run() { updateComment(); } });

  public static final String LINKED_ICON_PATH = "/com/almworks/tracklink/icons/linked.png";
  private IconColumnInfo myIconColumnInfo;

  private final MessageOptionsForm myMessageOptions = new MessageOptionsForm();

  public BeforeCheckinDialog(Component parent, boolean canBeParent, final List<ArtifactInfo> artifactInfos,
    final List<ArtifactInfo> filteredInfos, final BooleanWrapper filteringWrapper, String initialComment,
    IssueLinkModel model, FileMapper fileMapper, VirtualFile[] virtualFiles, CheckinOptions checkinOptions) {
    super(parent, canBeParent);
    myModel = model;
    myFileMapper = fileMapper;
    myVirtualFiles = virtualFiles;
    myFilteredInfos = filteredInfos;
    myInitialComment = initialComment;
    myMap = new LinkCheckMap();
    setTitle(StringBundle.get("checkin.dialog.title"));
    setModal(true);
    init();
    pack();

    // Wraps the caller's filter flag. Setting it also switches the table between the filtered and
    // the full artifact list. The null check covers calls made before the table model exists.
    myBooleanWrapper = new BooleanWrapper() {
      public boolean getValue() {
        return filteringWrapper.getValue();
      }

      public void setValue(boolean isSelected) {
        filteringWrapper.setValue(isSelected);
        if (myTableModel != null)
          myTableModel.setItems(getValue() ? filteredInfos : artifactInfos);
      }
    };
    // Pushes the current flag back through the wrapper, so the table starts with the list that
    // matches it.
    myBooleanWrapper.setValue(filteringWrapper.getValue());

    // Backs the tick and untick actions. With selectionOnly set, only the selected rows change;
    // otherwise every row currently in the table changes. All rows are then repainted so the
    // checkboxes show the new map state.
    myMarkupProvider = new SelectionMarkupProvider() {
      public boolean isEmpty(boolean selectionOnly) {
        if (selectionOnly)
          return myView.getSelection().isEmpty();
        else
          return myView.getItems().isEmpty();
      }

      public void doMarkup(boolean mark, boolean selectionOnly) {
        if (selectionOnly) {
          Collection<ArtifactInfo> selection = myView.getSelection();
          if (!selection.isEmpty())
            myMap.setSelected(selection, mark);
        } else {
          List<ArtifactInfo> list = myTableModel.getItems();
          if (!list.isEmpty())
            myMap.setSelected(list, mark);
        }
        myView.getTableViewModel().fireTableRowsUpdated(0, myTableModel.getItems().size());
      }
    };

    // Backs clearing of "worked on" associations. isEmpty returns false as soon as any selected
    // artifact's URL is mapped to one of the dialog's files; otherwise it returns true.
    myWorkedOnCleanProvider = new SelectionMarkupProvider() {
      public boolean isEmpty(boolean selectionOnly) {
        Collection<ArtifactInfo> selection = myView.getSelection();
        for (VirtualFile virtualFile : myVirtualFiles) {
          for (ArtifactInfo artifactInfo : selection) {
            final Collection<String> urls = myFileMapper.getURLs(virtualFile);
            if (urls != null && urls.contains(artifactInfo.getUrl())) {
              return false;
            }
          }
        }
        return true;
      }

      public void doMarkup(boolean mark, boolean selectionOnly) {
        Collection<ArtifactInfo> selection = myView.getSelection();
        // ask for confirmation
        final ArtifactInfo[] infos = selection.toArray(new ArtifactInfo[selection.size()]);
        // The confirmation text quotes the selection size and the URL of the first selected
        // artifact.
        final String url = infos[0].getUrl();
        // A result of 0 means OK. Only then are the URLs forgotten by the file mapper and removed
        // from the icon column, after which the whole table is refreshed so the icons disappear.
        if (0 == Messages.showOkCancelDialog(myScrollPane, StringBundle.get("clear_associoations.confirmation",
          selection.size(), url), StringBundle.get("clear_associoations.confirmation.title"), Messages.getQuestionIcon())) {
          Set<String> urls = new HashSet<String>();
          for (ArtifactInfo artifactInfo : selection) {
            urls.add(artifactInfo.getUrl());
          }
          myFileMapper.forgetURLs(urls);
          myIconColumnInfo.removeUrls(urls);
          myView.getTableViewModel().fireTableDataChanged();
        }
      }
    };

    // Listen for changes in LinkCheckMap
    final Runnable updater = new Runnable() {
      public void run() {
        myCommentUpdater.request();
      }
    };
    // Tick changes and option changes share this runnable, so both go through the same
    // bottlenecked preview rebuild.
    myMap.addListener(updater);
    // setup
    myMap.setSelected(filteredInfos, true);

    myMessageOptions.setCheckinOptions(checkinOptions);

    checkinOptions.addChangeListener(myLifespan, updater);
  }

  @Nullable
  protected JComponent createCenterPanel() {
    // The linked icon's resource URL is inserted into the header text so the header can show the
    // picture.
    final URL url = getClass().getResource(LINKED_ICON_PATH);

    final String pictureText = url.toExternalForm();
    myIconColumnInfo = new IconColumnInfo(StringBundle.get("Column.WorkedOn", pictureText), myFilteredInfos) {
      @NonNls
      public String getMaxStringValue() {
        return "mmmmmm";
      }
    };
    // Column order is 0 icon, 1 checkbox, 2 ID, 3 summary. The sort call and the header tooltip
    // below depend on these positions, and the getMaxStringValue overrides size the first three
    // columns.
    myTableModel = new ListTableModel<ArtifactInfo>(new ColumnInfo[]
      {
        myIconColumnInfo,
        new CheckBoxColumnInfo(StringBundle.get("Column.Checkbox"),
          myMap) {
          @NonNls
          public String getMaxStringValue() {
            return StringBundle.get("Column.Checkbox") + "mmmm";
          }
        },
        new ArtifactColumnInfo<String>(GenericKeys.ID) {
          @NonNls
          public String getMaxStringValue() {
            return "PRJ-123456   ";
          }
        },
        new ArtifactColumnInfo<String>(GenericKeys.SUMMARY)
      });
    myView = new TableView(myTableModel);
    // Rows start sorted by ID, ascending.
    myTableModel.sortByColumn(2, SortableColumnModel.SORT_ASCENDING);

    myView.getTableHeader().addMouseMotionListener(
      new MouseMotionAdapter() {
        public void mouseMoved(MouseEvent e) {
          // The tooltip appears only while the mouse is over the icon column header and is cleared
          // elsewhere.
          if (myView.columnAtPoint(e.getPoint()) == 0) {
            myView.getTableHeader().setToolTipText(StringBundle.get("Column.WorkedOn.Tooltip"));
          } else {
            myView.getTableHeader().setToolTipText(null);
          }
        }
      }
    );

    JPanel southPanel = new JPanel(GuiUtils.createBorderLayout());
    southPanel.add(new JLabel(StringBundle.get("checkin.previewlabel")), BorderLayout.NORTH);

    myPreview = new JTextArea(myInitialComment, 5, 80);
    myPreview.setEditable(false);
    myPreview.setLineWrap(true);
    myPreview.setWrapStyleWord(false);
    myScrollPane = new JScrollPane(myPreview);
    southPanel.add(myScrollPane, BorderLayout.CENTER);
    southPanel.add(myMessageOptions.getComponent(), BorderLayout.NORTH);

    // Vertical splitter with the artifact table on top and the preview with its options
    // underneath.
    Splitter splitter = new Splitter(true);
    splitter.setFirstComponent(new JScrollPane(myView));
    splitter.setSecondComponent(southPanel);

    return splitter;
  }

  protected JComponent createNorthPanel() {
    ActionToolbar toolbar = Utils.createActionToolbar("CheckinDialog.Toolbar");
    // When no toolbar exists for this group id, the dialog has no north panel.
    return toolbar != null ? toolbar.getComponent() : null;
  }

  /**
   * Returns the preview text, which is the last message built by updateComment, or the initial
   * comment if no rebuild has run.
   */
  public String getComment() {
    return myPreview.getText();
  }

  @Nullable
  public Object getData(String dataId) {
    // Ids are matched as plain strings; any other id yields null.
    if (Comparing.strEqual(dataId, "LinkCheckMap"))
      return myMap;
    if (Comparing.strEqual(dataId, "BooleanWrapper"))
      return myBooleanWrapper;
    if (Comparing.strEqual(dataId, "SelectionMarkupProvider"))
      return myMarkupProvider;
    if (Comparing.strEqual(dataId, "WorkedOnCleanProvider"))
      return myWorkedOnCleanProvider;
    return null;
  }

  /**
   * Rebuilds the message from the ticked artifacts, in the map's ID order, and from the current
   * options. The vertical scroll position is saved before setText and restored in a later event,
   * clamped to the bar's current range, so replacing the text does not move the view.
   */
  private void updateComment() {
    final int v = myScrollPane.getVerticalScrollBar().getValue();
    List<ArtifactInfo> infos = myMap.getSelectedInfos();
    CheckinOptions checkinOptions = myMessageOptions.getCheckinOptions();
    CommentMaker commentMaker = new CommentMaker(myInitialComment, infos, myModel, checkinOptions);
    myPreview.setText(commentMaker.getMessage());
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        final JScrollBar bar = myScrollPane.getVerticalScrollBar();
        int value = Math.max(bar.getMinimum(), Math.min(bar.getMaximum(), v));
        bar.setValue(value);
      }
    });
  }

  protected void dispose() {
    // Detaches the options listener before the base class disposes the dialog.
    myLifespan.detach();
    super.dispose();
  }
}
