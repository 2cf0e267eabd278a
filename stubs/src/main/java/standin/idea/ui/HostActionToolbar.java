/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * A toolbar of an action group: a button per action (toggles as toggle buttons, popup groups open their menu),
 * updated with the toolbar's data context when it is shown and twice a second while it is.
 */
package standin.idea.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Timer;

/**
 * Builds one Swing button per child action the group yields for this place and rebuilds them when
 * the updated list of children differs. Updates run when the panel starts showing, then every 500
 * ms until it stops showing.
 */
public abstract class HostActionToolbar implements ActionToolbar {
  private final String myPlace;
  private final ActionGroup myGroup;
  private final boolean myHorizontal;
  private final JPanel myPanel;
  private final List<AnAction> myShown = new ArrayList<AnAction>();
  private final List<AbstractButton> myButtons = new ArrayList<AbstractButton>();
  private final Timer myTimer = new Timer(500, new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      updateActionsImmediately();
    }
  });

  protected HostActionToolbar(String place, ActionGroup group, Boolean horizontal) {
    myPlace = place;
    myGroup = group;
    myHorizontal = horizontal.booleanValue();
    // the host's icons are mostly blank: buttons show their text too, wrapped over rows when the toolbar is narrow
    myPanel = myHorizontal ? new WrappingPanel() : new JPanel();
    if (!myHorizontal)
      myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
    myPanel.addHierarchyListener(new HierarchyListener() {
      public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0)
          return;
        if (myPanel.isShowing()) {
          updateActionsImmediately();
          myTimer.start();
        } else {
          myTimer.stop();
        }
      }
    });
    rebuild(ActionMenus.children(myGroup, DataManager.getInstance().getDataContext(myPanel), myPlace));
  }

  public JComponent getComponent() {
    return myPanel;
  }

  /** Runs update() of each action with the toolbar's data context and shows the result. */
  public void updateActionsImmediately() {
    DataContext context = DataManager.getInstance().getDataContext(myPanel);
    List<AnAction> actions = ActionMenus.children(myGroup, context, myPlace);
    if (!actions.equals(myShown))
      rebuild(actions);
    for (int i = 0; i < actions.size(); i++) {
      AbstractButton button = myButtons.get(i);
      if (button == null)
        continue;
      AnAction action = actions.get(i);
      Presentation presentation = HostActionManager.update(action, context, myPlace);
      button.setText(presentation.getText());
      button.setIcon(presentation.getIcon());
      button.setToolTipText(presentation.getDescription() != null ? presentation.getDescription() : presentation.getText());
      button.setVisible(presentation.isVisible());
      button.setEnabled(presentation.isEnabled());
      button.setSelected(Boolean.TRUE.equals(presentation.getClientProperty(ToggleAction.SELECTED_PROPERTY)));
    }
  }

  private void rebuild(List<AnAction> actions) {
    myPanel.removeAll();
    myShown.clear();
    myButtons.clear();
    for (final AnAction action : actions) {
      myShown.add(action);
      if (action instanceof Separator) {
        myButtons.add(null);
        // A separator becomes an empty 8-pixel gap here, where IntelliJ IDEA draws a separator
        // line.
        myPanel.add(myHorizontal ? Box.createHorizontalStrut(8) : Box.createVerticalStrut(8));
        continue;
      }
      final AbstractButton button = action instanceof ToggleAction ? new JToggleButton() : new JButton();
      button.setMargin(new Insets(1, 2, 1, 2));
      button.setFocusable(false);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (action instanceof ActionGroup)
            ActionMenus.popupMenu(myPlace, (ActionGroup)action).show(button, 0, button.getHeight());
          else
            HostActionManager.perform(action, DataManager.getInstance().getDataContext(myPanel), myPlace,
              HostActionManager.currentInputEvent());
          updateActionsImmediately();
        }
      });
      myButtons.add(button);
      myPanel.add(button);
    }
    myPanel.revalidate();
    myPanel.repaint();
  }

  /** A row of buttons that continues on the next row when its parent is too narrow for it. */
  private static class WrappingPanel extends JPanel {
    WrappingPanel() {
      super(new FlowLayout(FlowLayout.LEFT, 1, 1));
    }

    public Dimension getPreferredSize() {
      Dimension one = super.getPreferredSize();
      Container parent = getParent();
      int width = parent != null ? parent.getWidth() : 0;
      if (width <= 0 || one.width <= width)
        return one;
      int rows = 1;
      int x = 0;
      int height = 0;
      for (int i = 0; i < getComponentCount(); i++) {
        Dimension size = getComponent(i).getPreferredSize();
        if (!getComponent(i).isVisible())
          continue;
        if (x > 0 && x + size.width + 1 > width) {
          rows++;
          x = 0;
        }
        x += size.width + 1;
        height = Math.max(height, size.height);
      }
      return new Dimension(width, rows * (height + 1) + 1);
    }
  }
}
