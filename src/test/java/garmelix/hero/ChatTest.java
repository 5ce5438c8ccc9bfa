package garmelix.hero;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.*;

import garmelix.Main2;
import garmelix.battle.*;
import garmelix.game.model.ItemRegistry;

/**
 * The chat as a player uses it. The stand-in holds the rooms Tavern (Anna, Clara, and Boris's private line to
 * Anna), Guild (7 lines: pages of 5) and Private (-1), and 6 unread private lines to the player.
 */
public class ChatTest extends Harness {

    // close (97, in the group of More): codes[60] byte 1, back to the menu
    @After
    public void close() throws Exception {
        Harness.press(52);
        // Pressing 52 opens the More group and chooses its first key, so 52 itself is no longer
        // chosen.
        assertNotEquals(52, chat().buttons.getChosen().getState());
        Harness.press(97);
        assertTrue(Harness.screen() instanceof TextMenuScreen);
        // Closing must also clear the inChat flag, not only change the screen.
        assertFalse(ItemRegistry.inChat);
    }

    static ChatScreen chat() throws Exception {
        return (ChatScreen) Harness.screen();
    }

    static int get(String field) throws Exception {
        // The reflected field may be any integer box, so it is read through Number.
        return ((Number) Harness.field(chat(), field)).intValue();
    }

    static RichTextPanel list() throws Exception {
        return ChatScreen.getRoomList(chat());
    }

    static void mode(int mode) throws Exception {
        Harness.waitFor("mode " + mode, () -> get("mode") == mode);
    }

    // the page as shown, top first, a row per line; "*" marks a name in the friends' font
    static String page() throws Exception {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < list().getItemCount(); i++) {
            s.append(list().getItem(i).usesFont(GameState.FONT_SELECTED) ? "*" : "").append(list().getItem(i)).append('\n');
        }
        return s.toString();
    }

    static void open() throws Exception {
        Harness.choose("Chat");
        mode(1);
    }

    // a room by keys, then its row 0 (messages) or 1 (users; the sent lines in Private)
    static void room(String name, int row) throws Exception {
        // This walks down the rooms until the selected label is the wanted name.
        while (!name.equals(((String[]) Harness.field(chat(), "labels"))[get("selected")])) {
            Harness.gameKey(Canvas.DOWN);
        }
        Harness.press(51);
        mode(2);
        if (row == 1) {
            Harness.gameKey(Canvas.DOWN);
        }
        Harness.press(81);
        // Mode 4 is the users list. In Private, row 1 holds the sent lines, which show in mode 3
        // like messages.
        mode(row == 1 && !name.equals("Private") ? 4 : 3);
    }

    // down the page's links to a line by that author
    static void select(String author) throws Exception {
        Harness.waitFor("the page's lines", () -> selected() != null);
        // At most 9 keys are pressed. If the author is not reached, the selection stays on
        // whatever line it last landed on.
        for (int i = 0; i < 9 && !selected().startsWith(author); i++) {
            Harness.gameKey(Canvas.DOWN);
        }
    }

    // a tap on the author's name
    static void tap(String author) throws Exception {
        // Stars are stripped so a friend's name still matches. Each page row is one item, so the
        // row index is the item index.
        int i = Arrays.asList(page().replace("*", "").split("\n")).indexOf(author);
        // Item y is in panel content coordinates. The scroll offset is subtracted, and 3 px is
        // added to land inside the row.
        Harness.tap(20, list().getItem(i).getY() - list().getScrollOffset() + 3);
        assertEquals(author, selected());
    }

    static String selected() throws Exception {
        return list().getItem(ChatScreen.getListIndex(chat())).toString();
    }

    // the compose form (81): the text, to the room (0) or to the chosen line's author (1), send
    static void write(String text, int to) throws Exception {
        Harness.press(81);
        MenuForm form = chat().menu;
        Form shown = (Form) Harness.field(form, "form");
        ((ChoiceGroup) shown.get(0)).setSelectedIndex(to, true);
        ((TextField) shown.get(1)).setString(text);
        form.commandAction((Command) ((Vector) Harness.field(form, "commands")).elementAt(0), shown);
        // The newlines around the text demand that it is a whole row, not part of another line.
        Harness.waitFor("the page with " + text, () -> page().contains("\n" + text + "\n"));
    }

    @Test
    public void twoPostedLinesShowInTheRoomNewestFirst() throws Exception {
        open();
        assertEquals("[Tavern, Guild, Private]", Arrays.toString((String[]) Harness.field(chat(), "labels")));
        room("Tavern", 0);
        write("first", 0);
        write("second", 0);
        // Each line shows as an author row, then a text row, newest at the top.
        assertTrue(page(), page().startsWith("Hero\nsecond\nHero\nfirst\n"));
        Harness.key(-7);
        mode(2);
    }

    @Test
    public void aPrivateLineGoesToTheChosenAuthorAndShowsAmongTheSentLines() throws Exception {
        open();
        room("Tavern", 0);
        select("Anna");
        write("psst", 1);
        assertTrue(page(), page().startsWith("Hero, to Anna\npsst\n"));
        Harness.key(-7);
        mode(2);
        Harness.key(-7);
        mode(1);
        room("Private", 1);
        Harness.waitFor("the sent line", () -> page().contains("to Anna\npsst\n"));
    }

    @Test
    public void olderAndNewerPagesAndRefresh() throws Exception {
        open();
        room("Guild", 0);
        Message newer = chat().buttons.find((byte) 96), older = chat().buttons.find((byte) 58);
        // The sequence is older, newer, older, then refresh (98). 7 lines in pages of 5 make two
        // pages, so on the older page only "newer" is active, and on the newer page only "older"
        // is.
        for (int key : new int[] {58, 96, 58, 98}) {
            if (key == 96) {
                // 96 sits in the menu key's group, so that group is opened first.
                Harness.press(51); // the menu key's group holds the page keys
                assertNotEquals(51, chat().buttons.getChosen().getState());
            }
            Harness.press(key);
            Harness.waitFor("page " + key, () -> page().endsWith("noon.\n") == (key == 58)
                    && page().contains(key == 58 ? "noon" : "I will.") && newer.isActive() == (key == 58)
                    && older.isActive() == (key != 58));
        }
    }

    // a key that focuses a name at the panel's foot scrolls it up to 10 px above the foot
    @Test
    public void aNameFocusedAtTheFootScrollsUpIntoView() throws Exception {
        open();
        room("Guild", 0);
        Harness.waitFor("the page's lines", () -> selected() != null);
        for (int i = 0; i < 4; i++) {
            Harness.gameKey(Canvas.DOWN);
        }
        Element name = list().getItem(ChatScreen.getListIndex(chat()));
        // The name's bottom, measured from the panel top on screen, must sit exactly 10 px above
        // the visible height.
        assertEquals(list().getHeightField() - 10, name.getY() + name.getHeight() - list().getScrollOffset() - list().getY());
    }

    @Test
    public void aReportSendsTheChosenLineAndTheServerHidesIt() throws Exception {
        open();
        room("Guild", 0);
        // Item 1 is the text row of the newest line, and item 0 is its author. next is the 20
        // characters after it, which should lead the page once the line is hidden.
        String text = "\n" + list().getItem(1) + "\n";
        String next = page().substring(page().indexOf(text) + text.length()).substring(0, 20);
        Harness.press(71);
        assertTrue(Harness.popupAction() instanceof SendAmountAction);
        Harness.key(-6);
        Harness.waitFor("the page without it", () -> page().startsWith(next));
        assertFalse(page().contains(text));
    }

    @Test
    public void friendAndIgnoreKeysSendTheChosenAuthor() throws Exception {
        open();
        room("Tavern", 0);
        select("Anna");
        Harness.press(Harness.field(chat(), "menuMiddle"));
        Harness.waitFor("Anna as a friend", () -> page().contains("*Anna\n"));
        tap("Clara");
        Harness.press(Harness.field(chat(), "menuRight"));
        // Only Clara's lines ("raid") must vanish, while others' ("The ale") stay.
        Harness.waitFor("Clara left out", () -> page().contains("The ale") && !page().contains("raid"));
    }

    // the users page frames the row that Write, Friend and Ignore act on, after a key and after a tap
    @Test
    public void theUsersPageActsOnTheFramedUser() throws Exception {
        open();
        room("Tavern", 0);
        select("Clara");
        Harness.key(-7);
        mode(2);
        Harness.gameKey(Canvas.DOWN);
        Harness.press(81);
        mode(4);
        Harness.waitFor("the users", () -> page().contains("Clara"));
        // The frame's clipY must sit at the top of the selected row, both after the page opens and
        // after a key.
        assertEquals(list().getItem(ChatScreen.getListIndex(chat())).getY(), list().clipY);
        Harness.gameKey(Canvas.DOWN);
        assertEquals("Anna", selected());
        assertEquals(list().getItem(ChatScreen.getListIndex(chat())).getY(), list().clipY);
        Harness.press(81);
        Form shown = (Form) Harness.field(chat().menu, "form");
        // Choice 1 names the framed user in parentheses.
        assertTrue(((ChoiceGroup) shown.get(0)).getString(1).endsWith("(Anna)"));
        // Command 1 leaves the form without sending.
        chat().menu.commandAction((Command) ((Vector) Harness.field(chat().menu, "commands")).elementAt(1), shown);
        Harness.press(Harness.field(chat(), "menuMiddle"));
        Harness.waitFor("Anna as a friend", () -> page().contains("*Anna\n"));
        tap("Anna");
        write("hello", 1);
        assertTrue(page(), page().startsWith("Hero, to Anna\nhello\n"));
    }

    @Test
    public void theSearchFormSendsItsFieldsAndShowsTheUsersFound() throws Exception {
        open();
        room("Tavern", 1);
        assertTrue(page().contains("Clara"));
        search("an");
        // The regex asks for exactly one user: a name, possibly starred, and one more row.
        Harness.waitFor("the users found", () -> page().matches("\\*?Anna\n[^\n]*\n"));
        // no one found: no frame is left around nothing
        search("zz");
        Harness.waitFor("no users", () -> list().isEmpty());
        // An empty result must also leave the frame width at 0.
        assertEquals(0, list().highlightWidth);
    }

    // the search form, from its key, with the name typed and sent
    private static void search(String name) throws Exception {
        Display display = Display.getDisplay(Main2.instance);
        Harness.press(79);
        Harness.waitFor("the form", () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        MenuForm search = (MenuForm) Harness.field(form, "listener");
        ((TextField) form.get(0)).setString(name);
        search.commandAction((Command) Harness.field(search, "okCommand"), form);
    }

    // the 6 lines come at once (more than the ticker's 3 slots): they queue, and the last one shows too
    @Test
    public void unreadPrivateLinesAllRunThroughTheTicker() throws Exception {
        open();
        boolean seen = false;
        // The loop allows up to 800 x 50 ms = 40 s, repainting so the ticker advances.
        for (int i = 0; i < 800 && !seen; i++) {
            GameCanvas.canvas.repaint();
            Thread.sleep(50);
            // The Boris line is the last of the 6, so seeing it means the queue ran past the 3
            // slots.
            seen = Arrays.asList((String[]) Harness.field(GameCanvas.canvas, "tickerLines")).contains("Boris: See you in the Tavern.");
        }
        assertTrue(seen);
    }

    // the lines come again on entering a room while 3 of the first 6 still queue: all run with their authors
    @Test
    public void liveLinesQueuedBehindOthersKeepTheirAuthors() throws Exception {
        open();
        room("Tavern", 0);
        // The loop allows up to 2000 x 20 ms = 40 s. Every ticker slot checked on the way must be
        // empty or carry an author.
        for (int i = 0; i < 2000 && get("pendingPos") < 7; i++) {
            GameCanvas.canvas.repaint();
            Thread.sleep(20);
            for (String line : (String[]) Harness.field(GameCanvas.canvas, "tickerLines")) {
                assertTrue(line, line == null || line.matches("(Anna|Boris): .*"));
            }
        }
        assertTrue(get("pendingPos") >= 7);
    }

    @Test
    public void tapsChooseRoomsAndRowsButNotTheSpaceUnderTheRows() throws Exception {
        open();
        // y is the middle of row 0. Row 2 is Private in the rooms list, but below the 2 rows of a
        // room's menu.
        int pitch = GameCanvas.lineHeight(BasePanel.FONT_LIST), y = chat().getHeaderHeight() + 10 + pitch / 2;
        Harness.tap(20, y + 2 * pitch);
        mode(2);
        Harness.tap(20, y + 2 * pitch);
        assertEquals(0, get("selected"));
        // Neither a tap nor a hold on the empty space moves the selection.
        Harness.hold(20, y + 2 * pitch, 400, 20, y + 2 * pitch);
        assertEquals(0, get("selected"));
        // The press selects row 1. Releasing off it does not choose, so the mode stays 2.
        Harness.hold(20, y + pitch, 400, 20, y + 2 * pitch);
        assertEquals(1, get("selected"));
        Harness.tap(20, y + pitch);
        mode(3);
    }
}
