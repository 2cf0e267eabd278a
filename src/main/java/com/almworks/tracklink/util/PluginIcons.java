/*
 * Loads a fixed set of icons once, when the class is first initialized, from resources under one
 * classpath folder.
 */
package com.almworks.tracklink.util;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class PluginIcons {

  /**
   * The leading slash makes the path absolute on the classpath. The trailing slash is needed
   * because each file name is appended directly, for example PREFIX + "bug.png".
   */
  private static final String PREFIX = "/com/almworks/tracklink/icons/";

  public static final Icon LOGO = IconLoader.getIcon(PREFIX + "logo.png");
  public static final Icon LOGO_SMALL = IconLoader.getIcon(PREFIX + "logo_small.png");
  public static final Icon ICON_SMALL = IconLoader.getIcon(PREFIX + "icon_small.png");
  public static final Icon ADD_CONNECTION = IconLoader.getIcon(PREFIX + "addConnection.png");
  public static final Icon BUG = IconLoader.getIcon(PREFIX + "bug.png");
  public static final Icon DOWNLOAD = IconLoader.getIcon(PREFIX + "downloadIssue.png");
  public static final Icon START_DESKZILLA = IconLoader.getIcon(PREFIX + "start_deskzilla.png");
  public static final Icon START_WORK = IconLoader.getIcon(PREFIX + "start_work.png");
  public static final Icon STOP_WORK = IconLoader.getIcon(PREFIX + "stop_work.png");
  public static final Icon WIZARD = IconLoader.getIcon(PREFIX + "wizard.png");

  /**
   * Loaded the same way as the icons above; a missing resource file shows up when this class is
   * first used.
   */
  public static final Icon LINKED = IconLoader.getIcon(PREFIX + "linked.png");
}
