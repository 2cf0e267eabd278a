package standin.idea.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import standin.idea.editor.EditorJobCase;

/** Jobs that go through dialogs: the components of a dialog found by type and text. */
public abstract class DialogJobCase extends EditorJobCase {
  /** Every component of the type under the root, in layout order. */
  public static <T> List<T> all(Component root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(root))
      found.add(type.cast(root));
    if (root instanceof Container)
      for (Component child : ((Container)root).getComponents())
        found.addAll(all(child, type));
    return found;
  }

  /** The button or label showing this text (a bundle text: its mnemonic mark '&' is left out). */
  public static <T extends Component> T find(Component root, Class<T> type, String text) {
    for (T c : all(root, type)) {
      String shown = c instanceof AbstractButton ? ((AbstractButton)c).getText() : c instanceof JLabel ? ((JLabel)c).getText() : null;
      if (text.replace("&", "").equals(shown))
        return c;
    }
    throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\"");
  }
}
