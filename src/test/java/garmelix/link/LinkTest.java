package garmelix.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Stack;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import garmelix.battle.GameCanvas;
import garmelix.battle.Harness;
import garmelix.battle.RichTextPanel;
import garmelix.hero.BasePanel;
import garmelix.hero.TextLine;
import garmelix.hero.TextMenuScreen;
import garmelix.net.Logger;

/** The network link: messages cut into pieces, ping, reconnect with resume, and the restart past maxRetries. */
public class LinkTest {

    @BeforeClass
    public static void start() throws Exception {
        // a ping after 1 s of silence finds a stopped server soon
        Logger.pingInterval = 1;
        Harness.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each test starts and stops the server itself, so this only stops the one left running.
        Harness.stopServer();
    }

    /** Back to the main menu (the root screen). */
    @Before
    public void toMenu() throws Exception {
        Harness.toMenu();
    }

    private static Stack screens() throws Exception {
        return (Stack) Harness.field(GameCanvas.canvas, "screens");
    }

    private static int received(Logger link) throws Exception {
        // Counts raw bytes read, piece headers included.
        return ((PacketReader) Harness.field(link, "reader")).bytesReceived;
    }

    /** The text of a page as laid out in its panel. */
    private static String text(BasePanel page) throws Exception {
        StringBuffer text = new StringBuffer();
        RichTextPanel panel = page.textPanel;
        for (int i = 0; i < panel.getItemCount(); i++) {
            if (panel.getItem(i) instanceof TextLine) {
                TextLine line = (TextLine) panel.getItem(i);
                for (int r = 0; r < line.runCount; r++) {
                    text.append(Harness.field(line.getRun(r), "text"));
                }
                text.append(' ');
            }
        }
        return text.toString();
    }

    @Test
    public void aPageLongerThanOnePieceArrivesWhole() throws Exception {
        Logger link = Logger.outbox;
        int before = received(link);
        BasePanel about = Harness.choose("About");
        assertEquals("About", about.title);
        // more than one piece: the page's whole text up to its last link
        assertTrue(received(link) - before > Logger.payloadSize() + Logger.headerSize);
        String text = text(about);
        assertTrue(text, text.indexOf("Taps work too.") > 0);
        assertTrue(text, text.trim().endsWith("Back to the menu"));
        assertTrue(link.isEmpty());
    }

    @Test
    public void aRestartedServerResumesTheSessionAndGetsWhatWasAskedMeanwhile() throws Exception {
        BasePanel menu = Harness.screen();
        BasePanel about = Harness.choose("About");
        Logger link = Logger.outbox;
        Harness.stopServer();
        // With pings after 1 s of silence, the drop is noticed soon after the server stops.
        Harness.waitFor("the dropped link", () -> !Logger.isConnected(link));
        assertSame(about, Harness.screen());
        // while the link is down: back to the menu, and About asked for again and again
        Harness.key(-7);
        Harness.waitFor("the menu", () -> Harness.screen() == menu);
        // On the menu, each -6 asks for About again while the link is down. All six must be
        // answered after the reconnect.
        for (int i = 0; i < 6; i++) {
            Harness.key(-6);
        }
        Harness.startServer();
        Harness.waitFor("the link again", () -> Logger.isConnected(link));
        // the same link carries on from the menu: each request is answered, each page opens on top
        Harness.waitFor("six pages", () -> screens().size() == 7);
        // The resumed session keeps the same link object instead of making a new one.
        assertSame(link, Logger.outbox);
        assertSame(menu, screens().firstElement());
        for (int i = 1; i < 7; i++) {
            assertEquals("About", ((BasePanel) screens().elementAt(i)).title);
        }
    }

    @Test
    public void aLinkLostInsideAPieceAndFoundDeadByItsPingsLeavesTheNextLinkWorking() throws Exception {
        Logger link = Logger.outbox;
        Harness.stopServer();
        Harness.waitFor("the dropped link", () -> !Logger.isConnected(link));
        int before = received(link);
        // the next link brings a piece's header and 4 of its 1000 payload bytes, then answers no ping
        try (ServerSocket cut = new ServerSocket(Harness.port)) {
            cut.setSoTimeout(30000);
            try (Socket s = cut.accept()) {
                // Six header bytes and four payload bytes: the 10 bytes the next wait counts.
                s.getOutputStream().write(new byte[] {0, 1, 1, 0, 3, (byte) 232, 0, 0, 0, 0});
                Harness.waitFor("the part read", () -> received(link) == before + 10);
                // The half-read piece is never finished and no ping is answered, so the client
                // must drop this link by itself.
                Harness.waitFor("the link dropped after the pings", () -> !Logger.isConnected(link));
            }
        }
        Harness.startServer();
        Harness.waitFor("the link again", () -> Logger.isConnected(link));
        Object socket = Harness.field(link, "socket");
        assertEquals("About", Harness.choose("About").title);
        // Fetching a page over the next link must not need one more drop to get back in step with
        // the pieces.
        assertSame("no drop to find the pieces again", socket, Harness.field(link, "socket"));
    }

    @Test
    public void pastMaxRetriesTheDialogRestartsTheGame() throws Exception {
        Logger link = Logger.outbox;
        Harness.stopServer();
        Harness.waitFor("the reconnect tries", () -> Logger.retryCount(link) > 0);
        Harness.waitFor("the dialog", () -> Harness.popupAction() instanceof ReconnectTask);
        // The dialog comes only after one try more than maxRetries.
        assertEquals(Logger.maxRetries + 1, Logger.retryCount(link));
        assertEquals(1, Harness.popupCount());
        // The server is back before the dialog's key, so the restart can log in at once.
        Harness.startServer();
        Harness.key(-6);
        Harness.waitFor("a new link and the main menu", () -> Logger.outbox != link && Logger.outbox != null
                && Harness.screen() instanceof TextMenuScreen);
        assertEquals(0, Harness.popupCount());
        // After the restart the old link is no longer running.
        assertTrue(!Logger.isRunning(link));
    }
}
