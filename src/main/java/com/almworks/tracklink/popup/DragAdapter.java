/*
 * Makes a component a drag handle for a window. A press records the screen point and the window's
 * location, each drag moves the window by the screen delta since the last event, and a release
 * restores the cursor. The mouse listeners are removed when the given lifespan detaches.
 */
package com.almworks.tracklink.popup;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.Lifespan;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

public class DragAdapter implements MouseListener, MouseMotionListener {
  private boolean onPress = false;

  private Point startPoint = new Point();
  private Point startLocation = new Point();

  private Component myComponent;
  private Window myWindow;
  private Cursor myOldCursor;

  /**
   * The instance is held only by the listeners it registers on the component.
   */
  public static void attachToComponent(Component component, Window window, Lifespan lifespan) {
    new DragAdapter(component, window, lifespan);
  }

  private DragAdapter(Component component, Window window, Lifespan lifespan) {
    myComponent = component;
    myWindow = window;
    myComponent.addMouseListener(this);
    myComponent.addMouseMotionListener(this);
    lifespan.add(new Detach() {
      protected void doDetach() throws Exception {
        myComponent.removeMouseListener(DragAdapter.this);
        myComponent.removeMouseMotionListener(DragAdapter.this);
      }
    });
  }

  public void mousePressed(MouseEvent e) {
    onPress = true;
    myOldCursor = myComponent.getCursor();
    myComponent.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    startPoint = e.getPoint();
    // Screen coordinates are used because the component moves with the window, so
    // component-relative points would shift while dragging.
    SwingUtilities.convertPointToScreen(startPoint, myComponent);
    startLocation = myWindow.getLocation();
  }

  public void mouseReleased(MouseEvent e) {
    onPress = false;
    myComponent.setCursor(myOldCursor);
  }

  public void mouseDragged(MouseEvent e) {
    // Only left-button drags that follow a press on this component move the window.
    if (SwingUtilities.isLeftMouseButton(e) && onPress) {
      Point point = e.getPoint();
      SwingUtilities.convertPointToScreen(point, myComponent);
      // Example: start (100,100) with the window at (400,300), then drag to (110,95); the window
      // moves to (410,295), and both become the new baseline.
      int shiftX = point.x - startPoint.x;
      int shiftY = point.y - startPoint.y;
      Point p = new Point(startLocation.x + shiftX, startLocation.y + shiftY);
      myWindow.setLocation(p);
      startPoint = point;
      startLocation = p;
    }
  }

  public void mouseClicked(MouseEvent e) {}

  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {}

  public void mouseMoved(MouseEvent e) {}
}
