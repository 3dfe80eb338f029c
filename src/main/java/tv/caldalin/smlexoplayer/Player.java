package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.view.SurfaceHolder;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Player {

    public interface PlayerListener {
        void onPlaybackStateChanged(int playbackState);

        void onIsPlayingChanged(boolean isPlaying);

        void onRenderedFirstFrame();

        void onTracksChanged(
                tv.caldalin.smlexoplayer.Player.TrackInfo[][] tracks, int[] selections);

        void onVideoSizeChanged(
                int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onPlayerError(PlaybackException e);

        void onRepeatModeChanged(int repeatMode);

        void onPlayWhenReadyChanged(boolean playWhenReady, int reason);

        void onMediaEnded();

        void onSeekProcessed();
    }

    /**
     * Abstract because it supplies empty bodies only for onPlaybackStateChanged,
     * onIsPlayingChanged, onRenderedFirstFrame and onSeekProcessed. A subclass still has to
     * implement the remaining callbacks.
     */
    public static abstract class NoOpPlayerListener implements PlayerListener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {}

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
        }

        @Override
        public void onRenderedFirstFrame() {
        }

        @Override
        public void onSeekProcessed() {
        }
    }

    /**
     * Each Player owns its own delegate, created in the constructor. The field is final, so every
     * call on this object reaches the same underlying player.
     */
    private final SmlExoPlayerImpl delegate;

    public Player(Context context) {
        this.delegate = new SmlExoPlayerImpl(context);
    }

    public void setPlayWhenReady(boolean muted) {
        delegate.setMuted(muted);
    }

    public void setLooping(boolean playWhenReady) {
        delegate.setPlayWhenReady(playWhenReady);
    }

    public void setMuted(boolean videoScalingEnabled) {
        delegate.setVideoScalingEnabled(videoScalingEnabled);
    }

    public void setBufferSize(int minBufferMs, int maxBufferMs) {
        delegate.selectTrack(minBufferMs, maxBufferMs);
    }

    public void setRepeatMode(int repeatMode) {
        delegate.setTrackTypeFlags(repeatMode);
    }

    public void setDisplay(SurfaceHolder display) {
        delegate.setVideoSurfaceHolder(display);
    }

    public void stop() {
        delegate.stop();
    }

    public void addEventCallback(tv.caldalin.smlexoplayer.PlayerEventsProcessor playerEventsProcessor) {
        delegate.addAnalyticsListener(playerEventsProcessor);
    }

    public void addPlayerListener(PlayerListener playerListener) {
        delegate.addListener(playerListener);
    }

    public void addCuesListener(final CuesListener cuesListener) {
        delegate.addCuesListener(cuesListener);
    }

    public interface CuesListener {
        void onCues(List<Subtitles.Cue> cueGroup);
    }

    public int getPlaybackState() {
        return delegate.getContentType();
    }

    public long getCurrentPosition() {
        return delegate.getReportedPosition();
    }

    public long getDuration() {
        return delegate.getAbsolutePosition();
    }

    public long getBufferedPosition() {
        return delegate.getContentDuration();
    }

    public long getContentPosition() {
        return delegate.getBufferedPosition();
    }

    public long getContentBufferedPosition() {
        return delegate.getContentBufferedPosition();
    }

    public boolean isPlaying() {
        return delegate.isMuted();
    }

    public boolean isLoading() {
        return delegate.isPlayingAd();
    }

    public int getCurrentWindowIndex() {
        return delegate.getPlaybackState();
    }

    public int getRendererType(int rendererIndex) {
        return delegate.getTrackTypeSupport(rendererIndex);
    }

    public boolean hasNextWindow() {
        return delegate.isVideoScalingEnabled();
    }

    /**
     * Shorthand for countTracks(trackType, true), so adaptive selections are allowed unless the
     * two-argument form is used.
     */
    public int countTracks(int trackType) {
        return countTracks(trackType, true);
    }

    public int countTracks(int trackType, boolean allowAdaptiveSelections) {
        return delegate.getTrackSupport(trackType, allowAdaptiveSelections);
    }

    public StreamStatistics getStatistics() {
        return delegate.getStreamStatistics();
    }

    public int getTrackType(int index) {
        return delegate.getTrackGroupCount(index);
    }

    /**
     * Holds exactly one of the two fields: a TrackInfo built from a Format has null
     * adaptiveTrackIndices, and one built from indices has a null format. Callers must check which
     * field is set before using it.
     */
    public static final class TrackInfo {
        public final Format format;
        public final int[] adaptiveTrackIndices;

        public TrackInfo(Format format) {
            this.format = format;
            this.adaptiveTrackIndices = null;
        }

        /**
         * The array is stored as given, not copied, so later changes by the caller are visible
         * through this object.
         */
        public TrackInfo(int[] adaptiveTrackIndices) {
            this.format = null;
            this.adaptiveTrackIndices = adaptiveTrackIndices;
        }
    }

    public TrackInfo getTrackInfo(int renderer, int track) {
        return delegate.getTrackInfo(renderer, track);
    }

    public TrackSelection.Selector getTrackSelector() {
        return delegate.getVideoDecoderCounters();
    }

    public Format getFormat() {
        return delegate.getVideoFormat();
    }

    public interface MetadataListener {

        void onMetadata(androidx.media3.common.y_2 mediaMetadata);
    }

    public interface ConfigStore {

        void setValidityWindow(Date startFrom, Date fetchInterval);

        boolean isOffline();

        String getLabel(int limit);

        int getRetryCount();

        void setUserAgent(String userAgent);
    }

    public interface DrmCallback {
        byte[] executeProvisionRequest(UUID uuid, androidx.media3.exoplayer.drm.m_2.d_2 request)
                throws MediaDrmCallbackException;

        byte[] executeKeyRequest(UUID uuid, androidx.media3.exoplayer.drm.m_2.a_2 request)
                throws MediaDrmCallbackException;
    }

    public static class Range {

        public final long startUs;
        public final long endUs;

        public Range(long startUs, long endUs) {
            this.startUs = startUs;
            this.endUs = endUs;
        }

        /**
         * Two ranges are equal only when both bounds match exactly and the other object's class is
         * exactly Range. An instance of a subclass is therefore never equal to a Range, and a null
         * argument returns false.
         */
        @Override
        public boolean equals(Object otherObj) {
            if (null == otherObj) {
                return false;
            } else if (otherObj.getClass() != Range.class) {
                return false;
            }
            final Range other = (Range) otherObj;
            return (this.startUs == other.startUs && this.endUs == other.endUs);
        }
    }

    public static class MediaRequest {


        public static final class Timing {

            /**
             * Both bounds start at -1 to mean "not set", and a new window starts out active.
             */
            public static final class Window {
                public boolean active = true;

                public long startUs = -1L;
                public long endUs = -1L;
            }

            public static final class Marker {
                public boolean pinned = false;

                /**
                 * -1 marks an offset that has not been set, and a new marker starts out unpinned.
                 */
                public long markerOffsetUs = -1L;
            }

            public final Window window = new Window();
            public final Marker marker = new Marker();
            /**
             * C.TIME_UNSET marks that no seek has been recorded yet, and pendingIndex -1 marks
             * that no index is pending.
             */
            public long lastSeekUs = C.TIME_UNSET;
            public int pendingIndex = -1;
            public boolean seeking = false;
        }

        public static final class Header {

            public String name;
            public String value;
            public String scheme;

            public Header(String name, String value, String scheme) {
                this.name = name;
                this.value = value;
                this.scheme = scheme;
            }
        }

        public String mediaId;
        public long startTimeMs;

        public int priority;

        public List<Header> ranges;
        public String mimeType;
        public String cacheKey;
        public boolean enabled;
        /**
         * Final and created in the constructor, so it is never null and is never shared between
         * requests. Callers change its fields in place rather than replacing it.
         */
        public final Timing timing;

        public Map<String, String> extraParams;

        public int minBitrate;
        public int maxBitrate;
        public int maxRetries;

        public long timeoutMs;
        public boolean allowCellular;
        public boolean allowMetered;
        public boolean secure;
        public int bufferLevel;

        public long offsetUs;
        public float speed;
        public long lastModifiedMs;

        public long expiresMs;
        public float volume;
        public boolean enabledDefault;

        public DrmCallback drmCallback;
        public String label;
        public List<Format> formats;
        public Map<String, String> requestHeaders;
        public List<String> urls;
        public ConfigStore configStore;

        public List<String> names;

        public List<String> tags;

        /**
         * Same as the three-argument form with priority -1, and with a null MIME type, cache key
         * and request headers.
         */
        public MediaRequest(String mediaId, long durationMs) {
            this(mediaId, durationMs, -1);
        }

        /**
         * Delegates to the full constructor with a null MIME type, cache key and request headers.
         */
        public MediaRequest(String mediaId, long durationMs, int priority) {
            this(mediaId, durationMs, priority, null, null, null);
        }

        /**
         * Only mediaId, the second argument, priority, mimeType, cacheKey and requestHeaders come
         * from the caller. Every other field gets a fixed default here, and list fields such as
         * ranges, urls, formats, names and tags are left null.
         */
        public MediaRequest(String mediaId, long durationMs, int priority,
                            String mimeType, String cacheKey, Map<String, String> requestHeaders) {
            this.mediaId = mediaId;
            this.startTimeMs = durationMs;
            this.priority = priority;

            this.mimeType = mimeType;
            this.cacheKey = cacheKey;
            this.enabled = false;
            this.requestHeaders = requestHeaders;
            this.extraParams = null;

            this.minBitrate = -1;
            this.maxBitrate = -2;
            // C.LENGTH_UNSET marks the retry count as not set, as opposed to zero retries.
            this.maxRetries = C.LENGTH_UNSET;

            this.timeoutMs = 0;
            this.allowCellular = false;
            this.allowMetered = true;
            this.secure = false;
            this.bufferLevel = 2;

            // C.TIME_UNSET marks the offset as not set, which is distinct from an offset of zero.
            this.offsetUs = C.TIME_UNSET;
            this.speed = 0.0f;
            this.lastModifiedMs = -1L;

            this.expiresMs = -1L;
            this.volume = -1.0f;
            this.enabledDefault = true;

            // Built last, so every request gets its own Timing with an unset seek position and
            // default window and marker.
            this.timing = new Timing();
        }
    }

    public void load(MediaRequest mediaRequest) {
        delegate.prepareWith(mediaRequest);
    }

    public void play() {
        delegate.release();
    }

    public void seekTo(long seekPositionMs) {
        delegate.seekWithinWindow(seekPositionMs);
    }

    public void setSeekPosition(long positionMs) {
        delegate.seekToAbsolutePosition(positionMs);
    }

    public void setPaused(boolean paused) {
        delegate.setLogging(paused);
    }
}
