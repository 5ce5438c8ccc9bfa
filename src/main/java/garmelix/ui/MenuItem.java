package garmelix.ui;

/**
 * A field of a server form (MenuForm): a min/max pair, a choice group or a text.
 */
public final class MenuItem {
    // field id, sent back with the values
    public int id;
    // 1 min/max, 2 choices, 3 text
    public int type;
    public String label;
    public int minValue;
    public int maxValue;
    public String[] choices;
    public boolean[] selected;
    public String text;
}
