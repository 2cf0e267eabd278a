/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * A virtual file over a local java.io.File. One instance per path (see HostLocalFileSystem), so user data put on
 * a file is seen by every later lookup of it.
 */
package standin.idea.vfs;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

public abstract class HostFile extends VirtualFile {
  private final HostLocalFileSystem myFileSystem;
  private final File myFile;

  protected HostFile(HostLocalFileSystem fileSystem, File file) {
    myFileSystem = fileSystem;
    myFile = file;
  }

  public File getIoFile() {
    return myFile;
  }

  public String getName() {
    return myFile.getName();
  }

  public VirtualFileSystem getFileSystem() {
    return myFileSystem;
  }

  public String getPath() {
    return myFile.getPath().replace(File.separatorChar, '/');
  }

  public boolean isWritable() {
    return myFile.canWrite();
  }

  public boolean isDirectory() {
    return myFile.isDirectory();
  }

  public boolean isValid() {
    return myFile.exists();
  }

  public VirtualFile[] getChildren() {
    File[] files = myFile.listFiles();
    if (files == null)
      return EMPTY_ARRAY;
    Arrays.sort(files);
    VirtualFile[] children = new VirtualFile[files.length];
    for (int i = 0; i < files.length; i++)
      children[i] = myFileSystem.fileFor(files[i]);
    return children;
  }

  public byte[] contentsToByteArray() throws IOException {
    return java.nio.file.Files.readAllBytes(myFile.toPath());
  }

  public Charset getCharset() {
    return Charset.forName("UTF-8");
  }

  public String toString() {
    return getPath();
  }
}
