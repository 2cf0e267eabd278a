/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Reads the plug-in's descriptor, META-INF/plugin.xml, as the IDE does: its components, extensions and actions.
 */
package standin.idea;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PluginDescriptor {
  /** A component entry: its implementation, the type it is registered under, whether it keeps per-user state. */
  public static class ComponentEntry {
    public final String implementation;
    public final String key;
    public final boolean workspace;

    ComponentEntry(String implementation, String key, boolean workspace) {
      this.implementation = implementation;
      this.key = key;
      this.workspace = workspace;
    }
  }

  private final Element myRoot;
  private final List<ComponentEntry> myApplicationComponents;
  private final List<ComponentEntry> myProjectComponents;

  public PluginDescriptor(Element root) {
    myRoot = root;
    myApplicationComponents = components("application-components");
    myProjectComponents = components("project-components");
  }

  public static PluginDescriptor load(ClassLoader loader) throws Exception {
    URL url = loader.getResource("META-INF/plugin.xml");
    if (url == null)
      throw new IllegalStateException("no META-INF/plugin.xml on the class path");
    InputStream in = url.openStream();
    try {
      Document document = new SAXBuilder().build(in);
      return new PluginDescriptor(document.getRootElement());
    } finally {
      in.close();
    }
  }

  private List<ComponentEntry> components(String section) {
    List<ComponentEntry> result = new ArrayList<ComponentEntry>();
    for (Object s : myRoot.getChildren(section)) {
      for (Object c : ((Element)s).getChildren("component")) {
        Element component = (Element)c;
        String implementation = component.getChildTextTrim("implementation-class");
        String key = component.getChildTextTrim("interface-class");
        boolean workspace = false;
        for (Object o : component.getChildren("option")) {
          Element option = (Element)o;
          if ("workspace".equals(option.getAttributeValue("name")))
            workspace = Boolean.valueOf(option.getAttributeValue("value")).booleanValue();
        }
        result.add(new ComponentEntry(implementation, key != null ? key : implementation, workspace));
      }
    }
    return result;
  }

  public List<ComponentEntry> getApplicationComponents() {
    return myApplicationComponents;
  }

  public List<ComponentEntry> getProjectComponents() {
    return myProjectComponents;
  }

  /** The implementation classes of the extensions declared for an extension point, e.g. "indexPatternProvider". */
  public List<String> getExtensions(String point) {
    List<String> result = new ArrayList<String>();
    for (Object s : myRoot.getChildren()) {
      Element section = (Element)s;
      if (!"extensions".equals(section.getName()))
        continue;
      for (Object e : section.getChildren()) {
        Element extension = (Element)e;
        if (point.equals(extension.getName()))
          result.add(extension.getAttributeValue("implementation"));
      }
    }
    return result;
  }

  /** The descriptor's actions section, or null. */
  public Element getActions() {
    return myRoot.getChild("actions");
  }
}
