/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Starts the application from the plug-in's descriptor, opens one folder as a project and closes both again,
 * calling the components as the IDE does. Everything runs on the event thread.
 */
package standin.idea;

import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.NamedJDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.peer.PeerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import standin.idea.dialogs.DialogServices;
import standin.idea.editor.EditorServices;
import standin.idea.ui.UiServices;
import standin.idea.vcs.VcsServices;
import standin.idea.vfs.HostLocalFileSystem;
import standin.idea.vfs.HostVirtualFileManager;

public final class Host {
  private static HostApplication ourApplication;
  private static PluginDescriptor ourDescriptor;
  private static File ourConfigDir;
  private static final List<Object> ourApplicationComponents = new ArrayList<Object>();
  private static HostProject ourProject;
  private static final List<Object> ourProjectComponents = new ArrayList<Object>();
  private static final List<Object> ourWorkspaceComponents = new ArrayList<Object>();

  private Host() {
  }

  public static HostApplication getApplication() {
    return ourApplication;
  }

  public static PluginDescriptor getDescriptor() {
    return ourDescriptor;
  }

  public static HostProject getProject() {
    return ourProject;
  }

  /**
   * Sets the application and its services, then creates the descriptor's application components (state read from
   * configDir) and its extensions. Call on the event thread.
   */
  public static HostApplication startApplication(File configDir) throws Exception {
    ourConfigDir = configDir;
    configDir.mkdirs();
    HostApplication app = Stubs.create(HostApplication.class);
    ourApplication = app;
    HostApplicationManager.setApplication(app);
    ComponentStore store = app.getStore();
    store.register(PeerFactory.class, Stubs.create(HostPeerFactory.class));
    HostLocalFileSystem local = Stubs.create(HostLocalFileSystem.class);
    store.register(LocalFileSystem.class, local);
    store.register(VirtualFileManager.class, Stubs.create(HostVirtualFileManager.class, local));
    ProjectModel.installApplication(app);
    UiServices.installApplication(app);
    DialogServices.installApplication(app);
    EditorServices.installApplication(app);
    VcsServices.installApplication(app);

    ourDescriptor = PluginDescriptor.load(Host.class.getClassLoader());
    for (PluginDescriptor.ComponentEntry entry : ourDescriptor.getApplicationComponents())
      store.declare(Class.forName(entry.key), Class.forName(entry.implementation));
    ourApplicationComponents.addAll(store.createPending());
    for (Object component : ourApplicationComponents)
      readState(component, readFile(new File(configDir, fileName(component) + ".xml")), true);
    for (Object component : ourApplicationComponents)
      if (component instanceof BaseComponent)
        ((BaseComponent)component).initComponent();
    for (String extension : ourDescriptor.getExtensions("indexPatternProvider"))
      store.hold(Class.forName(extension).newInstance());
    UiServices.applicationStarted(app);
    return app;
  }

  /** Opens the folder as the project: its services, then the descriptor's project components. */
  public static HostProject openProject(File folder) throws Exception {
    HostProject project = Stubs.create(HostProject.class, folder, ourApplication.getStore());
    ourProject = project;
    ProjectModel.installProject(project);
    UiServices.installProject(project);
    EditorServices.installProject(project);
    VcsServices.installProject(project);

    ComponentStore store = project.getStore();
    List<Class<?>> workspaceKeys = new ArrayList<Class<?>>();
    for (PluginDescriptor.ComponentEntry entry : ourDescriptor.getProjectComponents()) {
      Class<?> key = Class.forName(entry.key);
      store.declare(key, Class.forName(entry.implementation));
      if (entry.workspace)
        workspaceKeys.add(key);
    }
    ourProjectComponents.addAll(store.createPending());
    for (Class<?> key : workspaceKeys)
      ourWorkspaceComponents.add(store.getComponent(key));
    Element shared = readFile(project.getProjectIoFile());
    Element workspace = readFile(project.getWorkspaceIoFile());
    for (Object component : ourProjectComponents)
      readState(component, ourWorkspaceComponents.contains(component) ? workspace : shared, false);
    for (Object component : ourProjectComponents)
      if (component instanceof BaseComponent)
        ((BaseComponent)component).initComponent();
    ((ProjectModel.HostProjectManager)ProjectManager.getInstance()).opened(project);
    UiServices.projectOpened(project);
    EditorServices.projectOpened(project);
    VcsServices.projectOpened(project);
    for (Object component : ourProjectComponents)
      if (component instanceof ProjectComponent)
        ((ProjectComponent)component).projectOpened();
    return project;
  }

  /**
   * Closes the project: its state written (before projectClosed, which lets go of what the state holds),
   * projectClosed, disposeComponent.
   */
  public static void closeProject() {
    saveProjectState();
    disposeProject();
  }

  /** projectClosed, disposeComponent and the project let go, its state already written. */
  private static void disposeProject() {
    HostProject project = ourProject;
    if (project == null)
      return;
    List<Object> reversed = new ArrayList<Object>(ourProjectComponents);
    Collections.reverse(reversed);
    for (Object component : reversed)
      if (component instanceof ProjectComponent)
        ((ProjectComponent)component).projectClosed();
    EditorServices.projectClosed(project);
    DialogServices.projectClosed(project);
    UiServices.projectClosed(project);
    for (Object component : reversed)
      if (component instanceof BaseComponent)
        ((BaseComponent)component).disposeComponent();
    ((ProjectModel.HostProjectManager)ProjectManager.getInstance()).closed(project);
    project.dispose();
    ourProjectComponents.clear();
    ourWorkspaceComponents.clear();
    ourProject = null;
  }

  /**
   * Closes the application: the project's state written, then the application's while the project is still open,
   * then the project closed and the application's components disposed. Does not end the JVM.
   */
  public static void shutdown() {
    if (ourApplication == null)
      return;
    saveProjectState();
    saveApplicationState();
    disposeProject();
    List<Object> reversed = new ArrayList<Object>(ourApplicationComponents);
    Collections.reverse(reversed);
    for (Object component : reversed)
      if (component instanceof BaseComponent)
        ((BaseComponent)component).disposeComponent();
    UiServices.applicationClosed(ourApplication);
    ourApplicationComponents.clear();
    ourApplication = null;
  }

  /** What File | Exit and closing the window do. */
  public static void exit() {
    shutdown();
    System.exit(0);
  }

  private static void saveApplicationState() {
    for (Object component : ourApplicationComponents) {
      Element state = writeState(component);
      if (state != null)
        writeFile(new File(ourConfigDir, fileName(component) + ".xml"), state);
    }
  }

  private static void saveProjectState() {
    if (ourProject == null)
      return;
    Element shared = new Element("project").setAttribute("version", "4");
    Element workspace = new Element("project").setAttribute("version", "4");
    for (Object component : ourProjectComponents) {
      Element state = writeState(component);
      if (state != null)
        (ourWorkspaceComponents.contains(component) ? workspace : shared).addContent(state);
    }
    writeFile(ourProject.getProjectIoFile(), shared);
    writeFile(ourProject.getWorkspaceIoFile(), workspace);
  }

  private static String fileName(Object component) {
    if (component instanceof NamedJDOMExternalizable)
      return ((NamedJDOMExternalizable)component).getExternalFileName();
    return componentName(component);
  }

  private static String componentName(Object component) {
    return component instanceof BaseComponent ? ((BaseComponent)component).getComponentName() : component.getClass().getName();
  }

  /** Gives a JDOMExternalizable its element: the root itself (whole) or the root's named component child. */
  private static void readState(Object component, Element root, boolean whole) throws Exception {
    if (!(component instanceof JDOMExternalizable) || root == null)
      return;
    Element state = null;
    if (whole)
      state = root;
    else
      for (Object o : root.getChildren("component"))
        if (componentName(component).equals(((Element)o).getAttributeValue("name")))
          state = (Element)o;
    if (state != null)
      ((JDOMExternalizable)component).readExternal(state);
  }

  /** The component's state, or null when it keeps none (a WriteExternalException means: store nothing). */
  private static Element writeState(Object component) {
    if (!(component instanceof JDOMExternalizable))
      return null;
    Element state = new Element("component").setAttribute("name", componentName(component));
    try {
      ((JDOMExternalizable)component).writeExternal(state);
    } catch (WriteExternalException e) {
      return null;
    }
    return state;
  }

  private static Element readFile(File file) throws Exception {
    if (!file.isFile())
      return null;
    Document document = new SAXBuilder().build(file);
    return document.getRootElement();
  }

  private static void writeFile(File file, Element root) {
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      System.err.println("cannot write " + file + ": " + e);
    }
  }
}
