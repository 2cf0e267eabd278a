/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * What the application, a project and a module share: their services and components, looked up in a store.
 */
package standin.idea;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.UserDataHolderBase;

public abstract class HostComponentManager extends UserDataHolderBase implements ComponentManager {
  private final ComponentStore myStore;

  protected HostComponentManager(ComponentStore parent) {
    myStore = new ComponentStore(parent);
  }

  public ComponentStore getStore() {
    return myStore;
  }

  public <T> T getComponent(Class<T> type) {
    return myStore.getComponent(type);
  }

  public <T> T[] getComponents(Class<T> type) {
    return myStore.getComponents(type);
  }
}
