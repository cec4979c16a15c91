/*
 * Plays MIDI tracks from in-memory byte arrays through MIDP Player objects, stopping whatever is
 * playing before a new track starts. initPlayers must run first to allocate the 15 slots, and
 * preloadTrack must fill a slot's bytes before startTrack can build its player. playMusic and
 * playEffect check the GameScreen sound flags and hand off to startTrack, which checks the
 * priority table against lastTrack. Every failure is silently swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    private static byte midiData[][];
    private static Player[] players;

    /**
     * Index of the track last started, or -1 after stopAll; startTrack calls stopAll before
     * assigning it.
     */
    public static int currentTrack = -1;

    // Track priorities: a playing track is only replaced by a track with a lower value.
    private static int trackPriority[] = {1, 1, 1, 1, 1, 1, 4, 2, 3, 3, 4, 5, 3, 4};

    /**
     * Track last started successfully; stopAll does not reset it, so priority checks still see it.
     */
    private static int lastTrack = -1;

    static void initPlayers() {
        midiData = new byte[15][];
        players = new Player[15];
    }

    static void preloadTrack(int index) {
        try {
            if (index < 0) {
                return;
            }
            // Bytes are read once and cached; later calls leave the slot unchanged.
            if (midiData[index] == null) {
                midiData[index] = GameBase.readBytes(index);
                return;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    static void playMusic(int index) {
        if (index < 0 || !GameScreen.musicOn) {
            return;
        }
        startTrack(index);
    }

    static void playEffect(int index) {
        if (index < 0 || !GameScreen.sfxOn) {
            return;
        }
        startTrack(index);
    }

    static void stopAll() {
        int i;
        try {
            if (currentTrack >= 0 && players != null) {
                for (i = 0; i < 15; ++i) {
                    // Only started players are closed and cleared; finished ones stay in their
                    // slot for reuse.
                    if (players[i] == null || !isPlaying(i)) {
                        continue;
                    }
                    players[i].stop();
                    players[i].close();
                    players[i] = null;
                }
            }
            if (lastTrack >= 0 && players[lastTrack] != null) {
                players[lastTrack].deallocate();
            }
            currentTrack = -1;
        } catch (Exception exception) {
        }
    }

    static void pausePlayback() {
        stopAll();
    }

    static void stopBackground() {
        try {
            if (currentTrack < 0 || players == null) {
                return;
            }
            if (players[12] == null) {
                return;
            }
            players[12].stop();
            players[12].close();
            players[12] = null;
        } catch (Exception exception) {
        }
    }

    private static boolean isPlaying(int index) {
        if (index < 0) {
            return false;
        }
        if (players[index] != null) {
            if (players[index].getState() == Player.STARTED) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void startTrack(int index) {
        try {
            // Example: track 7 (priority 2) playing, request 0 (priority 1): 2 <= 1 fails, so 0
            // replaces it; request 8 (priority 3) is ignored.
            if (lastTrack != -1 && isPlaying(lastTrack) && trackPriority[lastTrack] <= trackPriority[index]) {
                return;
            }
            stopAll();
            currentTrack = index;
            if (players[index] == null) {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
            }
            // Plays once; realize and prefetch prepare the player before start.
            players[index].setLoopCount(1);
            players[index].realize();
            players[index].prefetch();
            ((VolumeControl) players[index].getControl("VolumeControl")).setLevel(100);
            players[index].start();
            lastTrack = index;
        } catch (Exception exception) {
        }
    }
}
