/*
 * Contract for a cache that keeps collection data with its set of info URLs, looked up by
 * collection id and saved as JDOM XML.
 */
package com.almworks.tracklink.collections;

import com.almworks.tracker.eapi.alpha.CollectionData;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.Pair;

import java.util.Collection;
import java.util.Set;

public interface CollectionsCache extends JDOMExternalizable {
    void store(CollectionData collection, Collection<String> infoURLs);
    Pair<CollectionData, ? extends Set<String>> restore(String collectionID);
    void forgetCollection(String collectionID);
}
