// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

public enum ConnectorProperty {
  /** the name the connector reports to the tracker */
  NAME,
  SHORT_NAME
}
