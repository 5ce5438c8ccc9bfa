/*
 * Keeps MenuItem entries in one static Vector shared by all callers. findById scans the entries in
 * insertion order and returns the first match or null. getAll copies the entries into a new array.
 */
package garmelix.menu.registry;

import java.util.Vector;

public final class MenuItemRegistry {

    private static final Vector items = new Vector();

    public static MenuItem findById(int id) {
        MenuItem found = null;
        int i = 0;
        while ((i < items.size()) && (found == null)) {
            MenuItem mi;
            if ((mi = (MenuItem) items.elementAt(i++)).getId() == id) {
                found = mi;
            }
        }
        return found;
    }

    public static MenuItem[] getAll() {
        int size;
        // An empty registry yields null instead of an empty array, so callers such as
        // TextMenuScreen check for null.
        if ((size = items.size()) == 0) {
            return null;
        }
        MenuItem[] all = new MenuItem[size];
        for (int i = 0; i < size; i++) {
            all[i] = ((MenuItem) items.elementAt(i));
        }
        return all;
    }
}
