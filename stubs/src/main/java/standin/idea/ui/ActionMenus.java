/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Menus made from action groups: filled each time they open, after update() of every action with the data context
 * of the component they open on; hidden actions left out, toggles shown as check boxes, popup groups as submenus.
 */
package standin.idea.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class ActionMenus {
  private ActionMenus() {
  }

  /** A popup menu of the group, filled for the component it is shown on. */
  static JPopupMenu popupMenu(final String place, final ActionGroup group) {
    final JPopupMenu menu = new JPopupMenu();
    menu.addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        fill(menu, group, place, DataManager.getInstance().getDataContext(menu.getInvoker()));
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
    return menu;
  }

  /**
   * A menu of the group (a menu bar's menu, a submenu), filled with the context of the given component, or of the
   * focused one when none is given.
   */
  static JMenu menu(final ActionGroup group, final String place, final Component contextComponent) {
    final JMenu menu = new JMenu(group.getTemplatePresentation().getText());
    menu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
        DataManager manager = DataManager.getInstance();
        fill(menu.getPopupMenu(), group, place,
          contextComponent != null ? manager.getDataContext(contextComponent) : manager.getDataContext());
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuCanceled(MenuEvent e) {
      }
    });
    return menu;
  }

  /** The group's actions as a menu shows them: non-popup subgroups inline, after update(). */
  static List<AnAction> children(ActionGroup group, DataContext context, String place) {
    List<AnAction> result = new ArrayList<AnAction>();
    for (AnAction child : group.getChildren(HostActionManager.event(group, context, place, null))) {
      if (child instanceof ActionGroup && !((ActionGroup)child).isPopup())
        result.addAll(children((ActionGroup)child, context, place));
      else
        result.add(child);
    }
    return result;
  }

  static void fill(JComponent menu, ActionGroup group, final String place, final DataContext context) {
    menu.removeAll();
    boolean separate = false;
    for (final AnAction action : children(group, context, place)) {
      if (action instanceof Separator) {
        separate = menu.getComponentCount() > 0;
        continue;
      }
      Presentation presentation = HostActionManager.update(action, context, place);
      if (!presentation.isVisible())
        continue;
      JMenuItem item;
      if (action instanceof ActionGroup) {
        item = menu((ActionGroup)action, place, (Component)context.getData("contextComponent"));
      } else {
        item = action instanceof ToggleAction ? new JCheckBoxMenuItem() : new JMenuItem();
        item.setSelected(Boolean.TRUE.equals(presentation.getClientProperty(ToggleAction.SELECTED_PROPERTY)));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            HostActionManager.perform(action, context, place, HostActionManager.currentInputEvent());
          }
        });
      }
      item.setText(presentation.getText());
      item.setIcon(presentation.getIcon());
      item.setToolTipText(presentation.getDescription());
      item.setEnabled(presentation.isEnabled());
      if (separate)
        menu.add(new JPopupMenu.Separator());
      separate = false;
      menu.add(item);
    }
  }
}
