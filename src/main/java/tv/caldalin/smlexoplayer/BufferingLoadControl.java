/*
 * Wraps a DefaultLoadControl that is rebuilt each time a buffer profile is set, forwarding each
 * LoadControl callback to it and answering with null, C.TIME_UNSET or false while none exists.
 * setBufferProfile chooses buffer durations, reuses the existing DefaultAllocator and swaps in the
 * new control. If a player is already prepared, the new control is parked in unprepared and is
 * handed the PlayerId by prepareRebuilt on the next playback-thread callback. onPrepared and
 * onReleased keep the PlayerId that prepareRebuilt passes on, and setTargetBufferBytes only
 * affects controls built afterwards.
 */
package tv.caldalin.smlexoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

class BufferingLoadControl implements LoadControl {
    /**
     * Passed unchanged to the builder; -1 is C.LENGTH_UNSET, which DefaultLoadControl takes as
     * deriving the target size from the selected tracks.
     */
    private int targetBufferBytes = -1;
    /**
     * Null until the first setBufferProfile call and again after release, which is why every
     * delegating method checks it.
     */
    private DefaultLoadControl loadControl;
    /**
     * Non-null only between onPrepared and onReleased; setBufferProfile uses it to decide whether
     * a rebuilt control must be parked.
     */
    private PlayerId playerId;
    // A control rebuilt under a prepared player; it learns of the player on the playback thread.
    private volatile DefaultLoadControl unprepared;

    public BufferingLoadControl() {}

    @Override
    public void onPrepared(PlayerId playerId) {
        this.playerId = playerId;
        // The current control is prepared directly below, so clearing the parked one keeps it from
        // receiving onPrepared a second time.
        unprepared = null;
        if (loadControl != null) {
            loadControl.onPrepared(playerId);
        }
    }

    @Override
    public void onTracksSelected(LoadControl.Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        // A parked control is prepared before it sees the track selection.
        prepareRebuilt();
        if (loadControl != null) {
            loadControl.onTracksSelected(parameters, trackGroups, trackSelections);
        }
    }

    @Override
    public void onStopped(PlayerId playerId) {
        if (loadControl != null) {
            loadControl.onStopped(playerId);
        }
    }

    @Override
    public void onReleased(PlayerId playerId) {
        // After this, a later setBufferProfile no longer parks the rebuilt control, since no
        // player is prepared.
        this.playerId = null;
        if (loadControl != null) {
            loadControl.onReleased(playerId);
        }
    }

    @Override
    public Allocator getAllocator() {
        return loadControl != null ? loadControl.getAllocator() : null;
    }

    @Override
    public long getBackBufferDurationUs(PlayerId playerId) {
        prepareRebuilt();
        // C.TIME_UNSET is returned when no profile has been set yet.
        return loadControl != null ? loadControl.getBackBufferDurationUs(playerId) : C.TIME_UNSET;
    }

    @Override
    public boolean shouldStartPlayback(LoadControl.Parameters parameters) {
        prepareRebuilt();
        return loadControl != null && loadControl.shouldStartPlayback(parameters);
    }

    @Override
    public boolean shouldContinueLoading(LoadControl.Parameters parameters) {
        prepareRebuilt();
        return loadControl != null && loadControl.shouldContinueLoading(parameters);
    }

    @Override
    public boolean shouldContinuePreloading(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs) {
        prepareRebuilt();
        return loadControl != null && loadControl.shouldContinuePreloading(timeline, mediaPeriodId, bufferedDurationUs);
    }

    @Override
    public boolean retainBackBufferFromKeyframe(PlayerId playerId) {
        prepareRebuilt();
        return loadControl != null && loadControl.retainBackBufferFromKeyframe(playerId);
    }

    /**
     * Profile 3 gives 100/100, profile 5 gives 300/300, and any other value keeps 2500/5000.
     */
    public void setBufferProfile(int bufferProfile) {
        int minBufferMs = 2500;
        int maxBufferMs = 5000;
        switch (bufferProfile) {
            case 3:
                minBufferMs = 100;
                maxBufferMs = 100;
                break;
            case 5:
                minBufferMs = 300;
                maxBufferMs = 300;
                break;
        }
        // Reuse the current allocator so buffered memory is kept across profile changes
        DefaultAllocator allocator = null;
        // The allocator is reused only when the current one is a DefaultAllocator; otherwise null is passed to
        // the builder.
        Allocator currentAllocator = loadControl != null ? loadControl.getAllocator() : null;
        if (currentAllocator instanceof DefaultAllocator) {
            allocator = (DefaultAllocator) currentAllocator;
        }
        // The two chosen values become the playback-start thresholds (bufferForPlayback and
        // bufferForPlaybackAfterRebuffer), while the buffer's min and max are both fixed at 50000
        // ms; profile 3 therefore starts playback after 100 ms buffered but still fills toward 50
        // s.
        DefaultLoadControl rebuilt = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(50000, 50000, minBufferMs, maxBufferMs)
                .setTargetBufferBytes(targetBufferBytes)
                .build();
        // A control rebuilt under a prepared player must know that player; it is told on the
        // playback thread, as DefaultLoadControl binds to the thread of its first onPrepared.
        if (playerId != null) {
            // Without a prepared player nothing is parked; the control is prepared later through
            // onPrepared instead.
            unprepared = rebuilt;
        }
        loadControl = rebuilt;
    }

    private void prepareRebuilt() {
        // The volatile field is read once so the check and the call use the same instance.
        DefaultLoadControl rebuilt = unprepared;
        if (rebuilt != null) {
            // Cleared before calling onPrepared so the parked control is prepared exactly once,
            // even if another callback follows.
            unprepared = null;
            rebuilt.onPrepared(playerId);
        }
    }

    public void setTargetBufferBytes(int targetBufferBytes) {
        // Takes effect only on the next setBufferProfile call.
        this.targetBufferBytes = targetBufferBytes;
    }

    /**
     * Stops the wrapped control before dropping it; later calls do nothing until a profile
     * is set again.
     */
    public void release() {
        if (loadControl != null) {
            // onStopped needs the PlayerId, so it is sent only while a player is prepared.
            if (playerId != null) loadControl.onStopped(playerId);
            loadControl = null;
        }
    }

}
