/*
 * Holds a code link with its document offsets, its link type and an active flag that the
 * highlighter sets when the link lies in a comment. Offsets change through shift. Equality and
 * hash use only the offsets and the code link, so the active flag and link type play no part in
 * list lookups or in comparisons with fresh parses.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.codelinks.CodeLink;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Comparing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps information about a code link's offsets.
 */
public final class URLTextRange implements IssueLink {
  private final CodeLink myCodeLink;
  private final CodeLinkType myCodeLinkType;
  private boolean myActive;
  private int myStartOffset;
  private int myEndOffset;
  /**
   * Cached hash; 0 means not yet computed, so a range whose formula yields 0 recomputes it on
   * every call.
   */
  private int myHash = 0;

  public URLTextRange(int startOffset, int endOffset, @NotNull CodeLink codeLink, @NotNull CodeLinkType codeLinkType, boolean isActive) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
    myCodeLink = codeLink;
    myCodeLinkType = codeLinkType;
    myActive = isActive;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  @NotNull
  public CodeLink getCodeLink() {
    return myCodeLink;
  }

  @NotNull
  public CodeLinkType getCodeLinkType() {
    return myCodeLinkType;
  }

  @NotNull
  public String getURL() {
    return myCodeLink.getUrl();
  }

  @Nullable
  public String getIssueName() {
    return myCodeLink.getCodeFragment();
  }

  public boolean isActive() {
    return myActive;
  }


  public void setActive(boolean active) {
    myActive = active;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof URLTextRange) {
      URLTextRange r = (URLTextRange) obj;
      return myStartOffset == r.myStartOffset
        && myEndOffset == r.myEndOffset
        && Utils.equals(r.myCodeLink, myCodeLink);
    }
    return false;
  }


  public int hashCode() {
    int h = myHash;
    if (h == 0) {
      // Example: offsets 10..20 give 30 plus 31 times the code link's hash.
      h = myStartOffset + myEndOffset + 31 * Comparing.hashcode(myCodeLink);
      myHash = h;
    }
    return h;
  }

  public String toString() {
    return myCodeLink + "(" + myStartOffset + ".." + myEndOffset + ")[" + (isActive() ? "Active" : "Passive") + "]";
  }

  public synchronized void shift(int shift) {
    myStartOffset += shift;
    myEndOffset += shift;
    if (myHash != 0) {
      // The cached hash stays consistent because each offset appears once in the sum: shifting
      // 10..20 by 5 to 15..25 raises the sum by 10, exactly 2 * shift.
      myHash += 2 * shift;
    }
  }
}
