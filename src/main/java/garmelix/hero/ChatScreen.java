/*
 * Drives a chat screen on the game canvas that moves through four views: a room list (mode 1), two
 * detail rows for one room (mode 2), a scrollable message panel (mode 3) and another panel list
 * (mode 4). Data arrives through the public setters (setRooms, selectDetail, showRoomsWithFlags,
 * showRoomsWithFlagsAndLive, appendRooms, addPendingMessages). Most of them first call
 * resetRoomView to put the shared buttons and cursors back to defaults, then switch mode. Key,
 * pointer and button handlers send OrderRequest messages through Logger.outbox to ask for the next
 * view. One instance lives in a static field: getInstance creates, shows and announces it, and
 * closeChat clears it, so the two calls pair up. Message lines that cannot go to the canvas at
 * once are buffered and fed to it from paint.
 */
package garmelix.hero;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.battle.MenuForm;
import garmelix.battle.RichTextPanel;
import garmelix.game.model.ItemRegistry;
import garmelix.core.Font;
import garmelix.common.Listener;
import garmelix.common.Strings;

final public class ChatScreen extends BasePanel implements Listener{
    /**
     * Current view. 1 paints rows from labels, 2 paints the detail rows for the room at roomIndex,
     * and 3 and 4 paint roomList. paint, handleKey, the pointer handlers and button 81 all branch
     * on it. It starts at 0, which paints only the buttons until a setter runs.
     */
    private byte mode;
    /**
     * Extra buttons added to the bar, hidden until a panel view shows them. menuLeft raises state
     * 71 (a confirm dialog); the other two raise state 30 with their own command codes.
     * handleMessage sends menuRight's command together with the focused item's id.
     */
    private Message menuLeft;
    private Message menuMiddle;
    private Message menuRight;
    /**
     * Panel used in modes 3 and 4. addRoomItems turns each entry into two items, the line text
     * followed by the name.
     */
    private RichTextPanel roomList;
    /**
     * Room names and their ids are parallel arrays set by setRooms, and roomIndex indexes both. An
     * id of -1 marks a room whose detail labels, button 81 label and send format differ.
     */
    private String[] labels;
    private int[] roomIds;
    private Font listFont; // font used to draw the room and detail lists
    /**
     * The two rows of mode 2, each built by selectDetail as a label followed by a count in
     * brackets.
     */
    private String[] detailLines;
    /**
     * Ids passed in with panel entries. appendRooms puts each newer batch in front of the held
     * ones and drops the whole set once it holds more than 15.
     */
    private int[] pendingIds;
    /**
     * Buffer for message batches of more than five lines. pendingPos counts the entries paint has
     * already passed to the canvas, and paint clears the buffer once the count reaches the length.
     */
    private String[] pendingNames;
    private String[] pendingText;
    private int pendingPos;
    private byte roomIndex;
    /**
     * Set by selectDetail when both counts are negative. While it is set, refreshCommands keeps
     * button 81 greyed, and backToRooms from a panel goes straight to the room list.
     */
    private boolean closing=false;
    /**
     * Group id of the item focused when the compose form was opened, or -1 when none was.
     * handleCommand writes it into addressed messages.
     */
    private int selectedUid;
    /**
     * Used for rooms with id -1: true when the second detail row was chosen. refreshCommands then
     * gives button 81 label slot 156 instead of 157.
     */
    private boolean showingSent;
    /**
     * The single live screen. closeChat sets it to null, so the next getInstance builds a fresh
     * one.
     */
    private static ChatScreen instance;
    private byte selected; // Cursor in the room or detail list.
    private int listIndex; // Index of the focused message item.

    /**
     * Only the first call after a close creates the screen. It flags chat as active in
     * ItemRegistry, shows the screen on the canvas and sends an opening request. Later calls
     * return the same object and send nothing.
     */
    public static final ChatScreen getInstance() {
        if (instance == null) {
            ItemRegistry.inChat = true;
            instance = new ChatScreen();
            GameCanvas.canvas.show(instance, true);
            // closeChat sends the matching close request built on the same code, codes[60].
            OrderRequest plr0 = new OrderRequest(MessageCodes.codes[60], (short) 0, MessageCodes.codes[61]);
            Logger.outbox.send(plr0);
        }
        return instance;
    }

    /**
     * Builds the button bar and the panel. Paging, refresh and panel buttons start greyed or
     * hidden, and the setters enable them as data arrives. The panel sits 2 px from the left and 8
     * px below the header. On a 240x320 canvas with a 30 px header and a 40 px bottom margin it is
     * 236 px wide and 320 - 30 - 12 - 40 = 238 px tall.
     */
    private ChatScreen() {
        this.screenType = -107;
        Strings.get(81);
        this.title = Strings.get(154);
        this.labels = null;
        this.roomIds = null;
        this.listFont = GameState.FONT_NORMAL;
        ButtonList list = new ButtonList(new byte[]{
                51, 81, 96, 58, 98, 79

        }, new byte[]{
                52, 55, 97
        }, null);
        list.setSlot((short) 208, (byte) 98);
        list.setSlot((short) 169, (byte) 97);
        list.setSlot((short) 34, (byte) 55);
        list.setSlot((short) 237, (byte) 79);
        list.setGreyed((byte) 98, true);
        this.buttons = list;
        this.roomList = new RichTextPanel(
                (short) 2,
                (short) (getHeaderHeight() + 8),
                (short) (GameCanvas.canvas.getWidth() - 4),
                (short) (GameCanvas.canvas.getHeight() - getHeaderHeight() - 12 - ButtonList.getBottomMargin()),
                false, false
        );
        this.buttons.setSlot((short) 152, (byte) 96);
        this.buttons.setSlot((short) 153, (byte) 58);
        this.buttons.setGreyed((byte) 51, true);
        this.buttons.setGreyed((byte) 96, true);
        this.buttons.setGreyed((byte) 58, true);
        this.buttons.setGreyed((byte) 79, true);
        this.menuLeft = new Message((byte) 71);
        this.menuLeft.setVisible(false);
        this.menuLeft.setLabel((short) 241);
        this.buttons.addButton(true, this.menuLeft);
        this.menuMiddle = new Message((byte) 30);
        this.menuMiddle.setVisible(false);
        this.menuMiddle.setLabel((short) 267);
        this.menuMiddle.setRightAligned(true);
        this.menuMiddle.command=MessageCodes.codes[88];
        this.buttons.addButton(true, this.menuMiddle);

        this.menuRight = new Message((byte) 30);
        this.menuRight.setVisible(false);
        this.menuRight.setLabel((short) 252);
        this.menuRight.setRightAligned(true);
        this.menuRight.command=MessageCodes.codes[89];
        this.buttons.addButton(true, this.menuRight);
    }

    /**
     * Shows the room list. resetRoomView restores the shared buttons and puts the cursor on row 0
     * before the arrays are replaced. Both arrays should have the same length, because rows come
     * from labels and ids from roomIds by the same index.
     */
    public final void setRooms(String[] rooms, int[] uids) {
        this.resetRoomView();
        this.labels = rooms;
        this.roomIds = uids;
        this.mode = 1;
    }

    /**
     * When both counts are negative, only the closing flag is set and the current view stays.
     * Otherwise the view switches to mode 2 with the room name as title and two rows. For counts 3
     * and 7 the rows read label(3) and label(7), using strings 80 and 160, or 66 and 67 when the
     * room id is -1. This reads labels and roomIds at roomIndex, so setRooms must have run first.
     */
    public final void selectDetail(int messageCount, int userCount) {
        if (messageCount < 0 && userCount < 0) {
            closing = true;
            return;
        }
        closing = false;
        this.resetRoomView();
        this.mode = 2;
        this.title = this.labels[this.roomIndex];
        if (this.roomIds[this.roomIndex] != -1) {
            this.detailLines = new String[]{new StringBuffer().append(Strings.get(80)).append("(").append(messageCount).append(")").toString(), new StringBuffer().append(Strings.get(160)).append("(").append(userCount).append(")").toString()};
        } else {
            this.detailLines = new String[]{new StringBuffer().append(Strings.get(66)).append("(").append(messageCount).append(")").toString(), new StringBuffer().append(Strings.get(67)).append("(").append(userCount).append(")").toString()};
        }
    }

    /**
     * Fills the panel for mode 4. The passed ids replace pendingIds, and the panel is cleared and
     * refilled. prev and next ungrey paging buttons 96 and 58. Button 79 and the two right-aligned
     * panel buttons become available, and button 81 gets label slot 156.
     */
    public final void showRoomsWithFlags(String[] rooms, String[] loc0, int[] uids, int[] after, boolean prev, boolean next) {
        this.resetRoomView();
        this.pendingIds = uids;

        this.roomList.reset();
        this.addRoomItems(rooms, loc0, after);
        // scrollToRoom needs an existing item, so an empty list gets no focus.
        if (!this.roomList.isEmpty()) {
            scrollToRoom(0);
        }

        this.title = Strings.get(160);
        this.mode = 4;
        this.buttons.setSlot((short) 156, (byte) 81);
        if (prev) {
            this.buttons.setGreyed((byte) 96, false);
        } else {
            this.buttons.setGreyed((byte) 96, true);
        }
        if (next) {
            this.buttons.setGreyed((byte) 58, false);
        } else {
            this.buttons.setGreyed((byte) 58, true);
        }
        this.buttons.setGreyed((byte) 79, false);
        this.menuMiddle.setVisible(true);
        this.menuRight.setVisible(true);
    }

    /**
     * Paints while holding this object's lock, the same lock addPendingMessages and addRoomItems
     * take, so a batch cannot be added halfway through a frame.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        synchronized (this) {
            switch (this.mode) {
                case 1:
                    if (this.labels != null) {
                        paintList(g, itemTop(), this.labels, this.selected, this.listFont);
                    }
                    break;
                case 2:
                    if (this.detailLines != null) {
                        paintList(g, itemTop(), this.detailLines, this.selected, this.listFont);
                    }
                    break;
                case 3:
                case 4:
                    this.roomList.paint(g, (byte) 0);
                    break;
            }
            this.buttons.paint(g);
            // Drains the buffer. Each call hands lines on while the canvas reports a free slot
            // (freeSlot >= 0) and counts them in pendingPos. Once the count reaches the buffer
            // length, a later paint drops both arrays.
            if (this.pendingText != null) {
                // The inner lock is on the same object, which this thread already holds, so it
                // never waits.
                synchronized (this) {
                    if (this.pendingPos == this.pendingText.length) {
                        this.pendingNames = null;
                        this.pendingText = null;
                        this.pendingPos = 0;
                    } else {
                        for (short i = (short) this.pendingPos; i < this.pendingText.length; i++) {
                            if (GameCanvas.canvas.freeSlot() >= 0) {
                                GameCanvas.canvas.addPendingMessage(this.pendingNames[i], this.pendingText[i]);
                                this.pendingPos++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Y where the rows of the room and detail lists start, 10 px below the header. paint and the
     * touch-to-row mapping both use it, so rows and taps line up.
     */
    private short itemTop() {
        return (short) (getHeaderHeight() + 10);
    }

    // rows of the list shown: the rooms (mode 1) or the two detail rows (mode 2)
    private int rowCount() {
        return this.mode == 2 ? this.detailLines.length : this.labels.length;
    }

    /**
     * Brings the buttons in line with the mode. Button 55 shows only in mode 1, and button 81 is
     * greyed in mode 4 while the panel is empty. A set closing flag greys 81 last, whatever the
     * earlier steps did.
     */
    public final void refreshCommands() {
        if (this.mode == 1) {
            this.buttons.showButton((byte) 55);
        } else {
            this.buttons.hideButton((byte) 55);
        }
        if (this.mode == 4 && this.roomList.isEmpty()) {
            this.buttons.setGreyed((byte) 81, true);
        } else {
            this.buttons.setGreyed((byte) 81, false);
        }
        boolean canWrite = false;
        // In mode 3, button 81 is greyed first and re-enabled only through canWrite. A room with
        // id -1 needs a non-empty panel and takes its label slot from showingSent. Other rooms
        // always re-enable it, with slot 156 when the panel is empty and 157 otherwise.
        if (this.mode == 3) {
            this.buttons.setGreyed((byte) 81, true);
            if (this.roomIds[this.roomIndex] == -1) {
                if (!this.roomList.isEmpty()) {
                    if (this.showingSent) {
                        this.buttons.setSlot((short) 156, (byte) 81);
                    } else {
                        this.buttons.setSlot((short) 157, (byte) 81);
                    }
                    canWrite = true;
                }
            } else if (this.roomList.isEmpty()) {
                this.buttons.setSlot((short) 156, (byte) 81);
                canWrite = true;
            } else {
                this.buttons.setSlot((short) 157, (byte) 81);
                canWrite = true;
            }
            if (canWrite) {
                this.buttons.setGreyed((byte) 81, false);
            }
        }
        if (this.closing) {
            this.buttons.setGreyed((byte) 81, true);
        }
    }

    /**
     * Dispatches button presses by state. A state-30 press carrying menuRight's command
     * (codes[89]) while active sends that command with the button's argument and the focused
     * item's group id. It returns false without sending when that id equals ItemRegistry.playerId.
     * Other state-30 presses go to BasePanel.
     */
    public final boolean handleMessage(Message command) {
        switch (command.getState()) {
            case 30:
                if (command.command==MessageCodes.codes[89] && command.isActive()){
                    int aim=getCurrentItemId();
                    if (ItemRegistry.playerId!=aim) {
                        OrderRequest request = new OrderRequest(command.command);
                        request.writeByte(command.argument);
                        request.writeInt(aim);
                        Logger.outbox.send(request);
                        return true;
                    }
                    return false;
                }
                return super.handleMessage(command);
            case 55:
                backToRooms();
                return true;
            // Buttons 58 and 96 send navigation 1 and 2. In mode 3 they go out as chat navigation;
            // in every other mode they go out as list navigation.
            case 58:
                if (this.mode == 3) {
                    sendChatNavigation((byte) 1, (byte) 0);
                } else {
                    sendListNavigation((byte) 1);
                }
                return true;
            case 71:
                // Asks for confirmation only when the panel holds an item right after the focused
                // one.
                if (this.roomList.getItem(listIndex + 1) != null) {
                    GameCanvas.showConfirm("", Strings.get(244), "", new SendAmountAction(this));
                }
                return true;
            case 79:
                OrderRequest plr = new OrderRequest(MessageCodes.codes[79], (short) 0, MessageCodes.codes[79]);
                plr.writeByte((byte) 1);
                Logger.outbox.send(plr);
                return true;
            // Button 81 acts by mode: it opens the selected room, runs the selected detail row, or
            // opens a compose form in the panels. The form's command 0 (send) and 1 (cancel) come
            // back to handleCommand, which reads the selectedUid captured here.
            case 81:
                switch (this.mode) {
                    case 1:
                        enterSelectedRoom();
                        return true;
                    case 2:
                        chooseAction();
                        return true;
                    case 3:
                    case 4:
                        this.selectedUid = -1;
                        String message = null;
                        if (this.roomList.getItem(listIndex) != null) {
                            message = this.roomList.getItem(listIndex).toString();
                            this.selectedUid = this.roomList.getItem(listIndex).getGroupId();
                        }
                        boolean isPost = message != null;
                        this.menu = new MenuForm(Strings.get(79), this);
                        this.menu.addIndexedCommand(Strings.get(129), 0);
                        this.menu.addIndexedCommand(Strings.get(34), 1);
                        String[] items;
                        // The choice group appears only when a message is focused in a room whose
                        // id is not -1. Its second option, preselected because isPost is true,
                        // shows the focused message, and picking it makes handleCommand send an
                        // addressed message.
                        if (isPost && this.roomIds[this.roomIndex] != -1) {
                            items = new String[]{Strings.get(155), new StringBuffer().append(Strings.get(159)).append(" (").append(message).append(")").toString()};
                            this.menu.addChoiceGroup(Strings.get(79), 1, items, new boolean[]{!isPost, isPost});
                        }
                        // Message text of up to 200 characters; handleCommand reads it as text
                        // value 0.
                        this.menu.addTextField(Strings.get(79), "", 200, 0);
                        this.menu.showForm();
                        return true;
                    default:
                        return true;
                }
            case 96:
                if (this.mode == 3) {
                    sendChatNavigation((byte) 2, (byte) 0);
                } else {
                    sendListNavigation((byte) 2);
                }
                return true;
            case 97:
                closeChat();
                return true;
            case 98:
                // Button 98 sends chat navigation 0 with no category byte.
                sendChatNavigation((byte) 0, (byte) 0);
                return true;
            default:
                return super.handleMessage(command);
        }
    }

    /**
     * In the two row lists, UP and DOWN move the cursor with wrap-around. With 3 rows, DOWN from
     * row 2 goes to 0 and UP from 0 goes to 2. Before any list has arrived, total stays -1 and
     * keys are ignored.
     */
    protected final void handleKey(int code) {
        int total;
        switch (this.mode) {
            case 1:
            case 2:
                total = -1;
                switch (this.mode) {
                    case 1:
                        if (this.labels != null) {
                            total = this.labels.length;
                            break;
                        }
                        break;
                    case 2:
                        if (this.detailLines != null) {
                            total = this.detailLines.length;
                            break;
                        }
                        break;
                }
                if (total == -1) {
                    return;
                }
                if (GameCanvas.canvas.getGameAction(code) == Canvas.DOWN) {
                    if (this.selected < total - 1) {
                        this.selected = (byte) (this.selected + 1);
                    } else {
                        this.selected = (byte) 0;
                    }
                    return;
                } else if (GameCanvas.canvas.getGameAction(code) == Canvas.UP) {
                    if (this.selected > 0) {
                        this.selected = (byte) (this.selected - 1);
                    } else {
                        this.selected = (byte) (total - 1);
                    }
                    return;
                } else {
                    return;
                }
            case 3:
            case 4:
                // In the panels the cursor jumps to the next or previous link item found from
                // listIndex. Any exception from scrollToRoom is printed and dropped.
                total = -1;
                if (GameCanvas.canvas.getGameAction(code) == Canvas.DOWN) {
                    total = this.roomList.findNextLink(listIndex);
                } else if (GameCanvas.canvas.getGameAction(code) == Canvas.UP) {
                    total = this.roomList.findPreviousLink(listIndex);
                }
                if (total != -1) {
                    try {
                        scrollToRoom(total);
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                } else {
                    return;
                }
        }
    }

    /**
     * Checks the cursor against roomIds before using it, so a cursor outside the list returns
     * false and sends nothing.
     */
    private boolean enterSelectedRoom() {
        if (this.selected < 0 || this.selected >= this.roomIds.length) {
            return false;
        }
        this.roomIndex = this.selected;
        openRoom(this.roomIds[this.roomIndex], true);
        return true;
    }

    /**
     * Sends a room request with the given id. deleteLast selects codes[57] as the third argument
     * instead of 0. The panel is cleared only after a successful send; if building or sending
     * throws, the error is logged and the panel keeps its items.
     */
    private void openRoom(int val, boolean deleteLast) {
        try {
            OrderRequest builder;
            if (deleteLast) {
                builder = new OrderRequest(MessageCodes.codes[57], (short) 4, MessageCodes.codes[57]);
            } else {
                builder = new OrderRequest(MessageCodes.codes[57], (short) 4, (short) 0);
            }
            builder.writeInt(val);
            Logger.outbox.send(builder);
            this.roomList.reset();
        } catch (Exception ex) {
            Logger.log(new StringBuffer().append("select room: ").append(ex.getMessage()).toString(), false);
        }
    }

    /**
     * Acts on the detail row under the cursor. For a normal room, row 0 asks for chat navigation 0
     * and row 1 for list navigation 0. For a room with id -1, row 0 or 1 becomes category 1 or 2,
     * and showingSent records whether row 1 was taken. Always returns true.
     */
    private boolean chooseAction() {
        if (this.roomIds[this.roomIndex] != -1) {
            if (this.selected == 0) {
                sendChatNavigation((byte) 0, (byte) 0);
            } else if (this.selected == 1) {
                sendListNavigation((byte) 0);
            }
        } else {
            this.showingSent = this.selected != 0;
            sendChatNavigation((byte) 0, (byte) (this.selected + 1));
        }
        return true;
    }

    /**
     * Sends a chat page request. The navigation values are 0 from button 98, 1 from button 58 and
     * 2 from button 96. A category of 0 writes no category byte at all, so the payload is then a
     * single byte.
     */
    private static void sendChatNavigation(byte navigation, byte category) {
        try {

            OrderRequest builder = new OrderRequest(MessageCodes.codes[58], (short) 0, MessageCodes.codes[56]);
            builder.writeByte(navigation);
            if (category != (byte) 0) {
                builder.writeByte(category);
            }

            Logger.outbox.send(builder);
        } catch (Exception ex) {
            Logger.log(new StringBuffer().append("Chat3.sendMessageListNavigation() ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Same pattern for the list request, codes[61]: one navigation byte and no category.
     */
    private static void sendListNavigation(byte navigation) {
        try {
            OrderRequest  builder = new OrderRequest(MessageCodes.codes[61], (short) 0, MessageCodes.codes[61]);

            builder.writeByte(navigation);

            Logger.outbox.send(builder);
        } catch (Exception ex) {
            Logger.log(new StringBuffer().append("MSG_LIST: ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Clears the instance and the chat flag before sending the close request, so a failed send
     * still lets getInstance build a new screen. The canvas goes back in every case.
     */
    public static void closeChat() {
        ItemRegistry.inChat = false;
        instance = null;
        try {
            OrderRequest plr = new OrderRequest(MessageCodes.codes[60]);
            plr.writeByte((byte) 1);
            Logger.outbox.send(plr);
        } catch (Exception ex) {
            Logger.log(new StringBuffer().append("closeChat ").append(ex.getMessage()).toString());
        }

        GameCanvas.canvas.goBack();
    }

    /**
     * Steps back one level. From mode 2 it returns to the room list and requests room id -100
     * without the deleteLast code. From mode 3 or 4 without closing, it re-requests the current
     * room and leaves mode unchanged until a setter switches it. With closing set, it drops to
     * mode 2 and loops once more, so the mode-2 branch goes straight to the room list. Both paths
     * hide button 81.
     */
    private void backToRooms() {
        while (true) {
            if (this.mode == 3) {
                resetRoomView();
            }
            switch (this.mode) {
                case 2:
                    this.closing = false;
                    this.mode = 1;
                    this.title = Strings.get(154);
                    Strings.get(81);
                    this.buttons.hideButton((byte) 81);
                    openRoom(-100, false);
                    return;
                case 3:
                case 4:
                    if (!this.closing) {
                        openRoom(this.roomIds[this.roomIndex], true);
                        Strings.get(81);
                        this.title = this.labels[this.roomIndex];
                        this.buttons.hideButton((byte) 81);
                        return;
                    }
                    this.mode = 2;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Returns the shared buttons to their defaults before a view change. It hides the three panel
     * buttons, greys buttons 51, 96, 58, 79 and 98, and gives button 81 label slot 7. It also
     * resets both cursors and empties the panel.
     */
    private void resetRoomView() {
        this.menuLeft.setVisible(false);
        this.menuMiddle.setVisible(false);
        this.menuRight.setVisible(false);
        this.buttons.setGreyed((byte) 51, true);
        this.buttons.setGreyed((byte) 96, true);
        this.buttons.setGreyed((byte) 58, true);
        this.buttons.setGreyed((byte) 79, true);
        this.buttons.setSlot((short) 7, (byte) 81);
        // key 81 is hidden while going back (backToRooms) until the next list shows
        this.buttons.showButton((byte) 81);
        this.buttons.setGreyed((byte) 98, true);
        this.selected = 0;
        this.listIndex = 0;
        this.roomList.reset();
    }

    /**
     * Adds a batch to the panel and focuses the first item whenever the panel is not empty. When
     * more than 15 ids are already held, the ids and panel are dropped first. Held ids therefore
     * never exceed 15 plus the size of the newest batch.
     */
    public final void appendRooms(String[] names, String[] lines, int[] states, int[] value) {
        if (this.pendingIds != null && this.pendingIds.length > 15) {
            clearPendingRooms();
        }
        if (this.pendingIds == null) {
            this.pendingIds = states;
        } else {
            // New ids go in front: held [5, 6] plus new [9] gives [9, 5, 6]. The panel items
            // themselves are still appended at the end by addRoomItems.
            int[] merged = new int[(this.pendingIds.length + states.length)];
            System.arraycopy(this.pendingIds, 0, merged, states.length, this.pendingIds.length);
            System.arraycopy(states, 0, merged, 0, states.length);
            this.pendingIds = merged;
        }
        addRoomItems(names, lines, value);
        if (!this.roomList.isEmpty()) {
            scrollToRoom(0);
            this.selected = 0;
        }
    }

    /**
     * Drops the held ids, cursors and panel items, and greys refresh button 98. Callers that want
     * 98 active re-enable it afterwards, as showRoomsWithFlagsAndLive does.
     */
    private void clearPendingRooms() {
        this.pendingIds = null;
        this.selected = 0;
        this.listIndex = 0;
        this.roomList.reset();
        this.buttons.setGreyed((byte) 98, true);
    }

    /**
     * Rebuilds the message panel (mode 3) from scratch. Title and mode change only when arriving
     * from another mode. up and down each enable button 51 along with their paging button (96 for
     * up, 58 for down). next decides whether menuLeft is shown.
     */
    public final void showRoomsWithFlagsAndLive(String[] rooms, String[] loc0, int[] uids, int[] after, boolean up, boolean down, boolean next) {
        this.resetRoomView();
        clearPendingRooms();
        this.buttons.setGreyed((byte) 98, false);
        if (this.mode != 3) {
            this.title = Strings.get(80);
            this.mode = 3;
            this.roomList.reset();
        }
        appendRooms(rooms, loc0, uids, after);
        if (up && down) {
            this.buttons.setGreyed((byte) 51, false);
            this.buttons.setGreyed((byte) 96, false);
            this.buttons.setGreyed((byte) 58, false);
        } else if (down) {
            this.buttons.setGreyed((byte) 51, false);
            this.buttons.setGreyed((byte) 58, false);
        } else if (up) {
            this.buttons.setGreyed((byte) 51, false);
            this.buttons.setGreyed((byte) 96, false);
        }
        this.menuMiddle.setVisible(true);
        this.menuRight.setVisible(true);
        this.menuLeft.setVisible(next);
    }

    public final void onItemChanged(int index) {
    }

    /**
     * In a room with id -1 the lines go into the panel like any other batch. Otherwise, batches of
     * up to five lines go straight to the canvas and larger ones are stored for paint. The first
     * stored batch becomes "name: line" text, blank lines left null and the names array left
     * empty. A large batch arriving before the buffer drains is appended with its raw lines and
     * names. roomIds must already be set.
     */
    public final synchronized void addPendingMessages(String[] names, String[] lines, int[] uids, int[] when) {
        if (this.roomIds[this.roomIndex] == -1) {
            appendRooms(names, lines, uids, when);
            return;
        }
        int i;
        if (lines.length > 5) {
            if (this.pendingNames == null) {
                this.pendingNames = new String[lines.length];
                this.pendingText = new String[lines.length];
                for (i = 0; i < lines.length; i++) {
                    if (!(lines[i] == null || lines[i].trim().equals(""))) {
                        this.pendingText[i] = names[i] + ": " + lines[i];
                    }
                }
                this.pendingPos = 0;
                return;
            }
            String[] aux = new String[(this.pendingText.length + lines.length)];
            System.arraycopy(this.pendingText, 0, aux, 0, this.pendingText.length);
            System.arraycopy(lines, 0, aux, this.pendingText.length, lines.length);
            this.pendingText = aux;
            aux = new String[this.pendingNames.length + lines.length];
            System.arraycopy(this.pendingNames, 0, aux, 0, this.pendingNames.length);
            System.arraycopy(names, 0, aux, this.pendingNames.length, lines.length);
            this.pendingNames = aux;
            return;
        }
        for (i = 0; i < lines.length; i++) {
            GameCanvas.canvas.addPendingMessage(names[i], lines[i]);
        }
    }

    /**
     * Each entry adds the line, then the name. The name uses FONT_SELECTED when its when value is
     * 1 to 9, and FONT_HIGHLIGHT otherwise, including when the array is null. An empty panel first
     * gets 10 px added to its total height. The loop runs over lines.length, so names, and when if
     * given, must be at least that long.
     */
    private void addRoomItems(String[] names, String[] lines, int[] when) {
        int i;
        if (this.roomList.isEmpty()) {
            this.roomList.totalHeight += 10;
        }

        for (i = 0; i < lines.length; i++) {
            synchronized (this) {
                this.roomList.addText(lines[i], GameState.FONT_NORMAL, true, -1);
                if (when != null && when[i] > 0 && when[i] < 10) {
                    this.roomList.addText(names[i], GameState.FONT_SELECTED, true, -1);
                } else {
                    this.roomList.addText(names[i], GameState.FONT_HIGHLIGHT, true, -1);
                }
            }
        }
    }

    /**
     * Movement of more than 10 px on either axis from the press point cancels the tap. In the row
     * lists, a long press moves the cursor to the row under the finger; otherwise the drag scrolls
     * the list by whole rows.
     */
    protected final boolean onDrag(int x, int y) {
        int dx = GameState.currentX - GameState.pressX;
        int dy = GameState.currentY - GameState.pressY;
        if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
            GameState.tapCandidate = false;
        }
        if (this.mode == 1 || this.mode == 2) {
            if (this.longPressed) {
                int idx = indexAt(rowCount(), itemTop(), y);
                if (idx >= 0 && idx < this.labels.length) {
                    this.selected = (byte) idx;
                    return true;
                }
            } else {
                int total = this.labels.length;
                if (total > 0) {
                    // With font height 13 a row is 16 px, so dragging from y 200 to 160 gives 40 /
                    // 16 = 2 rows. currentY is reset only after a whole row, so smaller moves add
                    // up until they reach one.
                    int lineH = this.listFont.height + 3;
                    int rows = (GameState.currentY - y) / lineH;
                    if (rows != 0) {
                        // Rows that fit in the pane, measured with the FONT_LIST line height.
                        // scrollTop moves only when the list has more rows than this, and it is
                        // clamped between 0 and total minus this count.
                        int paneHeight = ((GameCanvas.canvas.getHeight() - itemTop()) - ButtonList.getBottomMargin()) / GameCanvas.lineHeight(BasePanel.FONT_LIST);
                        if (paneHeight < total) {
                            this.scrollTop += rows;
                        }
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                        if (paneHeight < total && this.scrollTop + paneHeight > total) {
                            this.scrollTop = total - paneHeight;
                        }
                        GameState.currentY = y;
                    }
                }
                GameState.currentX = x;
            }
        }
        // A drag that started on the panel scrolls it by the finger's y movement since the last
        // event. The method returns false in every case.
        if (this.roomList.isHit()) {
            this.roomList.setScrollOffset(this.roomList.getScrollOffset() - (y - GameState.currentY));
            GameState.currentY = y;
        }
        return false;
    }

    /**
     * Focuses panel item index and scrolls so the item sits inside the panel with a margin. The
     * index must refer to an existing item, because getItem's result is used here without a null
     * check.
     */
    private void scrollToRoom(int index) {
        this.roomList.clampScroll();
        this.listIndex = index;
        this.roomList.selectItem(this.listIndex);
        short top = this.roomList.getItem(this.listIndex).getY();
        int bottom = this.roomList.getItem(this.listIndex).getY() + this.roomList.getItem(this.listIndex).getHeight();
        if ((top - this.roomList.getScrollOffset()) - 5 <= this.roomList.getY()) {
            this.roomList.setScrollOffset((this.roomList.getItem(this.listIndex).getY() - this.roomList.getY()) - 5);
        }
        // For a panel at y 40 and 200 px tall with offset 0, take an item at y 300 that is 20 px
        // tall. The top test (295 <= 40) fails and the bottom test (325 >= 240) passes. The offset
        // becomes 320 - 40 - 200 + 10 = 90, so the item's bottom lands at 230, 10 px above the
        // panel's end.
        if ((bottom - this.roomList.getScrollOffset()) + 5 >= this.roomList.getY() + this.roomList.getHeightField()) {
            this.roomList.setScrollOffset((bottom - this.roomList.getY()) - this.roomList.getHeightField() + 10);
        }
        top = this.roomList.getItem(this.listIndex).getY();
        bottom = this.roomList.getItem(this.listIndex).getY() + this.roomList.getItem(this.listIndex).getHeight();

        // highlight frame around the focused item
        this.roomList.highlightColor = 16773632;
        this.roomList.highlightWidth = 2;
        // The frame spans the panel's full width and the item's height, placed at the item's own y
        // with the scroll offset not subtracted.
        this.roomList.clipX = this.roomList.getX();
        this.roomList.clipY = top;
        this.roomList.clipWidth = this.roomList.getWidthField();
        this.roomList.clipHeight = bottom - top;
    }

    /**
     * The row lists record the press point and time for tap, drag and long-press detection. In the
     * panels, touch y plus the scroll offset gives a content y. The link index findLastLinkIndex
     * returns for it is focused and the press counts as handled.
     */
    protected final boolean onPointerPressed(int x, int y) {
        switch (this.mode) {
            case 1:
            case 2:
                GameState.tapCandidate = true;
                GameState.pressX = x;
                GameState.pressY = y;
                GameState.currentX = x;
                GameState.currentY = y;
                this.pressTime = System.currentTimeMillis();
                this.longPressed = false;
                break;
            case 3:
            case 4:
                int idx = this.roomList.findLastLinkIndex(y + this.roomList.getScrollOffset());
                if (idx >= 0) {
                    scrollToRoom(idx);
                    this.roomList.checkHit(x, y);
                    GameState.currentY = y;
                    GameState.pressY = y;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A tap that never moved past 10 px selects the row under it and acts at once, as button 81
     * would. In the panels, release re-applies focus and frame to listIndex after any drag
     * scrolling.
     */
    protected final boolean onPointerReleased(int x, int y, int key) {
        if (this.mode == 1 || this.mode == 2) {
            if (GameState.tapCandidate) {
                int idx = indexAt(rowCount(), itemTop(), y);
                if (idx >= 0 && idx < this.labels.length) {
                    this.selected = (byte) idx;
                    if (this.mode == 1) {
                        return enterSelectedRoom();
                    }
                    if (this.mode == 2) {
                        return chooseAction();
                    }
                }
            }
        }
        if (this.mode == 4 || this.mode == 3) {
            scrollToRoom(this.listIndex);
        }
        return false;
    }

    protected final boolean onPointerHold(int x, int y, int key) {
        // A press held for more than 200 ms without being cancelled becomes a long press and
        // selects the row under the finger, so later drags move the cursor instead of scrolling.
        // It triggers once per press, because only onPointerPressed resets longPressed.
        if ((this.mode == 1 || this.mode == 2) && System.currentTimeMillis() - this.pressTime > 200 && GameState.tapCandidate && !this.longPressed) {
            System.out.println("_cursorRegimeSelect NOW IS TRUE");
            this.longPressed = true;
            int idx = indexAt(rowCount(), itemTop(), y);
            if (idx >= 0 && idx < this.labels.length) {
                this.selected = (byte) idx;
                return true;
            }
        }
        return false;
    }

    /**
     * Key code 51 in the room list opens the selected room after the same bounds check as
     * enterSelectedRoom. Any other key goes to BasePanel.
     */
    protected final void handleLeftKey(int code) {
        if (code == 51 && this.mode == 1) {
            if (this.selected < 0 || this.selected >= this.roomIds.length) {
                return;
            }
            this.roomIndex = this.selected;
            openRoom(this.roomIds[this.roomIndex], true);
            return;
        }
        super.handleLeftKey(code);
    }

    /**
     * Handles the compose form's commands: 1 closes the form, and 0 sends its text unless the text
     * is blank. After a successful send the form is closed through command 1. If building or
     * sending fails, the error is logged and the form stays open.
     */
    public final void handleCommand(int command) {
        String msg;
        if (command == 1) {
            GameCanvas.canvas.back();
            this.menu = null;
        } else if (command == 0) {
            msg = this.menu.getTextValue(0);
            if (msg != null && !msg.trim().equals("")) {
                try {
                    OrderRequest builder = new OrderRequest(MessageCodes.codes[56]);
                    boolean sendAll = false;
                    // The message is addressed (byte 1 plus selectedUid) when the choice group's
                    // second option is picked or the room id is -1. Otherwise it goes out with
                    // byte 0 and id 0.
                    if (this.menu.getChoiceGroupCount() > 0) {
                        sendAll = this.menu.getChoiceSelectedIndex(0) != 0;
                    }
                    if (sendAll || this.roomIds[this.roomIndex] == -1) {
                        builder.writeByte((byte) 1);
                        builder.writeInt(this.selectedUid);
                    } else {
                        builder.writeByte((byte) 0);
                        builder.writeInt(0);
                    }
                    builder.writeString(msg);
                    Logger.outbox.send(builder);
                    handleCommand(1);
                } catch (Exception ex) {
                    Logger.log(new StringBuffer().append("Chat3 sendMsg: ").append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Returns the group id of the focused panel item in modes 3 and 4. It returns -1 in the row
     * lists, and also when no item is focused, because the panel case then falls through to
     * default.
     */
    protected final int getCurrentItemId() {
        switch (mode) {
            case 1:
                return -1;
            case 2:
                return -1;
            case 3:
            case 4:
                if (roomList.getItem(listIndex)!=null){
                    return roomList.getItem(listIndex).getGroupId();
                }
            default:
                return -1;
        }
    }

    /**
     * Package-level reads of the panel cursor and the panel, for code that is handed this screen,
     * such as the SendAmountAction created for state 71.
     */
    static int getListIndex(ChatScreen screen) {
        return screen.listIndex;
    }

    static RichTextPanel getRoomList(ChatScreen screen) {
        return screen.roomList;
    }
}
