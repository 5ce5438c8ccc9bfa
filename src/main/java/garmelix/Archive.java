package garmelix;

import java.util.Vector;

/**
 * Named byte arrays sent by the server (images and other resources), read before the jar's own.
 */
public final class Archive {

    private final Vector names = new Vector();
    private final Vector contents = new Vector();

    /** Stores (or replaces) a named array. */
    public final void add(String name, byte[] data) {
        int i = indexOf(name);
        if (i >= 0) {
            contents.setElementAt(data, i);
        } else {
            names.addElement(name);
            contents.addElement(data);
        }
    }

    /** Index of the name, -1 = absent. */
    public final int indexOf(String name) {
        return names.indexOf(name);
    }

    public final byte[] readBytes(String name) {
        int i = indexOf(name);
        return i < 0 ? null : (byte[]) contents.elementAt(i);
    }
}
