package garmelix.hero;

import javax.microedition.lcdui.Graphics;

import garmelix.Main2;
import garmelix.common.Strings;
import garmelix.game.model.GameObject;
import garmelix.game.model.ItemRegistry;
import garmelix.game.model.ListItem;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.net.Logger;
import garmelix.net.packet.MessageCodes;
import garmelix.net.packet.OrderRequest;

public final class ItemListScreen2 extends ItemListScreen
{
    private GameObject[] items;
    private Message helpButton;
    private boolean loading;

    public ItemListScreen2(final GameObject[] items) {
        super((short)(-9));
        this.loading = false;
        this.initBounds();
        this.items = items;
        this.visibleRows = this.countVisibleRows(true);
        this.selectedIndex = 0;
        this.selectedTab = 0;
        final CommandBar commandBar = new CommandBar(new byte[] { 51, 81, 59, 89 }, new byte[] { 55 }, null);
        this.commandBar = commandBar;
        commandBar.setLabel((short)248, (byte)81);
        this.refreshCommands();
    }

    public ItemListScreen2() {
        super((short)(-13));
        this.loading = false;
        this.initBounds();
        this.visibleRows = this.countVisibleRows(true);
        this.items = new GameObject[6];
        this.items[0] = new GameObject((short)(ItemRegistry.instance.getBaseId() - 1), (byte)0, (byte)0, (byte)0, "", 0);
        this.items[1] = new GameObject((short)(ItemRegistry.instance.getBaseId() + 4), (byte)0, (byte)0, (byte)0, "", 0);
        this.items[2] = new GameObject((short)10, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[3] = new GameObject((short)11, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[4] = new GameObject((short)12, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[5] = new GameObject((short)(12 + ItemRegistry.instance.getBaseId()), (byte)0, (byte)0, (byte)0, "", 0);
        (this.commandBar = new CommandBar()).addCommand(false, new Message((byte)55));
        (this.helpButton = new Message((byte)58)).setIcon((short)7);
        this.helpButton.setText(Strings.getText(257));
        this.commandBar.addCommand(true, this.helpButton);
        this.loading = true;
        this.textPanel.addAlignedLine(Strings.getText(258), GameState.defaultFont, (byte)0, false, -1);
    }

    protected final boolean submitOrder() {
        GameCanvas.canvas.goBack();
        return true;
    }

    private void initBounds() {
        this.setBounds((short)49, (short)(this.getHeaderHeight() + 8), (short)(GameCanvas.canvas.getWidth() - 32 - 29), (short)(GameCanvas.canvas.getHeight() - this.getHeaderHeight() - CommandBar.getHeight() - 40), true);
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.textPanel.isEmpty() && !this.loading) {
            this.refreshSelection();
        }
        super.paintList(graphics);
    }

    @Override
    protected final ListItem[] getItems(final byte b) {
        return this.items;
    }

    protected final void moveSelection(final boolean b) {
        final short n = (short)this.selectedIndex;
        super.moveSelection(b);
        if (n != this.selectedIndex) {
            this.refreshSelection();
        }
    }

    private void refreshSelection() {
        if (!this.loading) {
            this.clearDetails();
            final ListItem selectedItem;
            if ((selectedItem = this.getSelectedItem()) != null) {
                this.drawDetails(selectedItem, this.itemStates[this.selectedTab]);
            }
        }
    }

    protected final boolean toggleSelectMode() {
        final ListItem selectedItem;
        if ((selectedItem = this.getSelectedItem()) == null) {
            return false;
        }
        try {
            final OrderRequest orderRequest;
            (orderRequest = new OrderRequest(MessageCodes.codes[62], (short)0, (short)0)).writeByte((byte)4);
            orderRequest.writeInt(selectedItem.getId());
            Logger.connection.send(orderRequest);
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
            this.commandBar.setEnabled(true, false);
            if (this.selectedIndex < 0 || this.selectedTab < 0) {
                return;
            }
            if (this.getSelectedItem() == null) {
                return;
            }
            this.commandBar.setEnabled(((GameObject)this.getSelectedItem()).isActionable(), false);
        }
    }

    @Override
    public final boolean onCommand(final Message message) {
        switch (message.code) {
            case 89: {
                if (this.getSelectedItem() == null) {
                    return false;
                }
                if (GameCanvas.canvas.mapView == null) {
                    return false;
                }
                final GameObject selected = (GameObject)this.getSelectedItem();
                GameCanvas.canvas.mapView.centerOn(selected.getX(), selected.getY(), true);
                GameCanvas.canvas.setMode((byte)2);
                return true;
            }
            case 59: {
                if (this.getSelectedItem() == null) {
                    return false;
                }
                final ListItem selected = (GameObject)this.getSelectedItem();
                Main2.instance.selectedObjectId = selected.getId();
                Main2.instance.showScreen((byte)6);
                return true;
            }
            case 58: {
                final SendQuantityAction sendQuantityAction = new SendQuantityAction(this);
                GameCanvas.showConfirm("", this.helpButton.text, "", sendQuantityAction);
                return true;
            }
            default: {
                return super.onCommand(message);
            }
        }
    }

    protected final ListItem getSelectedItem() {
        if (this.loading) {
            return null;
        }
        return super.getSelectedItem();
    }
}
