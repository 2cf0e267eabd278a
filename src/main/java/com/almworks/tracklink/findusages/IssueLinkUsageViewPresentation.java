package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.StringBundle;
import com.intellij.usages.UsageViewPresentation;

/**
 * The texts of the usage view that lists the references to issues.
 */
public class IssueLinkUsageViewPresentation extends UsageViewPresentation {
  public IssueLinkUsageViewPresentation(boolean openInNewTab) {
    setOpenInNewTab(openInNewTab);
    setTabText(StringBundle.get("usages.tab.text"));
    setTargetsNodeText(StringBundle.get("usages.targets.node"));
    setUsagesString(StringBundle.get("usages.usages.string"));
    setCodeUsagesString(StringBundle.get("usages.code.usages"));
  }
}
