/*
 * Holds a list of artifact infos and notifies list-data listeners whenever an entry is replaced by
 * one with the same URL.
 */
package com.almworks.tracklink.popup;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.intellij.openapi.util.Comparing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jetbrains.annotations.NotNull;

/**
 *
 * @see {@link com.almworks.tracklink.popup.ArtifactInfoDialogWrapper}
 */
public class ArtifactInfoModel {
  private final List<ListDataListener> myListeners = new ArrayList<>();
  private final List<ArtifactInfo> myValues;

  public ArtifactInfoModel(@NotNull List<ArtifactInfo> list) {
    myValues = new ArrayList<>(list);
  }

  /**
   * Replaces only the first entry whose URL matches, then fires CONTENTS_CHANGED for that single
   * index. An unknown URL changes nothing and fires nothing.
   */
  public void onInfoChanged(@NotNull ArtifactInfo info) {
    for (int i = 0; i < myValues.size(); i++) {
      ArtifactInfo oldInfo = myValues.get(i);
      if (Comparing.strEqual(oldInfo.getUrl(), info.getUrl())) {
        synchronized (myValues) {
          myValues.remove(i);
          myValues.add(i, info);
        }
        fireValueChanged(i);
        return;
      }
    }
  }

  public List<String> getURLs() {
    List<String> urls = new ArrayList<>();
    for (ArtifactInfo info : myValues) {
      urls.add(info.getUrl());
    }
    return urls;
  }

  /**
   * Listeners are copied under the lock and called outside it, so a listener may add or remove
   * listeners during dispatch; calls run on the caller's thread.
   */
  private void fireValueChanged(int index) {
    ListDataEvent event = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index);
    ListDataListener[] listDataListeners;
    synchronized (myListeners) {
      listDataListeners = myListeners.toArray(new ListDataListener[myListeners.size()]);
    }
    for (ListDataListener listDataListener : listDataListeners) {
      listDataListener.contentsChanged(event);
    }
  }

  public void addListDataListener(ListDataListener l) {
    synchronized (myListeners) {
      myListeners.add(l);
    }
  }

  public void removeListDataListener(ListDataListener l) {
    synchronized (myListeners) {
      myListeners.remove(l);
    }
  }

  /**
   * Returns a new array on each call, so callers can iterate without seeing later replacements.
   */
  public ArtifactInfo[] getValuesSnapshot() {
    return myValues.toArray(new ArtifactInfo[myValues.size()]);
  }
}
