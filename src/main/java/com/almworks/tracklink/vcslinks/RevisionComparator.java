package com.almworks.tracklink.vcslinks;

import com.intellij.openapi.vcs.history.VcsFileRevision;

import java.util.Comparator;

/**
 * Orders a file's history oldest first: by revision date, then by revision number, nulls first.
 * VCSUtil.getAppropriateRevisionPair relies on this order: the revision listed before a found one
 * is its previous revision.
 */
public class RevisionComparator implements Comparator<VcsFileRevision> {
  public int compare(VcsFileRevision revision1, VcsFileRevision revision2) {
    int result = compareNullsFirst(revision1.getRevisionDate(), revision2.getRevisionDate());
    return result != 0 ? result : compareNullsFirst(revision1.getRevisionNumber(), revision2.getRevisionNumber());
  }

  private static <T extends Comparable<? super T>> int compareNullsFirst(T o1, T o2) {
    if (o1 == null || o2 == null)
      return o1 == o2 ? 0 : o1 == null ? -1 : 1;
    return o1.compareTo(o2);
  }
}
