/*
 * Key strings under which the popup's root panel answers data lookups; providers and readers must
 * use the same strings.
 */
package com.almworks.tracklink.popup;

public class PopupConstants {
  public static final String ARTIFACT_INFO_MODEL = "ArtifactInfoModel";
  public static final String POPUP_LIFESPAN = "PopupLifespan";
  public static final String NEED_DOWNLOAD_ISSUES = "NeedDownloadIssues";
  public static final String NEED_MAKE_CONNECTION = "NeedMakeConnection";

}
