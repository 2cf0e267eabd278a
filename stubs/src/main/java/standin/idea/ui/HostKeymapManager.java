/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The one keymap: the keyboard and mouse shortcuts the descriptor gives its actions.
 */
package standin.idea.ui;

import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.MouseShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.keymap.Keymap;
import com.intellij.openapi.keymap.KeymapManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import standin.idea.Stubs;

/**
 * A single keymap with no parent keymap holds every shortcut added, kept per action id.
 */
public abstract class HostKeymapManager extends KeymapManager {
  private final HostKeymap myKeymap = Stubs.create(HostKeymap.class);

  public HostKeymap getActiveKeymap() {
    return myKeymap;
  }

  public abstract static class HostKeymap implements Keymap {
    private final Map<String, List<Shortcut>> myShortcuts = new LinkedHashMap<String, List<Shortcut>>();

    public void addShortcut(String actionId, Shortcut shortcut) {
      if (actionId == null)
        return;
      List<Shortcut> list = myShortcuts.get(actionId);
      if (list == null)
        myShortcuts.put(actionId, list = new ArrayList<Shortcut>());
      list.add(shortcut);
    }

    public Shortcut[] getShortcuts(String actionId) {
      List<Shortcut> list = myShortcuts.get(actionId);
      return list == null ? new Shortcut[0] : list.toArray(new Shortcut[list.size()]);
    }

    /**
     * This finds only one-keystroke shortcuts equal to this stroke. IntelliJ IDEA looks up by
     * first keystroke, so there a two-stroke shortcut starting with it is found as well.
     */
    public String[] getActionIds(KeyStroke keyStroke) {
      return find(new KeyboardShortcut(keyStroke, null));
    }

    public String[] getActionIds(MouseShortcut shortcut) {
      return find(shortcut);
    }

    private String[] find(Shortcut shortcut) {
      List<String> ids = new ArrayList<String>();
      for (Map.Entry<String, List<Shortcut>> e : myShortcuts.entrySet())
        if (e.getValue().contains(shortcut))
          ids.add(e.getKey());
      return ids.toArray(new String[ids.size()]);
    }
  }
}
