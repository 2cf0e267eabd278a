/*
 * Keeps one VCSCache per project, keyed by the URL of the project file, and saves all of them
 * under a single JDOM element. addPlugin creates or reuses the cache for a project, supplies the
 * model, parser and project, and drops the map entry when the given lifespan ends. readExternal
 * rebuilds caches from saved elements without any project attached, so their stored file entries
 * stay unresolved until addPlugin calls setProject on them. writeExternal writes only caches that
 * hold data.
 */
package com.almworks.tracklink.vcslinks.cache;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.Lifespan;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.TrackLinkCaches;
import com.almworks.tracklink.codelinks.highlight.CodeParser;
import com.almworks.tracklink.vcslinks.cache.impl.VCSCacheImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.HashMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VCSCacheManager implements JDOMExternalizable {
  private static final String MANAGER_ELEM = "TrackLink.VCSCacheManager";
  private static final String VCSCACHE_ELEM = "VCSCache";
  private static final String PROJECT_ATTR = "projectURL";

  private final TrackLinkCaches myCaches;
  /**
   * Keys are project file URLs, with one cache per key. readExternal replaces the entry when a
   * saved element carries the same URL.
   */
  private final Map<String, VCSCache> myMap = new HashMap();

  public VCSCacheManager(TrackLinkCaches caches) {
    myCaches = caches;
  }

  public void addPlugin(Project project, IssueLinkModel model, CodeParser parser, Lifespan lifespan) {
    // Projects without a project file get no cache, so getVCSCache returns null for them.
    VirtualFile projectFile = project == null ? null : project.getProjectFile();
    if (projectFile == null)
      return;
    final String projectURL = projectFile.getUrl();
    VCSCache cache = myMap.get(projectURL);
    if (cache == null) {
      // An existing cache, such as one restored by readExternal, is reused so its saved data is
      // kept. setProject below then tries to resolve its stored file entries.
      cache = new VCSCacheImpl(myCaches.getArtifactInfoCache());
      myMap.put(projectURL, cache);
    }
    cache.setModel(model);
    cache.setParser(parser);
    cache.setProject(project);
    // Ending the lifespan only removes the map entry; the cache object itself is not cleared.
    lifespan.add(new Detach() {
      protected void doDetach() {
        myMap.remove(projectURL);
      }
    });
  }

  @Nullable
  public VCSCache getVCSCache(@NotNull Project project) {
    VirtualFile projectFile = project.getProjectFile();
    String projectURL = projectFile == null ? null : projectFile.getUrl();
    return myMap.get(projectURL);
  }

  public void readExternal(Element element) throws InvalidDataException {
    Element managerElement = element.getChild(MANAGER_ELEM);
    if (managerElement == null)
      return;
    List list = managerElement.getChildren(VCSCACHE_ELEM);
    for (Object child : list) {
      Element mapperElem = (Element) child;
      String projectURL = mapperElem.getAttributeValue(PROJECT_ATTR);
      // Elements without the project attribute are skipped, because there would be no key to store
      // them under.
      if (projectURL == null)
        continue;
      VCSCache cache = new VCSCacheImpl(myCaches.getArtifactInfoCache());
      cache.readExternal(mapperElem);
      myMap.put(projectURL, cache);
    }
  }

  public void writeExternal(Element element) throws WriteExternalException {
    Element managerElement = new Element(MANAGER_ELEM);
    Set<String> keys = myMap.keySet();
    for (String url : keys) {
      VCSCache cache = myMap.get(url);
      // Empty caches are not written, so a project with no linked revisions leaves no child
      // element. The manager element is still added even when it has no children.
      if (cache.isEmpty()) continue;
      Element mapperElem = new Element(VCSCACHE_ELEM);
      mapperElem.setAttribute(PROJECT_ATTR, url);
      cache.writeExternal(mapperElem);
      managerElement.addContent(mapperElem);
    }
    element.addContent(managerElement);
  }
}
