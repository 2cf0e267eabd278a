package com.almworks.tracklink.filemonitoring;

import org.jetbrains.annotations.NotNull;

/**
 * Watches the documents of the open editors and tells its listeners which file changed.
 */
public interface FileEditorWatcher {
  void addListener(@NotNull FileChangeListener listener);

  void removeListener(@NotNull FileChangeListener listener);
}
