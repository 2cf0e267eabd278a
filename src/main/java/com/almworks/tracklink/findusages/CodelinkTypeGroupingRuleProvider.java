/*
 * Adds an optional group-by-issue step to the usage view. While a shared flag is on, two rules
 * group each VCS-link usage and each code-link usage under a group for its file. The toggle action
 * created for a usage view flips that flag and asks the view to regroup. The flag is written to
 * and read back from a JDOM attribute.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageView;
import com.intellij.usages.impl.UsageViewImpl;
import com.intellij.usages.rules.UsageGroupingRule;
import com.intellij.usages.rules.UsageGroupingRuleProvider;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;

public class CodelinkTypeGroupingRuleProvider implements UsageGroupingRuleProvider, ApplicationComponent, JDOMExternalizable {
  private static final String RULE_TOGGLE_ATTR = "rule_toggle";

  /**
   * Read by the rules' provider method and written by every toggle action, so this one flag
   * governs all views that use this component.
   */
  private boolean myRuleToggleFlag = false;

  @NonNls
  public String getComponentName() {
    return "CodelinkTypeGroupingRuleProvider";
  }

  public void initComponent() {
  }

  public void disposeComponent() {
  }

  /**
   * When the flag is off this returns an empty array, so no issue grouping is applied.
   */
  public UsageGroupingRule[] getActiveRules(Project project) {
    List<UsageGroupingRule> result = new ArrayList<UsageGroupingRule>();
    if (myRuleToggleFlag) {
      result.add(new VCSLinkGroupingRule(project));
      result.add(new CodeLinkGroupingRule(project));
    }
    return result.toArray(new UsageGroupingRule[result.size()]);
  }

  private static class VCSLinkGroupingRule implements UsageGroupingRule {
    private Project myProject;

    public VCSLinkGroupingRule(Project project) {
      myProject = project;
    }

    /**
     * Returns null for any other usage type, which leaves that usage out of this rule's grouping.
     */
    public UsageGroup groupUsage(Usage usage) {
      if (usage instanceof VCSLinkUsage) {
        return new VCSLinkUsageGroup(myProject, ((VCSLinkUsage)usage).getFile());
      }
      return null;
    }
  }


  private static class CodeLinkGroupingRule implements UsageGroupingRule {
    private Project myProject;

    public CodeLinkGroupingRule(Project project) {
      myProject = project;
    }

    public UsageGroup groupUsage(Usage usage) {
      if (usage instanceof CodeLinkUsage) {
        return new CodeLinkUsageGroup(myProject, ((CodeLinkUsage)usage).getFile());
      }
      return null;
    }
  }

  public AnAction[] createGroupingActions(UsageView view) {
    // The view passed in must be a UsageViewImpl, because the toggle action calls its rulesChanged
    // method.
    UsageViewImpl viewImpl = (UsageViewImpl)view;

    return new AnAction[]{
      new CustomRuleAction(viewImpl, StringBundle.get("usages.group.by.issue"), PluginIcons.BUG)
    };
  }

  private class CustomRuleAction extends ToggleAction {
    private UsageViewImpl myView;

    public CustomRuleAction(UsageViewImpl view, String name, Icon icon) {
      super(name, null, icon);
      myView = view;
    }

    protected boolean getOptionValue() {
      return myRuleToggleFlag;
    }

    public boolean isSelected(AnActionEvent event) {
      return myRuleToggleFlag;
    }

    public void setSelected(AnActionEvent event, boolean flag) {
      myRuleToggleFlag = flag;
      // rulesChanged makes the view ask for its rules again, so getActiveRules sees the new flag
      // value.
      myView.rulesChanged();
    }
  }

  public void readExternal(Element element) throws InvalidDataException {
    // A missing attribute gives null, which Boolean.parseBoolean turns into false, so grouping
    // then starts switched off.
    myRuleToggleFlag = Boolean.parseBoolean(element.getAttributeValue(RULE_TOGGLE_ATTR));
  }

  public void writeExternal(Element element) throws WriteExternalException {
    element.setAttribute(RULE_TOGGLE_ATTR, String.valueOf(myRuleToggleFlag));
  }
}
