/*
 * Tracks the files shown in one project's editors and attaches a PsiLinkHighlighter to each
 * selected file. A selection change starts watching the newly selected file. Closing a file, or a
 * throttled sweep of files that are no longer open, stops that file's highlighter. Each
 * highlighter's document changes are forwarded to the registered FileChangeListeners.
 * projectClosed stops every highlighter and clears the project reference.
 */
package com.almworks.tracklink.filemonitoring;

import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.highlight.CodeParser;
import com.almworks.tracklink.codelinks.highlight.PsiLinkHighlighter;
import com.almworks.util.Log;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.containers.WeakHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileEditorWatcherImpl implements FileEditorManagerListener, FileEditorWatcher {
	/**
	 * Minimum gap, in milliseconds, between two sweeps of checkFiles.
	 */
	private static final long MIN_CHECK_PAUSE = 1000;
	private final Map<VirtualFile, PsiLinkHighlighter> myHighlighters = new WeakHashMap<VirtualFile, PsiLinkHighlighter>();
	private final CodeParser myParser;
	private final ArtifactInfoCache myCache;
	private final List<FileChangeListener> myListeners = new ArrayList<FileChangeListener>(1);
	@Nullable
	private Project myProject;

	private long myLastCheckTime = 0;


	public FileEditorWatcherImpl(Project project, @NotNull CodeParser parser, @NotNull ArtifactInfoCache cache) {
		myProject = project;
		myParser = parser;
		myCache = cache;
	}

	public void fileOpened(FileEditorManager source, VirtualFile file) {
		Log.debug(System.currentTimeMillis() + " fileOpened(" + file.getPresentableName() + ", " + source.getSelectedTextEditor() + ")");
	}

	public void fileClosed(FileEditorManager source, VirtualFile file) {
		unwatch(file);
		Log.debug(System.currentTimeMillis() + " fileClosed(" + file.getPresentableName() + ", " + source.getSelectedTextEditor() + ")");
	}

	public void selectionChanged(FileEditorManagerEvent event) {
		FileEditorManager manager = event.getManager();
		Project project = manager.getProject();
		// Events from another project fail the assertion; with assertions off they are just
		// ignored.
		if (project != myProject) {
			assert false : this;
			return;
		}
		VirtualFile oldFile = event.getOldFile();
		VirtualFile newFile = event.getNewFile();
// Leaving this block with break skips watching, but the sweep below still runs.
NEW:
		{
			if (newFile == null) {
				if (oldFile != null)
					unwatch(oldFile);
				break NEW;
			}
			// A file that is already watched keeps its existing highlighter instead of getting a
			// second one.
			if (myHighlighters.containsKey(newFile))
				break NEW;
			PsiFile newPsiFile = PsiManager.getInstance(project).findFile(newFile);
			if (newPsiFile == null) {
				// file not a PsiFile apparently
				assert false : this + " " + newFile;
				break NEW;
			}

			watch(newFile, newPsiFile, manager.getSelectedTextEditor());
		}
		// The new file is passed as the one to ignore, so the sweep never drops the file that was
		// just selected.
		checkFiles(manager, newFile);
	}

	private void checkFiles(FileEditorManager manager, VirtualFile ignoreFile) {
		long now = System.currentTimeMillis();
		// Example: if the last sweep ran at 5000 ms, a call at 5600 returns here, while a call at
		// 6000 sweeps and resets the time.
		if (now < myLastCheckTime + MIN_CHECK_PAUSE)
			return;
		myLastCheckTime = now;
		// The keys are copied first, because unwatch removes entries from the map during the loop.
		VirtualFile[] files = myHighlighters.keySet().toArray(new VirtualFile[myHighlighters.size()]);
		for (VirtualFile file : files) {
			if (ignoreFile != null && ignoreFile.equals(file))
				continue;
			if (!manager.isFileOpen(file))
				unwatch(file);
		}
	}

	private void watch(final VirtualFile file, PsiFile psiFile, Editor editor) {
		if (editor == null) {
			assert false : this + " " + file;
			return;
		}
		// Without a text editor nothing is stored, so the file stays out of the map and is tried
		// again on a later selection.
		final PsiLinkHighlighter highlighter = new PsiLinkHighlighter(editor, psiFile, myParser, myCache);
		highlighter.addDocumentListener(new DocumentAdapter() {
			public void documentChanged(DocumentEvent e) {
				// The listeners are copied to an array so that one of them can add or remove
				// listeners while being notified.
				Object[] listeners = myListeners.toArray();
				for (Object fileChangeListener : listeners) {
					((FileChangeListener)fileChangeListener).fileChanged(file);
				}
			}
		});
		highlighter.startListen();
		myHighlighters.put(file, highlighter);
	}

	private void unwatch(VirtualFile file) {
		PsiLinkHighlighter highlighter = myHighlighters.remove(file);
		if (highlighter != null)
			highlighter.stopListen();
	}

	/**
	 * Makes every watched highlighter reparse its whole file and then check its comments.
	 */
	public void checkOpenEditors() {
		Collection<PsiLinkHighlighter> psiLinkHighlighters = myHighlighters.values();
		for (PsiLinkHighlighter highlighter : psiLinkHighlighters) {
			highlighter.reparseAll();
			highlighter.checkComments();
		}
	}

	public void projectClosed() {
		Project project = myProject;
		if (project == null)
			return;
		Set<VirtualFile> keys = myHighlighters.keySet();
		VirtualFile[] files = keys.toArray(new VirtualFile[keys.size()]);
		for (VirtualFile file : files) {
			unwatch(file);
		}
		// Clearing the project makes later projectClosed calls return at once, and later selection
		// events then fail the project check.
		myProject = null;
	}

	public void addListener(@NotNull FileChangeListener listener) {
		myListeners.add(listener);
	}

	public void removeListener(@NotNull FileChangeListener listener) {
		myListeners.remove(listener);
	}
}
