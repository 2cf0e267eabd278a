/*
 * Commit hook that, when its checkbox is ticked, collects the issues linked to the files being
 * committed plus the monitored issues, then shows BeforeCheckinDialog so the commit message can be
 * edited first. The checkbox is exposed through the before-checkin panel, whose refresh, save and
 * restore calls tie its state to a shared wrapper and to whether file associations or monitored
 * issues exist. The committed files are remembered only when the dialog is confirmed.
 * checkinSuccessful then makes the file mapper forget those files and asks the VCS cache to
 * update.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracklink.CheckinOptions;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.ModelCache;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.filemonitoring.FileMapper;
import com.almworks.tracklink.toolwindow.IssueMonitor;
import com.almworks.tracklink.util.BooleanWrapper;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.almworks.util.Log;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.HashSet;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.Nullable;

public class TracklinkCheckinHandler extends CheckinHandler {
  private JCheckBox myCheckBox = createCheckbox();
  private Project myProject;
  private ArtifactInfoCache myCache;
  private FileMapper myFileMapper;
  private BooleanWrapper myCheckinWrapper;
  private BooleanWrapper myFilteringWrapper;
  private CheckinProjectPanel myCheckinProjectPanel;
  private IssueMonitor myIssueMonitor;
  /**
   * Shared with the factory and resized in place after each dialog, so the next dialog opens at
   * the last size and the factory can persist it.
   */
  private Dimension myDefaultDialogDimension;
  /**
   * Non-null only after a confirmed dialog; while it is null, checkinSuccessful does nothing.
   */
  private VirtualFile[] myVirtualFiles;

  private static JCheckBox createCheckbox() {
    JCheckBox checkBox = new JCheckBox(StringBundle.get("checkin.checkbox.text"));
    checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    checkBox.setHorizontalAlignment(SwingConstants.LEFT);
    return checkBox;
  }

  public TracklinkCheckinHandler(Project project, ArtifactInfoCache cache, FileMapper fileMapper, BooleanWrapper checkinWrapper,
    BooleanWrapper filteringWrapper, CheckinProjectPanel panel, IssueMonitor issueMonitor, Dimension defaultDialogDimension)
  {
    myProject = project;
    myCache = cache;
    myFileMapper = fileMapper;
    myCheckinWrapper = checkinWrapper;
    myFilteringWrapper = filteringWrapper;
    myCheckinProjectPanel = panel;
    myIssueMonitor = issueMonitor;
    myDefaultDialogDimension = defaultDialogDimension;
  }

  public boolean isCheckerSelected() {
    return myCheckBox.isSelected();
  }

  public @Nullable RefreshableOnComponent getBeforeCheckinConfigurationPanel() {

    return new RefreshableOnComponent() {
      public JComponent getComponent() {
        return myCheckBox;
      }

      public void refresh() {
        // The checkbox is usable when there is something to link, meaning either file associations
        // or monitored issues.
        myCheckBox.setEnabled(!myFileMapper.hasNoAssociations() || !myIssueMonitor.isEmpty());
      }

      public void saveState() {
        // The choice is stored only when file associations exist; otherwise the remembered
        // preference is left unchanged.
        if (!myFileMapper.hasNoAssociations()) {
          myCheckinWrapper.setValue(myCheckBox.isSelected());
        }
      }

      public void restoreState() {
        // The box is selected only if the saved preference is true and there is something to link.
        myCheckBox.setSelected(myCheckinWrapper.getValue() &&
          (!myFileMapper.hasNoAssociations() || !myIssueMonitor.isEmpty()));
      }
    };
  }

  public @Nullable RefreshableOnComponent getAfterCheckinConfigurationPanel() {
    return null;
  }

  public ReturnResult beforeCheckin() {
    // Cleared first, so that a skipped or cancelled commit cannot make checkinSuccessful forget
    // files from an earlier run.
    myVirtualFiles = null;

    if (!myCheckBox.isSelected()) {
      return ReturnResult.COMMIT;
    }

    Set<String> workedOnURLs = new HashSet<String>();
    Collection<VirtualFile> files = myCheckinProjectPanel.getVirtualFiles();

    for (VirtualFile virtualFile : files) {
      Collection<String> strings = myFileMapper.getURLs(virtualFile);
      if (strings != null) {
        workedOnURLs.addAll(strings);
      }
    }

    // allInfos starts as every monitored issue, while filteredInfos gets only the issues linked to
    // the committed files.
    Set<ArtifactInfo> allInfos = new HashSet<ArtifactInfo>(myIssueMonitor.getAllMonitoringArtifactInfos());
    Set<ArtifactInfo> filteredInfos = new HashSet<ArtifactInfo>();

    for (String url : workedOnURLs) {
      ArtifactInfo snapshot = myCache.getArtifactInfoSnapshot(url);
      // Only snapshots with a non-null, ok status count. notAddedYet matches by URL, so an issue
      // that is already monitored is not added to allInfos a second time, but it still goes into
      // filteredInfos.
      if (snapshot.getStatus() != null && snapshot.getStatus().isOk()) {
        if (notAddedYet(snapshot, allInfos)) {
          allInfos.add(snapshot);
        }
        filteredInfos.add(snapshot);
      }
    }

    // With no issues to show, the commit goes ahead without opening the dialog.
    if (allInfos.isEmpty()) {
      return ReturnResult.COMMIT;
    }

    IssueLinkModel linkModel = ModelCache.getInstance().getModel(myProject);

    Collection<VirtualFile> collection = myCheckinProjectPanel.getVirtualFiles();

    VirtualFile[] virtualFiles = collection.toArray(new VirtualFile[collection.size()]);

    BeforeCheckinDialog dialog;

    TrackLinkPlugin component = myProject.getComponent(TrackLinkPlugin.class);
    CheckinOptions checkinOptions;

    if (component == null) {
      // When the plugin component is missing, this assertion fails if assertions are enabled;
      // otherwise default options are used.
      assert false : this;
      checkinOptions = new CheckinOptions();
    } else {
      checkinOptions = component.getCheckinOptions();
    }

    dialog = new BeforeCheckinDialog(
      myCheckBox,
      false,
      new ArrayList<ArtifactInfo>(allInfos),
      new ArrayList<ArtifactInfo>(filteredInfos),
      myFilteringWrapper,
      myCheckinProjectPanel.getCommitMessage(),
      linkModel, myFileMapper, virtualFiles, checkinOptions);

    dialog.getWindow().setPreferredSize(myDefaultDialogDimension);
    dialog.show();
    // The closing size is copied back into the shared Dimension whatever the exit code.
    myDefaultDialogDimension.setSize(dialog.getSize());
    // Only when the dialog was confirmed are the files remembered and the commit message replaced.
    if (DialogWrapper.OK_EXIT_CODE == dialog.getExitCode()) {
      myVirtualFiles = virtualFiles;
      myCheckinProjectPanel.setCommitMessage(dialog.getComment());
      return ReturnResult.COMMIT;
    }
    return ReturnResult.CANCEL;
  }

  /**
   * Linear scan over the set that returns false at the first URL match, comparing URLs as strings.
   */
  private boolean notAddedYet(ArtifactInfo snapshot, Set<ArtifactInfo> allInfos) {
    for (ArtifactInfo artifactInfo : allInfos) {
      if (Comparing.strEqual(snapshot.getUrl(), artifactInfo.getUrl())) {
        return false;
      }
    }
    return true;
  }

  public void checkinSuccessful() {
    if (myVirtualFiles == null) {
      return;
    }

    // Associations are dropped only for the files that were part of the confirmed commit.
    myFileMapper.forgetFiles(myVirtualFiles);
    VCSCache vcsCache = Utils.getVCSCache(myProject);
    if(vcsCache != null){
      vcsCache.updateNextTime();
    }
  }

  public void checkinFailed(List<VcsException> exception) {
    // A failed commit is only logged; myVirtualFiles keeps its value until the next beforeCheckin
    // resets it.
    Log.debug("checkinFailed");
  }
}
