/*
 * Holds string identifiers that other code refers to by name, so each is spelled in one place; as
 * interface fields they are implicitly public, static and final.
 */
package com.almworks.tracklink.util;

public interface PluginDataConstants {
  String DASHBOARD_SELECTED_COLLECTIONS = "DashboardSelection";
  String ARTIFACT_INFO_NODES = "ArtifactInfoNodes";
  String ISSUE_LINK = "IssueLink";
  String LINK_CHECK_MAP = "LinkCheckMap";
  String BOOLEAN_WRAPPER = "BooleanWrapper";
  String SELECTION_MARKUP_PROVIDER = "SelectionMarkupProvider";
  String WORKED_ON_CLEAN_PROVIDER = "WorkedOnCleanProvider";
  String TRACKLINK_POPUPS_PLACE = "TracklinkPopups";
  String DASHBOARD_TOOLBAR_GROUP_ID = "DashboardToolbar";
  String DASHBOARD_POPUP_GROUP_ID = "DashboardPopup";
}
