/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Finds virtual files by URL; only the local file system is known.
 */
package standin.idea.vfs;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

public abstract class HostVirtualFileManager extends VirtualFileManager {
  private final HostLocalFileSystem myLocal;

  protected HostVirtualFileManager(HostLocalFileSystem local) {
    myLocal = local;
  }

  public VirtualFile findFileByUrl(String url) {
    return myLocal.getProtocol().equals(extractProtocol(url)) ? myLocal.findFileByPath(extractPath(url)) : null;
  }
}
