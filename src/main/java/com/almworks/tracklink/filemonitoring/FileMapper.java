/*
 * Contract for a per-project record of which URLs are active and which files were changed while
 * each URL was active. It is fed by file change events and saved as JDOM XML.
 */
package com.almworks.tracklink.filemonitoring;

import com.almworks.dup.util.Lifespan;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileMapper extends JDOMExternalizable, FileChangeListener {
	boolean isURLActive(String url);

	void activateURLs(Collection<String> urls);

	void deactivateURLs(Collection<String> urls);

	Collection<String> getActiveUrls();


	void forgetFiles(@NotNull VirtualFile[] files);

	@Nullable
	Collection<String> getURLs(@NotNull VirtualFile file);


	Collection<VirtualFile> getModifiedFiles(String url);


	boolean hasNoAssociations();

	boolean hasNoData();

	void addActivityChangeListener(Runnable runnable, Lifespan lifespan);

	void forgetURLs(Collection<String> urls);
}
