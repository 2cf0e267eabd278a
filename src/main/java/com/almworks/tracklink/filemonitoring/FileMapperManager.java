/*
 * Hands out one FileMapper per project, keyed by the project file URL, or "default" when the
 * project has no file, and creates each mapper on first request. All mappers are saved under a
 * single manager element with one FileMapper child per project, and reading recreates them from
 * those children.
 */
package com.almworks.tracklink.filemonitoring;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.HashMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class FileMapperManager {
	private static final String MANAGER_ELEM = "TrackLink.FileMapperManager";
	private static final String MAPPER_ELEM = "FileMapper";
	private static final String PROJECT_ATTR = "projectURL";
	private final Map<String, FileMapper> myMap = new HashMap<String, FileMapper>();

	@NotNull
	public FileMapper getFileMapper(@NotNull Project project) {
		VirtualFile projectFile = project.getProjectFile();
		String projectUrl = projectFile == null ? "default" : projectFile.getUrl();
		FileMapper mapper = myMap.get(projectUrl);
		if (mapper == null) {
			mapper = new FileMapperImpl(projectUrl);
			myMap.put(projectUrl, mapper);
		}
		return mapper;
	}

	public void readExternal(Element element) throws InvalidDataException {
		Element managerElement = element.getChild(MANAGER_ELEM);
		if (managerElement == null)
			return;
		// Children without a project URL are skipped. A URL that is already mapped fails the
		// assertion; with assertions off, its data is read into the existing mapper.
		List list = managerElement.getChildren(MAPPER_ELEM);
		for (Object o : list) {
			Element mapperElem = (Element)o;
			String projectURL = mapperElem.getAttributeValue(PROJECT_ATTR);
			if (projectURL == null)
				continue;
			FileMapper fileMapper = myMap.get(projectURL);
			if (fileMapper != null) {
				assert false : projectURL;
			} else {
				fileMapper = new FileMapperImpl(projectURL);
				myMap.put(projectURL, fileMapper);
			}
			fileMapper.readExternal(mapperElem);
		}
	}

	public void writeExternal(Element element) throws WriteExternalException {
		Element managerElement = new Element(MANAGER_ELEM);
		Set<String> keys = myMap.keySet();
		for (String url : keys) {
			if (url == null)
				continue;
			FileMapper mapper = myMap.get(url);
			// Mappers with neither associations nor active URLs are not written, so they are not
			// recreated on the next read.
			if (mapper.hasNoData())
				continue;
			Element mapperElem = new Element(MAPPER_ELEM);
			mapperElem.setAttribute(PROJECT_ATTR, url);
			mapper.writeExternal(mapperElem);
			managerElement.addContent(mapperElem);
		}
		// The manager element is added even when no mapper was written.
		element.addContent(managerElement);
	}
}
