/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Runs the git command line (Debian's package) in a folder; its output is the stand-in VCS's only source.
 */
package standin.idea.vcs;

import com.intellij.openapi.vcs.VcsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Git {
  private final File myFolder;

  public Git(File folder) {
    myFolder = folder;
  }

  /** The top folder of the work tree holding this folder, or null when it is in none. */
  public File getRoot() {
    try {
      return new File(text("rev-parse", "--show-toplevel").trim());
    } catch (VcsException e) {
      return null;
    }
  }

  public String text(String... args) throws VcsException {
    try {
      return new String(run(args), "UTF-8");
    } catch (IOException e) {
      throw new VcsException(e);
    }
  }

  /** The command's standard output; a VcsException with its error output when it fails. */
  public byte[] run(String... args) throws VcsException {
    List<String> command = new ArrayList<String>(Arrays.asList("git", "-c", "core.quotePath=false"));
    command.addAll(Arrays.asList(args));
    try {
      Process process = new ProcessBuilder(command).directory(myFolder).redirectErrorStream(false).start();
      process.getOutputStream().close();
      byte[] out = readAll(process.getInputStream());
      byte[] err = readAll(process.getErrorStream());
      if (process.waitFor() != 0)
        throw new VcsException("git " + args[0] + ": " + new String(err, "UTF-8").trim());
      return out;
    } catch (IOException e) {
      throw new VcsException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new VcsException(e);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; )
      out.write(buffer, 0, n);
    return out.toByteArray();
  }
}
