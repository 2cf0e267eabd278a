/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The peer factory: each peer is the application service registered under its type.
 */
package standin.idea;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.DialogWrapperPeerFactory;
import com.intellij.openapi.vcs.FileStatusFactory;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.peer.PeerFactory;
import com.intellij.ui.UIHelper;

public abstract class HostPeerFactory extends PeerFactory {
  private final FileStatusFactory myFileStatusFactory = Stubs.create(HostFileStatusFactory.class);

  private static <T> T service(Class<T> type) {
    T found = ApplicationManager.getApplication().getComponent(type);
    if (found == null)
      throw new UnsupportedOperationException("the stand-in IDE has no " + type.getName());
    return found;
  }

  public FileStatusFactory getFileStatusFactory() {
    return myFileStatusFactory;
  }

  public DialogWrapperPeerFactory getDialogWrapperPeerFactory() {
    return service(DialogWrapperPeerFactory.class);
  }

  public UIHelper getUIHelper() {
    return service(UIHelper.class);
  }

  public VcsContextFactory getVcsContextFactory() {
    return service(VcsContextFactory.class);
  }
}
