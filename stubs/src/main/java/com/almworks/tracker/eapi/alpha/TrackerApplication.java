// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

public enum TrackerApplication {
  DESKZILLA, JIRA_CLIENT
}
