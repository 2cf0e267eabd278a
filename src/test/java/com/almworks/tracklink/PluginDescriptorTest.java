/*
 * Reads META-INF/plugin.xml through the test class loader with JDOM and checks it against the
 * classpath. The version text must equal the bundle's plugin.version. Every component,
 * index-pattern provider and action entry must name a loadable concrete class of the matching IDE
 * type. Action and group ids must be unique, and every reference must point at one of them. check
 * fails on a section with no matching element, so an emptied section is caught as well as a wrong
 * class.
 */
package com.almworks.tracklink;

import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.psi.search.IndexPatternProvider;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * META-INF/plugin.xml names only classes that exist, of the kind its place needs, and its references resolve.
 */
public class PluginDescriptorTest {
  @Test
  public void descriptorNamesOnlyWhatExists() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    Element root = new SAXBuilder().build(loader.getResource("META-INF/plugin.xml")).getRootElement();
    assertEquals(StringBundle.get("plugin.version"), root.getChildTextTrim("version"));

    check(root.getChild("application-components"), "component", ApplicationComponent.class);
    check(root.getChild("project-components"), "component", ProjectComponent.class);
    // The extensions section is looked up in the com.intellij namespace, and check filters its
    // children by that same namespace.
    check(root.getChild("extensions", Namespace.getNamespace("com.intellij")), "indexPatternProvider",
      IndexPatternProvider.class);
    check(root.getChild("actions"), "action", AnAction.class);

    Set<String> ids = new HashSet<String>();
    // Ids are gathered from the whole tree before references are checked, so a reference may point
    // at an action or group declared after it; HashSet.add returning false flags a repeated id.
    for (Iterator<?> i = root.getDescendants(new ElementFilter()); i.hasNext();) {
      Element element = (Element)i.next();
      if (element.getName().equals("action") || element.getName().equals("group"))
        assertTrue("twice: " + element.getAttributeValue("id"), ids.add(element.getAttributeValue("id")));
    }
    assertTrue(ids.contains("TrackLink.ShowSameCodeLinks"));
    for (Iterator<?> i = root.getDescendants(new ElementFilter("reference")); i.hasNext();) {
      String ref = ((Element)i.next()).getAttributeValue("ref");
      assertTrue("no such id: " + ref, ids.contains(ref));
    }
  }

  /** Each element of that name under the section names a concrete class of the given type, and its icon exists. */
  private void check(Element section, String name, Class<?> type) throws ClassNotFoundException {
    int count = 0;
    for (Iterator<?> i = section.getDescendants(new ElementFilter(name, section.getNamespace())); i.hasNext(); count++) {
      Element element = (Element)i.next();
      // Actions carry their class in a class attribute; other elements use implementation, falling
      // back to an implementation-class child.
      String className = element.getAttributeValue(element.getName().equals("action") ? "class" : "implementation");
      if (className == null)
        className = element.getChildTextTrim("implementation-class");
      // Loaded with initialize set to false, so no static initializer of the named class runs
      // during the check.
      Class<?> aClass = Class.forName(className, false, getClass().getClassLoader());
      assertTrue(className, type.isAssignableFrom(aClass) && !Modifier.isAbstract(aClass.getModifiers()));
      String icon = element.getAttributeValue("icon");
      if (icon != null)
        assertNotNull(icon, getClass().getResource(icon));
    }
    assertFalse(name, count == 0);
  }
}
