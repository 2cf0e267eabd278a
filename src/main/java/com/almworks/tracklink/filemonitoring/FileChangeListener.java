/*
 * Callback that is told which virtual file had its document changed.
 */
package com.almworks.tracklink.filemonitoring;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileChangeListener {
  void fileChanged(VirtualFile file);
}
