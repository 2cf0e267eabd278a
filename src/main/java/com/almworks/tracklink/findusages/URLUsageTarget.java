/*
 * Represents one searched issue URL at the head of the usage view. It shows the URL with the bug
 * icon and has no files or navigation. Running the search again from the view passes the project
 * and this single URL back to FindUtils.findUsages.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.PluginIcons;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.usages.UsageTarget;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only the project and URL, so it stays valid and writable whatever the search found.
 */
public class URLUsageTarget implements UsageTarget {
   private Project myProject;
   private final String myURL;

   public URLUsageTarget(Project project, String url) {
      myProject = project;
      myURL = url;
   }

   @Nullable
   public String getName() {
      return myURL;
   }

   /**
    * Repeats the search for this URL alone, starting again with the settings step in FindUtils.
    */
   public void findUsages() {
      FindUtils.findUsages(myProject, myURL);
   }

   public boolean isValid() {
      return true;
   }

   public void findUsagesInEditor(FileEditor editor) {
   }

   public void navigate(boolean requestFocus) {
   }

   public boolean canNavigate() {
      return false;
   }

   public boolean canNavigateToSource() {
      return false;
   }

   public boolean isReadOnly() {
      return false;
   }

   /**
    * Returns null because the target belongs to no file.
    */
   @Nullable
   public VirtualFile[] getFiles() {
      return null;
   }

   public void update() {
   }

   public FileStatus getFileStatus() {
      return FileStatus.NOT_CHANGED;
   }

   public ItemPresentation getPresentation() {
      return new ItemPresentation() {
         public String getPresentableText() {
            return myURL;
         }

         @Nullable
         public String getLocationString() {
            return null;
         }

         @Nullable
         public Icon getIcon(boolean open) {
            return PluginIcons.BUG;
         }

         @Nullable
         public TextAttributesKey getTextAttributesKey() {
            return null;
         }
      };
   }
}
