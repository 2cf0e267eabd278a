/*
 * Toolbar strip above the HTML: an action toolbar on the left when one is available, a status text
 * in the center, and a title with the earliest timestamp on the right. A two-tone underline is
 * drawn beneath it. updateLabels recomputes the title and status from a model snapshot and is
 * called on model changes and connection-status events.
 */
package com.almworks.tracklink.popup;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.GuiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 *
 * @see com.almworks.tracklink.popup.ArtifactInfoModel
 */
class ToolbarPanel extends JPanel {
  private final JLabel myTitleLabel = new JLabel();
  private final JLabel myStatusLabel = new JLabel("",  SwingConstants.CENTER);

  public ToolbarPanel() {
    initBorder();
    initComponents();
  }

  private void initComponents() {
    setLayout(GuiUtils.createBorderLayout());
    setOpaque(false);

    // A null toolbar leaves the west slot empty.
    final ActionToolbar actionToolbar = Utils.createActionToolbar("Tracklink.Popup.Toolbar");
    
    if (actionToolbar != null)
      add(actionToolbar.getComponent(), "West");

    add(myStatusLabel, "Center");
    add(myTitleLabel, "East");
  }

  private void initBorder() {
    setBorder(new UnderlineBorder());
  }

  /**
   * The title uses the smallest timestamp among items; for timestamps 5000 and 3000 it formats
   * 3000. Only an earliest timestamp of exactly 0 clears the title.
   */
  void updateLabels(ArtifactInfoModel model) {
    boolean isWaitingForConnection = false;
    boolean isWaitingForDownload = false;
    long firstTimestamp = Long.MAX_VALUE;
    ArtifactInfo[] infos = model.getValuesSnapshot();

    for (ArtifactInfo artifactInfo : infos) {
      ArtifactInfoStatus status = artifactInfo.getStatus();
      if (status == ArtifactInfoStatus.WAIT_CONNECTION_SETUP) isWaitingForConnection = true;
      if (status == ArtifactInfoStatus.WAIT_DOWNLOADING) isWaitingForDownload = true;
      long timestamp = artifactInfo.getTimestamp();
      if (timestamp < firstTimestamp) firstTimestamp = timestamp;
    }

    if (firstTimestamp != 0) {
      myTitleLabel.setText(new MessageFormat(StringBundle.get("popup.title")).format((new Object[]{new Date(firstTimestamp)})));
    } else {
      myTitleLabel.setText(null);
    }
    
    // Waiting for connection setup takes precedence over waiting for a download when both occur.
    if (isWaitingForConnection) {
      setStatus(Utils.getStatusPresentation(ArtifactInfoStatus.WAIT_CONNECTION_SETUP));
    } else if (isWaitingForDownload) {
      setStatus(Utils.getStatusPresentation(ArtifactInfoStatus.WAIT_DOWNLOADING));
    } else {
      setStatus("");
    }
  }

  private void setStatus(String status) {
    // A non-empty status gets "..." appended, and an empty or null one clears the label.
    myStatusLabel.setText(StringUtil.isEmpty(status) ? "" : status + "...");
  }

  /**
   * Two-pixel bottom border: a darker line over a brighter one, both derived from the component's
   * background, with gray used when the background is null.
   */
  private static class UnderlineBorder implements Border {
    public Insets getBorderInsets(Component c) {
      return new Insets(0, 0, 2, 0);
    }

    public boolean isBorderOpaque() {
      return true;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      Color base = c.getBackground();
      if (base == null)
        base = Color.GRAY;
      g.setColor(base.darker());
      // The two lines fill the two-pixel bottom inset exactly.
      g.drawLine(0, height - 2, width, height - 2);
      g.setColor(base.brighter());
      g.drawLine(0, height - 1, width, height - 1);
    }
  }
}
