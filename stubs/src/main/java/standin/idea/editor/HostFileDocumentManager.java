/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * One document per text file, read from the file's contents on first use (a local file's document writes itself
 * back after each change, so there is nothing left unsaved).
 */
package standin.idea.editor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import standin.idea.Stubs;

public abstract class HostFileDocumentManager extends FileDocumentManager {
  private final Map<VirtualFile, HostDocument> myDocuments = new HashMap<VirtualFile, HostDocument>();

  /** The file's document, or null for a folder, a binary file or contents that cannot be read. */
  public Document getDocument(VirtualFile file) {
    HostDocument document = myDocuments.get(file);
    if (document == null && !file.isDirectory() && !FileTypeManager.getInstance().getFileTypeByFile(file).isBinary()) {
      try {
        document = Stubs.create(HostDocument.class, file, new String(file.contentsToByteArray(), "UTF-8"));
      } catch (IOException e) {
        return null;
      }
      myDocuments.put(file, document);
    }
    return document;
  }

  public VirtualFile getFile(Document document) {
    return document instanceof HostDocument ? ((HostDocument)document).getFile() : null;
  }

}
