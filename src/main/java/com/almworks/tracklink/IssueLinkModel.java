/*
 * Edits a list of code link types and four workspace settings, each kept twice: a current copy
 * that setters and the table change, and an applied copy. apply copies current into applied and
 * then runs the applying jobs; reset copies applied back into current and runs the reset jobs;
 * isModified compares the two copies. The table model shows the current list object itself, so
 * add, replace and remove change the list first and then fire the matching row event. Saving
 * always writes the applied copies, and loading ends in apply, so freshly loaded values count as
 * unmodified.
 */
package com.almworks.tracklink;

import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.codelinks.CodeLinkTypeColumns;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.ui.ListTableModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

public class IssueLinkModel implements JDOMExternalizable {
  private static final String REF_TYPE_ELEMENT = "linkType";
  private static final String SEARCH_PATTERN_ATTR = "pattern";
  private static final String REPLACE_PATTERN_ATTR = "url";
  private static final String STARTER_STATUS_ATTR = "autoStart";
  private static final String AUTODETECT_STATUS_ATTR = "discoverWorkspace";
  private static final String DESKZILLA_WORKSPACE_ATTR = "workspace";
  private static final String ATTR_INTEGRATE_WITH = "integrate";


  /**
   * Integration codes; validateIntegrateWith turns any other number into INTEGRATE_WITH_NONE.
   */
  public static final int INTEGRATE_WITH_NONE = 0;
  public static final int INTEGRATE_WITH_DESKZILLA = 1;
  public static final int INTEGRATE_WITH_JIRA_CLIENT = 2;


  /**
   * Applied link types: what getReferenceTypes exposes and writeExternal saves.
   */
  private final List<CodeLinkType> myInitialTypeList = new ArrayList<CodeLinkType>(1);
  private final List<CodeLinkType> myCurrentTypeList = new ArrayList<CodeLinkType>(1);
  private final ListTableModel<CodeLinkType> myListTableModel;
  /**
   * Both job lists are run in the order they were added, at the end of every apply and every
   * reset.
   */
  private final List<Runnable> myApplyingJobs = new ArrayList<Runnable>(1);
  private final List<Runnable> myResetJobs = new ArrayList<Runnable>(1);

  private boolean myInitialStartAutomatically = false;
  private boolean myStartAutomatically = false;
  private boolean myInitialAutodetectStatus = true;
  private boolean myAutodetectStatus = true;
  private String myInitialDeskzillaWorkspace = "";
  private String myDeskzillaWorkspace = "";

  private int myIntegrateWith = INTEGRATE_WITH_NONE;
  private int myInitialIntegrateWith = INTEGRATE_WITH_NONE;


  public IssueLinkModel() {
    myListTableModel = new ListTableModel<CodeLinkType>(CodeLinkTypeColumns.getColumnInfos());
    // The table holds a reference to myCurrentTypeList, not a copy, so every change to that list
    // needs a table event after it.
    myListTableModel.setItems(myCurrentTypeList);
  }

  public ListTableModel<CodeLinkType> getListTableModel() {
    return myListTableModel;
  }

  public void add(CodeLinkType type) {
    myCurrentTypeList.add(type);
    // The new item is always last, so the event covers a single row; after the add, a size of 3
    // gives row 2.
    myListTableModel.fireTableRowsInserted(myCurrentTypeList.size() - 1, myCurrentTypeList.size() - 1);
  }

  public @Nullable CodeLinkType get(int row) {
    // A row at or past the end gives null rather than an exception.
    return myCurrentTypeList.size() > row ? myCurrentTypeList.get(row) : null;
  }

  @Nullable
  public CodeLinkType getOld(int row) {
    // Reads the same row index from the applied list, showing what that row held before the
    // pending edits.
    return myInitialTypeList.size() > row ? myInitialTypeList.get(row) : null;
  }

  public synchronized void replace(CodeLinkType oldType, CodeLinkType newType) {
    // indexOf finds only the first element equal to oldType; when there is none, nothing changes
    // and no event is fired.
    final int i = myCurrentTypeList.indexOf(oldType);
    if (i != -1) {
      myCurrentTypeList.remove(i);
      // Removing and inserting at the same index keeps the row's position, so a single update
      // event is enough.
      myCurrentTypeList.add(i, newType);
      myListTableModel.fireTableRowsUpdated(i, i);
    }
  }

  public void remove(int row) {
    // An out-of-range row makes List.remove throw before any event is fired.
    myCurrentTypeList.remove(row);
    myListTableModel.fireTableRowsDeleted(row, row);
  }

  public int size() {
    return myCurrentTypeList.size();
  }

  public void readExternal(Element element)
    throws InvalidDataException
  {
    final List children = element.getChildren(REF_TYPE_ELEMENT);
    // Link types are appended to whatever is already in the current list; the list is not cleared
    // first.
    for (final Object childObject : children) {
      Element child = (Element)childObject;
      String searchPattern = child.getAttributeValue(SEARCH_PATTERN_ATTR, "");
      String replacePattern = child.getAttributeValue(REPLACE_PATTERN_ATTR, "");
      CodeLinkType codeLinkType = new CodeLinkType(searchPattern, replacePattern);
      myCurrentTypeList.add(codeLinkType);
    }
    // restoreWorkspaceLevelSettings ends in apply, so the link types just read become applied as
    // well.
    restoreWorkspaceLevelSettings(element);
  }

  public void restoreWorkspaceLevelSettings(Element element) {
    myStartAutomatically = Utils.getBooleanAttribute(element, STARTER_STATUS_ATTR, false);
    myAutodetectStatus = Utils.getBooleanAttribute(element, AUTODETECT_STATUS_ATTR, true);
    myDeskzillaWorkspace = element.getAttributeValue(DESKZILLA_WORKSPACE_ATTR, "");
    // An unknown stored code is loaded as INTEGRATE_WITH_NONE.
    myIntegrateWith = validateIntegrateWith(Utils.getIntValue(element, ATTR_INTEGRATE_WITH, INTEGRATE_WITH_NONE));
    // Makes the loaded values the applied ones, so isModified is false straight after loading, and
    // runs the applying jobs.
    apply();
  }

  private int validateIntegrateWith(int integrateWith) {
    if (integrateWith != INTEGRATE_WITH_DESKZILLA &&
      integrateWith != INTEGRATE_WITH_JIRA_CLIENT &&
      integrateWith != INTEGRATE_WITH_NONE)
    {
      integrateWith = INTEGRATE_WITH_NONE;
    }
    return integrateWith;
  }

  public void writeExternal(Element element) throws WriteExternalException
  {
    // Only applied link types are written; pending table edits are not.
    for (final CodeLinkType codeLinkType : myInitialTypeList) {
      Element child = new Element(REF_TYPE_ELEMENT);
      child.setAttribute(SEARCH_PATTERN_ATTR, codeLinkType.getPatternString());
      child.setAttribute(REPLACE_PATTERN_ATTR, codeLinkType.getReplacePattern());
      element.addContent(child);
    }
  }

  public void storeWorkspaceLevelSettings(Element element) {
    // Only the applied values are written; unapplied edits are left out.
    element.setAttribute(STARTER_STATUS_ATTR, String.valueOf(myInitialStartAutomatically));
    element.setAttribute(AUTODETECT_STATUS_ATTR, String.valueOf(myInitialAutodetectStatus));
    element.setAttribute(DESKZILLA_WORKSPACE_ATTR, myInitialDeskzillaWorkspace);
    element.setAttribute(ATTR_INTEGRATE_WITH, String.valueOf(myInitialIntegrateWith));
  }

  public synchronized boolean isModified() {
    // List.equals is order-sensitive, so reordering the same types counts as a change.
    return !myInitialTypeList.equals(myCurrentTypeList) ||
      myInitialStartAutomatically != isAutoStartingAllowed() ||
      myInitialAutodetectStatus != myAutodetectStatus ||
      !Comparing.strEqual(myInitialDeskzillaWorkspace, myDeskzillaWorkspace) ||
      myInitialIntegrateWith != myIntegrateWith
      ;
  }

  public synchronized boolean apply() {
    // The return value reflects link-type changes only; a change to a setting alone still returns
    // false.
    boolean result = !myInitialTypeList.equals(myCurrentTypeList);
    myInitialTypeList.clear();
    // The applied list gets the same CodeLinkType references as the current list, not copies.
    myInitialTypeList.addAll(myCurrentTypeList);
    myInitialStartAutomatically = myStartAutomatically;
    myInitialAutodetectStatus = myAutodetectStatus;
    myInitialDeskzillaWorkspace = myDeskzillaWorkspace;
    myInitialIntegrateWith = myIntegrateWith;
    // The jobs run on every apply, even when nothing changed.
    for (Runnable runnable : myApplyingJobs)
      runnable.run();
    return result;
  }

  public void addApplyingJob(Runnable job) {
    myApplyingJobs.add(job);
  }

  public void removeApplyingJob(Runnable job) {
    myApplyingJobs.remove(job);
  }

  public void addResetJob(Runnable job) {
    myResetJobs.add(job);
  }

  public void removeResetJob(Runnable job) {
    myResetJobs.remove(job);
  }

  public synchronized void reset() {
    myCurrentTypeList.clear();
    myCurrentTypeList.addAll(myInitialTypeList);
    // A whole-table event: its first and last rows differ, so listeners that only handle
    // single-row events ignore it.
    myListTableModel.fireTableDataChanged();
    myStartAutomatically = myInitialStartAutomatically;
    myAutodetectStatus = myInitialAutodetectStatus;
    myDeskzillaWorkspace = myInitialDeskzillaWorkspace;
    myIntegrateWith = myInitialIntegrateWith;
    for (Runnable runnable : myResetJobs)
      runnable.run();
  }

  public List<CodeLinkType> getReferenceTypes() {
    // A read-only view over the live applied list, so it shows the result of later applies.
    return Collections.unmodifiableList(myInitialTypeList);
  }

  public void setAutoStartingAllowed(boolean status) {
    myStartAutomatically = status;
  }

  public boolean isAutoStartingAllowed() {
    return myStartAutomatically;
  }

  public String getDeskzillaWorkspace() {
    return myDeskzillaWorkspace;
  }

  public void setDeskzillaWorkspace(String deskzillaWorkspace) {
    // Null becomes the empty string, and other values are trimmed.
    String dirName = deskzillaWorkspace == null ? "" : deskzillaWorkspace.trim();
    try {
      new File(dirName);
    } catch (Exception e) {
      dirName = "";
    }
    myDeskzillaWorkspace = dirName;
  }

  public boolean getAutodetectStatus() {
    return myAutodetectStatus;
  }

  public void setAutodetectStatus(boolean autodetectStatus) {
    myAutodetectStatus = autodetectStatus;
  }

  public String getDeskzillaWorkspaceSelector() {
    // Null means the workspace should be autodetected; otherwise the configured path is returned.
    return getAutodetectStatus() ? null : getDeskzillaWorkspace();
  }

  public int getIntegrateWith() {
    return myIntegrateWith;
  }

  public void setIntegrateWith(int integrateWith) {
    myIntegrateWith = validateIntegrateWith(integrateWith);
  }

  public void getSettingsFrom(IssueLinkModel anotherModel) {
    // Copies the other model's current settings but its applied link types.
    myStartAutomatically = anotherModel.myStartAutomatically;
    myAutodetectStatus = anotherModel.myAutodetectStatus;
    myDeskzillaWorkspace = anotherModel.myDeskzillaWorkspace;
    myIntegrateWith = anotherModel.myIntegrateWith;
    final List<CodeLinkType> linkTypes = anotherModel.getReferenceTypes();
    myCurrentTypeList.clear();
    for (CodeLinkType codeLinkType : linkTypes) {
      // Each type is rebuilt from its pattern strings, so the two models do not share CodeLinkType
      // objects.
      myCurrentTypeList.add(new CodeLinkType(codeLinkType.getPatternString(), codeLinkType.getReplacePattern()));
    }
    // No table event is fired for the replaced list; apply makes the copied values the applied
    // ones and runs the applying jobs.
    apply();
  }

  public TrackerApplication getApplication() {
    TrackerApplication application;
    int integrateWith = getIntegrateWith();
    if (integrateWith == INTEGRATE_WITH_DESKZILLA) {
      application = TrackerApplication.DESKZILLA;
    } else if (integrateWith == INTEGRATE_WITH_JIRA_CLIENT) {
      application = TrackerApplication.JIRA_CLIENT;
    } else {
      // INTEGRATE_WITH_NONE maps to null.
      application = null;
    }
    return application;
  }
}
