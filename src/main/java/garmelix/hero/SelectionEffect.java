package garmelix.hero;

/** What one point put into an attribute of a HeroIncrease screen does to its resources. */
public final class SelectionEffect
{
    /** Rows {resourceId, delta}: each point added changes that resource by delta. */
    public int[][] modifiers;

    /** An effect of the given screen; setSelection fills modifiers. */
    public SelectionEffect(final HeroIncrease owner) {
    }
}
