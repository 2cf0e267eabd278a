/*
 * Shows a modal dialog that asks which link kinds to search (code links, VCS links), whether to
 * refresh, and whether to open results in a new tab, and returns the choice as FindUsagesSettings.
 * A static default seeds the checkboxes. That default is replaced by the dialog's result whenever
 * the dialog closes with OK, so each dialog starts from the last accepted choice. The dialog also
 * reads the project's VCS cache to preselect the refresh box and to show when the cache was last
 * refreshed.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.ItemAdapter;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class FindUsagesActionUtil {
  /**
   * Starts with code and VCS search on, results opened in a new tab, and no refresh.
   */
  private static FindUsagesSettings ourSettings = new FindUsagesSettings(true, true, true, false);

  public static FindUsagesSettings getDefaultFindUsagesSettings() {
    return ourSettings;
  }

  public static void setDefaultFindUsagesSettings(FindUsagesSettings settings) {
    ourSettings = settings;
  }

  /**
   * Blocks until the dialog closes. Returns null when it is cancelled or closed in any way other
   * than OK.
   */
  static FindUsagesSettings getFindUsageSettings(Project project, String ... urls) {
    UsageTypeDialogWrapper dialog = new UsageTypeDialogWrapper(project, urls);
    dialog.show();
    if (DialogWrapper.OK_EXIT_CODE == dialog.getExitCode()) {
      return dialog.getResult();
    } else {
      return null;
    }
  }

  private static class UsageTypeDialogWrapper extends DialogWrapper {
    private final JCheckBox myCodeCheckbox = new JCheckBox(StringBundle.get("find.dialog.codelinks"), ourSettings.needSearchInCode());
    private final JCheckBox myVcsCheckbox = new JCheckBox(StringBundle.get("find.dialog.vcslinks"), ourSettings.needSearchInVCS());
    /**
     * The constructor replaces this initial false with whether the VCS cache reports that an
     * update is needed. The stored refresh default is not read anywhere in this dialog.
     */
    private final JCheckBox myRefreshCheckbox = new JCheckBox(StringBundle.get("find.dialog.refresh"), false);
    private final JCheckBox myOpenInNewTabCheckbox = new JCheckBox(StringBundle.get("find.dialog.openInNewTab"), ourSettings.openInNewTab());
    private final String[] myURLs;

    private ItemListener myItemListener = new ItemAdapter() {
      protected void fireSelected(boolean b) {
        checkOKAction();
      }
    };
    private JPanel myPanel;
    private final JLabel myLastRefresh = new JLabel();

    public UsageTypeDialogWrapper(Project project, String[] urls) {
      super(project, true);
      myURLs = urls;
      // Each mnemonic string must be non-empty, since its first character is taken.
      myCodeCheckbox.setMnemonic(StringBundle.get("find.dialog.codelinks.mnemonic").charAt(0));
      myVcsCheckbox.setMnemonic(StringBundle.get("find.dialog.vcslinks.mnemonic").charAt(0));
      myRefreshCheckbox.setMnemonic(StringBundle.get("find.dialog.refresh.mnemonic").charAt(0));
      myOpenInNewTabCheckbox.setMnemonic(StringBundle.get("find.dialog.openInNewTab.mnemonic").charAt(0));
      myCodeCheckbox.addItemListener(myItemListener);
      myVcsCheckbox.addItemListener(myItemListener);
      setTitle(StringBundle.get("find.dialog.title"));

      VCSCache vcsCache = Utils.getVCSCache(project);
      myRefreshCheckbox.setSelected(vcsCache.isUpdateNeeded());
      long lastUpdateTime = vcsCache.getLastUpdateTime();
      String labelText;
      if (lastUpdateTime <= 0) {
        labelText = StringBundle.get("find.dialog.last.refresh.never");
      } else {
        // Both times are divided by the milliseconds in a day, so they are compared as whole day
        // counts since the epoch in UTC. For example, an update at 90,000,000 ms falls on day 1,
        // and a current time of 172,800,000 ms falls on day 2, which selects the other-day text.
        long updateDay = lastUpdateTime / (1000 * 60 * 60 * 24);
        long today = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        if (updateDay == today) {
          labelText = StringBundle.get("find.dialog.last.refresh.today", new Date(lastUpdateTime));
        } else {
          labelText = StringBundle.get("find.dialog.last.refresh.otherday", new Date(lastUpdateTime));
        }
      }
      myLastRefresh.setText(labelText);
      // init builds the content through createCenterPanel, which reads myURLs and the checkboxes,
      // so it must run only after they are set. checkOKAction then sets the starting enabled
      // states.
      init();
      pack();
      checkOKAction();
    }

    /**
     * OK is allowed only when at least one link kind is selected. The refresh option and its label
     * apply only to VCS search, so they are disabled while that box is clear.
     */
    private void checkOKAction() {
      setOKActionEnabled(myCodeCheckbox.isSelected() || myVcsCheckbox.isSelected());
      myRefreshCheckbox.setEnabled(myVcsCheckbox.isSelected());
      myLastRefresh.setEnabled(myVcsCheckbox.isSelected());
    }

    protected void dispose() {
      myCodeCheckbox.removeItemListener(myItemListener);
      myVcsCheckbox.removeItemListener(myItemListener);
      // Saving here makes the accepted choice, including the refresh box, the default for the next
      // dialog.
      if (getExitCode() == OK_EXIT_CODE) {
        setDefaultFindUsagesSettings(getResult());
      }
      super.dispose();
    }

    public JComponent getPreferredFocusedComponent() {
      // This is null until createCenterPanel has run.
      return myPanel;
    }

    protected Action getOKAction() {
      Action action = super.getOKAction();
      action.putValue(Action.NAME, StringBundle.get("find.dialog.okbutton"));
      action.putValue(Action.SMALL_ICON, IconLoader.getIcon("/actions/find.png"));
      return action;
    }

    public boolean isOKActionEnabled() {
      return myCodeCheckbox.isSelected() || myVcsCheckbox.isSelected();
    }

    protected JComponent createCenterPanel() {
      Box find = Box.createVerticalBox();
      Box options = Box.createVerticalBox();
      enbox(find, myCodeCheckbox, 0F, 0);
      enbox(find, myVcsCheckbox, 0F, 0);
      enbox(options, myRefreshCheckbox, 0F, 0);
      enbox(options, myLastRefresh, 0F, 10);
      JPanel findPanel = GuiUtils.makeTitledPanel(find, StringBundle.get("find.dialog.find.bordertitle"));
      JPanel optionsPanel = GuiUtils.makeTitledPanel(options, StringBundle.get("find.dialog.options.bordertitle"));
      JPanel center = new JPanel(GuiUtils.createGridLayout(1, 2));
      center.add(findPanel);
      center.add(optionsPanel);
      myPanel = new JPanel(GuiUtils.createBorderLayout());
      // The message names the URL only when there is exactly one; zero or several URLs get the
      // generic text.
      JLabel label = new JLabel(myURLs.length == 1
        ? StringBundle.get("find.dialog.message", myURLs[0])
        : StringBundle.get("find.dialog.multimessage"));
      JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      bottom.add(myOpenInNewTabCheckbox);
      myPanel.add(label, BorderLayout.NORTH);
      myPanel.add(center, BorderLayout.CENTER);
      myPanel.add(bottom, BorderLayout.SOUTH);
      return myPanel;
    }

    /**
     * Wraps any existing border inside a margin of 2 pixels at top and bottom plus the given left
     * indent. This is how the last-refresh label, at 10 pixels, sits indented under the refresh
     * box.
     */
    private void enbox(Box box, JComponent component, float alignmentX, int left) {
      Border b = component.getBorder();
      Border border = new EmptyBorder(2, left, 2, 0);
      border = b == null ? border : new CompoundBorder(border, b);
      component.setBorder(border);
      component.setAlignmentX(alignmentX);
      box.add(component);
    }

    public FindUsagesSettings getResult() {
      return new FindUsagesSettings(myCodeCheckbox.isSelected(), myVcsCheckbox.isSelected(), myOpenInNewTabCheckbox.isSelected(), myRefreshCheckbox.isSelected());
    }
  }
}
