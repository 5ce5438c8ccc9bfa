/*
 * Tests the canvas's popups, the server's form, saving the settings over a restart, and sound.
 * Before all tests, start answers the start's sound question with OK, so sound and music are on.
 * Counting records how each popup key reaches its Action. The helpers drive the game through its
 * keys and reflection: openForm reaches the form from the Hero page, press runs one of the form's
 * commands, and pageText waits for the result page.
 */
package garmelix.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import garmelix.Main2;
import garmelix.audio.SoundManager;
import garmelix.common.Action;
import garmelix.hero.TextMenuScreen;

/** The canvas's dialogs, the server's form, saving the settings over a restart, and sound. */
public class DialogTest extends Harness {

    // OK to the start's sound question (this hides Harness.start)
    @BeforeClass
    public static void start() throws Exception {
        Harness.soundKey = -6;
        Harness.start();
    }

    // counts its calls; false to the first onConfirm
    static final class Counting extends Action {
        int confirms, cancels;

        public boolean onConfirm() {
            // Returning false leaves the popup open, which is how the first OK is seen to keep the
            // dialog.
            return ++confirms > 1;
        }

        public boolean onCancel() {
            cancels++;
            return true;
        }
    }

    @Test
    public void twoDialogsShowOneAfterTheOtherAndEachKeyRunsItsAction() throws Exception {
        Counting confirm = new Counting(), dialog = new Counting();
        // The confirm is queued first, so it is shown until it closes, with the dialog waiting
        // behind it.
        GameCanvas.showConfirm("Title", "First", "", confirm);
        GameCanvas.showDialog("Title", "Second", dialog);
        assertEquals(2, Harness.popupCount());
        assertSame(confirm, Harness.popupAction());
        Harness.key(-6);
        assertEquals("false keeps it open", 1, confirm.confirms);
        assertSame(confirm, Harness.popupAction());
        // The right key runs onCancel, which returns true, so the confirm closes and the dialog
        // comes up.
        Harness.key(-7);
        assertEquals(1, confirm.cancels);
        assertSame(dialog, Harness.popupAction());
        // A tap at the bottom right and one at the bottom left both confirm. The first returns
        // false and keeps the dialog open, and the second, its second confirm, returns true and
        // closes it.
        Harness.tap(GameCanvas.canvas.getWidth() - 5, GameCanvas.canvas.getHeight() - 5);
        Harness.tap(5, GameCanvas.canvas.getHeight() - 5);
        assertEquals("one key: both halves confirm", 2, dialog.confirms);
        assertEquals(0, dialog.cancels);
        assertEquals(0, Harness.popupCount());
    }

    @Test
    public void aLongTextScrollsInItsWindow() throws Exception {
        // Sixty NUL characters each become "line\n", which gives a text far taller than the
        // window.
        GameCanvas.showMessage("Long", new String(new char[60]).replace("\0", "line\n"));
        TextWindow window = (TextWindow) ((java.util.Vector) Harness.field(GameCanvas.canvas, "popups")).firstElement();
        Image screen = Image.createImage(GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        // Each paint advances the window, so after 40 paints the text has scrolled past its top.
        for (int i = 0; i < 40; i++) {
            GameCanvas.canvas.paint(screen.getGraphics());
        }
        assertTrue(window.textPanel.getScrollOffset() > 0);
        Harness.key(-6);
        assertEquals(0, Harness.popupCount());
    }

    @Test
    public void anImagesCaptionIsShown() throws Exception {
        // The quoted text after the image name is the caption, and it is expected in the popup's
        // text.
        GameCanvas.showMessage("Image", "\\img=castle.png \"A castle\" at dusk");
        assertTrue(Harness.popupText(), Harness.popupText().contains("A castle"));
        Harness.key(-6);
    }

    @Test
    public void theServersFormSendsWhatWasTyped() throws Exception {
        Harness.choose("Hero");
        // In this form, item 1 is the minimum, item 2 the maximum, item 3 a choice group and item
        // 4 the name text.
        Form form = openForm();
        ((TextField) form.get(1)).setString("3");
        ((TextField) form.get(2)).setString("9");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(2, false);
        // With a range of 3 to 9 and choice 2 deselected, only Arden is found.
        press(form, "okCommand");
        String found = pageText();
        assertTrue(found, found.startsWith("Level 3-9, name any: Arden, level 5, Knights Back"));

        form = openForm();
        ((TextField) form.get(1)).setString("9");
        ((TextField) form.get(2)).setString("3");
        ((TextField) form.get(4)).setString("ar");
        // A minimum above the maximum drops the range, so only the name filter "ar" applies and
        // two heroes are found.
        press(form, "okCommand");
        found = pageText();
        assertTrue("min not below max: no range; " + found, found.startsWith(
                "Level any, name \"ar\": Arden, level 5, Knights Arvid, level 2, Knights Back"));

        form = openForm();
        // The back command sends nothing, and the display returns to the canvas.
        press(form, "backCommand");
        Harness.waitFor("the canvas", () -> Display.getDisplay(Main2.instance).getCurrent() == GameCanvas.canvas);
    }

    @Test
    public void savedSettingsAreThereAfterTheRestartAndLoadBack() throws Exception {
        SoundManager sound = SoundManager.getInstance();
        // 70 is a value the start does not set, so finding it again after the load proves the
        // settings were saved.
        sound.volume = 70;
        // The right key goes back a screen at a time until the save popup comes up.
        while (!isPopup("garmelix.SaveGameCommand")) {
            Harness.key(-7);
        }
        Harness.key(-6);
        Harness.waitFor("the main menu again", () -> Harness.screen() instanceof TextMenuScreen);
        assertTrue("the start offers the saved settings", isPopup("garmelix.LoadCommand"));
        // These are changed only after the restart, so the values checked below can come only from
        // the loaded settings.
        sound.soundEnabled = false;
        sound.midiEnabled = false;
        sound.volume = 100;
        Harness.key(-6);
        assertTrue(sound.soundEnabled);
        assertTrue(sound.midiEnabled);
        assertEquals(70, sound.volume);
        assertEquals(0, Harness.popupCount());
    }

    // OK to the start's question: a menu move makes a player for its sound, and the menus,
    // the map and a battle each start their music, a stopped one again
    @Test
    public void soundAndMusicPlayOnceTheStartsQuestionIsAnsweredOk() throws Exception {
        SoundManager sound = SoundManager.getInstance();
        Harness.toMenu();
        // Each music check waits for the id playing: 2 for the menus, 1 for the map, 0 for a
        // battle.
        music(2);
        assertEquals("audio/midi", sound.midiPlayer.getContentType());
        Object before = Harness.field(sound, "player");
        Harness.gameKey(GameCanvas.DOWN);
        assertNotNull(Harness.field(sound, "player"));
        // A new player object, not the one from before, shows that the menu move played its own
        // sound.
        assertNotSame(before, Harness.field(sound, "player"));
        Harness.openFromMenu("Map");
        music(1);
        Harness.toMenu();
        music(2);
        Harness.choose("Battle");
        music(0);
        Harness.key(-7);
        Harness.key(-6);
        music(2);
        // music stopped and asked for again plays again
        Harness.serially(() -> {
            sound.stopMidi();
            GameCanvas.canvas.setMode((byte) 0);
        });
        assertNotNull(sound.midiPlayer);
    }

    // the music playing: 0 Battle, 1 Exploring, 2 City
    private static void music(int id) throws Exception {
        Harness.waitFor("music " + id, () -> Harness.field(SoundManager.getInstance(), "currentMidi").equals(id));
    }

    private static Form openForm() throws Exception {
        // Going back with the right key until the title is Hero starts each form from the same
        // page.
        while (!"Hero".equals(Harness.screen().title)) {
            Harness.key(-7);
        }
        TextMenuScreen menu = (TextMenuScreen) Harness.screen();
        // Entry 1 of the Hero page is the one that opens the form.
        while (((Byte) Harness.field(menu, "selectedIndex")).intValue() != 1) {
            Harness.gameKey(GameCanvas.DOWN);
        }
        Harness.key(-6);
        Harness.waitFor("the form", () -> Display.getDisplay(Main2.instance).getCurrent() instanceof Form);
        return (Form) Display.getDisplay(Main2.instance).getCurrent();
    }

    // a command of the server's form, as its soft key runs it
    private static void press(Form form, String command) throws Exception {
        // The form's listener field holds the MenuForm, and commandAction is called on it as the
        // soft key would.
        MenuForm menu = (MenuForm) Harness.field(form, "listener");
        Command c = (Command) Harness.field(menu, command);
        Harness.serially(() -> menu.commandAction(c, form));
    }

    // the text of the server's page shown next
    private static String pageText() throws Exception {
        // Both checks are needed: the page must have the result title and the canvas must be shown
        // again instead of the form.
        Harness.waitFor("the page", () -> "Heroes found".equals(Harness.screen().title)
                && Display.getDisplay(Main2.instance).getCurrent() == GameCanvas.canvas);
        // Collapsing all whitespace lets the page text be compared with startsWith regardless of
        // its line breaks.
        return Harness.text(Harness.screen().textPanel).replaceAll("\\s+", " ");
    }
}
