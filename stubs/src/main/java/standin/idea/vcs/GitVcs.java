/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The VCS of a folder that is a git work tree: a file's history (its revisions with their contents) and the
 * folder's change lists (message, date, files with their kind of change), read from `git log` and `git show`.
 */
package standin.idea.vcs;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import com.intellij.openapi.vcs.versionBrowser.RepositoryVersion;
import com.intellij.openapi.vcs.versionBrowser.VersionsProvider;
import com.intellij.openapi.vcs.versions.AbstractRevisions;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.idea.Stubs;

public class GitVcs extends AbstractVcs {
  /** One commit per record: hash, commit time, author, message, then the --name-status lines. */
  private static final String FORMAT = "--format=%x01%H%x00%ct%x00%an%x00%B%x00";
  private final File myRoot;

  public GitVcs(Project project, File root) {
    super(project);
    myRoot = root;
  }

  public String getName() {
    return "git";
  }

  public String getDisplayName() {
    return "Git";
  }

  public Configurable getConfigurable() {
    return null;
  }

  public File getRoot() {
    return myRoot;
  }

  /** True when the file lies in this work tree. */
  public boolean owns(File file) {
    return relativePath(file) != null;
  }

  String relativePath(File file) {
    try {
      String root = myRoot.getCanonicalPath() + File.separator;
      String path = file.getCanonicalPath();
      return path.startsWith(root) ? path.substring(root.length()).replace(File.separatorChar, '/') : null;
    } catch (IOException e) {
      return null;
    }
  }

  public VcsHistoryProvider getVcsHistoryProvider() {
    return Stubs.create(HistoryProvider.class, this);
  }

  public VersionsProvider getVersionsProvider(VirtualFile root) {
    return Stubs.create(Versions.class, this, new File(root.getPath()));
  }

  /** The commits that touched the paths (all, newest first), each with its changed files. */
  List<Commit> log(File folder, String... paths) throws VcsException {
    List<String> args = new ArrayList<String>();
    Collections.addAll(args, "log", "--no-renames", "--name-status", FORMAT, "--");
    Collections.addAll(args, paths);
    String[] records = new Git(folder).text(args.toArray(new String[args.size()])).split("\u0001");
    List<Commit> commits = new ArrayList<Commit>();
    for (int i = 1; i < records.length; i++)
      commits.add(new Commit(records[i], records.length - i));
    return commits;
  }

  class Commit implements RepositoryVersion {
    final String myHash;
    final long myNumber;
    final Date myDate;
    final String myAuthor;
    final String myMessage;
    final List<AbstractRevisions> myFiles = new ArrayList<AbstractRevisions>();

    Commit(String record, long number) {
      String[] fields = record.split("\u0000", 5);
      myHash = fields[0];
      myNumber = number;
      myDate = new Date(Long.parseLong(fields[1]) * 1000);
      myAuthor = fields[2];
      myMessage = fields[3].trim();
      for (String line : fields[4].split("\n")) {
        String[] change = line.trim().split("\t");
        if (change.length == 2)
          myFiles.add(Stubs.create(FileChange.class, change[0], new File(myRoot, change[1])));
      }
    }

    public List<AbstractRevisions> getFileRevisions() {
      return myFiles;
    }

    public String getDescription() {
      return myMessage;
    }

    public long getNumber() {
      return myNumber;
    }

    public Date getDate() {
      return myDate;
    }

    public String getUser() {
      return myAuthor;
    }
  }

  /** A file in a change list; git's A/M/D (and type changes as modifications). */
  public abstract static class FileChange implements AbstractRevisions {
    private final String myKind;
    private final File myFile;

    protected FileChange(String kind, File file) {
      myKind = kind;
      myFile = file;
    }

    public DifferenceType getDifference() {
      if (myKind.startsWith("A"))
        return DifferenceType.INSERTED;
      return myKind.startsWith("D") ? DifferenceType.DELETED : DifferenceType.MODIFIED;
    }

    public File getIOFile() {
      return myFile;
    }

    public List<AbstractRevisions> getDirectories() {
      return Collections.emptyList();
    }

    public List<AbstractRevisions> getFiles() {
      return Collections.emptyList();
    }
  }

  /** The change lists of a folder, within the dates (and other filters) of the project's ChangeBrowserSettings. */
  public abstract static class Versions implements VersionsProvider {
    private final GitVcs myVcs;
    private final File myFolder;

    protected Versions(GitVcs vcs, File folder) {
      myVcs = vcs;
      myFolder = folder;
    }

    public List<RepositoryVersion> getFilteredVersions() throws VcsException {
      List<RepositoryVersion> versions = new ArrayList<RepositoryVersion>(myVcs.log(myFolder, "."));
      myVcs.myProject.getComponent(ChangeBrowserSettings.class).filterChanges(versions);
      return versions;
    }
  }

  public abstract static class HistoryProvider implements VcsHistoryProvider {
    private final GitVcs myVcs;

    protected HistoryProvider(GitVcs vcs) {
      myVcs = vcs;
    }

    /** The file's revisions, newest first; the file may be gone from the disk. */
    public VcsHistorySession createSessionFor(FilePath path) throws VcsException {
      String relative = myVcs.relativePath(path.getIOFile());
      if (relative == null)
        throw new VcsException(path.getPath() + " is not in the git work tree " + myVcs.myRoot);
      final List<VcsFileRevision> revisions = new ArrayList<VcsFileRevision>();
      for (Commit commit : myVcs.log(myVcs.myRoot, relative)) {
        boolean deleted = !commit.myFiles.isEmpty() && commit.myFiles.get(0).getDifference() == DifferenceType.DELETED;
        revisions.add(myVcs.new Revision(commit, relative, deleted));
      }
      return new VcsHistorySession(revisions) {
        protected VcsRevisionNumber calcCurrentRevisionNumber() {
          return revisions.isEmpty() ? VcsRevisionNumber.NULL : revisions.get(0).getRevisionNumber();
        }
      };
    }
  }

  /** A revision number orders by the commit's place in the history it was read from. */
  static class RevisionNumber implements VcsRevisionNumber {
    private final String myHash;
    private final long myOrder;

    RevisionNumber(String hash, long order) {
      myHash = hash;
      myOrder = order;
    }

    public String asString() {
      return myHash;
    }

    public int compareTo(VcsRevisionNumber other) {
      return other instanceof RevisionNumber ? java.lang.Long.compare(myOrder, ((RevisionNumber)other).myOrder) : asString().compareTo(other.asString());
    }

    public String toString() {
      return myHash;
    }
  }

  class Revision implements VcsFileRevision {
    private final Commit myCommit;
    private final String myPath;
    private final boolean myDeleted;
    private byte[] myContent;

    Revision(Commit commit, String path, boolean deleted) {
      myCommit = commit;
      myPath = path;
      myDeleted = deleted;
    }

    public VcsRevisionNumber getRevisionNumber() {
      return new RevisionNumber(myCommit.myHash, myCommit.myNumber);
    }

    public String getBranchName() {
      return null;
    }

    public Date getRevisionDate() {
      return myCommit.myDate;
    }

    public String getAuthor() {
      return myCommit.myAuthor;
    }

    public String getCommitMessage() {
      return myCommit.myMessage;
    }

    /** The file as that commit left it; empty when the commit deleted it. */
    public void loadContent() throws VcsException {
      myContent = myDeleted ? new byte[0] : new Git(myRoot).run("show", myCommit.myHash + ":" + myPath);
    }

    public byte[] getContent() throws IOException {
      return myContent;
    }

    public String toString() {
      return myCommit.myHash + " " + myPath;
    }
  }
}
