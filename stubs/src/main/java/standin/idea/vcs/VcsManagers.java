/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The VCS managers of the project and its module (git when the folder is a git work tree), the registered
 * checkin handler factories, file paths, and file statuses from `git status`.
 */
package standin.idea.vcs;

import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vcs.ModuleLevelVcsManager;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.idea.Stubs;

public final class VcsManagers {
  private VcsManagers() {
  }

  public abstract static class HostProjectLevelVcsManager extends ProjectLevelVcsManager {
    private final GitVcs myVcs;
    private final List<CheckinHandlerFactory> myFactories = new ArrayList<CheckinHandlerFactory>();

    protected HostProjectLevelVcsManager(GitVcs vcs) {
      myVcs = vcs;
    }

    /** The git VCS for a file of its work tree (also one gone from the disk), else null. */
    public AbstractVcs getVcsFor(VirtualFile file) {
      return myVcs != null && file != null && myVcs.owns(new File(file.getPath())) ? myVcs : null;
    }

    public AbstractVcs[] getAllActiveVcss() {
      return myVcs == null ? new AbstractVcs[0] : new AbstractVcs[]{myVcs};
    }

    public List<CheckinHandlerFactory> getRegisteredCheckinHandlerFactories() {
      return new ArrayList<CheckinHandlerFactory>(myFactories);
    }

    public void registerCheckinHandlerFactory(CheckinHandlerFactory factory) {
      myFactories.add(factory);
    }

    public void unregisterCheckinHandlerFactory(CheckinHandlerFactory factory) {
      myFactories.remove(factory);
    }
  }

  public abstract static class HostModuleLevelVcsManager extends ModuleLevelVcsManager {
    private final GitVcs myVcs;

    protected HostModuleLevelVcsManager(GitVcs vcs) {
      myVcs = vcs;
    }

    public AbstractVcs getActiveVcs() {
      return myVcs;
    }
  }

  public abstract static class HostVcsContextFactory implements VcsContextFactory {
    public FilePath createFilePathOn(VirtualFile file) {
      return file == null ? null : Stubs.create(HostFilePath.class, file);
    }
  }

  public abstract static class HostFilePath implements FilePath {
    private final VirtualFile myFile;

    protected HostFilePath(VirtualFile file) {
      myFile = file;
    }

    public File getIOFile() {
      return new File(myFile.getPath());
    }

    public String getPath() {
      return myFile.getPath();
    }
  }

  /** Statuses of the work tree's changed files, read again from `git status` when older than two seconds. */
  public abstract static class HostFileStatusManager extends FileStatusManager {
    private final GitVcs myVcs;
    private Map<File, FileStatus> myChanged = new LinkedHashMap<File, FileStatus>();
    private long myReadAt;

    protected HostFileStatusManager(GitVcs vcs) {
      myVcs = vcs;
    }

    public FileStatus getStatus(VirtualFile file) {
      FileStatus status = getChanged().get(new File(file.getPath()).getAbsoluteFile());
      return status != null ? status : FileStatus.NOT_CHANGED;
    }

    public void fileStatusesChanged() {
      myReadAt = 0;
    }

    /** The changed files of the work tree (added, modified, deleted, not yet known to git) with their status. */
    public synchronized Map<File, FileStatus> getChanged() {
      if (myVcs == null || System.currentTimeMillis() - myReadAt < 2000)
        return myChanged;
      Map<File, FileStatus> changed = new LinkedHashMap<File, FileStatus>();
      try {
        for (String line : new Git(myVcs.getRoot()).text("status", "--porcelain", "--no-renames", "-uall").split("\n")) {
          if (line.length() < 4)
            continue;
          String code = line.substring(0, 2);
          FileStatus status = code.equals("??") ? FileStatus.UNKNOWN : code.indexOf('A') >= 0 ? FileStatus.ADDED
            : code.indexOf('D') >= 0 ? FileStatus.DELETED : FileStatus.MODIFIED;
          changed.put(new File(myVcs.getRoot(), line.substring(3)).getAbsoluteFile(), status);
        }
      } catch (VcsException e) {
        System.err.println(e.getMessage());
      }
      myChanged = changed;
      myReadAt = System.currentTimeMillis();
      return changed;
    }
  }
}
