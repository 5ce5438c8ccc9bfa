/*
 * Exercises the shop's trade panels, Merchant, Inventory and Mage, each an InventoryPanel where
 * group 0 holds the hero's side and group 1 the other list, driven by arrow keys, taps and key
 * codes pressed on the button bar. Helpers pick an item by group and id, change its amount in
 * amount mode through key 81, and read the notice a refused change shows. The name order matters
 * because state carries over: a leaves its changes unsent, b's purchase spends 20 gold, c checks
 * that leaving drops unsent changes, d discards the boots for good, and e pays for a spell.
 */
package garmelix.hero;

import static garmelix.hero.InventoryPanel.countVisible;
import static garmelix.hero.InventoryPanel.getCurrentGroup;
import static garmelix.hero.InventoryPanel.getCurrentIndex;
import static garmelix.hero.InventoryPanel.getItemAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import garmelix.battle.GameCanvas;
import garmelix.battle.Harness;
import garmelix.common.Strings;
import garmelix.game.model.ListItem;
import garmelix.game.model.player.Player;
import garmelix.net.Logger;

/**
 * The shop menu's trade panels. The stand-in's hero: 25 gold, 30 paid, capacity 200, 4 of 5 places worn (weight
 * 96, potions among them); bag Axe(21), Anvil(22, weight 150), unusable ring(23), potions(24), cap(25), boots(26).
 * Dagger(11) costs 10 gold, Fireball(41) 20 paid. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends Harness {

    static InventoryPanel open(String entry) throws Exception {
        Harness.openFromMenu("Shop");
        InventoryPanel panel = (InventoryPanel) Harness.choose(entry);
        // getCurrentGroup is negative until the panel has been painted and picked a group, so a
        // value of 0 or more marks the panel ready.
        Harness.waitFor("the panel painted", () -> getCurrentGroup(panel) >= 0);
        return panel;
    }

    static int shown(InventoryPanel panel, int group) {
        return countVisible(panel, (byte) group, false);
    }

    // the index of the listed item with the id, or -1
    static int find(InventoryPanel panel, int group, int id) {
        for (short i = 0; i < countVisible(panel, (byte) group, true); i++) {
            ListItem item = getItemAt(panel, (byte) group, i);
            // Null and unavailable entries are skipped, and the first matching index wins.
            if (item != null && item.getId() == id && item.isAvailable()) {
                return i;
            }
        }
        return -1;
    }

    // moves the selection there with the arrow keys
    static ListItem select(InventoryPanel panel, int group, int id) throws Exception {
        // At most three group steps and ten item steps are taken; an id that is not listed gives a
        // target of -1, which the assertion then fails on instead of looping.
        for (int i = 0; i < 3 && getCurrentGroup(panel) != group; i++) {
            Harness.gameKey(getCurrentGroup(panel) < group ? Canvas.DOWN : Canvas.UP);
        }
        int target = find(panel, group, id);
        for (int i = 0; i < 10 && getCurrentIndex(panel) != target; i++) {
            Harness.gameKey(getCurrentIndex(panel) < target ? Canvas.RIGHT : Canvas.LEFT);
        }
        assertEquals(target, getCurrentIndex(panel));
        return getItemAt(panel, (byte) group, getCurrentIndex(panel));
    }

    // amount mode: up n times, then out; the notice shown, or null
    static String add(int n) throws Exception {
        // Key 81 enters amount mode, and each UP adds one. The bar must still have 81 chosen, and
        // any notice is read and closed before the second 81 leaves the mode.
        Harness.press(81);
        for (int i = 0; i < n; i++) {
            Harness.gameKey(Canvas.UP);
        }
        assertEquals(81, Harness.screen().buttons.getChosen().getState());
        String notice = Harness.popupCount() > 0 ? notice() : null;
        Harness.press(81);
        return notice;
    }

    // the text of the one notice shown, which it closes
    static String notice() throws Exception {
        // A notice must be the only popup and carry string 105 as its title; -6 closes it.
        assertEquals(1, Harness.popupCount());
        Object popup = ((java.util.Vector) Harness.field(GameCanvas.canvas, "popups")).firstElement();
        assertEquals(Strings.get(105), Harness.field(popup, "title"));
        String text = Harness.popupText();
        Harness.key(-6);
        return text;
    }

    // where the selected slot is drawn
    static HitArea selectedSlot(InventoryPanel panel) throws Exception {
        // A one-element array lets the lambda hand back its result; each scan keeps the last area
        // matching the selected group and index, and waitFor repeats it until a repaint has
        // recorded one.
        HitArea[] slot = new HitArea[1];
        Harness.waitFor("the slot", () -> {
            java.util.Vector areas = (java.util.Vector) Harness.field(panel, "hitRegions");
            for (int i = 0; i < areas.size(); i++) {
                HitArea area = (HitArea) areas.elementAt(i);
                slot[0] = area.group == getCurrentGroup(panel) && area.index == getCurrentIndex(panel) ? area : slot[0];
            }
            return slot[0] != null;
        });
        return slot[0];
    }

    static void tapSelected(InventoryPanel panel) throws Exception {
        HitArea slot = selectedSlot(panel);
        // The tap lands 5 pixels inside the slot's top-left corner.
        Harness.tap((Integer) Harness.field(slot, "left") + 5, (Integer) Harness.field(slot, "top") + 5);
    }

    static InventoryPanel reply(InventoryPanel panel) throws Exception {
        // The server's answer to an order arrives as a new InventoryPanel, so the wait is for an
        // instance other than the old one.
        Harness.waitFor("the panel again", () -> Harness.screen() instanceof InventoryPanel && Harness.screen() != panel);
        return (InventoryPanel) Harness.screen();
    }

    @Test
    public void bBuyingIsHeldByTheMoneyAndTheOrderMovesTheGoods() throws Exception {
        InventoryPanel panel = open("Merchant");
        ListItem dagger = select(panel, 1, 11);
        Harness.waitFor("the description", () -> Harness.text(panel.textPanel).startsWith("Dagger"));
        // A dagger costs 10 gold and the hero has 25, so the third of three adds would need 30:
        // the notice shows and the count stops at 2.
        assertEquals("You have not enough gold.", add(3));
        assertEquals(2, dagger.getCount());
        // Key 83 sends the order: 25 − 2 × 10 leaves 5 gold, and the daggers appear as a seventh
        // entry of group 0, a single item with a maximum count of 2.
        Harness.press(83);
        InventoryPanel again = reply(panel);
        assertEquals(5, Player.getMoney(false));
        assertEquals(7, countVisible(again, (byte) 0, true));
        ListItem bought = getItemAt(again, (byte) 0, (short) 6);
        assertEquals(2, bought.getMaxCount());
        assertTrue(bought.isCompatible(dagger));
    }

    @Test
    public void aFiltersHideKindsAndUsableOnlyHidesTheRing() throws Exception {
        InventoryPanel panel = open("Merchant");
        // Key 49 opens the filters before each choice: 66 leaves one item on each side, 67 two
        // goods, and 70 everything again; then 98, usable only, takes the ring out of the six in
        // the bag.
        assertEquals(4, shown(panel, 1));
        Harness.press(49);
        Harness.press(66);
        assertEquals(1, shown(panel, 1));
        assertEquals(1, shown(panel, 0));
        Harness.press(49);
        Harness.press(67);
        assertEquals(2, shown(panel, 1));
        Harness.press(49);
        Harness.press(70);
        assertEquals(4, shown(panel, 1));
        assertEquals(6, shown(panel, 0));
        Harness.press(98);
        assertEquals(5, shown(panel, 0));
        // potions only: the shown slot is drawn in the row, framed and described; take all orders only it
        Harness.press(49);
        // Under the potions filter, the first description is of potions; DOWN then moves into the
        // goods, where the selected potion matches filter 4 and its slot is drawn at a left of 0
        // or more.
        Harness.press(67);
        Harness.waitFor("the potions described", () -> Harness.text(panel.textPanel).startsWith("Healing potion"));
        Harness.gameKey(Canvas.DOWN);
        ListItem potion = getItemAt(panel, (byte) 1, getCurrentIndex(panel));
        assertTrue(potion.matchesFilter((byte) 4));
        assertTrue((Integer) Harness.field(selectedSlot(panel), "left") >= 0);
        // Key 78 gives the selected potion a count, while the goods' first entry stays at zero.
        Harness.press(78);
        assertTrue(potion.getCount() > 0);
        assertEquals(0, getItemAt(panel, (byte) 1, (short) 0).getCount());
        // -7 and then -6 leave the panel, which, as c shows, drops what was not sent.
        Harness.key(-7);
        Harness.key(-6);
    }

    @Test
    public void cRoomWeightAndUsableRulesRefuseAndLeavingAsksFirst() throws Exception {
        InventoryPanel panel = open("Inventory");
        // Group 0 of the inventory shows the worn places; entry 3 is the same object as equipment
        // entry 3.
        assertSame(Player.getEquipment()[3], getItemAt(panel, (byte) 0, (short) 3));
        ListItem anvil = select(panel, 1, 22);
        // The anvil's 150 on top of the 96 worn makes 246, past capacity 200, so adding one is
        // refused.
        assertEquals("That is too heavy to carry.", add(1));
        assertEquals(0, anvil.getCount());
        // greyed amount key on the ring; taps on it and on the plus meet the rule
        ListItem ring = select(panel, 1, 23);
        assertFalse(panel.buttons.find((byte) 81).isActive());
        // Take hides here; the choice stays on the greyed amount key, and FIRE leaves the panel open
        Harness.gameKey(Canvas.FIRE);
        assertSame(panel, Harness.screen());
        // A tap on the selected ring's slot and then on the plus near the top right corner try to
        // add it, and the usability rule answers with a notice.
        tapSelected(panel);
        Harness.tap(GameCanvas.canvas.getWidth() - 10, panel.getHeaderHeight() + 10);
        assertEquals("You cannot use that.", notice());
        assertEquals(0, ring.getCount());
        tapSelected(panel);
        ListItem axe = select(panel, 1, 21);
        // The axe takes the fifth of five places without a notice, so the cap after it finds no
        // place left.
        assertNull(add(1));
        ListItem cap = select(panel, 1, 25);
        assertEquals("All five places are taken.", add(1));
        assertEquals(0, cap.getCount());
        ListItem potions = select(panel, 1, 24);
        assertNull(add(2));
        assertEquals(2, potions.getCount());
        // Leaving with changes asks first with an ItemActionHandler popup: -7 there stays on the
        // panel, keeping the axe's count, while -6 leaves for the shop menu and drops it.
        Harness.key(-7);
        assertTrue(Harness.popupAction() instanceof ItemActionHandler);
        Harness.key(-7);
        assertSame(panel, Harness.screen());
        assertEquals(1, axe.getCount());
        Harness.key(-7);
        Harness.key(-6);
        assertEquals("Shop", Harness.screen().title);
        assertEquals(0, axe.getCount());
        // The reopened inventory still has the axe in its bag, so leaving sent nothing.
        assertTrue(find(open("Inventory"), 1, 21) >= 0);
    }

    @Test
    public void dADiscardedItemLeavesTheRowAndTheBag() throws Exception {
        InventoryPanel panel = open("Inventory");
        int bag = shown(panel, 1);
        select(panel, 1, 26);
        // Key 48 discards behind an ArmyTask confirm that -6 accepts; the boots leave the list and
        // the bag shrinks by one.
        Harness.press(48);
        assertTrue(Harness.popupAction() instanceof ArmyTask);
        Harness.key(-6);
        assertEquals(-1, find(panel, 1, 26));
        assertEquals(bag - 1, shown(panel, 1));
        Harness.waitFor("the next item described", () -> !Harness.text(Harness.screen().textPanel).startsWith("Old boots"));
        assertFalse(panel.buttons.find((byte) 102).isVisible()); // no help text for the panel: off the bar
        // Key 95 leaves for the shop menu; the boots are still gone after reopening, so the
        // discard lasts beyond the panel.
        Harness.press(95);
        assertEquals("Shop", Harness.screen().title);
        panel = open("Inventory");
        assertEquals(-1, find(panel, 1, 26));
        assertEquals(bag - 1, shown(panel, 1));
    }

    @Test
    public void eSpellsComeFromTheHeroAndShortPaidMoneyOffersPayment() throws Exception {
        InventoryPanel panel = open("Mage");
        ListItem fireball = select(panel, 1, 41);
        // Fireball costs 20 paid money and the hero has 30, so the second add would need 40:
        // string 293 is shown and the count stays at 1.
        assertEquals(Strings.get(293), add(2));
        assertEquals(1, fireball.getCount());
        // After the order the paid money is 30 − 20 = 10, Logger.outbox is empty, and the first
        // entry of group 0 is the same object as the hero's first spell.
        Harness.press(83);
        InventoryPanel again = reply(panel);
        assertEquals(10, Player.getMoney(true));
        assertTrue(Logger.outbox.isEmpty());
        assertSame(Player.getSpells((byte) -1)[0], getItemAt(again, (byte) 0, (short) 0));
        assertTrue(getItemAt(again, (byte) 0, (short) 0).isCompatible(fireball));
    }
}
