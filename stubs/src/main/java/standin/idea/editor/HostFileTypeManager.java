/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * File types: every file is plain text (highlighted by the OpenAPI's PlainSyntaxHighlighter), except the usual
 * binary extensions.
 */
package standin.idea.editor;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import standin.idea.Stubs;

/**
 * Types every file as plain text unless its extension is a listed binary one, where IDEA gives an
 * unregistered extension its unknown type.
 */
public abstract class HostFileTypeManager extends FileTypeManager {
  private static final List<String> BINARY = Arrays.asList(
    "class", "jar", "zip", "gz", "png", "gif", "jpg", "jpeg", "ico", "pdf", "exe", "so", "dll");
  private final FileType myText = Stubs.create(HostFileType.class, false);
  private final FileType myBinary = Stubs.create(HostFileType.class, true);

  public FileType getFileTypeByFileName(String name) {
    int dot = name.lastIndexOf('.');
    return dot >= 0 && BINARY.contains(name.substring(dot + 1).toLowerCase()) ? myBinary : myText;
  }

  public FileType getFileTypeByFile(VirtualFile file) {
    return getFileTypeByFileName(file.getName());
  }

  /**
   * Never asks the user to associate a type, unlike IDEA.
   */
  public FileType getKnownFileTypeOrAssociate(VirtualFile file) {
    return getFileTypeByFile(file);
  }

  public abstract static class HostFileType implements FileType {
    private final boolean myBinary;

    protected HostFileType(boolean binary) {
      myBinary = binary;
    }

    public Icon getIcon() {
      return null;
    }

    public boolean isBinary() {
      return myBinary;
    }

    public SyntaxHighlighter getHighlighter(Project project, VirtualFile file) {
      return new PlainSyntaxHighlighter();
    }
  }
}
