package garmelix.battle;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import garmelix.hero.BasePanel;
import garmelix.hero.ButtonList;
import garmelix.hero.Message;
import garmelix.hero.TextMenuScreen;

/**
 * Runs Garmelix as a player does: the stand-in server of stubs/ on a free port, and the MIDlet started in-process
 * in MicroEmulator's Headless host with a copy of the JAD that points at that port. Keys and taps go to the canvas.
 */
public class Harness {

    public interface Check {
        boolean ok() throws Exception;
    }

    public static int port;
    private static Process server;
    // the answer to the start's sound question: the right key leaves sound off, the left one turns it on
    public static int soundKey = -7;

    /** Starts the server and the MIDlet, and waits for the server's main menu. */
    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes at once so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        startServer();
        // Only the copy's Garmelix-Server line is rewritten. garmelix.jad itself stays unchanged.
        String jad = new String(Files.readAllBytes(new File("garmelix.jad").toPath()), "UTF-8")
                .replaceAll("Garmelix-Server:.*", "Garmelix-Server: socket://localhost:" + port);
        File copy = new File(System.getProperty("java.io.tmpdir"), "garmelix-" + port + ".jad");
        Files.write(copy.toPath(), jad.getBytes("UTF-8"));
        // The MIDlet runs in this JVM, which is what lets the tests read GameCanvas.canvas and its
        // fields directly.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "garmelix.Main2", "--propertiesjad",
                copy.getAbsolutePath()});
        waitFor("the main menu", () -> screen() instanceof TextMenuScreen);
        // The sound question comes after the main menu, and soundKey answers it.
        waitFor("the sound question", () -> isPopup("garmelix.SoundCommand"));
        key(soundKey);
    }

    public static void startServer() throws Exception {
        // The Java running the tests also runs the single-file server source.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/GameServer.java", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "garmelix-server-" + port + ".log")).start();
        // The server is ready once a connection is accepted. Each probe closes its socket.
        waitFor("the server", () -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // Waiting for the exit means a following startServer can bind the same port.
        server.waitFor();
    }

    /** Polls the check for up to 40 s. */
    public static void waitFor(String what, Check check) throws Exception {
        // A check that throws counts as not yet met, e.g. while the canvas or a screen is still
        // null.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        // After 40 s this raises an AssertionError, not the check's last exception.
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The screen on top of the canvas's stack. */
    public static BasePanel screen() throws Exception {
        Stack screens = (Stack) field(GameCanvas.canvas, "screens");
        return screens.isEmpty() ? null : (BasePanel) screens.peek();
    }

    public static Object field(Object owner, String name) throws Exception {
        Class type = owner.getClass();
        // Walks up the superclasses, so inherited private fields are found too.
        // NoSuchFieldException is thrown only when no class declares the name.
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** The action of the popup shown (null without a popup or a listener). */
    public static Object popupAction() throws Exception {
        java.util.Vector popups = (java.util.Vector) field(GameCanvas.canvas, "popups");
        // Only the first popup counts. The others wait behind it.
        return popups.isEmpty() ? null : ((TextWindow) popups.firstElement()).listener;
    }

    /** The popup shown runs an action of that class. */
    public static boolean isPopup(String action) throws Exception {
        Object shown = popupAction();
        return shown != null && shown.getClass().getName().equals(action);
    }

    /** The text of the popup shown. */
    public static String popupText() throws Exception {
        return text(((TextWindow) ((java.util.Vector) field(GameCanvas.canvas, "popups")).firstElement()).textPanel);
    }

    public static int popupCount() throws Exception {
        return ((java.util.Vector) field(GameCanvas.canvas, "popups")).size();
    }

    /** Runs an input event on the display's event thread, as the host does, between paints; waits for it. */
    static void serially(Runnable event) {
        Object done = new Object();
        // An array, so the lambda can set the flag.
        boolean[] ran = new boolean[1];
        // The event's finally needs done's monitor, which wait releases, so its notify can't slip
        // in before the wait starts.
        synchronized (done) {
            javax.microedition.lcdui.Display.getDisplay(garmelix.Main2.instance).callSerially(() -> {
                try {
                    event.run();
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            try {
                // Gives up after about 10 s (100 waits of 100 ms) without failing, and the caller
                // goes on.
                for (int i = 0; i < 100 && !ran[0]; i++) {
                    done.wait(100);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void key(int keyCode) {
        serially(() -> GameCanvas.canvas.keyPressed(keyCode));
    }

    public static void gameKey(int action) {
        // The game action is mapped to this device's key code first.
        key(GameCanvas.canvas.getKeyCode(action));
    }

    /** A repeat of a held key, as the host sends it. */
    public static void repeatKey(int action) {
        serially(() -> GameCanvas.canvas.keyRepeated(GameCanvas.canvas.getKeyCode(action)));
    }

    public static void tap(int x, int y) {
        serially(() -> {
            // Press and release are one event, so no paint or repeat comes between them.
            GameCanvas.canvas.pointerPressed(x, y);
            GameCanvas.canvas.pointerReleased(x, y);
        });
    }

    /** Presses the pointer at (x, y), holds it for ms (the canvas repeats the hold), drags it to (toX, toY), lets go. */
    public static void hold(int x, int y, int ms, int toX, int toY) throws Exception {
        serially(() -> GameCanvas.canvas.pointerPressed(x, y));
        // The sleep runs off the event thread, so the canvas can repeat the hold meanwhile.
        Thread.sleep(ms);
        serially(() -> {
            GameCanvas.canvas.pointerDragged(toX, toY);
            GameCanvas.canvas.pointerReleased(toX, toY);
        });
    }

    /** Presses the pointer at (x, y), holds it for ms, drags it by dy in steps of 20 px and lets go. */
    public static void drag(int x, int y, int ms, int dy) throws Exception {
        serially(() -> GameCanvas.canvas.pointerPressed(x, y));
        Thread.sleep(ms);
        serially(() -> {
            for (int d = 0; d != dy; ) {
                // Steps of at most 20 px towards dy: dy = 50 drags to +20, +40 and +50, then
                // releases at +50. dy = 0 drags nothing.
                d += Math.max(-20, Math.min(20, dy - d));
                GameCanvas.canvas.pointerDragged(x, y + d);
            }
            GameCanvas.canvas.pointerReleased(x, y + dy);
        });
    }

    /** Back to the main menu (the root screen): a popup and the map first, then screen by screen. */
    public static void toMenu() throws Exception {
        // At most 9 right keys to close popups and leave the map or a battle.
        for (int i = 0; i < 9 && (popupCount() > 0 || mode() != 0); i++) {
            key(-7);
        }
        // Then one right key per screen, waiting for each pop before the next key.
        while (((Stack) field(GameCanvas.canvas, "screens")).size() > 1) {
            BasePanel top = screen();
            key(-7);
            waitFor("the screen before", () -> screen() != top);
        }
    }

    /** The canvas's mode: 0 screens, 2 the map, 3 a battle. */
    public static int mode() throws Exception {
        return ((Byte) field(GameCanvas.canvas, "mode")).intValue();
    }

    /** Back to the main menu, then its entry. */
    public static BasePanel openFromMenu(String entry) throws Exception {
        toMenu();
        return choose(entry);
    }

    /** Runs a key of the bar as a player does: '#' until it is chosen (the key, or a key of that state), then the left soft key. */
    public static void press(Object key) throws Exception {
        ButtonList bar = screen().buttons;
        // '#' moves the bar's choice. It gives up after 20 presses.
        for (int i = 0; i < 20 && !chosen(bar, key); i++) {
            key(Canvas.KEY_POUND);
        }
        if (!chosen(bar, key)) {
            throw new AssertionError("no key " + key);
        }
        key(-6);
    }

    private static boolean chosen(ButtonList bar, Object key) {
        Message m = bar.getChosen();
        // An Integer matches a message by its state, any other object by identity.
        return m != null && (key instanceof Integer ? m.getState() == ((Integer) key).intValue() : m == key);
    }

    /** The text of a panel, its lines joined by spaces. */
    public static String text(RichTextPanel panel) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < panel.getItemCount(); i++) {
            s.append(panel.getItem(i)).append(' ');
        }
        return s.toString().trim();
    }

    /** Chooses an entry of the main menu (or of the list shown) by its name and waits for the next screen. */
    public static BasePanel choose(String entry) throws Exception {
        BasePanel menu = screen();
        String[] names = (String[]) field(menu, "itemNames");
        int index = java.util.Arrays.asList(names).indexOf(entry);
        if (index < 0) {
            throw new AssertionError("no entry " + entry);
        }
        while (((Byte) field(menu, "selectedIndex")).intValue() != index) {
            gameKey(GameCanvas.DOWN);
        }
        key(-6);
        // Done when another screen is on top or the canvas has left mode 0, as the map and a
        // battle do.
        waitFor("the screen of " + entry, () -> screen() != menu || mode() != 0);
        return screen();
    }
}
