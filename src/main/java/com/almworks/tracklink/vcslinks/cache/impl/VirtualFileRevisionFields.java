/*
 * Holds four strings describing a file revision as an immutable value whose equality, hash and
 * ordering all use the same four fields. This lets instances act as keys in hashed or sorted
 * collections. Any field may be null. Equality and hashing go through Comparing helpers. Ordering
 * compares a field only when both sides have a value for it.
 */
package com.almworks.tracklink.vcslinks.cache.impl;

import com.intellij.openapi.util.Comparing;

class VirtualFileRevisionFields implements Comparable<VirtualFileRevisionFields> {
  private final String myUrlStr;
  private final String myFileUrlStr;
  private final String myDateStr;
  private final String myDifferenceStr;

  public VirtualFileRevisionFields(String urlStr,
                                   String fileURLStr,
                                   String dateStr,
                                   String differenceStr) {
    myUrlStr = urlStr;
    myFileUrlStr = fileURLStr;
    myDateStr = dateStr;
    myDifferenceStr = differenceStr;
  }

  public String getUrlStr() {
    return myUrlStr;
  }

  public String getFileUrlStr() {
    return myFileUrlStr;
  }

  public String getDateStr() {
    return myDateStr;
  }

  public String getDifferenceStr() {
    return myDifferenceStr;
  }

  public int hashCode() {
    // Mixes the four field hashes with multiplier 29, in the same order equals compares them, so
    // equal instances get equal hashes.
    int result = Comparing.hashcode(myUrlStr);
    result = 29 * result + Comparing.hashcode(myFileUrlStr);
    result = 29 * result + Comparing.hashcode(myDateStr);
    result = 29 * result + Comparing.hashcode(myDifferenceStr);
    return result;
  }

  public boolean equals(Object obj) {
    if (obj instanceof VirtualFileRevisionFields) {
      VirtualFileRevisionFields r = (VirtualFileRevisionFields)obj;
      return Comparing.strEqual(myUrlStr, r.myUrlStr) &&
             Comparing.strEqual(myFileUrlStr, r.myFileUrlStr) &&
             Comparing.strEqual(myDateStr, r.myDateStr) &&
             Comparing.strEqual(myDifferenceStr, r.myDifferenceStr);
    }
    return false;
  }

  /**
   * Orders by date string, then URL, then file URL, then difference string, each by plain
   * String.compareTo, returning the first non-zero result. A field is skipped when either side's
   * value is null. So two instances that differ only where one side is null reach the final return
   * of 0.
   */
  public int compareTo(VirtualFileRevisionFields r) {
    // Equal instances give 0 here before any field is looked at.
    if (equals(r))
      return 0;

    if (myDateStr != null && r.getDateStr() != null) {
      int t = myDateStr.compareTo(r.getDateStr());
      if (t != 0)
        return t;
    }

    if (myUrlStr != null && r.getUrlStr() != null) {
      int t = myUrlStr.compareTo(r.getUrlStr());
      if (t != 0)
        return t;
    }

    if (myFileUrlStr != null && r.getFileUrlStr() != null) {
      int t = myFileUrlStr.compareTo(r.getFileUrlStr());
      if (t != 0)
        return t;
    }

    if (myDifferenceStr != null && r.getDifferenceStr() != null) {
      return myDifferenceStr.compareTo(r.getDifferenceStr());
    }

    return 0;
  }
}
