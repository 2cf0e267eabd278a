/*
 * Builds a small git history in which one file names the issue in code and another file is changed
 * by a commit naming it. It finds the references with the VCS changes included, turns on the
 * group-by-issue toggle and reads the groups under the usage view's root. Each group becomes its
 * class, text and child count in a sorted set, so the order of the groups does not matter.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.StringBundle;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.impl.UsageViewImpl;

import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

import standin.idea.vcs.GitTestCase;

import static org.junit.Assert.assertEquals;
import static standin.idea.dialogs.DialogJobCase.all;

/** The usage view's "group by issue" toggle groups the references in code and the VCS changes by file. */
public class CodelinkTypeGroupingRuleProviderTest extends GitTestCase {
  @Test
  public void groupsUsagesByFile() throws Exception {
    init();
    write("A.java", "// BUG-12\n// BUG-12 again\n");
    write("B.java", "b\n");
    commit(10, "start");
    write("B.java", "b2\n");
    // Only this commit names BUG-12, so only the change to B.java is expected in the VCS group.
    commit(11, "Fixes BUG-12");
    open();
    final UsageViewImpl view = (UsageViewImpl)findReferences("A.java", "BUG-12", true, true);
    onEdt(new Step() {
      public void run() {
        // Each button whose text is the toggle's bundle label is clicked; it is found by its
        // label, not by its position.
        for (AbstractButton button : all(view.getComponent(), AbstractButton.class))
          if (StringBundle.get("usages.group.by.issue").equals(button.getText()))
            button.doClick();
      }
    });
    flush();
    Set<String> groups = new TreeSet<String>();
    for (int i = 0; i < view.getModelRoot().getChildCount(); i++) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)view.getModelRoot().getChildAt(i);
      // Children whose user object is not a UsageGroup are skipped.
      if (node.getUserObject() instanceof UsageGroup) {
        UsageGroup group = (UsageGroup)node.getUserObject();
        groups.add(group.getClass().getSimpleName() + " " + group.getText(view) + " " + node.getChildCount());
      }
    }
    // The A.java group holds 2 children, one for each line naming BUG-12. The B.java group holds
    // 1, for the single commit that names the issue.
    assertEquals("[CodeLinkUsageGroup A.java 2, VCSLinkUsageGroup B.java 1]", groups.toString());
  }
}
