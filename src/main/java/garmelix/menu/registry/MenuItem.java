/*
 * Registry entry contract: a numeric id and a display name.
 */
package garmelix.menu.registry;

public interface MenuItem {

    public abstract int getId();

    public abstract String getName();
}
