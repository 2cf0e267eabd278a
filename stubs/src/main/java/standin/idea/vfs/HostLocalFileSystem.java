/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The local file system: one HostFile per canonical path.
 */
package standin.idea.vfs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import standin.idea.Stubs;

public abstract class HostLocalFileSystem extends LocalFileSystem {
  private static HostLocalFileSystem ourInstance;
  private final Map<String, HostFile> myFiles = new HashMap<String, HostFile>();

  protected HostLocalFileSystem() {
    ourInstance = this;
  }

  public static HostLocalFileSystem getHost() {
    return ourInstance;
  }

  /** The virtual file for a path whether or not it exists (the project file may not exist yet). */
  public synchronized HostFile fileFor(File file) {
    File canonical;
    try {
      canonical = file.getCanonicalFile();
    } catch (IOException e) {
      canonical = file.getAbsoluteFile();
    }
    String key = canonical.getPath();
    HostFile found = myFiles.get(key);
    if (found == null) {
      found = Stubs.create(HostFile.class, this, canonical);
      myFiles.put(key, found);
    }
    return found;
  }

  public String getProtocol() {
    return PROTOCOL;
  }

  public VirtualFile findFileByIoFile(File file) {
    return file.exists() ? fileFor(file) : null;
  }

  public VirtualFile findFileByPath(String path) {
    return findFileByIoFile(new File(path.replace('/', File.separatorChar)));
  }
}
