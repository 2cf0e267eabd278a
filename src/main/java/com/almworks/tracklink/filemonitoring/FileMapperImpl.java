/*
 * Records, for one project identified by its project file URL, which URLs were active while each
 * file was edited. activateURLs and deactivateURLs change the active set and notify listeners.
 * fileChanged copies the active set into the file's entry, and getModifiedFiles does the reverse
 * lookup. writeExternal and readExternal save the file map and the active set to XML and rebuild
 * them from it.
 */
package com.almworks.tracklink.filemonitoring;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.Lifespan;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.localVcs.LocalVcs;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileMapperImpl implements FileMapper {
	private static final String FILE_ELEM = "fileAssociations";
	private static final String FILE_URL_ATTR = "fileURL";
	private static final String URL_ELEM = "URL";
	private static final String URL_VALUE_ATTR = "urlValue";
	private static final String ACTIVE_URL_ELEM = "activeURL";
	private final Set<String> myActiveUrls = new HashSet<String>();
	/**
	 * Maps a file's URL to every URL that was active during any of its recorded changes.
	 */
	private final Map<String, Set<String>> myFileMap = new HashMap<String, Set<String>>();
	private final List<Runnable> myListeners = new ArrayList<Runnable>();
	private final String myProjectUrl;

	public FileMapperImpl(String projectUrl) {
		myProjectUrl = projectUrl;
	}

	public boolean isURLActive(String url) {
		return myActiveUrls.contains(url);
	}

	public void activateURLs(Collection<String> urls) {
		// Listeners run only when the set actually changes, so activating URLs that are already
		// active notifies nobody.
		if (myActiveUrls.addAll(urls))
			for (Runnable runnable : myListeners) {
				runnable.run();
			}
	}

	public void deactivateURLs(Collection<String> urls) {
		if (myActiveUrls.removeAll(urls))
			for (Runnable runnable : myListeners) {
				runnable.run();
			}
	}

	public void forgetFiles(@NotNull VirtualFile[] files) {
		for (VirtualFile file : files) {
			myFileMap.remove(file.getUrl());
		}
	}

	public Collection<String> getActiveUrls() {
		return new ArrayList<String>(myActiveUrls);
	}


	@Nullable
	public Collection<String> getURLs(@NotNull VirtualFile file) {
		return myFileMap.get(file.getUrl());
	}

	public boolean hasNoAssociations() {
		return myFileMap.isEmpty();
	}

	public boolean hasNoData() {
		return myFileMap.isEmpty() && myActiveUrls.isEmpty();
	}


	public void addActivityChangeListener(final Runnable runnable, Lifespan lifespan) {
		myListeners.add(runnable);
		// Ending the lifespan removes the runnable, so the registration lasts only as long as that
		// lifespan.
		lifespan.add(new Detach() {
			protected void doDetach() {
				myListeners.remove(runnable);
			}
		});
	}

	public void forgetURLs(Collection<String> urls) {
		// Files whose sets become empty stay in the map, so hasNoAssociations stays false after
		// this call.
		Set<String> fileURLs = myFileMap.keySet();
		for (String fileURL : fileURLs) {
			myFileMap.get(fileURL).removeAll(urls);
		}
	}

	public void fileChanged(@NotNull VirtualFile file) {
		// While nothing is active, edits are not recorded and no entry is created.
		if (myActiveUrls.isEmpty()) return;
		String fileURL = file.getUrl();
		Set<String> urls = myFileMap.get(fileURL);
		if (urls == null) {
			// The first recorded change of a file snapshots the active set and adds a labelled
			// local history action. Later changes only merge in the URLs that are active at that
			// time.
			urls = new HashSet<String>(myActiveUrls);
			myFileMap.put(fileURL, urls);

			Project project = getProject();
			if (urls.isEmpty() || project == null)
				return;
			TrackLinkPlugin linkPlugin = project.getComponent(TrackLinkPlugin.class);

			List<CodeLinkType> codeLinkTypes = linkPlugin.getModel().getReferenceTypes();
			StringBuffer label = new StringBuffer();
			// Counts only the URLs that some code link type turns into a visual id; other URLs are
			// left out of both the label and the count.
			int typedCount = 0;
			nextUrl:
			for (String url : urls) {
				for (CodeLinkType codeLinkType : codeLinkTypes) {
					String visualID = codeLinkType.getVisualID(url);
					if (visualID == null)
						continue;
					label.append(visualID).append(", ");
					typedCount++;
					// The first link type that matches wins, and the loop moves on to the next
					// URL.
					continue nextUrl;
				}
			}
			// Example: the ids BUG-1 and BUG-2 give "BUG-1, BUG-2, ", and the trailing separator
			// is cut off. With no ids the label is empty, pos is -1 and not equal to -2, so
			// nothing is deleted.
			int pos = label.lastIndexOf(", ");
			if (pos == label.length() - 2)
				label.delete(pos, pos + 2);
			// The action is started and finished at once on the file's path, and its name carries
			// the count and the label.
			LocalVcs.getInstance(project).startAction(StringBundle.get("working.on", typedCount, label.toString()), file.getPath(), false).finish();
		} else {
			urls.addAll(myActiveUrls);
		}
	}

	private Project getProject() {
		Project[] projects = ProjectManager.getInstance().getOpenProjects();
		for (Project project : projects) {
			// As in FileMapperManager, a project without a project file has the "default" URL.
			VirtualFile projectFile = project.getProjectFile();
			if (Comparing.strEqual(projectFile == null ? "default" : projectFile.getUrl(), myProjectUrl))
				return project;
		}
		return null;
	}


	public Collection<VirtualFile> getModifiedFiles(String url) {
		Collection<VirtualFile> result = new ArrayList<VirtualFile>();
		Set<String> files = myFileMap.keySet();
		for (String fileURL : files) {
			// Files whose URL no longer resolves to a virtual file are left out of the result.
			if (myFileMap.get(fileURL).contains(url)) {
				VirtualFile vFile = VirtualFileManager.getInstance().findFileByUrl(fileURL);
				if (vFile != null)
					result.add(vFile);
			}
		}
		return result;
	}


	public void readExternal(final Element element) throws InvalidDataException {
		// Entries read here are added to any already in memory; a file entry that is read twice
		// replaces the earlier set.
		List fileElements = element.getChildren(FILE_ELEM);
		for (Object fileElement : fileElements) {
			HashSet<String> urls = new HashSet<String>();
			Element el = (Element)fileElement;
			String fileURL = el.getAttributeValue(FILE_URL_ATTR);
			List urlElements = el.getChildren(URL_ELEM);
			for (Object urlElement : urlElements) {
				String url = ((Element)urlElement).getAttributeValue(URL_VALUE_ATTR);
				if (url != null)
					urls.add(url);
			}
			myFileMap.put(fileURL, urls);
		}

		List activeURLs = element.getChildren(ACTIVE_URL_ELEM);
		for (Object el : activeURLs) {
			String url = ((Element)el).getAttributeValue(URL_VALUE_ATTR);
			if (url != null)
				myActiveUrls.add(url);
		}
	}

	/**
	 * File entries are written as fileAssociations children holding URL children, followed by one
	 * activeURL element per active URL, all directly under the given element.
	 */
	public void writeExternal(final Element element) throws WriteExternalException {
		Set<String> fileURLs = myFileMap.keySet();
		for (String fileURL : fileURLs) {
			Element fileElement = new Element(FILE_ELEM);
			fileElement.setAttribute(FILE_URL_ATTR, fileURL);
			Set<String> urls = myFileMap.get(fileURL);
			for (String url : urls) {
				Element urlElement = new Element(URL_ELEM);
				urlElement.setAttribute(URL_VALUE_ATTR, url);
				fileElement.addContent(urlElement);
			}
			element.addContent(fileElement);
		}

		for (String activeURL : myActiveUrls) {
			Element urlElement = new Element(ACTIVE_URL_ELEM);
			urlElement.setAttribute(URL_VALUE_ATTR, activeURL);
			element.addContent(urlElement);
		}
	}
}
