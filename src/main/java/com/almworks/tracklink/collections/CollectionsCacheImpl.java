/*
 * Keeps an in-memory map from collection data to the info URLs stored for it, and saves and loads
 * that map as XML. Each lookup by id scans all keys and compares collection ids, so entries are
 * found by id rather than by the key object. readExternal rebuilds entries from a Collections
 * element that has one Collection child per entry, and writeExternal writes the same layout.
 */
package com.almworks.tracklink.collections;

import com.almworks.tracker.eapi.alpha.CollectionData;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.containers.HashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

public class CollectionsCacheImpl implements CollectionsCache {
	private static final String COLLECTIONS_ELEM = "Collections";
	private static final String COLLECTION_ELEM = "Collection";
	private static final String ID_ATTR = "id";
	private static final String NAME_ATTR = "name";
	private static final String ARTIFACT_INFO_ELEM = "ArtifactInfo";
	private static final String URL_ATTR = "url";

	/**
	 * Several keys may share one collection id: store and forgetCollection act on every key with
	 * that id, and restore acts on the first one the iteration meets.
	 */
	Map<CollectionData, HashSet<String>> myURLsMap = new HashMap<CollectionData, HashSet<String>>();

	public void store(CollectionData collectionData, Collection<String> infoURLs) {
		Set<CollectionData> keys = myURLsMap.keySet();
		for (CollectionData data : keys) {
			// The URLs are merged into the set of every existing entry with the same id, and then
			// the given data is mapped to its own fresh copy of the URLs.
			if (Comparing.strEqual(data.getCollectionId(), collectionData.getCollectionId())) {
				myURLsMap.get(data).addAll(infoURLs);
			}
		}
		myURLsMap.put(collectionData, new HashSet<String>(infoURLs));
	}

	@Nullable
	public Pair<CollectionData, ? extends Set<String>> restore(String collectionID) {
		Set<CollectionData> keys = myURLsMap.keySet();
		for (CollectionData data : keys) {
			// When several keys share the id, HashMap iteration order decides which one is
			// returned; null means no key has this id.
			if (Comparing.strEqual(data.getCollectionId(), collectionID))
				return Pair.create(data, myURLsMap.get(data));
		}
		return null;
	}

	public void forgetCollection(String collectionID) {
		Set<CollectionData> set = myURLsMap.keySet();
		// The keys are copied to an array first, because removing from the map while iterating its
		// key set would throw ConcurrentModificationException.
		CollectionData[] datas = set.toArray(new CollectionData[set.size()]);
		for (CollectionData data : datas) {
			if (Comparing.strEqual(data.getCollectionId(), collectionID)) {
				myURLsMap.remove(data);
			}
		}
	}

	public void readExternal(final Element element) throws InvalidDataException {
		Element collectionsElement = element.getChild(COLLECTIONS_ELEM);
		if (collectionsElement == null)
			return;
		List children = collectionsElement.getChildren(COLLECTION_ELEM);
		for (Object child : children) {
			Element collectionElement = (Element)child;
			String id = collectionElement.getAttributeValue(ID_ATTR);
			String name = collectionElement.getAttributeValue(NAME_ATTR);
			// Collection elements that lack an id or a name are skipped, and ArtifactInfo elements
			// without a url are dropped.
			if (id == null || name == null)
				continue;
			CollectionData collectionData = new CollectionData(id, true, Collections.singletonMap(CollectionData.COLLECTION_NAME, name));
			HashSet<String> set = new HashSet<String>();
			List infos = collectionElement.getChildren(ARTIFACT_INFO_ELEM);
			for (Object info : infos) {
				Element infoElement = (Element)info;
				String url = infoElement.getAttributeValue(URL_ATTR);
				if (url != null)
					set.add(url);
			}
			myURLsMap.put(collectionData, set);
		}
	}


	public void writeExternal(final Element element) throws WriteExternalException {
		Set<CollectionData> keys = myURLsMap.keySet();
		// A single Collections element is always added, even for an empty map, so readExternal
		// finds it and reads no children.
		Element collectionsElement = new Element(COLLECTIONS_ELEM);
		for (CollectionData collectionData : keys) {
			Element collectionElement = new Element(COLLECTION_ELEM);
			collectionElement.setAttribute(ID_ATTR, collectionData.getCollectionId());
			collectionElement.setAttribute(NAME_ATTR, (String)collectionData.getProperty(CollectionData.COLLECTION_NAME));
			Set<String> urls = myURLsMap.get(collectionData);
			for (String url : urls) {
				Element infoElement = new Element(ARTIFACT_INFO_ELEM);
				infoElement.setAttribute(URL_ATTR, url);
				collectionElement.addContent(infoElement);
			}
			collectionsElement.addContent(collectionElement);
		}
		element.addContent(collectionsElement);
	}
}
