package garmelix;

import javax.microedition.lcdui.Graphics;

import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.common.Strings;
import garmelix.hero.BasePanel;
import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;

/**
 * The start screen: shows "connecting" while it opens the link to the server named by the JAD key
 * "Garmelix-Server" and logs in; the server's first screen replaces it.
 */
public final class GameScreen extends BasePanel implements Runnable {

    public GameScreen() {
        this.title = Main2.instance.getAppProperty("MIDlet-Name");
        new Thread(this).start();
    }

    /** Connects, then sends the login (the client's version); on failure offers a restart. */
    public final void run() {
        Logger link = new Logger(Main2.instance.getAppProperty("Garmelix-Server"));
        link.reconnect();
        if (!link.ensureConnection()) {
            GameCanvas.showDialog(Strings.get(29), Strings.get(31), new ResetCommand(this));
            return;
        }
        Logger.outbox = link;
        OrderRequest login = new OrderRequest(MessageCodes.LOGIN, (short) 16, MessageCodes.LOGIN);
        login.writeString(ImageLoader.version);
        link.send(login);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        GameState.FONT_NORMAL.drawString(g, Strings.get(290), GameCanvas.canvas.getWidth() / 2,
                GameCanvas.canvas.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
