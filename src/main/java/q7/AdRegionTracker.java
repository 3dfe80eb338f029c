package q7;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Tracks the ad regions of a playing timeline: the interstitials of an HLS playlist, or the
 * periods of a window that holds more than one (DASH multi-period). Calls back when they change.
 */
public final class AdRegionTracker extends AdRegions {

    private final IntConsumer onChanged;
    private final Timeline.Window window = new Timeline.Window();
    private final Timeline.Period period = new Timeline.Period();

    public AdRegionTracker(IntConsumer onChanged) {
        this.onChanged = onChanged;
    }

    /**
     * A window without its own manifest takes the given one. The callback gets
     * {@link Player#TIMELINE_CHANGE_REASON_SOURCE_UPDATE}.
     */
    @Override
    public void update(Timeline timeline, Object manifest) {
        List<Region> newRegions = new ArrayList<>();
        for (int w = 0; w < timeline.getWindowCount(); w++) {
            timeline.getWindow(w, window);
            Object windowManifest = window.manifest != null ? window.manifest : manifest;
            if (windowManifest instanceof HlsManifest) {
                HlsMediaPlaylist playlist = ((HlsManifest) windowManifest).mediaPlaylist;
                for (HlsMediaPlaylist.Interstitial ad : playlist.interstitials) {
                    // Prefers the stated duration, then end date minus start date, then the
                    // planned duration, which may itself be C.TIME_UNSET and stays unset in ms.
                    long durationUs = ad.durationUs != C.TIME_UNSET ? ad.durationUs
                            : ad.endDateUnixUs != C.TIME_UNSET ? ad.endDateUnixUs - ad.startDateUnixUs
                            : ad.plannedDurationUs;
                    // Position counts from the playlist start: an ad 30,000,000 µs after it lies
                    // at 30000 ms.
                    newRegions.add(new Region(Util.usToMs(ad.startDateUnixUs - playlist.startTimeUs),
                            Util.usToMs(durationUs), w));
                }
            } else if (window.lastPeriodIndex > window.firstPeriodIndex) {
                for (int p = window.firstPeriodIndex; p <= window.lastPeriodIndex; p++) {
                    timeline.getPeriod(p, period);
                    newRegions.add(new Region(period.getPositionInWindowMs(), period.getDurationMs(), w));
                }
            }
        }
        // Regions compare by value and in order, so an update that changes nothing calls back
        // nothing.
        if (!newRegions.equals(regions)) {
            regions = newRegions;
            onChanged.accept(Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
        }
    }
}
