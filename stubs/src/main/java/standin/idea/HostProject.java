/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * A folder opened as a project: project file <folder>/<name>.ipr, one module whose content root is the folder.
 */
package standin.idea;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import standin.idea.vfs.HostLocalFileSystem;

public abstract class HostProject extends HostComponentManager implements Project {
  private final File myFolder;
  private boolean myDisposed;

  protected HostProject(File folder, ComponentStore applicationStore) {
    super(applicationStore);
    myFolder = folder.getAbsoluteFile();
    getStore().register(Project.class, this);
  }

  public File getFolder() {
    return myFolder;
  }

  public VirtualFile getBaseDir() {
    return HostLocalFileSystem.getHost().findFileByIoFile(myFolder);
  }

  public String getName() {
    return myFolder.getName();
  }

  public File getProjectIoFile() {
    return new File(myFolder, getName() + ".ipr");
  }

  public File getWorkspaceIoFile() {
    return new File(myFolder, getName() + ".iws");
  }

  /** Never null, even before the project file is first written. */
  public VirtualFile getProjectFile() {
    return HostLocalFileSystem.getHost().fileFor(getProjectIoFile());
  }

  public String getProjectFilePath() {
    return getProjectIoFile().getPath().replace(File.separatorChar, '/');
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  /** Called when the project closes. */
  public void dispose() {
    myDisposed = true;
  }

  public String toString() {
    return "Project " + getName();
  }
}
