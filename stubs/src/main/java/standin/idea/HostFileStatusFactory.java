/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * File statuses and difference types, the values the OpenAPI's FileStatus and DifferenceType constants hold.
 */
package standin.idea;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusFactory;
import com.intellij.openapi.vcs.checkin.DifferenceType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

class HostFileStatusFactory implements FileStatusFactory {
  private final List<FileStatus> myStatuses = new ArrayList<FileStatus>();

  public synchronized FileStatus createFileStatus(String id, String text, Color color) {
    FileStatus status = new Status(id, text, color);
    myStatuses.add(status);
    return status;
  }

  public synchronized FileStatus[] getAllFileStatuses() {
    return myStatuses.toArray(new FileStatus[myStatuses.size()]);
  }

  public DifferenceType createDifferenceTypeInserted() {
    return new Difference("Inserted", FileStatus.ADDED, new Color(0xBA, 0xEE, 0xBA));
  }

  public DifferenceType createDifferenceTypeDeleted() {
    return new Difference("Deleted", FileStatus.DELETED, new Color(0xCB, 0xCB, 0xCB));
  }

  public DifferenceType createDifferenceTypeNotChanged() {
    return new Difference("Not changed", FileStatus.NOT_CHANGED, null);
  }

  public DifferenceType createDifferenceTypeModified() {
    return new Difference("Modified", FileStatus.MODIFIED, new Color(0xBC, 0xCF, 0xF9));
  }

  public DifferenceType createDifferenceType(String displayName, FileStatus fileStatus, TextAttributesKey color,
    TextAttributesKey left, TextAttributesKey right, Color foreground, Color background)
  {
    return new Difference(displayName, fileStatus, background);
  }

  private static class Status implements FileStatus {
    private final String myId;
    private final String myText;
    private final Color myColor;

    Status(String id, String text, Color color) {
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

    public ColorKey getColorKey() {
      return null;
    }

    public String toString() {
      return myId;
    }
  }

  private static class Difference implements DifferenceType {
    private final String myName;
    private final FileStatus myStatus;
    private final Color myBackground;

    Difference(String name, FileStatus status, Color background) {
      myName = name;
      myStatus = status;
      myBackground = background;
    }

    public String getDisplayName() {
      return myName;
    }

    public FileStatus getFileStatus() {
      return myStatus;
    }

    public Color getForegroung() {
      return myStatus != null ? myStatus.getColor() : null;
    }

    public Color getBackgroung() {
      return myBackground;
    }

    public Color getMiddleStatusColor() {
      return myBackground;
    }

    public TextAttributesKey getColor() {
      return null;
    }

    public TextAttributesKey getDiffColor(int index) {
      return null;
    }

    public String toString() {
      return myName;
    }
  }
}
