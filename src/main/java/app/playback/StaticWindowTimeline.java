package app.playback;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.ForwardingTimeline;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;

public final class StaticWindowTimeline extends ForwardingTimeline {

    /**
     * Creates a timeline with a single window for the given media item.
     *
     * @param startTimeUs The start time of the window.
     * @param durationUs The duration of the window.
     * @param defaultPositionOffsetUs The default position of the window.
     * @param mediaItem The {@link MediaItem} to be represented by the timeline.
     */
    public StaticWindowTimeline(long startTimeUs, long durationUs, long defaultPositionOffsetUs, MediaItem mediaItem) {
        // A single window with its start converted from microseconds to milliseconds; duration is
        // used for both window and period, with a position offset of 0. The boolean flags are
        // passed as fixed values.
        super(
                new SinglePeriodTimeline(
                        0L,
                        Util.usToMs(startTimeUs),
                        C.TIME_UNSET,
                        durationUs,
                        durationUs,
                        0L,
                        defaultPositionOffsetUs,
                        true,
                        true,
                        false,
                        null,
                        mediaItem,
                        mediaItem.liveConfiguration));
    }
}
