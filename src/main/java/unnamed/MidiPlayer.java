package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// MIDI audio player. Fully static — only one MIDI track plays at a time.
// Uses JSR-135 Manager.createPlayer().

public final class MidiPlayer {

    public static Player player;

    private static VolumeControl volumeControl;         // sound level control
    public static int currentTrack = -1;
    public static boolean firstTrackStarted;
    private static int[] trackIds;
    private static boolean[] trackLoop;
    public static int[] trackSet;
    private static final int[] VOLUME_LEVELS = { 0, 70, 70, 100 };


    // RESUMES MUSIC
    public static void resume() {
        // Music restarts only when nothing is playing and a track has been chosen. Track 0 plays
        // once, so after it has started it is never replayed. No track restarts while MainCanvas.state is 3, 4,
        // 6 or 7, or while MainCanvas.transitioning or MainCanvas.paused is set.
        if (!isStarted() && currentTrack != -1 && !(currentTrack == 0 && firstTrackStarted) && MainCanvas.state != 4 && MainCanvas.state != 6 && MainCanvas.state != 3 && MainCanvas.state != 7 && !MainCanvas.transitioning && !MainCanvas.paused) {
            play(currentTrack);
        }

    }

    // Closes the current track and starts the given one at the volume from the settings.
    public static void play(final int trackIndex) {
        // MainCanvas.soundSetting indexes VOLUME_LEVELS, so it must be 0..3. At 0 nothing is played and
        // currentTrack is left unchanged.
        if (MainCanvas.soundSetting != 0) {
            if (player != null) try
            {
                // The old player is stopped and closed before a new one is created. If that fails,
                // the reference is still dropped so a new player is always attempted.
                player.stop();
                player.close();
                player = null;
            }
            catch (Exception ex)
            {
                player = null;
            }
            try {
                // trackIndex must be 0..5, the length of trackIds.
                player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.load(MidiPlayer.trackIds[trackIndex])), "audio/midi");
                // A loop count of -1 repeats forever; only track 0 plays a single time.
                player.setLoopCount((MidiPlayer.trackLoop[trackIndex]) ? -1 : 1);
                player.prefetch();
                player.start();

                /// VOLUME CONTROL
                MidiPlayer.volumeControl = (VolumeControl)MidiPlayer.player.getControl("VolumeControl");
                // Settings 1 and 2 both give level 70.
                if (MidiPlayer.volumeControl != null) {
                    MidiPlayer.volumeControl.setLevel(VOLUME_LEVELS[MainCanvas.soundSetting]);
                }

                if (trackIndex == 0) {
                    MidiPlayer.firstTrackStarted = true;
                }
            }
            catch (Exception ex) {
            }
            // This is set even when player creation failed, so a later resume() tries the same
            // track again.
            MidiPlayer.currentTrack = trackIndex;
        }
    }


    // CHECK CHANGES IN SETTINGS VOLUMEN
    public static void updateVolume() {
        if (player != null)
                    {
                        volumeControl = (VolumeControl)player.getControl("VolumeControl");
                        if(volumeControl != null){
                            volumeControl.setLevel(VOLUME_LEVELS[MainCanvas.soundSetting]);
                        }
                    } // fin si
    }

    // STOPS MIDI
    public static void stop() {
        if (player != null) {
            try {
                // After deallocate() the player is kept and is no longer STARTED. resume() can
                // therefore restart the current track.
                player.deallocate();
            }
            catch (Exception ex) {
            }
        }
    }

    // CHECK IF STARTED
    private static boolean isStarted() {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    private MidiPlayer() {
    }

    static {
        // Tracks 1 and 2 share one id, as do tracks 3 and 4. They differ only in index.
        MidiPlayer.trackIds = new int[] { 89, 90, 90, 92, 92, 94 };
        MidiPlayer.trackLoop = new boolean[] { false, true, true, true, true, true };
        MidiPlayer.trackSet = new int[] { 1, 3, 5 };


    }
}
