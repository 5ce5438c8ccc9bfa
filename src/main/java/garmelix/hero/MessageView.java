/*
 * Message screen that shows one text in its text panel under a fixed title, with a button list
 * extended by bits of the constructor's mask. Soft key 1 closes the view. Soft key 0 on a state-3
 * message sends that message's first value as an order and then closes the view. Message state 96
 * opens an ItemListScreen2. Pointer presses go to the text panel and record the y position, and
 * releases clamp its scroll.
 */
package garmelix.hero;

import javax.microedition.lcdui.Graphics;

import garmelix.ImageLoader;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.common.Strings;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.Logger;
import garmelix.net.protocol.OrderRequest;

public final class MessageView extends ItemListScreen
{
  public MessageView(String paramString, int paramInt)
  {
    super((short)-10);
    setBounds((short)2, (short)(8 + getHeaderHeight()), (short)(GameCanvas.canvas.getWidth() - 4), (short)(GameCanvas.canvas.getHeight() - getHeaderHeight() - ButtonList.getBottomMargin() - 40), true);
    this.title = Strings.get(181);
    reset();
    this.textPanel.addText(paramString, GameState.FONT_NORMAL, false, -1);
    this.buttons = new ButtonList(null, new byte[] { 51, 55 }, null);

    // Mask bits: 0x1 adds button 101, 0x2 adds 71, 0x8 adds 96 and 0x10 adds a message button;
    // mask 0x9 adds 101 and 96, and bit 0x4 adds nothing.
    if ((paramInt & 0x1) == 1) {
      this.buttons.addButton(false, (byte)101, (short)179);
    }
    if ((paramInt & 0x2) == 2)
      this.buttons.addButton(false, (byte)71, (short)83);
    if ((paramInt & 0x8) == 8) // purchase
      this.buttons.addButton(false, (byte)96, (short)259);
    if ((paramInt & 0x10) == 16) {
      // The message's command and response code are both codes[86]; it has one option built from
      // string 262 with ImageLoader.version, width 3 and value 2.
      Message localMessage = new Message((byte)30);
      localMessage.command = MessageCodes.codes[86];
      localMessage.setLabel((short)261);
      localMessage.setOptions(new String[] { Strings.get(262, new String[] { String.valueOf(ImageLoader.version) }) });
      localMessage.widths = (new short[] { 3 });
      localMessage.values = (new int[] { 2 });
      localMessage.setText(Strings.get(263));
      localMessage.responseCode = MessageCodes.codes[86];
      this.buttons.addButton(false, localMessage);
    }
  }

  protected final boolean submitOrder()
  {
    GameCanvas.canvas.goBack();
    return true;
  }

public final void paint(Graphics paramGraphics)
  {
    super.paint(paramGraphics);
    this.textPanel.paint(paramGraphics, (byte)0);
    this.buttons.paint(paramGraphics);
  }

  protected final boolean onPointerPressed(int x, int y)
  {
    this.textPanel.checkHit(x, y);
    // The press position is kept in the shared GameState.currentY.
    GameState.currentY = y;
    return false;
  }

  protected final boolean onPointerReleased(int x, int y, int heldMs)
  {
    // On release only the text panel's scroll is clamped; the hold time is not used.
    this.textPanel.clampScroll();
    return false;
  }

  public final void handleSoftKey(int paramInt)
  {
    if (paramInt == 1)
    {
      GameCanvas.canvas.back();
      this.message = null;
      return;
    }
    // Key 0 reads the current message, so it needs one to be set. A send failure is only logged,
    // and the view closes anyway.
    if ((paramInt == 0) && (this.message.getState() == 3))
    {
      try
      {
        OrderRequest localOrderRequest = new OrderRequest(MessageCodes.codes[78]);
        localOrderRequest.writeInt(this.message.values[0]);
        Logger.outbox.send(localOrderRequest);
      }
      catch (Exception localException)
      {
        Logger.log(localException);
      }
      // after sending, the view closes as with the back key
      GameCanvas.canvas.back();
      this.message = null;
    }
    else {
      super.handleSoftKey(paramInt);
    }
  }

  public final boolean handleMessage(Message paramMessage) {
    switch (paramMessage.getState()) {
    // State 96 is the button added for mask bit 0x8.
    case 96:
    	GameCanvas.canvas.show(new ItemListScreen2(), true);
    	return true;
    default:
        return super.handleMessage(paramMessage);
    }
  }

}
