package com.almworks.tracklink.codelinks.highlight;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLink;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.Utils;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.javadoc.PsiDocToken;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds code links by running each link type's pattern over editor text, and builds each URL from
 * that type's replace pattern.
 */
public class CodeParser {
  private final IssueLinkModel myModel;

  public CodeParser(IssueLinkModel model) {
    myModel = model;
  }

  /**
   * Returns URL at the specified offset in the specified editor.
   * <p/>
   * Gets the line containing the offset and, for each link type, runs its pattern over the line.
   * The first match whose start is less than or equal to the offset and whose end is greater than
   * or equal to the offset is returned as a range; it is active if the offset is inside a comment.
   *
   * @param editor the editor containing the document
   * @param psiFile the file used to check for comments
   * @param offset    the offset in the document
   * @return link which corresponds to the offset in the editor
   */
  @Nullable
  private URLTextRange getURLTextRange(@NotNull Editor editor, @Nullable PsiFile psiFile, int offset) {
    if (psiFile == null) {
      return null;
    }
    Document document = editor.getDocument();
    int length = document.getTextLength();
    // An empty document, or an offset at or past the end (for example a caret after the last
    // character), gives no link.
    if (length > 0 && offset < length) {
      {
        CharSequence text = document.getCharsSequence();
        int startLineOffset = Utils.getStartLineOffset(editor, offset);
        int endLineOffset = Utils.getEndLineOffset(editor, offset);
        // Only the line holding the offset is scanned, so a match that would span lines is never
        // found here.
        CharSequence textLine = text.subSequence(startLineOffset, endLineOffset);
        List<CodeLinkType> referenceTypes = myModel.getReferenceTypes();
        for (CodeLinkType codeLinkType : referenceTypes) {
          Pattern searchPattern = codeLinkType.getPattern();
          if (searchPattern == null) {
            continue;
          }
          Matcher matcher = searchPattern.matcher(textLine);
          while (matcher.find()) {
            int startOffset = startLineOffset + matcher.start();
            int endOffset = startLineOffset + matcher.end();
            // Both ends are inclusive, so the position just after a match still hits it: a match
            // covering 10..15 (end exclusive) is found for any offset from 10 to 15.
            if (startOffset <= offset && endOffset >= offset) {
              String group = matcher.group();
              // The pattern is run again over the matched text alone, so group references in the
              // replace pattern refer to this match's groups.
              String url = searchPattern.matcher(group).replaceAll(codeLinkType.getReplacePattern());
              // The first matching type, in getReferenceTypes order, wins, and later types are
              // never tried.
              return new URLTextRange(startOffset, endOffset
                , new CodeLink(group, url)
                , codeLinkType, isComment(psiFile, offset));
            }
          }
        }
      }
    }
    return null;
  }


  /**
   * Gets a URLTextRange for the offset where the invoked action originated.
   *
   * @param dataContext data context
   * @return link which corresponds to the caret's offset in the editor
   */
  @Nullable
  public URLTextRange getURLTextRange(DataContext dataContext) {
    // If no file is in the context, the private overload returns null.
    Editor editor = (Editor) dataContext.getData("editor");
    PsiFile psiFile = (PsiFile) dataContext.getData("psi.File");
    if (editor != null && !editor.isDisposed()) {
      int caretOffset = editor.getCaretModel().getOffset();
      return getURLTextRange(editor, psiFile, caretOffset);
    }
    return null;
  }


  @Nullable
  public URLTextRange getURLTextRange(Editor editor, PsiFile file, Point coordinates) {
    if (editor == null) {
      return null;
    }
    // The pixel point becomes a document offset by way of its logical position.
    LogicalPosition logicalPosition = editor.xyToLogicalPosition(coordinates);
    int offset = editor.logicalPositionToOffset(logicalPosition);
    return getURLTextRange(editor, file, offset);
  }

  /**
   * Both plain comments and Javadoc tokens count. A null file, or no element at the offset, gives
   * false.
   */
  public static boolean isComment(PsiFile psiFile, int offset) {
    if (psiFile == null) {
      return false;
    }
    PsiElement element = psiFile.findElementAt(offset);
    return element instanceof PsiComment || element instanceof PsiDocToken;
  }

  /**
   * Gets all links' ranges in the given editor and the specified region.
   * The returned ranges have document offsets and are inactive.
   *
   * @param editor   the editor to process
   * @param startOffset the starting offset
   * @param endOffset   the ending offset
   * @return list of URLTextRange objects
   */
  public List<URLTextRange> getURLTextRanges(Editor editor, int startOffset, int endOffset) {
    // With assertions disabled, an inverted range still returns the empty list below.
    assert endOffset >= startOffset : "startOffset: " + startOffset + "; endOffset: " + endOffset;
    if (editor.isDisposed() || endOffset <= startOffset) {
      return Collections.emptyList();
    }
    // Offsets are clamped before subSequence. The catch logs anything still out of bounds and
    // returns an empty list.
    startOffset = Utils.ensureInBounds(editor, startOffset);
    endOffset = Utils.ensureInBounds(editor, endOffset);
    CharSequence wholeText;
    try {
      wholeText = editor.getDocument().getCharsSequence().subSequence(startOffset, endOffset);
    } catch (IndexOutOfBoundsException e) {
      Log.error(e);
      return Collections.emptyList();
    }
    // getRanges yields offsets relative to the slice, and shifting makes them document offsets: a
    // match at 3 in a slice starting at 120 becomes 123.
    List<URLTextRange> ranges = getRanges(wholeText);
    for (URLTextRange urlTextRange : ranges) {
      urlTextRange.shift(startOffset);
    }
    return ranges;
  }

   /**
    * Offsets are relative to wholeText and every range starts inactive. Text matched by two link
    * types gives two entries.
    */
   public List<URLTextRange> getRanges(final CharSequence wholeText) {
    List<URLTextRange> ranges = new ArrayList<URLTextRange>();
    List<CodeLinkType> codeLinkTypes = myModel.getReferenceTypes();
    for (CodeLinkType codeLinkType : codeLinkTypes) {
      Pattern searchPattern = codeLinkType.getPattern();
      if (searchPattern == null) {
        continue;
      }
      Matcher matcher = searchPattern.matcher(wholeText);
      int start;
      int end;
      while (matcher.find()) {
        start = matcher.start();
        end = matcher.end();
        String s = matcher.group();
        String url = searchPattern.matcher(s).replaceAll(codeLinkType.getReplacePattern());
        URLTextRange textRange = new URLTextRange(start, end, new CodeLink(s, url), codeLinkType, false);
        ranges.add(textRange);
      }
    }
    return ranges;
  }

}
