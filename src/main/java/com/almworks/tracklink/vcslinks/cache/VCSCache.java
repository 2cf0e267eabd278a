/*
 * Per-project store that maps issue URLs to the file revisions of commits whose messages mention
 * those issues. It is saved and restored through JDOM and is refreshed from VCS history when an
 * update is due.
 */
package com.almworks.tracklink.vcslinks.cache;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.highlight.CodeParser;
import com.almworks.tracklink.vcslinks.cache.impl.VirtualFileRevision;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizable;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface VCSCache extends JDOMExternalizable {
  void setProject(@NotNull Project project);

  /**
   * May force refresh of vcs logs.
   */
  Set<VirtualFileRevision> getFiles(String url, @Nullable Boolean refresh);

  Set<String> getAllCachedURLs();

  void updateNextTime();

  boolean isEmpty();

  void clear();

  void setModel(IssueLinkModel issueLinkModel);

  void setParser(CodeParser parser);

  boolean isUpdateNeeded();

  long getLastUpdateTime();
}
