/*
 * Represents one tracker collection as a tree node whose children are artifact nodes, one per URL,
 * kept in ID order at insertion time. onURLsUpdate reconciles the children with a new URL set.
 * buildNodeMap indexes the current children by URL. insertNodes consumes every URL still listed
 * and adds nodes for new ones. removeNodes then drops whatever is left in the map. Each structural
 * change is reported to the tree model. Removed URLs that no node anywhere under the root still
 * shows are deactivated in the file mapper.
 */
package com.almworks.tracklink.toolwindow.tree;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.DetachComposite;
import com.almworks.dup.util.Lifespan;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.filemonitoring.FileMapper;
import com.almworks.tracklink.toolwindow.DashboardNodeController;
import com.intellij.openapi.util.Comparing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class ArtifactCollectionNode extends DashboardTreeNode<CollectionData> {
  /**
   * Orders artifact nodes by their ID presentation; findIndexFor uses it to binary-search the
   * insertion point.
   */
  private static final Comparator<FilteringTreeNode> ID_COMPARATOR = new IdComparator();

  /**
   * Handed out through getLifespan; the root scopes the collection watch to it, so detaching this
   * node both stops the watch and, through the Detach added in init, empties the children.
   */
  private final DetachComposite myLifespan = new DetachComposite();
  private final DashboardNodeController myController;

  public ArtifactCollectionNode(CollectionData data, DashboardNodeController controller) {
    super(data);
    myController = controller;
    init();
  }

  protected void init() {
    myLifespan.reset();
    // remove all children after we've been detached
    myLifespan.add(new Detach() {
      protected void doDetach() {
        removeAllChildren();
      }
    });
  }

  public Lifespan getLifespan() {
    return myLifespan;
  }

  protected void detach() {
    myLifespan.detach();
  }

  /**
   * The order of steps matters: insertNodes removes every URL it finds from the map, leaving only
   * stale children for removeNodes. Example: children a, b and urls {b, c} give map {a, b};
   * inserting consumes b and adds c, leaving {a}, which is removed.
   */
  public void onURLsUpdate(Collection<String> urls, ArtifactInfoCache cache) {
    Map<String, ArtifactInfoNode> map = buildNodeMap();
    boolean changed = insertNodes(urls, map, cache);
    changed |= removeNodes(map);
    // Refreshes this node's own label, whose text includes the child count.
    if (changed) {
      getModel().nodeChanged(this);
    }
  }

  private boolean removeNodes(Map<String, ArtifactInfoNode> map) {
    // An empty map means every existing child is still listed.
    if (map.size() <= 0)
      return false;
    // In tree order, which differs from ID order once an issue's ID changes after its insertion.
    List<ArtifactInfoNode> removed = new ArrayList<ArtifactInfoNode>();
    Set<String> urls = new HashSet<String>();

    List<Integer> indexes = new ArrayList<Integer>();
    FilteringTreeNode[] children = getChildrenAsArray();
    for (int i = 0; i < children.length; i++) {
      ArtifactInfoNode child = (ArtifactInfoNode) children[i];
      // Identity check: if two children share a URL, the map holds only the later one, so only
      // that node matches.
      if (map.get(child.getUrl()) == child) {
        // Called before removeFromParent, which also runs the child's detach.
        myController.onBeforeNodeRemoving(child);
        urls.add(child.getUrl());
        child.removeFromParent();
        // The model takes the positions the nodes had before the removal.
        indexes.add(i);
        removed.add(child);
      }
    }
    int[] array = new int[indexes.size()];
    for (int i = 0; i < array.length; i++)
      array[i] = indexes.get(i);
    getModel().nodesWereRemoved(this, array, removed.toArray());
    // urls holds the removed URLs; the removed nodes are already out of the tree, so they no
    // longer count as references.
    deactivateUnreferenced(urls);
    return true;
  }

  /**
   * Each URL found in the map is removed from it, so afterwards the map holds only children to
   * drop. Existing nodes are left untouched; new ones get the cache's snapshot and a
   * binary-searched position. Returns true only if at least one node was added.
   */
  private boolean insertNodes(Collection<String> urls, Map<String, ArtifactInfoNode> map, ArtifactInfoCache cache) {
    InsertIndexes indexes = new InsertIndexes();
    boolean changed = false;
    for (String url : urls) {
      ArtifactInfoNode existing = map.remove(url);
      // do not care about existing
      if (existing == null) {
        ArtifactInfoNode node = new ArtifactInfoNode(url, cache);
        int index = findIndexFor(node);
        insert(node, index);
        // Indexes are collected and reported to the model in one call after the loop.
        indexes.add(index);
        changed = true;
      }
    }
    int[] array = indexes.getArray();
    if (array.length > 0) {
      getModel().nodesWereInserted(this, array);
    }
    return changed;
  }

  /**
   * Arrays.binarySearch returns -(insertion point) - 1 when no equal ID exists, so -3 is turned
   * back into 2. When an equal ID is found, its index is returned and the new node goes in front
   * of it. An empty child list returns 0 without searching.
   */
  private int findIndexFor(ArtifactInfoNode newNode) {
    FilteringTreeNode[] children = getChildrenAsArray();
    int count = children.length;
    if (count == 0)
      return 0;
    int index = Arrays.binarySearch(children, newNode, ID_COMPARATOR);
    if (index < 0) {
      index = -index - 1;
    }
    assert index >= 0 && index <= count;
    return index;
  }

  /**
   * Collection nodes are kept out of the flat view, unlike the DashboardTreeNode default.
   */
  public boolean shouldBeInTheFlatView() {
    return false;
  }

  // return map: url -> node
  private Map<String, ArtifactInfoNode> buildNodeMap() {
    Map<String, ArtifactInfoNode> map = new HashMap<String, ArtifactInfoNode>();
    FilteringTreeNode[] nodes = getChildrenAsArray();
    // Children are expected to be artifact nodes; any other node trips the assertion when
    // assertions are on and is otherwise left out of the map.
    for (FilteringTreeNode node : nodes) {
      if (node instanceof ArtifactInfoNode) {
        ArtifactInfoNode infoNode = (ArtifactInfoNode) node;
        map.put(infoNode.getUrl(), infoNode);
      } else {
        assert false : node;
      }
    }
    return map;
  }

  /**
   * First strips from urls every URL still shown anywhere under the root, then deactivates only
   * the rest. Example: a URL removed here but still listed in another collection stays active.
   */
  private void deactivateUnreferenced(Set<String> urls) {
    removeReferenced(getRoot(), urls);
    FileMapper fileMapper = myController.getFileMapper();
    if (fileMapper != null) {
      fileMapper.deactivateURLs(urls);
    } else {
      assert false : this;
    }
  }

  /**
   * Depth-first walk that deletes each visited artifact's URL from the caller's set, stopping as
   * soon as the set is empty.
   */
  private static void removeReferenced(DashboardTreeNode node, Set<String> urls) {
    if (urls.size() == 0)
      return;
    if (node instanceof ArtifactInfoNode)
      urls.remove(((ArtifactInfoNode) node).getUrl());
    FilteringTreeNode[] children = node.getChildrenAsArray();
    for (FilteringTreeNode child : children) {
      removeReferenced((DashboardTreeNode) child, urls);
      if (urls.size() == 0)
        break;
    }
  }

  public String getText() {
    // The collection name followed by the child count, e.g. "Bugs (3)".
    return (String) getUserObject().getProperty(CollectionData.COLLECTION_NAME) + " (" + getChildCount() + ")";
  }

  public Icon getIcon() {
    return (Icon) getUserObject().getProperty(CollectionData.COLLECTION_ICON);
  }

  @Nullable
  ArtifactInfoNode findChild(String url) {
    FilteringTreeNode[] nodes = getChildrenAsArray();
    for (FilteringTreeNode node : nodes) {
      ArtifactInfoNode infoNode = (ArtifactInfoNode) node;
      ArtifactInfo info = infoNode.getUserObject();
      if (Comparing.strEqual(info.getUrl(), url))
        return infoNode;
    }
    return null;
  }

  /**
   * Nodes without an ID presentation sort before nodes with one, and two such nodes compare equal.
   * Example: id1 null, id2 present gives a = 0, b = 1, so the result is -1. Otherwise the ID key's
   * own comparator decides.
   */
  private static class IdComparator implements Comparator<FilteringTreeNode> {
    private final Comparator<String> myComparator = GenericKeys.ID.getComparator();

    public int compare(FilteringTreeNode o1, FilteringTreeNode o2) {
      String id1 = ((ArtifactInfoNode) o1).getUserObject().getPresentation(GenericKeys.ID);
      String id2 = ((ArtifactInfoNode) o2).getUserObject().getPresentation(GenericKeys.ID);
      int a = id1 != null ? 1 : 0;
      int b = id2 != null ? 1 : 0;
      // nodes without an id go first
      if (a * b == 0)
        return a - b;
      return myComparator.compare(id1, id2);
    }
  }
}
