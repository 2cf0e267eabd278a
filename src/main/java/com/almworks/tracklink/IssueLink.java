package com.almworks.tracklink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An issue the user points at: in a comment, on the dashboard or in the data context ("IssueLink").
 */
public interface IssueLink {
  @NotNull
  String getURL();

  /**
   * The text naming the issue where the link was found, if any.
   */
  @Nullable
  String getIssueName();
}
