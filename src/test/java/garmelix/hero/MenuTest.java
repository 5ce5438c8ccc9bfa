package garmelix.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

import garmelix.battle.GameCanvas;
import garmelix.battle.Harness;
import garmelix.battle.RichTextPanel;
import garmelix.net.Logger;

/** Server menus and rich-text pages, the message view with its keys, and the purchase answered unpaid. */
public class MenuTest extends Harness {

    @Before
    public void backToTheMenu() throws Exception {
        Harness.toMenu();
    }

    private static int row(int index) {
        // Menu rows start at y 32 with a 17 px pitch, and +8 is about the middle. row(7) = 32 +
        // 119 + 8 = 159.
        return 32 + index * 17 + 8;
    }

    private static BasePanel next(BasePanel from) throws Exception {
        Harness.waitFor("the next screen", () -> Harness.screen() != from);
        return Harness.screen();
    }

    /** Runs command i of the form the screen opened, as its soft key. */
    private static void form(BasePanel screen, int i) throws Exception {
        Vector commands = (Vector) Harness.field(screen.menu, "commands");
        // The command is run directly on the form's listener, as its soft key would run it.
        screen.menu.commandAction((Command) commands.elementAt(i), (Displayable) Harness.field(screen.menu, "form"));
    }

    // holds the key: one press, then the repeats, until the link is selected
    private static void holdUntil(RichTextPanel panel, int action, int link) {
        Harness.gameKey(action);
        // The loop is capped at 2000 repeats, so a link that is never reached fails instead of
        // spinning.
        for (int i = 0; panel.getSelectedValue() != link; i++) {
            assertTrue(i < 2000);
            Harness.repeatKey(action);
        }
    }

    @Test
    public void theMainMenuOpensItsEntriesByKeysAndByPointer() throws Exception {
        BasePanel menu = Harness.screen();
        assertEquals(Arrays.asList("Chat", "Army", "Objects", "Shop", "Hero", "Battle", "Map", "About"),
                Arrays.asList((String[]) Harness.field(menu, "itemNames")));
        assertEquals("About", Harness.choose("About").title);
        Harness.key(-7);
        Harness.waitFor("the menu", () -> Harness.screen() == menu);

        // a tap chooses the entry under it
        Harness.tap(40, row(7));
        assertEquals("About", next(menu).title);
        Harness.key(-7);
        Harness.waitFor("the menu", () -> Harness.screen() == menu);

        // a long press selects, the drag takes the selection along, the release chooses
        Harness.drag(40, row(0), 400, row(7) - row(0));
        assertEquals("About", next(menu).title);
    }

    @Test
    public void aPageWithTwoLinksSendsEitherLink() throws Exception {
        BasePanel about = Harness.choose("About");
        RichTextPanel panel = about.textPanel;
        // markup: centred title of two fonts, the small one at the bottom; the news on a background; wrapping
        TextLine title = (TextLine) panel.getItem(0);
        assertEquals(1, title.align);
        // The smaller run is bottom-aligned: its y is the line height minus its own height.
        assertEquals(title.lineHeight - title.getRun(1).getHeight(), title.getRun(1).getY());
        TextLine news = (TextLine) panel.getItem(panel.findNextLink(0));
        assertEquals(6, news.bgStyle);
        assertEquals(0x511E08, news.bgColor);
        for (int i = 0; i < panel.getItemCount(); i++) {
            assertTrue(panel.getItem(i).getWidth() <= panel.getWidth());
        }
        // The text is taller than three panel heights, so reaching the last link needs scrolling.
        assertTrue(panel.totalHeight > 3 * panel.getHeight());

        // keys: the first link is selected; holding down scrolls the long text to the last link, up comes back
        assertEquals(520, panel.getSelectedValue());
        holdUntil(panel, Canvas.DOWN, 100);
        assertTrue(panel.getScrollOffset() > 0);
        holdUntil(panel, Canvas.UP, 520);
        Harness.key(-6);
        BasePanel view = next(about);
        assertTrue(view instanceof MessageView);
        Harness.key(-7);
        Harness.waitFor("the page", () -> Harness.screen() == about);

        // pointer: drag the text up to its end, tap the last link, tap the choose key on the bar
        while (panel.getScrollOffset() < panel.totalHeight - panel.getHeight()) {
            // Each drag moves the text up 140 px, repeated until the offset reaches its maximum.
            Harness.drag(80, 180, 0, -140);
        }
        TextLine back = (TextLine) panel.getItem(panel.getItemCount() - 1);
        Harness.tap(20, back.getY() - panel.getScrollOffset() + 4);
        assertEquals(100, panel.getSelectedValue());
        Harness.tap(10, GameCanvas.canvas.getHeight() - 4);
        BasePanel menu = next(about);
        assertTrue(menu instanceof TextMenuScreen);
        assertEquals(8, ((String[]) Harness.field(menu, "itemNames")).length);
    }

    private static BasePanel news() throws Exception {
        BasePanel about = Harness.choose("About");
        Harness.key(-6);
        return next(about);
    }

    @Test
    public void aMessageWithAllFlagsShowsItsKeysAndAnswers() throws Exception {
        BasePanel view = news();
        assertTrue(Harness.text(view.textPanel), Harness.text(view.textPanel).startsWith("The spring tournament starts today"));
        Vector states = new Vector();
        for (int i = 0; i < 7; i++) {
            states.addElement(Integer.valueOf(view.buttons.takeMessage(true, true, i == 0).getState()));
            // The pound key moves the bar to its next key, so the 7 presses collect every key of
            // the message.
            Harness.key(Canvas.KEY_POUND);
        }
        assertEquals(Arrays.asList(101, 71, 96, 30, 3, 51, 55), states);
        // the menu key heads its group: the back key
        Harness.press(51);
        assertEquals(55, view.buttons.getChosen().getState());
        Harness.key(-7);

        // the answer key asks in a form: back drops it, OK sends codes[78] with the value
        Harness.press(3);
        assertEquals(3, view.message.getState());
        form(view, 1);
        // Command 1 drops the form and clears the pending message.
        assertNull(view.message);
        Harness.press(3);
        form(view, 0);
        BasePanel answer = next(view);
        assertEquals("You have joined the spring tournament (7).", Harness.text(answer.textPanel).trim());
        Harness.key(-7);
        Harness.waitFor("the news", () -> Harness.screen() == view);

        // the update key (codes[86]) asks in a form too; OK awaits codes[86], a page
        Harness.press(30);
        form(view, 0);
        BasePanel update = next(view);
        assertEquals("Update", update.title);
        // The update is complete only when the outbox has drained, not merely when the page shows.
        Harness.waitFor("the wait's end", () -> Logger.outbox.isEmpty());
    }

    @Test
    public void aPurchaseIsAnsweredUnpaid() throws Exception {
        BasePanel view = news();
        Harness.press(96);
        BasePanel offers = next(view);
        assertTrue(offers instanceof ItemListScreen2);
        Harness.press(58);
        // The purchase first asks for confirmation with a SendQuantityAction popup, and -6 accepts
        // it.
        Harness.waitFor("the confirm", () -> Harness.popupAction() instanceof SendQuantityAction);
        Harness.key(-6);
        Harness.waitFor("the answer", () -> Harness.screen() != offers && Harness.screen() != view);
        BasePanel answer = Harness.screen();
        assertTrue(answer instanceof MessageView);
        assertTrue(Harness.text(answer.textPanel), Harness.text(answer.textPanel).indexOf("is not paid") > 0);
    }
}
