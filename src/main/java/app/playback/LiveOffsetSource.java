/*
 * Builds each child media source from the manifest URI plus an "offset" query parameter in
 * seconds, computed from the holder's requested start against the clock plus a correction. The
 * correction is the factory's target if set, otherwise one learned from the first loaded timeline,
 * otherwise 20_000. Each loaded timeline is checked against the offset that was requested. Holders
 * judged to have ended up live are marked and not reused, and the first such result is remembered,
 * so later requests are judged against it alone. The nested factory collects the upstream factory,
 * clock, target offset and listener, and passes them to each new source.
 */
package app.playback;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.dash.DashSegmentIndex;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.util.Locale;

import time.Clock;

/**
 * MediaSource that controls the playback delay with the query parameter "offset={in seconds}".
 * The necessary offset correction isn't known up front, so most of the code detects it and then
 * uses that to delay playback.
 */
public final class LiveOffsetSource extends BasePauseLiveSource {

    /**
     * Gates every log call in this class; false keeps them all off.
     */
    private static final Boolean DEBUG_LOGS = false;

    public interface LiveSourceListener extends PositionListener { }

    /**
     * requestedOffsetMs records the clamped offset placed in this holder's URI. isLive is set by
     * onHolderTimelineChanged, and canReuseHolder rejects holders where it is true.
     */
    private static final class LivePeriodHolder extends MediaSourceHolder {
        public boolean isLive;
        public long requestedOffsetMs;
        public LivePeriodHolder(Object uid, PlaceholderTimeline timeline) {
            super(uid, timeline);
            isLive = false;
            requestedOffsetMs = 0;
        }
    }

    private final Uri manifestUri;
    /**
     * Scratch window reused for every loaded timeline; only window 0 is ever read into it.
     */
    private final Timeline.Window window2;
    private final MediaSource.Factory mediaSourceFactory;
    /**
     * Fixed correction from the factory. C.TIME_UNSET lets the learned offsetCorrectionMs, or the
     * 20_000 default, take its place.
     */
    private final long targetLiveOffsetMs;


    /**
     * Learned once, from the first loaded timeline, as window duration minus default position; it
     * is not updated afterwards.
     */
    private long offsetCorrectionMs;
    /**
     * Result offset recorded the first time a holder was judged live. Once set, later holders are
     * judged only by comparing their request against it.
     */
    private long knownOffsetMs;

    private LiveOffsetSource(
        MediaItem mediaItem,
        MediaSource.Factory mediaSourceFactory,
        Clock clock,
        long targetLiveOffsetMs,
        @Nullable LiveSourceListener positionListener) {
        super(mediaItem, clock, positionListener);
        // Throws if the media item has no local configuration, because the manifest URI is
        // required to build every request.
        manifestUri = Assertions.checkNotNull(mediaItem.localConfiguration).uri;
        this.mediaSourceFactory = mediaSourceFactory;
        window2 = new Timeline.Window();
        this.targetLiveOffsetMs = targetLiveOffsetMs;
        offsetCorrectionMs = C.TIME_UNSET;
        knownOffsetMs = C.TIME_UNSET;
    }

    @Override
    protected MediaSource createMediaSource(MediaSourceHolder holder, long nowUs, long presentationStartTimeMs) {
        LivePeriodHolder liveHolder = (LivePeriodHolder) holder;
        long offset = nowUs - getNowUs() + presentationStartTimeMs;
        long correction = targetLiveOffsetMs != C.TIME_UNSET
                    ? targetLiveOffsetMs
                    : (offsetCorrectionMs != C.TIME_UNSET ? offsetCorrectionMs : 20_000);

        // Clamped to at most 0, so the request never points ahead of now. Example: offset -30_000
        // with correction 20_000 gives -10_000, sent as "-10.000"; offset -5_000 gives 15_000,
        // clamped to 0.
        long finalOffsetMs = Math.min(offset + correction, 0);
        liveHolder.requestedOffsetMs = finalOffsetMs;

        // Locale.US keeps a period as the decimal separator whatever the device locale is, and
        // three decimals preserve millisecond precision.
        Uri uri =
                manifestUri
                        .buildUpon()
                        .appendQueryParameter(
                            "offset", String.format(Locale.US, "%.3f", finalOffsetMs / 1000.0))
                        .build();

        if (DEBUG_LOGS) {
            Log.i("OffsetPauseLive", "Next uri to request (with offset correction " + correction + " ms): " + uri);
        }

        // Only the URI of the stored media item is replaced; its other settings carry over to the
        // upstream source.
        return mediaSourceFactory.createMediaSource(getMediaItem().buildUpon().setUri(uri).build());
    }

    @Override
    protected MediaSourceHolder createHolder(Object periodUid, PlaceholderTimeline timeline) {
        return new LivePeriodHolder(periodUid, timeline);
    }

    @Override
    protected boolean canReuseHolder(boolean pauseAtEndOfWindow, MediaSourceHolder unusedHolder) {
        // Only holders not marked live may be reused.
        return !((LivePeriodHolder)unusedHolder).isLive;
    }

    /**
     * @param holder Specific holder instance we just received.
     * @param timeline Timeline loaded in the specific holder instance.
     */
    @Override
    protected void onHolderTimelineChanged(MediaSourceHolder holder, Timeline timeline) {
        super.onHolderTimelineChanged(holder, timeline);
        LivePeriodHolder liveHolder = (LivePeriodHolder) holder;
        long nowUs = getNowUs();

        timeline.getWindow(0, window2);

        // The first loaded timeline sets the correction: how far the default position lies before
        // the window's end.
        if (offsetCorrectionMs == C.TIME_UNSET) {
            offsetCorrectionMs = window2.getDurationMs() - window2.getDefaultPositionMs();
            if (DEBUG_LOGS) {
                Log.d("OffsetPauseLive", "Set offset correction to " + offsetCorrectionMs + " ms");
            }
        }

        // Once a live result is known, a request at or above it is marked live without measuring
        // again. Example: with known -8_000, a request of -3_000 is marked and one of -12_000 is
        // not; the method returns in both cases.
        if (knownOffsetMs != C.TIME_UNSET) {
            if (liveHolder.requestedOffsetMs >= knownOffsetMs) {
                if (DEBUG_LOGS) {
                    Log.d("OffsetPauseLive", "We're playing live because requested offset " + liveHolder.requestedOffsetMs +
                            " ms is larger than known " + knownOffsetMs + " ms");
                }

                liveHolder.isLive = true;
            }

            return;
        }

        // Without a window start time there is no clock reference to measure the result against.
        if (window2.windowStartTimeMs == C.TIME_UNSET) {
            return;
        }

        // Requests 10_000 or more behind are not measured; only requests between -10_000 and 0 are
        // checked.
        if (liveHolder.requestedOffsetMs <= -10_000) {
            return;
        }

        // End of the loaded window relative to getNowUs(). A negative difference means it ends
        // earlier than requested. Example: requested -2_000, result -8_000, difference -6_000;
        // with a 4_000 last segment, 6_000 > 4_000 marks the holder live and records -8_000.
        long resultOffsetMs = window2.windowStartTimeMs + window2.getDurationMs() - nowUs;
        long difference = resultOffsetMs - liveHolder.requestedOffsetMs;

        if (difference < 0) {
            // Compare against the value derived from the last segment of the manifest.
            long lastSegmentDurationMs = getLastSegmentDurationMs(window2.manifest);
            // Accepts the result as live when no segment bound is available, or when the shortfall
            // is larger than the last segment duration can explain.
            if ((lastSegmentDurationMs == C.TIME_UNSET) ||
                    (-resultOffsetMs < lastSegmentDurationMs) ||
                    (-difference > lastSegmentDurationMs)) {

                if (DEBUG_LOGS) {
                    Log.d("OffsetPauseLive", "We're playing live because result offset is " + (resultOffsetMs) +" ms, instead of requested " + liveHolder.requestedOffsetMs + " ms");
                }

                liveHolder.isLive = true;
                knownOffsetMs = resultOffsetMs;

                // The base class live offset is set only when still unset, so the first live
                // result fixes it.
                if (getLiveOffsetUs() == C.TIME_UNSET) {
                    setLiveOffsetUs(window2.windowStartTimeMs + window2.getDefaultPositionMs());
                }
            }
        }
    }

    /**
     * Returns the duration of the last segment of the last period, or TIME_UNSET for non-DASH
     * manifests or periods without usable adaptation sets. Video is preferred, then audio, then
     * the first set.
     */
    private long getLastSegmentDurationMs(Object manifest) {
        if (!(manifest instanceof DashManifest)) {
            return C.TIME_UNSET;
        }

        DashManifest dashManifest = (DashManifest) manifest;
        int lastPeriod = dashManifest.getPeriodCount() - 1;
        Period period = dashManifest.getPeriod(lastPeriod);
        // After the fallbacks below, this holds the chosen set's index, which may be audio or
        // simply the first set.
        int videoAdaptationSet = period.getAdaptationSetIndex(C.TRACK_TYPE_VIDEO);
        if (videoAdaptationSet == C.INDEX_UNSET) {
            videoAdaptationSet = period.getAdaptationSetIndex(C.TRACK_TYPE_AUDIO);
        }

        if (videoAdaptationSet == C.INDEX_UNSET && !period.adaptationSets.isEmpty()) {
            videoAdaptationSet = 0;
        }

        if (videoAdaptationSet == C.INDEX_UNSET) {
            return C.TIME_UNSET;
        }

        AdaptationSet adaptationSet = period.adaptationSets.get(videoAdaptationSet);
        if (adaptationSet.representations.isEmpty()) {
            return C.TIME_UNSET;
        }

        // Uses the segment index of the first representation in this adaptation set.
        DashSegmentIndex segmentIndex = adaptationSet.representations.get(0).getIndex();
        long periodDurationUs = dashManifest.getPeriodDurationUs(lastPeriod);
        long firstSegmentNumber = segmentIndex.getFirstSegmentNum();
        // The segment count within the period duration gives the last segment's number. Example:
        // first segment 100 with 5 segments gives 104, whose duration is then converted to
        // milliseconds.
        long lastSegmentNumber = firstSegmentNumber + segmentIndex.getSegmentCount(periodDurationUs) - 1;

        return Util.usToMs(segmentIndex.getDurationUs(lastSegmentNumber, periodDurationUs));
    }

    public static final class LiveOffsetSourceFactory implements MediaSource.Factory {
        private final MediaSource.Factory upstreamFactory;
        private @Nullable LiveSourceListener listener;
        private @Nullable Clock clock;
        private long targetLiveOffsetMs;

        public LiveOffsetSourceFactory(MediaSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
            // Unset by default, so sources use the learned correction unless setTargetLiveOffsetMs
            // is called.
            targetLiveOffsetMs = C.TIME_UNSET;
        }

        @Override
        public LiveOffsetSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            // These two setters forward to the upstream factory and return this factory for
            // chaining.
            upstreamFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
            return this;
        }

        @Override
        public LiveOffsetSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            upstreamFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return upstreamFactory.getSupportedTypes();
        }

        /**
         * Setters only store values, which are read in createMediaSource; sources created earlier
         * keep the values they were built with.
         */
        public LiveOffsetSourceFactory setClock(@Nullable Clock clock) {
            this.clock = clock;
            return this;
        }

        public LiveOffsetSourceFactory setTargetLiveOffsetMs(long targetLiveOffsetMs) {
            this.targetLiveOffsetMs = targetLiveOffsetMs;
            return this;
        }

        public LiveOffsetSourceFactory setListener(@Nullable LiveSourceListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            // A null clock falls back to Clock.DEFAULT.
            return new LiveOffsetSource(mediaItem,
                    upstreamFactory,
                    clock == null ? Clock.DEFAULT : clock,
                    targetLiveOffsetMs,
                    listener);
        }
    }
}
