/*
 * Keeps code-link markers in one editor in step with its text and PSI, and shows hover feedback.
 * startListen resets the lifespan and registers mouse, keyboard, document and PSI listeners, each
 * adding a Detach to myLifespan so that stopListen removes them together. It then parses the whole
 * document and marks links that lie inside comments. Document edits update myRanges through
 * parseRanges and forgetRanges. PSI changes reach checkComments through an AWTBottleneck, and
 * checkComments redraws static markers for ranges whose comment state flipped. Mouse and modifier
 * events lead to doDynamicHighlight, which shows a tooltip or a hover marker.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.DetachComposite;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.filemonitoring.PsiTreeChangeChecker;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.util.threads.AWTBottleneck;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Highlights code links in an editor and keeps them up to date as the document and PSI change.
 */
public class PsiLinkHighlighter {
  /**
   * Static markers carry the URLTextRange they draw, so doStaticHighlighting can find the marker
   * of a given range by equality.
   */
  private static final Key<URLTextRange> STATIC_HIGHLIGHTER_KEY = Key.create("StaticLinkHighlighter");

  private final Editor myEditor;
  private final PsiFile myPsiFile;
  private final CodeParser myParser;
  private final ArtifactInfoCache myCache;
  /**
   * Holds the Detach of every listener and is also passed to the cache's getListModel; detaching
   * it ends all of them at once.
   */
  private final DetachComposite myLifespan = new DetachComposite();
  private MouseHoverHandler myHoverHandler;

  /**
   * Range under the mouse at the last hover update, or null; used to decide whether the current
   * hover feedback belongs to a different link and must be cleared.
   */
  private URLTextRange myLastLinkRange = null;
  private boolean myLastCtrlPressed = false;
  private boolean myLastAltPressed = false;
  /**
   * Last mouse point in editor coordinates; modifier key changes re-run hover detection at this
   * point without a new mouse event.
   */
  private Point myLastLocation = new Point(0, 0);


  /**
   * PSI change notifications call requestDelayed on this instead of running checkComments
   * directly.
   */
  private final AWTBottleneck myBottleneck = new AWTBottleneck(50, new Runnable() {
    public void run() {
      checkComments();
    }
  });
  /**
   * Every link range currently known in the document, in document offsets; only active ones get a
   * static marker.
   */
  private final List<URLTextRange> myRanges = new ArrayList<URLTextRange>();


  public PsiLinkHighlighter(@NotNull Editor editor, @NotNull PsiFile psiFile, @NotNull CodeParser parser, @NotNull ArtifactInfoCache cache) {
    myEditor = editor;
    myPsiFile = psiFile;
    myParser = parser;
    myCache = cache;
  }

  public boolean isMyEditor(Editor editor) {
    return editor == myEditor;
  }

  public boolean isMyPsiFile(PsiFile file) {
    return file == myPsiFile;
  }

  /**
   * Ranges are parsed before checkComments runs, because parsing creates them inactive and only
   * checkComments marks the ones in comments and draws their markers.
   */
  public void startListen() {
    myLifespan.reset();
    listenMouse();
    listenKeyboard();
    listenDocument();
    listenPsiChanges();
    reparseAll();
    checkComments();
  }

  /**
   * With offset 0 and equal old and new lengths nothing is shifted, every known range is checked
   * against a fresh parse and new ones are added; for a 500-character document this is
   * parseRanges(0, 500, 500).
   */
  public void reparseAll() {
    int length = myEditor.getDocument().getCharsSequence().length();
    parseRanges(0, length, length);
  }

  public void stopListen() {
    myLifespan.detach();
  }

  private void listenMouse() {
    myHoverHandler = new MouseHoverHandler(this);
    myEditor.addEditorMouseMotionListener(myHoverHandler);
    myLifespan.add(new Detach() {
      protected void doDetach() {
        myEditor.removeEditorMouseMotionListener(myHoverHandler);
      }
    });
  }

  private void listenKeyboard() {
    final ControlAltMetaHandler controlAltMetaHandler = new ControlAltMetaHandler(this);
    final JComponent component = myEditor.getContentComponent();
    component.addKeyListener(controlAltMetaHandler);
    myLifespan.add(new Detach() {
      protected void doDetach() {
        component.removeKeyListener(controlAltMetaHandler);
      }
    });
  }

  /**
   * Other listeners on this editor's document can be attached here; they are removed when the
   * lifespan detaches.
   */
  public void addDocumentListener(final DocumentListener listener) {
    myEditor.getDocument().addDocumentListener(listener);
    myLifespan.add(new Detach() {
      protected void doDetach() {
        myEditor.getDocument().removeDocumentListener(listener);
      }
    });
  }

  private void listenDocument() {
    final Document document = myEditor.getDocument();
    DocumentAdapter documentListener = new DocumentAdapter() {


      // Runs before a shrinking edit, while stored offsets still match the text: ranges meeting
      // the removed span are dropped and their markers removed, e.g. deleting 5 characters at 100
      // checks ranges against 100..105.
      public void beforeDocumentChange(DocumentEvent e) {
        if (e.getNewLength() < e.getOldLength()) {
          forgetRanges(e.getOffset(), e.getOffset() + e.getOldLength());
        }
      }

      // After every edit the lines around the new text are reparsed and stored ranges are
      // reconciled using the old span length.
      public void documentChanged(DocumentEvent e) {
        parseRanges(e.getOffset(), e.getOldLength(), e.getNewLength());
      }
    };
    document.addDocumentListener(documentListener);
    myLifespan.add(new Detach() {
      protected void doDetach() {
        document.removeDocumentListener(documentListener);
      }
    });
  }

  private void listenPsiChanges() {
    PsiTreeChangeChecker treeChangeChecker = new PsiTreeChangeChecker() {
      // Each PSI change only requests a delayed comment check rather than running checkComments
      // itself.
      public void run() {
        myBottleneck.requestDelayed();
      }
    };
    myPsiFile.getManager().addPsiTreeChangeListener(treeChangeChecker);
    myLifespan.add(new Detach() {
      protected void doDetach() {
        myPsiFile.getManager().removePsiTreeChangeListener(treeChangeChecker);
      }
    });
  }

  /**
   * The modifier flags are refreshed from the mouse event itself on every move, not only from key
   * events.
   */
  public void onMouseMoved(MouseEvent mouseEvent) {
    myLastLocation = mouseEvent.getPoint();
    myLastCtrlPressed = Utils.isControlOrMetaPressed(mouseEvent);
    myLastAltPressed = Utils.isAltPressed(mouseEvent);
    doDynamicHighlight();
  }

  /**
   * Only a real change triggers a redraw, so auto-repeated key presses do not recompute hover
   * feedback.
   */
  public void onCtrlStateChanged(boolean isCtrlPressed) {
    if (myLastCtrlPressed != isCtrlPressed) {
      myLastCtrlPressed = isCtrlPressed;
      doDynamicHighlight();
    }
  }

  public void onAltStateChanged(boolean isAltPressed) {
    if (myLastAltPressed != isAltPressed) {
      myLastAltPressed = isAltPressed;
      doDynamicHighlight();
    }
  }

  /**
   * Reparses the lines touched by a document change, shifts the ranges after it,
   * drops ranges that are no longer found and remembers the new ones.
   */
  private void parseRanges(int eventOffset, int oldLength, int newLength) {
    // The reparse covers whole lines of the edited document: from the start of the line holding
    // the edit offset to the end of the line holding the end of the new text. Typing 3 characters
    // at 120 on a line that spanned 100..150 reparses 100..153.
    List<URLTextRange> newRanges = myParser.getURLTextRanges(myEditor
      , Utils.getStartLineOffset(myEditor, eventOffset)
      , Utils.getEndLineOffset(myEditor, eventOffset + newLength));

    List<URLTextRange> rangesToForget = new ArrayList<URLTextRange>();
    // Collected before shifting, since the test uses the pre-edit span
    // eventOffset..eventOffset+oldLength and the stored ranges still hold pre-edit offsets.
    List<URLTextRange> intersectingRanges = getIntersectingAndBoundedRanges(eventOffset, oldLength);
    if (newLength != oldLength) {
      // Ranges starting at or after the edit offset move by the length difference; replacing 4
      // characters with 1 at 50 moves a range at 80..90 to 77..87.
      shiftRanges(eventOffset, newLength - oldLength);
    }
    for (URLTextRange oldRange : intersectingRanges) {
      boolean oldRangeContainsInNews = false;
      for (URLTextRange newRange : newRanges) {
        // Equality compares offsets and the code link, so an old range counts as found again only
        // at the same post-shift offsets with an equal CodeLink.
        if (newRange.equals(oldRange)) {
          oldRangeContainsInNews = true;
          break;
        }
      }
      if (oldRangeContainsInNews) continue;
      rangesToForget.add(oldRange);
    }
    if (!rangesToForget.isEmpty()) {
      for (URLTextRange urlTextRange : rangesToForget) {
        // Deactivating first makes doStaticHighlighting remove their markers instead of drawing
        // them again.
        urlTextRange.setActive(false);
        myRanges.remove(urlTextRange);
      }
      doStaticHighlighting(rangesToForget);
    }
    if (newRanges.isEmpty()) {
      return;
    }
    List<URLTextRange> rangesToMemorize = new ArrayList<URLTextRange>();
    List<String> newUrls = new ArrayList<String>();
    for (URLTextRange range : newRanges) {
      // contains relies on URLTextRange.equals, so a link already known at the same offsets is not
      // added twice and keeps its active flag and marker.
      if (!myRanges.contains(range)) {
        rangesToMemorize.add(range);
        newUrls.add(range.getCodeLink().getUrl());
      }
    }
    if (!rangesToMemorize.isEmpty()) {
      myRanges.addAll(rangesToMemorize);
      // URLs of the newly found links are handed to the cache together with the lifespan; the
      // returned model is not used here.
      myCache.getListModel(myLifespan, newUrls);
    }
  }

  /**
   * Only the start offset is compared, so a range that begins before the edit offset keeps its
   * offsets.
   */
  private void shiftRanges(int eventOffset, int shiftValue) {
    for (URLTextRange range : myRanges) {
      if (range.getStartOffset() >= eventOffset) {
        range.shift(shiftValue);
      }
    }
  }

  private List<URLTextRange> getIntersectingAndBoundedRanges(int eventOffset, int oldLength) {
    List<URLTextRange> result = new ArrayList<URLTextRange>();
    for (URLTextRange range : myRanges) {
      if (Utils.intersectOrBound(range.getStartOffset(), range.getEndOffset(), eventOffset, eventOffset + oldLength)) {
        result.add(range);
      }
    }
    return result;
  }

  private void forgetRanges(int startOffset, int endOffset) {
    List<URLTextRange> rangesToForget = new ArrayList<URLTextRange>();
    for (URLTextRange range : myRanges) {
      if (Utils.intersect(startOffset, endOffset, range.getStartOffset(), range.getEndOffset())) {
        rangesToForget.add(range);
      }
    }
    if (!rangesToForget.isEmpty()) {
      for (URLTextRange urlTextRange : rangesToForget) {
        urlTextRange.setActive(false);
        myRanges.remove(urlTextRange);
      }
      doStaticHighlighting(rangesToForget);
    }
  }

  /**
   * A range is active when the PSI element at its start offset is a comment or doc token; only
   * ranges whose flag flips are passed on for redrawing.
   */
  public void checkComments() {
    List<URLTextRange> changedRanges = new ArrayList<URLTextRange>();
    for (final URLTextRange urlTextRange : myRanges) {
      boolean isComment = CodeParser.isComment(myPsiFile, urlTextRange.getStartOffset());
      if (isComment != urlTextRange.isActive()) {
        urlTextRange.setActive(isComment);
        changedRanges.add(urlTextRange);
      }
    }
    if (!changedRanges.isEmpty()) {
      doStaticHighlighting(changedRanges);
    }
  }

  /**
   * Markers of the given ranges that are now inactive are removed first, then markers are added
   * for the active ones; matching goes through the user data key, URLTextRange.equals and
   * hashCode.
   */
  private void doStaticHighlighting(List<URLTextRange> urlTextRanges) {
    MarkupModel markupModel = myEditor.getMarkupModel();
    RangeHighlighter[] allHighlighters = markupModel.getAllHighlighters();
    for (final RangeHighlighter highlighter : allHighlighters) {
      URLTextRange textRange = highlighter.getUserData(STATIC_HIGHLIGHTER_KEY);
      if (textRange != null && urlTextRanges.contains(textRange)) {
        if (!textRange.isActive()) {
          markupModel.removeHighlighter(highlighter);
        }
      }
    }
    for (URLTextRange urlTextRange : urlTextRanges) {
      if (urlTextRange.isActive()) {
        addRangeHighLighter(markupModel, urlTextRange);
      }
    }
  }

  private static void addRangeHighLighter(MarkupModel markupModel, URLTextRange range) {
    // Just below the layer of the hover marker.
    RangeHighlighter highlighter = markupModel.addRangeHighlighter(range.getStartOffset(), range.getEndOffset(), HighlighterLayer.ERROR
      , StyleConstants.STATIC_TEXT_ATTRIBUTES
      , HighlighterTargetArea.EXACT_RANGE);
    highlighter.setErrorStripeMarkColor(StyleConstants.CORPORATE);
    highlighter.setErrorStripeTooltip(range.getCodeLink().getCodeFragment());
    highlighter.putUserData(STATIC_HIGHLIGHTER_KEY, range);
  }

  /**
   * Without Ctrl/Meta or Alt the hover shows the cached artifact description as a tooltip and no
   * marker; with either modifier held it shows a formatted tooltip from the string bundle, the
   * hover marker and the hand cursor.
   */
  private void doDynamicHighlight() {
    URLTextRange hoveredRange = myParser.getURLTextRange(myEditor, myPsiFile, myLastLocation);
    if (hoveredRange != null) {
      // Links outside comments get no hover feedback: the previous link's marker and tooltip are
      // removed, and myLastLinkRange is left unchanged.
      if (!hoveredRange.isActive()) {
        if (myLastLinkRange != null) {
          clearHighlightAndTooltip();
        }
        return;
      }
      // Moving onto a different active link clears the old marker and tooltip first.
      if (!Utils.equals(myLastLinkRange, hoveredRange)) {
        clearHighlightAndTooltip();
      }

      if (!myLastCtrlPressed && !myLastAltPressed) {
        // Clearing here removes any marker left from while a modifier was held, before the plain
        // tooltip is set.
        clearHighlightAndTooltip();
        ArtifactInfo info = myCache.getArtifactInfoSnapshot(hoveredRange.getCodeLink().getUrl());
        DynamicHighlightUtil.showTooltip(info, myEditor.getContentComponent());
      } else {
        String codeFragment = hoveredRange.getCodeLink().getCodeFragment();
        String formatted = StringBundle.get("action.show_issue.formatted.tooltip", codeFragment);
        myEditor.getContentComponent().setToolTipText(formatted);
        DynamicHighlightUtil.setDynamicHighlighterAndCursor(myEditor, hoveredRange);
      }
    } else {
      if (myLastLinkRange != null) {
        clearHighlightAndTooltip();
      }
    }
    myLastLinkRange = hoveredRange;
  }

  private void clearHighlightAndTooltip() {
    DynamicHighlightUtil.clearDynamicHighlightersAndCursor(myEditor);
    myEditor.getContentComponent().setToolTipText(null);
  }

}
