/*
 * Keeps tracker artifact info per URL in a map fed by the current connector's loader events, and
 * hands out list models over chosen URLs. Each registered connector gets its own URL subscription
 * set and DetachComposite; the first is current, and checkInitialization lazily hooks this object
 * as that connector's event listener before any snapshot or model is served. onEvent stores each
 * incoming info and, only when it differs from the stored one, notifies listeners and, for URLs
 * already present, every live model. Lifespans passed by callers undo listeners, models and
 * subscriptions, while readExternal and writeExternal persist OK entries as XML and replay them
 * through onEvent.
 */
package com.almworks.tracklink.codelinks.cache.impl;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.DetachComposite;
import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.Lifespan;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoEvent;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.ArtifactLoadOption;
import com.almworks.tracker.eapi.alpha.ArtifactPresentationKey;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.popup.ArtifactInfoModel;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.containers.HashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArtifactInfoCacheImpl implements ArtifactInfoCache, EventListener<ArtifactInfoEvent> {
	/**
	 * Latest info per URL, including placeholders that getArtifactInfoSnapshot creates before any
	 * event arrives.
	 */
	private final Map<String, ArtifactInfo> myMap;
	/**
	 * URLs already subscribed through each connector's loader; getListModel subscribes only those
	 * missing from the current connector's set.
	 */
	private final Map<TrackerConnector, HashSet<String>> mySubscribedURLs;
	/**
	 * Composite per connector, detached on unregister, which ends the event listener
	 * checkInitialization attached with it.
	 */
	private final Map<TrackerConnector, DetachComposite> myLifespans;
	private final List<ArtifactInfoModel> myModels;
	/**
	 * True once this object listens to the current connector's events; cleared when the current
	 * connector is unregistered.
	 */
	private	boolean myIsInitialized;

	private static final String CACHE_ELEMENT = "Cache";
	private final static String URL_ATTR = "url";
	private final static String ARTIFACT_INFO_ELEMENT = "ar";
	private final static String TIMESTAMP_ATTR = "timestamp";

	private List<EventListener<ArtifactInfoEvent>> myListeners;
	private final List<TrackerConnector> myConnectors;
	/**
	 * Connector used for loading and subscribing: the first one registered, or the first remaining
	 * after the current one is unregistered.
	 */
	private TrackerConnector myCurrentConnector;


	public ArtifactInfoCacheImpl() {
		myMap = new HashMap<String, ArtifactInfo>();
		mySubscribedURLs = new HashMap<TrackerConnector, HashSet<String>>();
		myLifespans = new HashMap<TrackerConnector, DetachComposite>();
		myModels = new ArrayList<ArtifactInfoModel>();
		myIsInitialized = false;

		myListeners = new ArrayList<EventListener<ArtifactInfoEvent>>();
		myConnectors = new ArrayList<TrackerConnector>();
		myCurrentConnector = null;
	}

	/**
	 * Only the first connector becomes current; later ones wait in the list until the current one
	 * is unregistered.
	 */
	public void registerConnector(@NotNull TrackerConnector connector) {
		synchronized(this) {
			myConnectors.add(connector);
			if(myCurrentConnector == null) {
				myCurrentConnector = connector;
			}
			mySubscribedURLs.put(connector, new HashSet<String>());
			myLifespans.put(connector, new DetachComposite());
		}
	}

	public void unregisterConnector(TrackerConnector connector) {
		synchronized(this) {
			myConnectors.remove(connector);
			mySubscribedURLs.remove(connector);
			DetachComposite lifespan = myLifespans.remove(connector);
			if(lifespan != null) {
				lifespan.detach();
			}
			if(myCurrentConnector == connector) {
				// Clearing the flag makes the next snapshot or model call attach this cache to the
				// new current connector; entries already in myMap are kept.
				myIsInitialized = false;
				if(!myConnectors.isEmpty()) {
					myCurrentConnector = myConnectors.get(0);
				} else {
					myCurrentConnector = null;
				}
			}
		}
	}

	public final void onEvent(ArtifactInfoEvent event) {
		ArtifactInfo info = event.getArtifactInfo();
		String url = info.getUrl();
		if (url == null)
			return;
		// Stored before comparing, so even an equal event replaces the stored object, while the
		// notifications below run only on a real change.
		ArtifactInfo oldInfo = myMap.put(url, info);
		if (equal(oldInfo, info))
			return;

		for (EventListener<ArtifactInfoEvent> eventListener : myListeners)
			eventListener.onEvent(event);
		
		// Models hear only about URLs that already had an entry; getArtifactInfoSnapshot's
		// placeholder ensures that for every URL a model was built from.
		if (oldInfo != null)
			for (ArtifactInfoModel listModel : myModels)
				listModel.onInfoChanged(info);
	}

	/**
	 * Two infos match when status, timestamp, key count and each of info1's presentation values
	 * agree; a key info1 has but info2 lacks gives a null v2, which differs unless info1's value
	 * is null too.
	 */
	private boolean equal(ArtifactInfo info1, ArtifactInfo info2) {
		if (info1 == info2)
			return true;
		if (info1 == null || info2 == null)
			return false;
		if (info1.getStatus() != info2.getStatus())
			return false;
		if (info1.getTimestamp() != info2.getTimestamp())
			return false;
		Collection<ArtifactPresentationKey> keys = info1.getApplicableKeys();
		if (keys.size() != info2.getApplicableKeys().size())
			return false;
		for (ArtifactPresentationKey key : keys) {
			Object v1 = info1.getPresentation(key);
			Object v2 = info2.getPresentation(key);
			if (v1 instanceof String && v2 instanceof String) {
				if (!v1.equals(v2))
					return false;
			} else {
				if (!Comparing.equal(v1, v2))
					return false;
			}
		}
		return true;
	}

	@NotNull
	public ArtifactInfo getArtifactInfoSnapshot(@NotNull String url) {
		// Callers must have registered a connector first; this also hooks the event listener on
		// first use.
		checkInitialization();
		ArtifactInfo artifactInfo = myMap.get(url);
		// A missing URL gets a placeholder with null status, the current time and an id from
		// Utils.getHackedID; storing it lets a later event be compared against it and reach
		// models.
		if (artifactInfo == null) {
			artifactInfo = new InternalArtifactInfo(url);
			myMap.put(url, artifactInfo);
		}
		return artifactInfo;
	}

	public void listenArtifactInfo(Lifespan lifespan, final EventListener<ArtifactInfoEvent> listener) {
		// The listener stays registered until the lifespan detaches.
		myListeners.add(listener);
		lifespan.add(new Detach() {
			protected void doDetach() {
				myListeners.remove(listener);
			}
		});
	}

	public final ArtifactInfoModel getListModel(Lifespan lifespan, String url) {
		return getListModel(lifespan, Collections.singleton(url));
	}

	public ArtifactInfoModel getListModel(Lifespan life, Collection<String> urls) {
		// Duplicates are dropped through a HashSet, so the model's order need not follow the
		// caller's; null entries are skipped in the loop below.
		urls = filter(urls);
		checkInitialization();
		// The connector's live set, so additions here and removals on detach change what later
		// calls see.
		final Set<String> subscribe_urls = getCurrentSubscriptions();
		ArrayList<ArtifactInfo> list = new ArrayList<ArtifactInfo>(urls.size());
		final ArrayList<String> to_subscribe = new ArrayList<String>(urls.size());
		// For urls [a, b, a] with a already subscribed, the set is {a, b}, both get snapshots and
		// only b is subscribed.
		for (String s : urls) {
			if(s != null) {
				ArtifactInfo snapshot = getArtifactInfoSnapshot(s);
				if (!subscribe_urls.contains(s))
					to_subscribe.add(s);
				list.add(snapshot);
			}	
		}
		TrackerConnector currentConnector = getCurrentConnector();
		if (!to_subscribe.isEmpty() && currentConnector != null) {
			currentConnector.getArtifactLoader().subscribeArtifacts(life, life, to_subscribe, ArtifactLoadOption.NONE);
			subscribe_urls.addAll(to_subscribe);
			// When the lifespan ends these URLs leave the set again, so a later model subscribes
			// them anew.
			life.add(new Detach() {
				protected void doDetach() {
					subscribe_urls.removeAll(to_subscribe);
				}
			});
		}
		final ArtifactInfoModel model = new ArtifactInfoModel(list);
		myModels.add(model);
		// The model receives onInfoChanged calls only while registered, that is until its lifespan
		// detaches.
		life.add(new Detach() {
			protected void doDetach() {
				myModels.remove(model);
			}
		});
		return model;
	}

	private synchronized TrackerConnector getCurrentConnector() {
		return myCurrentConnector;
	}

	@NotNull
	private Set<String> getCurrentSubscriptions() {
		synchronized(this) {
			return mySubscribedURLs.get(myCurrentConnector);
		}
	}

	private static Set<String> filter(@NotNull Collection<String> urls) {
		Set<String> set = new HashSet<String>(urls.size());
		set.addAll(urls);
		return set;
	}

	/**
	 * Attaches the listener once per current connector, and again only after unregisterConnector
	 * clears the flag.
	 */
	private void checkInitialization() {
		TrackerConnector currentConnector = getCurrentConnector();
		assert currentConnector != null : this;
		if (!myIsInitialized) {
			// The connector's lifespan: unregisterConnector removes this listener.
			currentConnector.getArtifactLoader().events().addListener(myLifespans.get(currentConnector), ArtifactInfoEvent.class, this);
			myIsInitialized = true;
		}
	}

	/**
	 * Rebuilds entries from the Cache element: each ar child gives the url attribute (empty if
	 * absent), a timestamp (0 if absent or unparsable) and one String value per child element
	 * whose name GenericKeys recognizes, and each entry passes through onEvent with status OK, so
	 * listeners and models are notified as for loaded data.
	 */
	public void readExternal(Element element) throws InvalidDataException {
		Element child = element.getChild(CACHE_ELEMENT);
		if(child != null) {
			List list = child.getChildren(ARTIFACT_INFO_ELEMENT);
			for(Object item : list) {
				Element issueElement = (Element) item;
				String url = issueElement.getAttributeValue(URL_ATTR, "");
				long timeStamp = 0;
				try {
					timeStamp = Long.parseLong(issueElement.getAttributeValue(TIMESTAMP_ATTR, "0"));
				} catch (NumberFormatException e) { /* ignored */ }
				Map<ArtifactPresentationKey, Object> map = new HashMap<ArtifactPresentationKey, Object>(4);

				List<Element> children = issueElement.getChildren();
				for(Element valueElement : children) {
					String name = valueElement.getName();
					ArtifactPresentationKey<String> key = GenericKeys.fromExternalForm(name, String.class);
					if(key != null) {
						String value = valueElement.getText();
						map.put(key, value);
					}
				}
				onEvent(new ArtifactInfoEvent(new InternalArtifactInfo(url, ArtifactInfoStatus.OK, timeStamp, map)));
			}
		}
	}

	/**
	 * Only entries with status OK are written, so placeholders from getArtifactInfoSnapshot, whose
	 * status is null, are not persisted; of each entry only String-typed keys are kept, each as a
	 * child element named after the key.
	 */
	public void writeExternal(Element element) throws WriteExternalException {
		Element child = new Element(CACHE_ELEMENT);
		Set<String> keys = myMap.keySet();
		for(final String url : keys) {
			ArtifactInfo artifactInfo = myMap.get(url);
			if(artifactInfo.getStatus() == ArtifactInfoStatus.OK) {
				Element issueElement = new Element(ARTIFACT_INFO_ELEMENT);
				issueElement.setAttribute(URL_ATTR, url);
				issueElement.setAttribute(TIMESTAMP_ATTR, String.valueOf(artifactInfo.getTimestamp()));
				Collection<ArtifactPresentationKey> applicableKeys = artifactInfo.getApplicableKeys();
				for(ArtifactPresentationKey key : applicableKeys) {
					if(key.getValueClass() == String.class) {
						String name = key.getName();
						String value = (String) artifactInfo.getPresentation(key);
						// A null value writes no element, while an empty string writes an empty
						// one, which readExternal reads back as an empty string.
						if(value != null) {
							Element valueElement = new Element(name);
							int length = value.length();
							if(length > 0) {
								// Values containing any of > & < " ' go into CDATA and others into
								// plain text, so a<b is written as CDATA and abc as text.
								boolean cdata = false;
								for(int i = 0; i < length; ++i) {
									char c = value.charAt(i);
									if(c == '>' || c == '&' || c == '<' || c == '"' || c == '\'') {
										cdata = true;
										break;
									}
								}
								valueElement.addContent(cdata ? new CDATA(value) : new Text(value));
							}
							issueElement.addContent(valueElement);
						}
					}
				}
				child.addContent(issueElement);
			}
		}
		element.addContent(child);
	}

	/**
	 * ArtifactInfo with final fields, used for placeholders and for entries read back from XML.
	 */
	private static final class InternalArtifactInfo implements ArtifactInfo {
		private final String myUrl;
		private final ArtifactInfoStatus myStatus;
		private final long myTimeStamp;
		private final Map<ArtifactPresentationKey, Object> myMap;
		
		public InternalArtifactInfo(String url, ArtifactInfoStatus status, long timestamp,
			Map<ArtifactPresentationKey, Object> map) {
			myUrl = url;
			myStatus = status;
			myTimeStamp = timestamp;
			// The map passed in is stored as is, not copied.
			myMap = map;
		}

		public InternalArtifactInfo(String url, ArtifactInfoStatus status, long timestamp,
									String id, String summary, String shortDescription, String longDescription) {
			myUrl = url;
			myStatus = status;
			myTimeStamp = timestamp;
			// The four generic keys are always put, so getApplicableKeys reports all four even
			// when their values are empty.
			myMap = new HashMap<ArtifactPresentationKey, Object>();
			myMap.put(GenericKeys.ID, id);
			myMap.put(GenericKeys.SUMMARY, summary);
			myMap.put(GenericKeys.SHORT_DESCRIPTION_HTML, shortDescription);
			myMap.put(GenericKeys.LONG_DESCRIPTION_HTML, longDescription);
		}

		public InternalArtifactInfo(String url) {
			this(url, null, System.currentTimeMillis(), Utils.getHackedID(url), "", "", "");
		}

		public String getUrl() {
			return myUrl;
		}

		public ArtifactInfoStatus getStatus() {
			return myStatus;
		}

		/**
		 * @return timestamp of this info, or 0 if none was stored
		 */
		public long getTimestamp() {
			return myTimeStamp;
		}

		@Nullable
		public <T> T getPresentation(ArtifactPresentationKey<T> key) {
			return (T) myMap.get(key);
		}

		public Collection<ArtifactPresentationKey> getApplicableKeys() {
			// The map's live key set.
			return myMap.keySet();
		}
	}
}
