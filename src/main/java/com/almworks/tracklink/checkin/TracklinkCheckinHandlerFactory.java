/*
 * Project component that registers itself as a commit-handler factory when the project opens and
 * unregisters on close. It creates one TracklinkCheckinHandler for each commit panel. Every
 * handler gets the factory's two boolean wrappers and its dialog Dimension, so the checkbox
 * choice, the filtering flag and the dialog size carry over between commits. readExternal and
 * writeExternal persist these values as XML attributes. Setting the tracklink.stopcommit system
 * property also registers StopFactory, which cancels every commit.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.util.BooleanWrapper;
import com.almworks.tracklink.util.BooleanWrapperImpl;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;

import java.awt.Dimension;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TracklinkCheckinHandlerFactory extends CheckinHandlerFactory implements ProjectComponent, JDOMExternalizable {
  private static final String LAST_CHECKIN_ATTR = "checkbox";
  private static final String LAST_FILTERING_ATTR = "filtering";
  private static final String LAST_DIALOG_WIDTH = "dialogWidth";
  private static final String LAST_DIALOG_HEIGHT = "dialogHeight";
  private @Nullable Project myProject;
  private final Dashboard myDashboard;
  private final BooleanWrapper myCheckinWrapper = new BooleanWrapperImpl();
  private final BooleanWrapper myFilteringWrapper = new BooleanWrapperImpl();
  /**
   * Starts at 700 by 580; readExternal replaces it with the stored size.
   */
  private Dimension myDefaultDialogDimension = new Dimension(700, 580);

  public TracklinkCheckinHandlerFactory(Project project, Dashboard dashboard) {
    myDashboard = dashboard;
    myProject = project;
  }

  @NotNull
  public CheckinHandler createHandler(CheckinProjectPanel panel) {
    return new TracklinkCheckinHandler(myProject, myDashboard.getArtifactInfoCache(), myDashboard.getFileMapper(), myCheckinWrapper,
      myFilteringWrapper, panel, myDashboard, myDefaultDialogDimension);
  }

  public void projectOpened() {
    if (myProject == null) {
      return;
    }

    ProjectLevelVcsManager.getInstance(myProject).registerCheckinHandlerFactory(this);

    // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
    if (Boolean.getBoolean("tracklink.stopcommit")) {
      ProjectLevelVcsManager.getInstance(myProject).registerCheckinHandlerFactory(new StopFactory());
    }

  }

  public void projectClosed() {
    ProjectLevelVcsManager.getInstance(myProject).unregisterCheckinHandlerFactory(this);
    // Cleared after unregistering, so a later projectOpened call returns early.
    myProject = null;
  }

  public @NonNls String getComponentName() {
    return "TrackLink.CheckinHandlerFactory";
  }

  public void initComponent() {
  }

  public void disposeComponent() {
  }

  public void readExternal(Element element) throws InvalidDataException {
    // A missing checkbox attribute means linking starts switched on; the filtering flag gets no
    // such default here.
    if (element.getAttributeValue(LAST_CHECKIN_ATTR) == null) {
      myCheckinWrapper.setValue(true);
    } else {
      myCheckinWrapper.setValue(Utils.getBooleanValue(element, LAST_CHECKIN_ATTR));
    }
    myFilteringWrapper.setValue(Utils.getBooleanValue(element, LAST_FILTERING_ATTR));
    // A missing width or height falls back to the same 700 by 580 default as the field.
    int w = Utils.getIntValue(element, LAST_DIALOG_WIDTH, 700);
    int h = Utils.getIntValue(element, LAST_DIALOG_HEIGHT, 580);
    // A new Dimension object replaces the field, so only handlers created after this call share
    // the loaded size.
    myDefaultDialogDimension = new Dimension(w, h);
  }

  public void writeExternal(Element element) throws WriteExternalException {
    // Booleans are written as "true" or "false" and sizes as decimal integers, which readExternal
    // parses back.
    element.setAttribute(LAST_CHECKIN_ATTR, String.valueOf(myCheckinWrapper.getValue()));
    element.setAttribute(LAST_FILTERING_ATTR, String.valueOf(myFilteringWrapper.getValue()));
    element.setAttribute(LAST_DIALOG_WIDTH, String.valueOf(myDefaultDialogDimension.width));
    element.setAttribute(LAST_DIALOG_HEIGHT, String.valueOf(myDefaultDialogDimension.height));
  }
}
