/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Settings dialogs: one Configurable, or every Configurable component of the application and the project (File |
 * Settings...), each page made (createComponent, reset), shown, applied on OK when modified, and disposed.
 */
package standin.idea.dialogs;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import standin.idea.Host;
import standin.idea.HostProject;
import standin.idea.ui.MainFrame;

public abstract class HostSettings extends ShowSettingsUtil {
  public boolean editConfigurable(Component parent, Configurable configurable) {
    return new SettingsDialog(parent, configurable.getDisplayName(), Collections.singletonList(configurable), false).run();
  }

  /** File | Settings...: a page for each Configurable component of the application and of the open project. */
  public static boolean showSettings(HostProject project) {
    List<Configurable> pages = new ArrayList<Configurable>();
    List<Object> components = Host.getApplication().getStore().getAll();
    if (project != null)
      components.addAll(project.getStore().getAll());
    for (Object component : components)
      if (component instanceof Configurable && !pages.contains(component))
        pages.add((Configurable)component);
    Component parent = MainFrame.get() != null ? MainFrame.get().getFrame() : null;
    return new SettingsDialog(parent, "Settings", pages, true).run();
  }

  public static class SettingsDialog extends DialogWrapper {
    private final List<Configurable> myPages;

    private final boolean myTabs;

    /** With tabs, each page is a tab named after it; else the one page is the dialog's content. */
    SettingsDialog(Component parent, String title, List<Configurable> pages, boolean tabs) {
      super(parent, true);
      myPages = pages;
      myTabs = tabs;
      setTitle(title);
      init();
    }

    protected JComponent createCenterPanel() {
      JTabbedPane tabs = new JTabbedPane();
      JComponent component = null;
      for (Configurable page : myPages) {
        component = page.createComponent();
        page.reset();
        if (myTabs)
          tabs.addTab(page.getDisplayName(), page.getIcon(), component);
      }
      return myTabs ? tabs : component;
    }

    protected void doOKAction() {
      try {
        for (Configurable page : myPages)
          if (page.isModified())
            page.apply();
      } catch (ConfigurationException e) {
        Messages.showErrorDialog(getContentPane(), e.getMessage(), e.getTitle());
        return;
      }
      super.doOKAction();
    }

    /** Shows the dialog; true when it was closed with OK. The pages are disposed in any case. */
    boolean run() {
      try {
        show();
        return isOK();
      } finally {
        for (Configurable page : myPages)
          page.disposeUIResources();
      }
    }
  }
}
