/*
 * Drives the hero's skill-point screen from the main menu with simulated keys and taps, and checks
 * it by reading text runs out of its panels through Harness.field. Each test reopens the screen
 * through open(), which asks the server for a fresh HeroIncrease, so whatever a confirmed send
 * changed shows up as the new base values. The name-ascending order matters: b starts from the
 * Attack 7 and Defence 2 that a sent, and c from b's result. In the two lists run 1 of a line
 * holds the value and run 2 its pending change; the info panel's first line holds the free points.
 */
package garmelix.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import garmelix.battle.GameCanvas;
import garmelix.battle.Harness;
import garmelix.battle.RichTextPanel;
import garmelix.common.Strings;

/**
 * Hero points from the main menu. The stand-in's hero: 3 free points; Attack 5 (+2 Damage a point), Defence 1
 * (+5 Health), Power 1 (+4 Mana, +1 Damage); Health 40, Mana 3, Damage 6; without free points up to 3 may be moved.
 * The tests run in order: each one sees what the one before sent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroPointsTest extends Harness {

    @BeforeClass
    public static void openHeroMenu() throws Exception {
        // Runs once for the class, so each open() chooses the points entry from this menu.
        Harness.choose("Hero");
    }

    @Test
    public void a_placedPointsMoveTheDerivedValuesAndTheConfirmSendsThem() throws Exception {
        HeroIncrease hero = open();
        assertEquals("3 / 3", shown(hero, "infoPanel", 0, 1));
        // Two points on Attack and one on Defence use all three free points: Attack's +2 is worth
        // 2 × 2 = +4 Damage and Defence's +1 is worth +5 Health, the two resource changes checked
        // below.
        change(0, 2);
        change(1, 1);
        assertEquals("0 / 3", shown(hero, "infoPanel", 0, 1));
        assertEquals("+2", shown(hero, "itemList", 0, 2));
        assertEquals("+1", shown(hero, "itemList", 1, 2));
        assertEquals("+5", shown(hero, "resourceList", 0, 2));
        assertEquals("+4", shown(hero, "resourceList", 2, 2));
        // Key -7 with no points left free brings up the send confirmation, and -6 accepts it,
        // closing the popup.
        Harness.key(-7);
        assertTrue(Harness.popupAction() instanceof ConfirmSendCommand);
        Harness.key(-6);
        assertEquals(0, Harness.popupCount());

        // The reopened screen shows the sent values as its base: Attack 5+2, Defence 1+1, Health
        // 40+5, Damage 6+4, and no free points.
        hero = open();
        assertEquals("7", shown(hero, "itemList", 0, 1));
        assertEquals("2", shown(hero, "itemList", 1, 1));
        assertEquals("45", shown(hero, "resourceList", 0, 1));
        assertEquals("10", shown(hero, "resourceList", 2, 1));
        assertEquals("0 / 3", shown(hero, "infoPanel", 0, 1));
    }

    @Test
    public void b_freeModeMovesPointsWithinItsLimits() throws Exception {
        HeroIncrease hero = open();
        // With no free points left by a, adding to Attack is refused with alert 136, which -6
        // closes.
        select(0);
        Harness.gameKey(Canvas.UP);
        assertAlert(136);
        Harness.key(-6);
        // Taking a point from Power 1 would cost 4 Mana of the 3 held, so the free points stay at
        // 0 and no popup appears.
        select(2);
        Harness.gameKey(Canvas.DOWN);
        assertEquals("Mana 3 cannot lose 4", "0 / 3", shown(hero, "infoPanel", 0, 1));
        // Three downs on Defence 2 free two points; the third stops at zero without an alert, and
        // Health falls by 2 × 5 = 10.
        select(1);
        Harness.gameKey(Canvas.DOWN);
        Harness.gameKey(Canvas.DOWN);
        Harness.gameKey(Canvas.DOWN);
        assertEquals("Defence 2 cannot go below 0", "2 / 3", shown(hero, "infoPanel", 0, 1));
        assertEquals("-10", shown(hero, "resourceList", 0, 2));
        assertEquals(0, Harness.popupCount());
        // The first down on Attack frees a third point, reaching the three that may be moved; the
        // second goes past that limit and raises alert 137.
        select(0);
        Harness.gameKey(Canvas.DOWN);
        Harness.gameKey(Canvas.DOWN);
        assertAlert(137);
        Harness.key(-6);
        assertEquals("3 / 3", shown(hero, "infoPanel", 0, 1));

        // With points still free, -7 brings up a warning instead of the send; a second -7
        // dismisses it and the screen stays open with its changes.
        Harness.key(-7);
        assertTrue("points still free: the warning", Harness.popupAction() instanceof ConfirmSendAction);
        Harness.key(-7);
        assertEquals(0, Harness.popupCount());
        assertTrue(Harness.screen() == hero);

        // The three freed points go to Power: Mana +3 × 4 = +12, and Damage changes by +3 − 2 = +1
        // once Attack's lost point is counted.
        select(2);
        Harness.gameKey(Canvas.UP);
        Harness.gameKey(Canvas.UP);
        Harness.gameKey(Canvas.UP);
        assertEquals("0 / 3", shown(hero, "infoPanel", 0, 1));
        assertEquals("+12", shown(hero, "resourceList", 1, 2));
        Harness.key(-7);
        assertTrue(Harness.popupAction() instanceof ConfirmSendCommand);
        Harness.key(-6);

        // Sent result: Attack 7−1, Defence 2−2, Power 1+3, Health 45−10, Mana 3+12, Damage 10−2+3.
        hero = open();
        assertEquals("6", shown(hero, "itemList", 0, 1));
        assertEquals("0", shown(hero, "itemList", 1, 1));
        assertEquals("4", shown(hero, "itemList", 2, 1));
        assertEquals("35", shown(hero, "resourceList", 0, 1));
        assertEquals("15", shown(hero, "resourceList", 1, 1));
        assertEquals("11", shown(hero, "resourceList", 2, 1));
    }

    @Test
    public void c_tapsOnARowAndOnTheArrowsChangeItsPoints() throws Exception {
        HeroIncrease hero = open();
        RichTextPanel rows = (RichTextPanel) Harness.field(hero, "itemList");
        // Tapping the vertical middle of row 2's line selects it; -6 then takes the row, so the
        // later taps change its points.
        Harness.tap(20, rows.getItem(2).getY() + rows.getItem(2).getHeight() / 2);
        assertEquals(2, ((Byte) Harness.field(hero, "selectedIndex")).intValue());
        Harness.key(-6);
        // The taps go 10 pixels inside the right edge, one above the button bar's bottom margin
        // and one just below the header; the first lowers Power by one, the second raises it back.
        int width = GameCanvas.canvas.getWidth(), top = hero.getHeaderHeight();
        int bottom = GameCanvas.canvas.getHeight() - ButtonList.getBottomMargin();
        Harness.tap(width - 10, bottom - 10);
        assertEquals("1 / 3", shown(hero, "infoPanel", 0, 1));
        assertEquals("-1", shown(hero, "itemList", 2, 2));
        Harness.tap(width - 10, top + 10);
        assertEquals("0 / 3", shown(hero, "infoPanel", 0, 1));
        // A row with no pending change shows a single space as its change run.
        assertEquals(" ", shown(hero, "itemList", 2, 2));
    }

    // the hero menu's entry: a new HeroIncrease from the server; one left open is left unchanged first
    private static HeroIncrease open() throws Exception {
        if (Harness.screen() instanceof HeroIncrease) {
            Harness.key(-7);
            Harness.key(-6);
        }
        return (HeroIncrease) Harness.choose("Skill points");
    }

    private static void select(int row) throws Exception {
        // A row still taken by an earlier select is let go with -6 first, so that DOWN moves the
        // selection instead of changing points.
        if (((Boolean) Harness.field(Harness.screen(), "showingResources")).booleanValue()) {
            Harness.key(-6);
        }
        while (((Byte) Harness.field(Harness.screen(), "selectedIndex")).intValue() != row) {
            Harness.gameKey(Canvas.DOWN);
        }
        // -6 takes the chosen row; from then on UP and DOWN change its points.
        Harness.key(-6);
    }

    // adds points to an attribute with the up key
    private static void change(int row, int points) throws Exception {
        select(row);
        for (int i = 0; i < points; i++) {
            Harness.gameKey(Canvas.UP);
        }
    }

    private static void assertAlert(int text) throws Exception {
        // An alert is a single popup with no action attached, a non-empty title and, as its text,
        // the string at the given index.
        assertEquals(1, Harness.popupCount());
        assertEquals(null, Harness.popupAction());
        assertTrue(((String) Harness.field(((java.util.Vector) Harness.field(GameCanvas.canvas, "popups")).firstElement(),
                "title")).length() > 0);
        assertEquals(Strings.get(text), Harness.popupText());
    }

    // the text of a run of a line of one of the screen's panels
    private static String shown(HeroIncrease hero, String panel, int line, int run) throws Exception {
        RichTextPanel list = (RichTextPanel) Harness.field(hero, panel);
        // line picks the panel's item, which must be a TextLine, and run picks the run within it.
        return ((TextRun) ((TextLine) list.getItem(line)).getRun(run)).text;
    }
}
