// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

public enum ArtifactLoadOption {
  NONE, MAYBE_DOWNLOAD, MAYBE_CREATE_CONNECTION_AND_DOWNLOAD
}
