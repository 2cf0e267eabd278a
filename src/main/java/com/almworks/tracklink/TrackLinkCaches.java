/*
 * Application component that owns four caches and saves them all to one external file named after
 * the component. Loading and saving pass the same element to each cache in the same fixed order,
 * so each cache adds its own content to that one element. The caches are created together with the
 * component, and the lifecycle hooks do nothing.
 */
package com.almworks.tracklink;

import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.cache.impl.ArtifactInfoCacheImpl;
import com.almworks.tracklink.collections.CollectionsCache;
import com.almworks.tracklink.collections.CollectionsCacheImpl;
import com.almworks.tracklink.filemonitoring.FileMapperManager;
import com.almworks.tracklink.vcslinks.cache.VCSCacheManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.NamedJDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;

public class TrackLinkCaches implements ApplicationComponent, NamedJDOMExternalizable {
    private final ArtifactInfoCache myArtifactInfoCache = new ArtifactInfoCacheImpl();
    private final CollectionsCache myCollectionsCache = new CollectionsCacheImpl();
    private final FileMapperManager myFileMapperManager = new FileMapperManager();
    /**
     * Receives this component while fields are still being set; Java runs field initializers in
     * order, so the three caches above already exist.
     */
    private final VCSCacheManager myVCSCacheManager = new VCSCacheManager(this);

    @NonNls
    public String getExternalFileName() {
        // The external file name is the component name.
        return getComponentName();
    }

    @NonNls
    public String getComponentName() {
        return "TrackLinkCaches";
    }

    public void initComponent() {
    }

    public void disposeComponent() {
    }

    public void readExternal(Element element) throws InvalidDataException {
        // The same element goes to every cache, in the order writeExternal uses.
        myArtifactInfoCache.readExternal(element);  
        myCollectionsCache.readExternal(element);
        myFileMapperManager.readExternal(element);
        myVCSCacheManager.readExternal(element);
    }

    public void writeExternal(Element element) throws WriteExternalException {
        myArtifactInfoCache.writeExternal(element);
        myCollectionsCache.writeExternal(element);
        myFileMapperManager.writeExternal(element);
        myVCSCacheManager.writeExternal(element);
    }

    public ArtifactInfoCache getArtifactInfoCache() {
        return myArtifactInfoCache;
    }

    public CollectionsCache getCollectionsCache() {
        return myCollectionsCache;
    }

    public FileMapperManager getFileMapperManager() {
        return myFileMapperManager;
    }

    public VCSCacheManager getVCSCacheManager() {
        return myVCSCacheManager;
    }

}
