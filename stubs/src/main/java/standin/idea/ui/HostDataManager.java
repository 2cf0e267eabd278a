/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Data contexts: a component's context asks it and its parents (DataProviders, and the data provider a component
 * holds as a client property), then answers the project, the context component, and the first of the virtual files.
 */
package standin.idea.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;

import standin.idea.Host;

public abstract class HostDataManager extends DataManager {
  /** The context of the focused component, else of the main window. */
  public DataContext getDataContext() {
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focused == null && MainFrame.get() != null)
      focused = MainFrame.get().getFrame().getContentPane();
    return getDataContext(focused);
  }

  public DataContext getDataContext(final Component component) {
    return new DataContext() {
      public Object getData(String dataId) {
        return HostDataManager.getData(component, dataId);
      }
    };
  }

  static Object getData(Component component, String dataId) {
    for (Component c = component; c != null; c = c.getParent()) {
      Object found = null;
      if (c instanceof DataProvider)
        found = ((DataProvider)c).getData(dataId);
      if (found == null && c instanceof JComponent) {
        Object provider = ((JComponent)c).getClientProperty(CLIENT_PROPERTY_DATA_PROVIDER);
        if (provider instanceof DataProvider)
          found = ((DataProvider)provider).getData(dataId);
      }
      if (found != null)
        return found;
    }
    if (DataConstants.PROJECT.equals(dataId))
      return Host.getProject();
    if (DataConstants.CONTEXT_COMPONENT.equals(dataId))
      return component;
    if (DataConstants.VIRTUAL_FILE.equals(dataId)) {
      Object[] files = (Object[])getData(component, DataConstants.VIRTUAL_FILE_ARRAY);
      return files != null && files.length > 0 ? files[0] : null;
    }
    return null;
  }
}
