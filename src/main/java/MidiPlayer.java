/*
 * Plays MIDI tracks from ResourceLoader through one MMAPI Player at a time. play looks the track
 * up in a resource group, closes any current player, builds a new one from the track's bytes and
 * starts it. stop, resume and release then act on that same player. currentTrack stays -1 until a
 * start succeeds, and release, stop and play's cleanup check it. Every public method except warmUp
 * returns early while bit 0 of App.launchState is set.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements ImageKeys {

    private Player player;
    private VolumeControl volume;
    private int currentTrack = -1;
    public boolean enabled = true;
    public int trackIndex = -1;

    /**
     * Realizes a player on resource 1 and closes it straight away, so no state is kept. Only
     * MediaException is swallowed; other failures propagate.
     */
    public final void warmUp() throws Exception {
        try {
            int slot = 1;
            ResourceLoader.request(slot, 1);
            ResourceLoader.loadRequested();
            byte[] data = ResourceLoader.getData(slot);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            player = Manager.createPlayer(input, "audio/midi");
            player.realize();
            player.close();
            player = null;
            ResourceLoader.unload(slot, 3);
        } catch (MediaException silentFail) {
        }
    }

    public final void play(int track, boolean loop, int level) {
        if ((App.launchState & 1) != 0 || !enabled) return;
        // A track-0 request is dropped when currentTrack already equals the offset findTrack gives
        // for 0.
        if (track == 0 && currentTrack == findTrack(0)) return;

        int volCounter = findTrack(track);
        // Runs before the -1 check, so asking for an unknown track still stops whatever was
        // playing.
        release();

        if (volCounter == -1) {
            currentTrack = -1;
            return;
        }

        try {
            ResourceLoader.loadRequested();
            ResourceLoader.request(track, 1);

            ResourceLoader.loadRequested();
            byte[] data = ResourceLoader.getData(track);
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            // The player was built from these bytes, so the resource slot can be unloaded once the
            // player is realized.
            ResourceLoader.unload(track, 3);

            ResourceLoader.loadRequested();
            volume = (VolumeControl) player.getControl("VolumeControl");
            volume.setLevel(level);
            // -1 loops indefinitely; false plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.prefetch();
            player.start();
            currentTrack = track;

            Thread.sleep(150);
            Thread.yield();
        } catch (Exception failedToPlay) {
            // currentTrack is still -1 unless start succeeded, so only a player that never started
            // is closed here.
            if (currentTrack == -1 && player != null) {
                player.close();
                player = null;
            }
            ResourceLoader.unload(track, 3);
        }
    }

    public final void restart() {
        if ((App.launchState & 1) != 0) return;
        // Only track index 0 loops. 50 is mid-scale on VolumeControl's 0–100 range.
        play(trackIndex, trackIndex == 0, 50);
    }

    /**
     * Returns the offset i at which groupStart plus i equals startIndex, or -1. For example, a
     * group starting at 5 with 3 entries maps 6 to 1 and 9 to -1.
     */
    private static int findTrack(int startIndex) {
        int count = ResourceLoader.groupSize(131072);
        int i = count;
        while (--i >= 0) {
            int mapped = i;
            int result = ResourceLoader.groupStart(131072) + mapped;
            if (result == startIndex) {
                return i;
            }
        }
        return -1;
    }

    public final void release() {
        if ((App.launchState & 1) != 0) return;
        if (currentTrack == -1) return;
        currentTrack = -1;
        player.deallocate();
        player.close();
        Thread.yield();
        volume = null;
        player = null;
    }

    public final void stop() {
        if ((App.launchState & 1) != 0) return;
        if (currentTrack == -1) return;
        try {
            player.stop();
        } catch (MediaException e) {
        }
    }

    public final void resume() {
        if ((App.launchState & 1) != 0 || !enabled) return;
        if (player == null) return;
        try {
            // 400 is Player.STARTED, so only a stopped track 0 is started again; stop keeps
            // currentTrack, which lets this happen.
            if (player.getState() != 400 && currentTrack == 0) {
                player.start();
            }
        } catch (MediaException e) {
        }
    }
}
