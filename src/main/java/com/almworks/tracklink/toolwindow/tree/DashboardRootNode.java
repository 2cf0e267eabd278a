/*
 * Root of the dashboard tree, with one collection node child per collection ID. init subscribes,
 * for the root's lifespan, to three sources: collection update events, requests to add a
 * collection, and artifact info changes. These are routed to onCollectionChanged,
 * onCollectionAttached and notifyArtifactInfoNodes. readExternal and writeExternal keep only
 * collection IDs in XML; each collection's data and URLs go through CollectionsCache, and setData
 * rebuilds a collection from it. Model notifications use the model given to setModel, or
 * SAFE_MODEL before one is set.
 */
package com.almworks.tracklink.toolwindow.tree;

import com.almworks.dup.util.DetachComposite;
import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.Lifespan;
import com.almworks.tracker.eapi.alpha.AddCollectionAcceptor;
import com.almworks.tracker.eapi.alpha.ArtifactCollectionConfigurationManager;
import com.almworks.tracker.eapi.alpha.ArtifactCollectionMonitor;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoEvent;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracker.eapi.alpha.CollectionUpdateEvent;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.cache.impl.ArtifactInfoCacheImpl;
import com.almworks.tracklink.collections.CollectionsCache;
import com.almworks.tracklink.toolwindow.DashboardNodeController;
import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class DashboardRootNode extends DashboardTreeNode<Void> {
  private static final String COLLECTION_ELEM = "collection";
  private static final String ID_ATTR = "id";

  private final DetachComposite myLifespan = new DetachComposite();
  private final DashboardNodeController myController;
  /**
   * Null until setModel is called; getModel falls back to SAFE_MODEL meanwhile.
   */
  private DefaultTreeModel myModel;

  private final EventListener<CollectionUpdateEvent> myEventListener = new EventListener<CollectionUpdateEvent>() {
    public void onEvent(CollectionUpdateEvent event) {
      onCollectionChanged(event);
    }
  };

  private final AddCollectionAcceptor myCollectionAcceptor = new AddCollectionAcceptor() {
    // Adds the collection, or finds its existing node, and then brings the project's window to the
    // front.
    public void acceptAddCollection(CollectionData collectionData) {
      onCollectionAttached(collectionData);
      Utils.toFront(myController.getProject());
    }
  };

  public DashboardRootNode(DashboardNodeController controller) {
    super(null);
    myController = controller;
  }

  /**
   * Needs both the connector and the artifact cache from the controller. If either is missing, it
   * returns without subscribing, asserting when assertions are on. Every subscription is tied to
   * myLifespan, so detach ends all of them.
   */
  public void init() {
    TrackerConnector connector = myController.getConnector();
    if (connector == null) {
      assert false : this;
      return;
    }
    ArtifactInfoCacheImpl cache = myController.getArtifactInfoCache();
    if (cache == null) {
      assert false : this;
      return;
    }

    ArtifactCollectionMonitor monitor = connector.getArtifactCollectionMonitor();
    monitor.events().addListener(myLifespan, CollectionUpdateEvent.class, myEventListener);

    ArtifactCollectionConfigurationManager collectionManager =
        connector.getArtifactCollectionConfigurationManager();
    collectionManager.registerAddCollectionAcceptor(myLifespan, myCollectionAcceptor);

    cache.listenArtifactInfo(myLifespan, new EventListener<ArtifactInfoEvent>() {
      public void onEvent(ArtifactInfoEvent event) {
        notifyArtifactInfoNodes(event.getArtifactInfo());
      }
    });
  }

  /**
   * The same URL can appear in several collections, so the whole tree is walked and every matching
   * node gets the new info. Each parent reports its own changed indexes to the model.
   */
  private void notifyArtifactInfoNodes(final ArtifactInfo info) {
    final String url = info.getUrl();
    changeSubtree(new Function<DashboardTreeNode, Boolean>() {
      public Boolean fun(DashboardTreeNode node) {
        if (node instanceof ArtifactInfoNode && url.equals(((ArtifactInfoNode) node).getUrl())) {
          node.setUserObject(info);
          return true;
        }
        return false;
      }
    });
  }

  protected void detach() {
    myLifespan.detach();
  }

  /**
   * Runs the root's detach first and then every descendant's detach, ending all their lifespans.
   */
  public void detachBranch() {
    doDetach();
  }

  public String getText() {
    return StringBundle.get("plugin.toolwindow.id");
  }

  public Icon getIcon() {
    return PluginIcons.LOGO_SMALL;
  }

  /**
   * Only one node exists per collection ID: an existing node is returned unchanged. A new node is
   * appended, reported at index getChildCount() - 1 and expanded. The monitor then watches the
   * collection for the child's lifespan. Without a connector, the node is still added but not
   * watched.
   */
  private ArtifactCollectionNode onCollectionAttached(CollectionData data) {
    int index = indexOf(data.getCollectionId());
    if (index >= 0)
      return (ArtifactCollectionNode) getChildAt(index);
    ArtifactCollectionNode child = new ArtifactCollectionNode(data, myController);
    add(child);
    getModel().nodesWereInserted(this, new int[] {getChildCount() - 1});
    myController.expandNode(child);
    Lifespan lifespan = child.getLifespan();
    TrackerConnector connector = myController.getConnector();
    if (connector != null) {
      connector.getArtifactCollectionMonitor().watchCollection(lifespan, lifespan, data.getCollectionId());
    }
    return child;
  }

  /**
   * A valid update for a known collection reconciles its URLs. An invalid update, or one for an
   * unknown ID, makes CollectionsCache forget the ID. If a node exists for it, the node is then
   * emptied and removed from the root.
   */
  public void onCollectionChanged(CollectionUpdateEvent event) {
    ArtifactInfoCache cache = myController.getArtifactInfoCache();
    if (cache == null) {
      assert false : this;
      return;
    }
    final CollectionData collectionData = event.getCollectionData();
    final String id = collectionData.getCollectionId();
    int index = indexOf(id);
    ArtifactCollectionNode node = index < 0 ? null : (ArtifactCollectionNode) getChildrenAsArray()[index];
    if (node != null && collectionData.isValid()) {
      node.onURLsUpdate(event.getArtifactUrls(), cache);
    } else {
      CollectionsCache collectionsCache = myController.getCollectionsCache();
      if (collectionsCache == null) {
        assert false : this;
        return;
      }
      collectionsCache.forgetCollection(id);
      if (node != null) {
        myController.onBeforeNodeRemoving(node);
        // Emptying through onURLsUpdate before removal runs the usual removal path, so URLs no
        // longer shown elsewhere are deactivated in the file mapper.
        node.onURLsUpdate(Collections.<String>emptyList(), cache);
        node.removeFromParent();
        getModel().nodesWereRemoved(this, new int[] {index}, new Object[] {node});
      }
    }
  }

  /**
   * Linear scan over collection children; returns -1 when no child has that ID.
   */
  public int indexOf(String collectionId) {
    FilteringTreeNode[] children = getChildrenAsArray();
    for (int i = 0, length = children.length; i < length; i++) {
      TreeNode node = children[i];
      if (node instanceof ArtifactCollectionNode &&
          Comparing.strEqual(((ArtifactCollectionNode) node).getUserObject().getCollectionId(), collectionId))
        return i;
    }
    return -1;
  }

  /**
   * Each collection element with a non-empty id is restored from CollectionsCache and attached
   * through setData, which ignores a null result.
   */
  public void readExternal(Element element) throws InvalidDataException {
    CollectionsCache collectionsCache = myController.getCollectionsCache();
    if (collectionsCache == null) {
      assert false : this;
      return;
    }

    for (Object o : element.getChildren(COLLECTION_ELEM)) {
      Element e = (Element) o;
      String id = e.getAttributeValue(ID_ATTR);
      if (StringUtil.isEmpty(id)) {
        continue;
      }
      setData(collectionsCache.restore(id));
    }
  }

  /**
   * Attaches the collection, or reuses its existing node, and then reconciles the children to the
   * saved URL set.
   */
  public void setData(Pair<CollectionData, ? extends Set<String>> data) {
    if (data == null) {
      return;
    }

    ArtifactInfoCacheImpl cache = myController.getArtifactInfoCache();
    if (cache == null) {
      assert false : this;
      return;
    }

    CollectionData collectionData = data.getFirst();
    Collection<String> urls = data.getSecond();

    ArtifactCollectionNode collectionNode = onCollectionAttached(collectionData);
    collectionNode.onURLsUpdate(urls, cache);
  }

  /**
   * Only the IDs go into the XML. Each collection's data and its current URLs, in tree order, are
   * stored in CollectionsCache. Every child is cast to a collection node.
   */
  public void writeExternal(Element element) throws WriteExternalException {
    CollectionsCache collectionsCache = myController.getCollectionsCache();
    if (collectionsCache == null) {
      assert false : this;
      return;
    }

    FilteringTreeNode[] nodes = getChildrenAsArray();
    for (FilteringTreeNode node : nodes) {
      ArtifactCollectionNode collectionNode = (ArtifactCollectionNode) node;
      CollectionData collectionData = collectionNode.getUserObject();
      Element e = new Element(COLLECTION_ELEM);
      e.setAttribute(ID_ATTR, collectionData.getCollectionId());

      FilteringTreeNode[] list = collectionNode.getChildrenAsArray();
      List<String> urls = new ArrayList<String>(list.length);
      for (FilteringTreeNode listNode : list) {
        ArtifactInfoNode infoNode = (ArtifactInfoNode) listNode;
        urls.add(infoNode.getUserObject().getUrl());
      }
      collectionsCache.store(collectionData, urls);

      element.addContent(e);
    }
  }

  /**
   * Returns the collections containing an artifact with this URL, or an empty list when none do.
   */
  public Collection<ArtifactCollectionNode> findChildren(String url) {
    Collection<ArtifactCollectionNode> result = new ArrayList<ArtifactCollectionNode>(1);
    FilteringTreeNode[] treeNodes = getChildrenAsArray();
    for (FilteringTreeNode node : treeNodes) {
      ArtifactCollectionNode collectionNode = (ArtifactCollectionNode) node;
      if (collectionNode.findChild(url) != null)
        result.add(collectionNode);
    }
    return result;
  }

  public void setModel(DefaultTreeModel model) {
    myModel = model;
  }

  @NotNull
  protected DefaultTreeModel getModel() {
    DefaultTreeModel model = myModel;
    if (model == null)
      return SAFE_MODEL;
    else
      return model;
  }
}
