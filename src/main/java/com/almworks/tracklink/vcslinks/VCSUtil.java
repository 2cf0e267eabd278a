/*
 * Connects the plugin to the IDE's VCS services: it lists repository versions for every module
 * content root that has an active VCS, maps repository paths onto local VirtualFiles, and finds
 * the file revision whose date is nearest a given date. getModuleRoots feeds both getAllChangeSets
 * and the nearest-root lookup. getRevisionsFromVcsHistory feeds getAppropriateRevisionPair, which
 * MockVirtualFile in turn calls to supply content for paths the local file system cannot find. The
 * local file system is cached in a static field on the first call to getVirtualFileByIOFile. The
 * diff and revision display methods hand revisions to the IDE viewers.
 */
package com.almworks.tracklink.vcslinks;

import com.almworks.tracklink.util.StringBundle;
import com.almworks.util.Log;
import com.intellij.openapi.diff.DiffManager;
import com.intellij.openapi.diff.DiffTool;
import com.intellij.openapi.diff.SimpleDiffRequest;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ModuleLevelVcsManager;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import com.intellij.openapi.vcs.versionBrowser.RepositoryVersion;
import com.intellij.openapi.vcs.versionBrowser.VersionsProvider;
import com.intellij.openapi.vcs.vfs.AbstractVcsVirtualFile;
import com.intellij.openapi.vcs.vfs.VcsFileSystem;
import com.intellij.openapi.vcs.vfs.VcsVirtualFile;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.peer.PeerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VCSUtil {
  private static LocalFileSystem ourLocalFileSystem = null;
  /**
   * Default date tolerance of 60,000 ms; MockVirtualFile uses it when it matches a revision date
   * to its stored date.
   */
  public static final long MIN_DIFF = 1000 * 60;  // 1 minute
  /**
   * Typed keys for storing a VCS modification date and a difference type as user data.
   */
  public static final Key<Date> VCS_MODIFICATION_DATE = new Key<Date>("TrackLink.VcsModificationDate");
  public static final Key<DifferenceType> VCS_DIFFERENCE_TYPE = new Key<DifferenceType>("TrackLink.VcsDifferenceType");


  /**
   * Returns null when the project has no ChangeBrowserSettings component. Otherwise it writes the
   * date filters into that project component, switches off the user and change-number filters, and
   * collects each root's filtered versions. The settings are changed in place and stay changed
   * after the call returns.
   */
  @Nullable
  public static List<ChangeSet> getAllChangeSets(Project project, @Nullable Date dateAfter, @Nullable Date dateBefore) throws VcsException {
    ChangeBrowserSettings settings = project.getComponent(ChangeBrowserSettings.class);
    if (settings == null) {
      return null;
    }
    // A date whose time is 0 counts as no bound, so new Date(0) turns the after-filter off instead
    // of filtering from the epoch; the same rule applies to dateBefore below.
    if (dateAfter != null && dateAfter.getTime() == 0) dateAfter = null;
    settings.setDateAfter(dateAfter);
    settings.USE_DATE_AFTER_FILTER = dateAfter != null;
    if (dateBefore != null && dateBefore.getTime() == 0) dateBefore = null;
    settings.setDateBefore(dateBefore);
    settings.USE_DATE_BEFORE_FILTER = dateBefore != null;

    settings.USE_USER_FILTER = false;
    settings.USE_CHANGE_AFTER_FILTER = false;
    settings.USE_CHANGE_BEFORE_FILTER = false;

    List<ChangeSet> result = new ArrayList<ChangeSet>();
    List<Pair<VirtualFile, AbstractVcs>> moduleRoots = getModuleRoots(project);
    for (Pair<VirtualFile, AbstractVcs> pair : moduleRoots) {
      if (pair == null) {
        continue;
      }
      final VirtualFile contentRoot = pair.getFirst();
      final AbstractVcs vcs = pair.getSecond();
      // A pair with a null root or null VCS is logged and skipped, so one bad root does not stop
      // the others.
      if (contentRoot == null || vcs == null) {
        Log.warn("Bad pair (Module content root, AbstractVCS): " + pair);
        continue;
      }
      final VersionsProvider versionsProvider = vcs.getVersionsProvider(contentRoot);
      // A root whose VCS offers no versions provider is skipped without logging.
      if (versionsProvider == null) {
        continue;
      }
      List<RepositoryVersion> filteredVersions = versionsProvider.getFilteredVersions();
      // Each version keeps the root and VCS it came from, so versions from different roots stay
      // distinguishable in the one result list.
      for (RepositoryVersion repositoryVersion : filteredVersions) {
        result.add(new ChangeSet(contentRoot, vcs, repositoryVersion));
      }
    }
    return result;
  }

  /**
   * Prefers the block history provider and falls back to the plain history provider. Each revision
   * is wrapped so its content loads at most once. A file no VCS covers gives a VcsException.
   */
  public static List<VcsFileRevision> getRevisionsFromVcsHistory(VirtualFile file, Project project) throws VcsException {
    final List<VcsFileRevision> result = new ArrayList<VcsFileRevision>();
    // get history session
    FilePath filePath = PeerFactory.getInstance().getVcsContextFactory().createFilePathOn(file);
    // getVcsFor returns null both when no VCS covers the file and when the manager throws; both
    // cases surface here as the same VcsException.
    final AbstractVcs vcsFor = getVcsFor(project, file);
    if (vcsFor == null)
      throw new VcsException("no VCS for " + file.getPath());
    VcsHistoryProvider historyProvider = vcsFor.getVcsBlockHistoryProvider();
    if (historyProvider == null) {
      historyProvider = vcsFor.getVcsHistoryProvider();
    }
    VcsHistorySession session = historyProvider.createSessionFor(filePath);
    List<VcsFileRevision> revisionList = session.getRevisionList();
    // This sorts the list the session returned, in place, using RevisionComparator.
    // getAppropriateRevisionPair treats the entry just before its match in this order as the
    // previous revision.
    Collections.sort(revisionList, new RevisionComparator());
    for (VcsFileRevision revision : revisionList) {
      result.add(new VcsFileRevisionWrapper(file, project, revision));
    }
    return result;
  }


  public static void showDiffDialog(VcsFileRevision v1, VcsFileRevision v2, Project project, VirtualFile file) throws VcsException, IOException {
    // Both contents are loaded before the diff request is built, so a loading failure throws
    // before any dialog opens.
    v1.loadContent();
    v2.loadContent();

    DiffManager diff = DiffManager.getInstance();
    DiffTool ideaDiffTool = diff.getIdeaDiffTool();
    SimpleDiffRequest request = new SimpleDiffRequest(project, file.getPath());
    request.setContents(new CustomDiffContent(file, v1), new CustomDiffContent(file, v2));
    // The titles are the revision number strings, with v1 on the left and v2 on the right.
    request.setContentTitles(v1.getRevisionNumber().asString(), v2.getRevisionNumber().asString());
    ideaDiffTool.show(request);
  }

  public static void showRevision(Project project, VirtualFile file, final VcsFileRevision revision) {
    // The revision is shown as a VcsVirtualFile at the working file's path; navigate(true) asks
    // for focus.
    final VcsVirtualFile vcsVirtualFile = new VcsVirtualFile(file.getPath(), revision, VcsFileSystem.getInstance());
    new OpenFileDescriptor(project, vcsVirtualFile).navigate(true);
  }

  private static AbstractVcs getVcsFor(Project project, VirtualFile file) {
    AbstractVcs vcs = null;
    ProjectLevelVcsManager projectLevelVcsManager = ProjectLevelVcsManager.getInstance(project);
    // A MockVirtualFile answers with the VCS stored when it was created, without asking the
    // project manager.
    if (file instanceof MockVirtualFile) {
      vcs = ((MockVirtualFile) file).getVcs();
    } else {
      // Any Throwable from the manager is swallowed and leaves vcs null.
      try {
        vcs = projectLevelVcsManager.getVcsFor(file);
      } catch (Throwable e) {
        // ignore
      }
    }
    return vcs;
  }

  // Returns Pairs(VirtualFile, AbstractVCS)
  private static List<Pair<VirtualFile, AbstractVcs>> getModuleRoots(Project project) {
    // Produces one pair per content root of each module whose active VCS is non-null, so roots of
    // modules without a VCS are left out. Every root of a module shares that module's VCS.
    final List<Pair<VirtualFile, AbstractVcs>> result = new ArrayList<Pair<VirtualFile, AbstractVcs>>();
    final Module[] modules = ModuleManager.getInstance(project).getModules();
    for (Module module : modules) {
      final VirtualFile[] files = ModuleRootManager.getInstance(module).getContentRoots();
      for (VirtualFile file : files) {
        AbstractVcs vcs = ModuleLevelVcsManager.getInstance(module).getActiveVcs();
        if (vcs != null) {
          result.add(Pair.create(file, vcs));
        }
      }
    }
    return result;
  }

  /**
   * Maps a repository path to a local VirtualFile. An absolute path is used as it stands unless it
   * starts with two slashes or two backslashes. Any other path is rebased: onto moduleRoot by
   * matching a tail of the root's path, or, without a moduleRoot, onto the project file's
   * directory. If nothing exists at the result, a MockVirtualFile is made under the nearest module
   * root. A directory gives null, and a path that cannot be found is logged.
   */
  @Nullable
  public static VirtualFile getVirtualFileByIOFile(Project project, File file, @Nullable VirtualFile moduleRoot,
                                                   @Nullable AbstractVcs vcs, Date date) {
    // The local file system is looked up once and then reused across calls.
    if (ourLocalFileSystem == null) {
      ourLocalFileSystem = LocalFileSystem.getInstance();
    }
    String path = file.getPath();
    if (path == null) path = "/";
    // Paths starting with two slashes or two backslashes always go through the rebasing below,
    // even when File calls them absolute.
    boolean perforceHack = path != null && (path.startsWith("\\\\") || path.startsWith("//"));
    String newPath;
    // A path equals its absolute form only when it is already absolute, so a relative path such as
    // src/A.java falls through to the rebasing.
    if (Comparing.strEqual(path, file.getAbsolutePath()) && !perforceHack) {
      newPath = file.getAbsolutePath();
    } else {
      if (moduleRoot != null) {
        String normalizedModuleRoot = normalizePath(moduleRoot.getPath());
        String normalizedPath = normalizePath(path);
        int normalizedPathLength = normalizedPath.length();
        // match ever longer tails of the module root against the repository path
        int copyFrom = -1;
        // Example: root /home/u/proj and path /repo/proj/src/A.java. The tail "proj" is found at
        // index 6, after a slash and before the slash at 10, so copyFrom becomes 10. The next
        // tail, "u/proj", is not found and the loop stops. The result is /home/u/proj/src/A.java.
        // A root without a leading slash is tried whole as its last tail.
        for (int slashIndex = normalizedModuleRoot.length(); slashIndex > 0;) {
          slashIndex = normalizedModuleRoot.lastIndexOf('/', slashIndex - 1);
          String sought = normalizedModuleRoot.substring(Math.max(0, slashIndex + 1));
          int next = normalizedPath.indexOf(sought);
          // The tail must start the path or follow a slash, so "proj" does not match inside
          // "myproj". indexOf takes the first occurrence only.
          if (next < 0 || next > 0 && normalizedPath.charAt(next - 1) != '/')
            break;
          next += sought.length();
          // The match must also end the path or be followed by a slash.
          if (next < normalizedPathLength && normalizedPath.charAt(next) != '/')
            break;
          // Each success moves copyFrom to the end of a longer tail's match; the first tail that
          // fails ends the search.
          copyFrom = next;
        }
        if (copyFrom < 0) {
          Log.debug("cannot guess VirtualFile from repository path [" + moduleRoot.getPath() + ", " + path + "]");
          return null;
        }
        newPath = normalizedModuleRoot + normalizedPath.substring(copyFrom);
        // For CVS, an "/Attic/" segment directly before the file name is dropped, so
        // root/src/Attic/A.java becomes root/src/A.java; an Attic directory higher up the path is
        // kept.
        if (vcs != null && "cvs".equalsIgnoreCase(vcs.getName())) {
          String core = "/Attic/";
          int attic = newPath.lastIndexOf(core);
          if (attic >= 0 && newPath.indexOf('/', attic + core.length()) < 0)
            newPath = newPath.substring(0, attic + 1) + newPath.substring(attic + core.length());
        }
        // All matching above works on '/', so the path is converted to the platform separator only
        // at the end.
        if (File.separatorChar != '/') {
          newPath = newPath.replace('/', File.separatorChar);
        }
      } else {
        // The path is appended from its first separator onward to the project file's directory,
        // dropping its first segment: project file /w/p/p.ipr with repo/src/A.java gives
        // /w/p/src/A.java. A path with no separator, such as A.java, gives /w/p/A.java.
        String projectFilePath = project.getProjectFilePath();
        int pos = lastSeparatorIndex(projectFilePath);
        if (pos > -1) projectFilePath = projectFilePath.substring(0, pos);
        String filePath = path;
        pos = firstSeparatorIndex(filePath);
        if (pos > -1) filePath = filePath.substring(pos);
        else
          filePath = File.separator + filePath;
        newPath = projectFilePath + filePath;
      }
    }

    VirtualFile result = ourLocalFileSystem.findFileByIoFile(new File(newPath));
    if (result == null) {
      // Try to create own VirtualFile
      Pair<VirtualFile, AbstractVcs> pair = getAppropriateModuleRoot(project, newPath);
      if (pair != null) {
        result = new MockVirtualFile(project, newPath, ourLocalFileSystem, pair.getSecond(), date);
      }
    }
    // Only real files found on disk can be rejected here, because a MockVirtualFile always reports
    // that it is not a directory.
    if (result != null && result.isDirectory()) {
      return null;
    }
    if (result == null) {
      Log.warn("Cannot find VirtualFile [" + newPath + "]");
    }
    return result;
  }

  /**
   * Collapses each run of slashes and backslashes into one '/' and drops one trailing '/'. For
   * example, C:\a\\b\ becomes C:/a/b, and a leading \\ or // becomes a single '/'. An empty string
   * is returned unchanged.
   */
  private static String normalizePath(@NotNull String path) {
    if (path.length() == 0) {
      return path;
    }
    String result = path.replaceAll("[\\\\\\/]+", "/");
    int length = result.length();
    return length > 0 && result.charAt(length - 1) == '/' ? result.substring(0, length - 1) : result;
  }

  /*
   * First (leftmost) path separator in passed path.
   * @param path original path string
   * @return -1 if separator is not found.
   */
  private static int firstSeparatorIndex(String path) {
    int slashIndex = path.indexOf('/');
    int backslashIndex = path.indexOf('\\');
    if (slashIndex >= 0 && backslashIndex >= 0) {
      return Math.min(slashIndex, backslashIndex);
    }
    // When only one kind of separator occurs, the other index is -1, so Math.max picks the one
    // that was found; when neither occurs, the result is -1.
    return Math.max(slashIndex, backslashIndex);
  }

  /*
  * Last (rightmost) path separator in passed path.
  * @param path original path string
  * @return -1 if separator is not found.
  */
  private static int lastSeparatorIndex(String path) {
    // An index missing for one kind is -1, so max returns the other index, or -1 when both are
    // missing.
    return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
  }

  private static Pair<VirtualFile, AbstractVcs> getAppropriateModuleRoot(Project project, String filePath) {
    final List<Pair<VirtualFile, AbstractVcs>> roots = getModuleRoots(project);
    // The keys are the roots' paths as File objects. If two modules list the same root, the later
    // pair replaces the earlier one.
    Map<File, Pair<VirtualFile, AbstractVcs>> ioRoots = new TreeMap<File, Pair<VirtualFile, AbstractVcs>>();
    for (Pair<VirtualFile, AbstractVcs> pair : roots) {
      ioRoots.put(new File(pair.getFirst().getPath()), pair);
    }
    File dir = new File(filePath);
    // The walk goes from the path itself up through each parent, so the deepest enclosing root
    // wins. It returns null once getParentFile runs out. The path's spelling has to match the
    // root's getPath for the lookup to hit.
    while (true) {
      Pair<VirtualFile, AbstractVcs> pair = ioRoots.get(dir);
      if (pair != null) {
        return pair;
      }
      dir = dir.getParentFile();
      if (dir == null) {
        break;
      }
    }
    return null;
  }

  // Returns Pair(previous_revision, found_revision)
  @Nullable
  public static Pair<VcsFileRevision, VcsFileRevision> getAppropriateRevisionPair(
    Project project, VirtualFile file, Date date, long minAllowedDiff) {

    // Picks the revision whose date lies strictly closer to date than minAllowedDiff. For example,
    // with 60,000 ms, revisions 90 s and 20 s away leave the 20 s one. The first element of the
    // pair is the entry just before the match in the sorted history, and it is null when the match
    // comes first. A VcsException while reading the history gives null.
    long minDiff = minAllowedDiff;
    List<VcsFileRevision> revisionList = null;
    try {
      revisionList = getRevisionsFromVcsHistory(file, project);
    } catch (VcsException e) {
      return null;
    }

    VcsFileRevision candidate = null;
    VcsFileRevision candidatePrev = null;
    VcsFileRevision prevRevision = null;
    for (VcsFileRevision currentRevision : revisionList) {
      // The distance is absolute, so revisions before and after the date compete equally. Because
      // the test is strict, a tie keeps the earlier entry.
      long currentDiff = Math.abs(currentRevision.getRevisionDate().getTime() - date.getTime());
      if (currentDiff < minDiff) {
        minDiff = currentDiff;
        candidate = currentRevision;
        candidatePrev = prevRevision;
      }
      prevRevision = currentRevision;
    }
    // candidate stays null when no revision falls inside the limit, which includes an empty
    // history.
    if (minDiff > minAllowedDiff || candidate == null) {
      return null;
    }
    return Pair.create(candidatePrev, candidate);
  }

  /**
   * Stands for a path the local file system lacks. It reads its content from VCS history on every
   * call to contentsToByteArray, and its identity is its URL.
   */
  public static class MockVirtualFile extends AbstractVcsVirtualFile {
    private Project myProject;
    private AbstractVcs myVcs;
    private Date myDate;

    public MockVirtualFile(Project project, String path, VirtualFileSystem fileSystem, AbstractVcs vcsFor, Date date) {
      super(path, fileSystem);
      myProject = project;
      myVcs = vcsFor;
      myDate = date;
    }

    /**
     * Returns the content of the revision nearest the stored date within MIN_DIFF. When there is
     * no such revision, or the history cannot be read, it throws an IOException with a bundled
     * message.
     */
    public byte[] contentsToByteArray() throws IOException {
      Pair<VcsFileRevision, VcsFileRevision> revisionPair = getAppropriateRevisionPair(myProject, this, myDate, MIN_DIFF);
      if (revisionPair != null) {
        return revisionPair.getSecond().getContent();
      }
      throw new IOException(StringBundle.get("errors.vcs.cannot.get.content"));
    }

    public boolean isDirectory() {
      return false;
    }

    public AbstractVcs getVcs() {
      return myVcs;
    }

    /**
     * Equal to any VirtualFile with the same URL, including a real file. hashCode uses the same
     * URL, so hashed collections agree with equals.
     */
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof VirtualFile)) return false;
      return Comparing.strEqual(getUrl(), ((VirtualFile) obj).getUrl());
    }

    public int hashCode() {
      return getUrl().hashCode();
    }

    public String toString() {
      return getPath() + "{VCS: " + myVcs + "; Date: " + myDate + "}";
    }
  }
}
