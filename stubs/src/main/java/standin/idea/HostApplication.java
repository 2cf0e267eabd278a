/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The application: its services and components by type, and the event thread as the only thread of work.
 */
package standin.idea;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Computable;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs read and write actions at once with no lock, unlike the IDE, which holds its read-write
 * lock; read access is always allowed, and the access assertions check nothing.
 */
public abstract class HostApplication extends HostComponentManager implements Application {
  private ModalityState myModality;

  protected HostApplication() {
    super(null);
  }

  public void runReadAction(Runnable action) {
    action.run();
  }

  public <T> T runReadAction(Computable<T> computation) {
    return computation.compute();
  }

  public void runWriteAction(Runnable action) {
    action.run();
  }

  public <T> T runWriteAction(Computable<T> computation) {
    return computation.compute();
  }

  public void assertReadAccessAllowed() {
  }

  public void assertWriteAccessAllowed() {
  }

  public void assertIsDispatchThread() {
    if (!isDispatchThread())
      throw new IllegalStateException("not on the event thread");
  }

  public boolean isReadAccessAllowed() {
    return true;
  }

  public boolean isWriteAccessAllowed() {
    return isDispatchThread();
  }

  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  /**
   * The modality state is ignored, so this may run while a modal dialog shows, unlike the IDE.
   */
  public void invokeLater(Runnable runnable, ModalityState state) {
    SwingUtilities.invokeLater(runnable);
  }

  public void invokeAndWait(Runnable runnable, ModalityState state) {
    if (isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  public synchronized ModalityState getNoneModalityState() {
    if (myModality == null)
      myModality = new ModalityState() {
        public boolean dominates(ModalityState other) {
          return false;
        }
      };
    return myModality;
  }

  public ModalityState getCurrentModalityState() {
    return getNoneModalityState();
  }

  public ModalityState getDefaultModalityState() {
    return getNoneModalityState();
  }

  public ModalityState getModalityStateForComponent(Component c) {
    return getNoneModalityState();
  }

  /** Tests set -Dstandin.unitTest=true: then Messages answers through its test dialog instead of a window. */
  public boolean isUnitTestMode() {
    return Boolean.getBoolean("standin.unitTest");
  }

  public boolean isHeadlessEnvironment() {
    return GraphicsEnvironment.isHeadless();
  }
}
