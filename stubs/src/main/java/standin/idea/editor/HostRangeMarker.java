/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * A range of a document that moves with the text around it and becomes invalid when its text is removed.
 */
package standin.idea.editor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.UserDataHolderBase;

public abstract class HostRangeMarker extends UserDataHolderBase implements RangeMarker {
  private final HostDocument myDocument;
  private int myStart;
  private int myEnd;
  private boolean myValid = true;

  protected HostRangeMarker(HostDocument document, int start, int end) {
    myDocument = document;
    myStart = start;
    myEnd = end;
  }

  /** Text at offset, oldLength long, was replaced by newLength characters. */
  void documentChanged(int offset, int oldLength, int newLength) {
    int oldEnd = offset + oldLength;
    if (oldLength > 0 && offset <= myStart && oldEnd >= myEnd && myStart < myEnd)
      myValid = false;
    myStart = moved(myStart, offset, oldEnd, newLength, false);
    myEnd = Math.max(myStart, moved(myEnd, offset, oldEnd, newLength, true));
  }

  /** Where an end of the range goes: text inserted at it stays outside; inside removed text it goes to the change. */
  private static int moved(int position, int offset, int oldEnd, int newLength, boolean isEnd) {
    if (position < offset || (isEnd && position == offset))
      return position;
    if (position >= oldEnd)
      return position + newLength - (oldEnd - offset);
    return isEnd ? offset + newLength : offset;
  }

  public Document getDocument() {
    return myDocument;
  }

  public int getStartOffset() {
    return myStart;
  }

  public int getEndOffset() {
    return myEnd;
  }

  public boolean isValid() {
    return myValid;
  }

  public String toString() {
    return "RangeMarker(" + myStart + ".." + myEnd + ")";
  }
}
