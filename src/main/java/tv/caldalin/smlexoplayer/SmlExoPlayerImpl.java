/*
 * Wraps a Media3 ExoPlayer in a package-private facade that adds masked positions, live-offset
 * handling and fan-out to two kinds of subscribers. A request enters through prepareWith. It bumps
 * a generation counter and then either uses the request's content type or detects it
 * asynchronously; onContentTypeKnown then reuses or rebuilds the ExoPlayer, applies track
 * parameters, the output surface, the shifted clock and the media source, and prepares. While the
 * timeline is empty or position changes are pending, the position getters report a stored target
 * instead of the player's own position. The inner PlayerEventListener receives the ExoPlayer,
 * analytics and bandwidth callbacks, updates the shared state (timeline, formats, decoder
 * counters, pending-seek count) and forwards converted events to PlayerListener and
 * PlaybackEventListener subscribers.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoTimeoutException;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Player implementation based on Exo
 */
class SmlExoPlayerImpl {

    static {
        // Runs once when the class is loaded, so the FFmpeg extension is given its native library
        // name before createPlayer can build any renderer that needs it.
        FfmpegLibrary.setLibraries("ffmpeg_sml");
    }

    private static final String TAG = "SmlExoPlayerImpl";
    /**
     * Same value as Media3's C.TIME_UNSET (Long.MIN_VALUE + 1), so it can be compared directly
     * with unset times that Timeline windows and the player return.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * Shared zero-length array used whenever there are no regions; because updateMaskingPeriods
     * compares old and new arrays with Arrays.equals, two empty results count as unchanged and
     * trigger no notification.
     */
    private static final Player.Range[] EMPTY_RANGES = new Player.Range[]{};
    /**
     * Static, so calling setLogging on any instance switches verbose logging for every instance in
     * the process.
     */
    static boolean debugLogging;

    /**
     * Bound to the Looper of the thread that runs the constructor; the frame-render poll in
     * notifyPositionUpdate is posted to and cancelled on it.
     */
    private final Handler handler;
    private final Runnable updatePositionRunnable;
    /**
     * Copy-on-write lists let a subscriber add listeners while a dispatch loop is running; each
     * loop iterates over a snapshot taken when it started.
     */
    private final CopyOnWriteArrayList<Player.PlayerListener> listeners;
    private final CopyOnWriteArrayList<PlaybackEventListener> analyticsListeners;
    /**
     * One object serves as the ExoPlayer listener, the analytics listener and the bandwidth-meter
     * event listener, and the same object is registered again on each new player instance.
     */
    private final PlayerEventListener internalListener;
    private final CopyOnWriteArrayList<Player.CuesListener> cuesListeners;
    private final CopyOnWriteArrayList<Player.MetadataListener> metadataListeners;
    private final Context context;
    private final String userAgent;
    /**
     * Scratch window filled by timeline queries in the outer class; its contents are only
     * meaningful right after the call that filled it.
     */
    private final Timeline.Window window;
    private final PositionAdapter positionCalculator;
    private final MediaSourceBuilder mediaSourceManager;
    private final TracksAdapter trackReporter;
    private final ExoBandwidthMeter bitrateEstimator;
    private final StreamStatistics streamStatistics;
    /**
     * Raised by startPlayback for every request; content-type results that carry an older value
     * are dropped in onContentTypeKnown.
     */
    private int playerGeneration;
    private boolean muted;
    /**
     * Last state sent to PlayerListeners, in Media3 playback-state values; it starts at 1 (idle)
     * and only updateStateAndNotify changes it.
     */
    private int playbackState;
    private float volume;
    /**
     * Stays -1 until the request's content type is known; prepareWith resets it for each request.
     */
    private int contentType;
    // Request settings the current player instance was created with.
    private float playerBandwidthFraction;
    private boolean playerDetectAudioCapabilities;
    private int playerExtensionRendererMode;
    /**
     * Clock shifted by the request's clock offset. It stays null until onContentTypeKnown first
     * sets it, and it is shared with positionCalculator so both use the same notion of now.
     */
    private time.Clock clock;
    /**
     * Counts position changes still in flight; while it is above zero the position getters report
     * the masking target. Seeks add one or two. Seek discontinuities and first rendered frames
     * take one off each, and idle, ready without video output, and stopInternal reset it to zero.
     */
    private int pendingSeekCount;
    private DecoderCounters audioDecoderCounters;
    private Format audioFormat;
    private Format videoFormat;
    private DecoderCounters videoDecoderCounters;
    /**
     * Ad regions as relative start and duration ranges, laid end to end after overlap trimming;
     * periodsWithPositions holds the same regions with absolute start times instead.
     */
    private Player.Range[] periods;
    private Player.Range[] periodsWithPositions;
    private q7.AdRegions adPlaybackState;
    /**
     * Elapsed-realtime stamp of the last region rebuild for a live timeline; TIME_UNSET for
     * non-live content or when there are no regions.
     */
    private long periodsLoadedRealtimeMs;
    /**
     * Absolute target reported while masking. A value of 0 means no explicit target, which lets
     * the live position take over in getMaskingPosition and getMaskingAbsolutePosition.
     */
    private long maskingAbsolutePositionMs;
    /**
     * Becomes true once the player reaches the ready state after a prepare; setPlayWhenReady only
     * repositions on resume while it is true.
     */
    private boolean hasReachedReady;
    /**
     * Live offset from the clock's now, set at most once per prepare by updateMaskingOffset; while
     * it is TIME_UNSET, getLiveOffset falls back to a fixed -30000 ms.
     */
    private long maskingOffsetMs;
    private boolean playWhenReady;
    /**
     * The caller's last play or pause wish. It is kept even without a player and applied to every
     * player that onContentTypeKnown prepares.
     */
    private boolean playWhenReadyRequested;
    /**
     * Latest timeline delivered by onTimelineChanged; null before the first one arrives, which
     * makes updateMaskingOffset and updateMaskingPeriods do nothing.
     */
    private Timeline timeline;
    /**
     * Current request. startPlayback requires it, and later queries such as getStreamStatistics
     * and shouldCreateNewPlayer read it.
     */
    private Player.MediaRequest playStartArgs;
    private ExoPlayer exoPlayer;
    private DelegatingSurfaceHolder surfaceHolderWrapper;
    private Surface surface;
    /**
     * Remembered so that onContentTypeKnown can reapply repeat-all to a freshly built player.
     */
    private boolean repeatMode;
    private TextureView textureView;
    /**
     * Set when a frame is first rendered and consumed by the next switch to playing, which starts
     * the render poll exactly once per first frame.
     */
    private boolean renderedFirstFrame;
    /**
     * Format of the latest downstream load of default or video type; statistics report its bitrate
     * as the downloading bitrate.
     */
    private Format downloadFormat;
    /**
     * Created once and passed to every player built here, so buffer settings such as the target
     * byte count survive player rebuilds.
     */
    private final BufferingLoadControl loadControl;

    SmlExoPlayerImpl(Context context) {
        Log.i(TAG, "Init SmlExoPlayer 3.3.7.0");
        this.context = context;
        // The no-argument Handler binds to the calling thread's Looper, so the instance must be
        // constructed on a thread that has one.
        handler = new Handler();
        playerGeneration = 0;
        internalListener = new PlayerEventListener();
        listeners = new CopyOnWriteArrayList<>();
        this.analyticsListeners = new CopyOnWriteArrayList<>();
        cuesListeners = new CopyOnWriteArrayList<>();
        metadataListeners = new CopyOnWriteArrayList<>();
        // Starts in Media3's idle state, matching what getPlaybackStateValue reports without a
        // player.
        playbackState = 1;
        window = new Timeline.Window();
        positionCalculator = new PositionAdapter();
        trackReporter = new TracksAdapter();
        muted = false;
        volume = 1f;
        contentType = -1;
        playWhenReadyRequested = false;
        // Starts with empty region arrays and the empty region set, so the region fields are never
        // null.
        resetMaskingPeriods();
        userAgent = PlayerUtil.getDefaultUserAgent(context);
        mediaSourceManager = new MediaSourceBuilder(context, userAgent, trackReporter);
        // Static registration: each new instance hands its own media source builder to the TS
        // extractor class.
        media.ts.TsExtractor.setDrmSessionManager(mediaSourceManager);
        // The estimator reports bandwidth events to internalListener through a handler on this
        // thread.
        bitrateEstimator = new ExoBandwidthMeter(context, new Handler(), internalListener);
        loadControl = new BufferingLoadControl();
        streamStatistics = new StreamStatistics();
        // One Runnable instance is kept so that removeCallbacks can cancel exactly what was
        // posted.
        updatePositionRunnable = this::notifyPositionUpdate;
        // Placeholders until createPlayer records real values; shouldCreateNewPlayer is only
        // consulted once a player exists, so they are never compared before then.
        playerBandwidthFraction = 0f;
        playerDetectAudioCapabilities = false;
        playerExtensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
    }

    /**
     * Player-driven changes go only to PlayerListeners; analytics listeners already get these
     * through their own Media3 callbacks.
     */
    private void updateState(boolean playWhenReady, int playbackState) {
        updateStateAndNotify(playWhenReady, playbackState, false);
    }

    private void updateStateAndNotify(boolean playWhenReady, int playbackState, boolean notify) {
        // Nothing happens when neither value changed, so repeated callbacks with the same pair
        // produce no events.
        if (this.playWhenReady != playWhenReady || this.playbackState != playbackState) {
            // Only locally caused changes (notifyStateChanged) synthesize analytics events. The
            // event time uses the reported position as both event and current position, with a
            // buffered duration of 0.
            if (notify) {
                long position = getReportedPosition();
                PlaybackEventListener.EventTime eventTime = new PlaybackEventListener.EventTime(Clock.DEFAULT.elapsedRealtime(), position, position, adjustPosition(position), 0);
                if (this.playbackState != playbackState) {
                    for (PlaybackEventListener listener : analyticsListeners) {
                        listener.onPlaybackStateChanged(eventTime, playbackState);
                    }
                }
                if (this.playWhenReady != playWhenReady) {
                    for (PlaybackEventListener listener : analyticsListeners) {
                        // Reason 1 is Media3's user-request reason for play-when-ready changes.
                        listener.onPlayWhenReadyChanged(eventTime, playWhenReady,
                                1);
                    }
                }
            }
            // Listeners receive the new values as arguments while the fields still hold the old
            // ones; the fields change only after every listener has run.
            for (Player.PlayerListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }

            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;
        }
    }

    /**
     * Updates the masking start offset. Initially this is the requested start offset but later can
     * also differ depending on the situation.
     */
    private void updateMaskingOffset() {
        // Nothing can be derived before the first timeline arrives.
        if (timeline == null) {
            return;
        }
        // Only for a live last window and only while the offset is still unset, so it is fixed
        // once per prepare; onContentTypeKnown clears it.
        if (timeline.getWindowCount() > 0 && maskingOffsetMs == TIME_UNSET && v7.TimelineUtil.isLastWindowLive(timeline, window)) {
            // A known playback position from the media source builder wins: offset = position -
            // now, so a position 60000 ms before now gives -60000.
            long time = mediaSourceManager.getPlaybackPosition();
            if (time != TIME_UNSET) {
                maskingOffsetMs = time - clock.currentTimeMs();
            } else {
                // Try to find a suitable initial offset from the actual live window. This is either
                // the default start position or something near the live edge.
                if (timeline.getWindowCount() == 1) {
                    timeline.getWindow(0, window);
                    // Only taken when the window's end lies more than 2500 ms behind now. Example:
                    // start 1,000,000, duration 60,000 and now 1,063,000 are 3,000 past the end,
                    // so with a default position of 50,000 the offset becomes 1,050,000 -
                    // 1,063,000 = -13,000. Otherwise the offset stays unset and getLiveOffset
                    // falls back to -30000.
                    if (window.windowStartTimeMs != TIME_UNSET && window.getDurationMs() != TIME_UNSET && clock.currentTimeMs() - (window.windowStartTimeMs + window.getDurationMs()) > 2500L) {
                        // Use exact live position around window's default position.
                        maskingOffsetMs = window.windowStartTimeMs + window.getDefaultPositionMs() - clock.currentTimeMs();
                    }
                }
            }
        }
    }

    private boolean shouldCreateNewPlayer() {
        // These settings feed the track selector, the renderers factory and the media source
        // builder when a player is built, so a change needs a new instance. Three are compared
        // with the values createPlayer recorded, using exact float equality for the fraction; the
        // L3 check is left to the builder.
        return playStartArgs.bandwidthFraction != playerBandwidthFraction || mediaSourceManager.isForceL3Changed(playStartArgs) || playStartArgs.detectAudioCapabilities != playerDetectAudioCapabilities || playStartArgs.extensionRendererMode != playerExtensionRendererMode;
    }


    /**
     * Continues preparation once the content type is known. Results of an older player generation
     * are ignored.
     */
    private void onContentTypeKnown(final int type, final int generation) {
        // The generation travels with the asynchronous detection, so a result for a request that
        // has since been replaced is dropped here.
        if (generation != playerGeneration) {
            Log.w(TAG, "got stale contentTypeKnown event, ignoring");
            return;
        }
        contentType = type;

        // When the running player was built with other settings it is released. notifyStateChanged
        // then reports idle because no player exists, and enabledDefault is cleared on the
        // request.
        if (exoPlayer != null && shouldCreateNewPlayer()) {
            Log.i(TAG, "must create a new player instance");
            releasePlayer();
            trackReporter.release();
            notifyStateChanged();
            playStartArgs.enabledDefault = false;
        }

        // The bandwidth session and buffer profile are set on every prepare, before a player may
        // be built, so a new player starts with them in place.
        bitrateEstimator.startSession(playStartArgs);
        loadControl.setBufferProfile(contentType);

        if (exoPlayer == null) {
            createPlayer();
        }

        // The rest of the preparation runs only when a player exists.
        if (exoPlayer == null) {
            return;
        }

        // TIME_UNSET makes setMediaSource start at the default position. The live offset is
        // cleared so that updateMaskingOffset recomputes it for the new timeline.
        long position = TIME_UNSET;
        maskingOffsetMs = TIME_UNSET;
        // Values below -2 become the default (-1, or -2 for the text track). Values of -2 and
        // above pass through unchanged.
        int videoTrackIndex = playStartArgs.videoTrackIndex >= -2 ? playStartArgs.videoTrackIndex : -1;
        // For example, an audio index of -7 becomes -1, a text index of -7 becomes -2, and 3
        // passes through unchanged.
        int audioTrackIndex = playStartArgs.audioTrackIndex >= -2 ? playStartArgs.audioTrackIndex : -1;
        int textTrackIndex = playStartArgs.textTrackIndex >= -2 ? playStartArgs.textTrackIndex : -2;
        trackReporter.updateParameters(videoTrackIndex, audioTrackIndex, textTrackIndex, playStartArgs.preferredAudioLanguages, playStartArgs.preferredTextLanguages, playStartArgs.preferredAudioMimeTypes, playStartArgs.tunneling);
        // Applies the remembered play or pause wish, so calls made before the player existed still
        // take effect.
        exoPlayer.setPlayWhenReady(playWhenReadyRequested);
        // Exactly one output is attached: a texture view first, then a surface holder, then the
        // plain surface, which may be null.
        if (textureView != null) {
            exoPlayer.setVideoTextureView(textureView);
        } else if (surfaceHolderWrapper != null) {
            exoPlayer.setVideoSurfaceHolder(surfaceHolderWrapper);
        } else {
            exoPlayer.setVideoSurface(surface);
        }
        // Shifting the clock by the request's offset changes what now means for live offsets. The
        // same clock goes to positionCalculator and to the media source so that every conversion
        // agrees.
        time.Clock requestClock = new time.Clock.Shifted(playStartArgs.clockOffsetMs);
        clock = requestClock;
        positionCalculator.setClock(requestClock);
        // Each prepare gets a fresh region tracker whose changes call back into
        // updateMaskingPeriods.
        adPlaybackState = new q7.AdRegionTracker(this::updateMaskingPeriods);

        long startPosition = playStartArgs.startTimeMs;
        if (startPosition != TIME_UNSET) {
            // A start of 0 becomes 1 because a masking target of 0 means none. Negative starts
            // count back from now, so -10000 becomes now - 10000.
            if (startPosition == 0) {
                startPosition = 1;
            } else if (startPosition < 0) {
                startPosition += clock.currentTimeMs();
            }
            maskingAbsolutePositionMs = startPosition;
            // A start offset only shifts the masking target: start 1,000,000 with offset 5,000
            // masks 1,005,000 while the player still receives 1,000,000.
            if (playStartArgs.startOffsetMs != TIME_UNSET) {
                maskingAbsolutePositionMs = playStartArgs.startOffsetMs + startPosition;
            }
            Log.d(TAG, "remember in prepare maskingAbsolutePositionMs as " +
                    time.TimeFormat.format(maskingAbsolutePositionMs));
            position = startPosition;
        } else {
            // A target of 0 lets the live position take over while masking.
            maskingAbsolutePositionMs = 0;
        }

        MediaSource source =
                mediaSourceManager.createMediaSource(
                        playStartArgs,
                        type,
                        clock,
                        null, bitrateEstimator.getTransferListener());

        // Loading the source counts as one pending position change, so the getters mask until the
        // first rendered frame with a video format, or until a ready or idle state resets the
        // count.
        pendingSeekCount++;
        exoPlayer.setMediaSource(source, position);
        // Cleared on each prepare so the first ready state is detected anew and the previous
        // formats do not leak into statistics.
        hasReachedReady = false;
        videoFormat = null;
        audioFormat = null;

        // Only turns repeat on, since a freshly built player starts with repeat off.
        if (repeatMode) {
            exoPlayer.setRepeatMode(androidx.media3.common.Player.REPEAT_MODE_ALL);
        }
        exoPlayer.prepare();
        // Volume is applied after prepare and honours the mute flag without losing the stored
        // volume.
        exoPlayer.setVolume(muted ? 0.0f : volume);
    }

    private void updateMaskingPeriods(int timelineChangeReason) {
        // Kept so that listeners are only told when the absolute ranges actually change.
        Player.Range[] oldPeriods = periodsWithPositions;
        // With no timeline or no regions, both arrays become empty and the realtime stamp is
        // cleared.
        if (timeline == null || adPlaybackState.getRegionCount() == 0) {
            periods = EMPTY_RANGES;
            periodsWithPositions = EMPTY_RANGES;
            periodsLoadedRealtimeMs = TIME_UNSET;
        } else {
            int size = adPlaybackState.getRegionCount();
            List<Player.Range> newPeriods = new ArrayList<>(size);
            List<Player.Range> newPeriodsWithPositions = new ArrayList<>(size);
            // The stamp is only set for live timelines.
            periodsLoadedRealtimeMs =
                    v7.TimelineUtil.isLastWindowLive(timeline, window) ? SystemClock.elapsedRealtime() : TIME_UNSET;

            // The Long.MIN_VALUE starting values mean the first region is always taken at its own
            // position.
            long previousStart = Long.MIN_VALUE; // Start adjusted for previous groups.
            long previousEnd = Long.MIN_VALUE; // End adjusted for previous groups.
            // Regions are laid end to end. Example: A at 0 lasting 10,000 gives (0, 10,000) with
            // an end of 10,000. B at 5,000 lasting 8,000 overlaps by 5,000, so it is trimmed to
            // 3,000 and placed at 10,000, and its absolute start also moves 5,000 later.
            for (int index = 0; index < size; ++index) {
                q7.AdRegions.Region adGroup = adPlaybackState.getRegion(index);
                long periodPositionUs = positionCalculator.toRelativePosition(timeline, adGroup.windowIndex, adGroup.positionMs);
                long startMs = positionCalculator.toAbsolutePosition(timeline, adGroup.windowIndex, adGroup.positionMs);
                long durationUs = adGroup.durationMs;
                // A region whose relative start equals the previously taken start is skipped
                // entirely.
                if (previousStart != periodPositionUs) {
                    if (periodPositionUs < previousEnd) {
                        // This initial group start point results in an earlier end once adjusted for
                        // previous groups. Thus we adjust the position to the previous end.
                        long difference = previousEnd - periodPositionUs;
                        // An unset duration is not trimmed, while a trimmed duration below zero
                        // drops the region.
                        if (durationUs != TIME_UNSET) {
                            durationUs -= difference;
                            if (durationUs < 0) {
                                continue;
                            }
                        }
                        // The absolute start moves by the same amount as the relative one, so both
                        // arrays describe the same shifted region.
                        startMs += difference;
                    } else {
                        previousEnd = periodPositionUs;
                    }
                    newPeriods.add(new Player.Range(previousEnd, durationUs));
                    newPeriodsWithPositions.add(new Player.Range(startMs, durationUs));
                    previousStart = previousEnd;
                    // Unset durations count as zero length when computing the bound for the next
                    // region.
                    previousEnd = previousStart + (durationUs == TIME_UNSET ? 0 : durationUs);
                }
            }
            periods = newPeriods.toArray(new Player.Range[0]);
            periodsWithPositions = newPeriodsWithPositions.toArray(new Player.Range[0]);
        }
        // Arrays are compared element by element with equals; only a difference notifies both
        // kinds of listener.
        if (!Arrays.equals(oldPeriods, periodsWithPositions)) {
            long positionMs = getReportedPosition();
            PlaybackEventListener.EventTime eventTime = new PlaybackEventListener.EventTime(SystemClock.elapsedRealtime(),
                    positionMs,
                    positionMs,
                    adjustPosition(positionMs),
                    exoPlayer != null ? exoPlayer.getTotalBufferedDuration() : 0);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPeriodsChanged(eventTime, periods, periodsWithPositions);
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onPeriodsChanged();
            }
        }
    }

    private void releasePlayer() {
        if (exoPlayer != null) {
            // DRM work stops being routed to the playback thread before the player is released.
            mediaSourceManager.setDrmExecutor(null);
            exoPlayer.release();
            exoPlayer.removeListener(internalListener);
            exoPlayer.removeAnalyticsListener(internalListener);
            exoPlayer = null;
        }
        // The builder and load control are released even when there is no player, and any pending
        // render poll is cancelled.
        mediaSourceManager.release();
        loadControl.release();
        handler.removeCallbacks(updatePositionRunnable);
    }

    private void resetMaskingPeriods() {
        periods = EMPTY_RANGES;
        periodsWithPositions = EMPTY_RANGES;
        // Replaces the tracker with the empty region set, so a later timeline update no longer
        // rebuilds regions until onContentTypeKnown installs a new tracker.
        adPlaybackState = q7.AdRegions.EMPTY;
        periodsLoadedRealtimeMs = TIME_UNSET;
    }


    private void startPlayback() {
        if (playStartArgs == null) {
            // Both prepareWith and this check require a request to be set first.
            throw new IllegalStateException("Play start args was not set");
        }

        // The generation is raised before any asynchronous work so that results of earlier
        // requests can be recognized as stale.
        playerGeneration = nextPlayerGeneration();
        // A known content type continues preparation synchronously on this call.
        if (playStartArgs.contentType != -1) {
            onContentTypeKnown(playStartArgs.contentType, playerGeneration);
        } else {
            String requestUserAgent = playStartArgs.userAgent;
            // An empty or null request user agent falls back to the default one built in the
            // constructor.
            if (TextUtils.isEmpty(requestUserAgent)) {
                requestUserAgent = userAgent;
            }
            boolean hasOfflineFormat = false;
            // Only requests with an offline id are checked for a download; without an offline
            // manager the flag stays false.
            if (!TextUtils.isEmpty(playStartArgs.offlineId)) {
                OfflineMediaManager offlineMediaManager = OfflineMediaManager.getInstance();
                hasOfflineFormat = offlineMediaManager != null && offlineMediaManager.isDownloaded(playStartArgs.offlineId);
            }
            // Detection reports back through onContentTypeKnown along with the generation it was
            // started with.
            PlayerUtil.detectContentType(
                    playStartArgs.mediaId,
                    playStartArgs.mimeType, requestUserAgent, playStartArgs.requestHeaders, playerGeneration, hasOfflineFormat, this::onContentTypeKnown);
        }
    }

    private long adjustPosition(long position) {
        // Without a player the position passes through unchanged; otherwise it is converted
        // against the current timeline.
        return exoPlayer != null ? positionCalculator.fromRelativePosition(exoPlayer.getCurrentTimeline(), position) : position;
    }

    /**
     * Release timeouts are dropped. The event-queue path skips the log so one
     * timeout is logged once.
     */
    private boolean isReleaseTimeout(PlaybackException error, boolean forEventQueue) {
        // Only a release-timeout cause is dropped; every other error reaches the listeners.
        if (error.getCause() instanceof ExoTimeoutException) {
            ExoTimeoutException timeoutException = (ExoTimeoutException) error.getCause();
            if (timeoutException.timeoutOperation == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) {
                if (!forEventQueue) {
                    Log.w(TAG, "ignore release timeout", timeoutException);
                }
                return true;
            }
        }
        return false;
    }

    private void notifyPositionUpdate() {
        // Removing any queued copy first keeps at most one poll pending.
        handler.removeCallbacks(updatePositionRunnable);
        // Fires once more than one output buffer has been rendered, and until then polls again
        // every 100 ms. Polling stops on release and whenever the analytics state leaves ready.
        if (videoDecoderCounters != null && videoDecoderCounters.renderedOutputBufferCount > 1) {
            if (!analyticsListeners.isEmpty()) {
                long position = getReportedPosition();
                PlaybackEventListener.EventTime eventTime = new PlaybackEventListener.EventTime(Clock.DEFAULT.elapsedRealtime(),
                        position,
                        position,
                        adjustPosition(position),
                        exoPlayer != null ? exoPlayer.getTotalBufferedDuration() : 0);

                for (PlaybackEventListener listener : analyticsListeners) {
                    listener.onVideoFramesRendered(eventTime);
                }
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onVideoFramesRendered();
            }
        } else {
            // Also reached when decoder counters are still null, so the poll keeps waiting until
            // video is enabled.
            handler.postDelayed(updatePositionRunnable, 100);
        }
    }


    private boolean isMaskingPosition() {
        // Callers must ensure a player exists. Masking covers both a not-yet-known timeline and
        // seeks or loads whose results are not yet visible.
        return exoPlayer.getCurrentTimeline().isEmpty() || pendingSeekCount > 0;
    }

    private long getMaskingAbsolutePosition() {
        long livePosition = getLivePosition();
        // With no explicit target (0) on a live stream, the live position now + offset is reported
        // instead.
        if (livePosition != TIME_UNSET && maskingAbsolutePositionMs == 0) {
            return livePosition;
        }
        return maskingAbsolutePositionMs;
    }

    private long getMaskingPosition() {
        long status = getLiveOffset();
        // Same rule as getMaskingAbsolutePosition but in relative terms: for example, with the
        // default offset a live stream masks at -30000.
        if (status != TIME_UNSET && maskingAbsolutePositionMs == 0) {
            return status;
        }
        Timeline timeline = exoPlayer.getCurrentTimeline();
        // Otherwise the stored absolute target is converted to a relative position against the
        // current timeline.
        return positionCalculator.fromAbsolutePosition(timeline, maskingAbsolutePositionMs);
    }

    private int nextPlayerGeneration() {
        // Wraps to 0 instead of overflowing into a negative value.
        if (playerGeneration == Integer.MAX_VALUE) {
            return 0;
        }
        return playerGeneration + 1;
    }

    private int[] getSelectedTracks() {
        // Covers type indices 0 to 3. Without a player every entry is -2.
        int rendererCount = 4;
        int[] result = new int[rendererCount];
        for (int index = 0; index < rendererCount; ++index) {
            result[index] = getSelectedTrack(index);
        }
        return result;
    }

    private int[] getRendererAdaptiveSupport(boolean allowExceedsCapabilities) {
        // Same type indices 0 to 3 as getSelectedTracks, each with the given capability flag.
        int rendererCount = 4;
        int[] result = new int[rendererCount];
        for (int index = 0; index < rendererCount; ++index) {
            result[index] = getTrackSupport(index, allowExceedsCapabilities);
        }

        return result;
    }

    private Player.TrackInfo[][] getTrackInfos() {
        int rendererCount = 4;
        Player.TrackInfo[][] trackInfos = new Player.TrackInfo[rendererCount][];
        for (int index = 0; index < rendererCount; ++index) {
            // Without a player the group count is 0, so each inner array is empty rather than
            // null.
            trackInfos[index] = new Player.TrackInfo[getTrackGroupCount(index)];
            for (int childIndex = 0; childIndex < trackInfos[index].length; ++childIndex) {
                trackInfos[index][childIndex] = getTrackInfo(index, childIndex);
            }
        }
        return trackInfos;
    }

    private void createPlayer() {
        // Callers must release any previous player first.
        Assertions.checkState(exoPlayer == null);

        // The track reporter is set up with the request's bandwidth fraction and size limit before
        // its selector is handed to the builder.
        trackReporter.initialize(context, playStartArgs.bandwidthFraction, playStartArgs.maxVideoSize);

        DefaultRenderersFactory renderersFactory = new TeletextRenderersFactory(context, playStartArgs.detectAudioCapabilities);
        renderersFactory.setExtensionRendererMode(playStartArgs.extensionRendererMode);

        if (debugLogging) {
            Log.i(TAG, "create exoplayer instance on thread: " + Thread.currentThread().getName());
        }
        // The shared load control and bandwidth meter are passed in, so they outlive individual
        // players.
        exoPlayer = new ExoPlayer.Builder(context, renderersFactory, new DefaultMediaSourceFactory(context, new DefaultExtractorsFactory()), trackReporter.getSelector(), loadControl, bitrateEstimator, new DefaultAnalyticsCollector(Clock.DEFAULT)).build();
        exoPlayer.addListener(internalListener);
        exoPlayer.addAnalyticsListener(internalListener);
        // DRM work from the media source builder is routed through runOnPlaybackThread from now
        // on.
        mediaSourceManager.setDrmExecutor(this::runOnPlaybackThread);
        // Records the settings this player was built with, for shouldCreateNewPlayer to compare
        // against later requests.
        playerBandwidthFraction = playStartArgs.bandwidthFraction;
        playerDetectAudioCapabilities = playStartArgs.detectAudioCapabilities;
        playerExtensionRendererMode = playStartArgs.extensionRendererMode;
    }

    private static void runNow(Runnable runnable, int type, Object message) {
        // The message type and payload are ignored; only the runnable matters.
        runnable.run();
    }

    private void runOnPlaybackThread(final Runnable runnable) {
        // Without a player the runnable is dropped without a log.
        if (exoPlayer != null) {
            // Already on the playback looper, so it runs inline; waiting for a message there could
            // not complete.
            if (Looper.myLooper() == exoPlayer.getPlaybackLooper()) {
                runnable.run();
            } else {
                // Otherwise it is sent as a player message, which Media3 delivers on the playback
                // looper by default. The caller waits at most 100 ms, and a false result or an
                // exception while waiting only logs.
                PlayerMessage message = exoPlayer.createMessage(
                        (type, payload) -> runNow(runnable, type, payload));
                message.send();
                boolean success;
                try {
                    success = message.blockUntilDelivered(100);
                } catch (Exception ignored) {
                    success = false;
                }
                if (!success) {
                    Log.w(TAG, "playback context action ignored");
                }
            }
        }
    }

    private PlaybackException wrapBehindLiveWindowError(PlaybackException error) {
        // Causes the live-window controller classes as fatal are replaced by a behind-live-window
        // error carrying the matching Media3 error code; null and all other errors pass through.
        if (error != null && mediaSourceManager.getController().isFatalResponseError(error.getCause())) {
            // Report errors recognized by the live window tracker as behind-live-window errors.
            return ExoPlaybackException.createForSource(new BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW);
        }
        return error;
    }

    private void notifyStateChanged() {
        updateStateAndNotify(getPlayWhenReady(), getPlaybackStateValue(), true);
    }

    void prepareWith(Player.MediaRequest request) {
        // A request with enabledDefault set keeps the current player, which onContentTypeKnown may
        // still replace if its build settings differ.
        if (!request.enabledDefault) {
            releasePlayer();
            trackReporter.release();
        }
        resetMaskingPeriods();
        videoFormat = null;
        // Reports the current state with analytics events before switching requests.
        notifyStateChanged();
        // Volume and content type are reset for every request.
        volume = 1f;
        contentType = -1;

        playStartArgs = request;
        startPlayback();
    }

    void release() {
        releasePlayer();
        trackReporter.release();
        resetMaskingPeriods();
        // Outputs are forgotten, so a later prepare attaches no surface until one is set again.
        surface = null;
        surfaceHolderWrapper = null;
        textureView = null;
    }

    void seekWithinWindow(long positionMs) {
        if (exoPlayer == null) {
            return;
        }

        // On live streams the request is clamped to the live offset. Example: with offset -30000,
        // a request of -10000 becomes -30000, while -60000 stays.
        long offset = getLiveOffset();
        if (offset != TIME_UNSET) {
            if (positionMs > offset) {
                positionMs = offset;
            }
        }

        Timeline timeline = exoPlayer.getCurrentTimeline();
        // The relative position is resolved into a window index and a position within that window
        // of the current timeline.
        Pair<Integer, Long> seek = positionCalculator.resolveSeekPosition(timeline, positionMs);
        if (debugLogging) {
            Log.i(TAG, "Request position " + seek.second + " in window " + seek.first + ", rel=" + positionMs + ", abs=" + time.TimeFormat.format(positionMs + clock.currentTimeMs()));
        }
        // Adds two when nothing is pending, so masking lasts through both the seek discontinuity
        // and the first frame rendered after it, since each takes one off; overlapping seeks add
        // one more each.
        pendingSeekCount += pendingSeekCount == 0 ? 2 : 1;
        // The target is the resolved position converted back to absolute, so the getters report
        // where the seek will land rather than the raw request.
        maskingAbsolutePositionMs = positionCalculator.toAbsolutePosition(timeline, seek.first, seek.second);
        exoPlayer.seekTo(seek.first, seek.second);
    }

    void seekToAbsolutePosition(long positionMs) {
        if (exoPlayer == null) {
            return;
        }

        // On live streams the absolute request is clamped to the live position, which is now plus
        // the live offset.
        long livePosition = getLivePosition();
        if (livePosition != TIME_UNSET) {
            if (positionMs > livePosition) {
                positionMs = livePosition;
            }
        }

        Timeline timeline = exoPlayer.getCurrentTimeline();
        Pair<Integer, Long> seek = positionCalculator.resolveAbsoluteSeekPosition(timeline, positionMs);
        if (debugLogging) {
            Log.i(TAG, "Request absolute position " + seek.second + " in window " + seek.first + ", abs=" + time.TimeFormat.format(positionMs));
        }
        pendingSeekCount += pendingSeekCount == 0 ? 2 : 1;
        maskingAbsolutePositionMs = positionCalculator.toAbsolutePosition(timeline, seek.first, seek.second);
        exoPlayer.seekTo(seek.first, seek.second);
    }


    /**
     * @param debugLogging true - enables debug logging, false - disables
     */
    void setLogging(boolean debugLogging) {
        SmlExoPlayerImpl.debugLogging = debugLogging;
    }

    void setMuted(boolean muted) {
        this.muted = muted;
        if (exoPlayer != null) {
            // The stored volume is kept, so unmuting restores it.
            exoPlayer.setVolume(muted ? 0 : volume);
        }
    }

    void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReadyRequested = playWhenReady;
        if (exoPlayer != null) {
            // Only a real resume matters here: the player was ready before, play is requested and
            // the player is currently paused.
            if (hasReachedReady && playWhenReady && !exoPlayer.getPlayWhenReady()) {
                Timeline timeline = exoPlayer.getCurrentTimeline();
                // Requires a known timeline and no pending position change, since otherwise the
                // reported position is itself a masked target.
                if (!timeline.isEmpty() && !isMaskingPosition()) {
                    Pair<Integer, Long> seek = positionCalculator.resolveSeekPosition(timeline, getReportedPosition());
                    // Repositions when the reported position now resolves to a different window or
                    // to an unset position, for example after the live window has moved on during
                    // the pause.
                    if (seek.first != exoPlayer.getCurrentMediaItemIndex() || seek.second == TIME_UNSET) {
                        pendingSeekCount++;
                        maskingAbsolutePositionMs = positionCalculator.toAbsolutePosition(timeline, seek.first, seek.second);
                        Log.i(TAG, "We're behind our timeline's window on resuming. Need to reposition to window " + seek.first + " and position " + seek.second + " ms. Set masking absolute position to " +
                                time.TimeFormat.format(maskingAbsolutePositionMs));
                        exoPlayer.seekTo(seek.first, seek.second);
                    }
                }
            }

            // The flag is forwarded even when no repositioning was needed.
            exoPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    void addAnalyticsListener(PlaybackEventListener playbackEventListener) {
        analyticsListeners.add(playbackEventListener);
    }

    void setRepeatMode(boolean repeatMode) {
        this.repeatMode = repeatMode;
        if (exoPlayer != null) {
            exoPlayer.setRepeatMode(
                    repeatMode
                            ? androidx.media3.common.Player.REPEAT_MODE_ALL
                            : androidx.media3.common.Player.REPEAT_MODE_OFF);
        }
    }

    void addListener(Player.PlayerListener listener) {
        listeners.add(listener);
    }

    void selectTrack(int type, int trackIndex) {
        trackReporter.selectTrack(type, trackIndex,
                debugLogging);
    }


    /**
     * @param listener the cues listener
     */
    void addCuesListener(Player.CuesListener listener) {
        if (exoPlayer != null) {
            // A listener added while a player exists receives the current cues immediately, then
            // later updates.
            listener.onCues(exoPlayer.getCurrentCues().cues);
        }
        cuesListeners.add(listener);
    }

    void setTargetBufferBytes(int targetBufferBytes) {
        loadControl.setTargetBufferBytes(targetBufferBytes
        );
    }

    void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        // Only one output is kept. The holder is wrapped with a handler for the current or main
        // looper, and a null holder detaches the output.
        this.surface = null;
        this.surfaceHolderWrapper =
                surfaceHolder == null ? null : new DelegatingSurfaceHolder(surfaceHolder, Util.createHandlerForCurrentOrMainLooper());
        this.textureView = null;
        if (exoPlayer != null) {
            exoPlayer.setVideoSurfaceHolder(surfaceHolderWrapper);
        }
    }

    long getBufferedPlaybackPosition() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }
        Timeline timeline = exoPlayer.getCurrentTimeline();
        // While masking, the buffered position equals the masked position, so buffer duration in
        // statistics reads as zero.
        if (isMaskingPosition()) {
            return getMaskingPosition();
        } else {
            return positionCalculator.toRelativePosition(timeline, exoPlayer.getCurrentMediaItemIndex(),
                    exoPlayer.getBufferedPosition());
        }
    }

    void stop() {
        stopInternal(false);
    }

    int getContentType() {
        return contentType;
    }


    /**
     * Clears pending seeks and the ready flag, so later positions come from the player. With
     * reset, the first media item is also removed.
     */
    void stopInternal(boolean reset) {
        if (exoPlayer == null) {
            return;
        }

        exoPlayer.stop();
        // Clears the masking state so that later positions come straight from the player.
        pendingSeekCount = 0;
        hasReachedReady = false;
        if (reset) {
            // Removes the first media item, the only one setMediaSource adds here.
            exoPlayer.removeMediaItem(0);
        }
    }

    /**
     * @return the position in the media period being played, in milliseconds, or
     * {@link #TIME_UNSET} when there is no player
     */
    long getReportedPosition() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }
        Timeline timeline = exoPlayer.getCurrentTimeline();
        // While masking, the stored target is returned and the player's own position is only
        // logged.
        if (isMaskingPosition()) {
            long result = getMaskingPosition();
            if (debugLogging) {
                Log.i(TAG, "Report masking position " + result + " (absolute " + time.TimeFormat.format(maskingAbsolutePositionMs) +
                        ") despite real " + exoPlayer.getCurrentPosition() + " in window " + exoPlayer.getCurrentMediaItemIndex());
            }
            return result;
        } else {
            int windowIndex = exoPlayer.getCurrentMediaItemIndex();
            long positionMs = exoPlayer.getCurrentPosition();
            // Converts the position within the current window into the relative scale the seeks
            // also use.
            long result = positionCalculator.toRelativePosition(timeline, windowIndex, positionMs);
            if (debugLogging) {
                long absoluteMs = positionCalculator.toAbsolutePosition(timeline, windowIndex, positionMs);
                long startMs = timeline.isEmpty() ? 0 : timeline.getWindow(windowIndex, window).windowStartTimeMs;
                long offset = getLiveOffset();
                Log.i(TAG, "Report " + result + " (absolute " +
                        time.TimeFormat.format(absoluteMs) +
                        ") for position " + positionMs + " in window " + windowIndex + " starting on " +
                        (startMs == TIME_UNSET ? "(unset)" :
                                time.TimeFormat.format(startMs)) + " buffered " +
                        exoPlayer.getTotalBufferedDuration() + " livelag " + (offset == TIME_UNSET ? "(unset)" :
                        offset));
            }
            return result;
        }
    }

    /**
     * @return the absolute position in the media period being played,
     * in milliseconds since the Epoch, or {@link #TIME_UNSET} when there is no player
     */
    long getAbsolutePosition() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }

        Timeline timeline = exoPlayer.getCurrentTimeline();
        // Masked answers come from the stored absolute target, or from the live position when that
        // target is 0.
        if (isMaskingPosition()) {
            long maskingAbsolutePosition = getMaskingAbsolutePosition();
            if (debugLogging) {
                Log.i(TAG, "Report masking absolute position " +
                        time.TimeFormat.format(maskingAbsolutePosition));
            }

            return maskingAbsolutePosition;
        } else {
            int windowIndex = exoPlayer.getCurrentMediaItemIndex();
            long positionMs = exoPlayer.getCurrentPosition();
            // Unmasked answers convert the position within the current window into an absolute
            // time.
            long result = positionCalculator.toAbsolutePosition(timeline, windowIndex, positionMs);
            if (debugLogging) {
                long startMs = timeline.isEmpty() ? 0 : timeline.getWindow(windowIndex, window).windowStartTimeMs;
                long livePosition = getLivePosition();
                Log.i(TAG, "Report absolute " + time.TimeFormat.format(result) + " for position " +
                        positionMs + " in window " + windowIndex + " starting on " +
                        (startMs == TIME_UNSET ? "(unset)" :
                                time.TimeFormat.format(startMs)) + " buffered " + exoPlayer.getTotalBufferedDuration() +
                        " liveposition " + (livePosition == TIME_UNSET ? "(unset)" :
                        livePosition));
            }
            return result;
        }
    }

    long getContentDuration() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }
        return positionCalculator.getTotalDuration(exoPlayer.getCurrentTimeline());
    }

    long getLiveOffset() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }

        // Non-live content has no live offset.
        if (!v7.TimelineUtil.isLastWindowLive(exoPlayer.getCurrentTimeline(), window)) {
            return TIME_UNSET;
        }

        // Falls back to 30 seconds behind now until updateMaskingOffset has fixed a value.
        return maskingOffsetMs != TIME_UNSET ? maskingOffsetMs : -30000L;
    }


    long getLivePosition() {
        long offset = getLiveOffset();
        // Example: an offset of -30000 at a clock time of 1,000,000 gives a live position of
        // 970,000.
        return offset != TIME_UNSET ? offset + clock.currentTimeMs() : TIME_UNSET;
    }

    long getStartPosition() {
        return exoPlayer == null ? TIME_UNSET : positionCalculator.getStartPosition(exoPlayer.getCurrentTimeline());
    }


    long getAbsoluteStartPosition() {
        return exoPlayer == null ? TIME_UNSET : positionCalculator.getAbsoluteStartPosition(exoPlayer.getCurrentTimeline());
    }

    boolean isMuted() {
        return muted;
    }

    boolean getPlayWhenReady() {
        // Without a player the requested flag is reported, so callers see their own wish.
        return exoPlayer == null ? playWhenReadyRequested : exoPlayer.getPlayWhenReady();
    }

    int getPlaybackStateValue() {
        // Without a player the idle state, 1, is reported.
        return exoPlayer != null ? exoPlayer.getPlaybackState() : 1;
    }

    int getSelectedTrack(int type) {
        return exoPlayer == null ? -2 : trackReporter.getFallbackIndex(type
        );
    }

    boolean getRepeatMode() {
        return repeatMode;
    }


    int getTrackSupport(int type, boolean allowExceedsCapabilities) {
        return exoPlayer == null ? -2 : trackReporter.getSelectedIndex(
                type, allowExceedsCapabilities);

    }

    StreamStatistics getStreamStatistics() {
        // isLive also requires the request not to force VOD and a start time that is unset or
        // non-negative, so requests starting relative to now never count as live here.
        boolean isLive = false;

        if (playStartArgs != null) {
            if (timeline != null && v7.TimelineUtil.isLastWindowLive(timeline, window)) {
                if (!playStartArgs.forceVod) {
                    if (playStartArgs.startTimeMs == TIME_UNSET || playStartArgs.startTimeMs >= 0) {
                        isLive = true;
                    }
                }
            }
            // Map the content type and liveness to the reported source type.
            switch (contentType) {
                // Other content types leave sourceType unchanged from the previous call, since the
                // same statistics object is reused and returned every time.
                case 0:
                    streamStatistics.sourceType = isLive ? 6 : 5;
                    break;
                case 2:
                    streamStatistics.sourceType = isLive ? 3 : 2;
                    break;
                case 4:
                    // Local file URIs get their own source type.
                    streamStatistics.sourceType = playStartArgs.mediaId != null && playStartArgs.mediaId.startsWith("file://") ? 4 : 1;
                    break;
            }
        } else {
            // Without a request only the source type is reset; the remaining fields are still
            // filled in below.
            streamStatistics.sourceType = 0;
        }
        if (videoFormat != null) {
            streamStatistics.videoBitrate = videoFormat.bitrate;
            streamStatistics.playingBitrate = videoFormat.bitrate;
            // The frame rate is reported in thousandths: 25 fps becomes 25000, and an unset rate
            // (-1) becomes 0.
            streamStatistics.videoStreamFrameRate = videoFormat.frameRate != -1f ? (int) (videoFormat.frameRate * 1000f) : 0;
            streamStatistics.videoWidth = videoFormat.width;
            streamStatistics.videoHeight = videoFormat.height;
        } else {
            // Without a video format the playing bitrate is -1 while the other video fields are 0.
            streamStatistics.playingBitrate = -1;
            streamStatistics.videoBitrate = 0;
            streamStatistics.videoStreamFrameRate = 0;
            streamStatistics.videoWidth = 0;
            streamStatistics.videoHeight = 0;
        }
        if (audioFormat != null) {
            streamStatistics.audioBitrate = audioFormat.bitrate;
        } else {
            streamStatistics.audioBitrate = 0;
        }
        // The downloading bitrate prefers the latest downstream format, then the playing video
        // format, and otherwise -1.
        if (downloadFormat != null) {
            streamStatistics.downloadingBitrate = downloadFormat.bitrate;
        } else {
            if (videoFormat != null) {
                streamStatistics.downloadingBitrate = videoFormat.bitrate;
            } else {
                streamStatistics.downloadingBitrate = -1;
            }
        }

        // Type index 1 is the one onVideoInputFormatChanged passes to the track reporter with the
        // video format.
        int count = getTrackGroupCount(1);

        // With several groups, the first group whose adaptive indices contain the selected track
        // supplies the bitrates; each listed index is looked up through getTrackInfo for type 1.
        // Entries whose format is null stay 0, and the array is sorted ascending.
        if (count > 1) {
            int selectedTrack = getSelectedTrack(1);

            videoFormatLoop:
            for (int i = 0; i < count; i++) {
                Player.TrackInfo trackInfoRenditionsTrackInfo =
                        getTrackInfo(1, i);
                if (trackInfoRenditionsTrackInfo.adaptiveTrackIndices != null) {
                    boolean adaptive = false;
                    for (int j = 0; j < trackInfoRenditionsTrackInfo.adaptiveTrackIndices.length;
                         j++) {
                        if (trackInfoRenditionsTrackInfo.adaptiveTrackIndices[j] ==
                                selectedTrack) {
                            adaptive = true;
                            break;
                        }
                    }
                    if (adaptive) {
                        streamStatistics.availableBitrates =
                                new int[trackInfoRenditionsTrackInfo.adaptiveTrackIndices.length];
                        for (int j = 0; j < streamStatistics.availableBitrates.length; j++) {
                            Format videoFormatFromTrack = getTrackInfo(1,
                                    trackInfoRenditionsTrackInfo.adaptiveTrackIndices[j]).format;
                            if (videoFormatFromTrack != null) {
                                streamStatistics.availableBitrates[j] =
                                        videoFormatFromTrack.bitrate;
                            }
                        }
                        Arrays.sort(streamStatistics.availableBitrates);
                        // Stops at the first matching group; if none matches, availableBitrates
                        // keeps its previous value.
                        break videoFormatLoop;
                    }
                }
            }
        } else if (count == 1) {
            // A single group reports just its own format's bitrate.
            streamStatistics.availableBitrates = new int[1];
            streamStatistics.availableBitrates[0] =
                    getTrackInfo(1, 0).format.bitrate;
        } else {
            streamStatistics.availableBitrates = null;
        }

        // Buffer duration in seconds: buffered 12,000 minus reported 4,000 gives 8.0. Without a
        // player both are TIME_UNSET, so the difference is 0.
        streamStatistics.bufferDuration = (getBufferedPlaybackPosition() -
                getReportedPosition()) / 1000d;

        // The estimate is truncated to an int.
        streamStatistics.inputBitrate = bitrateEstimator != null ? (int) bitrateEstimator.getBitrateEstimate() : 0;
        if (videoDecoderCounters != null) {
            streamStatistics.videoPicturesDisplayedCount =
                    videoDecoderCounters.renderedOutputBufferCount;
            streamStatistics.videoPicturesDroppedCount =
                    videoDecoderCounters.droppedBufferCount;
        } else {
            streamStatistics.videoPicturesDisplayedCount = 0;
            streamStatistics.videoPicturesDroppedCount = 0;
        }

        // Continuity and overrun counters are zeroed first, then only filled in when the last
        // media source is a UDP TS source that has data.
        streamStatistics.sourceVideoContinuityCounterCount =
                0;
        streamStatistics.sourceAudioContinuityCounterCount =
                0;
        streamStatistics.sourceOverrunCount = 0;

        MediaSource mediaSource = mediaSourceManager.getLastMediaSource();
        if (mediaSource instanceof s7.UdpTsMediaSource) {
            s7.UdpTsMediaSource udpMediaSource = (s7.UdpTsMediaSource) mediaSource;
            if (udpMediaSource.getContinuityErrors() != null) {
                streamStatistics.sourceVideoContinuityCounterCount =
                        udpMediaSource.getContinuityErrors().first;
                streamStatistics.sourceAudioContinuityCounterCount =
                        udpMediaSource.getContinuityErrors().second;
            }
            if (udpMediaSource.getOverruns() != null) {
                streamStatistics.sourceOverrunCount =
                        udpMediaSource.getOverruns().first;
            }
        }

        return streamStatistics;
    }


    int getTrackGroupCount(int type) {
        return exoPlayer == null ? 0 : trackReporter.getTrackCount(type
        );
    }

    Player.TrackInfo getTrackInfo(int type, int groupIndex) {
        return exoPlayer == null ? null : trackReporter.getTrackInfo(type, groupIndex
        );
    }

    DecoderCounters getVideoDecoderCounters() {
        return videoDecoderCounters;
    }

    Format getVideoFormat() {
        return videoFormat;
    }

    /**
     * Receives every callback from the ExoPlayer, its analytics collector and the bandwidth meter.
     * Player.Listener callbacks update the outer state (pending seeks, ready flag, timeline) and
     * notify PlayerListeners. Analytics callbacks record formats and decoder counters, convert the
     * event time and forward to PlaybackEventListeners, returning early when there are none so the
     * conversion is skipped.
     */
    private final class PlayerEventListener implements androidx.media3.common.Player.Listener, AnalyticsListener, BandwidthMeter.EventListener {

        /**
         * Scratch window of its own, so timeline queries here do not overwrite the outer window.
         */
        private final Timeline.Window timelineWindow = new Timeline.Window();

        /**
         * Uses the player's current index when it fits the event's timeline and the event's index
         * otherwise; both positions are converted to relative values, and the adjusted value is
         * derived from the current one.
         */
        private PlaybackEventListener.EventTime toEventTime(AnalyticsListener.EventTime eventTime) {
            int windowIndex = exoPlayer != null && exoPlayer.getCurrentMediaItemIndex() < eventTime.timeline.getWindowCount() ? exoPlayer.getCurrentMediaItemIndex() : eventTime.windowIndex;
            long position = positionCalculator.toRelativePosition(eventTime.timeline, eventTime.windowIndex, eventTime.eventPlaybackPositionMs);
            long currentPosition = positionCalculator.toRelativePosition(eventTime.timeline, windowIndex, eventTime.currentPlaybackPositionMs);
            return new PlaybackEventListener.EventTime(eventTime.realtimeMs, position, currentPosition, adjustPosition(currentPosition), eventTime.totalBufferedDurationMs);
        }

        /**
         * Like most analytics forwarders below, it returns early when there are no
         * PlaybackEventListeners, which skips the event-time conversion.
         */
        @Override
        public void onUpstreamDiscarded(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onUpstreamDiscarded(time, mediaLoadData);
            }
        }

        @Override
        public void onLoadStarted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onLoadStarted(time, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void onAudioCodecError(AnalyticsListener.EventTime eventTime, Exception error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioCodecError(time, error);
            }
        }

        @Override
        public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
            // Recorded before the early return so that the render poll still starts even without
            // analytics listeners.
            renderedFirstFrame = true;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onRenderedFirstFrame(time, output, renderTimeMs);
            }
        }

        @Override
        public void onDrmKeysLoaded(AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmKeysLoaded(time);
            }
        }

        @Override
        public void onAvailableCommandsChanged(AnalyticsListener.EventTime eventTime, androidx.media3.common.Player.Commands commands) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAvailableCommandsChanged(time);
            }
        }

        @Override
        public void onIsPlayingChanged(AnalyticsListener.EventTime eventTime, boolean isPlaying) {
            // The first switch to playing after a rendered first frame starts the render poll once
            // and consumes the flag.
            if (renderedFirstFrame && isPlaying) {
                handler.post(updatePositionRunnable);
                renderedFirstFrame = false;
            }
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onIsPlayingChanged(time, isPlaying);
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Ready (3) ends masking right away when there is no video format or no output to
            // render to, because no first frame would take the last pending change off; idle (1)
            // always ends it.
            if (state != 1) {
                if (state == 3) {
                    hasReachedReady = true;
                    if (videoFormat == null || surface == null && surfaceHolderWrapper == null && textureView == null) {
                        pendingSeekCount = 0;
                    }
                }
            } else {
                pendingSeekCount = 0;
            }
            // The requested flag is reported with the new state, not the player's own flag.
            updateState(playWhenReadyRequested, state);
        }

        @Override
        public void onVolumeChanged(AnalyticsListener.EventTime eventTime, float volume) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVolumeChanged(time, volume);
            }
        }

        @Override
        public void onIsLoadingChanged(AnalyticsListener.EventTime eventTime, boolean isLoading) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onIsLoadingChanged(time, isLoading);
            }
        }

        @Override
        public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            // Release timeouts are dropped here without logging; the Player.Listener path logs
            // them.
            if (isReleaseTimeout(error, true)) {
                return;
            }
            PlaybackException wrappedError = wrapBehindLiveWindowError(error);
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPlayerError(time, wrappedError);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Mirrors the player's flag with the current state; listeners only hear of it when
            // either value differs from what was last reported.
            updateState(playWhenReady, getPlaybackStateValue());
        }

        @Override
        public void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onLoadError(time, loadEventInfo, mediaLoadData, error, wasCanceled);
            }
        }

        @Override
        public void onMetadata(AnalyticsListener.EventTime eventTime, Metadata metadata) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onMetadata(time, metadata);
            }
        }

        @Override
        public void onAudioUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioUnderrun(time, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
            }
        }

        /**
         * Bandwidth samples from the meter are ignored; analytics listeners get bandwidth
         * estimates through onBandwidthEstimate.
         */
        @Override
        public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {}

        @Override
        public void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioSinkError(time, error);
            }
        }

        @Override
        public void onAudioEnabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
            // Counters are stored before the early return so statistics work without analytics
            // listeners.
            audioDecoderCounters = decoderCounters;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioEnabled(time, decoderCounters);
            }
        }

        @Override
        public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
            if (debugLogging) {
                Log.i(TAG, "onTracksChanged (analytics)");
            }
            // Track data is handed to the reporter before the early return, so track queries
            // reflect it even without analytics listeners.
            trackReporter.setTracks(tracks);
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            Player.TrackInfo[][] infos = getTrackInfos();
            // Support is computed twice, once within device capabilities and once allowing them to
            // be exceeded.
            int[] support = getRendererAdaptiveSupport(false);
            int[] exceedingSupport = getRendererAdaptiveSupport(true);
            int[] selectedTracks = getSelectedTracks();
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onTracksChanged(time, infos, support, exceedingSupport, selectedTracks);
            }
        }

        @Override
        public void onVideoFrameProcessingOffset(AnalyticsListener.EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoFrameProcessingOffset(time, totalProcessingOffsetUs, frameCount);
            }
        }

        @Override
        public void onDrmKeysRestored(AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmKeysRestored(time);
            }
        }

        @Override
        public void onLoadCompleted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onLoadCompleted(time, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void onDeviceVolumeChanged(AnalyticsListener.EventTime eventTime, int volume, boolean muted) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDeviceVolumeChanged(time, volume, muted);
            }
        }

        @Override
        public void onTimelineChanged(Timeline newTimeline, int reason) {
            // The timeline is stored first because updateMaskingOffset and any region rebuild read
            // it.
            timeline = newTimeline;
            updateMaskingOffset();
            // Tells the live-window controller whether the new timeline ends in a live window.
            mediaSourceManager.getController().setLiveStream(v7.TimelineUtil.isLastWindowLive(newTimeline, timelineWindow));
            for (Player.PlayerListener listener : listeners) {
                listener.onTimelineChanged(reason);
            }
            Object manifest = exoPlayer != null ? exoPlayer.getCurrentManifest() : null;
            // The tracker receives the manifest as well; tracker changes call
            // updateMaskingPeriods.
            adPlaybackState.update(newTimeline, manifest);
            if (debugLogging) {
                Timeline.Period period = new Timeline.Period();
                Log.v(TAG, "timeline { periods {");
                int windowIndex = 0;
                for (int periodIndex = 0; periodIndex < newTimeline.getPeriodCount(); periodIndex++) {
                    newTimeline.getPeriod(periodIndex, period, true);
                    Log.v(TAG, "\t[" + period.uid + "] id: " + period.id + ", pos: " + period.getPositionInWindowMs() + ", dur: " + period.getDurationMs());
                }
                Log.v(TAG, "}");
                Log.v(TAG, "windows {");
                for (; windowIndex < newTimeline.getWindowCount(); windowIndex++) {
                    newTimeline.getWindow(windowIndex, timelineWindow);
                    Log.v(TAG,
                            "\t[" + windowIndex + "] pos: " + time.TimeFormat.format(timelineWindow.windowStartTimeMs) + ", dur: " + timelineWindow.getDurationMs() + ", def: " + timelineWindow.getDefaultPositionMs() + ", dyn: "
                            + timelineWindow.isDynamic + ", live: " + timelineWindow.isLive());
                }
                Log.v(TAG, "} }");
            }
        }

        @Override
        public void onVideoDisabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
            // Video teardown clears the first-frame flag, the counters and the format, so
            // statistics and the render poll start fresh when video is enabled again.
            renderedFirstFrame = false;
            videoDecoderCounters = null;
            videoFormat = null;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoDisabled(time, decoderCounters);
            }
        }

        @Override
        public void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioDecoderInitialized(time, decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        public void onVideoCodecError(AnalyticsListener.EventTime eventTime, Exception error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoCodecError(time, error);
            }
        }

        @Override
        public void onAudioPositionAdvancing(AnalyticsListener.EventTime eventTime, long playoutStartSystemTimeMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioPositionAdvancing(time, playoutStartSystemTimeMs);
            }
        }

        @Override
        public void onMediaItemTransition(AnalyticsListener.EventTime eventTime, MediaItem mediaItem, int reason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onMediaItemTransition(time, reason);
            }
        }

        @Override
        public void onAudioDisabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
            // Clears audio counters and format so statistics report an audio bitrate of 0.
            audioDecoderCounters = null;
            audioFormat = null;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioDisabled(time, decoderCounters);
            }
        }

        @Override
        public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, androidx.media3.common.Player.PositionInfo oldPosition, androidx.media3.common.Player.PositionInfo newPosition, int reason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            // Indices outside the event's timeline report TIME_UNSET instead of a converted
            // position.
            long oldPositionMs = oldPosition.mediaItemIndex < eventTime.timeline.getWindowCount() ? positionCalculator.toRelativePosition(eventTime.timeline, oldPosition.mediaItemIndex, oldPosition.positionMs) : TIME_UNSET;
            long newPositionMs = newPosition.mediaItemIndex < eventTime.timeline.getWindowCount() ? positionCalculator.toRelativePosition(eventTime.timeline, newPosition.mediaItemIndex, newPosition.positionMs) : TIME_UNSET;
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPositionDiscontinuity(time, oldPositionMs, newPositionMs, reason);
            }
        }

        @Override
        public void onDrmSessionManagerError(AnalyticsListener.EventTime eventTime, Exception error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmSessionManagerError(time, error);
            }
        }

        @Override
        public void onDrmKeysRemoved(AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmKeysRemoved(time);
            }
        }

        @Override
        public void onMetadata(Metadata metadata) {
            for (Player.MetadataListener listener : metadataListeners) {
                listener.onMetadata(metadata);
            }
        }

        @Override
        public void onRepeatModeChanged(AnalyticsListener.EventTime eventTime, int value) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onRepeatModeChanged(time, value);
            }
        }

        @Override
        public void onVideoEnabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
            // Stored before the early return; notifyPositionUpdate reads these counters.
            videoDecoderCounters = decoderCounters;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoEnabled(time, decoderCounters);
            }
        }

        @Override
        public void onDrmSessionReleased(AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmSessionReleased(time);
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(AnalyticsListener.EventTime eventTime, int value) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPlaybackSuppressionReasonChanged(time, value);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Without a video format, listeners get the empty size from VideoSize.UNKNOWN instead of a
            // leftover size.
            if (videoFormat == null) {
                videoSize = VideoSize.UNKNOWN;
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean value) {
            for (Player.PlayerListener listener : listeners) {
                listener.onIsPlayingChanged(value);
            }
        }

        @Override
        public void onPositionDiscontinuity(androidx.media3.common.Player.PositionInfo oldPosition, androidx.media3.common.Player.PositionInfo newPosition, int reason) {
            // Reasons 1 and 2 are Media3's seek and seek-adjustment discontinuities; each takes
            // one pending change off, never going below zero.
            if ((reason == 1 || reason == 2) && pendingSeekCount > 0) {
                pendingSeekCount--;
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onPositionDiscontinuity(reason);
            }
        }

        @Override
        public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            audioFormat = format;
            // The format is also passed to the track reporter as the preferred audio format, using
            // type index 0.
            trackReporter.setPreferredFormat(0, format);
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioInputFormatChanged(time, format, decoderReuseEvaluation);
            }
        }

        @Override
        public void onAudioDecoderReleased(AnalyticsListener.EventTime eventTime, String decoderName) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioDecoderReleased(time, decoderName);
            }
        }

        @Override
        public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
            // Any state other than ready stops the render poll.
            if (state != 3) {
                handler.removeCallbacks(updatePositionRunnable);
            }
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPlaybackStateChanged(time, state);
            }
        }

        @Override
        public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onBandwidthEstimate(time, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            }
        }

        @Override
        public void onSurfaceSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onSurfaceSizeChanged(time, width, height);
            }
        }

        @Override
        public void onMediaMetadataChanged(AnalyticsListener.EventTime eventTime, MediaMetadata mediaMetadata) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onMediaMetadataChanged(time, mediaMetadata);
            }
        }

        @Override
        public void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoDecoderInitialized(time, decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            if (debugLogging) {
                Log.i(TAG, "onTracksChanged (player)");
            }
            Player.TrackInfo[][] infos = getTrackInfos();
            int[] support = getRendererAdaptiveSupport(false);
            for (Player.PlayerListener listener : listeners) {
                listener.onTracksChanged(infos, support);
            }
            // Pending track selections are applied after listeners saw the new track list.
            trackReporter.applyPendingSelections(debugLogging);
        }

        @Override
        public void onSeekStarted(AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onSeekStarted(time);
            }
        }

        @Override
        public void onDeviceInfoChanged(AnalyticsListener.EventTime eventTime, DeviceInfo deviceInfo) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDeviceInfoChanged(time, deviceInfo);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int reason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPlayWhenReadyChanged(time, playWhenReady, reason);
            }
        }

        @Override
        public void onVideoDecoderReleased(AnalyticsListener.EventTime eventTime, String decoderName) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoDecoderReleased(time, decoderName);
            }
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            for (Player.CuesListener listener : cuesListeners) {
                listener.onCues(cueGroup.cues);
            }
        }

        @Override
        public void onCues(AnalyticsListener.EventTime eventTime, CueGroup cueGroup) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onCues(time, cueGroup);
            }
        }

        @Override
        public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, VideoSize videoSize) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoSizeChanged(time, videoFormat == null ? VideoSize.UNKNOWN : videoSize);
            }
        }

        @Override
        public void onDrmSessionAcquired(AnalyticsListener.EventTime eventTime, int state) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmSessionAcquired(time, state);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            // A rendered frame ends one pending change, but only when a video format is known.
            if (videoFormat != null && pendingSeekCount > 0) {
                pendingSeekCount--;
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onRenderedFirstFrame();
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            // Reason 3 is Media3's playlist-changed transition; it caps pending changes at one, so
            // the next first frame or seek discontinuity ends masking.
            if (reason == 3 && pendingSeekCount > 1) {
                pendingSeekCount = 1;
            }
        }

        @Override
        public void onPlaybackParametersChanged(AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPlaybackParametersChanged(time);
            }
        }

        @Override
        public void onLoadCanceled(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onLoadCanceled(time, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            // The format drives statistics and the video-size check, and it is passed to the track
            // reporter as the preferred video format.
            videoFormat = format;
            trackReporter.setPreferredFormat(1, format);
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoInputFormatChanged(time, format, decoderReuseEvaluation);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Release timeouts are logged once here and never reach PlayerListeners.
            if (isReleaseTimeout(error, false)) {
                return;
            }
            PlaybackException wrappedError = wrapBehindLiveWindowError(error);
            for (Player.PlayerListener listener : listeners) {
                listener.onPlayerError(wrappedError);
            }
        }

        @Override
        public void onDownstreamFormatChanged(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
            int trackType = mediaLoadData.trackType;
            // Default-type loads count as well as video ones, since they may carry video in muxed
            // streams.
            if (trackType == C.TRACK_TYPE_DEFAULT || trackType == C.TRACK_TYPE_VIDEO) {
                downloadFormat = mediaLoadData.trackFormat;
            }
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDownstreamFormatChanged(time, mediaLoadData);
            }
        }

        @Override
        public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                // Dropped-frame counts are forwarded as reported, without being stored here.
                listener.onDroppedVideoFrames(time, droppedFrames, elapsedMs);
            }
        }

    }
}
