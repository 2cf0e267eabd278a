/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The diff tool: a window with the request's two contents side by side, read-only, under their titles; the lines
 * that differ are marked.
 */
package standin.idea.vcs;

import com.intellij.openapi.diff.DiffContent;
import com.intellij.openapi.diff.DiffManager;
import com.intellij.openapi.diff.DiffRequest;
import com.intellij.openapi.diff.DiffTool;
import com.intellij.util.diff.Diff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

import standin.idea.ui.MainFrame;

public class DiffWindow implements DiffTool {
  private static final Color CHANGED = new Color(0xBC, 0xCF, 0xF9);

  public boolean canShow(DiffRequest request) {
    return request.getContents().length == 2;
  }

  public void show(DiffRequest request) {
    DiffContent[] contents = request.getContents();
    String[] titles = request.getContentTitles();
    JFrame frame = new JFrame(request.getWindowTitle());
    // Each side scrolls in its own JScrollPane, with nothing tying the two together, whereas
    // IntelliJ IDEA's diff window keeps its two sides scrolled in step.
    JPanel panes = new JPanel(new GridLayout(1, 2, 4, 0));
    String[][] lines = new String[2][];
    JTextArea[] areas = new JTextArea[2];
    for (int i = 0; i < 2; i++) {
      String text;
      try {
        text = new String(contents[i].getBytes(), "UTF-8");
      } catch (IOException e) {
        text = e.toString();
      }
      lines[i] = text.split("\n", -1);
      areas[i] = new JTextArea(text);
      areas[i].setEditable(false);
      areas[i].setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
      JPanel pane = new JPanel(new BorderLayout());
      pane.add(new JLabel(titles != null && titles.length > i ? titles[i] : ""), BorderLayout.NORTH);
      pane.add(new JScrollPane(areas[i]), BorderLayout.CENTER);
      panes.add(pane);
    }
    for (Diff.Change change = Diff.buildChanges(lines[0], lines[1]); change != null; change = change.link) {
      mark(areas[0], change.line0, change.deleted);
      mark(areas[1], change.line1, change.inserted);
    }
    frame.getContentPane().add(panes, BorderLayout.CENTER);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setSize(900, 600);
    frame.setLocationRelativeTo(MainFrame.get() != null ? MainFrame.get().getFrame() : null);
    frame.setVisible(true);
  }

  private static void mark(JTextArea area, int line, int count) {
    try {
      for (int i = line; i < line + count && i < area.getLineCount(); i++)
        area.getHighlighter().addHighlight(area.getLineStartOffset(i), area.getLineEndOffset(i),
          new DefaultHighlighter.DefaultHighlightPainter(CHANGED));
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  public abstract static class HostDiffManager extends DiffManager {
    private final DiffTool myTool = new DiffWindow();

    public DiffTool getIdeaDiffTool() {
      return myTool;
    }
  }
}
