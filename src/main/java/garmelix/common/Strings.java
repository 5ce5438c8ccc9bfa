/*
 * Loads the UI texts lazily, on the first lookup, into a table keyed by integer id, then serves
 * them by id. texts() builds the table once; get returns "" for unknown ids, and the array form
 * fills numbered placeholders through the literal replace helper.
 */
package garmelix.common;

import java.io.InputStream;
import java.util.Hashtable;

import garmelix.Main2;
import garmelix.net.Logger;

/**
 * The UI texts by id, read from /garmelix/res/strings.txt (UTF-8 lines "id text"; \n in a text is a line break).
 */
public final class Strings {
    private static Hashtable texts;

    public static String get(int id) {
        String text = (String) texts().get(new Integer(id));
        return text == null ? "" : text;
    }

    // the text with <%0%>, <%1%>... replaced by the arguments
    public static String get(int id, String[] args) {
        String text = get(id);
        for (int i = 0; i < args.length; i++) {
            text = replace(text, "<%" + i + "%>", args[i]);
        }
        return text;
    }

    private static synchronized Hashtable texts() {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream in = Strings.class.getResourceAsStream("/garmelix/res/strings.txt");
                String all = new String(Main2.readAll(in), "UTF-8");
                in.close();
                for (int start = 0, end; start < all.length(); start = end + 1) {
                    end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    // Drops a trailing carriage return so files with CRLF line ends parse the
                    // same.
                    String line = all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end);
                    int space = line.indexOf(' ');
                    try {
                        // A line without a space or with a non-numeric id throws and is skipped; a
                        // repeated id keeps its last text.
                        texts.put(new Integer(Integer.parseInt(line.substring(0, space))), replace(line.substring(space + 1), "\\n", "\n"));
                    } catch (RuntimeException e) {
                        // not an "id text" line
                    }
                }
            } catch (Exception e) {
                // The table was already assigned, so a failed read leaves it empty for good and
                // every id gives "".
                Logger.log(e);
            }
        }
        return texts;
    }

    private static String replace(String text, String from, String to) {
        // Search resumes after the inserted text, so an argument containing its own placeholder is
        // not replaced again.
        for (int i = text.indexOf(from); i >= 0; i = text.indexOf(from, i + to.length())) {
            text = text.substring(0, i) + to + text.substring(i + from.length());
        }
        return text;
    }
}
