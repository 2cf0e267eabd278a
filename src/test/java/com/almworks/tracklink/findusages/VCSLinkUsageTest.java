/*
 * Builds a git history whose commits name BUG-12, name other issues or name none. It then finds
 * the issue's references without code usages and checks the file, change kind and UTC hour of each
 * change found. Every usage is cast to VCSLinkUsage, so any other kind of usage fails the test.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.vcslinks.VCSUtil;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageView;

import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;

import standin.idea.vcs.GitTestCase;

import static org.junit.Assert.assertEquals;

/** The files changed by the commits whose messages name the issue, in the Find window. */
public class VCSLinkUsageTest extends GitTestCase {
  @Test
  public void findsTheFilesOfTheIssuesCommits() throws Exception {
    init();
    write("A.java", "// BUG-12\n");
    write("B.java", "b\n");
    commit(10, "start");
    write("B.java", "b2\n");
    write("C.java", "c\n");
    commit(11, "Fixes BUG-12");
    git(null, "rm", "-q", "C.java");
    commit(12, "BUG-12: C is not needed");
    write("B.java", "b3\n");
    // BUG-120 begins with BUG-12, yet this commit must not match, so B.java appears only once,
    // from commit 11.
    commit(13, "BUG-7 and BUG-120");
    open();
    UsageView view = findReferences("A.java", "BUG-12", false, true);
    Set<String> found = new TreeSet<String>();
    // UTC keeps the hour the same on any machine; commits 11 and 12 come back as hours 11 and 12.
    Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    for (Usage usage : view.getUsages()) {
      VCSLinkUsage change = (VCSLinkUsage)usage;
      time.setTime(change.getDate());
      found.add(change.getFile().getName() + " " + change.getFile().getUserData(VCSUtil.VCS_DIFFERENCE_TYPE).getDisplayName()
        + " " + time.get(Calendar.HOUR_OF_DAY));
    }
    // C.java appears twice: inserted at hour 11 and deleted at hour 12.
    assertEquals("[B.java Modified 11, C.java Deleted 12, C.java Inserted 11]", found.toString());
  }
}
