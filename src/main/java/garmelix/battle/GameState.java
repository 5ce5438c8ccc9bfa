package garmelix.battle;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import garmelix.Main2;
import garmelix.audio.SoundManager;
import garmelix.game.model.Garrison;

/**
 * Session state of the canvas (the other party's army), the fonts, the pointer state and the saved settings.
 */
public final class GameState {
    private static final int TEXT = 0xD4B27A;
    // links are the runs in HIGHLIGHT or SELECTED
    public static final garmelix.core.Font FONT_SMALL = font(Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT);
    public static final garmelix.core.Font FONT_NORMAL = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT);
    public static final garmelix.core.Font FONT_BOLD = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT);
    public static final garmelix.core.Font FONT_ITALIC = font(Font.STYLE_ITALIC, Font.SIZE_MEDIUM, TEXT);
    public static final garmelix.core.Font FONT_UNDERLINE = font(Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM, TEXT);
    public static final garmelix.core.Font FONT_HIGHLIGHT = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFF000);
    public static final garmelix.core.Font FONT_SELECTED = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);

    // pointer: where it was pressed, where it was last; a tap until it moved more than 10 px
    public static int pressX;
    public static int pressY;
    public static int currentX;
    public static int currentY;
    public static boolean tapCandidate;

    // name of the server screen shown last
    public static String stateName;

    // the other party's army (ArmyView -4)
    public Garrison garrison;

    private static garmelix.core.Font font(int style, int size, int color) {
        return new garmelix.core.Font(style, size, color);
    }

    // reads back the settings Main2.saveGame stored: "soundEnabled,midiEnabled,volume"
    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(Main2.STORE, false);
            String data = new String(store.getRecord(1));
            store.closeRecordStore();
            int first = data.indexOf(','), second = data.indexOf(',', first + 1);
            SoundManager sound = SoundManager.getInstance();
            sound.soundEnabled = data.substring(0, first).equals("1");
            sound.midiEnabled = data.substring(first + 1, second).equals("1");
            sound.volume = Integer.parseInt(data.substring(second + 1));
        } catch (Exception e) {
            // nothing saved yet
        }
    }
}
