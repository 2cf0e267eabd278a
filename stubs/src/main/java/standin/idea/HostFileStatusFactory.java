/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * File statuses and difference types, the values the OpenAPI's FileStatus and DifferenceType constants hold.
 */
package standin.idea;

import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusFactory;
import com.intellij.openapi.vcs.checkin.DifferenceType;

import java.awt.Color;

/**
 * Builds file statuses and the four difference types as plain value objects; a difference type's
 * foreground is its file status's colour, or null when it has no status.
 */
abstract class HostFileStatusFactory implements FileStatusFactory {
  public FileStatus createFileStatus(String id, String text, Color color) {
    return Stubs.create(Status.class, id, text, color);
  }

  public DifferenceType createDifferenceTypeInserted() {
    return Stubs.create(Difference.class, "Inserted", FileStatus.ADDED, new Color(0xBA, 0xEE, 0xBA));
  }

  public DifferenceType createDifferenceTypeDeleted() {
    return Stubs.create(Difference.class, "Deleted", FileStatus.DELETED, new Color(0xCB, 0xCB, 0xCB));
  }

  public DifferenceType createDifferenceTypeNotChanged() {
    return Stubs.create(Difference.class, "Not changed", FileStatus.NOT_CHANGED, null);
  }

  public DifferenceType createDifferenceTypeModified() {
    return Stubs.create(Difference.class, "Modified", FileStatus.MODIFIED, new Color(0xBC, 0xCF, 0xF9));
  }

  abstract static class Status implements FileStatus {
    private final String myId;
    private final String myText;
    private final Color myColor;

    protected Status(String id, String text, Color color) {
      myId = id;
      myText = text;
      myColor = color;
    }

    public String getText() {
      return myText;
    }

    public Color getColor() {
      return myColor;
    }

    public String toString() {
      return myId;
    }
  }

  abstract static class Difference implements DifferenceType {
    private final String myName;
    private final FileStatus myStatus;
    private final Color myBackground;

    protected Difference(String name, FileStatus status, Color background) {
      myName = name;
      myStatus = status;
      myBackground = background;
    }

    public String getDisplayName() {
      return myName;
    }

    public Color getForegroung() {
      return myStatus != null ? myStatus.getColor() : null;
    }

    public Color getBackgroung() {
      return myBackground;
    }

    public String toString() {
      return myName;
    }
  }
}
