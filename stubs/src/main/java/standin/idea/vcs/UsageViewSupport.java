/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * What the OpenAPI jar's own usage view (UsageViewManagerImpl/UsageViewImpl) needs from the IDE: the "Find" tool
 * window with one tab per usage view (the old usageView.UsageViewManager), the common tree actions, and a colour
 * scheme that gives each key its default attributes.
 */
package standin.idea.vcs;

import com.intellij.ide.AutoScrollToSourceOptionProvider;
import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.ExporterToTextFile;
import com.intellij.ide.OccurenceNavigator;
import com.intellij.ide.TreeExpander;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.usageView.UsageViewManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTree;

import org.jdom.Element;

import standin.idea.Stubs;

public final class UsageViewSupport {
  private UsageViewSupport() {
  }

  /** The tabs of the "Find" tool window; a reusable tab is replaced unless a new one is asked for. */
  public abstract static class FindContents extends UsageViewManager {
    private final Project myProject;
    private final JTabbedPane myTabs = new JTabbedPane();
    private final List<Content> myContents = new ArrayList<Content>();

    protected FindContents(Project project) {
      myProject = project;
    }

    public Content addContent(String name, String tabName, String title, boolean reusable, JComponent component,
      boolean openInNewTab, boolean lockable)
    {
      ToolWindowManager windows = ToolWindowManager.getInstance(myProject);
      if (windows.getToolWindow(ToolWindowId.FIND) == null)
        windows.registerToolWindow(ToolWindowId.FIND, myTabs, ToolWindowAnchor.BOTTOM);
      Content selected = getSelectedContent();
      if (!openInNewTab && selected != null && ((Tab)selected).myReusable)
        closeContent(selected);
      Content content = Stubs.create(Tab.class, component, reusable);
      myContents.add(content);
      myTabs.addTab(name, component);
      myTabs.setSelectedComponent(component);
      return content;
    }

    public Content getSelectedContent() {
      for (Content content : myContents)
        if (content.getComponent() == myTabs.getSelectedComponent())
          return content;
      return null;
    }

    public void closeContent(Content content) {
      myContents.remove(content);
      myTabs.remove(content.getComponent());
      if (content.getDisposer() != null)
        content.getDisposer().dispose();
    }
  }

  public abstract static class Tab extends UserDataHolderBase implements Content {
    private final JComponent myComponent;
    final boolean myReusable;
    private Disposable myDisposer;

    protected Tab(JComponent component, Boolean reusable) {
      myComponent = component;
      myReusable = reusable;
    }

    public JComponent getComponent() {
      return myComponent;
    }

    public Disposable getDisposer() {
      return myDisposer;
    }

    public void setDisposer(Disposable disposer) {
      myDisposer = disposer;
    }
  }

  public abstract static class Actions extends CommonActionsManager {
    public AnAction createPrevOccurenceAction(final OccurenceNavigator navigator) {
      return new AnAction("Previous Occurrence") {
        public void update(AnActionEvent e) {
          e.getPresentation().setEnabled(navigator.hasPreviousOccurence());
        }

        public void actionPerformed(AnActionEvent e) {
          navigate(navigator.goPreviousOccurence());
        }
      };
    }

    public AnAction createNextOccurenceAction(final OccurenceNavigator navigator) {
      return new AnAction("Next Occurrence") {
        public void update(AnActionEvent e) {
          e.getPresentation().setEnabled(navigator.hasNextOccurence());
        }

        public void actionPerformed(AnActionEvent e) {
          navigate(navigator.goNextOccurence());
        }
      };
    }

    private static void navigate(OccurenceNavigator.OccurenceInfo occurence) {
      if (occurence != null && occurence.getNavigateable() != null)
        occurence.getNavigateable().navigate(false);
    }

    public AnAction createExpandAllAction(final TreeExpander expander, JComponent component) {
      return new AnAction("Expand All") {
        public void actionPerformed(AnActionEvent e) {
          expander.expandAll();
        }
      };
    }

    public AnAction createCollapseAllAction(final TreeExpander expander, JComponent component) {
      return new AnAction("Collapse All") {
        public void actionPerformed(AnActionEvent e) {
          expander.collapseAll();
        }
      };
    }

    /** The toggle only keeps the option; following the selection in the editor is not done here. */
    public AnAction installAutoscrollToSourceHandler(Project project, JTree tree,
      final AutoScrollToSourceOptionProvider provider)
    {
      return new ToggleAction("Autoscroll to Source") {
        public boolean isSelected(AnActionEvent e) {
          return provider.isAutoScrollMode();
        }

        public void setSelected(AnActionEvent e, boolean state) {
          provider.setAutoScrollMode(state);
        }
      };
    }

    /**
     * Unlike IntelliJ IDEA, where this action writes the tree's text out through the given
     * exporter, here it does nothing and stays disabled.
     */
    public AnAction createExportToTextFileAction(ExporterToTextFile exporter) {
      return disabled("Export to Text File");
    }

    /**
     * IntelliJ IDEA opens the help topic for the id, but this stub ignores the id and the action
     * stays disabled.
     */
    public AnAction createHelpAction(String id) {
      return disabled("Help");
    }

    /** An action this stand-in does not do, shown disabled. */
    private static AnAction disabled(String text) {
      return new AnAction(text) {
        public void update(AnActionEvent e) {
          e.getPresentation().setEnabled(false);
        }

        public void actionPerformed(AnActionEvent e) {
        }
      };
    }
  }

  /** One scheme, "Default": every key has its default attributes (plain ones when it has none). */
  public abstract static class Colors extends EditorColorsManager {
    private final EditorColorsScheme myScheme = Stubs.create(Scheme.class);

    /**
     * Any name gives the one shared scheme here, unlike IntelliJ IDEA, which returns null for an
     * unknown scheme name.
     */
    public EditorColorsScheme getScheme(String name) {
      return myScheme;
    }

    public EditorColorsScheme getGlobalScheme() {
      return myScheme;
    }
  }

  public abstract static class Scheme implements EditorColorsScheme {
    public TextAttributes getAttributes(TextAttributesKey key) {
      TextAttributes attributes = key == null ? null : key.getDefaultAttributes();
      return attributes != null ? attributes : new TextAttributes();
    }

    /**
     * This reads nothing, so attributes stored in the element are ignored, unlike IntelliJ IDEA's
     * schemes, which load them.
     */
    public void readExternal(Element element) {
    }

    /**
     * This gives back the same instance instead of a copy, so any change made to a clone changes
     * the shared scheme.
     */
    public Object clone() {
      return this;
    }
  }
}
