/*
 * Army list screen on top of ItemListScreen, set up by screen id: -3 gets amount, merge and mode
 * buttons, and -4 loads the garrison's units as a second list. getItems caches the list and
 * reloads it when forced or when an entry is missing or emptied, with altMode choosing between all
 * registry items and GameCanvas.secondaryItems. handleMessage turns button states into mode
 * switches or OrderRequest messages sent through Logger.outbox. refreshCommands then recomputes
 * which buttons show or are greyed.
 */
package garmelix.hero;

import javax.microedition.lcdui.Graphics;

import garmelix.net.Logger;
import garmelix.net.protocol.OrderRequest;
import garmelix.net.protocol.MessageCodes;
import garmelix.game.model.ListItem;
import garmelix.game.model.Item;
import garmelix.game.model.ItemRegistry;
import garmelix.battle.GameCanvas;
import garmelix.common.Strings;

public final class ArmyView extends ItemListScreen
{
  private ListItem[] items;
  private boolean altMode;

  public ArmyView(short screenId)
  {
    super(screenId);
    this.items = null;
    this.altMode = true;
    // Left edge fixed at 49, width is canvas width minus 61, and the height leaves room for the
    // header, the bottom button margin and 40 more pixels; a 240-wide canvas gives width 179.
    setBounds((short)49, (short)(8 + getHeaderHeight()), (short)(GameCanvas.canvas.getWidth() - 32 - 29), (short)(GameCanvas.canvas.getHeight() - getHeaderHeight() - ButtonList.getBottomMargin() - 40), true);
    // One item-state entry of 46 (0x2E); screen -3 ORs in 0x1000 and 0x10 to get 0x103E, screen -4
    // ORs in 0x800 to get 0x82E.
    this.itemStates = new short[] { 46 };
    this.visibleRows = visibleRowCount(true);
    switch (screenId)
    {
    case -3:
      this.title = Strings.get(52);
      this.buttons = new ButtonList(new byte[] { 79 }, new byte[] { 51, 55, 100, 48, 98, 95 }, null);
      this.itemStates[0] = (short)(this.itemStates[0] | 0x1000);

      this.itemStates[0] = (short)(this.itemStates[0] | 0x10);

      this.buttons.setSlot((short)186, (byte)79);
      this.buttons.setSlot((short)187, (byte)98);
      // key 51 opens the amount keys: select mode, all, save
      this.buttons.addToGroup((byte)0, new Message((byte)81));
      this.buttons.addToGroup((byte)0, new Message((byte)78));
      this.buttons.addToGroup((byte)0, new Message((byte)84, (short)560));
      // The return keeps case -3 from falling through into the -4 setup, which would replace its
      // buttons.
      return;
    case -4:
    	this.title = Strings.get(52);
      this.buttons = new ButtonList(null, new byte[] { 52, 55, 73, 72, 95 }, null);
      this.buttons.hideButton((byte)73);
      this.itemStates[0] = (short)(this.itemStates[0] | 0x800);

      // The garrison's units go into the shared secondaryItems, which getItems lists whenever
      // altMode is false.
      GameCanvas.secondaryItems = GameCanvas.canvas.panel.garrison.getUnits();
    }
  }

  protected final boolean submitOrder()
  {
    return releaseResources((short)0);
  }

  /**
   * Only tab 0 yields a list; other tabs and unlisted screen types give null. Screens -3 and -4
   * list all registry items in altMode and secondaryItems otherwise, screen -1 lists registry
   * items of type 1, each through BasePanel.filter.
   */
  protected final ListItem[] getItems(byte tab)
  {
    // the list is reloaded when forced, missing, or when one of its entries is gone or empty
    boolean reload;
    if (reloadItems)
    {
      reloadItems = false;
      reload = true;
    }
    else if (this.items != null)
    {
      reload = false;
      // A null entry, or one whose max count is 0 as dismissStack sets, makes the whole list
      // reload.
      for (short s = 0; s < this.items.length; s++)
        if ((this.items[s] == null) || (this.items[s].getMaxCount() == 0))
        {
          reload = true;
          break;
        }
    }
    else
      reload = true;
    if (reload)
    {
      ListItem[] loaded;
      if (tab == 0)
        switch (this.screenType)
        {
        case -4:
        case -3:
          loaded = BasePanel.filter(this.altMode ? ItemRegistry.instance.getAll() : GameCanvas.secondaryItems);
          break;
        case -1:
          loaded = BasePanel.filter(ItemRegistry.instance.getByType((byte)1));
          break;
        default:
          loaded = null;
        }
      else
        loaded = null;
      this.items = loaded;
      // the details are filled again from the reloaded stack
      resetSelection();
    }
    return this.items;
  }

  public final boolean handleMessage(Message paramMessage)
  {
    switch (paramMessage.getState())
    {
    // Switches to the second list: clearing items makes getItems reload from secondaryItems, the
    // cursor and scroll rewind, buttons 72 and 73 swap, and the garrison's name becomes the title.
    case 72:
      this.altMode = false;
      this.items = null;
      this.selectedIndex = 0;
      setScrollOffset(this.selectedTab, 0);
      resetSelection();
      this.buttons.showButton((byte)73);
      this.buttons.hideButton((byte)72);
      setTitle(GameCanvas.canvas.panel.garrison.getName());
      return true;
    // Reverse of state 72: back to the registry list with the default title.
    case 73:
      this.altMode = true;
      this.items = null;
      this.selectedIndex = 0;
      setScrollOffset(this.selectedTab, 0);
      resetSelection();
      this.buttons.hideButton((byte)73);
      this.buttons.showButton((byte)72);
      setTitle(Strings.get(52));
      return true;
    // Only in select mode, and only for a selected item with a positive count, is an order sent
    // with the item's id and count. The local count is zeroed before sending. Select mode is
    // toggled whether or not anything was sent.
    case 79:
      if (this.selectMode)
        try
        {
          ListItem localItem;
          if ((localItem = getSelectedItem()).getCount() > 0)
          {
            OrderRequest localOrderRequest = new OrderRequest(MessageCodes.codes[71], (short) 8, MessageCodes.codes[17]);
            localOrderRequest.writeInt(localItem.getId());
            localOrderRequest.writeInt(localItem.getCount());
            localItem.setCount(0);
            Logger.outbox.send(localOrderRequest);
          }
        }
        catch (Exception localException1)
        {
          Logger.log(new StringBuffer().append(localException1).toString());
        }
      toggleSelectMode();
      refreshCommands();
      return true;
    case 48:
      // The confirm dialog's answer is handled by a RecruitListener bound to this view.
      RecruitListener listener = new RecruitListener(this);
      GameCanvas.showConfirm(Strings.get(135),Strings.get(246), "", listener);
      return true;
    // Sends the selected item's id; a failure is only logged, and refreshCommands runs either way.
    case 98:
      try
      {
        ListItem localItem = getSelectedItem();
        OrderRequest localOrderRequest = new OrderRequest(MessageCodes.codes[72], (short) 8, MessageCodes.codes[17]);
        localOrderRequest.writeInt(localItem.getId());
        Logger.outbox.send(localOrderRequest);
      }
      catch (Exception localException2)
      {
        Logger.log(new StringBuffer().append(localException2).toString());
      }
      refreshCommands();
      return true;
    // Flips altMode. Leaving altMode sends a one-byte order with value 1 and sets slot 52;
    // entering it only sets slot 172. Both paths clear the cache and rewind the selection and
    // scroll.
    case 100:
      if (this.altMode)
        try
        {
          this.buttons.setSlot((short)52, (byte)100);
          OrderRequest localOrderRequest = new OrderRequest(MessageCodes.codes[67], (short) 0, MessageCodes.codes[7]);
          localOrderRequest.writeByte((byte)1);
          Logger.outbox.send(localOrderRequest);
        }
        catch (Exception localException3)
        {
          Logger.log(localException3.getMessage());
        }
      else
        this.buttons.setSlot((short)172, (byte)100);
      this.altMode = (!this.altMode);
      this.items = null;
      resetSelection();
      setScrollOffset(this.selectedTab, 0);
      this.selectedIndex = 0;
      return true;
    }
    return super.handleMessage(paramMessage);
  }

  public final void paint(Graphics paramGraphics)
  {
    try
    {
      // For screen -3 in altMode, the buttons are recomputed on every paint, and button 100 is
      // greyed unless the registry reports other items.
      if ((this.screenType == -3) && (this.altMode))
      {
        refreshCommands();

        if (ItemRegistry.instance.countOthers() > 0) {
        	this.buttons.setGreyed((byte)100, false, false);
        } else {
        	this.buttons.setGreyed((byte)100, true, false);
        }
      }
      super.paintContent(paramGraphics);

      if (this.selectMode)
      {
        GameCanvas.canvas.getHeight();
      }
      return;
    }
    catch (Exception localException)
    {
      // Any failure while painting is logged with the view's name instead of being thrown.
      Logger.log(new StringBuffer("ArmyView ").append(localException.getMessage()).toString());
    }
  }

  /**
   * Screen -4 keeps its buttons untouched. Screen -3 on tab 0 stops after its own rules, and every
   * other case also runs the superclass rules.
   */
  public final void refreshCommands()
  {
    if (this.screenType == -4)
      return;
    this.buttons.setVisible(true, false);
    if (this.screenType == -3)
    {
      // Button 79 is hidden when the registry holds exactly 5 entries or when altMode is off.
      if ((ItemRegistry.instance.getCount() == 5) || (!this.altMode))
        this.buttons.hideButton((byte)79);
      else
      {
        this.buttons.showButton((byte)79);
        this.buttons.setGreyed((byte)79, false);
      }
      ListItem localItem = getSelectedItem();
      Item[] arrayOfItem = ItemRegistry.instance.getAll();
      boolean mergeable = false;
      // Button 98 shows only if another registry item is compatible with the selected one; the
      // loop stops at the first match and copes with a null array or null slots.
      for (short i = 0; (arrayOfItem != null) && (i < arrayOfItem.length); i++)
        if ((arrayOfItem[i] != null) && (arrayOfItem[i] != localItem) && (arrayOfItem[i].isCompatible(localItem)))
        {
          mergeable = true;
          break;
        }
      if (mergeable)
      {
        this.buttons.showButton((byte)98);
        this.buttons.setGreyed((byte)98, false);
      }
      else
      {
        this.buttons.hideButton((byte)98);
      }
    }
    if ((this.screenType == -3) && (this.selectedTab == 0))
    {
      return;
    }
    super.refreshCommands();
  }

  public final void reset()
  {
    // Dropping the cached list makes the next getItems call reload.
    this.items = null;
    super.reset();
  }

  /**
   * Dismisses the selected stack. Outside altMode it writes mode byte 2 and calls remove(-1) on
   * the registry. In altMode it refuses when one entry or fewer remain, otherwise it writes byte 1
   * and adds the item's type. The item id follows the mode byte in the order.
   */
  static void dismissStack(ArmyView view) {
    ListItem localItem;
    if ((localItem = view.getSelectedItem()) != null)
    {
        OrderRequest localOrderRequest = new OrderRequest(MessageCodes.codes[68]);
        if (!view.altMode) {
          localOrderRequest.writeByte((byte)2);
          ItemRegistry.instance.remove(-1);
        }
        else
        {
          // The last entry cannot be dismissed: a message is shown and nothing is sent.
          if (ItemRegistry.instance.getCount() <= 1)
          {
              GameCanvas.showMessage(Strings.get(135), Strings.get(165));
              return;
          }
          localOrderRequest.writeByte((byte)1);
          ItemRegistry.instance.add((byte)localItem.getTypeId(), null);
        }
        // The cursor steps back one unless it is already at 0, and the scroll offset follows if
        // the cursor is now above it; index 3 with offset 3 becomes index 2 with offset 2.
        if (view.selectedIndex > 0) {
        	--view.selectedIndex;
        }
        if (view.selectedIndex < view.scrollOffsets[view.selectedTab]) {
        	view.setScrollOffset(view.selectedTab, view.selectedIndex);
        }
        // A max count of 0 marks the entry as stale, so getItems reloads the list on its next
        // call.
        localItem.setMaxCount(0);
        view.resetSelection();
        localOrderRequest.writeInt(localItem.getId());
        Logger.outbox.send(localOrderRequest);
    }

  }

}
