/*
 * Plays short sound effects and looping background MIDI tracks through the MIDP media API. Effects
 * and music each have their own Player, so one of each can sound at the same time. The private
 * constructor fixes resource paths in two tables, and callers pick a sound by its index;
 * getInstance hands out one lazily created instance. soundEnabled and midiEnabled gate both the
 * play and the stop methods. volume is applied to a player only when that player is created.
 */
package garmelix.audio;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    /**
     * The effect player now in use. stopSound closes it and sets it to null before playSound
     * builds the next one.
     */
    private Player player;
    private String[] soundFiles;
    public Player midiPlayer;
    /**
     * Index of the MIDI track now playing, or -1 when none is playing. playMidi uses it to skip a
     * request for the track already running.
     */
    private int currentMidi = -1;
    public String[] midiFiles;
    public boolean midiEnabled;
    public boolean soundEnabled;
    /**
     * Level passed to VolumeControl.setLevel, which takes values from 0 to 100.
     */
    public int volume = 100;
    private static SoundManager instance;

    private SoundManager() {
        this.soundFiles = new String[14];
        this.soundFiles[0] = "/garmelix/res/sounds/menu_select.mp3";
        this.soundFiles[1] = "/garmelix/res/sounds/menu_choose.mp3";
        this.soundFiles[2] = "/garmelix/res/sounds/steps.mp3";
        this.soundFiles[3] = "/garmelix/res/sounds/before_battle.mp3";
        this.soundFiles[4] = "/garmelix/res/sounds/melee_att.mp3";
        this.soundFiles[5] = "/garmelix/res/sounds/victory.mp3";
        this.soundFiles[6] = "/garmelix/res/sounds/defeat.mp3";
        this.soundFiles[7] = "/garmelix/res/sounds/capit_vict.mp3";
        this.soundFiles[8] = "/garmelix/res/sounds/magic_success.mp3";
        this.soundFiles[9] = "/garmelix/res/sounds/magic_fail.mp3";
        this.soundFiles[10] = "/garmelix/res/sounds/mail.mp3";
        this.soundFiles[11] = "/garmelix/res/sounds/money.mp3";
        this.soundFiles[12] = "/garmelix/res/sounds/teleportation.mp3";
        this.soundFiles[13] = "/garmelix/res/sounds/range_att.mp3";

        this.midiFiles = new String[3];
        this.midiFiles[0] = "/garmelix/res/sounds/Battle.mid";
        this.midiFiles[1] = "/garmelix/res/sounds/Exploring.mid";
        this.midiFiles[2] = "/garmelix/res/sounds/City.mid";
    }

    public final void playSound(int id) {
        // Ids of 14 and above return at once, because they are past the end of soundFiles.
        // Negative ids are skipped by the next test.
        if (id >= 14) return;
        if ((this.soundEnabled) && (id >= 0)) {
            try {
                // The previous effect is closed first, so at most one effect player is open and a
                // new effect cuts off the last one.
                stopSound();
                this.player = Manager.createPlayer(getClass().getResourceAsStream(this.soundFiles[id]), "audio/mpeg");
                this.player.realize();
                this.player.prefetch();
                this.player.setMediaTime(0L);
                // A loop count of 1 plays the clip once.
                this.player.setLoopCount(1);
                // A failure to get or set the volume control is caught here on its own, so the
                // effect still starts at the device's default level.
                try {
                    ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(this.volume);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.player.start();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void stopSound() {
        if ((this.soundEnabled) && (this.player != null)) {
            try {
                if (this.player.getState() == Player.STARTED) this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.player.close();
            this.player = null;
        }
    }

    public final void playMidi(int id) {
        // A request for the track already playing does nothing, so the music carries on without
        // restarting.
        if ((this.midiEnabled) && (id >= 0) && (this.currentMidi != id)) {
            try {
                stopMidi();
                this.midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(this.midiFiles[id]), "audio/midi");
                this.midiPlayer.realize();
                this.midiPlayer.prefetch();
                // A loop count of -1 repeats the track until stopMidi stops it.
                this.midiPlayer.setLoopCount(-1);
                ((VolumeControl) this.midiPlayer.getControl("VolumeControl")).setLevel(this.volume);
                this.midiPlayer.start();
                // This is set only after start succeeds. If any step above throws, currentMidi
                // keeps its old value and the same id can be tried again.
                this.currentMidi = id;
            } catch (MediaException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void stopMidi() {
        if ((this.midiEnabled) && (this.midiPlayer != null)) {
            try {
                if (this.midiPlayer.getState() == Player.STARTED) this.midiPlayer.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.midiPlayer.deallocate();
            this.midiPlayer.close();
            this.midiPlayer = null;
            // Resetting to -1 lets a later playMidi call with the same id start that track again.
            this.currentMidi = -1;
        }
    }

    public final void setVolume(int newVolume) {
        if ((this.midiEnabled) || (this.soundEnabled)) {
            // The input is scaled by 10, so 7 becomes a level of 70. Players that are already
            // running keep their old level.
            this.volume = (newVolume * 10);
        }
    }

    public static SoundManager getInstance() {
        // The instance is created on the first call, and later calls return the same object.
        if (instance == null) instance = new SoundManager();
        return instance;
    }
}
