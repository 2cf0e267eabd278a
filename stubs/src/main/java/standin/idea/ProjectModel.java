/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The project model of a folder opened as a project: the open projects, one module, its content root.
 */
package standin.idea;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public final class ProjectModel {
  private ProjectModel() {
  }

  public static void installApplication(HostApplication app) {
    app.getStore().register(ProjectManager.class, Stubs.create(HostProjectManager.class));
  }

  public static void installProject(HostProject project) {
    HostModule module = Stubs.create(HostModule.class, project);
    module.getStore().register(ModuleRootManager.class, Stubs.create(HostModuleRootManager.class, project));
    project.getStore().register(ModuleManager.class, Stubs.create(HostModuleManager.class, module));
    project.getStore().register(ProjectRootManager.class, Stubs.create(HostProjectRootManager.class, project, module));
  }

  public abstract static class HostProjectManager extends ProjectManager {
    private final List<Project> myOpen = new ArrayList<Project>();

    public synchronized Project[] getOpenProjects() {
      return myOpen.toArray(new Project[myOpen.size()]);
    }

    synchronized void opened(Project project) {
      myOpen.add(project);
    }

    synchronized void closed(Project project) {
      myOpen.remove(project);
    }
  }

  public abstract static class HostModule extends HostComponentManager implements Module {
    private final HostProject myProject;

    protected HostModule(HostProject project) {
      super(project.getStore());
      myProject = project;
      getStore().register(Module.class, this);
    }

    public Project getProject() {
      return myProject;
    }

    public String getName() {
      return myProject.getName();
    }

    public boolean isDisposed() {
      return myProject.isDisposed();
    }

    public String toString() {
      return "Module " + getName();
    }
  }

  public abstract static class HostModuleManager extends ModuleManager {
    private final Module myModule;

    protected HostModuleManager(Module module) {
      myModule = module;
    }

    public Module[] getModules() {
      return new Module[]{myModule};
    }

    public Module[] getSortedModules() {
      return getModules();
    }

    public Module findModuleByName(String name) {
      return myModule.getName().equals(name) ? myModule : null;
    }
  }

  public abstract static class HostModuleRootManager extends ModuleRootManager {
    private final HostProject myProject;

    protected HostModuleRootManager(HostProject project) {
      myProject = project;
    }

    public VirtualFile[] getContentRoots() {
      return new VirtualFile[]{myProject.getBaseDir()};
    }
  }

  public abstract static class HostProjectRootManager extends ProjectRootManager {
    private final HostProject myProject;
    private final ProjectFileIndex myIndex;

    protected HostProjectRootManager(final HostProject project, final Module module) {
      myProject = project;
      myIndex = Stubs.create(HostFileIndex.class, project, module);
    }

    public ProjectFileIndex getFileIndex() {
      return myIndex;
    }

    public VirtualFile[] getContentRoots() {
      return new VirtualFile[]{myProject.getBaseDir()};
    }
  }

  public abstract static class HostFileIndex implements ProjectFileIndex {
    private final HostProject myProject;
    private final Module myModule;

    protected HostFileIndex(HostProject project, Module module) {
      myProject = project;
      myModule = module;
    }

    public boolean isInContent(VirtualFile file) {
      VirtualFile base = myProject.getBaseDir();
      return file != null && base != null && VfsUtil.isAncestor(base, file, false);
    }

    public Module getModuleForFile(VirtualFile file) {
      return isInContent(file) ? myModule : null;
    }

    public VirtualFile getContentRootForFile(VirtualFile file) {
      return isInContent(file) ? myProject.getBaseDir() : null;
    }

    public List getOrderEntriesForFile(VirtualFile file) {
      return new ArrayList();
    }

    public boolean isInLibrarySource(VirtualFile file) {
      return false;
    }

    public boolean isInLibraryClasses(VirtualFile file) {
      return false;
    }

    public boolean isInSource(VirtualFile file) {
      return isInContent(file);
    }

    public boolean isIgnored(VirtualFile file) {
      return false;
    }
  }
}
