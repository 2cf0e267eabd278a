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
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the application a project manager that lists the open projects, and each project one
 * module whose only content root is its folder, unlike the IDE, which reads its modules and roots
 * from the project files.
 */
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
    protected HostModule(HostProject project) {
      super(project.getStore());
      getStore().register(Module.class, this);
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
}
