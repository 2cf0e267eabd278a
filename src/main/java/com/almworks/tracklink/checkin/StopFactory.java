/*
 * Commit-handler factory whose handler vetoes every commit: beforeCheckin always returns CANCEL,
 * it offers no configuration panels, and it ignores success and failure callbacks.
 */
package com.almworks.tracklink.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StopFactory extends CheckinHandlerFactory {
  @NotNull
  public CheckinHandler createHandler(CheckinProjectPanel panel) {
    return new CheckinHandler() {
      public @Nullable RefreshableOnComponent getBeforeCheckinConfigurationPanel() {
        return null;
      }

      public @Nullable RefreshableOnComponent getAfterCheckinConfigurationPanel() {
        return null;
      }

      // CANCEL stops the commit before it runs, whatever files or panel are involved.
      public ReturnResult beforeCheckin() {
        return ReturnResult.CANCEL;
      }

      public void checkinSuccessful() {
      }

      public void checkinFailed(List<VcsException> exception) {
      }


    };
  }


}
