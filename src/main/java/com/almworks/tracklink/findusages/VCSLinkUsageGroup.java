package com.almworks.tracklink.findusages;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Icons;

import javax.swing.Icon;

/**
 * Groups the changes of one file whose commit messages name the issues. It differs from the group
 * of code references to the same file in its icon only.
 */
public class VCSLinkUsageGroup extends CodeLinkUsageGroup {
  public VCSLinkUsageGroup(Project project, VirtualFile file) {
    super(project, file);
  }

  public Icon getIcon(boolean isOpen) {
    return Icons.SMALL_VCS_CONFIGURABLE;
  }
}
