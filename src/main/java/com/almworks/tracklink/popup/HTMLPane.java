/*
 * Scroll pane that renders every info in the model as one HTML document with a shared style block.
 * It re-renders on each model change and then asks the owning dialog to re-check its size.
 */
package com.almworks.tracklink.popup;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.util.HTMLViewer;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;

import java.awt.Font;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;

final class HTMLPane extends JScrollPane {
  /**
   * The label font of the current look and feel; the style block is built once at class load from
   * its family and size.
   */
  private static final Font FONT = UIManager.getFont("Label.font");

  /**
   * Derived sizes: with a 12pt font, headers get (int)(12*1.2)=14pt and comment margins
   * (int)(12*1.1)=13px.
   */
  private static final String STYLE_BLOCK =
    "<head><style>\n" +
    "body {margin:2px; background-color:#E4E8ED;}\n" +
    "body, td, pre { font-family: " + FONT.getFamily() + "; font-size: " + FONT.getSize() + "pt; }\n" +
    ".url { text-align: right; text-decoration: underline; margin-bottom: 8px; }\n" +
    ".header { font-weight: bold; font-size: " + (int) (FONT.getSize() * 1.2f) + "pt; }\n" +
    ".fields { margin: 8px 0px 0px 0px; }\n" +
    ".value { margin: 0px 0px 0px 16px; }\n" +
    ".ctitle, .cuser, .cwhen { font-weight: bold; margin: " + (int) (FONT.getSize() * 1.1f) + "px 0px 0px 0px;}\n" +
    ".cwhen { text-align: right; }\n" +
    "</style></head>";

  private final HTMLViewer myHTMLViewer = new HTMLViewer();
  private LiveDialog myLiveDialog;

  public HTMLPane(LiveDialog liveDialog, final ArtifactInfoModel model) {
    myLiveDialog = liveDialog;
    setViewportView(myHTMLViewer);
    setBorder(null);
    model.addListDataListener(new ChangeListAdapter(){
      public void contentsChanged(ListDataEvent e) {
        setText(model.getValuesSnapshot());
      }
    });
    setText(model.getValuesSnapshot());
  }

  
  /**
   * OK items contribute their long HTML description, and any other status gives a localized status
   * line. A rule separates entries but none follows the last, and an empty array yields an empty
   * body.
   */
  private void setText(ArtifactInfo[] infos) {
    StringBuffer buffer = new StringBuffer("<html>").append(STYLE_BLOCK).append("\n<body>\n");

    for (int i = 0; i < infos.length; i++) {
      ArtifactInfo artifactInfo = infos[i];
      ArtifactInfoStatus currentStatus = artifactInfo.getStatus();
      if (currentStatus == ArtifactInfoStatus.OK) {
        buffer.append(artifactInfo.getPresentation(GenericKeys.LONG_DESCRIPTION_HTML));
      } else {
        buffer.append(StringBundle.get("html.status", Utils.getStatusPresentation(currentStatus))).append("<br>\n");
      }
      if (i < infos.length - 1) buffer.append("<hr>\n");
    }
    // The view position is captured before replacing the text. It is restored later through
    // invokeLater, only when scrolled right or down.
    final Point viewPosition = getViewport().getViewPosition();
    myHTMLViewer.setText(buffer.toString());
    // A view at the top-left corner has no scroll position to restore.
    if (viewPosition.x > 0 || viewPosition.y > 0) {
      SwingUtilities.invokeLater(new Runnable(){
        public void run() {
          getViewport().setViewPosition(viewPosition);
        }
      });
    }
    // Runs after every render, so the popup re-clamps its size to the new content.
    myLiveDialog.checkSizeAndLocation();
  }

  /**
   * The pane itself takes focus, which lets the dialog's key listener on it see Escape and Enter.
   */
  public JComponent getPreferredFocusedComponent() {
    return this;
  }
}
