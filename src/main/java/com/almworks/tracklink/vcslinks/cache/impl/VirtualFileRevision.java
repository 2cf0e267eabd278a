/*
 * Value object for one file changed by a commit: the file, the commit date and the kind of change.
 * Its ordering sorts by file URL, then by date with the newest first, then by change kind in the
 * order insert, modify, delete, other. The TreeSets in VCSCacheImpl use this ordering to sort
 * revisions and to drop duplicates.
 */
package com.almworks.tracklink.vcslinks.cache.impl;

import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Date;

public class VirtualFileRevision implements Comparable<VirtualFileRevision> {
  private final VirtualFile myVirtualFile;
  private final Date myDate;
  private final DifferenceType myDifferenceType;
  private static final Date ZERO_DATE = new Date(0);

  public VirtualFileRevision(VirtualFile virtualFile, Date date, DifferenceType differenceType) {
    myVirtualFile = virtualFile;
    myDate = date;
    myDifferenceType = differenceType;
  }

  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  public Date getDate() {
    return myDate;
  }

  /**
   * @return the committing user; not tracked, always null
   */
  public String getUser() {
    return null;
  }

  public DifferenceType getDifferenceType() {
    return myDifferenceType;
  }

  public String toString() {
    return "VirtualFileRevision [" + myVirtualFile + ", " + myDate + ", " + myDifferenceType + ']';
  }

  public int hashCode() {
    // Hashes the file's URL rather than the file object, combined with the date and the type using
    // the multiplier 29.
    return (Comparing.hashcode(myVirtualFile != null ? myVirtualFile.getUrl() : null) * 29 + Comparing.hashcode(myDate))
        * 29 + Comparing.hashcode(myDifferenceType);
  }

  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if(obj instanceof VirtualFileRevision) {
      VirtualFileRevision revision = (VirtualFileRevision) obj;
      return Comparing.equal(getVirtualFile(), revision.getVirtualFile()) && Comparing.equal(getDate(), revision.getDate()) &&
          Comparing.equal(getDifferenceType(), revision.getDifferenceType());
    }
    return false;
  }

  public int compareTo(VirtualFileRevision o) {
    // A null file sorts as an empty URL, before any real URL, and a null date counts as the epoch.
    final String url1 = myVirtualFile == null ? "" : myVirtualFile.getUrl();
    final String url2 = o.getVirtualFile() == null ? "" : o.getVirtualFile().getUrl();
    int diff = url1.compareTo(url2);
    if (diff != 0)
      return diff;
    Date date1 = Utils.notNull(myDate, ZERO_DATE);
    Date date2 = Utils.notNull(o.getDate(), ZERO_DATE);
    diff = date1.compareTo(date2);
    // descending
    if (diff != 0)
      return -diff;
    int type1 = order(myDifferenceType);
    int type2 = order(o.getDifferenceType());
    if (type1 < type2)
      return -1;
    else if (type1 > type2)
      return 1;
    else
      return 0;
  }

  /**
   * Ranks change kinds as INSERTED 1, MODIFIED 2, DELETED 3 and anything else, including
   * NOT_CHANGED and null, as 4. Two revisions with the same URL, date and rank compare as 0, so a
   * TreeSet keeps only one of them.
   */
  private int order(DifferenceType type) {
    if (type == DifferenceType.INSERTED)
      return 1;
    else if (type == DifferenceType.MODIFIED)
      return 2;
    else if (type == DifferenceType.DELETED)
      return 3;
    else
      return 4;
  }
}
