// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import java.util.Comparator;

/**
 * One kind of value an {@link ArtifactInfo} carries. The keys are the constants of {@link GenericKeys}.
 */
public final class ArtifactPresentationKey<T> {
  private final String myName;
  private final Class<T> myValueClass;
  private final Comparator<T> myComparator;

  ArtifactPresentationKey(String name, Class<T> valueClass, Comparator<T> comparator) {
    myName = name;
    myValueClass = valueClass;
    myComparator = comparator;
  }

  public String getName() {
    return myName;
  }

  public Class<T> getValueClass() {
    return myValueClass;
  }

  public Comparator<T> getComparator() {
    return myComparator;
  }
}
