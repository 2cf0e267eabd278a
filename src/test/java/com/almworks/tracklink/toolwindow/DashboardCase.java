package com.almworks.tracklink.toolwindow;

import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.almworks.tracklink.toolwindow.tree.DashboardTreeNode;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.ui.dualView.DualView;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.idea.HostTestCase;

/**
 * A project whose dashboard is set, in its workspace file, to show the tree of a tracker workspace holding a tracker.properties the
 * test writes; the plug-in's wizards already seen.
 */
public abstract class DashboardCase extends HostTestCase {
  protected File myWorkspace;

  protected void open(String trackerProperties) throws Exception {
    myWorkspace = myTemp.newFolder("workspace");
    write(new File(myWorkspace, "tracker.properties"), "tracker.name=Work\ntracker.application=DESKZILLA\n" + trackerProperties);
    write(new File(myConfig, "TrackLinkPlugin.xml"),
      "<component name=\"TrackLinkPlugin\" lastversion=\"" + StringBundle.get("plugin.version") + "\"/>");
    write(new File(myFolder, myFolder.getName() + ".iws"), "<project version=\"4\"><component name=\"TrackLink.DashboardWindow\" ViewIsTable=\"true\" "
      + "discoverWorkspace=\"false\" integrate=\"1\" workspace=\"" + myWorkspace + "\"/></project>");
    open();
  }

  protected static void write(File file, String text) throws IOException {
    Files.write(file.toPath(), text.getBytes(Charset.forName("UTF-8")));
  }

  protected Dashboard dashboard() {
    return myProject.getComponent(Dashboard.class);
  }

  protected DualView view() {
    return find((Container)dashboard().getComponent(), DualView.class);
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

  protected static <T> T find(Container container, Class<T> type) {
    for (Component c : container.getComponents()) {
      if (type.isInstance(c))
        return type.cast(c);
      if (c instanceof Container) {
        T found = find((Container)c, type);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
