package standin.idea;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;

import java.awt.Component;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.idea.ui.HostActionManager;

/**
 * Starts the stand-in IDE in the test's JVM: the application with a fresh state folder, then the project folder
 * (fill it before {@link #open}). Everything runs on the event thread; the IDE is shut down after each test.
 */
public abstract class HostTestCase {
  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();
  /** The address of issue n is URL + n under the link type BUG-(\d+) the tests' projects have. */
  public static final String URL = "http://bugs.example.org/show_bug.cgi?id=";
  protected File myFolder;
  protected File myConfig;
  protected HostProject myProject;
  /**
   * The IDE makes its extensions once a process, and the plug-in keeps its index-pattern providers in a static weak
   * list whose collected entries it does not skip; tests start the application many times in one JVM, so the
   * extensions of every start are kept here.
   */
  private static final List<Object> ourExtensions = new ArrayList<Object>();

  public interface Step {
    void run() throws Exception;
  }

  @Before
  public void createFolders() throws Exception {
    System.setProperty("standin.unitTest", "true");
    myFolder = myTemp.newFolder("project");
    myConfig = myTemp.newFolder("config");
  }

  protected void open() throws Exception {
    onEdt(new Step() {
      public void run() throws Exception {
        Host.startApplication(myConfig);
        ourExtensions.addAll(Host.getApplication().getStore().getHeld());
        myProject = Host.openProject(myFolder);
      }
    });
  }

  /** Closes the project (its state written) and opens the folder again, as a user reopening it does. */
  protected void reopen() throws Exception {
    onEdt(new Step() {
      public void run() throws Exception {
        Host.closeProject();
        myProject = Host.openProject(myFolder);
      }
    });
  }

  @After
  public void shutdown() throws Exception {
    onEdt(new Step() {
      public void run() {
        Host.shutdown();
      }
    });
    System.clearProperty("standin.browser");
  }

  /**
   * The web browser of the IDE started next (-Dstandin.browser): a script that appends each address it opens to the
   * file returned.
   */
  protected File browserLog() throws Exception {
    File log = new File(myTemp.getRoot(), "browsed.txt");
    File browser = new File(myTemp.getRoot(), "browser.sh");
    write(browser, "#!/bin/sh\necho \"$1\" >> '" + log + "'\n");
    browser.setExecutable(true);
    System.setProperty("standin.browser", browser.getPath());
    return log;
  }

  /** Runs git in the project folder as the tester; a date given is the commit's author and committer time. */
  protected void git(String date, String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList("git", "-c", "user.name=Tester", "-c", "user.email=tester@example.org"));
    command.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(command).directory(myFolder).inheritIO();
    if (date != null) {
      builder.environment().put("GIT_AUTHOR_DATE", date);
      builder.environment().put("GIT_COMMITTER_DATE", date);
    }
    if (builder.start().waitFor() != 0)
      throw new IOException("failed: " + command);
  }

  /** Writes the project file, with the link type BUG-(\d+) -> URL$1. */
  protected void writeProjectWithLinkType() throws IOException {
    write(new File(myFolder, myFolder.getName() + ".ipr"), "<project version=\"4\"><component name=\"TrackLinkPlugin\">"
      + "<linkType pattern=\"BUG-(\\d+)\" url=\"" + URL + "$1\"/></component></project>");
  }

  /** Writes the text to the file in UTF-8, making its folders first. */
  protected static void write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  /** Runs the step on the event thread (at once when called there) and waits for it; its exception is thrown here. */
  public static void onEdt(final Step step) throws Exception {
    if (SwingUtilities.isEventDispatchThread()) {
      step.run();
      return;
    }
    final Exception[] failure = new Exception[1];
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            step.run();
          } catch (Exception e) {
            failure[0] = e;
          }
        }
      });
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof Error)
        throw (Error)e.getCause();
      throw (RuntimeException)e.getCause();
    }
    if (failure[0] != null)
      throw failure[0];
  }

  /** Lets the event thread run everything posted so far (and what that posts in turn, once). */
  public static void flush() throws Exception {
    for (int i = 0; i < 2; i++)
      onEdt(new Step() {
        public void run() {
        }
      });
  }

  /**
   * Waits up to ten seconds until the condition holds, asking it on the event thread; on the event thread itself
   * (in a dialog's answer) the events go on being dispatched meanwhile.
   */
  public static void waitFor(String what, final Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    final boolean[] holds = new boolean[1];
    while (true) {
      if (SwingUtilities.isEventDispatchThread()) {
        final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        Timer timer = new Timer(50, new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            loop.exit();
          }
        });
        timer.setRepeats(false);
        timer.start();
        loop.enter();
        holds[0] = condition.call();
      } else {
        Thread.sleep(50);
        onEdt(new Step() {
          public void run() throws Exception {
            holds[0] = condition.call();
          }
        });
      }
      if (holds[0])
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
    }
  }

  /**
   * Runs the registered action as the IDE does, with the data context of the component: update() first, then
   * actionPerformed only when it left the action enabled. Returns whether it ran.
   */
  public static boolean performAction(String id, Component component) throws Exception {
    return performAction(id, component, null);
  }

  /** As {@link #performAction(String, Component)}, with the input event the action sees (a click, a key). */
  public static boolean performAction(final String id, final Component component, final InputEvent event) throws Exception {
    final boolean[] ran = new boolean[1];
    onEdt(new Step() {
      public void run() {
        AnAction action = ActionManager.getInstance().getAction(id);
        if (action == null)
          throw new AssertionError("no action " + id);
        ran[0] = HostActionManager.perform(action, DataManager.getInstance().getDataContext(component), ActionPlaces.UNKNOWN, event);
      }
    });
    return ran[0];
  }
}
