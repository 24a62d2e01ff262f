/*
 * Plays byte tone sequences stored by name in the sequences table through the device tone player.
 * The constructor creates and realizes one player. Each playTone call first steps the current
 * player back down through its states and closes it, then builds a new player, sets its volume to
 * 100, loads the named sequence and starts it. Any exception there is caught and its text is
 * stored in MainApp.lastError.
 */
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays named tone sequences through the device tone player.
 */
public class SoundPlayer {
    private boolean disabled = false;
    public Hashtable sequences = new Hashtable();

    private Player player;
    private ToneControl toneControl;

    public boolean enabled = true;
    public boolean looping = true;
    public boolean paused = false;

    public SoundPlayer() {
        if (disabled) {
            return;
        }
        // If creation fails, the exception is dropped and player or toneControl may stay null.
        // playTone checks player for null before tearing it down.
        try {
            player = Manager.createPlayer("device://tone");
            player.realize();
            toneControl = (ToneControl) player.getControl("ToneControl");
        } catch (Exception e) {
        }
    }

    public void playTone(String sequenceName, boolean playOnce) {
        if (!enabled) {
            return;
        }
        try {
            if (disabled) {
                return;
            }
            // Clean up existing player
            if (player != null) {
                // The state is read again before each step. A started player is stopped to
                // PREFETCHED, deallocated to REALIZED and then closed, all in one pass.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED) {
                    player.close();
                } else if (player.getState() == Player.UNREALIZED) {
                    player.close();
                }
            }
            player = Manager.createPlayer("device://tone");
            player.realize();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
            toneControl = (ToneControl) player.getControl("ToneControl");
            // The looked-up bytes are passed to setSequence unchanged.
            byte[] data = (byte[]) sequences.get(sequenceName);
            toneControl.setSequence(data);
            player.prefetch();
            player.start();
        } catch (Exception e) {
            MainApp.lastError = ("playSound:" + e.toString());
        }
    }
}
