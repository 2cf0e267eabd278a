/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Installs find usages, the git-backed VCS, the diff window and the commit dialog.
 */
package standin.idea.vcs;

import com.intellij.ide.CommonActionsManager;
import com.intellij.openapi.diff.DiffManager;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vcs.ModuleLevelVcsManager;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.usageView.UsageTreeColorsScheme;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.UsageViewSettings;
import com.intellij.usages.impl.UsageViewManagerImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;

import org.jdom.Element;

import standin.idea.HostApplication;
import standin.idea.HostProject;
import standin.idea.ProjectModel;
import standin.idea.Stubs;
import standin.idea.ui.MainFrame;

public final class VcsServices {
  private VcsServices() {
  }

  /** Registers the application services of this part (called before any component is created). */
  public static void installApplication(HostApplication app) throws Exception {
    app.getStore().register(VcsContextFactory.class, Stubs.create(VcsManagers.HostVcsContextFactory.class));
    app.getStore().register(DiffManager.class, Stubs.create(DiffWindow.HostDiffManager.class));
    app.getStore().register(CommonActionsManager.class, Stubs.create(UsageViewSupport.Actions.class));
    EditorColorsManager colors = Stubs.create(UsageViewSupport.Colors.class);
    app.getStore().register(EditorColorsManager.class, colors);
    UsageTreeColorsScheme usageColors = new UsageTreeColorsScheme(colors);
    usageColors.readExternal(new Element("component"));
    app.getStore().register(UsageTreeColorsScheme.class, usageColors);
    app.getStore().register(UsageViewSettings.class, new UsageViewSettings());
    IndexSearch.install();
  }

  /** Registers the project services of this part (called before the project's components are created). */
  public static void installProject(HostProject project) {
    File root = new Git(project.getFolder()).getRoot();
    GitVcs vcs = root != null ? new GitVcs(project, root) : null;
    project.getStore().register(ProjectLevelVcsManager.class, Stubs.create(VcsManagers.HostProjectLevelVcsManager.class, vcs));
    for (Module module : ModuleManager.getInstance(project).getModules())
      ((ProjectModel.HostModule)module).getStore().register(ModuleLevelVcsManager.class,
        Stubs.create(VcsManagers.HostModuleLevelVcsManager.class, vcs));
    project.getStore().register(FileStatusManager.class, Stubs.create(VcsManagers.HostFileStatusManager.class, vcs));
    project.getStore().register(ChangeBrowserSettings.class, new ChangeBrowserSettings());
    project.getStore().register(PsiSearchHelper.class, Stubs.create(IndexSearch.SearchHelper.class, project));
    project.getStore().register(com.intellij.usageView.UsageViewManager.class, Stubs.create(UsageViewSupport.FindContents.class, project));
    project.getStore().register(UsageViewManager.class, new UsageViewManagerImpl(project));
  }

  /** Called after the project's components are initialised and before their projectOpened: VCS | Commit... */
  public static void projectOpened(final HostProject project) {
    final ProjectLevelVcsManager vcs = ProjectLevelVcsManager.getInstance(project);
    if (MainFrame.get() == null || vcs.getAllActiveVcss().length == 0)
      return;
    JMenuItem commit = new JMenuItem("Commit...");
    commit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new CommitDialog(project, (GitVcs)vcs.getAllActiveVcss()[0]).setVisible(true);
      }
    });
    MainFrame.get().menu("VCS").add(commit);
  }
}
