/*
 * Throttles a runnable on the AWT event thread so that it runs at most once per minimum period.
 * Requests made in between are coalesced into one later run. A small state machine drives it: IDLE
 * runs at once if the gap has passed. Otherwise a one-shot Swing Timer is armed and the state
 * becomes WAITING. GATING and RUNNING cover the run itself. All public methods assert that they
 * are called on the dispatch thread, where Swing Timer callbacks also arrive.
 */
package com.almworks.util.threads;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

public class AWTBottleneck {
  private final Runnable myRunnable;
  private final long myMinimumPeriod;

  private State myState = State.IDLE;
  private Timer myTimer;
  private final ActionListener myListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      onTimer();
    }
  };
  /**
   * Earliest time in milliseconds at which the next run may start. 0 allows an immediate run.
   */
  private long myNextRunTime = 0;
  /**
   * Requests received since the last run started. Zero means the timer has nothing to deliver.
   */
  private int myPendingRequestsCount = 0;

  public AWTBottleneck(long minimumPeriod, @NotNull final Runnable runnable) {
    assert minimumPeriod > 0;
    myMinimumPeriod = minimumPeriod;
    myRunnable = new Runnable() {
      public void run() {
        doRun(runnable);
      }
    };
  }

  /**
   * Example with minimumPeriod 500: a run finishing at t=1000 sets myNextRunTime to 1500. A
   * request at t=1200 arms a 300 ms timer and moves to WAITING with a count of 1. Further requests
   * only raise the count.
   */
  public void request() {
    assert EventQueue.isDispatchThread();

    boolean runNow = false;

    State state = myState;
    if (state == State.IDLE) {
      long waitTime = myNextRunTime - System.currentTimeMillis();
      if (waitTime <= 0) {
        clearTimer();
        runNow = true;
        assert myPendingRequestsCount == 0;
        myPendingRequestsCount = 0;
        myState = State.GATING;
      } else {
        assert myPendingRequestsCount == 0;
        myPendingRequestsCount++;
        armTimer(waitTime);
        myState = State.WAITING;
      }
    } else
      myPendingRequestsCount++;

    // The run happens after the state update, so a request made from inside the runnable only
    // counts as pending.
    if (runNow) {
      runInGate();
    }
  }

  public void requestDelayed() {
    assert EventQueue.isDispatchThread();
    delay();
    request();
  }

  public void delay() {
    assert EventQueue.isDispatchThread();
    delay(0);
  }

  /**
   * Delays next running at least until current time + max(pause,minimumPeriod)
   * @param pause time to pause
   */
  public void delay(long pause) {
    assert EventQueue.isDispatchThread();
    // Never moves the next run earlier. For example, delay(100) at t=1000 with a minimum of 500
    // gives at least 1500.
    myNextRunTime = Math.max(myNextRunTime, System.currentTimeMillis() + Math.max(pause, myMinimumPeriod));
  }

  private void armTimer(long waitTime) {
    Timer timer = new Timer((int)waitTime, myListener);
    timer.setRepeats(false);
    myTimer = timer;
    timer.start();
  }

  private void clearTimer() {
    final Timer timer = myTimer;
    if (timer != null) {
      timer.stop();
      myTimer = null;
    }
  }

  private void doRun(Runnable runnable) {
    // Runs only when entered through runInGate after a request or timer has set GATING.
    if (myState != State.GATING) {
      assert false : myState;
      return;
    }
    myState = State.RUNNING;
    try {
      runnable.run();
    } catch (Exception e) {
      Logger.getLogger("com.almworks").log(Level.SEVERE, "delayed execution error", e);
    } finally {
      try {
        // Every run pushes the next one at least minimumPeriod away. If requests arrived during
        // the run, the timer is armed for that gap and the state becomes WAITING.
        delay();
        if (myPendingRequestsCount > 0) {
          long waitTime = myNextRunTime - System.currentTimeMillis();
          assert waitTime > 0;
          if (waitTime > 0) {
            armTimer(waitTime);
            if (myState == State.RUNNING)
              myState = State.WAITING;
            else
              assert false : myState;
          } else {
            myState = State.IDLE;
          }
        } else {
          if (myState == State.RUNNING)
            myState = State.IDLE;
          else
            assert false : myState;
        }
      } catch (Exception e) {
        Logger.getLogger("com.almworks").log(Level.SEVERE, "delayed execution error", e);
      }
    }
  }

  private void onTimer() {
    boolean runNow = false;
    // Ignores a firing with nothing pending. If delay() pushed myNextRunTime later meanwhile, the
    // timer is re-armed for the remainder instead of running.
    if (myState == State.WAITING && myPendingRequestsCount > 0) {
      clearTimer();
      long waitTime = myNextRunTime - System.currentTimeMillis();
      if (waitTime <= 0) {
        runNow = true;
        myPendingRequestsCount = 0;
        myState = State.GATING;
      } else {
        armTimer(waitTime);
      }
    }
    if (runNow)
      runInGate();
  }

  private void runInGate() {
    assert EventQueue.isDispatchThread();
    myRunnable.run();
  }

  public void clearBacklog() {
    assert EventQueue.isDispatchThread();
    // Drops pending requests and the enforced gap, so the next request runs at once. A run already
    // in GATING or RUNNING keeps its state.
    myNextRunTime = 0;
    myPendingRequestsCount = 0;
    clearTimer();
    if (myState == State.WAITING)
      myState = State.IDLE;
  }

  private enum State {IDLE, WAITING, GATING, RUNNING}
}
