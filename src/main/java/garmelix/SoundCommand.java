package garmelix;

import garmelix.audio.SoundManager;
import garmelix.common.Action;

// the start's question with no saved settings: OK turns sound and music on, Back leaves them off
final class SoundCommand extends Action {

    public final boolean onConfirm() {
        SoundManager sound = SoundManager.getInstance();
        sound.soundEnabled = true;
        sound.midiEnabled = true;
        // the menus' music
        sound.playMidi(2);
        return true;
    }

    public final boolean onCancel() {
        return true;
    }
}
