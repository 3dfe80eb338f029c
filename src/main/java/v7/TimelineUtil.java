package v7;

import androidx.media3.common.Timeline;

public final class TimelineUtil {

    private TimelineUtil() {}

    /**
     * True when the timeline's last window is live, that is when playback follows a moving live
     * edge and positions are told against the clock.
     */
    public static boolean isLastWindowLive(Timeline timeline, Timeline.Window window) {
        // False for an empty timeline. The last window is taken in non-shuffled order, and window
        // is overwritten.
        return !timeline.isEmpty()
                && timeline.getWindow(timeline.getLastWindowIndex(false), window).isLive();
    }
}
