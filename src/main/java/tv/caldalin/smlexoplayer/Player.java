/*
 * Player is a facade over one SmlExoPlayerImpl, which it builds in its constructor and keeps for
 * its lifetime, and each instance method forwards its arguments to that delegate and returns the
 * delegate's result. Beside the facade it defines the types that callers share with the delegate:
 * listener interfaces for player events, cues and metadata, TrackInfo for describing tracks, Range
 * for microsecond spans, and MediaRequest, a mutable bundle of settings filled with defaults and
 * then handed to load. Player keeps no playback state of its own, so the order in which calls take
 * effect is up to the delegate.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.view.SurfaceHolder;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Player {

    /**
     * Instances reach the delegate through addListener; which of these callbacks fire, and when,
     * is decided there.
     */
    public interface PlayerListener {
        void onTimelineChanged(int reason);

        void onIsPlayingChanged(boolean isPlaying);

        void onRenderedFirstFrame();

        void onTracksChanged(
                tv.caldalin.smlexoplayer.Player.TrackInfo[][] tracks, int[] selections);

        void onVideoSizeChanged(
                int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onPlayerError(PlaybackException e);

        void onPositionDiscontinuity(int reason);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPeriodsChanged();

        void onVideoFramesRendered();
    }

    /**
     * Abstract because it supplies empty bodies only for onTimelineChanged, onIsPlayingChanged,
     * onRenderedFirstFrame, onPeriodsChanged and onVideoFramesRendered. A subclass still has to
     * implement the remaining callbacks.
     */
    public static abstract class NoOpPlayerListener implements PlayerListener {
        @Override
        public void onTimelineChanged(int reason) {}

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
        }

        @Override
        public void onRenderedFirstFrame() {
        }

        @Override
        public void onPeriodsChanged() {
        }

        @Override
        public void onVideoFramesRendered() {
        }
    }

    /**
     * Final and assigned only in the constructor, so every call on a Player goes to the same
     * delegate, including calls made after release.
     */
    private final SmlExoPlayerImpl delegate;

    public Player(Context context) {
        this.delegate = new SmlExoPlayerImpl(context);
    }

    /**
     * Writes through setMuted; isMuted reads the same state back from the delegate.
     */
    public void setMute(boolean muted) {
        delegate.setMuted(muted);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        delegate.setPlayWhenReady(playWhenReady);
    }

    public void setRepeatMode(boolean repeat) {
        delegate.setRepeatMode(repeat);
    }

    public void selectTrack(int type, int index) {
        delegate.selectTrack(type, index);
    }

    /**
     * The value is a byte count and is passed unchanged to setTargetBufferBytes.
     */
    public void setTargetBufferSize(int bytes) {
        delegate.setTargetBufferBytes(bytes);
    }

    public void setDisplay(SurfaceHolder display) {
        delegate.setVideoSurfaceHolder(display);
    }

    public void stop() {
        delegate.stop();
    }

    public void addAnalyticsListener(PlaybackEventListener playerEventsProcessor) {
        delegate.addAnalyticsListener(playerEventsProcessor);
    }

    public void addListener(PlayerListener playerListener) {
        delegate.addListener(playerListener);
    }

    public void addCuesListener(final CuesListener cuesListener) {
        delegate.addCuesListener(cuesListener);
    }

    public interface CuesListener {
        void onCues(List<Cue> cueGroup);
    }

    /**
     * Returns the delegate's content type, the same kind of value a caller can set on
     * MediaRequest.contentType.
     */
    public int getSourceType() {
        return delegate.getContentType();
    }

    /**
     * Paired with getRawPosition: this one returns the delegate's reported position, the raw one
     * its absolute position, and seekTo and seekToRaw follow the same split.
     */
    public long getCurrentPosition() {
        return delegate.getReportedPosition();
    }

    public long getRawPosition() {
        return delegate.getAbsolutePosition();
    }

    public long getDuration() {
        return delegate.getContentDuration();
    }

    /**
     * The start time likewise comes in a reported form here and a raw form from getRawStartTime.
     */
    public long getStartTime() {
        return delegate.getStartPosition();
    }

    public long getRawStartTime() {
        return delegate.getAbsoluteStartPosition();
    }

    public boolean isMuted() {
        return delegate.isMuted();
    }

    public boolean getPlayWhenReady() {
        return delegate.getPlayWhenReady();
    }

    public int getPlaybackState() {
        return delegate.getPlaybackStateValue();
    }

    /** The track playing now: within an adaptive selection, the one whose format is played. */
    public int getPlayingTrack(int trackType) {
        return delegate.getSelectedTrack(trackType);
    }

    public boolean getRepeatMode() {
        return delegate.getRepeatMode();
    }

    /**
     * The selection in effect for the type: -2 when disabled, -1 when none is known yet.
     */
    public int getSelectedTrack(int trackType) {
        return delegate.getTrackSupport(trackType, true);
    }

    public StreamStatistics getStreamStatistics() {
        return delegate.getStreamStatistics();
    }

    /**
     * Counts the delegate's track groups for the given type.
     */
    public int getTrackCount(int type) {
        return delegate.getTrackGroupCount(type);
    }

    /**
     * Each constructor sets one field and leaves the other null, so a caller tells a single format
     * apart from an adaptive group by checking which field is non-null.
     */
    public static final class TrackInfo {
        public final Format format;
        public final int[] adaptiveTrackIndices;

        public TrackInfo(Format format) {
            this.format = format;
            this.adaptiveTrackIndices = null;
        }

        /**
         * Stores the array reference it is given, without copying it.
         */
        public TrackInfo(int[] adaptiveTrackIndices) {
            this.format = null;
            this.adaptiveTrackIndices = adaptiveTrackIndices;
        }
    }

    /**
     * Looks up one track by renderer and track index; both indices are passed unchanged to the
     * delegate.
     */
    public TrackInfo getTrackInfo(int renderer, int track) {
        return delegate.getTrackInfo(renderer, track);
    }

    public DecoderCounters getVideoDecoderCounters() {
        return delegate.getVideoDecoderCounters();
    }

    public Format getVideoFormat() {
        return delegate.getVideoFormat();
    }

    public interface MetadataListener {

        void onMetadata(Metadata mediaMetadata);
    }

    public interface ConfigStore {

        void setValidityWindow(Date startFrom, Date fetchInterval);

        boolean isOffline();

        String getLabel(int limit);

        int getRetryCount();

        void setUserAgent(String userAgent);
    }

    /**
     * Both methods return the response bytes or throw MediaDrmCallbackException; a request carries
     * one in drmCallback, which the MediaRequest constructor leaves null.
     */
    public interface DrmCallback {
        byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
                throws MediaDrmCallbackException;

        byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
                throws MediaDrmCallbackException;
    }

    /**
     * Both bounds are in microseconds and are stored as given; the constructor does not check that
     * startUs is at most endUs.
     */
    public static class Range {

        public final long startUs;
        public final long endUs;

        public Range(long startUs, long endUs) {
            this.startUs = startUs;
            this.endUs = endUs;
        }

        @Override
        public boolean equals(Object otherObj) {
            // Null and any object whose class is not exactly Range are unequal; otherwise the two
            // ranges are equal only when both bounds match exactly.
            if (null == otherObj) {
                return false;
            } else if (otherObj.getClass() != Range.class) {
                return false;
            }
            final Range other = (Range) otherObj;
            return (this.startUs == other.startUs && this.endUs == other.endUs);
        }

        @Override
        public int hashCode() {
            // For Range(0, 1000) the hash is 31 * 0 + 1000 = 1000, while Range(1000, 0) gives 31 *
            // 1000 + 0 = 31000, so swapping the bounds changes the hash.
            return 31 * Long.hashCode(startUs) + Long.hashCode(endUs);
        }
    }

    public static class MediaRequest {


        /**
         * Groups the DASH and marker settings with seek bookkeeping; a new Timing carries only the
         * defaults set by its field initializers.
         */
        public static final class Timing {

            /**
             * Both values start at -1 to mean "not set", and accumulation starts out on.
             */
            public static final class DashSettings {
                public boolean accumulateDynamicManifest = true;

                public long accumulateDynamicManifestDurationMs = -1L;
                public long accumulateDynamicManifestThresholdUs = -1L;
            }

            public static final class Marker {
                public boolean forceUseRtpTcp = false;

                /**
                 * -1 marks a timeout that has not been set, and RTP over TCP starts out off.
                 */
                public long timeoutMs = -1L;
            }

            /**
             * Final, so a request's nested settings objects cannot be swapped out, though their
             * public fields can be changed in place.
             */
            public final DashSettings dashSettings = new DashSettings();
            public final Marker marker = new Marker();
            /**
             * C.TIME_UNSET marks that no offset correction is given, and pendingIndex -1 marks
             * that no index is pending.
             */
            public long offsetCorrectionMs = C.TIME_UNSET;
            public int pendingIndex = -1;
            /**
             * Starts false; nothing in this class changes it.
             */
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

        public int contentType;

        /**
         * Left null by every constructor, so code reading it must cope with null.
         */
        public List<Header> ranges;
        public String mimeType;
        public String userAgent;
        public boolean enabled;
        public final Timing timing;

        /**
         * Also null after construction; it holds string parameters only once a caller assigns a
         * map.
         */
        public Map<String, String> extraParams;

        /**
         * Constructor defaults are -1 for audio and video and -2 for text.
         */
        public int audioTrackIndex;
        public int textTrackIndex;
        public int videoTrackIndex;

        public long clockOffsetMs;
        public boolean detectAudioCapabilities;
        public boolean allowMetered;
        public boolean tunneling;
        public boolean forceVod;
        public int extensionRendererMode;
        public int maxVideoSize;

        public long startOffsetMs;
        public float bandwidthFraction;
        public long initialBitrate;

        public long expiresMs;
        public float volume;
        public boolean enabledDefault;

        /**
         * Null until the caller sets it.
         */
        public DrmCallback drmCallback;
        public String offlineId;
        public List<Format> formats;
        public Map<String, String> requestHeaders;
        public List<String> preferredAudioLanguages;
        public ConfigStore configStore;

        public List<String> preferredTextLanguages;

        public List<String> preferredAudioMimeTypes;

        /**
         * Same as the three-argument form with content type -1, and with a null MIME type, user agent
         * and request headers.
         */
        public MediaRequest(String mediaId, long durationMs) {
            this(mediaId, durationMs, -1);
        }

        /**
         * Delegates to the full constructor with a null MIME type, user agent and request headers.
         */
        public MediaRequest(String mediaId, long durationMs, int contentType) {
            this(mediaId, durationMs, contentType, null, null, null);
        }

        /**
         * Only mediaId, the second argument, contentType, mimeType, userAgent and requestHeaders come
         * from the caller. Every other field gets a fixed default here, and list fields such as
         * ranges, formats and the preferred languages and MIME types are left null.
         */
        public MediaRequest(String mediaId, long durationMs, int contentType,
                            String mimeType, String userAgent, Map<String, String> requestHeaders) {
            // mediaId, contentType, mimeType, userAgent and requestHeaders are stored as given,
            // and startTimeMs receives the second argument.
            this.mediaId = mediaId;
            this.startTimeMs = durationMs;
            this.contentType = contentType;

            this.mimeType = mimeType;
            this.userAgent = userAgent;
            this.enabled = false;
            this.requestHeaders = requestHeaders;
            this.extraParams = null;

            this.audioTrackIndex = -1;
            this.textTrackIndex = -2;
            // -1 leaves the track to the selector; -2, the text default, disables the type.
            this.videoTrackIndex = -1;

            this.clockOffsetMs = 0;
            this.detectAudioCapabilities = false;
            // Metered networks are allowed unless the caller clears this flag.
            this.allowMetered = true;
            this.tunneling = false;
            this.forceVod = false;
            // Renderer extensions start in the PREFER mode of DefaultRenderersFactory.
            this.extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
            this.maxVideoSize = -1;

            // C.TIME_UNSET here means no start offset is given; clockOffsetMs, by contrast, starts
            // at 0.
            this.startOffsetMs = C.TIME_UNSET;
            this.bandwidthFraction = 0.0f;
            this.initialBitrate = -1L;

            // expiresMs and volume start at -1 and initialBitrate at -1L, while bandwidthFraction
            // starts at 0.0f.
            this.expiresMs = -1L;
            this.volume = -1.0f;
            this.enabledDefault = true;

            // Assigned last because timing is final; the shorter constructors reach this line by
            // chaining, so every MediaRequest has a non-null Timing.
            this.timing = new Timing();
        }
    }

    /**
     * Hands the request object itself to prepareWith; nothing here copies or checks it first.
     */
    public void load(MediaRequest mediaRequest) {
        delegate.prepareWith(mediaRequest);
    }

    /**
     * Forwards to the delegate; the Player object stays usable as a reference, but later calls
     * still go to the same released delegate.
     */
    public void release() {
        delegate.release();
    }

    /**
     * Goes to seekWithinWindow, the counterpart of getCurrentPosition, while seekToRaw takes an
     * absolute position.
     */
    public void seekTo(long seekPositionMs) {
        delegate.seekWithinWindow(seekPositionMs);
    }

    public void seekToRaw(long positionMs) {
        delegate.seekToAbsolutePosition(positionMs);
    }

    /**
     * Sets logging on this player's delegate only, whereas OfflineMediaManager.setLoggingEnabled
     * is static and sets logging for downloads.
     */
    public void setDebugLogsEnabled(boolean enabled) {
        delegate.setLogging(enabled);
    }
}
