package garmelix.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import garmelix.battle.GameCanvas;
import garmelix.battle.Harness;
import garmelix.common.Strings;
import garmelix.game.model.ListItem;

/**
 * The army screen as a player uses it. The stand-in server holds the stacks: army Swordsmen 10 and Archers 4,
 * reserve Pikemen 6, the garrison of Arvel Guards 12 and Crossbowmen 5. The tests run in name order on that state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArmyTest extends Harness {

    // from the main menu: Army, then the entry; waits for the first paint
    static ArmyView open(String entry) throws Exception {
        Harness.openFromMenu("Army");
        ArmyView view = (ArmyView) Harness.choose(entry);
        Harness.waitFor("the list painted", () -> view.selectedTab == 0);
        return view;
    }

    // the owned amounts of the list's slots
    static String shown(ArmyView view) {
        // A null item array reads as an empty string. getMaxCount is the owned amount, and
        // getCount is the amount chosen for an action.
        ListItem[] items = view.getItems((byte) 0);
        StringBuffer s = new StringBuffer();
        for (int i = 0; items != null && i < items.length; i++) {
            s.append(i > 0 ? " " : "").append(items[i].getMaxCount());
        }
        return s.toString();
    }

    static boolean onBar(ArmyView view, int state) {
        // A key counts as shown only if the bar holds it and it is visible. Hidden keys stay in
        // the bar.
        Message key = view.buttons.find((byte) state);
        return key != null && key.isVisible();
    }

    @Test
    public void aSplitThenMergeBack() throws Exception {
        ArmyView view = open("Hero's army");
        assertEquals("Army", view.title);
        assertEquals("10 4", shown(view));
        // With no split there is nothing to merge, so key 98 is hidden.
        assertFalse(onBar(view, 98));
        // The first 79 starts choosing an amount. Three UPs give 3, and the second 79 splits 10
        // into 7 and 3.
        Harness.press(79);
        for (int i = 0; i < 3; i++) {
            Harness.gameKey(Canvas.UP);
        }
        assertEquals(3, view.getSelectedItem().getCount());
        Harness.press(79);
        Harness.waitFor("the split", () -> shown(view).equals("7 3 4"));
        Harness.waitFor("the details of the 7", () -> Harness.text(view.textPanel).startsWith("Swordsmen x7"));
        Harness.waitFor("merge shown", () -> onBar(view, 98));
        Harness.press(98);
        Harness.waitFor("the merge", () -> shown(view).equals("10 4"));
        Harness.waitFor("merge hidden", () -> !onBar(view, 98));
    }

    @Test
    public void bSelectModeAmountsWithKeysHoldAllAndSave() throws Exception {
        ArmyView view = open("Hero's army");
        ListItem swordsmen = view.getSelectedItem();
        // Slots start 10 px under the header and are 29 px apart, so +13 is about the middle of
        // the first slot.
        int top = view.getHeaderHeight() + 10;
        Harness.tap(30, top + 13); // the selected slot
        assertTrue(view.selectMode);
        Harness.gameKey(Canvas.UP);
        Harness.gameKey(Canvas.RIGHT);
        assertEquals(10, swordsmen.getCount()); // 1 + 10, held at the 10 owned
        Harness.gameKey(Canvas.LEFT);
        Harness.gameKey(Canvas.DOWN);
        assertEquals(0, swordsmen.getCount()); // held at 0
        // the plus and minus halves of the right edge: a tap steps by one, a hold keeps adding
        int x = GameCanvas.canvas.getWidth() - 5;
        Harness.tap(x, top);
        assertEquals(1, swordsmen.getCount());
        Harness.hold(x, top, 1500, x, top);
        int held = swordsmen.getCount();
        // Starting from 1, a 1500 ms hold must repeat at least three more times.
        assertTrue(held > 3);
        // A tap on the lower half of the right edge is the minus half, one step down.
        Harness.tap(x, GameCanvas.canvas.getHeight() - ButtonList.getBottomMargin() - 10);
        assertEquals(held - 1, swordsmen.getCount());
        // the menu key's group: select mode off and on, all = each stack whole, save = amounts cleared and left
        Harness.press(51);
        Harness.press(81);
        assertFalse(view.selectMode);
        ListItem archers = view.getItems((byte) 0)[1];
        Harness.press(51);
        Harness.press(78);
        assertEquals(10, swordsmen.getCount());
        assertEquals(4, archers.getCount());
        Harness.press(51);
        Harness.press(84);
        assertEquals(0, swordsmen.getCount());
        assertEquals(0, archers.getCount());
        // Saving leaves the view for the menu screen titled Army.
        assertEquals("Army", Harness.screen().title);
        assertTrue(Harness.screen() instanceof TextMenuScreen);
    }

    @Test
    public void cReserveAndGarrisonShowTheirOwnStacks() throws Exception {
        ArmyView view = open("Hero's army");
        Harness.press(100);
        Harness.waitFor("the reserve", () -> shown(view).equals("6"));
        // The reserve has no split key.
        assertFalse(onBar(view, 79));
        Harness.press(100);
        Harness.waitFor("the army again", () -> shown(view).equals("10 4"));
        assertTrue(onBar(view, 79));

        // A town entry opens on the hero's army first. The garrison (72) and the army again (73)
        // are reached through the More group.
        ArmyView town = open("Garrison of Arvel");
        assertEquals("10 4", shown(town));
        Harness.press(52); // More: the town's keys
        Harness.press(72);
        assertEquals("12 5", shown(town));
        assertEquals("Arvel", town.title);
        Harness.gameKey(Canvas.DOWN);
        Harness.waitFor("the details of the 5", () -> Harness.text(town.textPanel).startsWith("Crossbowmen x5"));
        Harness.press(73);
        assertEquals("10 4", shown(town));
        assertEquals("Army", town.title);
        Harness.press(95);
        assertTrue(Harness.screen() instanceof TextMenuScreen);
    }

    @Test
    public void dDismissSendsAStackToTheReserveAndKeepsTheLast() throws Exception {
        ArmyView view = open("Hero's army");
        Harness.tap(30, view.getHeaderHeight() + 10 + 29 + 13); // the second slot
        assertEquals(4, view.getSelectedItem().getMaxCount());
        Harness.press(48);
        assertTrue(Harness.popupAction() instanceof RecruitListener);
        Harness.key(-6);
        Harness.waitFor("the archers gone", () -> shown(view).equals("10"));
        Harness.press(100);
        // A dismissed army stack is appended to the reserve after the Pikemen.
        Harness.waitFor("the reserve", () -> shown(view).equals("6 4"));
        // from the reserve a stack leaves for good
        Harness.press(48);
        Harness.key(-6);
        Harness.waitFor("the pikemen gone", () -> shown(view).equals("4"));
        Harness.press(100);
        Harness.waitFor("the army", () -> shown(view).equals("10"));
        Harness.press(48);
        Harness.key(-6);
        // Dismissing the last army stack shows string 165 in place of the confirm, and nothing
        // leaves.
        assertEquals(1, Harness.popupCount());
        assertEquals(Strings.get(165), Harness.popupText());
        Harness.key(-6);
        assertEquals("10", shown(view));
        // the stand-in agrees: an army of one, the archers in the reserve
        ArmyView again = open("Hero's army");
        assertEquals("10", shown(again));
        Harness.press(100);
        Harness.waitFor("the reserve kept", () -> shown(again).equals("4"));
    }
}
