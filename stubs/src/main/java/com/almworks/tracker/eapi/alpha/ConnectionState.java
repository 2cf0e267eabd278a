// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

public enum ConnectionState {
  CONNECTED, CONNECTION_CLOSED, CONNECTION_FAILED, NOT_CONNECTED
}
