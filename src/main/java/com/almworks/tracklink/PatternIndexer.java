/*
 * Index pattern provider that registers itself with ModelCache when it is constructed. It reports
 * the merged link types of all registered projects as its patterns and forwards each
 * pattern-change event from ModelCache to its own listeners straight away.
 */
package com.almworks.tracklink;

import com.almworks.tracklink.codelinks.CodeLinkType;
import com.intellij.psi.search.IndexPatternProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PatternIndexer implements IndexPatternProvider, PropertyChangeListener {

    private final List<PropertyChangeListener> myListeners = new ArrayList<PropertyChangeListener>();

    public PatternIndexer() {
        // ModelCache holds indexers weakly, so registering does not by itself keep this object
        // alive.
        ModelCache.getInstance().registerPatternIndexer(this);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Dispatches to a copy, so a listener may add or remove listeners while events are being
        // sent.
        final PropertyChangeListener[] listenersArr = myListeners.toArray(new PropertyChangeListener[myListeners.size()]);
        for (final PropertyChangeListener propertyChangeListener : listenersArr) {
            propertyChangeListener.propertyChange(evt);
        }
    }

    @NotNull
    public CodeLinkType[] getIndexPatterns() {
        return ModelCache.getInstance().getReferenceTypes();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        myListeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        myListeners.remove(listener);
    }

    /**
     * The body is empty: events are never queued here, since propertyChange forwards each one as
     * it arrives.
     */
    public void dispatchPendingEvent(PropertyChangeListener listener) {
    }
}
