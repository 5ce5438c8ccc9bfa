package garmelix.game.model;

/**
 * A hero stat: id, name and value.
 */
public final class StatEntry {
    public int id;
    public String name;
    public int value;

    public StatEntry(int id, String name, int value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }
}
