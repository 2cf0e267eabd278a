/*
 * Ties one project's issue-link model to the IDE. It is a project component that hooks an editor
 * watcher and the VCS cache into the project's lifetime. It is also a settings page that edits the
 * model through a panel and a fixed set of pattern wizards, and the point where the model and
 * checkin options are saved and loaded. The constructor builds the model and a parser over it;
 * initComponent then builds the editor watcher from application-level caches, which projectOpened
 * relies on. Registrations tied to the shared lifespan are undone together when projectClosed
 * detaches it.
 */
package com.almworks.tracklink;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.DetachComposite;
import com.almworks.tracklink.codelinks.highlight.CodeParser;
import com.almworks.tracklink.filemonitoring.FileEditorWatcher;
import com.almworks.tracklink.filemonitoring.FileEditorWatcherImpl;
import com.almworks.tracklink.settings.ReferenceSettingsPanelForm;
import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.settings.wizards.impl.BugzillaSettingsWizard;
import com.almworks.tracklink.settings.wizards.impl.JIRASettingsWizard;
import com.almworks.tracklink.settings.wizards.impl.SunSettingsWizard;
import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Main plugin class. Implements both {@link ProjectComponent} and {@link Configurable} interfaces. */
public class TrackLinkPlugin implements ProjectComponent, Configurable, JDOMExternalizable {

  private final IssueLinkModel myModel;
  private final CodeParser myParser;
  /**
   * Built by Arrays.asList, so the list is fixed-size; getWizards hands out this same instance and
   * createComponent copies it into an array for the panel.
   */
  private final List<PatternSettingsWizard> myWizardList =
    Arrays.<PatternSettingsWizard>asList(
      new BugzillaSettingsWizard(),
      new JIRASettingsWizard(),
      new SunSettingsWizard());
  private FileEditorWatcherImpl myEditorWatcher;
  private ReferenceSettingsPanelForm mySettingsPanel;
  private PatternIndexer myPatternIndexer;
  /**
   * Set by the constructor and cleared in projectClosed, so it is null once the project has been
   * closed.
   */
  @Nullable
  private Project myProject;
  /**
   * Collects cleanup actions: it is handed to the model cache and the VCS cache manager and
   * receives the editor-listener removal in projectOpened, and one detach call in projectClosed
   * runs what it holds.
   */
  private final DetachComposite myLifespan = new DetachComposite();
  private final CheckinOptions myCheckinOptions = new CheckinOptions();

  public TrackLinkPlugin(Project project) {
    myProject = project;
    myModel = new IssueLinkModel();
    myParser = new CodeParser(myModel);
  }

  @NotNull
  public String getComponentName() {
    return "TrackLinkPlugin";
  }

  public void projectOpened() {
    final Project project = myProject;
    // Reaching this with a null project fails the assertion when assertions are enabled; otherwise
    // the method returns without registering anything.
    if (project == null) {
      assert false : this;
      return;
    }
    FileEditorManager editorManager = FileEditorManager.getInstance(project);
    // Relies on initComponent having already created myEditorWatcher from the application caches.
    editorManager.addFileEditorManagerListener(myEditorWatcher);
    ModelCache.getInstance().addModel(project, myModel, myLifespan);
    // Captures the local project rather than reading myProject, which projectClosed clears right
    // after detaching.
    myLifespan.add(new Detach() {
      protected void doDetach() {
        FileEditorManager.getInstance(project).removeFileEditorManagerListener(myEditorWatcher);
        myEditorWatcher.projectClosed();
      }
    });
  }

  public void projectClosed() {
    // Detaching comes before the project reference is dropped, so the registered cleanups run
    // while the project is still set.
    myLifespan.detach();
    myProject = null;
  }

  public void initComponent() {
    TrackLinkCaches caches = ApplicationManager.getApplication().getComponent(TrackLinkCaches.class);
    // Without the application-level caches the plugin skips both the VCS registration and the
    // editor watcher, leaving myEditorWatcher null.
    if (caches == null)
      return;
    caches.getVCSCacheManager().addPlugin(myProject, myModel, myParser, myLifespan);
    myEditorWatcher = new FileEditorWatcherImpl(myProject, myParser, caches.getArtifactInfoCache());
  }

  public void disposeComponent() {
  }

  public void readExternal(Element element) throws InvalidDataException {
    myModel.readExternal(element);
    myCheckinOptions.readExternal(element);
  }

  public void writeExternal(Element element) throws WriteExternalException {
    // With no reference types configured nothing is written, not even the checkin options, and a
    // WriteExternalException is thrown instead; readExternal reads both parts back from the same
    // element.
    if (!myModel.getReferenceTypes().isEmpty()) {
      myModel.writeExternal(element);
      myCheckinOptions.writeExternal(element);
    } else
      throw new WriteExternalException("Nothing to externalize");
  }

  public CheckinOptions getCheckinOptions() {
    return myCheckinOptions;
  }

  public String getDisplayName() {
    return StringBundle.get("plugin.name");
  }

  public Icon getIcon() {
    return PluginIcons.LOGO;
  }

  @Nullable
  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    // A new panel is built on each call and kept in the field so reset and disposeUIResources can
    // reach it.
    mySettingsPanel =
      new ReferenceSettingsPanelForm(
        myModel,
        myWizardList.toArray(new PatternSettingsWizard[myWizardList.size()]));
    return mySettingsPanel.getComponent();
  }

  public void showConfigurationDialog(Component context) {
    ShowSettingsUtil.getInstance().editConfigurable(context, this);
  }

  public boolean isModified() {
    return myModel.isModified();
  }

  public void apply() {
    // Open editors are re-scanned only when applying the model reports a change.
    if (myModel.apply())
      myEditorWatcher.checkOpenEditors();
  }

  public void reset() {
    myModel.reset();
    // The panel exists only after createComponent, so a reset before the settings page is shown
    // only resets the model.
    if (mySettingsPanel != null) {
      mySettingsPanel.refresh();
    }
  }

  public void disposeUIResources() {
    // Closing the settings page resets the model and unhooks the panel's listeners; the panel
    // field keeps its reference.
    myModel.reset();
    if (mySettingsPanel != null) {
      mySettingsPanel.detachListeners();
    }
  }

  public List<PatternSettingsWizard> getWizards() {
    return myWizardList;
  }

  public CodeParser getParser() {
    return myParser;
  }

  @NotNull
  public IssueLinkModel getModel() {
    return myModel;
  }

  public void setPatternIndexer(PatternIndexer patternIndexer) {
    myPatternIndexer = patternIndexer;
  }

  public PatternIndexer getPatternIndexer() {
    return myPatternIndexer;
  }

  public FileEditorWatcher getEditorWatcher() {
    return myEditorWatcher;
  }
}
