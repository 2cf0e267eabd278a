/*
 * Provides the editable checkbox column, whose state lives in a shared LinkCheckMap rather than in
 * the table model. Each cell gets its own renderer, which reads the tick for its artifact straight
 * from the map. Each cell also gets its own editor, which writes the checkbox state back to the
 * map when editing stops; that fires the map's listeners. Sorting places unticked rows before
 * ticked ones.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.intellij.util.ui.ColumnInfo;

import java.awt.Component;
import java.util.Comparator;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class CheckBoxColumnInfo extends ColumnInfo<ArtifactInfo, Boolean> {

  private LinkCheckMap myMap;

  public CheckBoxColumnInfo(String name, LinkCheckMap map) {
    super(name);
    myMap = map;
  }

  /**
   * Artifacts never stored in the map read as unticked.
   */
  public Boolean valueOf(ArtifactInfo info) {
    return myMap.isSelected(info);
  }

  public Class getColumnClass() {
    return Boolean.class;
  }

  public Comparator<ArtifactInfo> getComparator() {
      return new Comparator<ArtifactInfo>() {
          public int compare(ArtifactInfo o1, ArtifactInfo o2) {
            // Boolean.compareTo orders false before true, so unticked rows come first in ascending
            // order.
            return valueOf(o1).compareTo(valueOf(o2));
          }
      };
  }

  public boolean isCellEditable(ArtifactInfo o) {
    return true;
  }


  /**
   * The renderer is created for one artifact and ignores the value the table passes in, so what it
   * draws always follows the map.
   */
  public TableCellRenderer getRenderer(ArtifactInfo info) {
    return new BooleanRenderer(info);
  }

  public TableCellEditor getEditor(ArtifactInfo item) {
    return new BooleanEditor(item);
  }

  private class BooleanRenderer extends JCheckBox implements TableCellRenderer, UIResource {

      private final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

      private ArtifactInfo myInfo;

      public BooleanRenderer(ArtifactInfo info) {
        myInfo = info;
        setHorizontalAlignment(JCheckBox.CENTER);
        setBorderPainted(true);
      }

      public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected, boolean hasFocus, int row, int column) {
        if (isSelected) {
          setForeground(table.getSelectionForeground());
          super.setBackground(table.getSelectionBackground());
        }
        else {
          setForeground(table.getForeground());
          setBackground(table.getBackground());
        }
        // The tick comes from the map for this renderer's own artifact, not from the value
        // argument.
        setSelected(myMap.isSelected(myInfo));

        if (hasFocus) {
          setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
        }
        else {
          setBorder(noFocusBorder);
        }

        return this;
      }
    }

    private class BooleanEditor extends DefaultCellEditor {
      private ArtifactInfo myItem;

      public BooleanEditor(ArtifactInfo item) {
        super(new JCheckBox());
        myItem = item;
        JCheckBox checkBox = (JCheckBox)getComponent();
        checkBox.setHorizontalAlignment(JCheckBox.CENTER);
      }

      /**
       * Writes the checkbox state to the map after the base stop, which triggers a preview update.
       * It always returns true, so an edit is never refused.
       */
      public boolean stopCellEditing() {
        super.stopCellEditing();
        myMap.setSelected(myItem, ((JCheckBox)getComponent()).isSelected());
        return true;
      }

    }


}
