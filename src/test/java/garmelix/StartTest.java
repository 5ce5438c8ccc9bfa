/*
 * Checks the start-up and a failed connection. The first test looks at the eight-entry main menu
 * and the version, then checks that a menu move makes no sound player and no music plays. The
 * second test stops the server and restarts, expects a dialog whose action is a ResetCommand, and
 * after the server is started again, checks that the dialog's OK key brings back the main menu
 * with no popup left.
 */
package garmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import garmelix.audio.SoundManager;
import garmelix.battle.Harness;
import garmelix.hero.TextMenuScreen;

public class StartTest extends Harness {

    @Test
    public void startsConnectsAndShowsTheMainMenu() throws Exception {
        assertTrue(Harness.screen() instanceof TextMenuScreen);
        // itemNames is private, so it is read through the harness's field access.
        assertEquals(8, ((String[]) Harness.field(Harness.screen(), "itemNames")).length);
        assertEquals("1.0.0", ImageLoader.version);
        // Back to the start's sound question: a menu move makes no player, no music plays
        SoundManager sound = SoundManager.getInstance();
        Harness.gameKey(javax.microedition.lcdui.Canvas.DOWN);
        assertNull(Harness.field(sound, "player"));
        assertNull(sound.midiPlayer);
    }

    @Test
    public void unreachableServerOffersARestartThatTriesAgain() throws Exception {
        Harness.stopServer();
        Main2.instance.restart();
        Harness.waitFor("the dialog", () -> Harness.popupAction() instanceof ResetCommand);
        Harness.startServer();
        // -6 is the left soft key, which is OK in the canvas's dialogs.
        Harness.key(-6);
        Harness.waitFor("the main menu again", () -> Harness.screen() instanceof TextMenuScreen);
        // The reset dialog must have closed, not just been covered by the menu.
        assertEquals(0, Harness.popupCount());
    }
}
