/*
 * Registers each project's IssueLinkModel and attaches a table listener plus the shared apply and
 * reset jobs to it, all undone when the given lifespan detaches. Indexers register themselves and
 * are held weakly. getReferenceTypes merges the applied link types of every registered model into
 * one array that indexers report as their patterns.
 */
package com.almworks.tracklink;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.Lifespan;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.HashMap;
import com.intellij.util.containers.HashSet;
import com.intellij.util.containers.WeakList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Singleton mapping each project to its model. Single-row edits become pending events, which are
 * delivered to all indexers and then dropped when a model applies, and dropped when a model
 * resets. One pending list is shared by all models.
 */
public class ModelCache {
    /**
     * Created when the class loads, so getInstance always returns the same object.
     */
    private static ModelCache ourInstance = new ModelCache();
    /**
     * A second model for the same project replaces the first, and a detach removes whatever model
     * is stored under that project key.
     */
    private HashMap<Project, IssueLinkModel> myModels = new HashMap<Project, IssueLinkModel>(1);
    private final List<PropertyChangeEvent> myEvents = new ArrayList<PropertyChangeEvent>(1);
    /**
     * Weak references let an indexer be garbage-collected without unregistering.
     */
    private final WeakList<PatternIndexer> myIndexers = new WeakList<PatternIndexer>();
    private final Runnable myApplyingJob = new Runnable() {
        public void run() {
            // Trimming first keeps edits that cancel out, such as an update to an equal type, from
            // reaching indexers.
            trimEvents();
            if (!myEvents.isEmpty()) {
                final PatternIndexer[] indexers = myIndexers.toArray(new PatternIndexer[0]);
                for (PropertyChangeListener indexer : indexers) {
                    // Each indexer receives every pending event in the order the edits were made.
                    for (PropertyChangeEvent event : myEvents)
                        indexer.propertyChange(event);
                }
                // Delivered once: a later apply sends only the edits made after this one.
                myEvents.clear();
            }
        }
    };

    private Runnable myResetJob = new Runnable() {
        public void run() {
            myEvents.clear();
        }
    };

    public static synchronized ModelCache getInstance() {
        return ourInstance;
    }

    private ModelCache() {
    }

    public void addModel(final @NotNull Project project, final @NotNull IssueLinkModel model, @NotNull Lifespan lifespan) {
        myModels.put(project, model);
        final TableModelListener modelListener = new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Only single-row events become pending events; the whole-table event fired by
                // reset spans many rows and is skipped.
                if (e.getFirstRow() == e.getLastRow())
                    switch (e.getType()) {
                        case TableModelEvent.DELETE:
                            // A deleted row is recorded as its applied type changing to null.
                            myEvents.add(createEvent(model.getOld(e.getFirstRow()), null));
                            break;
                        case TableModelEvent.UPDATE:
                            // An updated row pairs the applied type at that index with the current
                            // one.
                            myEvents.add(createEvent(model.getOld(e.getFirstRow()), model.get(e.getFirstRow())));
                            break;
                        case TableModelEvent.INSERT:
                            // An inserted row is recorded as null changing to the new current
                            // type.
                            myEvents.add(createEvent(null, model.get(e.getFirstRow())));
                            break;
                    }
            }
        };
        model.getListTableModel().addTableModelListener(modelListener);
        model.addApplyingJob(myApplyingJob);
        model.addResetJob(myResetJob);
        // The detach undoes all four registrations made above.
        lifespan.add(new Detach() {
            protected void doDetach() {
                myModels.remove(project);
                model.getListTableModel().removeTableModelListener(modelListener);
                model.removeApplyingJob(myApplyingJob);
                model.removeResetJob(myResetJob);
            }
        });
    }

    private void trimEvents() {
        final PropertyChangeEvent[] propertyChangeEvents = myEvents.toArray(new PropertyChangeEvent[myEvents.size()]);
        // Loops over a snapshot, so removing events from the live list does not disturb the loop;
        // a second removal of the same event does nothing.
        for (PropertyChangeEvent event : propertyChangeEvents) {
            if (event.getOldValue() == null && event.getNewValue() == null)
                myEvents.remove(event);
            // Drops events whose old and new values Utils.equals treats as equal.
            if (Utils.equals(event.getOldValue(), event.getNewValue()))
                myEvents.remove(event);
        }
    }

    private PropertyChangeEvent createEvent(CodeLinkType oldCodeLinkType, CodeLinkType newCodeLinkType) {
        // Every event has this cache as its source and "indexPatterns" as its property name.
        return new PropertyChangeEvent(this, "indexPatterns", oldCodeLinkType, newCodeLinkType);
    }

    public void registerPatternIndexer(PatternIndexer patternIndexer) {
        myIndexers.add(patternIndexer);
    }

    public PatternIndexer getPatternIndexer() {
        // Returns the first indexer still held, or null when none is registered.
        if (myIndexers.size() > 0)
            return myIndexers.get(0);
        return null;
    }

    public CodeLinkType[] getReferenceTypes() {
        // The HashSet merges types that compare equal across projects, so a type shared by two
        // projects appears once.
        final Set<CodeLinkType> result = new HashSet<CodeLinkType>();
        final Collection<IssueLinkModel> models = myModels.values();
        for (IssueLinkModel model : models) {
            result.addAll(model.getReferenceTypes());
        }
        return result.toArray(new CodeLinkType[result.size()]);
    }

    public @Nullable IssueLinkModel getModel(@NotNull Project project) {
        return myModels.get(project);
    }
}
