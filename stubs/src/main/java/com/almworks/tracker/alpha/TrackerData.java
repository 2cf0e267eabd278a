// Stand-in for the desktop tracker application: what it holds, read from a workspace folder's tracker.properties
// (the format is in the README).
package com.almworks.tracker.alpha;

import com.almworks.tracker.eapi.alpha.TrackerApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TrackerData {
  private static final Pattern KEY = Pattern.compile("(artifact|collection)\\.(.+)\\.(url|name)");

  final String myName;
  /** null when the file names none */
  final TrackerApplication myApplication;
  final boolean myRunning;
  /** server prefixes the tracker has connections for */
  final List<String> myConnections = new ArrayList<String>();
  final Map<String, Artifact> myArtifacts = new LinkedHashMap<String, Artifact>();
  final Map<String, Collection> myCollections = new LinkedHashMap<String, Collection>();
  final long myTimestamp;

  /**
   * @throws IOException when the file cannot be read
   * @throws IllegalArgumentException when a value is malformed
   */
  TrackerData(File file) throws IOException {
    Properties p = new Properties();
    Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
    try {
      p.load(reader);
    } finally {
      reader.close();
    }
    myName = p.getProperty("tracker.name", file.getAbsoluteFile().getParentFile().getName());
    String application = p.getProperty("tracker.application", "").trim();
    myApplication = application.length() == 0 ? null : TrackerApplication.valueOf(application);
    myRunning = Boolean.parseBoolean(p.getProperty("tracker.running", "true").trim());
    myTimestamp = file.lastModified();
    Map<String, String> urlsByKey = new LinkedHashMap<String, String>();
    for (String name : new TreeSet<String>(p.stringPropertyNames())) {
      Matcher m = KEY.matcher(name);
      if (!m.matches())
        continue;
      String k = m.group(2), prefix = m.group(1) + "." + k + ".";
      if (m.group(1).equals("artifact") && m.group(3).equals("url")) {
        String url = p.getProperty(name).trim();
        String id = p.getProperty(prefix + "id", idOf(url)).trim();
        myArtifacts.put(url, new Artifact(id, p.getProperty(prefix + "summary", "").trim(),
          p.getProperty(prefix + "description", "").trim(),
          Boolean.parseBoolean(p.getProperty(prefix + "local", "true").trim())));
        urlsByKey.put(k, url);
      }
    }
    for (String name : new TreeSet<String>(p.stringPropertyNames())) {
      Matcher m = KEY.matcher(name);
      if (!m.matches() || !m.group(1).equals("collection") || !m.group(3).equals("name"))
        continue;
      String prefix = "collection." + m.group(2) + ".";
      List<String> members = new ArrayList<String>();
      for (String member : words(p.getProperty(prefix + "artifacts", ""))) {
        String url = urlsByKey.containsKey(member) ? urlsByKey.get(member) : member;
        if (!members.contains(url))
          members.add(url);
      }
      myCollections.put(m.group(2), new Collection(m.group(2), p.getProperty(name).trim(), members,
        Boolean.parseBoolean(p.getProperty(prefix + "default", "false").trim())));
    }
    String connections = p.getProperty("tracker.connections");
    if (connections != null) {
      myConnections.addAll(words(connections));
    } else {
      for (String url : myArtifacts.keySet())
        myConnections.add(serverOf(url));
    }
  }

  private static List<String> words(String s) {
    s = s.trim();
    return s.length() == 0 ? new ArrayList<String>() : Arrays.asList(s.split("\\s+"));
  }

  /** scheme://host[:port]/ of a URL */
  static String serverOf(String url) {
    int start = url.indexOf("://");
    int end = url.indexOf('/', start < 0 ? 0 : start + 3);
    return end < 0 ? url + "/" : url.substring(0, end + 1);
  }

  /** the URL's tail after the last '=' or '/' */
  static String idOf(String url) {
    return url.substring(Math.max(url.lastIndexOf('='), url.lastIndexOf('/')) + 1);
  }

  static final class Artifact {
    final String myId;
    final String mySummary;
    final String myDescription;
    /** false: the tracker knows the issue but has not downloaded it */
    final boolean myLocal;

    Artifact(String id, String summary, String description, boolean local) {
      myId = id;
      mySummary = summary;
      myDescription = description;
      myLocal = local;
    }
  }

  static final class Collection {
    final String myId;
    final String myName;
    final List<String> myUrls;
    final boolean myDefault;

    Collection(String id, String name, List<String> urls, boolean isDefault) {
      myId = id;
      myName = name;
      myUrls = urls;
      myDefault = isDefault;
    }

    /** shown in the pick dialog */
    public String toString() {
      return myName;
    }
  }
}
