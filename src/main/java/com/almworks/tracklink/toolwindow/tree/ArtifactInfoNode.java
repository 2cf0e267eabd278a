/*
 * Leaf node for one artifact URL. Its user object starts as the cache's snapshot for that URL and
 * is replaced by the root's notifyArtifactInfoNodes when newer info arrives.
 */
package com.almworks.tracklink.toolwindow.tree;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.util.PluginIcons;

import javax.swing.Icon;

public class ArtifactInfoNode extends DashboardTreeNode<ArtifactInfo> {
  private String myUrl;
  private ArtifactInfoCache myCache;
  private Icon myIcon;

  public ArtifactInfoNode(String url, ArtifactInfoCache cache) {
    // The snapshot is taken once here; later updates arrive only through setUserObject.
    super(cache.getArtifactInfoSnapshot(url));
    myUrl = url;
    myCache = cache;
  }

  public String getUrl() {
    return myUrl;
  }

  protected void detach() {
  }

  /**
   * Shows the ID presentation only when ID is an applicable key and its presentation is non-null;
   * otherwise the label is null.
   */
  public String getText() {
    ArtifactInfo artifactInfo = getUserObject();
    if (artifactInfo.getApplicableKeys().contains(GenericKeys.ID)) {
      String presentation = artifactInfo.getPresentation(GenericKeys.ID);
      if (presentation != null)
        return presentation;
    }
    return null;
  }

  public void setUserObject(Object userObject) {
    // Accepts only null or an ArtifactInfo, checked when assertions are enabled.
    assert userObject == null || userObject instanceof ArtifactInfo : userObject;
    super.setUserObject(userObject);
    myIcon = null;
  }

  public Icon getIcon() {
    return PluginIcons.BUG;
  }
}
