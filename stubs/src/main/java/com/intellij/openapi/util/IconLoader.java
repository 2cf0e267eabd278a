/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Takes the place of the OpenAPI jar's IconLoader (this class comes first on the class path): the jar's one asks the
 * JDK for its caller through an API that JDK 9 removed. Icons are loaded from the class path; a missing icon is a
 * blank one, never an error (the IDE's own art is not here).
 */
package com.intellij.openapi.util;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {
  private IconLoader() {
  }

  public static Icon getIcon(String path) {
    return getIcon(path, IconLoader.class);
  }

  public static Icon getIcon(String path, Class aClass) {
    URL url = aClass.getResource(path.startsWith("/") || aClass != IconLoader.class ? path : "/" + path);
    return url != null ? new ImageIcon(url) : blank();
  }

  private static Icon blank() {
    return new Icon() {
      public int getIconHeight() {
        return 16;
      }

      public int getIconWidth() {
        return 16;
      }

      public void paintIcon(Component c, Graphics g, int x, int y) {
      }
    };
  }
}
