/*
 * Provides a read-only, sortable table column that shows one presentation value of each artifact,
 * chosen by the key passed to the constructor. The column title comes from the string bundle under
 * "Column." plus the key name, the cell value comes from the artifact, and sorting falls back to
 * the key's own comparator.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactPresentationKey;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.util.ui.ColumnInfo;

import java.util.Comparator;

public class ArtifactColumnInfo<T> extends ColumnInfo<ArtifactInfo, T> {

  private ArtifactPresentationKey<T> myKey;

  public ArtifactColumnInfo(ArtifactPresentationKey<T> key) {
    super(StringBundle.get("Column." + key.getName()));
    myKey = key;
  }

  /**
   * Returns null for artifacts that do not list the key among their applicable keys, so those
   * cells stay empty.
   */
  public T valueOf(ArtifactInfo info) {
    if (info.getApplicableKeys().contains(myKey)) {
      return info.getPresentation(myKey);
    } else {
      return null;
    }
  }

  public Comparator<ArtifactInfo> getComparator() {
    return new Comparator<ArtifactInfo>() {
      public int compare(ArtifactInfo info1, ArtifactInfo info2) {
        if (info1 == null || info2 == null) {
          return 0;
        }
        T value1 = info1.getPresentation(myKey);
        T value2 = info2.getPresentation(myKey);
        boolean app1 = value1 != null;
        boolean app2 = value2 != null;
        // Artifacts with no value sort before those that have one; for example, null against "ABC"
        // gives -1. The key's comparator is used only when both values are present.
        if (!app1 && !app2) {
          return 0;
        } else if (app2 && !app1) {
          return -1;
        } else if (app1 && !app2) {
          return 1;
        } else {
          return myKey.getComparator().compare(value1, value2);
        }
      }
    };
  }

  public boolean isCellEditable(ArtifactInfo o) {
    return false;
  }

  /**
   * Both setters do nothing, so the title and the cells stay as built; this matches isCellEditable
   * returning false.
   */
  public void setName(String s) {

  }

  public void setValue(ArtifactInfo o, T aValue) {

  }

  public Class getColumnClass() {
    return myKey.getValueClass();
  }
}
