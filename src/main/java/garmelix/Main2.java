package garmelix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import garmelix.audio.SoundManager;
import garmelix.battle.GameCanvas;
import garmelix.common.Strings;
import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;

/**
 * The MIDlet: start-up, restart, the saved settings and the top-level requests.
 */
public final class Main2 extends MIDlet {

    // RecordStore of the saved settings ("soundEnabled,midiEnabled,volume")
    public static final String STORE = "garmelix";

    public static Main2 instance;
    // destroy under way: the link threads stop
    public static boolean exiting;

    public Archive archive = new Archive();
    // the map object whose screens showScreen opens
    public int selectedObjectId;

    protected final void startApp() {
        // startApp runs again after each resume from pause; only the first call builds the canvas
        // and loads the tiles, while later calls only make the canvas current again.
        if (instance == null) {
            instance = this;
            ImageLoader.version = getAppProperty("MIDlet-Version");
            ImageLoader.loadTileInfos();
            // The canvas must exist before restart, which clears and opens screens on
            // GameCanvas.canvas.
            GameCanvas.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(GameCanvas.canvas);
            restart();
            // This is asked only when no settings record exists, so it shows on top of the start
            // screen. Restart offers loading only when a record does exist, so the two popups
            // never both appear.
            if (!hasSaveData()) {
                GameCanvas.showConfirm(Strings.get(135), Strings.get(294), "", new SoundCommand());
            }
        }
        setState((byte) 1);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // Setting this also ends the repaint loop of GameCanvas, which checks it every 100 ms.
        exiting = true;
        if (Logger.outbox != null) {
            Logger.outbox.close();
        }
    }

    /** Top-level state: 1 = the game runs, its canvas is current. */
    public final void setState(byte state) {
        if (state == 1) {
            Display.getDisplay(this).setCurrent(GameCanvas.canvas);
        }
    }

    /** Drops the link and the screens and starts again from the start screen, offering the saved settings. */
    public final void restart() {
        if (Logger.outbox != null) {
            Logger.outbox.close();
        }
        GameCanvas.canvas.clearScreens();
        GameCanvas.canvas.show(new GameScreen(), false);
        if (hasSaveData()) {
            GameCanvas.showConfirm(Strings.get(135), Strings.get(292), "", new LoadCommand());
        }
    }

    /** The player leaves the game (back on the root screen): save the settings and start again. */
    public final void exitRequested() {
        GameCanvas.showConfirm(Strings.get(135), Strings.get(291), "", new SaveGameCommand(this));
    }

    /** Opens a screen of the selected map object (6 = its page): the server answers with it. */
    public final void showScreen(byte screen) {
        // The request body is the screen byte followed by the object id as an int.
        OrderRequest request = new OrderRequest(MessageCodes.SCREEN, (short) 5, (short) 0);
        request.writeByte(screen);
        request.writeInt(selectedObjectId);
        Logger.outbox.send(request);
    }

    /** Payment is not available in this client. */
    public static void showPayment() {
        GameCanvas.showMessage(Strings.get(105), Strings.get(293));
    }

    public final String createSaveData() {
        SoundManager sound = SoundManager.getInstance();
        return new StringBuffer().append(sound.soundEnabled ? 1 : 0).append(',').append(sound.midiEnabled ? 1 : 0)
                .append(',').append(sound.volume).toString();
    }

    public static void saveGame(String data) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                byte[] bytes = data.getBytes();
                // A new store gives its first record id 1, so the settings always live in record 1
                // and later saves overwrite it in place.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                // The store is closed in finally so that a failed write does not leave it open.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    private static boolean hasSaveData() {
        try {
            // A missing store throws here instead of being created, and the catch reports that as
            // no save data.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            boolean saved = store.getNumRecords() > 0;
            store.closeRecordStore();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        // This reads until the end of the stream, so it blocks until the sender closes it.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String[] resize(String[] array, int length) {
        String[] copy = new String[length];
        // Shrinking drops the tail and growing pads with nulls or zeros, for example {1,2,3}
        // resized to 5 gives {1,2,3,0,0}.
        System.arraycopy(array, 0, copy, 0, Math.min(array.length, length));
        return copy;
    }

    public static int[] resize(int[] array, int length) {
        int[] copy = new int[length];
        // Shrinking drops the tail and growing pads with zeros.
        System.arraycopy(array, 0, copy, 0, Math.min(array.length, length));
        return copy;
    }
}
