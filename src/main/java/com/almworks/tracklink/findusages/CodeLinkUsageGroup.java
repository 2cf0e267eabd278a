package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageView;

import javax.swing.Icon;

/**
 * Groups the issue references found in the comments of one file. A new instance is made for every
 * usage, so groups of the same class and file are equal and merge in the usage view.
 */
public class CodeLinkUsageGroup implements UsageGroup {
  private final Project myProject;
  private final VirtualFile myFile;

  public CodeLinkUsageGroup(Project project, VirtualFile file) {
    myProject = project;
    myFile = file;
  }

  public Icon getIcon(boolean isOpen) {
    return PluginIcons.BUG;
  }

  public String getText(UsageView view) {
    return myFile == null ? "" : myFile.getPresentableName();
  }

  public FileStatus getFileStatus() {
    return isValid() ? FileStatusManager.getInstance(myProject).getStatus(myFile) : null;
  }

  public boolean isValid() {
    return myFile != null && myFile.isValid();
  }

  public void update() {
  }

  /**
   * By class, so code references come before VCS changes, then by file name.
   */
  public int compareTo(UsageGroup group) {
    int result = getClass().getName().compareTo(group.getClass().getName());
    return result != 0 ? result : getText(null).compareToIgnoreCase(group.getText(null));
  }

  public void navigate(boolean requestFocus) {
    if (canNavigate())
      new OpenFileDescriptor(myProject, myFile).navigate(requestFocus);
  }

  public boolean canNavigate() {
    return isValid();
  }

  public boolean canNavigateToSource() {
    return canNavigate();
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || obj.getClass() != getClass())
      return false;
    return Utils.equals(myFile, ((CodeLinkUsageGroup) obj).myFile);
  }

  public int hashCode() {
    return 29 * getClass().hashCode() + (myFile == null ? 0 : myFile.hashCode());
  }
}
