/*
 * Immutable record of the choices made in the find-usages dialog: whether to search code links,
 * whether to search VCS links, whether to open results in a new tab, and the refresh flag.
 */
package com.almworks.tracklink.findusages;

public class FindUsagesSettings {
  private final boolean mySearchInCode;
  private final boolean mySearchInVCS;
  private final boolean myOpenInNewTab;
  private final boolean myRefresh;

  public FindUsagesSettings(boolean searchInCode, boolean searchInVCS, boolean openInNewTab, boolean refresh) {
    mySearchInCode = searchInCode;
    mySearchInVCS = searchInVCS;
    myOpenInNewTab = openInNewTab;
    myRefresh = refresh;
  }

  public boolean needSearchInCode() {
    return mySearchInCode;
  }

  public boolean needSearchInVCS() {
    return mySearchInVCS;
  }

  public boolean openInNewTab() {
    return myOpenInNewTab;
  }

  public boolean getRefresh() {
    return myRefresh;
  }
}
