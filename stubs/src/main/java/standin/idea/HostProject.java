/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * A folder opened as a project: project file <folder>/<name>.ipr, one module whose content root is the folder.
 */
package standin.idea;

import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import standin.idea.vfs.HostLocalFileSystem;

public abstract class HostProject extends UserDataHolderBase implements Project {
  private final File myFolder;
  private final ComponentStore myStore;
  private boolean myOpen;
  private boolean myDisposed;

  protected HostProject(File folder, ComponentStore applicationStore) {
    myFolder = folder.getAbsoluteFile();
    myStore = new ComponentStore(applicationStore);
    myStore.register(Project.class, this);
  }

  public ComponentStore getStore() {
    return myStore;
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

  public VirtualFile getWorkspaceFile() {
    return HostLocalFileSystem.getHost().fileFor(getWorkspaceIoFile());
  }

  public <T> T getComponent(Class<T> type) {
    return myStore.getComponent(type);
  }

  public <T> T getComponent(Class<T> type, T defaultImplementation) {
    T found = myStore.getComponent(type);
    return found != null ? found : defaultImplementation;
  }

  public <T> T[] getComponents(Class<T> type) {
    return myStore.getComponents(type);
  }

  public boolean hasComponent(Class type) {
    return myStore.getComponent(type) != null;
  }

  public BaseComponent getComponent(String name) {
    for (Object o : myStore.getAll())
      if (o instanceof BaseComponent && name.equals(((BaseComponent)o).getComponentName()))
        return (BaseComponent)o;
    return null;
  }

  void setOpen(boolean open) {
    myOpen = open;
    if (!open)
      myDisposed = true;
  }

  public boolean isOpen() {
    return myOpen;
  }

  public boolean isInitialized() {
    return myOpen;
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  public boolean isDefault() {
    return false;
  }

  public void save() {
    Host.saveState();
  }

  public void dispose() {
    myDisposed = true;
  }

  public String toString() {
    return "Project " + getName();
  }
}
