/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Takes the place of the OpenAPI jar's IconLoader (this class comes first on the class path): the jar's one asks the
 * JDK for its caller through an API that JDK 9 removed. Icons are loaded from the class path; a missing icon is a
 * blank one, never an error (the IDE's own art is not here).
 */
package com.intellij.openapi.util;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {
  private IconLoader() {
  }

  public static Icon getIcon(String path) {
    return getIcon(path, IconLoader.class);
  }

  public static Icon getIcon(String path, Class aClass) {
    Icon icon = findIcon(path, aClass);
    return icon != null ? icon : blank();
  }

  public static Icon findIcon(String path) {
    return findIcon(path, IconLoader.class);
  }

  public static Icon findIcon(String path, Class aClass) {
    return load(aClass.getResource(path.startsWith("/") || aClass != IconLoader.class ? path : "/" + path));
  }

  public static Icon findIcon(String path, ClassLoader loader) {
    return load(loader.getResource(path.startsWith("/") ? path.substring(1) : path));
  }

  public static Icon getIcon(Image image) {
    return new ImageIcon(image);
  }

  public static void activate() {
  }

  public static Icon getDisabledIcon(Icon icon) {
    if (!(icon instanceof ImageIcon))
      return icon;
    return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)icon).getImage()));
  }

  public static Icon getTransparentIcon(Icon icon) {
    return getTransparentIcon(icon, 0.5f);
  }

  public static Icon getTransparentIcon(final Icon icon, final float alpha) {
    return new Icon() {
      public int getIconHeight() {
        return icon.getIconHeight();
      }

      public int getIconWidth() {
        return icon.getIconWidth();
      }

      public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
        icon.paintIcon(c, g2, x, y);
        g2.dispose();
      }
    };
  }

  private static Icon load(URL url) {
    return url == null ? null : new ImageIcon(url);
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
