/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Keyboard and mouse shortcuts: a key pressed runs the actions bound to it on the focused component or one of its
 * parents (AnAction.registerCustomShortcutSet), else the keymap's; a mouse event handed in by the editor runs the
 * keymap's mouse shortcut.
 */
package standin.idea.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.MouseShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.keymap.KeymapManager;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class Shortcuts implements KeyEventDispatcher {
  private static final int MODIFIERS = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
    | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;

  public boolean dispatchKeyEvent(KeyEvent e) {
    if (e.getID() != KeyEvent.KEY_PRESSED || e.isConsumed())
      return false;
    Component focused = e.getComponent();
    KeyboardShortcut shortcut = new KeyboardShortcut(KeyStroke.getKeyStrokeForEvent(e), null);
    List<AnAction> actions = new ArrayList<AnAction>();
    for (Component c = focused; c != null && actions.isEmpty(); c = c.getParent())
      if (c instanceof JComponent) {
        List<?> bound = (List<?>)((JComponent)c).getClientProperty(AnAction.ourClientProperty);
        if (bound != null)
          for (Object o : bound)
            if (contains(((AnAction)o).getShortcutSet().getShortcuts(), shortcut))
              actions.add((AnAction)o);
      }
    // the keymap's shortcuts act in the main window only, not in dialogs
    MainFrame frame = MainFrame.get();
    if (actions.isEmpty() && frame != null && SwingUtilities.getWindowAncestor(focused) == frame.getFrame())
      actions = keymapActions(KeymapManager.getInstance().getActiveKeymap().getActionIds(shortcut.getFirstKeyStroke()));
    return run(actions, focused, e);
  }

  /**
   * Runs the action the keymap binds to this mouse event (button, modifiers, click count), with the data context of
   * the event's component. Returns true when an action ran. The editor calls it for clicks in its text.
   */
  public static boolean dispatchMouse(MouseEvent e) {
    MouseShortcut shortcut = new MouseShortcut(e.getButton(), e.getModifiersEx() & MODIFIERS, Math.min(e.getClickCount(), 2));
    return run(keymapActions(KeymapManager.getInstance().getActiveKeymap().getActionIds(shortcut)), e.getComponent(), e);
  }

  private static List<AnAction> keymapActions(String[] ids) {
    List<AnAction> actions = new ArrayList<AnAction>();
    for (String id : ids)
      if (ActionManager.getInstance().getAction(id) != null)
        actions.add(ActionManager.getInstance().getAction(id));
    return actions;
  }

  private static boolean run(List<AnAction> actions, Component component, InputEvent e) {
    for (AnAction action : actions)
      if (HostActionManager.perform(action, DataManager.getInstance().getDataContext(component), ActionPlaces.MAIN_MENU, e)) {
        e.consume();
        return true;
      }
    return false;
  }

  private static boolean contains(Shortcut[] shortcuts, Shortcut shortcut) {
    for (Shortcut s : shortcuts)
      if (s.equals(shortcut))
        return true;
    return false;
  }

  static Shortcuts install() {
    Shortcuts dispatcher = new Shortcuts();
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
    return dispatcher;
  }

  void uninstall() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
  }
}
