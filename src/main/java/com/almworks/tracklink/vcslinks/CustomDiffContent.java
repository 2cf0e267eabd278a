package com.almworks.tracklink.vcslinks;

import com.almworks.util.Log;
import com.intellij.openapi.diff.DiffContent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

/**
 * One side of a diff: the content of a file at a VCS revision. It is read-only and bound to no
 * local file, so the diff never edits or opens the working copy.
 */
public class CustomDiffContent extends DiffContent {
  private final VirtualFile myFile;
  private final VcsFileRevision myRevision;
  private Document myDocument;

  public CustomDiffContent(VirtualFile file, VcsFileRevision revision) {
    myFile = file;
    myRevision = revision;
  }

  /**
   * Built once from the revision's bytes in the file's charset; null when they cannot be read.
   */
  public Document getDocument() {
    if (myDocument == null) {
      try {
        String text = new String(getBytes(), myFile.getCharset().name());
        myDocument = EditorFactory.getInstance().createDocument(StringUtil.convertLineSeparators(text));
        myDocument.setReadOnly(true);
      } catch (IOException e) {
        Log.warn("cannot read revision content of " + myFile.getPath(), e);
      }
    }
    return myDocument;
  }

  public OpenFileDescriptor getOpenFileDescriptor(int offset) {
    return null;
  }

  public VirtualFile getFile() {
    return null;
  }

  public FileType getContentType() {
    return myFile.getFileType();
  }

  public byte[] getBytes() throws IOException {
    return myRevision.getContent();
  }
}
