/*
 * Builds and saves, for one project, a map from issue URLs to the file revisions touched by
 * commits whose messages mention those issues. doUpdate pulls change sets from VCSUtil since the
 * last check, extracts issue URLs from each commit description with CommentParser, keeps those
 * matching the model's reference types and files every changed file under each such URL. getFiles
 * and getAllCachedURLs run doUpdate when isUpdateNeeded says so. Saved entries are read as raw
 * strings into myUnmappedData and become VirtualFileRevision objects only when setProject lets
 * mapWithCurrentProject resolve them. writeExternal saves both resolved and unresolved entries.
 */
package com.almworks.tracklink.vcslinks.cache.impl;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.highlight.CodeParser;
import com.almworks.tracklink.findusages.FindUtils;
import com.almworks.tracklink.vcslinks.ChangeSet;
import com.almworks.tracklink.vcslinks.VCSUtil;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.almworks.tracklink.vcslinks.comments.CommentParser;
import com.almworks.util.Log;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vcs.versionBrowser.RepositoryVersion;
import com.intellij.openapi.vcs.versions.AbstractRevisions;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VCSCacheImpl implements VCSCache {
  /**
   * Minutes between automatic updates; getNextCheckDate turns 15 into 900000 ms.
   */
  private static final int DEFAULT_REFRESH_PERIOD = 15;

  private static final String LAST_CHECK_DATE = "dateAfter";
  private static final String URL_ELEMENT = "URL";
  private static final String VIRTUAL_FILE_ELEM = "VirtualFile";
  private static final String URL_ATTR = "url";
  private static final String DATE_ATTR = "date";
  private static final String DIFFERENCE_TYPE_ATTR = "difference";

  private Project myProject = null;
  /**
   * Time of the last successful update in ms. The value 0 means no update yet, which makes the
   * next query update at once. The field is final, so it is changed in place with setTime.
   */
  private final Date myLastCheckDate = new Date(0);
  /**
   * Maps each issue URL to its revisions. The TreeMap keeps the keys sorted, and each TreeSet
   * orders its revisions by VirtualFileRevision.compareTo, which also decides which revisions
   * count as duplicates.
   */
  private final Map<String, TreeSet<VirtualFileRevision>> myMap = new TreeMap();
  private IssueLinkModel myModel;
  private CodeParser myParser;
  /**
   * Saved file entries not yet turned into a VirtualFileRevision. Each one stays here until
   * mapWithCurrentProject resolves it, and in the meantime it is written back on every save.
   */
  private final Set<VirtualFileRevisionFields> myUnmappedData = new TreeSet();
  private final ArtifactInfoCache myCache;
  /**
   * Set by updateNextTime and cleared only by a successful doUpdate, so it forces one update
   * regardless of the timer.
   */
  private boolean myUpdateNextTimeFlag = false;
  /**
   * Milliseconds in one day, used to round the update's lower date bound down to a day boundary.
   */
  private static final long DAY = 86400000L;

  public VCSCacheImpl(ArtifactInfoCache cache) {
    myCache = cache;
  }

  public void setModel(IssueLinkModel model) {
    myModel = model;
  }

  public void setParser(CodeParser parser) {
    myParser = parser;
  }

  public void setProject(@NotNull Project project) {
    // The first project is kept and later calls do not replace it, but every call still retries
    // mapping the stored entries.
    if (myProject == null) {
      myProject = project;
    }
    mapWithCurrentProject();
  }

  private long getNextCheckDate() {
    // Returning 0 makes isUpdateNeeded true for a cache that has never been updated or has just
    // been cleared.
    if (myLastCheckDate.getTime() == 0)
      return 0;
    // Example: a last check at 1000000 ms gives a next check at 1000000 + 900000 = 1900000 ms.
    return myLastCheckDate.getTime() + 60 * 1000 * DEFAULT_REFRESH_PERIOD;
  }

  public long getLastUpdateTime() {
    return myLastCheckDate.getTime();
  }

  public void updateNextTime() {
    myUpdateNextTimeFlag = true;
  }

  public boolean isUpdateNeeded() {
    return myUpdateNextTimeFlag || getNextCheckDate() <= System.currentTimeMillis();
  }

  private void doUpdate() {
    // Without a parser or a project nothing is fetched and the check date is not advanced, so the
    // update stays due.
    if (myParser == null || myProject == null)
      return;
    try {
      long updateTime = System.currentTimeMillis();
      Date dateBefore = null;
      long longDateAfter = myLastCheckDate == null ? 0 : myLastCheckDate.getTime();
      // The lower bound is truncated to a whole day counted from the epoch, so earlier commits
      // from that same day are fetched again. For a last check at 90000000 ms the bound is
      // 86400000 ms. A null bound fetches the whole history, and re-fetched revisions merge into
      // the TreeSets as duplicates.
      Date dateAfter = longDateAfter == 0 ? null : new Date(longDateAfter / DAY * DAY);
      List<ChangeSet> versions = VCSUtil.getAllChangeSets(myProject, dateAfter, dateBefore);
      if (versions == null || versions.isEmpty())
        ;
      else
        for (ChangeSet changeSet : versions) {
          RepositoryVersion repositoryVersion = changeSet.getVcsChangeSet();
          Collection<ArtifactInfo> infos = getArtifactInfos(repositoryVersion.getDescription());
          // Commits that mention no matching issue are skipped before any of their files are
          // resolved.
          if (infos.isEmpty())
            continue;
          AbstractVcs vcs = changeSet.getVcs();
          VirtualFile contentRoot = changeSet.getContentRoot();
          Date date = repositoryVersion.getDate();
          List<AbstractRevisions> fileRevisions = repositoryVersion.getFileRevisions();
          List<VirtualFileRevision> revisions = getVirtualFileRevisions(fileRevisions, date, contentRoot, vcs);
          // The same revision list is filed under every issue that the commit mentions.
          for (ArtifactInfo info : infos) {
            put(info.getUrl(), revisions);
          }
        }
      // updateTime is read before the fetch, so commits made during the fetch fall after the
      // stored time and are picked up by the next update.
      myLastCheckDate.setTime(updateTime);
      myUpdateNextTimeFlag = false;
    } catch (VcsException e) {
      Log.warn(null, e);
    }
  }

  private void put(@NotNull String url, @NotNull List<VirtualFileRevision> revisions) {
    // Skipping empty lists keeps URLs with no resolvable files out of the map.
    if (revisions.isEmpty())
      return;
    TreeSet<VirtualFileRevision> set = myMap.get(url);
    if (set == null) {
      set = createVFRSet();
      myMap.put(url, set);
    }
    set.addAll(revisions);
  }

  public void clear() {
    myMap.clear();
    myUnmappedData.clear();
    // Resetting the date to 0 makes the next query run a full update with no lower date bound.
    myLastCheckDate.setTime(0);
  }

  @NotNull
  public Set<VirtualFileRevision> getFiles(String url, @Nullable Boolean refresh) {
    // A non-null refresh forces the update (TRUE) or suppresses it (FALSE), while null falls back
    // to the timer and the flag. The result is the set held in the map itself, or an immutable
    // empty set for an unknown URL.
    boolean update = refresh != null ? refresh : isUpdateNeeded();
    if (update)
      doUpdate();
    Set<VirtualFileRevision> revisions = myMap.get(url);
    if (revisions != null)
      return revisions;
    return Collections.emptySet();
  }

  public Set<String> getAllCachedURLs() {
    if (isUpdateNeeded())
      doUpdate();
    // Returns a read-only view of the live key set, so later updates show through it.
    return Collections.unmodifiableSet(myMap.keySet());
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  private Collection<ArtifactInfo> getArtifactInfos(String description) {
    if(description == null || description.length() == 0)
      return Collections.emptyList();
    Set<String> urls = new HashSet();
    CommentParser commentParser = new CommentParser(description, myModel);
    urls.addAll(commentParser.getUrls());
    Collection<ArtifactInfo> result = new HashSet();
    // Without an artifact cache no issue is reported, so doUpdate files nothing. Otherwise only
    // the URLs for which FindUtils finds one of the model's reference types are kept, each as a
    // snapshot from the artifact cache, and the HashSet drops duplicates.
    if (myCache != null) {
      List<CodeLinkType> referenceTypes = myModel.getReferenceTypes();
      CodeLinkType types[] = referenceTypes.toArray(new CodeLinkType[referenceTypes.size()]);
      for (String url : urls) {
        if(FindUtils.filterCodeLinkTypes(types, url).length > 0) {
          result.add(myCache.getArtifactInfoSnapshot(url));
        }
      }
    }
    return result;
  }

  /**
   * Walks the revision tree depth first. Each node is resolved to a VirtualFile for the commit
   * date and added if found, and its directories and files are walked whether or not the node
   * itself resolved.
   */
  private List<VirtualFileRevision> getVirtualFileRevisions(List<AbstractRevisions> revisionList, @NotNull Date date,VirtualFile moduleRoot,AbstractVcs vcs) {
    List<VirtualFileRevision> result = new ArrayList<VirtualFileRevision>();
    for (AbstractRevisions revisions: revisionList) {
      VirtualFile virtualFile = null;
      if (myProject != null)
        virtualFile = VCSUtil.getVirtualFileByIOFile(myProject, revisions.getIOFile(), moduleRoot, vcs, date);
      if (virtualFile != null)
        result.add(new VirtualFileRevision(virtualFile, date, revisions.getDifference()));
      result.addAll(getVirtualFileRevisions(revisions.getDirectories(), date, moduleRoot, vcs));
      result.addAll(getVirtualFileRevisions(revisions.getFiles(), date, moduleRoot, vcs));
    }
    return result;
  }

  /**
   * Forces mapping revisions.
   */
  private void mapWithCurrentProject() {
    // Iterates over a copy, because resolved entries are removed from myUnmappedData inside the
    // loop.
    VirtualFileRevisionFields[] unmappedArr = myUnmappedData.toArray(new VirtualFileRevisionFields[myUnmappedData.size()]);
    for (VirtualFileRevisionFields virtualFileRevisionFields : unmappedArr) {
      // restoreCache creates a set for every saved issue URL, so this lookup finds the set to add
      // the resolved revision to.
      Set<VirtualFileRevision> revisions = myMap.get(virtualFileRevisionFields.getUrlStr());
      String fileURL = virtualFileRevisionFields.getFileUrlStr();
      String dateStr = virtualFileRevisionFields.getDateStr();
      Date date = null;
      try {
        date = new Date(Long.parseLong(dateStr));
      }
      catch (NumberFormatException e) {
        // date stays null, so the entry is left unmapped
      }
      // The file URL is looked up directly first. Only if that fails is its path handed to VCSUtil
      // together with the commit date.
      VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(fileURL);
      if (file == null && myProject != null) {
        File ioFile = new File(VirtualFileManager.extractPath(fileURL));
        file = VCSUtil.getVirtualFileByIOFile(myProject, ioFile, null, null, date);
      }
      DifferenceType type = getDifferenceType(virtualFileRevisionFields.getDifferenceStr());
      // An entry is removed only when the file, the date and the type all resolve. Otherwise it
      // waits for a later setProject and is still saved in the meantime.
      if (file == null || date == null || type == null)
        continue;
      revisions.add(new VirtualFileRevision(file, date, type));
      myUnmappedData.remove(virtualFileRevisionFields);
    }
  }

  public void readExternal(Element element) throws InvalidDataException {
    try {
      // A missing or non-numeric attribute makes parseLong throw NumberFormatException, which
      // resets the date to 0 so the next query runs a full update.
      myLastCheckDate.setTime(Long.parseLong(element.getAttributeValue(LAST_CHECK_DATE)));
    } catch (NumberFormatException e) {
      myLastCheckDate.setTime(0);
    }
    restoreCache(element);
  }

  private void restoreCache(Element element) {
    // Loading replaces all earlier content. Entries are only stored as strings here and are
    // resolved later by setProject.
    myMap.clear();
    myUnmappedData.clear();
    List urls = element.getChildren(URL_ELEMENT);
    for (Object obj : urls) {
      Element urlElement = (Element) obj;
      String url = urlElement.getAttributeValue(URL_ATTR);
      if (url == null)
        continue;
      if (!myMap.containsKey(url)) {
        // Each saved issue URL gets a set even if none of its files ever resolve, so isEmpty can
        // return false for such a cache.
        myMap.put(url, createVFRSet());
      }
      List files = urlElement.getChildren(VIRTUAL_FILE_ELEM);
      for (Object o : files) {
        Element fileElement = (Element) o;
        myUnmappedData.add(new VirtualFileRevisionFields(url,
            fileElement.getAttributeValue(URL_ATTR),
            fileElement.getAttributeValue(DATE_ATTR),
            fileElement.getAttributeValue(DIFFERENCE_TYPE_ATTR)));
      }
    }
  }

  private TreeSet<VirtualFileRevision> createVFRSet() {
    return new TreeSet();
  }

  private DifferenceType getDifferenceType(String attributeValue) {
    if (attributeValue == null)
      return null;
    // Matches the display names that storeCache writes. A missing or unknown name returns null,
    // which leaves the entry unmapped.
    if (Comparing.strEqual(DifferenceType.DELETED.getDisplayName(), attributeValue))
      return DifferenceType.DELETED;
    else if (Comparing.strEqual(DifferenceType.INSERTED.getDisplayName(), attributeValue))
      return DifferenceType.INSERTED;
    else if (Comparing.strEqual(DifferenceType.MODIFIED.getDisplayName(), attributeValue))
      return DifferenceType.MODIFIED;
    else if (Comparing.strEqual(DifferenceType.NOT_CHANGED.getDisplayName(), attributeValue))
      return DifferenceType.NOT_CHANGED;
    else
      return null;
  }

  public void writeExternal(Element element) throws WriteExternalException {
    element.setAttribute(LAST_CHECK_DATE, String.valueOf(myLastCheckDate.getTime()));
    storeCache(element);
  }

  private void storeCache(Element element) {
    Set<String> urls = myMap.keySet();
    for (String url : urls) {
      Element urlElement = new Element(URL_ELEMENT);
      urlElement.setAttribute(URL_ATTR, url);
      TreeSet<VirtualFileRevision> revisions = myMap.get(url);
      // Unresolved entries for the same URL are written next to the resolved ones, so they survive
      // a save and load cycle unchanged.
      List<VirtualFileRevisionFields> unmappedData = getUnmappedData(url);
      for (VirtualFileRevision revision : revisions) {
        Element fileElement = new Element(VIRTUAL_FILE_ELEM);
        fileElement.setAttribute(URL_ATTR, revision.getVirtualFile().getUrl());
        fileElement.setAttribute(DATE_ATTR, String.valueOf(revision.getDate().getTime()));
        fileElement.setAttribute(DIFFERENCE_TYPE_ATTR, revision.getDifferenceType().getDisplayName());
        urlElement.addContent(fileElement);
      }
      for (VirtualFileRevisionFields virtualFileRevisionFields : unmappedData) {
        Element fileElement = new Element(VIRTUAL_FILE_ELEM);
        fileElement.setAttribute(URL_ATTR, virtualFileRevisionFields.getFileUrlStr());
        fileElement.setAttribute(DATE_ATTR, virtualFileRevisionFields.getDateStr());
        fileElement.setAttribute(DIFFERENCE_TYPE_ATTR, virtualFileRevisionFields.getDifferenceStr());
        urlElement.addContent(fileElement);
      }
      element.addContent(urlElement);
    }
  }

  /**
   * Scans every unmapped entry, and storeCache calls it once per issue URL.
   */
  private List<VirtualFileRevisionFields> getUnmappedData(String url) {
    List<VirtualFileRevisionFields> result = new ArrayList<VirtualFileRevisionFields>();
    for (VirtualFileRevisionFields virtualFileRevisionFields : myUnmappedData) {
      if (Comparing.strEqual(virtualFileRevisionFields.getUrlStr(), url))
        result.add(virtualFileRevisionFields);
    }
    return result;
  }

}
