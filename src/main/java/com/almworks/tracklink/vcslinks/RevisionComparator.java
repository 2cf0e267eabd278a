package com.almworks.tracklink.vcslinks;

import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vcs.history.VcsFileRevision;

import java.util.Comparator;

/**
 * Orders a file's history oldest first: by revision date, then by revision number, nulls first.
 * VCSUtil.getAppropriateRevisionPair relies on this order: the revision listed before a found one
 * is its previous revision.
 */
public class RevisionComparator implements Comparator<VcsFileRevision> {
  public int compare(VcsFileRevision revision1, VcsFileRevision revision2) {
    int result = Comparing.compare(revision1.getRevisionDate(), revision2.getRevisionDate());
    return result != 0 ? result : Comparing.compare(revision1.getRevisionNumber(), revision2.getRevisionNumber());
  }
}
