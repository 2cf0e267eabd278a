/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The launcher: standin.idea.Main <project folder>. Application state is kept in the folder named by system property
 * standin.config (default ~/.standin-idea/config).
 */
package standin.idea;

import java.io.File;

import javax.swing.SwingUtilities;

public class Main {
  public static void main(String[] args) throws Exception {
    if (args.length != 1 || !new File(args[0]).isDirectory()) {
      System.err.println("usage: standin.idea.Main <project folder>");
      System.exit(2);
    }
    final File folder = new File(args[0]).getCanonicalFile();
    final File config = new File(System.getProperty("standin.config",
      new File(System.getProperty("user.home"), ".standin-idea/config").getPath()));
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        try {
          Host.startApplication(config);
          Host.openProject(folder);
        } catch (Exception e) {
          e.printStackTrace();
          System.exit(1);
        }
      }
    });
  }
}
