/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The action manager: the host's own groups, and the actions and groups of the descriptor's <actions> section with
 * their places in groups and their shortcuts; runs an action as a click, a menu item or a shortcut does.
 */
package standin.idea.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.util.IconLoader;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.jdom.Element;

import standin.idea.Stubs;

public abstract class HostActionManager extends ActionManager {
  /** The main menu; each group in it is a menu of the window's menu bar. */
  static final String MAIN_MENU = "MainMenu";
  private final Map<String, AnAction> myActions = new LinkedHashMap<String, AnAction>();
  private final Map<AnAction, String> myIds = new HashMap<AnAction, String>();
  private final HostKeymapManager.HostKeymap myKeymap;

  protected HostActionManager(HostKeymapManager.HostKeymap keymap) {
    myKeymap = keymap;
    DefaultActionGroup main = hostGroup(MAIN_MENU, null);
    main.add(hostGroup("ToolsMenu", "Tools"), this);
    hostGroup("EditorPopupMenu", null);
    hostGroup("UsageView.Popup", null);
  }

  private DefaultActionGroup hostGroup(String id, String text) {
    DefaultActionGroup group = new DefaultActionGroup(text, true);
    registerAction(id, group);
    return group;
  }

  /** Registers the descriptor's actions and groups, then puts them in their groups in document order. */
  public void load(Element actions, ClassLoader loader) throws Exception {
    if (actions == null)
      return;
    Map<Element, AnAction> made = new IdentityHashMap<Element, AnAction>();
    for (Object o : actions.getChildren())
      create((Element)o, loader, made);
    for (Object o : actions.getChildren())
      link((Element)o, null, made);
  }

  private void create(Element element, ClassLoader loader, Map<Element, AnAction> made) throws Exception {
    boolean group = "group".equals(element.getName());
    if (!group && !"action".equals(element.getName()))
      return;
    String className = element.getAttributeValue("class");
    AnAction action = className != null
      ? (AnAction)Class.forName(className, true, loader).newInstance()
      : new DefaultActionGroup();
    Presentation presentation = action.getTemplatePresentation();
    if (element.getAttributeValue("text") != null)
      presentation.setText(element.getAttributeValue("text"));
    if (element.getAttributeValue("description") != null)
      presentation.setDescription(element.getAttributeValue("description"));
    if (element.getAttributeValue("icon") != null)
      presentation.setIcon(IconLoader.getIcon(element.getAttributeValue("icon"), action.getClass()));
    if (group)
      ((ActionGroup)action).setPopup(Boolean.valueOf(element.getAttributeValue("popup")).booleanValue());
    String id = element.getAttributeValue("id");
    if (id != null)
      registerAction(id, action);
    made.put(element, action);
    for (Object o : element.getChildren())
      create((Element)o, loader, made);
  }

  private void link(Element element, DefaultActionGroup parent, Map<Element, AnAction> made) throws Exception {
    if ("separator".equals(element.getName())) {
      parent.addSeparator();
      return;
    }
    AnAction action = made.get(element);
    if ("reference".equals(element.getName())) {
      String ref = element.getAttributeValue("ref");
      action = getAction(ref != null ? ref : element.getAttributeValue("id"));
    }
    if (action == null)
      return;
    if (parent != null)
      parent.add(action, this);
    List<Shortcut> shortcuts = new ArrayList<Shortcut>();
    for (Object o : element.getChildren()) {
      Element child = (Element)o;
      String keymap = child.getAttributeValue("keymap");
      boolean inKeymap = keymap == null || "$default".equals(keymap);
      if ("add-to-group".equals(child.getName())) {
        DefaultActionGroup target = (DefaultActionGroup)getAction(child.getAttributeValue("group-id"));
        if (target == null)
          throw new IllegalStateException("the stand-in IDE has no group " + child.getAttributeValue("group-id"));
        target.add(action, constraints(child), this);
      } else if ("keyboard-shortcut".equals(child.getName()) && inKeymap) {
        String second = child.getAttributeValue("second-keystroke");
        shortcuts.add(new KeyboardShortcut(KeyStroke.getKeyStroke(child.getAttributeValue("first-keystroke")),
          second != null ? KeyStroke.getKeyStroke(second) : null));
      } else if ("mouse-shortcut".equals(child.getName()) && inKeymap) {
        shortcuts.add(KeymapUtil.parseMouseShortcut(child.getAttributeValue("keystroke")));
      } else if (action instanceof DefaultActionGroup) {
        link(child, (DefaultActionGroup)action, made);
      }
    }
    if (!shortcuts.isEmpty()) {
      for (Shortcut shortcut : shortcuts)
        myKeymap.addShortcut(getId(action), shortcut);
      // the action's own shortcut set, as the plug-in reads it back (no component: nothing is bound here)
      action.registerCustomShortcutSet(new CustomShortcutSet(shortcuts.toArray(new Shortcut[shortcuts.size()])), null);
    }
  }

  private static Constraints constraints(Element addToGroup) {
    String anchor = addToGroup.getAttributeValue("anchor");
    Anchor value = "first".equals(anchor) ? Anchor.FIRST : "before".equals(anchor) ? Anchor.BEFORE
      : "after".equals(anchor) ? Anchor.AFTER : Anchor.LAST;
    return new Constraints(value, addToGroup.getAttributeValue("relative-to-action"));
  }

  /**
   * What a click, a menu item or a shortcut does: update() on a copy of the action's presentation, then
   * actionPerformed when the action is enabled. Returns whether it ran.
   */
  public static boolean perform(AnAction action, DataContext context, String place, InputEvent inputEvent) {
    AnActionEvent event = event(action, context, place, inputEvent);
    action.update(event);
    if (!event.getPresentation().isEnabled())
      return false;
    action.actionPerformed(event);
    return true;
  }

  /** The action's presentation after update() with the context, as a menu or a toolbar shows it. */
  static Presentation update(AnAction action, DataContext context, String place) {
    AnActionEvent event = event(action, context, place, null);
    action.update(event);
    return event.getPresentation();
  }

  /** An event carrying a copy of the action's presentation. */
  static AnActionEvent event(AnAction action, DataContext context, String place, InputEvent inputEvent) {
    return new AnActionEvent(inputEvent, context, place, (Presentation)action.getTemplatePresentation().clone(),
      getInstance(), inputEvent != null ? inputEvent.getModifiers() : 0);
  }

  /** The mouse or key event being dispatched (a click on a menu item or a button), as actions see it. */
  static InputEvent currentInputEvent() {
    AWTEvent current = EventQueue.getCurrentEvent();
    return current instanceof InputEvent ? (InputEvent)current : null;
  }

  public AnAction getAction(String id) {
    return id != null ? myActions.get(id) : null;
  }

  public String getId(AnAction action) {
    return myIds.get(action);
  }

  public void registerAction(String id, AnAction action) {
    myActions.put(id, action);
    myIds.put(action, id);
  }

  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    return Stubs.create(HostActionToolbar.class, place, group, Boolean.valueOf(horizontal));
  }

  public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
    final JPopupMenu menu = ActionMenus.popupMenu(place, group);
    return new ActionPopupMenu() {
      public JPopupMenu getComponent() {
        return menu;
      }
    };
  }
}
