/*
 * Holds the tick state of artifacts and notifies listeners after each change. Entries sit in a
 * TreeMap ordered by artifact ID, so keys match by ID rather than by object identity. As a result,
 * getSelectedInfos returns the ticked artifacts sorted by ID. Listeners are queued with
 * SwingUtilities.invokeLater, once per listener per change.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.GenericKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

public class LinkCheckMap {
  private final Map<ArtifactInfo, Boolean> myMap;
  private final List<Runnable> myListeners = new ArrayList<Runnable>();

  /**
   * A result of 0 makes the TreeMap treat two artifacts as the same key, so artifacts sharing an
   * ID share one tick.
   */
  private final static Comparator<ArtifactInfo> myComparator = new Comparator<ArtifactInfo>() {
      // nulls first
      public int compare(ArtifactInfo o1, ArtifactInfo o2) {
        String id1 = o1.getPresentation(GenericKeys.ID);
        String id2 = o2.getPresentation(GenericKeys.ID);
        // The XOR is true when exactly one ID is null. For example, id1 "A" with id2 null returns
        // 1, so the artifact without an ID sorts first.
        if (id1 == null ^ id2 == null) {
          return id1 != null ? 1 : -1;
        } else {
          return GenericKeys.ID.getComparator().compare(id1, id2);
        }
      }
  };

  public LinkCheckMap(){
    myMap = new TreeMap<ArtifactInfo, Boolean>(myComparator);
  }

  public boolean isSelected(ArtifactInfo info) {
    Boolean value = myMap.get(info);
    if (value == null)
      return false;
    return value.booleanValue();
  }

  public List<ArtifactInfo> getSelectedInfos() {
    List<ArtifactInfo> result = new ArrayList<ArtifactInfo>();
    Set<ArtifactInfo> infos = myMap.keySet();
    for (Iterator<ArtifactInfo> iterator = infos.iterator(); iterator.hasNext();) {
      ArtifactInfo info = iterator.next();
      if (isSelected(info))
        result.add(info);
    }
    return result;
  }

  public void setSelected(Collection<ArtifactInfo> infos, boolean selected) {
    // Builds a batch and applies it with putAll, so a whole collection causes a single round of
    // notifications rather than one per artifact.
    Map<ArtifactInfo, Boolean> batch = new HashMap<ArtifactInfo, Boolean>(infos.size());
    for (Iterator<ArtifactInfo> iterator = infos.iterator(); iterator.hasNext();) {
      ArtifactInfo info = iterator.next();
      batch.put(info, selected);
    }
    myMap.putAll(batch);
    fireUpdate();
  }

  public void setSelected(ArtifactInfo item, boolean selected) {
    myMap.put(item, selected);
    fireUpdate();
  }

  /**
   * Listeners run later on the event thread, not inside setSelected, so the map is already fully
   * updated when they read it.
   */
  private void fireUpdate() {
    for (Iterator<Runnable> iterator = myListeners.iterator(); iterator.hasNext();) {
      Runnable runnable = iterator.next();
      SwingUtilities.invokeLater(runnable);
    }
  }

  public void addListener(Runnable runnable) {
    myListeners.add(runnable);
  }

  public void removeListener(Runnable runnable) {
    myListeners.remove(runnable);
  }
}
