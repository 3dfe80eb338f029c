/*
 * Plays a live stream in fixed-length time windows: each holder's child source is built from a URL
 * that asks for a span of windowDurationSec centred on the requested position. When a child's
 * first HLS playlist arrives, the window's absolute start is taken from its program date time or
 * derived from the first segment's file name. That start is stored on the holder and used for
 * position mapping and the initial live offset. WindowTimeline wraps child timelines so window 0
 * reports the chosen start position and, where the child has none, the holder's start time.
 */
package app.playback;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.source.ForwardingTimeline;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;

import java.util.Locale;

import time.Clock;
import time.TimeFormat;

public final class WindowPauseLiveSource extends BasePauseLiveSource {

    /**
     * Compile-time switch for the debug logs.
     */
    private static final Boolean DEBUG2 = false;

    /**
     * Builds sources around an inner factory that creates the child sources; DRM and load-error
     * settings are passed straight to it.
     */
    public static final class Factory implements MediaSource.Factory {

        private final MediaSource.Factory mediaSourceFactory;
        private UrlCreator urlCreator;
        private int windowDurationSec;
        private WindowPositionListener positionListener;
        private Clock clock;

        public Factory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
        }

        public Factory setUrlCreator(UrlCreator creator) {
            urlCreator = creator;
            return this;
        }

        public Factory setPositionListener(WindowPositionListener listener) {
            positionListener = listener;
            return this;
        }

        public Factory setClock(Clock clock) {
            this.clock = clock;
            return this;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManager) {
            mediaSourceFactory.setDrmSessionManagerProvider(drmSessionManager);
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            mediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return mediaSourceFactory.getSupportedTypes();
        }

        /**
         * The configured creator is used only if it accepts the item's uri. A missing clock
         * becomes Clock.DEFAULT and a non-positive window length becomes 7200 seconds. An item
         * without localConfiguration fails checkNotNull.
         */
        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) { {
            // The fallback creator is kept per source, so a later item cannot reset its base uri.
            UrlCreator creator = urlCreator;
            if (creator == null || !creator.setBaseUri(Assertions.checkNotNull(mediaItem.localConfiguration).uri)) {
                creator = new UtcUrlCreator();
                creator.setBaseUri(Assertions.checkNotNull(mediaItem.localConfiguration).uri);
            }
            return new WindowPauseLiveSource(
                    mediaItem,
                    mediaSourceFactory,
                    clock == null ? Clock.DEFAULT : clock,
                    windowDurationSec > 0 ? windowDurationSec : 7200,
                    creator,
                    positionListener);
        } }
    }

    /**
     * Builds the request URL for a span of absolute time. setBaseUri returns false to reject a
     * base uri, and a null result from createUrl makes the source request the item's own uri.
     */
    public interface UrlCreator {
        boolean setBaseUri(Uri baseUri);
        Uri createUrl(long desiredPeriodStartUtcMs, long desiredPeriodEndUtcMs);
    }

    /**
     * Appends the span as utcstart and utcend in seconds with three decimals, so 1500 ms becomes
     * 1.500, plus fixed reason and closefull parameters. Locale.US keeps the decimal separator a
     * dot.
     */
    private static final class UtcUrlCreator implements UrlCreator {
        private Uri baseUri;

        @Override
        public boolean setBaseUri(Uri uri) {
            baseUri = uri;
            return true;
        }

        @Override
        public Uri createUrl(long desiredPeriodStartUtcMs, long desiredPeriodEndUtcMs) {
            return baseUri.buildUpon()
                    .appendQueryParameter("utcstart", String.format(Locale.US, "%.3f", (double) desiredPeriodStartUtcMs / 1000))
                    .appendQueryParameter("utcend", String.format(Locale.US, "%.3f", (double) desiredPeriodEndUtcMs / 1000))
                    .appendQueryParameter("reason", "PLAY")
                    .appendQueryParameter("closefull", "")
                    .build();
        }
    }

    private final MediaSource.Factory mediaSourceFactory;
    private final UrlCreator urlCreator;
    /**
     * The item's own uri, requested when the creator returns no URL.
     */
    private final Uri fallbackUri;
    private final int windowDurationSec;

    private WindowPauseLiveSource(MediaItem mediaItem, MediaSource.Factory mediaSourceFactory, Clock clock,
                    int windowDurationSec, UrlCreator urlCreator, WindowPositionListener positionListener) {
        super(mediaItem, clock, positionListener);
        this.fallbackUri = Assertions.checkNotNull(mediaItem.localConfiguration).uri;
        this.mediaSourceFactory = mediaSourceFactory;
        this.windowDurationSec = windowDurationSec;
        this.urlCreator = urlCreator;
    }

    /**
     * Returns the last path segment without its extension, ignoring query and fragment. For
     * example, a/b/seg123.ts?x=1 gives seg123. A segment without a dot is returned whole.
     */
    private static String extractFileName(String url) {
        int start = url.indexOf('?');
        int end = url.indexOf('#');
        // With no query the string's end bounds the path; a fragment counts only if it comes
        // before that bound.
        if (start == -1)
            start = url.length();
        if (end == -1 || end >= start)
            end = start;
        start = url.lastIndexOf('/', end) + 1;
        int dot = url.lastIndexOf('.', end);
        // only a dot inside the last path segment marks an extension
        end = dot >= start
                ? dot
                : end;
        return url.substring(start, end);
    }

    /**
     * Non-numeric text, including an empty name, yields TIME_UNSET.
     */
    private static long parseLongOrUnset(String in) {
        try {
            return Long.parseLong(in);
        } catch (NumberFormatException nfe) {
            return C.TIME_UNSET;
        }
    }

    /**
     * Scales the index by denominator over multiplier and keeps the result only if it lies within
     * 30 days (2,592,000,000) of currentTime; otherwise returns TIME_UNSET.
     */
    private static long getPlausibleStartUs(long correctPeriodIndex, long correctTimebaseMultiplier,
            long correctTimebaseDenominator, long currentTime) {
        long startUs = Util.scaleLargeTimestamp(correctPeriodIndex, correctTimebaseDenominator, correctTimebaseMultiplier);
        return Math.abs(currentTime - startUs) < (1000L * 60 * 60 * 24 * 30)
                ? startUs
                : C.TIME_UNSET;
    }

    /**
     * Holder timelines here are WindowTimelines made by wrapTimelineForHolder, so the new child
     * timeline is rewrapped with the same start and position.
     */
    @Override
    protected Timeline copyTimeline(Timeline timeline, Timeline mediaSourceTimeline) {
        return ((WindowTimeline) timeline).copyWithTimeline(mediaSourceTimeline);
    }

    /**
     * Centres the request on the player's position: start = window start + position − half the
     * window. For example, window start 10,000,000, position 0 and 7200 s (7,200,000 ms) request
     * 6,400,000 to 13,600,000. The start is stored on the holder, where getWindowStartUs reads it
     * until a playlist supplies one.
     */
    @Override
    protected MediaSource createMediaSource(MediaSourceHolder holder, long windowStartUs, long playerPositionUs) {
        if (DEBUG2)
            Log.i("WindowPauseLive", "create a new mediasource for desiredPeriodStartUtcMs=" + TimeFormat.format(windowStartUs) + " preparePositionMs=" + TimeFormat.format(playerPositionUs));
        WindowHolder windowHolder = (WindowHolder) holder;
        long windowDurationMs = windowDurationSec * 1000;
        long desiredPeriodStartUtcMs = windowStartUs + playerPositionUs - windowDurationMs / 2;
        windowHolder.windowStartUtcMs = desiredPeriodStartUtcMs;
        Uri nextRequestUri = urlCreator.createUrl(desiredPeriodStartUtcMs, desiredPeriodStartUtcMs + windowDurationMs);
        if (nextRequestUri == null) {
            Log.e("WindowPauseLive", "url creator returned empty next url");
            nextRequestUri = fallbackUri;
        }
        if (DEBUG2)
            Log.i("WindowPauseLive", "Next uri to request: " + nextRequestUri);
        return mediaSourceFactory.createMediaSource(getMediaItem().buildUpon().setUri(nextRequestUri).build());
    }

    @Override
    protected MediaSourceHolder createHolder(Object uid, PlaceholderTimeline initialTimeline) {
        return new WindowHolder(uid, initialTimeline);
    }

    @Override protected long getWindowStartUs(MediaSourceHolder holder) {
        return ((WindowHolder) holder).windowStartUtcMs;
    }

    /**
     * Returning true means the base class never caps a restored start position.
     */
    @Override
    protected boolean canReuseHolder(boolean holderTimelineIsDynamic, MediaSourceHolder holder) {
        return true;
    }

    /**
     * Derives the holder's absolute start time from an HLS playlist, then sets the initial live
     * offset only while none is stored.
     */
    @Override
    protected void onHolderTimelineChanged(MediaSourceHolder holder, Timeline timeline) {
        super.onHolderTimelineChanged(holder, timeline);
        Timeline.Window window = timeline.getWindow(0, new Timeline.Window());
        Object periodManifest = window.manifest;
        long windowStartTimeMs = C.TIME_UNSET;

        if (periodManifest instanceof HlsManifest) {
            HlsManifest hlsManifest =
                    (HlsManifest) periodManifest;
            // Without program date time, the first segment's file name is parsed as a number and
            // tried as is, times 1000, then divided by 90, stopping at the first result near the
            // current time. For example, name 1800000000 with current time 1800000100000 fails as
            // is and is accepted times 1000.
            if (!hlsManifest.mediaPlaylist.hasProgramDateTime) {
                if (!hlsManifest.mediaPlaylist.segments.isEmpty()) {
                    long correctPeriodIndex = parseLongOrUnset(extractFileName(hlsManifest.mediaPlaylist.segments.get(0).url));
                    if (correctPeriodIndex != C.TIME_UNSET) {
                        // Try to guess the time of the first period in the hls manifest.
                        long[] timebaseMultipliers = { 1, 1, 90 };
                        long[] timebaseDenominators = { 1, 1000, 1 };
                        long currentTime = getNowUs();
                        for (int i = 0; i < 3 && windowStartTimeMs == C.TIME_UNSET; i++)
                            windowStartTimeMs = getPlausibleStartUs(correctPeriodIndex, timebaseMultipliers[i], timebaseDenominators[i], currentTime);
                    }
                }
            } else {
                // With program date time, the playlist's start time is converted to milliseconds.
                windowStartTimeMs = C.usToMs(hlsManifest.mediaPlaylist.startTimeUs);
            }
            if (windowStartTimeMs != C.TIME_UNSET) {
                if (DEBUG2)
                    Log.d("WindowPauseLive", "Guess window start time to be " + TimeFormat.format(windowStartTimeMs) + " ms from playlist");
                ((WindowHolder) holder).windowStartUtcMs = windowStartTimeMs;
            }
        }

        // set initial live offset
        if (window.isLive() && getLiveOffsetUs() == C.TIME_UNSET) {
            long windowStartUs = getWindowStartUs(holder);
            // Falls back to the child window's own start time; the offset becomes that start plus
            // the window's default position.
            if (windowStartUs == C.TIME_UNSET)
                windowStartUs = window.windowStartTimeMs;
            if (windowStartUs != C.TIME_UNSET)
                setLiveOffsetUs(windowStartUs + window.getDefaultPositionMs());
        }
    }

    /**
     * A null holder, as from the base class's wrapTimeline, leaves the window position unset; the
     * third argument becomes window 0's default position.
     */
    @Override
    protected Timeline wrapTimelineForHolder(Timeline timeline, MediaSourceHolder holder, long windowStartUs) {
        long windowPositionUs = holder == null ? C.TIME_UNSET : getWindowStartUs(holder);
        return new WindowTimeline(timeline, windowStartUs, windowPositionUs);
    }

    /**
     * Adds the absolute start time of the holder's request window, TIME_UNSET until
     * createMediaSource or a playlist sets it.
     */
    private static final class WindowHolder extends MediaSourceHolder {
        public long windowStartUtcMs;

        public WindowHolder(Object id, PlaceholderTimeline initialTimeline) {
            super(id, initialTimeline);
            windowStartUtcMs = C.TIME_UNSET;
        }
    }

    public interface WindowPositionListener extends BasePauseLiveSource.PositionListener {
    }

    /**
     * Forwards a child timeline but overrides window 0. Its default position becomes startTimeUs,
     * and its start time becomes windowPositionUs when the child reports none. Either value left
     * unset keeps the child's own.
     */
    public static final class WindowTimeline extends ForwardingTimeline {
        private final long startTimeUs;
        private final long windowPositionUs;

        public WindowTimeline(Timeline timeline, long startTimeUs, long windowPositionUs) {
            super(timeline);
            this.startTimeUs = startTimeUs;
            this.windowPositionUs = windowPositionUs;
        }

        public WindowTimeline copyWithTimeline(Timeline timeline) {
            return new WindowTimeline(timeline, startTimeUs, windowPositionUs);
        }

        @Override
        public Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
            // The child is queried with projection 0, whatever projection was requested.
            window = super.getWindow(windowIndex, window, 0);

            if (windowIndex == 0 && startTimeUs != C.TIME_UNSET)
                window.defaultPositionUs = startTimeUs;

            if (windowIndex == 0 && windowPositionUs != C.TIME_UNSET && window.windowStartTimeMs == C.TIME_UNSET)
                window.windowStartTimeMs = windowPositionUs;

            return window;
        }
    }
}
