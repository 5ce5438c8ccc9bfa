package garmelix.hero;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import garmelix.battle.Harness;

/** The soft-key bar as a player uses it. */
final class Bar {

    // runs the bar's key: '#' until it is chosen, then the left soft key
    static void press(int state) throws Exception {
        ButtonList bar = Harness.screen().buttons;
        for (int i = 0; i < 12 && bar.getChosen().getState() != state; i++) {
            Harness.key(Canvas.KEY_POUND);
        }
        assertEquals(state, bar.getChosen().getState());
        Harness.key(-6);
    }
}
