package com.almworks.tracklink.toolwindow;

import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.almworks.tracklink.toolwindow.tree.DashboardTreeNode;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.ui.dualView.DualView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.idea.editor.EditorJobCase;

/**
 * A project without link types whose dashboard is set, in its workspace file, to show the tree of a tracker workspace
 * holding a tracker.properties the test writes; the plug-in's wizards already seen.
 */
public abstract class DashboardCase extends EditorJobCase {
  protected void open(String trackerProperties) throws Exception {
    myWorkspace = myTemp.newFolder("workspace");
    write(new File(myWorkspace, "tracker.properties"), "tracker.name=Work\ntracker.application=DESKZILLA\n" + trackerProperties);
    write(new File(myConfig, "TrackLinkPlugin.xml"),
      "<component name=\"TrackLinkPlugin\" lastversion=\"" + StringBundle.get("plugin.version") + "\"/>");
    write(new File(myFolder, myFolder.getName() + ".iws"), "<project version=\"4\"><component name=\"TrackLink.DashboardWindow\" ViewIsTable=\"true\" "
      + "discoverWorkspace=\"false\" integrate=\"1\" workspace=\"" + myWorkspace + "\"/></project>");
    open();
  }

  protected Dashboard dashboard() {
    return myProject.getComponent(Dashboard.class);
  }

  protected DualView view() {
    return find(DualView.class, dashboard().getComponent());
  }

  /** The dashboard's collections as the tree shows them, each with the URLs of its issues. */
  protected String collections() {
    DashboardTreeNode<?> root = (DashboardTreeNode<?>)view().getTree().getModel().getRoot();
    List<String> result = new ArrayList<String>();
    for (int i = 0; i < root.getChildCount(); i++) {
      DashboardTreeNode<?> collection = (DashboardTreeNode<?>)root.getChildAt(i);
      List<String> urls = new ArrayList<String>();
      for (int j = 0; j < collection.getChildCount(); j++)
        urls.add(((ArtifactInfoNode)collection.getChildAt(j)).getUrl());
      result.add(collection.getText() + urls);
    }
    return result.toString();
  }
}
