/*
 * Contract for a URL-keyed cache of tracker artifact info that also persists itself through
 * JDOMExternalizable. Connectors are registered to feed it, snapshots are never null, and
 * listeners and list models stay attached until the Lifespan given with them ends.
 */
package com.almworks.tracklink.codelinks.cache;

import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.Lifespan;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoEvent;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.popup.ArtifactInfoModel;
import com.intellij.openapi.util.JDOMExternalizable;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface ArtifactInfoCache extends JDOMExternalizable {

	void registerConnector(final TrackerConnector connector);

	void unregisterConnector(final TrackerConnector connector);

	@NotNull
	ArtifactInfo getArtifactInfoSnapshot(@NotNull String url);

	void listenArtifactInfo(Lifespan lifespan, final EventListener<ArtifactInfoEvent> listener);

	ArtifactInfoModel getListModel(Lifespan lifespan, String url);

	ArtifactInfoModel getListModel(final Lifespan life, Collection<String> urls);
}
