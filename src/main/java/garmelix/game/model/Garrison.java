package garmelix.game.model;

/**
 * The other party's army (ArmyView -4): its name and stacks.
 */
public final class Garrison {
    private String name;
    private Item[] units;

    public Garrison(String name, Item[] units) {
        this.name = name;
        this.units = units;
    }

    public final Item[] getUnits() {
        return units;
    }

    public final String getName() {
        return name;
    }
}
