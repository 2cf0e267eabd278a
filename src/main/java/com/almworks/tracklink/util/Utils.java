/*
 * Static helpers for the tracker-linking plugin. They normalize Bugzilla and JIRA base URLs, turn
 * '&'-marked button text into a mnemonic, clamp editor offsets to line bounds, test modifier keys,
 * read JDOM attributes, and find project or application components from an action's data context.
 * The context helpers build on one another: getIssueLink and getIssueLinks go through
 * getTrackLinkPlugin and getDashboard, which both read the "project" data key. startDeskzilla
 * combines getConnector with the plugin model to launch the tracker when no connected status is
 * reported. The class keeps no per-call state; its fields are a color, a shared empty array and a
 * compiled pattern.
 */
package com.almworks.tracklink.util;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.ConnectionState;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracker.eapi.alpha.TrackerConnectionStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracker.eapi.alpha.TrackerStarter;
import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.TrackLinkCaches;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.highlight.URLTextRange;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Utils {
  public static final Color ERROR_COLOR = Color.RED;

  /**
   * Zero-length result that getUrls returns for null or empty input, so those calls allocate no
   * new array.
   */
  private static final String[] EMPTY_STRING_ARRAY = new String[0];


  /**
   * Null-safe equality: two nulls are equal, and a null against a non-null is unequal without
   * calling equals.
   */
  public static boolean equals(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }

  public static String normalizeBugzillaURL(@NonNls String urlString) throws MalformedURLException {
    if (urlString == null)
      throw new MalformedURLException("Null URL");
    urlString = urlString.trim();
    if (urlString.length() == 0)
      throw new MalformedURLException("Empty URL");
    URL url;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      // Only a missing scheme is repaired; a string that already contains "://" but still fails,
      // such as one with an unknown protocol, is rethrown unchanged.
      if (urlString.indexOf("://") >= 0)
        throw e;
      urlString = "http://" + urlString;
      url = new URL(urlString);
    }
    String path = url.getPath();
    if (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    // A path ending in a script name keeps only the directory before its last '/', so
    // "/show_bug.cgi" becomes the empty path.
    if (path.endsWith(".cgi")) {
      int k = path.lastIndexOf('/');
      if (k >= 0)
        path = path.substring(0, k);
    }
    // Rebuilding from protocol, host, port and path discards the query, fragment and user info; a
    // port of -1 stays absent from the external form.
    url = new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
    String result = url.toExternalForm();
    if (!result.endsWith("/"))
      result += "/";
    if (StringUtil.isEmpty(url.getHost()))
      throw new MalformedURLException("Empty host");
    return result;
  }

  public static String normalizeJIRAURL(@NonNls String urlString) throws MalformedURLException {
    if (urlString == null)
      throw new MalformedURLException("Null URL");
    urlString = urlString.trim();
    if (urlString.length() == 0)
      throw new MalformedURLException("Empty URL");
    URL url;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      if (urlString.indexOf("://") >= 0)
        throw e;
      urlString = "http://" + urlString;
      url = new URL(urlString);
    }
    String path = url.getPath();
    if (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    int i = path.lastIndexOf("/browse/");
    if (i != -1)
      path = path.substring(0, i);
    i = path.lastIndexOf("/secure/");
    if (i != -1)
      path = path.substring(0, i);

    url = new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
    String result = url.toExternalForm();
    if (!result.endsWith("/"))
      result += "/";
    if (StringUtil.isEmpty(url.getHost()))
      throw new MalformedURLException("Empty host");
    return result;
  }

  /**
   * Buttons that already have a mnemonic are left alone. Otherwise the '&' markers are removed
   * from the text, "&&" yields a literal '&', and the character after a single '&' becomes the
   * mnemonic, upper-cased if it is a-z. Example: "Save &As" becomes the text "Save As" with
   * mnemonic 'A' at visible index 5. With several markers the last one wins; with none, the
   * mnemonic is set to 0. A lone trailing '&' is dropped.
   */
  @NotNull
  public static void setMnemonicIfNeed(AbstractButton button) {
    if(button.getMnemonic() != '\0') return;
    String textWithMnemonic = button.getText();

    // collect text without any mnemonic
    StringBuffer visibleName = new StringBuffer();

    boolean ampFound = false;
    int actualIndex = 0;

    int mnemonicIndex = -1;
    for(int i = 0; i < textWithMnemonic.length(); i++) {
      char c = textWithMnemonic.charAt(i);
      if(ampFound) {
        // actualIndex tracks the position in visibleName, so this cancels the increment taken for
        // the preceding '&'.
        actualIndex--;
        if(c == '&') {
          visibleName.append(c);
        } else {
          mnemonicIndex = actualIndex;
          visibleName.append(c);
        }
        ampFound = false;
      } else if(c == '&')
      {ampFound = true;}     else
      {visibleName.append(c);}
      actualIndex++;
    }

    button.setText(visibleName.toString());
    char mChar = 0;
    if(mnemonicIndex != -1) {
      mChar =  visibleName.charAt(mnemonicIndex);
      // Subtracting 32 maps ASCII lower case to upper case, for example 'a' (97) to 'A' (65).
      if(mChar >= 'a' && mChar <= 'z') mChar = (char)(mChar - 32);
    }
    button.setMnemonic(mChar);
  }

  /**
   * Builds the bundle key "artifact.status." plus the status's external name, using "UNKNOWN" when
   * the status is null.
   */
  public static String getStatusPresentation(ArtifactInfoStatus status) {
      return StringBundle.get("artifact.status." + (status != null ? status.getExternalName() : "UNKNOWN"));
  }

  /**
   * Returns null for a null state or any state other than the four listed.
   */
  public static String getConnectionStatePresentation(ConnectionState state) {
    if (state == ConnectionState.CONNECTED)
      return StringBundle.get("connectionstate.connected");
    else if (state == ConnectionState.CONNECTION_CLOSED)
      return StringBundle.get("connectionstate.connection_closed");
    else if (state == ConnectionState.CONNECTION_FAILED)
      return StringBundle.get("connectionstate.connection_failed");
    else if (state == ConnectionState.NOT_CONNECTED)
      return StringBundle.get("connectionstate.not_connected");
    else
      return null;
  }

  /**
   * After clamping to [0, text length], an offset equal to the text length, as with a caret at the
   * very end, is mapped to the last line instead of being passed to getLineNumber.
   */
  public static int getStartLineOffset(@NotNull Editor editor, int offset) {
    offset = ensureInBounds(editor, offset);
    Document document = editor.getDocument();
    int lineCount = document.getLineCount();
    int textLength = document.getTextLength();
    int lineNumber;
    if (offset < 0)
      lineNumber = 0;
    else
      if (offset < textLength)
        lineNumber = document.getLineNumber(offset);
      else
        lineNumber = lineCount - 1;
    // If the document reports no lines, lineNumber is -1, and offset 0 is returned instead of
    // querying a nonexistent line.
    if (lineNumber >= 0 && lineNumber < lineCount)
      return document.getLineStartOffset(lineNumber);
    else
      return 0;
  }

  /**
   * Mirror of getStartLineOffset that returns the end offset of the line containing the clamped
   * offset, or 0 when no line is in range.
   */
  public static int getEndLineOffset(@NotNull Editor editor, int offset) {
    offset = ensureInBounds(editor, offset);
    Document document = editor.getDocument();
    int lineCount = document.getLineCount();
    int textLength = document.getTextLength();
    int lineNumber;
    if (offset < 0)
      lineNumber = 0;
    else if (offset < textLength)
      lineNumber = document.getLineNumber(offset);
    else
      lineNumber = lineCount - 1;
    if (lineNumber >= 0 && lineNumber < lineCount)
      return document.getLineEndOffset(lineNumber);
    else
      return 0;
  }

  public static int ensureInBounds(@NotNull Editor editor, int offset) {
    return ensureInBounds(offset, 0, editor.getDocument().getTextLength());
  }

  /**
   * Clamps value between the two bounds even when they are passed in either order. Example with
   * bounds 10 and 3: value 12 gives min(12,10)=10, then max(10,3)=10; value 1 gives min(1,10)=1,
   * then max(1,3)=3.
   */
  public static int ensureInBounds(int value, int minValue, int maxValue) {
    return Math.max(Math.min(value, Math.max(minValue, maxValue)), Math.min(minValue, maxValue));
  }

  /**
   * Treats both ranges as closed, so touching ranges count: [0,5] and [5,9] give 5 <= 5, which is
   * true.
   */
  public static boolean intersectOrBound(int start1, int end1, int start2, int end2) {
    return Math.max(start1, start2) <= Math.min(end1, end2);
  }

  /**
   * Strict overlap: the same [0,5] and [5,9] give 5 < 5, which is false, so shared endpoints alone
   * do not count.
   */
  public static boolean intersect(int start1, int end1, int start2, int end2) {
    return Math.max(start1, start2) < Math.min(end1, end2);
  }

  /**
   * On macOS the Meta (Command) key plays the role that Ctrl plays elsewhere; the extended
   * modifier masks reflect the keys held during the event.
   */
  public static boolean isControlOrMetaPressed(InputEvent event) {
    if (SystemInfo.isMac)
      return (event.getModifiersEx() & InputEvent.META_DOWN_MASK) == InputEvent.META_DOWN_MASK;
    else
      return (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;
  }

  public static boolean isAltPressed(InputEvent event) {
    return (event.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK;
  }

  /**
   * Computes the screen point just below the caret line. The caret's logical position is converted
   * to editor coordinates and moved down one line height. The origin of the enclosing scroll
   * pane's visible area is then subtracted before converting from the content component to screen
   * coordinates.
   */
  @Nullable
  public static Point getCaretScreenPoint(@NotNull Editor editor) {
    Point point = editor.logicalPositionToXY(editor.getCaretModel().getLogicalPosition());
    point.translate(0, editor.getLineHeight());
    JScrollPane scrollPane = getJScrollPaneParent(editor.getContentComponent());
    if (scrollPane != null) {
      Point scrollOffset = scrollPane.getVisibleRect().getLocation();
      point.translate(-scrollOffset.x, -scrollOffset.y);
    }
    SwingUtilities.convertPointToScreen(point, editor.getContentComponent());
    return point;
  }

  @Nullable
  private static JScrollPane getJScrollPaneParent(Component c) {
    if (c == null)
      return null;
    if (c instanceof JScrollPane) {
      return (JScrollPane) c;
    }
    return getJScrollPaneParent(c.getParent());
  }

  /**
   * Returns false as soon as the connector, project, plugin, context component or tracker
   * application is missing. If the tracker is not already connected, it is started, in the
   * configured workspace directory when the selector is non-empty. Returns true when the tracker
   * is already connected or the start call did not throw.
   */
  public static boolean startDeskzilla(final AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    TrackerConnector connector = getConnector(dataContext);
    if (connector == null)
      return false;

    Project project = (Project)dataContext.getData("project");
    if (project == null)
      return false;

    TrackLinkPlugin plugin = project.getComponent(TrackLinkPlugin.class);
    if (plugin == null)
      return false;

    Component component = (Component) dataContext.getData("contextComponent");
    if (component == null) {
      return false;
    }

    IssueLinkModel model = plugin.getModel();
    @Nullable String deskzillaWorkspaceSelector = model.getDeskzillaWorkspaceSelector();
    TrackerApplication application = model.getApplication();
    if (application == null)
      return false;

    TrackerStarter starter = connector.getTrackerStarter();
    // A null status means none has been reported yet, and it is treated like a disconnected
    // tracker.
    TrackerConnectionStatus connectionStatus = starter.getConnectionStatus().getValue();
    if (connectionStatus == null || !connectionStatus.isConnected()) {
      try {
        if (deskzillaWorkspaceSelector != null && deskzillaWorkspaceSelector.length() != 0) {
          File workspaceDirectory = new File(deskzillaWorkspaceSelector);
          starter.startTracker(application, workspaceDirectory);
        } else {
          starter.startTracker(application);
        }
      } catch (IOException e1) {
        // The context component checked above anchors this error dialog; a start failure then
        // yields false.
        Messages.showErrorDialog(component, StringBundle.get("popup.cannot_start_deskzilla"), StringBundle.get("popup.cannot_start_deskzilla.title"));
        return false;
      }
    }
    return true;
  }

  @NotNull
  public static <T> T notNull(@Nullable T value, @NotNull T defaultValue) {
    return value != null ? value : defaultValue;
  }


  /**
   * Derives a short label from a URL's last segment. If the last '/' is not the final character,
   * the text after the first later '=' is used when something follows it, else the whole segment.
   * Examples: ".../show_bug.cgi?id=42" gives "42" and ".../browse/ABC-7" gives "ABC-7". Otherwise
   * the result is '~' plus the last three characters, so "abcdef" gives "~def".
   */
  public static String getHackedID(String url) {
    int i = url.lastIndexOf('/');
    if (i > -1 && i < url.length() - 1) {
      int p = url.indexOf('=', i);
      if (p > -1 && p < url.length() - 1) {
        return url.substring(p+1);
      }
        return url.substring(i+1);
    }
    return "~" + (url.length() > 3 ? url.substring(url.length() - 3) : url);
  }

  public static boolean isDeskzillaConnected(DataContext dataContext) {
    TrackerConnector connector = getConnector(dataContext);
    // A status not known yet counts as not connected.
    TrackerConnectionStatus status = connector == null ? null : connector.getTrackerStarter().getConnectionStatus().getValue();
    return status != null && status.isConnected();
  }

  /**
   * Returns null when the data context has no project or the project has no Dashboard component.
   */
  @Nullable
  public static TrackerConnector getConnector(DataContext dataContext) {
    Dashboard dashboard = getDashboard(dataContext);
    if (dashboard == null) {
      return null;
    }
    return dashboard.getConnector();
  }

  public static Dashboard getDashboard(DataContext dataContext) {
    Project project = (Project)dataContext.getData("project");
    if (project == null) {
      return null;
    }
    return project.getComponent(Dashboard.class);
  }

  public static TrackLinkPlugin getTrackLinkPlugin(@NotNull DataContext dataContext) {
    Project project = (Project)dataContext.getData("project");
    if (project == null) {
      return null;
    }
    return project.getComponent(TrackLinkPlugin.class);
  }

  /**
   * Tries sources in order of priority: an explicit "IssueLink" data value, then the URL range the
   * plugin's parser finds at the context, then, only if requested, the dashboard's single selected
   * artifact wrapped as a link.
   */
  public static IssueLink getIssueLink(DataContext context, boolean lookAtDashboard) {
    IssueLink issueLink = (IssueLink)context.getData("IssueLink");
    if (issueLink != null) {
      return issueLink;
    }
    TrackLinkPlugin plugin = getTrackLinkPlugin(context);
    if (plugin == null) {
      return null;
    }
    URLTextRange range = plugin.getParser().getURLTextRange(context);
    if (range != null) {
      return range;
    }
    if (lookAtDashboard) {
      Dashboard dashboard = getDashboard(context);
      ArtifactInfo artifactInfo = dashboard.getSingleSelectedArtifact();
      if (artifactInfo != null) {
        return getIssueLink(artifactInfo);
      }
    }
    return null;
  }

  /**
   * Selected tree nodes take precedence, and each one becomes a link. Without them, the result
   * holds at most the URL range at the context. Null is returned only when there are no nodes and
   * no plugin; an empty list means the plugin found no range.
   */
  public static Collection<IssueLink> getIssueLinks(DataContext context) {
    List<IssueLink> result = new ArrayList<IssueLink>();
    Collection<ArtifactInfoNode> infos = (Collection<ArtifactInfoNode>)context.getData("ArtifactInfoNodes");
    if (infos != null && infos.size() > 0) {
      for(ArtifactInfoNode infoNode : infos) {
        result.add(getIssueLink(infoNode.getUserObject()));
      }
    } else {
      TrackLinkPlugin plugin = getTrackLinkPlugin(context);
      if (plugin == null) {
        return null;
      }
      URLTextRange range = plugin.getParser().getURLTextRange(context);
      if (range != null) {
        result.add(range);
      }
    }
    return result;
  }

  @NotNull
  private static IssueLink getIssueLink(@NotNull final ArtifactInfo artifactInfo) {
    return new IssueLink() {
      @NotNull
      public String getURL() {
        return artifactInfo.getUrl();
      }

      @Nullable
      public String getIssueName() {
        return artifactInfo.getPresentation(GenericKeys.SUMMARY);
      }
    };
  }

  /**
   * In the "TracklinkPopups" place, disabled actions are hidden rather than greyed out; elsewhere
   * their visibility is left untouched.
   */
  public static void checkVisibility(AnActionEvent e) {
    if (e == null) {
      return;
    }
    if ("TracklinkPopups".equals(e.getPlace())) {
      e.getPresentation().setVisible(e.getPresentation().isEnabled());
    }
  }

  /**
   * Builds a horizontal toolbar from a registered action group. If the id is unknown or names a
   * plain action, it logs an error and returns null.
   */
  @Nullable
  public static ActionToolbar createActionToolbar(@NonNls String groupId) {
    AnAction anAction = ActionManager.getInstance().getAction(groupId);
    if(anAction instanceof ActionGroup) {
      return ActionManager.getInstance().createActionToolbar("unknown", (ActionGroup)anAction, true);
    } else {
      Log.error("Cannot find ActionGroup by id: " + groupId);
      return null;
    }
  }

  /**
   * A missing attribute yields null, which Boolean.parseBoolean reads as false.
   */
  public static boolean getBooleanValue(Element element, String attrName) {
    return Boolean.parseBoolean(element.getAttributeValue(attrName));
  }

  /**
   * A missing attribute passes null to parseInt, which throws NumberFormatException, so the
   * default covers both absent and non-numeric values.
   */
  public static int getIntValue(Element element, String attrName, int defaultValue) {
    try {
      return Integer.parseInt(element.getAttributeValue(attrName));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Null when the application has no TrackLinkCaches component registered.
   */
  @Nullable
  public static ArtifactInfoCache getArtifactInfoCache() {
    TrackLinkCaches caches =
      ApplicationManager.getApplication().getComponent(TrackLinkCaches.class);
    if (caches == null) {
      return null;
    }
    return caches.getArtifactInfoCache();
  }

  @Nullable
  public static VCSCache getVCSCache(Project project) {
    TrackLinkCaches caches =
      ApplicationManager.getApplication().getComponent(TrackLinkCaches.class);
    if (caches == null) {
      return null;
    }
    return caches.getVCSCacheManager().getVCSCache(project);
  }

  /**
   * Unlike getBooleanValue, the default applies only when the attribute is absent; any present
   * value other than "true" (ignoring case) is false.
   */
  public static boolean getBooleanAttribute(Element element, String attrName, boolean defaultValue) {
    String attributeValue = element.getAttributeValue(attrName);
     return attributeValue == null ? defaultValue : Boolean.parseBoolean(attributeValue);
  }

  public static void toFront(Window window) {
    window.toFront();
    window.requestFocus();
    window.toFront();
  }

  /**
   * Casts object to clazz when it is an instance, and returns null for a null or non-matching
   * object instead of throwing.
   */
  public static <T> T asClass(Class<T> clazz, Object object) {
    if (object == null)
      return null;
    if (clazz.isInstance(object))
      return (T) object;
    else
      return null;
  }

  /**
   * Matches a line followed by at least two lines that start with optional whitespace and then
   * "at".
   */
  private static Pattern STACKTRACE_PATTERN = Pattern.compile("[^\n]+(\n\\s*at[^\n]+){2,}", Pattern.MULTILINE);

  /**
   * Does nothing for a null project or when the window manager suggests no window for it.
   */
  public static void toFront(Project project) {
    if (project != null) {
      Window window = WindowManager.getInstance().suggestParentWindow(project);
      if (window != null) {
        Utils.toFront(window);
      }
    }
  }

  /**
   * Copies each link's URL in iteration order into an array of the collection's size; the
   * assertion rejects a null URL only when assertions are enabled.
   */
  public static String[] getUrls(Collection<IssueLink> links) {
    if (links == null)
      return EMPTY_STRING_ARRAY;
    int size = links.size();
    if (size == 0)
      return EMPTY_STRING_ARRAY;
    String[] urls = new String[size];

    Iterator<IssueLink> ii = links.iterator();
    int i = 0;
    while (ii.hasNext()) {
      String url = ii.next().getURL();
      assert url != null;
      urls[i] = url;
      i++;
    }
    return urls;
  }

}
