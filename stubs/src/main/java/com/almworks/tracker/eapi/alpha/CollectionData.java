// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A tracker collection (a saved issue list): its id, whether the tracker still has it, and its properties.
 */
public class CollectionData {
  /** the collection name, a String */
  public static final String COLLECTION_NAME = "name";
  /** an optional javax.swing.Icon */
  public static final String COLLECTION_ICON = "icon";

  private final String myCollectionId;
  private final boolean myValid;
  private final Map<String, Object> myProperties;

  public CollectionData(String collectionId, boolean valid, Map<String, ?> properties) {
    myCollectionId = collectionId;
    myValid = valid;
    myProperties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
  }

  public String getCollectionId() {
    return myCollectionId;
  }

  public boolean isValid() {
    return myValid;
  }

  public Object getProperty(String key) {
    return myProperties.get(key);
  }
}
