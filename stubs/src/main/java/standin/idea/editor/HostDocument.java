/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * A document: the text of one file held in a Swing PlainDocument (the editors show that very one); listeners hear
 * of each change before and after it, range markers move with the text, and the text of a local file is written
 * back to it after each change.
 */
package standin.idea.editor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;

import standin.idea.Stubs;
import standin.idea.vfs.HostFile;

public abstract class HostDocument extends UserDataHolderBase implements Document {
  private final PlainDocument mySwing = new PlainDocument();
  private final VirtualFile myFile;
  private final String mySeparator;
  private final List<DocumentListener> myListeners = new ArrayList<DocumentListener>();
  private final List<WeakReference<HostRangeMarker>> myMarkers = new ArrayList<WeakReference<HostRangeMarker>>();
  private long myStamp = 1;

  protected HostDocument(VirtualFile file, String text) {
    myFile = file;
    mySeparator = text.contains("\r\n") ? "\r\n" : "\n";
    try {
      mySwing.insertString(0, text.replace("\r\n", "\n").replace('\r', '\n'), null);
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
    mySwing.setDocumentFilter(new DocumentFilter() {
      public void insertString(FilterBypass bypass, int offset, String text, AttributeSet attrs) throws BadLocationException {
        change(bypass, offset, 0, text);
      }

      public void remove(FilterBypass bypass, int offset, int length) throws BadLocationException {
        change(bypass, offset, length, "");
      }

      public void replace(FilterBypass bypass, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        change(bypass, offset, length, text == null ? "" : text);
      }
    });
  }

  /** The Swing document the editors of this document show. */
  public PlainDocument getSwingDocument() {
    return mySwing;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  private void change(DocumentFilter.FilterBypass bypass, int offset, int oldLength, String text) throws BadLocationException {
    if (oldLength == 0 && text.length() == 0)
      return;
    DocumentEvent event = Stubs.create(HostDocumentEvent.class, this, offset, oldLength, text.length());
    for (DocumentListener listener : new ArrayList<DocumentListener>(myListeners))
      listener.beforeDocumentChange(event);
    bypass.replace(offset, oldLength, text, null);
    myStamp++;
    for (Iterator<WeakReference<HostRangeMarker>> i = myMarkers.iterator(); i.hasNext(); ) {
      HostRangeMarker marker = i.next().get();
      if (marker == null)
        i.remove();
      else
        marker.documentChanged(offset, oldLength, text.length());
    }
    save();
    for (DocumentListener listener : new ArrayList<DocumentListener>(myListeners))
      listener.documentChanged(event);
  }

  /** Writes the text to the local file it was read from, with that file's line separator. */
  private void save() {
    if (!(myFile instanceof HostFile) || !isWritable())
      return;
    File file = ((HostFile)myFile).getIoFile();
    try {
      Files.write(file.toPath(), getText().replace("\n", mySeparator).getBytes(Charset.forName("UTF-8")));
    } catch (IOException e) {
      System.err.println("cannot save " + file + ": " + e);
    }
  }

  public String getText() {
    try {
      return mySwing.getText(0, mySwing.getLength());
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  public CharSequence getCharsSequence() {
    return getText();
  }

  public int getTextLength() {
    return mySwing.getLength();
  }

  public int getLineCount() {
    return mySwing.getDefaultRootElement().getElementCount();
  }

  public int getLineNumber(int offset) {
    return mySwing.getDefaultRootElement().getElementIndex(offset);
  }

  public int getLineStartOffset(int line) {
    return mySwing.getDefaultRootElement().getElement(line).getStartOffset();
  }

  /** The offset of the line's end, before its line break. */
  public int getLineEndOffset(int line) {
    Element element = mySwing.getDefaultRootElement().getElement(line);
    return Math.min(element.getEndOffset() - 1, mySwing.getLength());
  }

  public boolean isWritable() {
    return myFile == null || myFile.isWritable();
  }

  public long getModificationStamp() {
    return myStamp;
  }

  public void addDocumentListener(DocumentListener listener) {
    myListeners.add(listener);
  }

  public void removeDocumentListener(DocumentListener listener) {
    myListeners.remove(listener);
  }

  public RangeMarker createRangeMarker(int startOffset, int endOffset) {
    return register(Stubs.create(HostRangeMarker.class, this, startOffset, endOffset));
  }

  <T extends HostRangeMarker> T register(T marker) {
    myMarkers.add(new WeakReference<HostRangeMarker>(marker));
    return marker;
  }

  public String toString() {
    return "Document " + myFile;
  }

  /** A change as the listeners read it: where, and how long the old and the new text are. */
  public abstract static class HostDocumentEvent extends DocumentEvent {
    private final int myOffset;
    private final int myOldLength;
    private final int myNewLength;

    protected HostDocumentEvent(Document document, int offset, int oldLength, int newLength) {
      super(document);
      myOffset = offset;
      myOldLength = oldLength;
      myNewLength = newLength;
    }

    public int getOffset() {
      return myOffset;
    }

    public int getOldLength() {
      return myOldLength;
    }

    public int getNewLength() {
      return myNewLength;
    }
  }
}
