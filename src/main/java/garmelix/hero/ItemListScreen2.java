/*
 * List screen over map cells that shows a cell's details, centres the map on it, opens it in
 * another screen or sends an order for it. One constructor shows a given Cell array with a command
 * bar whose buttons are greyed according to each cell's own command codes. The other builds six
 * placeholder cells, a help button and a notice text, and sets loading so that selection, details
 * and commands stay inert. getSelectedItem is the gate: it yields null while loading, and each
 * handler that needs a cell stops on null.
 */
package garmelix.hero;

import javax.microedition.lcdui.Graphics;

import garmelix.Main2;
import garmelix.common.Strings;
import garmelix.tile.Cell;
import garmelix.game.model.ItemRegistry;
import garmelix.game.model.ListItem;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;

public final class ItemListScreen2 extends ItemListScreen
{
    private Cell[] items;
    private Message helpButton;
    private boolean loading;

    public ItemListScreen2(final Cell[] items) {
        super((short)(-9));
        this.loading = false;
        this.initBounds();
        this.items = items;
        this.visibleRows = this.visibleRowCount(true);
        this.selectedIndex = 0;
        this.selectedTab = 0;
        // Command bar with keys 51, 81, 59 and 89 plus 55; refreshCommands then greys 81, 59 and
        // 89 for the selected cell.
        final ButtonList commandBar = new ButtonList(new byte[] { 51, 81, 59, 89 }, new byte[] { 55 }, null);
        this.buttons = commandBar;
        commandBar.setSlot((short)248, (byte)81);
        this.refreshCommands();
    }

    public ItemListScreen2() {
        super((short)(-13));
        this.loading = false;
        this.initBounds();
        this.visibleRows = this.visibleRowCount(true);
        // Six fixed placeholder cells: two ids offset from the registry base id, three fixed ids,
        // and one at the base id plus 12.
        this.items = new Cell[6];
        this.items[0] = new Cell((short)(ItemRegistry.instance.getBaseId() - 1), (byte)0, (byte)0, (byte)0, "", 0);
        this.items[1] = new Cell((short)(ItemRegistry.instance.getBaseId() + 4), (byte)0, (byte)0, (byte)0, "", 0);
        this.items[2] = new Cell((short)10, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[3] = new Cell((short)11, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[4] = new Cell((short)12, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[5] = new Cell((short)(12 + ItemRegistry.instance.getBaseId()), (byte)0, (byte)0, (byte)0, "", 0);
        (this.buttons = new ButtonList()).addButton(false, new Message((byte)55));
        (this.helpButton = new Message((byte)58)).setLabel((short)7);
        this.helpButton.setText(Strings.get(257));
        this.buttons.addButton(true, this.helpButton);
        // While loading, paint never calls refreshSelection and getSelectedItem returns null.
        this.loading = true;
        this.textPanel.addTextSpaced(Strings.get(258), GameState.FONT_NORMAL, (byte)0, false, -1);
    }

    /**
     * Only leaves the screen; no order is sent here.
     */
    protected final boolean submitOrder() {
        GameCanvas.canvas.goBack();
        return true;
    }

    private void initBounds() {
        // On a 240-wide screen this gives x 49 and width 240-32-29 = 179; the height leaves 40
        // pixels above the bottom button margin.
        this.setBounds((short)49, (short)(this.getHeaderHeight() + 8), (short)(GameCanvas.canvas.getWidth() - 32 - 29), (short)(GameCanvas.canvas.getHeight() - this.getHeaderHeight() - ButtonList.getBottomMargin() - 40), true);
    }

    @Override
    public final void paint(final Graphics graphics) {
        // Fills the detail panel on the first paint after it has been emptied.
        if (this.textPanel.isEmpty() && !this.loading) {
            this.refreshSelection();
        }
        super.paintContent(graphics);
    }

    @Override
    protected final ListItem[] getItems(final byte b) {
        return this.items;
    }

    /**
     * Rebuilds the details only when the base class actually moved the index.
     */
    protected final void moveSelection(final boolean b) {
        final short n = (short)this.selectedIndex;
        super.moveSelection(b);
        if (n != this.selectedIndex) {
            this.refreshSelection();
        }
    }

    /**
     * Clears the detail area and shows the selected item with the state list of the current tab.
     */
    private void refreshSelection() {
        if (!this.loading) {
            this.resetSelection();
            final ListItem selectedItem;
            if ((selectedItem = this.getSelectedItem()) != null) {
                this.showDetails(selectedItem, this.itemStates[this.selectedTab]);
            }
        }
    }

    /**
     * Sends message code 62 with a leading byte 4 and the selected item's id, then leaves the
     * screen even if writing failed; with no selection it returns false and stays.
     */
    protected final boolean toggleSelectMode() {
        final ListItem selectedItem;
        if ((selectedItem = this.getSelectedItem()) == null) {
            return false;
        }
        try {
            final OrderRequest orderRequest;
            (orderRequest = new OrderRequest(MessageCodes.codes[62], (short)0, (short)0)).writeByte((byte)4);
            orderRequest.writeInt(selectedItem.getId());
            Logger.outbox.send(orderRequest);
        }
        catch (Exception ex) {
            Logger.log("invintation fixObject: " + ex.getMessage());
        }
        GameCanvas.canvas.goBack();
        return true;
    }

    @Override
    public final void refreshCommands() {
        if (!this.loading) {
            this.buttons.setVisible(true, false);
            // With no valid selection the bar stays visible and its greying is left as it was.
            if (this.selectedIndex < 0 || this.selectedTab < 0) {
                return;
            }
            if (this.getSelectedItem() == null) {
                return;
            }
            // A cell with no command codes hides the bar.
            this.buttons.setVisible(((Cell)this.getSelectedItem()).getCodes() != null, false);
            this.buttons.setGreyed((byte)81, !this.offers((byte)81));
            this.buttons.setGreyed((byte)59, !this.offers((byte)59));
            this.buttons.setGreyed((byte)89, !this.offers((byte)89));
        }
    }

    // the selected object has the key among its commands (its mask)
    private boolean offers(final byte key) {
        // A null code array counts as offering nothing.
        final byte[] codes = ((Cell)this.getSelectedItem()).getCodes();
        for (int i = 0; codes != null && i < codes.length; i++) {
            if (codes[i] == key) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean handleMessage(final Message message) {
        switch (message.getState()) {
            // Centres the map on the cell's coordinates and switches the canvas to mode 2; without
            // a cell or a map view it returns false and does nothing.
            case 89: {
                if (this.getSelectedItem() == null) {
                    return false;
                }
                if (GameCanvas.canvas.mapView == null) {
                    return false;
                }
                final Cell selected = (Cell)this.getSelectedItem();
                GameCanvas.canvas.mapView.centerOn(selected.getX(), selected.getY(), true);
                GameCanvas.canvas.setMode((byte)2);
                return true;
            }
            case 59: {
                if (this.getSelectedItem() == null) {
                    return false;
                }
                final ListItem selected = this.getSelectedItem();
                // The id is stored in Main2.instance.selectedObjectId before screen 6 is shown.
                Main2.instance.selectedObjectId = selected.getId();
                Main2.instance.showScreen((byte)6);
                return true;
            }
            // Opens a confirm dialog with the help button's text; SendQuantityAction does the
            // sending.
            case 58: {
                final SendQuantityAction sendQuantityAction = new SendQuantityAction(this);
                GameCanvas.showConfirm("", this.helpButton.text, "", sendQuantityAction);
                return true;
            }
            default: {
                return super.handleMessage(message);
            }
        }
    }

    /**
     * Null while loading, which disables the details, commands and orders that depend on a
     * selection.
     */
    protected final ListItem getSelectedItem() {
        if (this.loading) {
            return null;
        }
        return super.getSelectedItem();
    }
}
