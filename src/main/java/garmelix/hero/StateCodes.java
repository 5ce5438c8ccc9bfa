package garmelix.hero;

/**
 * The default label of a soft key: strings.txt holds it under 300 + the key's state.
 */
public final class StateCodes {
    public static short labelOf(byte state) {
        // Example: state 30 gives label 330; a negative state falls below 300.
        return (short) (300 + state);
    }
}
