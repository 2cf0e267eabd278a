/*
 * Searches from BUG-12 in A.java and expects two usages, both in A.java: the line comment and the
 * block comment. The string literal, BUG-7 and BUG-120 in B.java must not count. The presentation
 * chunks of all usages are concatenated so one assertion can look for both lines.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracklink.findusages.CodeLinkUsage;
import com.intellij.usages.TextChunk;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageView;

import org.junit.Test;

import standin.idea.vcs.GitTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The references to the issue under the caret, in the comments of the project's files, in the Find window. */
public class ShowSameCodeLinksActionTest extends GitTestCase {
  @Test
  public void findsTheIssueInCommentsOnly() throws Exception {
    init();
    write("src/A.java", "class A {\n  // fixes BUG-12 and BUG-7\n  String s = \"BUG-12\";\n  /* see BUG-12 */\n}\n");
    write("src/B.java", "// BUG-120 is another issue\n");
    commit(10, "first");
    open();
    UsageView view = findReferences("src/A.java", "BUG-12", true, false);
    // Two, because the string literal and the longer key BUG-120 are left out.
    assertEquals(2, view.getUsagesCount());
    String lines = "";
    for (Usage usage : view.getUsages()) {
      assertEquals(file("src/A.java"), ((CodeLinkUsage)usage).getFile());
      for (TextChunk chunk : usage.getPresentation().getText())
        lines += chunk.getText();
    }
    assertTrue("each usage shows its line: " + lines, lines.contains("// fixes BUG-12 and BUG-7") && lines.contains("/* see BUG-12 */"));
  }
}
