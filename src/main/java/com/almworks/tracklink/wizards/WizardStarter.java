/*
 * Decides on project open whether to show a wizard at most once per plug-in version, or on every
 * open when the tracklink.force.wizard system property is set. The first-run dialog chains four
 * steps that share one StepManager. The what's-new dialog has a single step. After an accepted
 * first-run dialog, the Bugzilla or Jira URL collected in the StepManager is turned into patterns
 * for a new code link type. setVersions should be called before projectOpened.
 */
package com.almworks.tracklink.wizards;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.settings.wizards.impl.BugzillaSettingsWizard;
import com.almworks.tracklink.settings.wizards.impl.JIRASettingsWizard;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.util.Log;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.net.MalformedURLException;

public class WizardStarter {
  /**
   * Read once at class load; when true, every projectOpened shows the first-run wizard.
   */
  private static boolean ourForced = Boolean.getBoolean("tracklink.force.wizard");
  private static String ourLastVersion;
  private static String ourCurrentVersion;
  private static boolean alreadyWasShown = false;

  public static void setVersions(String last, String current) {
    ourLastVersion = last;
    ourCurrentVersion = current;
    // Equal version strings mean this version's wizard was already shown, so projectOpened returns
    // early unless forced.
    alreadyWasShown = ourCurrentVersion.compareTo(ourLastVersion) == 0;
  }


  /**
   * Shows a wizard once per plug-in version (the last version is stored by MigrationConfig), unless
   * forced: the first-run wizard when none was ever shown or the project has no link type yet, else
   * "what's new".
   */
  public static void projectOpened(Project project, IssueLinkModel codeLinkModel) {
    if (alreadyWasShown && !ourForced)
      return;
    // Set before showing, so later projects opened in the same session skip the wizard unless
    // forced.
    alreadyWasShown = true;
    boolean neverShown = ourLastVersion == null || ourLastVersion.length() == 0;
    // For example, last version "1.0", current "1.1" and a model with no reference types still get
    // the first-run wizard, because there is nothing to link yet.
    boolean firstRun = ourForced || neverShown || codeLinkModel.getReferenceTypes().isEmpty();
    Pair<StepManager, CustomWizard> dialog = firstRun ? prepareFirstRunDialog(project) : prepareWhatsNewDialog(project);
    dialog.getSecond().init();
    dialog.getSecond().show();
    // Only the first-run dialog creates a link type, and only when the user closed it with OK.
    if (firstRun && dialog.getSecond().isOK())
      addFirstCodelinkType(codeLinkModel, dialog.getFirst());
  }

  private static Pair<StepManager, CustomWizard> prepareFirstRunDialog(Project project) {
    Pair<StepManager, CustomWizard> base = prepareDefaultDialog(project, StringBundle.get("wizard.title"));
    StepManager stepManager = base.getFirst();
    CustomWizard wizard = base.getSecond();
    wizard.addStep(new FirstStep(stepManager));
    wizard.addStep(new SecondStep(stepManager));
    wizard.addStep(new ThirdStep(stepManager));
    wizard.addStep(new FourthStep(stepManager));
    return base;
  }

  private static Pair<StepManager, CustomWizard> prepareWhatsNewDialog(Project project) {
    Pair<StepManager, CustomWizard> base = prepareDefaultDialog(project, StringBundle.get("whatsnew.title"));
    StepManager stepManager = base.getFirst();
    CustomWizard wizard = base.getSecond();
    wizard.addStep(new WhatsNewStep(stepManager));
    return base;
  }

  private static Pair<StepManager, CustomWizard> prepareDefaultDialog(Project project, String title) {
    CustomWizard wizard = new CustomWizard(title, project);
    StepManager stepManager = new StepManager(wizard);
    return new Pair<StepManager, CustomWizard>(stepManager, wizard);
  }

  /**
   * Bugzilla takes priority when both URLs are present. With neither URL nothing is added. A
   * malformed URL is logged and the model is left unapplied.
   */
  private static void addFirstCodelinkType(IssueLinkModel codeLinkModel, StepManager stepManager) {
    String bzURL = stepManager.get("Bugzilla");
    String jiraURL = stepManager.get("Jira");
    if (bzURL != null) {
      try {
        Pair<String, String> patterns = BugzillaSettingsWizard.createPatterns(bzURL);
        codeLinkModel.add(new CodeLinkType(patterns.getFirst(), patterns.getSecond()));
        codeLinkModel.apply();
      } catch (MalformedURLException e) {
        Log.error(e);
      }
    } else if (jiraURL != null) {
      try {
        Pair<String, String> patterns = JIRASettingsWizard.createPatterns(jiraURL);
        codeLinkModel.add(new CodeLinkType(patterns.getFirst(), patterns.getSecond()));
        codeLinkModel.apply();
      } catch (MalformedURLException e) {
        Log.error(e);
      }
    }
  }
}
