/*
 * Shows a centred "linked" icon for artifacts whose URL was in the filtered list given at
 * construction, and nothing for the rest. URLs are copied into a set once. removeUrls drops
 * entries when their associations are cleared, so those icons vanish on the next repaint. Sorting
 * puts marked rows first.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracklink.util.PluginIcons;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.ColumnInfo;

import java.awt.Component;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class IconColumnInfo extends ColumnInfo<ArtifactInfo, Icon> {
  private final Icon myIcon = PluginIcons.LINKED;
  private final java.util.Set<String> myFilteredURLs = new HashSet<String>();

  public IconColumnInfo(String name, List<ArtifactInfo> filteredInfos) {
    super(name);
    for (ArtifactInfo artifactInfo : filteredInfos) {
      myFilteredURLs.add(artifactInfo.getUrl());
    }
  }

  public Icon valueOf(ArtifactInfo info) {
    return myFilteredURLs.contains(info.getUrl()) ? myIcon : null;
  }

  public Comparator<ArtifactInfo> getComparator() {
    return new Comparator<ArtifactInfo>() {
      public int compare(ArtifactInfo o1, ArtifactInfo o2) {
        boolean b1 = myFilteredURLs.contains(o1.getUrl());
        boolean b2 = myFilteredURLs.contains(o2.getUrl());
        // A marked artifact against an unmarked one gives -1 and the reverse gives 1, so marked
        // rows lead in ascending order; equal status gives 0.
        return b1 ? (b2 ? 0 : -1) : (b2 ? 1 : 0);
      }
    };
  }

  public Class getColumnClass() {
    return Icon.class;
  }

  public TableCellRenderer getRenderer(ArtifactInfo info) {
    return new DefaultTableCellRenderer() {
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
        // The base call applies selection colours and the focus border. The text is then cleared,
        // and the value, an icon or null, is shown instead.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setHorizontalAlignment(CENTER);
        setText(null);
        setIcon((Icon)value);
        return this;
      }

    };
  }

  public void removeUrls(Set<String> urls) {
    myFilteredURLs.removeAll(urls);
  }
}
