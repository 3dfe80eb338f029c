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

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.b0_2;
import androidx.media3.common.c0_2;
import androidx.media3.common.d0_2;
import androidx.media3.common.i0_2;
import androidx.media3.common.p0_2;
import androidx.media3.common.v_2;
import androidx.media3.common.x_2;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoTimeoutException;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.l1_2;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.i_2;
import androidx.media3.exoplayer.source.r_2;

import e1.h_2;

import f0.d_2;
import f0.g0_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import m0.o1_2;

/**
 * Player implementation based on Exo
 */
class SmlExoPlayerImpl {

    static {
        // Loads the native library under this name once per class load, before any player instance
        // can build its renderers.
        FfmpegLibrary.e("ffmpeg_sml");
    }

    private static final String TAG = "SmlExoPlayerImpl";
    /**
     * Sentinel for "no time", equal to Long.MIN_VALUE + 1. Every position, offset and duration
     * field in this class is checked against it rather than against zero.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * Shared empty array so cleared period lists never need a fresh allocation and compare equal
     * in Arrays.equals.
     */
    private static final Player.Range[] EMPTY_RANGES = new Player.Range[]{};
    /**
     * Static, so switching logging on affects every instance at once.
     */
    static boolean debugLogging;

    private final Handler handler;
    private final Runnable updatePositionRunnable;
    private final CopyOnWriteArrayList<Player.PlayerListener> listeners;
    private final CopyOnWriteArrayList<PlaybackEventListener> analyticsListeners;
    private final PlayerEventListener internalListener;
    private final CopyOnWriteArrayList<Player.CuesListener> cuesListeners;
    private final CopyOnWriteArrayList<Player.MetadataListener> metadataListeners;
    private final Context context;
    private final String userAgent;
    private final i0_2.c_2 window;
    private final PositionAdapter positionCalculator;
    private final MediaSourceBuilder mediaSourceManager;
    private final TracksAdapter trackReporter;
    private final ExoBandwidthMeter bitrateEstimator;
    private final StreamStatistics streamStatistics;
    /**
     * Bumped on each startPlayback so callbacks from an earlier prepare can be told apart and
     * dropped in onContentTypeKnown.
     */
    private int playerGeneration;
    private boolean muted;
    private int playbackState;
    private float volume;
    private int contentType;
    // Request settings the current player instance was created with.
    private float playerBandwidthFraction;
    private boolean playerSoftwareDecoding;
    private int playerExtensionRendererMode;
    private v7.b_2 clock;
    /**
     * Number of position-changing events still expected after a seek or prepare. While above zero,
     * reported positions come from the masking fields instead of the player.
     */
    private int pendingSeekCount;
    private l0.b_2 audioDecoderCounters;
    private Format audioFormat;
    private Format videoFormat;
    private l0.b_2 videoDecoderCounters;
    private Player.Range[] periods;
    private Player.Range[] periodsWithPositions;
    private q7.b_2 adPlaybackState;
    private long periodsLoadedRealtimeMs;
    /**
     * Absolute time, in epoch milliseconds, to report while masking. Zero means no explicit start
     * was requested, and the getters then fall back to the live position.
     */
    private long maskingAbsolutePositionMs;
    private boolean hasReachedReady;
    /**
     * Offset from the request clock to the live playback point. It stays TIME_UNSET until
     * updateMaskingOffset finds a value, and getLiveOffset then falls back to a fixed default.
     */
    private long maskingOffsetMs;
    private boolean playWhenReady;
    /**
     * What the caller asked for. It is kept apart from playWhenReady, which tracks the last state
     * sent to listeners.
     */
    private boolean playWhenReadyRequested;
    private i0_2 timeline;
    private Player.MediaRequest playStartArgs;
    private androidx.media3.exoplayer.g_2 exoPlayer;
    private DelegatingSurfaceHolder surfaceHolderWrapper;
    private Surface surface;
    private boolean videoScalingEnabled;
    private TextureView textureView;
    /**
     * Set on the first rendered frame and cleared once playback starts or video is disabled. Its
     * only job is to arm a single frame-count poll.
     */
    private boolean renderedFirstFrame;
    /**
     * Latest downstream format of track type 0 or 2, reported as the downloading bitrate in the
     * statistics.
     */
    private Format downloadFormat;
    private final BufferingLoadControl loadControl;

    SmlExoPlayerImpl(Context context) {
        Log.i(TAG, "Init SmlExoPlayer 3.3.7.0");
        this.context = context;
        handler = new Handler();
        playerGeneration = 0;
        internalListener = new PlayerEventListener();
        listeners = new CopyOnWriteArrayList<>();
        this.analyticsListeners = new CopyOnWriteArrayList<>();
        cuesListeners = new CopyOnWriteArrayList<>();
        metadataListeners = new CopyOnWriteArrayList<>();
        // Starts in state 1, the same value getPlaybackStateValue returns while no player exists.
        playbackState = 1;
        window = new i0_2.c_2();
        positionCalculator = new PositionAdapter();
        trackReporter = new TracksAdapter();
        muted = false;
        volume = 1f;
        // -1 means the content type is still unknown. startPlayback then detects it
        // asynchronously.
        contentType = -1;
        playWhenReadyRequested = false;
        // The masking period fields must exist before any listener or getter reads them.
        resetMaskingPeriods();
        userAgent = PlayerUtil.getDefaultUserAgent(context);
        mediaSourceManager = new MediaSourceBuilder(context, userAgent, trackReporter);
        bitrateEstimator = new ExoBandwidthMeter(context, new Handler(), internalListener);
        loadControl = new BufferingLoadControl();
        streamStatistics = new StreamStatistics();
        updatePositionRunnable = this::notifyPositionUpdate;
        playerBandwidthFraction = 0f;
        playerSoftwareDecoding = false;
        // These remember the settings the current player was built with, so shouldCreateNewPlayer
        // can compare against the next request.
        playerExtensionRendererMode = 2;
    }

    /**
     * Updates the fields and notifies only the player listeners; analytics listeners receive these
     * changes through their own callbacks.
     */
    private void updateState(boolean playWhenReady, int playbackState) {
        updateStateAndNotify(playWhenReady, playbackState, false);
    }

    /**
     * Does nothing when neither value changed. Listeners are called before the fields are written,
     * so during the callback the fields still hold the old state. With notify set, analytics
     * listeners also get the change, using reason 1 for playWhenReady.
     */
    private void updateStateAndNotify(boolean playWhenReady, int playbackState, boolean notify) {
        if (this.playWhenReady != playWhenReady || this.playbackState != playbackState) {
            if (notify) {
                long position = getReportedPosition();
                PlaybackEventListener.EventTime eventTime = new PlaybackEventListener.EventTime(d_2.a.b(), position, position, adjustPosition(position), 0);
                if (this.playbackState != playbackState) {
                    for (PlaybackEventListener listener : analyticsListeners) {
                        listener.onPlaybackStateChanged(eventTime, playbackState);
                    }
                }
                if (this.playWhenReady != playWhenReady) {
                    for (PlaybackEventListener listener : analyticsListeners) {
                        listener.onPlayWhenReadyChanged(eventTime, playWhenReady,
                                1);
                    }
                }
            }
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
        if (timeline == null) {
            return;
        }
        // Runs only while the offset is unset. onContentTypeKnown resets it on every prepare, so
        // the offset is fixed once per start and later timeline updates do not move it.
        if (timeline.p() > 0 && maskingOffsetMs == TIME_UNSET && v7.c_2.b(timeline, window)) {
            long time = mediaSourceManager.getRequestedLivePosition();
            // A requested live position wins. Stored relative to the request clock: a requested
            // time 10000 ms behind the clock gives an offset of -10000.
            if (time != TIME_UNSET) {
                maskingOffsetMs = time - clock.a();
            } else {
                // Try to find a suitable initial offset from the actual live window. This is either
                // the default start position or something near the live edge.
                if (timeline.p() == 1) {
                    timeline.n(0, window);
                    // Only a single-window timeline whose end lies more than 2500 ms behind the
                    // clock is used. Example: window start 1000000, duration 40000, clock 1045000
                    // gives 5000 > 2500, so the offset is set. With start 1000000, default
                    // position 30000 and clock 1045000, the offset is -15000.
                    if (window.f != TIME_UNSET && window.d() != TIME_UNSET && clock.a() - (window.f + window.d()) > 2500L) {
                        // Use exact live position around window's default position.
                        maskingOffsetMs = window.f + window.b() - clock.a();
                    }
                }
            }
        }
    }

    /**
     * Any change in bandwidth fraction, decoding mode or extension renderer mode, or a source the
     * builder cannot reuse, needs a fresh player, because these are fixed when the player is
     * constructed.
     */
    private boolean shouldCreateNewPlayer() {
        return playStartArgs.bandwidthFraction != playerBandwidthFraction || mediaSourceManager.requiresNewPlayer(playStartArgs) || playStartArgs.softwareDecoding != playerSoftwareDecoding || playStartArgs.extensionRendererMode != playerExtensionRendererMode;
    }


    /**
     * Continues preparation once the content type is known. Results of an older player generation
     * are ignored.
     */
    private void onContentTypeKnown(final int type, final int generation) {
        // Content type detection can finish after a newer prepare has started. The generation
        // check drops such late results.
        if (generation != playerGeneration) {
            Log.w(TAG, "got stale contentTypeKnown event, ignoring");
            return;
        }
        contentType = type;

        // The old player is released before a new one is built. reusePlayer is cleared so later
        // code sees this request as a fresh start.
        if (exoPlayer != null && shouldCreateNewPlayer()) {
            Log.i(TAG, "must create a new player instance");
            releasePlayer();
            trackReporter.reset();
            notifyStateChanged();
            playStartArgs.reusePlayer = false;
        }

        bitrateEstimator.setRequest(playStartArgs);
        loadControl.setContentType(contentType);

        if (exoPlayer == null) {
            createPlayer();
        }

        // Without a player there is nothing to prepare. The remaining steps all use exoPlayer.
        if (exoPlayer == null) {
            return;
        }

        // Masking offset is reset so updateMaskingOffset recomputes it for the new timeline.
        long position = TIME_UNSET;
        maskingOffsetMs = TIME_UNSET;
        // Values below -2 become the default (-1, or -2 for the maximum bitrate). Values of -2 and
        // above pass through unchanged.
        int maxRenditionIndex = playStartArgs.maxVideoRendition >= -2 ? playStartArgs.maxVideoRendition : -1;
        int minVideoBitrate = playStartArgs.minVideoBitrate >= -2 ? playStartArgs.minVideoBitrate : -1;
        int maxVideoBitrate = playStartArgs.maxVideoBitrate >= -2 ? playStartArgs.maxVideoBitrate : -2;
        trackReporter.setConstraints(maxRenditionIndex, minVideoBitrate, maxVideoBitrate, playStartArgs.preferredAudioLanguage, playStartArgs.preferredTextLanguage, playStartArgs.preferredVideoCodec, playStartArgs.tunneling);
        // The requested play flag and the current video output are applied before the source is
        // set, so the new player starts in the state the caller asked for.
        exoPlayer.g(playWhenReadyRequested);
        if (textureView != null) {
            exoPlayer.L(textureView);
        } else if (surfaceHolderWrapper != null) {
            exoPlayer.M(surfaceHolderWrapper);
        } else {
            exoPlayer.i(surface);
        }
        // All live positions for this request are measured against this clock, which is shifted by
        // the request's clockOffsetMs.
        v7.b_2.a_2 requestClock = new v7.b_2.a_2(playStartArgs.clockOffsetMs);
        clock = requestClock;
        positionCalculator.setClock(requestClock);
        // A new ad playback state is made per prepare. Its callback rebuilds the masking periods
        // whenever it changes.
        adPlaybackState = new q7.c_2(this::updateMaskingPeriods);

        long startPosition = playStartArgs.startPositionMs;
        if (startPosition != TIME_UNSET) {
            // Zero would read as "no explicit start" in the masking getters, so a requested start
            // of 0 becomes 1 ms.
            if (startPosition == 0) {
                startPosition = 1;
            } else if (startPosition < 0) {
                // A negative start counts back from the clock. A clock of 5000000 and a start of
                // -60000 give 4940000.
                startPosition += clock.a();
            }
            maskingAbsolutePositionMs = startPosition;
            // The start offset shifts only the masked absolute position, not the position passed
            // to the player. Start 4940000 plus offset 2000 masks as 4942000.
            if (playStartArgs.startOffsetMs != TIME_UNSET) {
                maskingAbsolutePositionMs = playStartArgs.startOffsetMs + startPosition;
            }
            Log.d(TAG, "remember in prepare maskingAbsolutePositionMs as " +
                    v7.c_2.c(maskingAbsolutePositionMs));
            position = startPosition;
        } else {
            // Zero marks "no explicit start", so the masking getters report the live position
            // instead.
            maskingAbsolutePositionMs = 0;
        }

        r_2 source =
                mediaSourceManager.createMediaSource(
                        playStartArgs,
                        type,
                        clock,
                        null, bitrateEstimator.getTransferListener());

        // Covers the position event that comes from setting the source at a start position.
        pendingSeekCount++;
        exoPlayer.E(source, position);
        // Cleared so setPlayWhenReady does not reposition before this source has reached the ready
        // state.
        hasReachedReady = false;
        videoFormat = null;
        audioFormat = null;

        if (videoScalingEnabled) {
            exoPlayer.h(2);
        }
        exoPlayer.c();
        exoPlayer.e(muted ? 0.0f : volume);
    }

    /**
     * Rebuilds the period ranges from the ad groups. Groups whose start overlaps the end of the
     * previous group are pushed back to that end.
     */
    private void updateMaskingPeriods(int timelineChangeReason) {
        Player.Range[] oldPeriods = periodsWithPositions;
        // No timeline or no groups clears both lists, so listeners are told if ranges existed
        // before.
        if (timeline == null || adPlaybackState.f() == 0) {
            periods = EMPTY_RANGES;
            periodsWithPositions = EMPTY_RANGES;
            periodsLoadedRealtimeMs = TIME_UNSET;
        } else {
            int size = adPlaybackState.f();
            List<Player.Range> newPeriods = new ArrayList<>(size);
            List<Player.Range> newPeriodsWithPositions = new ArrayList<>(size);
            periodsLoadedRealtimeMs =
                    v7.c_2.b(timeline, window) ? SystemClock.elapsedRealtime() : TIME_UNSET;

            long previousStart = Long.MIN_VALUE; // Start adjusted for previous groups.
            long previousEnd = Long.MIN_VALUE; // End adjusted for previous groups.
            for (int index = 0; index < size; ++index) {
                q7.b_2.a_2 adGroup = adPlaybackState.e(index);
                long periodPositionUs = positionCalculator.toRelativePosition(timeline, adGroup.c, adGroup.a);
                long startMs = positionCalculator.toAbsolutePosition(timeline, adGroup.c, adGroup.a);
                long durationUs = adGroup.b;
                // A group starting at the same point as the previous adjusted start is skipped.
                if (previousStart != periodPositionUs) {
                    // Example: group A at 0 lasting 10000, then group B at 5000 lasting 20000. The
                    // overlap is 5000, so B is stored at 10000 lasting 15000, and its absolute
                    // start moves forward by 5000.
                    if (periodPositionUs < previousEnd) {
                        // This initial group start point results in an earlier end once adjusted for
                        // previous groups. Thus we adjust the position to the previous end.
                        long difference = previousEnd - periodPositionUs;
                        if (durationUs != TIME_UNSET) {
                            durationUs -= difference;
                            if (durationUs < 0) {
                                // A group fully covered by the previous ones is dropped.
                                continue;
                            }
                        }
                        startMs += difference;
                    } else {
                        previousEnd = periodPositionUs;
                    }
                    newPeriods.add(new Player.Range(previousEnd, durationUs));
                    newPeriodsWithPositions.add(new Player.Range(startMs, durationUs));
                    previousStart = previousEnd;
                    // A group with unknown duration adds nothing, so the next group may start at
                    // the same point.
                    previousEnd = previousStart + (durationUs == TIME_UNSET ? 0 : durationUs);
                }
            }
            // The arrays keep length size. When groups were skipped, the slots after the last
            // entry are null.
            periods = newPeriods.toArray(new Player.Range[size]);
            periodsWithPositions = newPeriodsWithPositions.toArray(new Player.Range[size]);
        }
        // Listeners are notified only when the absolute ranges change.
        if (!Arrays.equals(oldPeriods, periodsWithPositions)) {
            long positionMs = getReportedPosition();
            PlaybackEventListener.EventTime eventTime = new PlaybackEventListener.EventTime(SystemClock.elapsedRealtime(),
                    positionMs,
                    positionMs,
                    adjustPosition(positionMs),
                    exoPlayer != null ? exoPlayer.l() : 0);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPeriodsChanged(eventTime, periods, periodsWithPositions);
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onPeriodsChanged();
            }
        }
    }

    /**
     * The DRM executor is cleared before release, so runOnPlaybackThread is not pointed at a
     * player that is going away. The listeners are removed after release.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            mediaSourceManager.setDrmExecutor(null);
            exoPlayer.a();
            exoPlayer.D(internalListener);
            exoPlayer.y(internalListener);
            exoPlayer = null;
        }
        // The media source builder, load control and position poll are reset even when no player
        // exists.
        mediaSourceManager.release();
        loadControl.reset();
        handler.removeCallbacks(updatePositionRunnable);
    }

    private void resetMaskingPeriods() {
        periods = EMPTY_RANGES;
        periodsWithPositions = EMPTY_RANGES;
        adPlaybackState = q7.b_2.c;
        periodsLoadedRealtimeMs = TIME_UNSET;
    }


    /**
     * Requires playStartArgs. It starts a new generation so pending content type detection for the
     * previous request is ignored.
     */
    private void startPlayback() {
        if (playStartArgs == null) {
            throw new IllegalStateException("Play start args was not set");
        }

        playerGeneration = nextPlayerGeneration();
        // A known content type continues at once. Otherwise detection calls back
        // onContentTypeKnown with this generation.
        if (playStartArgs.contentType != -1) {
            onContentTypeKnown(playStartArgs.contentType, playerGeneration);
        } else {
            String contentIdentity = playStartArgs.userAgent;
            // Falls back to the default user agent when the request has none.
            if (TextUtils.isEmpty(contentIdentity)) {
                contentIdentity = userAgent;
            }
            boolean hasOfflineFormat = false;
            if (!TextUtils.isEmpty(playStartArgs.offlineId)) {
                OfflineMediaManager offlineMediaManager = OfflineMediaManager.getInstance();
                // Offline content only counts when the manager exists and reports the id as
                // downloaded.
                hasOfflineFormat = offlineMediaManager != null && offlineMediaManager.isDownloaded(playStartArgs.offlineId);
            }
            PlayerUtil.detectContentType(
                    playStartArgs.url,
                    playStartArgs.mimeType, contentIdentity, playStartArgs.headers, playerGeneration, hasOfflineFormat, this::onContentTypeKnown);
        }
    }

    private long adjustPosition(long position) {
        return exoPlayer != null ? positionCalculator.adjustPosition(exoPlayer.I(), position) : position;
    }

    /**
     * Timeout errors whose field f is 1 are dropped. The event-queue path skips the log so one
     * timeout is logged once.
     */
    private boolean isReleaseTimeout(PlaybackException error, boolean forEventQueue) {
        if (error.getCause() instanceof ExoTimeoutException) {
            ExoTimeoutException timeoutException = (ExoTimeoutException) error.getCause();
            if (timeoutException.f == 1) {
                if (!forEventQueue) {
                    Log.w(TAG, "ignore release timeout", timeoutException);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Polls every 100 ms until the video decoder counts more than one frame, then notifies
     * listeners once and stops. With no counters it keeps polling until removed.
     */
    private void notifyPositionUpdate() {
        handler.removeCallbacks(updatePositionRunnable);
        if (videoDecoderCounters != null && videoDecoderCounters.e > 1) {
            if (!analyticsListeners.isEmpty()) {
                long position = getReportedPosition();
                PlaybackEventListener.EventTime eventTime = new PlaybackEventListener.EventTime(d_2.a.b(),
                        position,
                        position,
                        adjustPosition(position),
                        exoPlayer != null ? exoPlayer.l() : 0);

                for (PlaybackEventListener listener : analyticsListeners) {
                    listener.onVideoFramesRendered(eventTime);
                }
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onVideoFramesRendered();
            }
        } else {
            handler.postDelayed(updatePositionRunnable, 100);
        }
    }


    /**
     * Positions are masked while the timeline is empty or a seek is still pending.
     */
    private boolean isMaskingPosition() {
        return exoPlayer.I().q() || pendingSeekCount > 0;
    }

    private long getMaskingAbsolutePosition() {
        long livePosition = getLivePosition();
        // Zero in the masking field means no explicit start. For live content the live position is
        // reported instead.
        if (livePosition != TIME_UNSET && maskingAbsolutePositionMs == 0) {
            return livePosition;
        }
        return maskingAbsolutePositionMs;
    }

    private long getMaskingPosition() {
        long status = getLiveOffset();
        if (status != TIME_UNSET && maskingAbsolutePositionMs == 0) {
            return status;
        }
        i0_2 timeline = exoPlayer.I();
        return positionCalculator.fromAbsolutePosition(timeline, maskingAbsolutePositionMs);
    }

    /**
     * Wraps to 0 instead of overflowing past Integer.MAX_VALUE.
     */
    private int nextPlayerGeneration() {
        if (playerGeneration == Integer.MAX_VALUE) {
            return 0;
        }
        return playerGeneration + 1;
    }

    /**
     * Four renderer types, indexed 0 to 3, matching the track type indices used elsewhere.
     */
    private int[] getSelectedTracks() {
        int rendererCount = 4;
        int[] result = new int[rendererCount];
        for (int index = 0; index < rendererCount; ++index) {
            result[index] = getSelectedTrack(index);
        }
        return result;
    }

    private int[] getRendererAdaptiveSupport(boolean allowExceedsCapabilities) {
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
            trackInfos[index] = new Player.TrackInfo[getTrackGroupCount(index)];
            for (int childIndex = 0; childIndex < trackInfos[index].length; ++childIndex) {
                trackInfos[index][childIndex] = getTrackInfo(index, childIndex);
            }
        }
        return trackInfos;
    }

    /**
     * Must be called only when no player exists. The settings used are stored so the next request
     * can decide on reuse.
     */
    private void createPlayer() {
        f0.a_2.g(exoPlayer == null);

        trackReporter.init(context, playStartArgs.bandwidthFraction, playStartArgs.videoConstraints.maxVideoSize);

        l0.e_2 renderersFactory = new SmlRenderersFactory(context, playStartArgs.softwareDecoding);
        renderersFactory.k(playStartArgs.extensionRendererMode);

        if (debugLogging) {
            Log.i(TAG, "create exoplayer instance on thread: " + Thread.currentThread().getName());
        }
        exoPlayer = new androidx.media3.exoplayer.g_2.b_2(context, renderersFactory, new i_2(context, new l1.m_2()), trackReporter.getTrackSelector(), loadControl, bitrateEstimator, new o1_2(d_2.a)).g();
        exoPlayer.G(internalListener);
        exoPlayer.d(internalListener);
        // DRM work from the media source is routed onto the player's thread through this executor.
        mediaSourceManager.setDrmExecutor(this::runOnPlaybackThread);
        playerBandwidthFraction = playStartArgs.bandwidthFraction;
        playerSoftwareDecoding = playStartArgs.softwareDecoding;
        playerExtensionRendererMode = playStartArgs.extensionRendererMode;
    }

    private static void runNow(Runnable runnable, int type, Object message) {
        runnable.run();
    }

    /**
     * Runs inline on the player's looper. Otherwise it sends a message and blocks up to 100 ms for
     * it. A timeout or exception is only logged, and with no player the runnable is dropped.
     */
    private void runOnPlaybackThread(final Runnable runnable) {
        if (exoPlayer != null) {
            if (Looper.myLooper() == exoPlayer.v()) {
                runnable.run();
            } else {
                l1_2 message = exoPlayer.N(
                        (type, payload) -> runNow(runnable, type, payload));
                message.l();
                boolean success;
                try {
                    success = message.a(100);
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
        // Errors the live window tracker recognises are replaced by a behind-live-window error
        // with code 1002, so listeners see one kind for both cases.
        if (error != null && mediaSourceManager.getLiveWindowTracker().isBehindLiveWindow(error.getCause())) {
            // Report errors recognized by the live window tracker as behind-live-window errors.
            return ExoPlaybackException.e(new BehindLiveWindowException(), 1002);
        }
        return error;
    }

    private void notifyStateChanged() {
        updateStateAndNotify(getPlayWhenReady(), getPlaybackStateValue(), true);
    }

    /**
     * Without reusePlayer the old player is released first. State listeners are notified before
     * the new request starts, and volume and content type are reset for it.
     */
    void prepareWith(Player.MediaRequest request) {
        if (!request.reusePlayer) {
            releasePlayer();
            trackReporter.reset();
        }
        resetMaskingPeriods();
        videoFormat = null;
        notifyStateChanged();
        volume = 1f;
        contentType = -1;

        playStartArgs = request;
        startPlayback();
    }

    void release() {
        releasePlayer();
        trackReporter.reset();
        resetMaskingPeriods();
        surface = null;
        surfaceHolderWrapper = null;
        textureView = null;
    }

    /**
     * The position is relative to the live point. For live content it is capped at the live
     * offset, so requests past the live point go to it.
     */
    void seekWithinWindow(long positionMs) {
        if (exoPlayer == null) {
            return;
        }

        long offset = getLiveOffset();
        if (offset != TIME_UNSET) {
            if (positionMs > offset) {
                positionMs = offset;
            }
        }

        i0_2 timeline = exoPlayer.I();
        Pair<Integer, Long> seek = positionCalculator.resolveSeekPosition(timeline, positionMs);
        if (debugLogging) {
            Log.i(TAG, "Request position " + seek.second + " in window " + seek.first + ", rel=" + positionMs + ", abs=" + v7.c_2.c(positionMs + clock.a()));
        }
        // The first seek expects two events, a position discontinuity and a rendered first frame.
        // Each further seek adds one more discontinuity, so 0 becomes 2 and 2 becomes 3.
        pendingSeekCount += pendingSeekCount == 0 ? 2 : 1;
        // The masked position is taken from the resolved target, not the request, so the reported
        // value matches where the player will land.
        maskingAbsolutePositionMs = positionCalculator.toAbsolutePosition(timeline, seek.first, seek.second);
        exoPlayer.n(seek.first, seek.second);
    }

    /**
     * Epoch-based seek, capped at the current live position for live content.
     */
    void seekToAbsolutePosition(long positionMs) {
        if (exoPlayer == null) {
            return;
        }

        long livePosition = getLivePosition();
        if (livePosition != TIME_UNSET) {
            if (positionMs > livePosition) {
                positionMs = livePosition;
            }
        }

        i0_2 timeline = exoPlayer.I();
        Pair<Integer, Long> seek = positionCalculator.resolveAbsoluteSeekPosition(timeline, positionMs);
        if (debugLogging) {
            Log.i(TAG, "Request absolute position " + seek.second + " in window " + seek.first + ", abs=" + v7.c_2.c(positionMs));
        }
        pendingSeekCount += pendingSeekCount == 0 ? 2 : 1;
        maskingAbsolutePositionMs = positionCalculator.toAbsolutePosition(timeline, seek.first, seek.second);
        exoPlayer.n(seek.first, seek.second);
    }


    /**
     * @param debugLogging true - enables debug logging, false - disables
     */
    void setLogging(boolean debugLogging) {
        SmlExoPlayerImpl.debugLogging = debugLogging;
    }

    /**
     * Muting sets the player volume to 0 but keeps the stored volume for unmuting.
     */
    void setMuted(boolean muted) {
        this.muted = muted;
        if (exoPlayer != null) {
            exoPlayer.e(muted ? 0 : volume);
        }
    }

    void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReadyRequested = playWhenReady;
        if (exoPlayer != null) {
            // When playback resumes after reaching ready, the current reported position is
            // resolved again. If it now falls in another window, or has no position, the player is
            // moved there first.
            if (hasReachedReady && playWhenReady && !exoPlayer.q()) {
                i0_2 timeline = exoPlayer.I();
                if (!timeline.q() && !isMaskingPosition()) {
                    Pair<Integer, Long> seek = positionCalculator.resolveSeekPosition(timeline, getReportedPosition());
                    if (seek.first != exoPlayer.A() || seek.second == TIME_UNSET) {
                        pendingSeekCount++;
                        maskingAbsolutePositionMs = positionCalculator.toAbsolutePosition(timeline, seek.first, seek.second);
                        Log.i(TAG, "We're behind our timeline's window on resuming. Need to reposition to window " + seek.first + " and position " + seek.second + " ms. Set masking absolute position to " +
                                v7.c_2.c(maskingAbsolutePositionMs));
                        exoPlayer.n(seek.first, seek.second);
                    }
                }
            }

            exoPlayer.g(playWhenReady);
        }
    }

    void addAnalyticsListener(PlaybackEventListener playbackEventListener) {
        analyticsListeners.add(playbackEventListener);
    }

    void setVideoScalingEnabled(boolean scaleVideoToFit) {
        this.videoScalingEnabled = scaleVideoToFit;
        if (exoPlayer != null) {
            exoPlayer.h(
                    scaleVideoToFit
                            ? 2
                            : 0);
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
        // A new cue listener first receives the current cues, so it does not wait for the next
        // change.
        if (exoPlayer != null) {
            listener.onCues(exoPlayer.x().a);
        }
        cuesListeners.add(listener);
    }

    void setTrackTypeFlags(int trackTypeFlags) {
        loadControl.setTrackTypeFlags(trackTypeFlags
        );
    }

    /**
     * The holder replaces any surface or texture view, so only one output is active.
     */
    void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surface = null;
        this.surfaceHolderWrapper =
                surfaceHolder == null ? null : new DelegatingSurfaceHolder(surfaceHolder, g0_2.F());
        this.textureView = null;
        if (exoPlayer != null) {
            exoPlayer.M(surfaceHolderWrapper);
        }
    }

    /**
     * Relative buffered position, or the masked position while masking.
     */
    long getBufferedPlaybackPosition() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }
        i0_2 timeline = exoPlayer.I();
        if (isMaskingPosition()) {
            return getMaskingPosition();
        } else {
            return positionCalculator.toRelativePosition(timeline, exoPlayer.A(),
                    exoPlayer.p());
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
     * reset, r(0) is also called.
     */
    void stopInternal(boolean reset) {
        if (exoPlayer == null) {
            return;
        }

        exoPlayer.stop();
        pendingSeekCount = 0;
        hasReachedReady = false;
        if (reset) {
            exoPlayer.r(0);
        }
    }

    /**
     * @return the position in the media period being played, in milliseconds, or
     * {@link #TIME_UNSET} when there is no player
     */
    long getReportedPosition() {
        // Returns the masked position while a seek is pending or the timeline is empty. Otherwise
        // returns the player's position converted to the relative scale.
        if (exoPlayer == null) {
            return TIME_UNSET;
        }
        i0_2 timeline = exoPlayer.I();
        if (isMaskingPosition()) {
            long result = getMaskingPosition();
            if (debugLogging) {
                Log.i(TAG, "Report masking position " + result + " (absolute " + v7.c_2.c(maskingAbsolutePositionMs) +
                        ") despite real " + exoPlayer.getCurrentPosition() + " in window " + exoPlayer.A());
            }
            return result;
        } else {
            int windowIndex = exoPlayer.A();
            long positionMs = exoPlayer.getCurrentPosition();
            long result = positionCalculator.toRelativePosition(timeline, windowIndex, positionMs);
            if (debugLogging) {
                long absoluteMs = positionCalculator.toAbsolutePosition(timeline, windowIndex, positionMs);
                long startMs = timeline.q() ? 0 : timeline.n(windowIndex, window).f;
                long offset = getLiveOffset();
                Log.i(TAG, "Report " + result + " (absolute " +
                        v7.c_2.c(absoluteMs) +
                        ") for position " + positionMs + " in window " + windowIndex + " starting on " +
                        (startMs == TIME_UNSET ? "(unset)" :
                                v7.c_2.c(startMs)) + " buffered " +
                        exoPlayer.l() + " livelag " + (offset == TIME_UNSET ? "(unset)" :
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

        i0_2 timeline = exoPlayer.I();
        if (isMaskingPosition()) {
            long maskingAbsolutePosition = getMaskingAbsolutePosition();
            if (debugLogging) {
                Log.i(TAG, "Report masking absolute position " +
                        v7.c_2.c(maskingAbsolutePosition));
            }

            return maskingAbsolutePosition;
        } else {
            int windowIndex = exoPlayer.A();
            long positionMs = exoPlayer.getCurrentPosition();
            long result = positionCalculator.toAbsolutePosition(timeline, windowIndex, positionMs);
            if (debugLogging) {
                long startMs = timeline.q() ? 0 : timeline.n(windowIndex, window).f;
                long livePosition = getLivePosition();
                Log.i(TAG, "Report absolute " + v7.c_2.c(result) + " for position " +
                        positionMs + " in window " + windowIndex + " starting on " +
                        (startMs == TIME_UNSET ? "(unset)" :
                                v7.c_2.c(startMs)) + " buffered " + exoPlayer.l() +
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
        return positionCalculator.getDuration(exoPlayer.I());
    }

    /**
     * Live content without a computed offset defaults to 30000 ms behind the clock. Non-live
     * content returns TIME_UNSET.
     */
    long getLiveOffset() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }

        if (!v7.c_2.b(exoPlayer.I(), window)) {
            return TIME_UNSET;
        }

        return maskingOffsetMs != TIME_UNSET ? maskingOffsetMs : -30000L;
    }


    long getLivePosition() {
        long offset = getLiveOffset();
        // Example: offset -30000 with a clock at 5000000 gives a live position of 4970000.
        return offset != TIME_UNSET ? offset + clock.a() : TIME_UNSET;
    }

    long getBufferedPosition() {
        return exoPlayer == null ? TIME_UNSET : positionCalculator.getBufferedPosition(exoPlayer.I());
    }


    long getContentBufferedPosition() {
        return exoPlayer == null ? TIME_UNSET : positionCalculator.getContentBufferedPosition(exoPlayer.I());
    }

    boolean isMuted() {
        return muted;
    }

    boolean getPlayWhenReady() {
        // Falls back to the requested flag while no player exists.
        return exoPlayer == null ? playWhenReadyRequested : exoPlayer.q();
    }

    int getPlaybackStateValue() {
        return exoPlayer != null ? exoPlayer.b() : 1;
    }

    int getSelectedTrack(int type) {
        return exoPlayer == null ? -2 : trackReporter.getSelectedTrack(type
        );
    }

    boolean isVideoScalingEnabled() {
        return videoScalingEnabled;
    }


    int getTrackSupport(int type, boolean allowExceedsCapabilities) {
        return exoPlayer == null ? -2 : trackReporter.getTrackSupport(
                type, allowExceedsCapabilities);

    }

    /**
     * The reported stream is live only for live timelines that are not forced to VOD and whose
     * start is unset or non-negative. Content types other than 0, 2 and 4 keep the previous source
     * type.
     */
    StreamStatistics getStreamStatistics() {
        boolean isLive = false;

        if (playStartArgs != null) {
            if (timeline != null && v7.c_2.b(timeline, window)) {
                if (!playStartArgs.forceVod) {
                    if (playStartArgs.startPositionMs == TIME_UNSET || playStartArgs.startPositionMs >= 0) {
                        isLive = true;
                    }
                }
            }
            // Map the content type and liveness to the reported source type.
            switch (contentType) {
                case 0:
                    streamStatistics.sourceType = isLive ? 6 : 5;
                    break;
                case 2:
                    streamStatistics.sourceType = isLive ? 3 : 2;
                    break;
                case 4:
                    streamStatistics.sourceType = playStartArgs.url != null && playStartArgs.url.startsWith("file://") ? 4 : 1;
                    break;
            }
        } else {
            streamStatistics.sourceType = 0;
        }
        if (videoFormat != null) {
            streamStatistics.videoBitrate = videoFormat.bitrate;
            streamStatistics.playingBitrate = videoFormat.bitrate;
            // The frame rate is scaled by 1000, so 25 fps reports 25000. An unset rate (-1)
            // reports 0.
            streamStatistics.videoStreamFrameRate = videoFormat.frameRate != -1f ? (int) (videoFormat.frameRate * 1000f) : 0;
            streamStatistics.videoWidth = videoFormat.width;
            streamStatistics.videoHeight = videoFormat.height;
        } else {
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
        // Falls back to the playing video bitrate, and to -1 when neither format is known.
        if (downloadFormat != null) {
            streamStatistics.downloadingBitrate = downloadFormat.bitrate;
        } else {
            if (videoFormat != null) {
                streamStatistics.downloadingBitrate = videoFormat.bitrate;
            } else {
                streamStatistics.downloadingBitrate = -1;
            }
        }

        int count = getTrackGroupCount(1);

        // With several video groups, only the adaptive group that holds the selected track is
        // listed. Its bitrates are sorted ascending, and tracks without a format stay 0.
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
                        break videoFormatLoop;
                    }
                }
            }
        } else if (count == 1) {
            streamStatistics.availableBitrates = new int[1];
            streamStatistics.availableBitrates[0] =
                    getTrackInfo(1, 0).format.bitrate;
        } else {
            streamStatistics.availableBitrates = null;
        }

        // Milliseconds are converted to seconds. 4500 ms ahead gives 4.5.
        streamStatistics.bufferDuration = (getBufferedPlaybackPosition() -
                getReportedPosition()) / 1000d;

        streamStatistics.inputBitrate = bitrateEstimator != null ? (int) bitrateEstimator.getBitrateEstimate() : 0;
        if (videoDecoderCounters != null) {
            streamStatistics.videoPicturesDisplayedCount =
                    videoDecoderCounters.e;
            streamStatistics.videoPicturesDroppedCount =
                    videoDecoderCounters.g;
        } else {
            streamStatistics.videoPicturesDisplayedCount = 0;
            streamStatistics.videoPicturesDroppedCount = 0;
        }

        streamStatistics.sourceVideoContinuityCounterCount =
                0;
        streamStatistics.sourceAudioContinuityCounterCount =
                0;
        streamStatistics.sourceOverrunCount = 0;

        r_2 mediaSource = mediaSourceManager.getMediaSource();
        if (mediaSource instanceof s7.d_2) {
            s7.d_2 smoothStreamingMediaSource = (s7.d_2) mediaSource;
            if (smoothStreamingMediaSource.I() != null) {
                streamStatistics.sourceVideoContinuityCounterCount =
                        smoothStreamingMediaSource.I().a;
                streamStatistics.sourceAudioContinuityCounterCount =
                        smoothStreamingMediaSource.I().b;
            }
            if (smoothStreamingMediaSource.H() != null) {
                streamStatistics.sourceOverrunCount =
                        smoothStreamingMediaSource.H().a;
            }
        }

        return streamStatistics;
    }


    int getTrackGroupCount(int type) {
        return exoPlayer == null ? 0 : trackReporter.getTrackGroupCount(type
        );
    }

    Player.TrackInfo getTrackInfo(int type, int groupIndex) {
        return exoPlayer == null ? null : trackReporter.getTrackInfo(type, groupIndex
        );
    }

    l0.b_2 getVideoDecoderCounters() {
        return videoDecoderCounters;
    }

    Format getVideoFormat() {
        return videoFormat;
    }

    /**
     * Receives both player and analytics callbacks. Most analytics events are converted to
     * relative positions and forwarded only when analytics listeners exist.
     */
    private final class PlayerEventListener implements c0_2.d_2, m0.c_2, i1.e_2.a_2 {

        private final i0_2.c_2 timelineWindow = new i0_2.c_2();

        private PlaybackEventListener.EventTime toEventTime(m0.c_2.a_2 eventTime) {
            // Uses the player's current index only when it lies inside the event's timeline.
            // Otherwise the event's own index is used.
            int windowIndex = exoPlayer != null && exoPlayer.K() < eventTime.b.p() ? exoPlayer.K() : eventTime.c;
            long position = positionCalculator.toRelativePosition(eventTime.b, eventTime.c, eventTime.e);
            long currentPosition = positionCalculator.toRelativePosition(eventTime.b, windowIndex, eventTime.i);
            return new PlaybackEventListener.EventTime(eventTime.a, position, currentPosition, adjustPosition(currentPosition), eventTime.j);
        }

        @Override
        public void A0(m0.c_2.a_2 eventTime, e1.i_2 mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onUpstreamDiscarded(time, mediaLoadData);
            }
        }

        @Override
        public void B0(m0.c_2.a_2 eventTime, h_2 loadEventInfo, e1.i_2 mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onLoadStarted(time, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void C(b0_2 playbackParameters) {
            d0_2.i(this, playbackParameters);
        }

        @Override
        public void C0(m0.c_2.a_2 eventTime, Exception error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioCodecError(time, error);
            }
        }

        @Override
        public void D0(m0.c_2.a_2 eventTime, Object output, long renderTimeMs) {
            // Flagged before the listener check, so the frame poll is armed even without analytics
            // listeners.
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
        public void E0(m0.c_2.a_2 eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmKeysLoaded(time);
            }
        }

        @Override
        public void F0(m0.c_2.a_2 eventTime, c0_2.b_2 commands) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAvailableCommandsChanged(time);
            }
        }

        @Override
        public void G0(PlaybackException error) {
            d0_2.k(this, error);
        }

        @Override
        public void H(int value) {
            d0_2.j(this, value);
        }

        @Override
        public void H0(m0.c_2.a_2 eventTime, int value) {
            m0.b_2.T(this, eventTime, value);
        }

        @Override
        public void I(m0.c_2.a_2 eventTime, boolean isPlaying) {
            // Starts the frame-count poll once per first frame after playback begins.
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
        public void I0(int state) {
            // State 1 clears pending seeks. On state 3, pending seeks are also cleared when there
            // is no video format or no output, because no first-frame event will come to count
            // them down.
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
            updateState(playWhenReadyRequested, state);
        }

        @Override
        public void J(m0.c_2.a_2 eventTime, boolean value) {
            m0.b_2.V(this, eventTime, value);
        }

        @Override
        public void K(m0.c_2.a_2 eventTime, float volume) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVolumeChanged(time, volume);
            }
        }

        @Override
        public void K0(m0.c_2.a_2 eventTime, boolean isLoading) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onIsLoadingChanged(time, isLoading);
            }
        }

        @Override
        public void L(m0.c_2.a_2 eventTime, PlaybackException error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            // Release timeouts are filtered here too, so analytics and player listeners see the
            // same errors.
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
        public void L0(boolean playWhenReady, int reason) {
            // Uses the player's current state, since this callback carries only playWhenReady.
            updateState(playWhenReady, getPlaybackStateValue());
        }

        @Override
        public void M(x_2 mediaMetadata) {
            d0_2.h(this, mediaMetadata);
        }

        @Override
        public void M0(m0.c_2.a_2 eventTime, h_2 loadEventInfo, e1.i_2 mediaLoadData, IOException error, boolean wasCanceled) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onLoadError(time, loadEventInfo, mediaLoadData, error, wasCanceled);
            }
        }

        @Override
        public void N(m0.c_2.a_2 eventTime, androidx.media3.common.y_2 metadata) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onMetadata(time, metadata);
            }
        }

        @Override
        public void N0(m0.c_2.a_2 eventTime) {
            m0.b_2.v(this, eventTime);
        }

        @Override
        public void O(m0.c_2.a_2 eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioUnderrun(time, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
            }
        }

        @Override
        public void O0(int elapsedMs, long bytesTransferred, long bitrateEstimate) {}

        @Override
        public void P(m0.c_2.a_2 eventTime, Exception error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioSinkError(time, error);
            }
        }

        @Override
        public void P0(m0.c_2.a_2 eventTime, int width, int height, int rotation, float pixelRatio) {
            m0.b_2.i0(this, eventTime, width, height, rotation, pixelRatio);
        }

        @Override
        public void Q(m0.c_2.a_2 eventTime, List cues) {
            m0.b_2.p(this, eventTime, cues);
        }

        @Override
        public void Q0(m0.c_2.a_2 eventTime, l0.b_2 decoderCounters) {
            // Stored before the listener check so the statistics stay current without analytics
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
        public void R(m0.c_2.a_2 eventTime, AudioSink.a_2 audioTrackConfig) {
            m0.b_2.l(this, eventTime, audioTrackConfig);
        }

        @Override
        public void R0(m0.c_2.a_2 eventTime, androidx.media3.common.m0_2 tracks) {
            if (debugLogging) {
                Log.i(TAG, "onTracksChanged (analytics)");
            }
            // The track reporter is updated before listeners read track infos from it.
            trackReporter.onTracksChanged(tracks);
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            Player.TrackInfo[][] infos = getTrackInfos();
            int[] support = getRendererAdaptiveSupport(false);
            int[] exceedingSupport = getRendererAdaptiveSupport(true);
            int[] selectedTracks = getSelectedTracks();
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onTracksChanged(time, infos, support, exceedingSupport, selectedTracks);
            }
        }

        @Override
        public void S(m0.c_2.a_2 eventTime, long totalProcessingOffsetUs, int frameCount) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoFrameProcessingOffset(time, totalProcessingOffsetUs, frameCount);
            }
        }

        @Override
        public void T(m0.c_2.a_2 eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmKeysRestored(time);
            }
        }

        @Override
        public void T0(m0.c_2.a_2 eventTime, PlaybackException error) {
            m0.b_2.O(this, eventTime, error);
        }

        @Override
        public void U(m0.c_2.a_2 eventTime, h_2 loadEventInfo, e1.i_2 mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onLoadCompleted(time, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void U0(m0.c_2.a_2 eventTime, int volume, boolean muted) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDeviceVolumeChanged(time, volume, muted);
            }
        }

        @Override
        public void V0(i0_2 newTimeline, int reason) {
            // The timeline is stored before the masking offset is computed, since
            // updateMaskingOffset reads the field.
            timeline = newTimeline;
            updateMaskingOffset();
            mediaSourceManager.getLiveWindowTracker().setLive(v7.c_2.b(newTimeline, timelineWindow));
            for (Player.PlayerListener listener : listeners) {
                listener.onTimelineChanged(reason);
            }
            Object manifest = exoPlayer != null ? exoPlayer.o() : null;
            // Ad playback state gets the new timeline and manifest. Its change callback may
            // rebuild the masking periods.
            adPlaybackState.c(newTimeline, manifest);
            if (debugLogging) {
                i0_2.b_2 period = new i0_2.b_2();
                Log.v(TAG, "timeline { periods {");
                int windowIndex = 0;
                for (int periodIndex = 0; periodIndex < newTimeline.i(); periodIndex++) {
                    newTimeline.g(periodIndex, period, true);
                    Log.v(TAG, "\t[" + period.b + "] id: " + period.a + ", pos: " + period.n() + ", dur: " + period.j());
                }
                Log.v(TAG, "}");
                Log.v(TAG, "windows {");
                for (; windowIndex < newTimeline.p(); windowIndex++) {
                    newTimeline.n(windowIndex, timelineWindow);
                    Log.v(TAG,
                            "\t[" + windowIndex + "] pos: " + v7.c_2.c(timelineWindow.f) + ", dur: " + timelineWindow.d() + ", def: " + timelineWindow.b() + ", dyn: "
                            + timelineWindow.i + ", live: " + timelineWindow.g());
                }
                Log.v(TAG, "} }");
            }
        }

        @Override
        public void W(m0.c_2.a_2 eventTime, l0.b_2 decoderCounters) {
            // Disabling video clears the counters and format, so the statistics and frame poll
            // stop using stale values.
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
        public void X(m0.c_2.a_2 eventTime, String decoderName, long initializationDurationMs) {
            m0.b_2.b0(this, eventTime, decoderName, initializationDurationMs);
        }

        @Override
        public void X0(m0.c_2.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioDecoderInitialized(time, decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        public void Y(m0.c_2.a_2 eventTime, Exception error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoCodecError(time, error);
            }
        }

        @Override
        public void Y0(m0.c_2.a_2 eventTime, long playoutStartSystemTimeMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioPositionAdvancing(time, playoutStartSystemTimeMs);
            }
        }

        @Override
        public void Z(m0.c_2.a_2 eventTime, v_2 mediaItem, int reason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onMediaItemTransition(time, reason);
            }
        }

        @Override
        public void Z0(m0.c_2.a_2 eventTime, l0.b_2 decoderCounters) {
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
        public void a0(m0.c_2.a_2 eventTime, c0_2.e_2 oldPosition, c0_2.e_2 newPosition, int reason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            // Positions whose window index falls outside the event's timeline are reported as
            // TIME_UNSET.
            long oldPositionMs = oldPosition.c < eventTime.b.p() ? positionCalculator.toRelativePosition(eventTime.b, oldPosition.c, oldPosition.g) : TIME_UNSET;
            long newPositionMs = newPosition.c < eventTime.b.p() ? positionCalculator.toRelativePosition(eventTime.b, newPosition.c, newPosition.g) : TIME_UNSET;
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPositionDiscontinuity(time, oldPositionMs, newPositionMs, reason);
            }
        }

        @Override
        public void a1(int width, int height) {
            d0_2.p(this, width, height);
        }

        @Override
        public void b0(m0.c_2.a_2 eventTime, Exception error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmSessionManagerError(time, error);
            }
        }

        @Override
        public void b1(m0.c_2.a_2 eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmKeysRemoved(time);
            }
        }

        @Override
        public void c(androidx.media3.common.y_2 metadata) {
            for (Player.MetadataListener listener : metadataListeners) {
                listener.onMetadata(metadata);
            }
        }

        @Override
        public void c0(m0.c_2.a_2 eventTime, Format format) {
            m0.b_2.g0(this, eventTime, format);
        }

        @Override
        public void c1(m0.c_2.a_2 eventTime, int value) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onRepeatModeChanged(time, value);
            }
        }

        @Override
        public void d(boolean value) {
            d0_2.o(this, value);
        }

        @Override
        public void d0(m0.c_2.a_2 eventTime, l0.b_2 decoderCounters) {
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
        public void d1(c0_2 player, m0.c_2.b_2 events) {
            m0.b_2.A(this, player, events);
        }

        @Override
        public void e0(m0.c_2.a_2 eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmSessionReleased(time);
            }
        }

        @Override
        public void e1(c0_2.b_2 commands) {
            d0_2.a(this, commands);
        }

        @Override
        public void f(List cues) {
            d0_2.b(this, cues);
        }

        @Override
        public void f0(m0.c_2.a_2 eventTime, boolean value) {
            m0.b_2.G(this, eventTime, value);
        }

        @Override
        public void f1(m0.c_2.a_2 eventTime, int value) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPlaybackSuppressionReasonChanged(time, value);
            }
        }

        @Override
        public void g(p0_2 videoSize) {
            // Without a video format, listeners get the empty size from p0_2.e instead of a
            // leftover size.
            if (videoFormat == null) {
                videoSize = p0_2.e;
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onVideoSizeChanged(videoSize.a, videoSize.b, videoSize.c, videoSize.d);
            }
        }

        @Override
        public void g0(boolean value) {
            for (Player.PlayerListener listener : listeners) {
                listener.onIsPlayingChanged(value);
            }
        }

        @Override
        public void g1(c0_2.e_2 oldPosition, c0_2.e_2 newPosition, int reason) {
            // Only discontinuity reasons 1 and 2 count down pending seeks, and never below zero.
            if ((reason == 1 || reason == 2) && pendingSeekCount > 0) {
                pendingSeekCount--;
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onPositionDiscontinuity(reason);
            }
        }

        @Override
        public void h0(m0.c_2.a_2 eventTime, Format format, l0.c_2 decoderReuseEvaluation) {
            audioFormat = format;
            trackReporter.onFormatChanged(0, format);
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioInputFormatChanged(time, format, decoderReuseEvaluation);
            }
        }

        @Override
        public void h1(m0.c_2.a_2 eventTime, String decoderName) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onAudioDecoderReleased(time, decoderName);
            }
        }

        @Override
        public void i(boolean playWhenReady, int state) {
            d0_2.l(this, playWhenReady, state);
        }

        @Override
        public void i0(m0.c_2.a_2 eventTime) {
            m0.b_2.U(this, eventTime);
        }

        @Override
        public void i1(m0.c_2.a_2 eventTime, int state) {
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
        public void j(boolean value) {
            d0_2.g(this, value);
        }

        @Override
        public void j0(m0.c_2.a_2 eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onBandwidthEstimate(time, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            }
        }

        @Override
        public void j1(m0.c_2.a_2 eventTime, int width, int height) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onSurfaceSizeChanged(time, width, height);
            }
        }

        @Override
        public void k0(m0.c_2.a_2 eventTime, x_2 mediaMetadata) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onMediaMetadataChanged(time, mediaMetadata);
            }
        }

        @Override
        public void k1(m0.c_2.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoDecoderInitialized(time, decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        public void l(int value) {
            d0_2.m(this, value);
        }

        @Override
        public void l0(m0.c_2.a_2 eventTime, boolean playWhenReady, int state) {
            m0.b_2.Q(this, eventTime, playWhenReady, state);
        }

        @Override
        public void m0(androidx.media3.common.m0_2 tracks) {
            if (debugLogging) {
                Log.i(TAG, "onTracksChanged (player)");
            }
            Player.TrackInfo[][] infos = getTrackInfos();
            int[] support = getRendererAdaptiveSupport(false);
            for (Player.PlayerListener listener : listeners) {
                listener.onTracksChanged(infos, support);
            }
            // Listeners see the tracks before the selection is updated.
            trackReporter.updateSelection(debugLogging);
        }

        @Override
        public void m1(m0.c_2.a_2 eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onSeekStarted(time);
            }
        }

        @Override
        public void n0(c0_2 player, c0_2.c_2 events) {
            d0_2.e(this, player, events);
        }

        @Override
        public void n1(m0.c_2.a_2 eventTime, androidx.media3.common.l_2 deviceInfo) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDeviceInfoChanged(time, deviceInfo);
            }
        }

        @Override
        public void o0(m0.c_2.a_2 eventTime, boolean playWhenReady, int reason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPlayWhenReadyChanged(time, playWhenReady, reason);
            }
        }

        @Override
        public void o1(m0.c_2.a_2 eventTime, String decoderName) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoDecoderReleased(time, decoderName);
            }
        }

        @Override
        public void p(e0.b_2 cueGroup) {
            for (Player.CuesListener listener : cuesListeners) {
                listener.onCues(cueGroup.a);
            }
        }

        @Override
        public void p0(m0.c_2.a_2 eventTime, String decoderName, long initializationDurationMs) {
            m0.b_2.b(this, eventTime, decoderName, initializationDurationMs);
        }

        @Override
        public void p1(m0.c_2.a_2 eventTime, e0.b_2 cueGroup) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onCues(time, cueGroup);
            }
        }

        @Override
        public void q(int value) {
            d0_2.n(this, value);
        }

        @Override
        public void q0(m0.c_2.a_2 eventTime, p0_2 videoSize) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoSizeChanged(time, videoFormat == null ? p0_2.e : videoSize);
            }
        }

        @Override
        public void q1(m0.c_2.a_2 eventTime, int state) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDrmSessionAcquired(time, state);
            }
        }

        @Override
        public void r() {
            // A rendered frame ends one pending seek, but only while video is active. The state 3
            // handler covers the case without video.
            if (videoFormat != null && pendingSeekCount > 0) {
                pendingSeekCount--;
            }
            for (Player.PlayerListener listener : listeners) {
                listener.onRenderedFirstFrame();
            }
        }

        @Override
        public void r0(m0.c_2.a_2 eventTime, Format format) {
            m0.b_2.g(this, eventTime, format);
        }

        @Override
        public void r1(int volume, boolean muted) {
            d0_2.d(this, volume, muted);
        }

        @Override
        public void s0(androidx.media3.common.l_2 deviceInfo) {
            d0_2.c(this, deviceInfo);
        }

        @Override
        public void s1(boolean value) {
            d0_2.f(this, value);
        }

        @Override
        public void t0(v_2 mediaItem, int reason) {
            // On reason 3, pending seeks are capped at 1, so a single remaining event ends
            // masking.
            if (reason == 3 && pendingSeekCount > 1) {
                pendingSeekCount = 1;
            }
        }

        @Override
        public void t1(m0.c_2.a_2 eventTime, b0_2 playbackParameters) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onPlaybackParametersChanged(time);
            }
        }

        @Override
        public void u0(m0.c_2.a_2 eventTime, h_2 loadEventInfo, e1.i_2 mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onLoadCanceled(time, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void u1(m0.c_2.a_2 eventTime, AudioSink.a_2 audioTrackConfig) {
            m0.b_2.k(this, eventTime, audioTrackConfig);
        }

        @Override
        public void v0(m0.c_2.a_2 eventTime, int value) {
            m0.b_2.R(this, eventTime, value);
        }

        @Override
        public void w0(m0.c_2.a_2 eventTime, Format format, l0.c_2 decoderReuseEvaluation) {
            // Stored before the listener check, so the statistics and first-frame counting see the
            // format.
            videoFormat = format;
            trackReporter.onFormatChanged(1, format);
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onVideoInputFormatChanged(time, format, decoderReuseEvaluation);
            }
        }

        @Override
        public void x(PlaybackException error) {
            if (isReleaseTimeout(error, false)) {
                return;
            }
            PlaybackException wrappedError = wrapBehindLiveWindowError(error);
            for (Player.PlayerListener listener : listeners) {
                listener.onPlayerError(wrappedError);
            }
        }

        @Override
        public void x0(m0.c_2.a_2 eventTime, e1.i_2 mediaLoadData) {
            int trackType = mediaLoadData.b;
            // Only track types 0 and 2 change the downloading format.
            if (trackType == 0 || trackType == 2) {
                downloadFormat = mediaLoadData.c;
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
        public void y0(m0.c_2.a_2 eventTime, int droppedFrames, long elapsedMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            PlaybackEventListener.EventTime time = toEventTime(eventTime);
            for (PlaybackEventListener listener : analyticsListeners) {
                listener.onDroppedVideoFrames(time, droppedFrames, elapsedMs);
            }
        }

        @Override
        public void z0(float volume) {
            d0_2.q(this, volume);
        }
    }
}
