package com.almworks.tracklink.util;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Read-only HTML view. A click on a link goes to the listener added for that link's href.
 */
public class HTMLViewer extends JEditorPane {
  private final Map<String, HyperlinkListener> myLinkListeners = new HashMap<String, HyperlinkListener>();

  public HTMLViewer() {
    setContentType("text/html");
    setEditable(false);
    addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
          return;
        HyperlinkListener listener = myLinkListeners.get(e.getDescription());
        if (listener != null)
          listener.hyperlinkUpdate(e);
      }
    });
  }

  public HTMLViewer(String html, boolean autoStyle) {
    this();
    setAutoStyleEnabled(autoStyle);
    setText(html);
  }

  /**
   * With auto style on, text is shown in the label font rather than in the HTML default font.
   */
  public void setAutoStyleEnabled(boolean enabled) {
    putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.valueOf(enabled));
    if (enabled)
      setFont(UIManager.getFont("Label.font"));
  }

  /**
   * @param href the link's href exactly as written in the HTML
   */
  public void addHyperlinkListener(String href, HyperlinkListener listener) {
    myLinkListeners.put(href, listener);
  }
}
