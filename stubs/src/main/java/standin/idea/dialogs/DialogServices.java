/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Installs dialogs, messages, settings, file choosers, the browser, progress and the bundles and icons the OpenAPI classes load.
 */
package standin.idea.dialogs;

import com.intellij.ide.GeneralSettings;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapperPeerFactory;

import standin.idea.ComponentStore;
import standin.idea.HostApplication;
import standin.idea.HostProject;
import standin.idea.Stubs;

public final class DialogServices {
  private DialogServices() {
  }

  /** Registers the application services of this part (called before any component is created). */
  public static void installApplication(HostApplication app) {
    ComponentStore store = app.getStore();
    store.register(DialogWrapperPeerFactory.class, new HostDialogPeer.Factory());
    store.register(FileChooserFactory.class, Stubs.create(HostFileChooser.class));
    store.register(ShowSettingsUtil.class, Stubs.create(HostSettings.class));
    store.register(ProgressManager.class, Stubs.create(Progress.class));
    // BrowserUtil runs this command with the URL (the IDE's Settings | General | Web browser)
    GeneralSettings settings = new GeneralSettings();
    settings.setBrowserPath(System.getProperty("standin.browser", ""));
    store.register(GeneralSettings.class, settings);
  }

  /** Called after the components' projectClosed. */
  public static void projectClosed(HostProject project) {
    HostDialogPeer.forgetAnswers();
  }

  /** Work "with progress" runs at once on the calling (event) thread; it cannot be cancelled. */
  public abstract static class Progress extends ProgressManager {
    public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, Project project) {
      process.run();
      return true;
    }
  }
}
