/*
 * Bridges native playback calls to one media player that runs on its own handler thread, and
 * reports player events back to native code through two native handles. Most @UsedByNative entry
 * points wrap their work in a SyncTask and block until the player thread has run it; surface
 * clearing instead runs on the main thread through mainExecutor. init only stores a URL and builds
 * the player. The load begins when seek is called in PREPARED mode: the URL's query parameters
 * become a Player.MediaRequest, saved SessionState is merged in, and the request goes either to
 * the internal player or, when an input parameter names a content media id, to TvPlayerController.
 * playerMode goes IDLE to PREPARED on init, to EXOPLAYER or TUNER on load, back to PREPARED on
 * stop and to IDLE on release. Delayed tasks on the player thread drive media-info reports, start
 * timeouts, deferred quick-start stops, prepare retries and surface checks.
 */
package tv.caldalin.framework;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import captions.CaptionStyle;

import dev.cobalt.coat.CobaltActivity;
import dev.cobalt.util.UsedByNative;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import platform.IPlatformSettingsService;

import tv.caldalin.smlexoplayer.OfflineMediaManager;
import tv.caldalin.smlexoplayer.PlaybackEventAdapter;
import tv.caldalin.smlexoplayer.PlaybackEventListener.EventTime;
import tv.caldalin.smlexoplayer.Player;
import tv.caldalin.smlexoplayer.StreamStatistics;

class PlayerProxy {

    private static final String TAG = "PlayerProxy";

    /**
     * Floor for the player's target buffer, in megabytes; computeTargetBufferSize multiplies it by
     * 1048576, so 40 becomes 41943040 bytes.
     */
    private static final int DEFAULT_INTERNAL_BUFFER_MIN_SIZE_MB = 40;

    /**
     * Timeout in milliseconds passed to the main-thread surface clear in resetVideoSurface when
     * the app is in foreground and the UI thread is not busy; in every other case 0 is passed
     * instead.
     */
    private static final long MIN_SURFACE_RESET_TIMEOUT_NORMAL  = 1000;

    /**
     * Period of reportMediaInfo, which re-posts itself after each run, so native code gets about
     * five position reports per second while the task stays scheduled.
     */
    private static final long MEDIA_INFO_UPDATE_INTERVAL        =  200;
    /**
     * How long stopInternal keeps a quick-start player paused before onDelayedStop really stops
     * it; a new load within this window can reuse the running player.
     */
    private static final long QUICK_PLAY_STOP_TIMEOUT           =  200;

    /**
     * Step between startPlayback retries while a surface reset is outstanding; with
     * surfaceRetryCount starting at 200, the wait is bounded near 200 * 10 = 2000 ms.
     */
    private static final long PREPARE_RETRY_STEP                =   10;
    /**
     * Period of checkSurface, which re-arms itself with this delay after every run;
     * scheduleSurfaceCheck also uses it for the first check after a load.
     */
    private static final long PREPARE_RETRY_TIME                = 3000;

    /**
     * Quick start is refused when more than 15 * 60 * 1000 = 900000 ms have passed since the last
     * full prepare, so a fresh player is built at least that often.
     */
    private static final long FORCE_NON_QUICK_PLAY_INTERVAL     = 15 * 60 * 1000;

    /**
     * Has no members; it carries the native-use annotation only.
     */
    @UsedByNative
    private static class ProxyArgs {
    }

    /**
     * Player state - idling, player isn't used
     */
    private static final int PROXY_MODE_IDLE = 0;

    /**
     * Player is prepared but is in the idling state.
     */
    private static final int PROXY_MODE_PREPARED = 1;

    /**
     * Custom playback
     */
    private static final int PROXY_MODE_EXOPLAYER = 2;

    /**
     * Tuner playback
     */
    private static final int PROXY_MODE_TUNER = 3;

    /**
     * Playback settings saved across a suspend so that reopening the same URL can resume them.
     * suspendPlayer sets pending, applySessionState reads the fields and clears pending, and
     * applySmlNativeContext wipes everything for a new native session. Track fields hold -1 when
     * no choice was made, and absolutePosition holds C.TIME_UNSET when no position was saved.
     */
    private static class SessionState {
        // restore last playback position after recreating exoplayer
        public boolean restorePosition;
        // the session should be restored when the same source is opened again
        public boolean pending;
        // source
        public String url;
        // position
        public long absolutePosition;
        /**
         * Whether the saved position came from a raw seek; on restore applySessionState only logs
         * a warning when it is set.
         */
        public boolean absoluteSeek;
        /**
         * Written by applyPlayWhenReady; a restored session starts with playWhenReady equal to
         * !paused.
         */
        public boolean paused;
        // selected tracks
        public int audioTrack;
        public int videoTrack;
        public int textTrack;

        private SessionState() {
            resetState();
        }
        /**
         * Shared by the constructor and applySmlNativeContext so both start from the same empty
         * session: no URL, no position, not paused and no track choices.
         */
        private void resetState() {
            restorePosition = false;
            pending = false;
            url = "";
            absolutePosition = C.TIME_UNSET;
            absoluteSeek = false;
            paused = false;
            audioTrack = -1;
            videoTrack = -1;
            textTrack = -1;
        }
    }

    /**
     * Editable copy of the caption style. setSubtitlesStyle changes one field at a time and then
     * builds a new CaptionStyle from all fields, so earlier changes are kept. Every field starts
     * from CaptionStyle.DEFAULT.
     */
    private static class SubtitleStyle {

        public int fontColor;
        public int backgroundColor;
        public int edgeColor;
        public int fontSize;
        public int letterSpacing;
        public Typeface typeface;

        private SubtitleStyle() {
            final CaptionStyle defaultStyle = CaptionStyle.DEFAULT;
            this.fontColor = defaultStyle.fontColor;
            this.backgroundColor = defaultStyle.backgroundColor;
            this.edgeColor = defaultStyle.edgeColor;
            this.fontSize = defaultStyle.fontSize;
            this.letterSpacing = defaultStyle.letterSpacing;
            this.typeface = defaultStyle.typeface;
        }
    }

    /**
     * Used for system services, package info, assets and the subtitle renderer; it is never
     * replaced after construction.
     */
    private final Context context;

    /**
     * Handle for proxy-level native callbacks (state, size, first frame, errors, media info); 0
     * until setNativeContext stores one on the player thread.
     */
    private long nativeContext;
    /**
     * Handle for session-level native callbacks such as subtitles, stalls, seeks, tracks,
     * authentication and the URL creator calls; storing a new one also resets sessionState.
     */
    private long smlNativeContext;

    /**
     * Built lazily by initPlayer and set to null by releasePlayer; most helpers check it for null
     * and return 0, -1, null or the pending field instead.
     */
    private Player player;
    private final ExtendedStarboardBridge starboardBridge;

    /**
     * Main-looper handler; SurfaceResetCallback posts the delayed completion of a surface clear
     * through it.
     */
    final Handler mainHandler;

    /**
     * Dedicated looper thread on which player work runs; release quits it, after which no SyncTask
     * can run on it.
     */
    private final HandlerThread playerThread;
    /**
     * Handler on the player thread; every delayed task in this class is posted to and removed from
     * it.
     */
    private final Handler playerHandler;

    /**
     * Runs SyncTask bodies on playerHandler, so callers from native threads block until the player
     * thread has done the work.
     */
    private final SyncTask.TaskExecutor playerExecutor;
    /**
     * Main-looper executor; in this class resetVideoSurface is the only user, to run
     * clearVideoSurface on the UI thread.
     */
    private final SyncTask.TaskExecutor mainExecutor;

    // delayed tasks posted to the player thread
    private final Runnable mediaInfoUpdateTask;
    /**
     * Each delayed task is stored once in the constructor so removeCallbacks can find and cancel
     * the same Runnable instance that was posted; a fresh method reference would not match.
     */
    private final Runnable startTimeoutTask;
    private final Runnable delayedStopTask;
    private final Runnable prepareRetryTask;
    private final Runnable surfaceCheckTask;

    /**
     * Kept across loads while the license URL stays the same; applyDrmCallback replaces it when
     * the URL changes and clears its headers on every load.
     */
    private DrmLicenseProxy drmCallback;
    private final PlayerListener playerListener;
    /**
     * Set to true in the constructor; when true openSource starts a profiling run for each source.
     */
    private final boolean profilerEnabled;
    private final ProfilingListener analyticsListener;
    /**
     * Enabled by onPlaybackResumed, disabled by suspendPlayer, stopped when the player goes idle
     * and tagged with the media id when it becomes ready.
     */
    private final PlaybackStatsReporter statsReporter;
    /**
     * When true, resetVideoSurface also asks the activity to clear the surface and waits for a
     * holder callback; it defaults to true on low-RAM devices.
     */
    private boolean recreateSurface;
    private final SessionState sessionState;
    /**
     * Consulted by isDigitalAudioOutput; while null, digital output is assumed.
     */
    private IPlatformSettingsService audioOutputManager = null;

    // whether the application is in foreground
    private boolean foreground;
    /**
     * elapsedRealtime of the last prepare that did not reuse a quick-start player. It starts at 0,
     * so once the device has been up more than 15 minutes, the first quick-start load is turned
     * into a full prepare by buildSourceConfig.
     */
    private long lastPrepareTime;

    // player runtime state
    private SurfaceHolder surfaceHolder;
    /**
     * Remaining 10 ms retries while startPlayback waits for an old surface to be reset; openSource
     * sets it to 200 and startPlayback zeroes it once it proceeds.
     */
    private int surfaceRetryCount;
    /**
     * URL of the next load, set by init and restartStream. startPlayback sets it to null after
     * building the request, so later openSource or startPlayback calls do nothing until a new URL
     * arrives.
     */
    private String sourceUrl;

    // source-related state (skip reports unrelated to the current session)
    private String currentUrl;
    /**
     * One of the PROXY_MODE constants; decides which backend answers track queries and what seek,
     * stop and play calls do.
     */
    private int playerMode;
    /**
     * Mode saved when a stop was deferred (EXOPLAYER), or PREPARED when no deferred stop is
     * pending. onDelayedStop stops the player only if it reads EXOPLAYER here, and startPlayback
     * reuses the running player only in that case.
     */
    private int pendingMode;
    /**
     * True between onVideoDecoderInitialized and onVideoDecoderReleased. Stop paths call
     * resetSurface themselves only while it is false; a decoder release while it is true and the
     * player is idle schedules the reset instead.
     */
    private boolean videoDecoderReady;
    /**
     * Set by restartStream and cleared by any seek; while set, onPlayerError does not try the
     * quick-start auto restart again.
     */
    private boolean restarting;
    /**
     * Counts entries into the buffering state. startPlayback sets it to -1 so the load's first
     * buffering makes it 0, and each seek subtracts one beforehand; after a load, one seek and one
     * real stall it reads 1. fillStreamStatistics reports negatives as 0.
     */
    private int bufferingCount;
    /**
     * True once the current load reached the ready state; the quick-start error restart only
     * applies before that.
     */
    private boolean playbackStarted;
    /**
     * When true, stop only pauses the player and defers the real stop, so a reload soon after can
     * reuse it. Off by default on low-RAM devices.
     */
    private boolean quickStart;

    // backend-dependant media info
    private int playbackState;

    // subtitles
    private boolean subtitlesEnabled;
    /**
     * Receives cues from the player and passes them to subtitleRenderer while subtitles are
     * enabled.
     */
    private final SubtitleListener subtitleListener;
    /**
     * Turns cues into SubtitlePacket objects sent back to native; it also holds text size, letter
     * spacing, style and bounds.
     */
    private final SubtitleRenderer subtitleRenderer;
    private final SubtitleStyle subtitleStyle;

    // audio
    private boolean muted;

    // rendering
    private Rect videoRect;
    /**
     * Last bounds passed to the renderer; setSubtitleBounds compares against it to skip unchanged
     * updates.
     */
    private Rect subtitleRect;
    /**
     * 3 fits the video inside videoRect keeping its shape, 2 zooms it to fill, and any other value
     * uses the whole rect; getVideoDisplayRect applies the choice. Starts at 3.
     */
    private int videoAspectRatioType;
    /**
     * Display width over height of the video, stored by onVideoSizeChanged; 1 when the reported
     * height is 0.
     */
    private float pixelAspectRatio;

    // debugging
    private boolean debugLogsEnabled;
    /**
     * True between startProfiler and stopProfiler; the profiling listener records tasks only while
     * it is set.
     */
    private boolean profilerActive;

    // miscellaneous
    private boolean keepScreenOnAlways;
    /**
     * Defaults to true; with it the screen stays on only while the player is ready (state 3) and
     * playWhenReady is set.
     */
    private boolean keepScreenOnWhilePlaying;
    /**
     * Holds a repeat request made before the player exists; initPlayer applies it and resets this
     * field, after which the player holds the value.
     */
    private boolean repeatMode;

    /**
     * Backend for TUNER mode; track calls are forwarded with type 0 for audio and 2 for text, and
     * it also receives caption, screen-on and overlay requests.
     */
    private final TvPlayerController tvPlayerController;

    /**
     * Handed to each load as its configStore so the player can call back into native URL creator
     * functions.
     */
    private final UrlCreatorBridge urlCreatorBridge;

    /**
     * Implements the player's ConfigStore by forwarding each call to one native function with
     * smlNativeContext, so its results depend on the native session that is current when the
     * player calls.
     */
    private class UrlCreatorBridge implements Player.ConfigStore {
        @Override
        public void setUserAgent(String label) {
            nativeUrlCreatorSetUrl(smlNativeContext, label);
        }
        @Override
        public boolean isOffline() {
            return nativeUrlCreatorIsUrlAccepted(smlNativeContext);
        }
        @Override
        public String getLabel(int retry) {
            // The retry argument is passed through as the native timeout parameter, and the
            // returned label comes straight from native code.
            return nativeUrlCreatorWaitForUrl(smlNativeContext, retry);
        }
        @Override
        public int getRetryCount() {
            // Reports the native default timeout as the retry count.
            return nativeUrlCreatorDefaultTimeout(smlNativeContext);
        }
        @Override
        public void setValidityWindow(Date start, Date expiration) {
            nativeUrlCreatorModifyUrlDate(smlNativeContext, start, expiration);
        }
    }

    /**
     * Stores the URL and builds the player on the player thread, blocking until done; nothing is
     * loaded yet. The load starts when seek is called in PREPARED mode, which calls openSource
     * with this URL.
     */
    @UsedByNative
    private boolean init(String url) {

        // Written before the SyncTask is queued; openSource reads it later on the player thread.
        this.sourceUrl = url;

        return new SyncTask<>(this::initPlayer)
            .runAndWait(playerExecutor);
    }

    /**
     * Builds the player once between releases, wiring the state, analytics and cue listeners and
     * the buffer size, then moves to PREPARED and restarts media-info reports. A second call keeps
     * the existing player but still resets the mode.
     */
    private Boolean initPlayer() {

        if (this.player == null) {

            this.player = new Player(context);
            this.player.addListener(this.playerListener);
            this.player.setDebugLogsEnabled(this.debugLogsEnabled);
            this.player.addAnalyticsListener(this.analyticsListener);
            this.player.addCuesListener(this.subtitleListener);

            // Bytes, not megabytes; computeTargetBufferSize returns -1 when the package lookup
            // fails and that value is passed on as is.
            final int requiredBufferSize = this.computeTargetBufferSize();
            // Integer division for the log only: 125829120 bytes prints as 120M.
            Log.i(TAG, "Player target buffer size is " + requiredBufferSize / 1048576 + "M");
            this.player.setTargetBufferSize(requiredBufferSize);

            // Seeds the cached state so that the first onPlayerStateChanged forwards only a real
            // change.
            this.playbackState = this.player.getPlaybackState();

            // Applies a mute requested before the player existed and clears the pending flag,
            // because isMuted reads the player from now on.
            if (this.muted) {
                this.player.setMute(true);
                this.muted = false;
            }

            // Same hand-over as for mute: the pending repeat request moves into the player.
            if (this.repeatMode) {
                this.player.setRepeatMode(true);
                this.repeatMode = false;
            }
        }

        // Set even when the player already existed, so init also ends any EXOPLAYER or TUNER mode
        // without stopping the player.
        this.playerMode = PROXY_MODE_PREPARED;

        // Cancelling before scheduling keeps at most one media-info task pending, however often
        // init is called.
        this.cancelMediaInfoUpdates();
        this.scheduleMediaInfoUpdates();

        return true;
    }

    // track types: 0 - audio, 1 - video, 2 - text

    private Boolean selectAudioTrack(int index) {
        // The index must be below the player's audio track count; on success it is saved in
        // sessionState so a resumed session reselects the same track.
        if (this.player != null && index < this.player.getTrackCount(0)) {
            this.player.selectTrack(0, index);
            this.sessionState.audioTrack = index;
            return true;
        } else {
            return false;
        }
    }

    private Boolean selectVideoTrack(int index) {
        // Same rule as audio, for track type 1; the saved index lets a resumed session reselect
        // the video track.
        if (this.player != null && index < this.player.getTrackCount(1)) {
            this.player.selectTrack(1, index);
            this.sessionState.videoTrack = index;
            return true;
        } else {
            return false;
        }
    }

    private Boolean selectTextTrack(int index) {
        // Same rule as audio, for track type 2; the saved index lets a resumed session reselect
        // the subtitle track.
        if (this.player != null && index < this.player.getTrackCount(2)) {
            this.player.selectTrack(2, index);
            this.sessionState.textTrack = index;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches by mode: the internal player on the player thread, the tuner controller on the
     * calling thread, false when idle or prepared.
     */
    @UsedByNative
    private boolean setSelectedAudioTrack(int index) {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(() -> this.selectAudioTrack(index))
                .runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.selectTrack(0, index);
        } else {
            return false;
        }
    }

    /**
     * Unlike audio and text, video selection ignores playerMode and always goes to the internal
     * player, returning false when none exists.
     */
    @UsedByNative
    private boolean setSelectedVideoTrack(int index) {
        return new SyncTask<>(() -> this.selectVideoTrack(index))
            .runAndWait(this.playerExecutor);
    }

    /**
     * Same dispatch as audio, with text type 2 for the tuner controller.
     */
    @UsedByNative
    private boolean setSelectedTextTrack(int index) {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(() -> this.selectTextTrack(index))
                .runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.selectTrack(2, index);
        } else {
            return false;
        }
    }

    /**
     * Returns null outside EXOPLAYER and TUNER modes, or when the index is past the internal
     * player's audio track count.
     */
    @UsedByNative
    private Player.TrackInfo getAudioTrack(int index) {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(() -> this.audioTrackInfo(index))
                .runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.getTrackInfo(0, index);
        } else {
            return null;
        }
    }

    /**
     * Ignores playerMode; null when there is no player or the index is past the video track count.
     */
    @UsedByNative
    private Player.TrackInfo getVideoTrack(int index) {
        return new SyncTask<>(() -> this.videoTrackInfo(index))
            .runAndWait(this.playerExecutor);
    }

    /**
     * Same dispatch as getAudioTrack, with text type 2 for the tuner controller.
     */
    @UsedByNative
    private Player.TrackInfo getTextTrack(int index) {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(() -> this.textTrackInfo(index))
                .runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.getTrackInfo(2, index);
        } else {
            return null;
        }
    }

    /**
     * Track count from the active backend; 0 when idle or prepared.
     */
    @UsedByNative
    private int getAudioTrackCount() {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(this::audioTrackCount).runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.getTrackCount(0);
        } else {
            return 0;
        }
    }

    /**
     * Ignores playerMode and asks the internal player directly; 0 when it does not exist.
     */
    @UsedByNative
    private int getVideoTrackCount() {
        return new SyncTask<>(this::videoTrackCount).runAndWait(this.playerExecutor);
    }

    @UsedByNative
    private int getTextTrackCount() {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(this::textTrackCount).runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.getTrackCount(2);
        } else {
            return 0;
        }
    }

    /**
     * In TUNER mode the playing and the selected audio queries both return the controller's
     * selected index.
     */
    @UsedByNative
    private int getPlayingAudioTrack() {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(this::playingAudioTrackIndex).runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.getSelectedTrackIndex(0);
        } else {
            return -1;
        }
    }

    /**
     * Ignores playerMode; -1 when there is no player.
     */
    @UsedByNative
    private int getPlayingVideoTrack() {
        return new SyncTask<>(this::playingVideoTrackIndex).runAndWait(this.playerExecutor);
    }

    @UsedByNative
    private int getPlayingTextTrack() {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(this::playingTextTrackIndex).runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.getSelectedTrackIndex(2);
        } else {
            return -1;
        }
    }

    /**
     * Reads the player's selected track, a separate player query from the playing track; -1 when
     * idle or prepared.
     */
    @UsedByNative
    private int getSelectedAudioTrack() {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(this::selectedAudioTrackIndex).runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.getSelectedTrackIndex(0);
        } else {
            return -1;
        }
    }

    /**
     * Ignores playerMode; -1 when there is no player.
     */
    @UsedByNative
    private int getSelectedVideoTrack() {
        return new SyncTask<>(this::selectedVideoTrackIndex).runAndWait(this.playerExecutor);
    }

    @UsedByNative
    private int getSelectedTextTrack() {
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            return new SyncTask<>(this::selectedTextTrackIndex).runAndWait(this.playerExecutor);
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            return this.tvPlayerController.getSelectedTrackIndex(2);
        } else {
            return -1;
        }
    }

    /**
     * Position relative to the stream's start time: a start time of 1000 and a position of 5000
     * gives 4000. Returns 0 when there is no player.
     */
    @UsedByNative
    private long getCurrentPosition() {
        return new SyncTask<>(this::getPlaybackPosition).runAndWait(this.playerExecutor);
    }

    /**
     * Absolute position in the raw or normal time base as chosen; C.TIME_UNSET comes back as 0.
     */
    @UsedByNative
    private long getCurrentPositionRaw(boolean raw) {
        return new SyncTask<>(() -> this.readPosition(raw)).runAndWait(this.playerExecutor);
    }

    /**
     * Duration straight from the player, or 0 without one.
     */
    @UsedByNative
    private long getDuration() {
        return new SyncTask<>(this::getDurationValue).runAndWait(this.playerExecutor);
    }

    /**
     * Start time in the raw or normal time base; C.TIME_UNSET and a missing player both give 0.
     */
    @UsedByNative
    private long getStartTime(boolean raw) {
        return new SyncTask<>(() -> this.readStartTime(raw)).runAndWait(this.playerExecutor);
    }

    /**
     * Null when there is no player.
     */
    @UsedByNative
    private StreamStatistics getStreamStatistics() {
        return new SyncTask<>(this::currentStreamStatistics).runAndWait(this.playerExecutor);
    }

    /**
     * Reads the player, or the pending flag before the player exists.
     */
    @UsedByNative
    private boolean getMute() {
        return new SyncTask<>(this::isMuted).runAndWait(this.playerExecutor);
    }

    @UsedByNative
    private boolean getRepeatMode() {
        return new SyncTask<>(this::isRepeatMode).runAndWait(this.playerExecutor);
    }

    /**
     * Read on the calling thread without a SyncTask, as are the other flag getters below.
     */
    @UsedByNative
    private boolean getKeepScreenOnEternally() {
        return this.keepScreenOnAlways;
    }

    @UsedByNative
    private boolean getKeepScreenOnWhilePlaying() {
        return this.keepScreenOnWhilePlaying;
    }

    @UsedByNative
    private boolean getQuickStart() {
        return this.quickStart;
    }

    @UsedByNative
    private boolean getRecreateSurfaceBetweenSessions() {
        return this.recreateSurface;
    }

    @UsedByNative
    private boolean getSubtitlesEnabled() {
        return this.subtitlesEnabled;
    }

    @UsedByNative
    private int getVideoAspectRatioType() {
        return this.videoAspectRatioType;
    }

    /**
     * Returns null only to fit the SyncTask producer shape.
     */
    private Object enableStatsReporting() {
        this.statsReporter.setReportingEnabled(true);
        return null;
    }

    /**
     * Marks the session pending so the next open of the same URL restores position, pause state
     * and tracks; then turns off stats and stops and releases the player.
     */
    private Object suspendPlayer() {
        this.sessionState.pending = true;
        this.statsReporter.setReportingEnabled(false);
        this.stopPlayer();
        return null;
    }

    /**
     * Receives core player callbacks and turns them into native reports, screen-on changes, stall
     * counts, surface resets and error recovery.
     */
    private class PlayerListener extends Player.NoOpPlayerListener {

        // error types reported to the native part
        private final int sourceErrorType = 0;
        /**
         * Error type 1 for nativeOnProxyError; source errors use 0.
         */
        private final int otherErrorType = 1;

        /**
         * Reports to native the display width (stored width times the pixel ratio) with the codec,
         * and stores the display aspect used by getVideoDisplayRect. Example: 1440x1080 with ratio
         * 1.3333 reports 1920x1080 and stores about 1.78.
         */
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

            Log.i(TAG, "onVideoSizeChanged: " + Integer.toString(width) + "x" + Integer.toString(height)
                + " AR=" + Float.toString(pixelWidthHeightRatio));

            final Format videoFormat = player != null ? player.getVideoFormat() : null;
            final String codec = videoFormat != null ? videoFormat.sampleMimeType : null;

            // A height of 0 falls back to 1 instead of dividing by zero.
            PlayerProxy.this.pixelAspectRatio = (height == 0) ? 1 : (width * pixelWidthHeightRatio / height);

            PlayerProxy.this.nativeOnProxyVideoSizeChanged(PlayerProxy.this.nativeContext,
                (int)(width * pixelWidthHeightRatio), height, codec);

            // The session handle only gets a signal; the size values go through the proxy handle
            // above.
            PlayerProxy.this.nativeOnVideoSizeChanged(PlayerProxy.this.smlNativeContext);
        }

        /**
         * No track data crosses to native here; only the change is signalled.
         */
        @Override
        public void onTracksChanged(Player.TrackInfo[][] trackInfo, int[] disabledTrackTypes) {
            PlayerProxy.this.nativeOnTracksChanged(
                PlayerProxy.this.smlNativeContext);
        }

        /**
         * Keeps the screen on when keepScreenOnAlways is set, or when keep-on-while-playing is set
         * and the player is ready (3) with playWhenReady. The native report and the state-specific
         * steps run only when the state actually changed.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // states: 1 - idle, 2 - buffering, 3 - ready, 4 - ended
            final boolean keepScreenOnCurrent = PlayerProxy.this.keepScreenOnAlways ||
                (
                    PlayerProxy.this.keepScreenOnWhilePlaying &&
                        playbackState == 3 && playWhenReady
                );

            // A repeated state skips all reporting but still updates the screen flag below.
            if (playbackState != PlayerProxy.this.playbackState) {

                PlayerProxy.this.nativeOnProxyStateChanged(
                    PlayerProxy.this.nativeContext, playbackState, playWhenReady);

                PlayerProxy.this.playbackState = playbackState;

                switch (playbackState) {
                    // Idle: stops stats and the start timeout and resets the surface, unless a
                    // decoder is still ready or bufferingCount is -1, which means the current load
                    // has not reached buffering yet.
                    case 1:
                        PlayerProxy.this.statsReporter.stop();
                        PlayerProxy.this.cancelStartTimeout();
                        PlayerProxy.this.playbackStarted = false;
                        if (!PlayerProxy.this.videoDecoderReady && PlayerProxy.this.bufferingCount != -1) {
                            PlayerProxy.this.resetSurface();
                        }
                        break;
                    // Each buffering entry is counted and reported to native as a stall start.
                    case 2:
                        PlayerProxy.this.bufferingCount++;
                        PlayerProxy.this.nativeOnStallStartEnd(
                            PlayerProxy.this.smlNativeContext, true);
                        break;
                    // Ready ends the stall, tags the stats with the media id and cancels the start
                    // timeout.
                    case 3:
                        PlayerProxy.this.statsReporter.setStreamLabel(PlayerProxy.this.currentUrl);
                        PlayerProxy.this.cancelStartTimeout();
                        PlayerProxy.this.playbackStarted = true;
                        PlayerProxy.this.nativeOnStallStartEnd(
                            PlayerProxy.this.smlNativeContext, false);
                        break;
                    // Ended only cancels the start timeout; the playbackStarted flag stays as it
                    // was.
                    case 4:
                        PlayerProxy.this.cancelStartTimeout();
                        break;
                }
            }

            // Runs for every callback, changed state or not.
            PlayerProxy.this.setScreenOn(keepScreenOnCurrent);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // A discontinuity of reason 1 is reported to native as a seek from 0 to 0.
            if (reason == 1) {
                PlayerProxy.this.nativeOnSeek(PlayerProxy.this.smlNativeContext,  0, 0);
            }
        }

        /**
         * First frame is reported only for content with video, judged by a video track or a video
         * format being present; audio-only streams send nothing.
         */
        @Override
        public void onRenderedFirstFrame() {
            if (PlayerProxy.this.player != null) {
                if (PlayerProxy.this.player.getTrackCount(1) > 0 ||
                    PlayerProxy.this.player.getVideoFormat() != null) {

                    PlayerProxy.this.nativeOnProxyRenderedFirstFrame(PlayerProxy.this.nativeContext);

                    PlayerProxy.this.nativeOnFirstFrameDisplayed(PlayerProxy.this.smlNativeContext);
                }
            }
        }

        /**
         * Three outcomes: falling behind the live window restarts the stream; a DRM-system or
         * runtime-check error during a quick start that has not played yet and is not already a
         * restart restarts once; anything else goes to native as a JSON error with a detail code.
         */
        @Override
        public void onPlayerError(PlaybackException error) {
            if (isRecoverableError(error)) {
                restartStream();
            } else if ((error.errorCode == PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR || error.errorCode == PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK) &&
                quickStart && !playbackStarted && !restarting) {
                // trying to restart stream on an unexpected error on a quick start
                Log.i(TAG, "auto restart stream on an unexpected error when using quick start");
                // quickStart is off only during this restartStream call, so the player is stopped
                // and the surface reset first and buildSourceConfig asks for a full prepare;
                // restarting stays set, so a second failure reaches the error branch.
                quickStart = false;
                restartStream();
                quickStart = true;
            } else {
                // Defaults: source error type, detail 1; the checks below override them.
                int errorType = sourceErrorType;
                int detailCode = 1;
                final int internalCode = error.errorCode;
                String errorInfo = error.getMessage();
                // Detail codes: 2 for an HTTP response code failure, 6 for a codec crypto failure
                // using the cause's message, 3 for a source-type playback error, otherwise detail
                // 1 with type 1. Example: an InvalidResponseCodeException cause gives type 1,
                // detail 2.
                if (error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    errorType = otherErrorType;
                    detailCode = 2;
                } else if (error.getCause() instanceof MediaCodec.CryptoException) {
                    errorInfo = error.getCause().getMessage();
                    errorType = otherErrorType;
                    detailCode = 6;
                } else if (error instanceof ExoPlaybackException && ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_SOURCE) {
                    detailCode = 3;
                } else {
                    errorType = otherErrorType;
                }
                cancelStartTimeout();
                // The message sent to native is a JSON object with detail_code, internal_code (the
                // PlaybackException code) and message.
                HashMap<String, Object> details = new HashMap<>();
                details.put("detail_code", detailCode);
                details.put("internal_code", internalCode);
                details.put("message", errorInfo);
                PlayerProxy.this.nativeOnProxyError(PlayerProxy.this.nativeContext,
                     errorType, new JSONObject(details).toString());
            }
        }

    }

    /**
     * Drops cues while subtitles are disabled; otherwise the renderer converts them and each
     * resulting packet is sent to native with the session handle.
     */
    private class SubtitleListener implements Player.CuesListener {

        private void dispatchSubtitlePacket(SubtitlePacket p) {

            PlayerProxy.this.nativeOnSubtitlePacket(PlayerProxy.this.smlNativeContext, p);
        }

        @Override
        public void onCues(List<Cue> subtitles) {

            if (!PlayerProxy.this.subtitlesEnabled) {
                return;
            }

            PlayerProxy.this.subtitleRenderer.renderCues(subtitles, this::dispatchSubtitlePacket);
        }
    }

    /**
     * Analytics listener with two jobs. While profilerActive is set it opens and closes native
     * profiler tasks for prepare, tracks, first frame, loads and DRM. Regardless of the profiler
     * it reports downloads and audio bitrate to native and handles decoder ready and released
     * events for the surface.
     */
    private class ProfilingListener extends PlaybackEventAdapter {

        /**
         * Load paths longer than 70 characters are cut from the front so profiler task keys stay
         * short.
         */
        private final int maxPathLength = 70;
        /**
         * Decoder format strings longer than 110 characters are cut at the end for the profiler
         * key.
         */
        private final int maxTextLength = 110;

        /**
         * Names the player's source type for download events; UNKNOWN when there is no player or
         * the number is not listed.
         */
        private String getSourceTypeName() {

            switch (PlayerProxy.this.player != null ? PlayerProxy.this.player.getSourceType() : -1) {
                case 0  : return "DASH";
                case 1  : return "SS";
                case 2  : return "HLS";
                case 3  : return "MULTICAST";
                case 4  : return "EXTRACTOR";
                default : return "UNKNOWN";
            }
        }

        /**
         * Names the load's data type for download events; numbers not listed give UNKNOWN.
         */
        private String getLoadTypeName(int loadType) {

            switch (loadType) {
                case 1  : return "MEDIA";
                case 2  : return "MEDIA_INITIALIZATION";
                case 3  : return "DRM";
                case 4  : return "MANIFEST";
                case 5  : return "TIME_SYNCHRONIZATION";
                case 6  : return "AD";
                case 7  : return "MEDIA_PROGRESSIVE_LIVE";
                default : return "UNKNOWN";
            }
        }

        /**
         * Named methods so they can be posted to playerHandler as method references.
         */
        private void checkSurfaceAfterReady() {
            PlayerProxy.this.checkSurface();
        }

        private void resetSurfaceAfterDecoder() {
            PlayerProxy.this.resetSurface();
        }

        /**
         * Keeps the last maxLength characters behind an ellipsis: an 80-character path with limit
         * 70 keeps characters 10 to 79.
         */
        private String tailString(String s, int maxLength) {
            if (s != null && s.length() > maxLength) {
                return "..." + s.substring(s.length() - maxLength);
            } else {
                return s;
            }
        }

        /**
         * Keeps the first maxLength characters followed by an ellipsis; null and short strings
         * come back unchanged.
         */
        private String headString(String s, int maxLength) {
            if (s != null && s.length() > maxLength) {
                return s.substring(0, maxLength) + "...";
            } else {
                return s;
            }
        }

        /**
         * Advances profiler phases: buffering ends Prepare and starts GetTracks and
         * Player:STATE_READY; ready ends STATE_READY and starts AvSync when video is present,
         * otherwise finishes the run; idle and any other state finish the run.
         */
        @Override
        public void onPlaybackStateChanged(EventTime eventArgs, int state) {
            super.onPlaybackStateChanged(eventArgs, state);
            if (PlayerProxy.this.profilerActive) {
                if (state != PlayerProxy.this.playbackState) {
                    switch (state) {
                        case 2:
                            PlayerProxy.this.nativeProfilerTaskStop("Prepare");
                            PlayerProxy.this.nativeProfilerTaskStart("GetTracks");
                            PlayerProxy.this.nativeProfilerTaskStart("Player:STATE_READY");
                            break;
                        case 3:
                            PlayerProxy.this.nativeProfilerTaskStop("Player:STATE_READY");
                            // With a video format the run stays open for AvSync, which a processed
                            // seek later closes in onPositionDiscontinuity.
                            if (PlayerProxy.this.player != null
                                && PlayerProxy.this.player.getVideoFormat() != null) {
                                PlayerProxy.this.nativeProfilerTaskStart("AvSync");
                                break;
                            }
                            PlayerProxy.this.stopProfiler();
                            break;
                        case 1:
                            if (PlayerProxy.this.playbackState == 2) {
                                PlayerProxy.this.stopProfiler();
                            }
                            PlayerProxy.this.stopProfiler();
                            break;
                        default:
                            PlayerProxy.this.stopProfiler();
                            break;
                    }
                }
            }
        }

        /**
         * Closes RenderFirstFrame, which onTracksChanged opened when a video track was selected.
         */
        @Override
        public void onRenderedFirstFrame(EventTime eventArgs, Object surface, long renderTimeMs) {
            super.onRenderedFirstFrame(eventArgs, surface, renderTimeMs);
            if (PlayerProxy.this.profilerActive && PlayerProxy.this.player != null) {
                if (PlayerProxy.this.player.getTrackCount(1) > 0 ||
                    PlayerProxy.this.player.getVideoFormat() != null) {
                    PlayerProxy.this.nativeProfilerTaskStop("RenderFirstFrame");
                }
            }
        }

        /**
         * Reports audio bitrate to native in units of 1024 bits per second, or -1 when unknown;
         * 128000 becomes 125.
         */
        @Override
        public void onAudioInputFormatChanged(
            EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {

            super.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation);

            logDecoderFormat(format);
            int bitRate = -1;
            if (format != null && format.bitrate != Format.NO_VALUE) {
                bitRate = format.bitrate / 1024;
            }
            PlayerProxy.this.nativeOnBitrateChanged(PlayerProxy.this.smlNativeContext, bitRate);
        }

        /**
         * Closes the DRM:LoadKeys task that executeKeyRequest opened after a successful key
         * request.
         */
        @Override
        public void onDrmKeysLoaded(EventTime eventTime) {
            super.onDrmKeysLoaded(eventTime);
            if (PlayerProxy.this.profilerActive) {
                PlayerProxy.this.nativeProfilerTaskStop("DRM:LoadKeys");
            }
        }

        @Override
        public void onVideoInputFormatChanged(
            EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {

            super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);

            logDecoderFormat(format);
        }

        /**
         * Marks the decoder ready and, only in foreground, queues a surface check on the player
         * thread.
         */
        @Override
        public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            super.onVideoDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);

            PlayerProxy.this.videoDecoderReady = true;

            if (PlayerProxy.this.foreground) {
                PlayerProxy.this.playerHandler.post(this::checkSurfaceAfterReady);
            }
        }

        /**
         * A decoder released while the player is idle and the decoder was marked ready schedules a
         * surface reset after 50 ms in foreground or at once in background; the ready flag is
         * cleared in every case.
         */
        @Override
        public void onVideoDecoderReleased(EventTime eventTime, String decoderName) {
            super.onVideoDecoderReleased(eventTime, decoderName);

            if (PlayerProxy.this.player != null && PlayerProxy.this.player.getPlaybackState() == 1
                && PlayerProxy.this.videoDecoderReady) {
                Log.i(TAG, "video decoder released when player is idling, reset surface");
                PlayerProxy.this.playerHandler.postDelayed(
                    this::resetSurfaceAfterDecoder, PlayerProxy.this.foreground ? 50 : 0);
            }
            PlayerProxy.this.videoDecoderReady = false;
        }

        /**
         * A load counts as playable when any track type has at least one track; then GetTracks
         * ends, and RenderFirstFrame starts when a video track is selected.
         */
        @Override
        public void onTracksChanged(
            EventTime eventTime, Player.TrackInfo[][] trackInfo,
            int[] selectedCounts, int[] rendererFlags, int[] formatSupport) {

            super.onTracksChanged(
                eventTime, trackInfo, selectedCounts, rendererFlags, formatSupport);

            if (!PlayerProxy.this.profilerActive) {
                return;
            }

            boolean playable = false;
            for (Player.TrackInfo[] trackInfoGroup : trackInfo) {
                if (trackInfoGroup != null && trackInfoGroup.length > 0) {
                    playable = true;
                    break;
                }
            }

            if (playable) {
                PlayerProxy.this.nativeProfilerTaskStop("GetTracks");
                // formatSupport holds the selected track of each type; [1] is the video track.
                if (formatSupport[1] >= 0) {
                    PlayerProxy.this.nativeProfilerTaskStart("RenderFirstFrame");
                }
            }
        }

        /**
         * Each load opens a profiler task keyed by its path tail; the cancel, complete and error
         * callbacks close the same key.
         */
        @Override
        public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            super.onLoadStarted(eventTime, loadEventInfo, mediaLoadData);
            if (PlayerProxy.this.profilerActive) {
                PlayerProxy.this.nativeProfilerTaskStart(
                    tailString(loadEventInfo.uri.getPath(), maxPathLength));
            }
        }

        @Override
        public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            super.onLoadCanceled(eventTime, loadEventInfo, mediaLoadData);
            if (PlayerProxy.this.profilerActive) {
                PlayerProxy.this.nativeProfilerTaskStop(
                    tailString(loadEventInfo.uri.getPath(), maxPathLength));
            }
            // Download events are reported whether or not the profiler is active.
            reportDownloadEvent(eventTime, loadEventInfo, mediaLoadData, "CANCELED");
        }

        @Override
        public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData);
            if (PlayerProxy.this.profilerActive) {
                PlayerProxy.this.nativeProfilerTaskStop(
                    tailString(loadEventInfo.uri.getPath(), maxPathLength));
            }
            reportDownloadEvent(eventTime, loadEventInfo, mediaLoadData, "COMPLETED");
        }

        @Override
        public void onLoadError(
            EventTime eventTime, LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {

            super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
            if (PlayerProxy.this.profilerActive) {
                PlayerProxy.this.nativeProfilerTaskStop(
                    tailString(loadEventInfo.uri.getPath(), maxPathLength));
            }
            reportDownloadEvent(eventTime, loadEventInfo, mediaLoadData, "FAILED");
        }

        /**
         * A playback error always finishes any open profiling run.
         */
        @Override
        public void onPlayerError(EventTime eventTime, PlaybackException error) {
            super.onPlayerError(eventTime, error);
            PlayerProxy.this.stopProfiler();
        }

        @Override
        public void onPositionDiscontinuity(
            EventTime eventTime, long oldPositionMs, long newPositionMs, int reason) {
            super.onPositionDiscontinuity(eventTime, oldPositionMs, newPositionMs, reason);
            // Reason 1 is a processed seek.
            if (PlayerProxy.this.profilerActive && reason == 1) {
                PlayerProxy.this.nativeProfilerTaskStop("AvSync");
                PlayerProxy.this.stopProfiler();
            }
        }

        /**
         * Logs the decoder input format and records it as a zero-length profiler task, started and
         * stopped back to back, so it appears as a marker in the run.
         */
        private void logDecoderFormat(Format format) {
            if (PlayerProxy.this.profilerActive) {
                String fm = "DecoderInputFormat: " + Format.toLogString(format);
                Log.i(TAG, fm);
                fm = headString(fm, maxTextLength);
                PlayerProxy.this.nativeProfilerTaskStart(fm);
                PlayerProxy.this.nativeProfilerTaskStop(fm);
            }
        }

        /**
         * Sends one DOWNLOAD event with timestamp, source and load type names, path, bytes loaded,
         * requested length and media duration. Duration is end minus start when both are set, e.g.
         * 4000 to 10000 gives 6000; otherwise -1.
         */
        private void reportDownloadEvent(
            EventTime eventTime,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData,
            String state) {

            long durationMillis = -1;
            if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET &&
                mediaLoadData.mediaEndTimeMs != C.TIME_UNSET) {
                durationMillis = mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs;
            }

            PlayerProxy.this.nativeOnMediaEvent(PlayerProxy.this.smlNativeContext,
                "DOWNLOAD",
                state,
                eventTime.realtimeMs,
                this.getSourceTypeName(),
                this.getLoadTypeName(mediaLoadData.dataType),
                loadEventInfo.uri.getPath(),
                loadEventInfo.bytesLoaded,
                loadEventInfo.dataSpec.length,
                durationMillis);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MAIN THREAD ACTIONS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public PlayerProxy(final Context context, final ExtendedStarboardBridge starboardBridge) {

        // Builds threads, executors, delayed tasks and listeners up front; the player itself is
        // created later by initPlayer.
        this.context = context;
        this.nativeContext = 0;
        this.smlNativeContext = 0;
        this.starboardBridge = starboardBridge;
        this.playerMode = PROXY_MODE_IDLE;

        // initialize handlers first, player requires the playerHandler from its constructor
        this.playerThread = new HandlerThread("PlayerProxyThread");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        this.playerThread.start();
        this.playerHandler = new Handler(this.playerThread.getLooper());

        // initialize the player thread executor
        this.playerExecutor = MainThreadExecutors.createMainExecutor(this.playerHandler);

        // initialize the main thread executor
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Main-thread counterpart used only for surface clearing.
        this.mainExecutor = MainThreadExecutors.createMainExecutor(this.mainHandler);

        // Stored Runnables, so the same instances can later be passed to removeCallbacks.
        this.mediaInfoUpdateTask = this::reportMediaInfo;
        this.startTimeoutTask = this::onSourceTimeout;
        this.delayedStopTask = this::onDelayedStop;
        this.prepareRetryTask = this::startPlayback;
        this.playerListener = new PlayerListener();
        this.surfaceCheckTask = this::checkSurface;

        this.subtitlesEnabled = false;
        this.subtitleListener = new SubtitleListener();
        this.subtitleRenderer = new SubtitleRenderer(context);
        this.subtitleStyle = new SubtitleStyle();

        // rendering

        this.videoRect = new Rect();
        this.subtitleRect = new Rect();
        // 3 is the fit-with-bars mode in getVideoDisplayRect.
        this.videoAspectRatioType = 3;
        this.pixelAspectRatio = 1;

        this.debugLogsEnabled = false;
        this.analyticsListener = new ProfilingListener();

        this.keepScreenOnAlways = false;
        this.keepScreenOnWhilePlaying = true;

        // initialize playback
        this.muted = false;
        this.repeatMode = false;

        // initialize the state
        this.sessionState = new SessionState();

        this.profilerEnabled = true;
        this.profilerActive = false;

        // The reporter works on the player thread's handler.
        this.statsReporter = new PlaybackStatsReporter(context, this.playerHandler, this);
        this.tvPlayerController = new TvPlayerController(this, starboardBridge);

        // determine low memory mode
        final boolean autoMinimizeMemoryUsage;
        {
            // Low-RAM devices turn off quick start and turn on surface recreation between
            // sessions.
            ActivityManager activityManager =
                (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            autoMinimizeMemoryUsage =
                activityManager != null && activityManager.isLowRamDevice();
        }

        this.quickStart = !autoMinimizeMemoryUsage;
        this.lastPrepareTime = 0;
        this.recreateSurface = autoMinimizeMemoryUsage;

        this.urlCreatorBridge = new UrlCreatorBridge();

        // Installs a process-wide default Authenticator, so every java.net authentication request
        // in the app is answered by native code for the current session handle; requests without a
        // URL get null.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                URL url = getRequestingURL();
                if (url == null) {
                    return null;
                }
                return nativeOnGetAuthentication(PlayerProxy.this.smlNativeContext, url.toString());
            }
        });

        // Logs the defaults chosen above; native setters may change them later.
        Log.i(TAG, "Created player proxy. Settings:" +
            " quickStart=" + this.quickStart +
            ", recreateSurfaceBetweenSessions=" + this.recreateSurface +
            ", keepScreenOn=" + this.keepScreenOnAlways +
            ", keepScreenOnWhilePlaying=" + this.keepScreenOnWhilePlaying);
    }

    /**
     * On a fresh or different url, this records the url and autoplays from a seek given before the
     * open. On a pending reopen of the same url, it restores position, pause state and the stored
     * track indexes. The stored indexes are placed in the request fields that parseSourceConfig
     * also uses for track ids.
     */
    private void applySessionState(Player.MediaRequest ms) {

        // restore playback position
        if (!this.sessionState.pending || !this.sourceUrl.equals(this.sessionState.url)) {
            // Records the new URL so a later suspend knows which source to restore.
            this.sessionState.url = this.sourceUrl;
            if (this.sessionState.absolutePosition != C.TIME_UNSET) {
                // Used once: a restart of the stream opens at its default position.
                ms.startTimeMs = this.sessionState.absolutePosition;
                this.sessionState.absolutePosition = C.TIME_UNSET;
            }
            // A fresh session always starts playing.
            this.player.setPlayWhenReady(true);
        } else {
            // restorePosition comes from the restorePosOnRestart parameter; without it the stored
            // position is ignored on reopen.
            if (this.sessionState.restorePosition) {
                ms.startTimeMs = this.sessionState.absolutePosition;
                if (this.sessionState.absoluteSeek) {
                    Log.w(TAG, "restoring an absolute position is not implemented");
                }
            }
            // Restores the pause state recorded by applyPlayWhenReady.
            this.player.setPlayWhenReady(!this.sessionState.paused);
            // Stored indexes override any track ids given in the URL, since parseSourceConfig ran
            // before this method.
            if (this.sessionState.audioTrack >= 0)
                ms.audioTrackIndex = this.sessionState.audioTrack;
            if (this.sessionState.videoTrack >= 0)
                ms.videoTrackIndex = this.sessionState.videoTrack;
            if (this.sessionState.textTrack >= 0)
                ms.textTrackIndex = this.sessionState.textTrack;
        }
        // Cleared on both paths, so a session is restored at most once.
        this.sessionState.pending = false;
    }

    /**
     * Attaches an HTTP license callback only when applyDrmScheme recognised a scheme and the URL
     * has drmLicenseUrl. The callback object is reused while its license URL matches, but its
     * headers are cleared and refilled from keyRequestProperties on every load.
     */
    private void applyDrmCallback(Uri uri, Player.MediaRequest ms) {

        if (ms.extraParams != null  && ms.extraParams.containsKey("type")) {

            String drmLicenseUrl = uri.getQueryParameter("drmLicenseUrl");
            if (drmLicenseUrl != null) {
                if (!(this.drmCallback != null &&
                    drmLicenseUrl.equals(this.drmCallback.licenseUrl))) {
                    this.drmCallback = new DrmLicenseProxy(drmLicenseUrl);
                }
                this.drmCallback.prepareLicense();

                String keyRequestPropertiesString = uri.getQueryParameter("keyRequestProperties");
                if (keyRequestPropertiesString != null) {

                    // keyRequestProperties is a length-prefixed list of name:value pairs:
                    // 12:Token:abc123 yields the header Token with value abc123.
                    ArrayList<String> keyRequestProperties =
                        parseLengthPrefixed(keyRequestPropertiesString);
                    final HashMap<String, String> headers =
                        parseKeyValueMap(keyRequestProperties, ":");

                    for (Map.Entry<String, String> item: headers.entrySet()) {
                        this.drmCallback.addLicenseHeader(item.getKey(), item.getValue());
                    }
                }
                ms.drmCallback = this.drmCallback;
            }
        }
    }

    /**
     * Only falling behind the live window counts as recoverable.
     */
    private boolean isRecoverableError(PlaybackException error) {

        return error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
    }

    /**
     * Reopens the remembered session URL. Without quick start the player is stopped and the
     * surface reset first; with quick start the player is not stopped here. Does nothing when
     * there is no player or no remembered URL.
     */
    private void restartStream() {

        if (this.player != null && !TextUtils.isEmpty(sessionState.url)) {
            if (!quickStart) {
                this.player.stop();
                if (!videoDecoderReady) {
                    this.resetSurface();
                }
                playbackStarted = false;
            }
            // Set before openSource so a failure during this restart skips the quick-start retry
            // in onPlayerError.
            restarting = true;
            sourceUrl = sessionState.url;
            this.openSource();
        }
    }

    /**
     * License callback that forwards provisioning and key requests to an HttpMediaDrmCallback and
     * reports each key request's timing and outcome to native as a LOAD_DRM_KEYS event.
     */
    private class DrmLicenseProxy implements
        Player.DrmCallback {

        private final HttpMediaDrmCallback drmSession;
        private final String licenseUrl;

        public DrmLicenseProxy(String url) {
            // The user agent is built from the application's label with media3's
            // Util.getUserAgent.
            String userAgent =
                Util.getUserAgent(
                    PlayerProxy.this.context,
                    PlayerProxy.this
                        .context
                        .getApplicationInfo()
                        .loadLabel(PlayerProxy.this.context.getPackageManager())
                        .toString());
            DefaultHttpDataSource.Factory httpSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
            this.drmSession = new HttpMediaDrmCallback(url, httpSourceFactory);
            this.licenseUrl = url;
        }

        private void addLicenseHeader(String name, String value) {
            this.drmSession.setKeyRequestProperty(name, value);
        }

        /**
         * Clears headers left from the previous load before applyDrmCallback adds the new ones.
         */
        public void prepareLicense() {
            this.drmSession.clearAllKeyRequestProperties();
        }

        @Override
        public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
            return this.drmSession.executeProvisionRequest(uuid, request);
        }

        /**
         * Times the request with elapsedRealtime. On an exception a FAILED event with the elapsed
         * time is sent and the exception rethrown; on return a COMPLETED event, or FAILED for a
         * null result, carries the response length as both loaded and total bytes.
         */
        @Override
        public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException {
            if (profilerActive)
                nativeProfilerTaskStart("DRM:ExecuteKeyRequest");
            byte[] result;
            long t0 = SystemClock.elapsedRealtime();
            try {
                result = this.drmSession.executeKeyRequest(uuid, request);
            } catch (Exception e) {
                long t1 = SystemClock.elapsedRealtime();
                PlayerProxy.this.nativeOnMediaEvent(
                    PlayerProxy.this.smlNativeContext,
                    "LOAD_DRM_KEYS",
                    "FAILED",
                    t1,
                    "DRM_LICENSE",
                    "DRM",
                    licenseUrl,
                    0,
                    0,
                    t1 - t0
                );
                // Rethrown so the player still receives the failure.
                throw e;
            }
            long t1 = SystemClock.elapsedRealtime();
            if (profilerActive) {
                PlayerProxy.this.nativeProfilerTaskStop("DRM:ExecuteKeyRequest");
                PlayerProxy.this.nativeProfilerTaskStart("DRM:LoadKeys");
            }
            PlayerProxy.this.nativeOnMediaEvent(PlayerProxy.this.smlNativeContext, "LOAD_DRM_KEYS",
                result != null ? "COMPLETED" : "FAILED", t1, "DRM_LICENSE", "DRM", licenseUrl,
                result != null ? result.length : 0, result != null ? result.length : 0, t1 - t0);
            return result;
        }

    }

    /**
     * Relative seek: the offset is added to the stream start time, so 30000 on a stream starting
     * at 5000 seeks to 35000.
     */
    @UsedByNative
    private boolean seek(long offset) {
        return new SyncTask<>(() -> seekByOffset(offset)).runAndWait(playerExecutor);
    }

    /**
     * Absolute seek; rawValue selects the player's raw time base.
     */
    @UsedByNative
    private boolean seekRaw(long position, boolean rawValue) {
        return new SyncTask<>(() -> seekRawPosition(position, rawValue)).runAndWait(playerExecutor);
    }

    private Boolean seekRawPosition(long position, boolean rawValue) {
        return seekInternal(position, rawValue);
    }

    private Boolean seekByOffset(long offset) {
        long position = this.getBasePosition() + offset;
        return seekInternal(position, false);
    }

    /**
     * Refuses when idle. In PREPARED mode the position is saved and the source opened, which makes
     * seek the call that starts a load. In EXOPLAYER mode the player seeks; in TUNER mode nothing
     * is done and true is returned.
     */
    private boolean seekInternal(long position, final boolean raw) {
        if (this.playerMode == PROXY_MODE_IDLE) return false;
        // A seek ends the restart state, so quick-start auto restart is possible again for later
        // errors.
        this.restarting = false;
        if (this.playerMode == PROXY_MODE_PREPARED) {
            // save playback position in the session
            sessionState.absolutePosition = position;
            sessionState.absoluteSeek = raw;
            Log.i(TAG, "Player proxy settings:" +
                " quickStart=" + quickStart +
                ", recreateSurfaceBetweenSessions=" + recreateSurface +
                ", keepScreenOn=" + keepScreenOnAlways +
                ", keepScreenOnWhilePlaying=" + keepScreenOnWhilePlaying);
            // request to reopen the file/url
            this.openSource();
        } else if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            // Subtracted beforehand so the buffering this seek causes does not count as a stall.
            this.bufferingCount -= 1;
            if (raw) {
                this.player.seekToRaw(position);
            } else {
                this.player.seekTo(position);
            }
        }
        return true;
    }

    /**
     * Opens a Stop profiler task, closed when onDelayedStop really stops the player or by the next
     * openSource.
     */
    @UsedByNative
    private void stop() {
        this.nativeProfilerTaskStart("Stop");
        new SyncTask<>(this::stopInternal).runAndWait(playerExecutor);
    }

    /**
     * Cancels pending one-shot tasks, then in EXOPLAYER mode either pauses and defers the stop
     * (quick start in foreground) or stops at once; TUNER mode resets the controller. Every path
     * leaves the proxy PREPARED, ready for the next seek to load.
     */
    private Object stopInternal() {
        // need to remove all delayed tasks
        this.cancelMediaInfoUpdates();
        this.cancelStartTimeout();
        this.cancelPrepareRetry();
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            if (this.quickStart && this.foreground) {
                // disable sound only, and do not destroy the player immediately
                this.player.setPlayWhenReady(false);
                this.delayStop();
            } else {
                // remember the current mode for the next stop
                this.pendingMode = this.playerMode;
                // Setting pendingMode first makes onDelayedStop see EXOPLAYER and stop the player
                // now.
                this.onDelayedStop();
            }
        } else if (this.playerMode == PROXY_MODE_TUNER) {
            this.tvPlayerController.reset();
        }
        this.playerMode = PROXY_MODE_PREPARED;
        return null;
    }

    @UsedByNative
    private void setNativeContext(long context) {
        new SyncTask<>(() -> applyNativeContext(context)).runAndWait(playerExecutor);
    }

    /**
     * Runs on the player thread so callbacks there read the new handle consistently with other
     * player-thread state.
     */
    private Object applyNativeContext(long context) {
        this.nativeContext = context;
        return null;
    }

    @UsedByNative
    private void setBounds(int x, int y, int width, int height) {
    }

    @UsedByNative
    private void setMute(boolean mute) {
        new SyncTask<>(() -> applyMute(mute)).runAndWait(playerExecutor);
    }

    /**
     * Before the player exists the value is only stored; initPlayer applies it later.
     */
    private Object applyMute(boolean mute) {
        if (this.player == null) {
            this.muted = mute;
        } else {
            this.player.setMute(mute);
        }
        return null;
    }

    @UsedByNative
    private void setDebugLogsEnabled(boolean enabled) {
        // Applies to players created afterwards; an existing player keeps the setting it got in
        // initPlayer.
        this.debugLogsEnabled = enabled;
        OfflineMediaManager.setLoggingEnabled(enabled);
    }

    @UsedByNative
    private void setQuickStart(boolean value) {
        // Read by stop and by the next buildSourceConfig; nothing running changes at once.
        this.quickStart = value;
    }

    @UsedByNative
    private void setKeepScreenOnEternally(boolean value) {
        // Acts only on a change, and the screen flag is updated on the player thread.
        if (this.keepScreenOnAlways != value) {
            this.keepScreenOnAlways = value;
            new SyncTask<>(this::applyKeepScreenOnAlways).runAndWait(playerExecutor);
        }
    }

    /**
     * Turning the flag on forces the screen on; turning it off clears it unless
     * keep-on-while-playing applies now, in which case the flag is left as it is.
     */
    private Object applyKeepScreenOnAlways() {
        final boolean screenOn;
        if (this.keepScreenOnAlways) {
            screenOn = true;
        } else {
            if (this.keepScreenOnWhilePlaying && this.playbackState == 3
                && this.player != null && this.player.getPlayWhenReady()) {
                // leave the flag as it is while playing
                return null;
            }
            screenOn = false;
        }
        this.setScreenOn(screenOn);
        return null;
    }

    @UsedByNative
    private void setKeepScreenOnWhilePlaying(boolean value) {
        if (this.keepScreenOnWhilePlaying != value) {
            this.keepScreenOnWhilePlaying = value;
            new SyncTask<>(this::applyKeepScreenOnWhilePlaying).runAndWait(playerExecutor);
        }
        // The controller is updated even when the value did not change.
        this.tvPlayerController.setScreenOnAllowed(value);
    }

    /**
     * Same rule as onPlayerStateChanged, using the cached playback state.
     */
    private Object applyKeepScreenOnWhilePlaying() {
        this.setScreenOn(
            this.keepScreenOnAlways || (
                this.keepScreenOnWhilePlaying &&
                    this.playbackState == 3 &&
                    this.player != null && this.player.getPlayWhenReady()));
        return null;
    }

    @UsedByNative
    private void setRepeatMode(boolean value) {
        new SyncTask<>(() -> applyRepeatMode(value)).runAndWait(playerExecutor);
    }

    /**
     * Before the player exists the value is only stored; initPlayer applies it later.
     */
    private Object applyRepeatMode(boolean value) {
        if (this.player == null) {
            this.repeatMode = value;
        } else {
            this.player.setRepeatMode(value);
        }
        return null;
    }

    @UsedByNative
    private void setRecreateSurfaceBetweenSessions(boolean value) {
        // Read by resetVideoSurface on the next reset.
        this.recreateSurface = value;
    }

    @UsedByNative
    private void setLogLevel(String level) {
        int logLevel;
        // DEBUG maps to 1, VERBOSE to 2, and NORMAL or any other string to 0 for the analytics
        // listener.
        switch (level) {
            case "DEBUG"  : logLevel = 1; break;
            case "VERBOSE": logLevel = 2; break;
            case "NORMAL" :
            default       : logLevel = 0; break;
        }
        // Copied into a final local because a lambda can only capture effectively final variables.
        final int selectedLevel = logLevel;
        new SyncTask<>(() -> applyLogLevel(selectedLevel)).runAndWait(playerExecutor);
    }

    private Object applyLogLevel(int level) {
        this.analyticsListener.setLevel(level);
        return null;
    }

    @UsedByNative
    private boolean setPlayWhenReady(boolean playing) {
        return new SyncTask<>(() -> applyPlayWhenReady(playing)).runAndWait(playerExecutor);
    }

    /**
     * Records the pause state for session restore; refused only when idle.
     */
    private Boolean applyPlayWhenReady(boolean playing) {
        if (this.playerMode == PROXY_MODE_IDLE) {
            return false;
        } else {
            this.player.setPlayWhenReady(playing);
            this.sessionState.paused = !playing;
            return true;
        }
    }

    @UsedByNative
    private void setSubtitlesEnabled(final boolean value) {
        new SyncTask<>(() -> applySubtitlesEnabled(value)).runAndWait(playerExecutor);
        // The tuner controller is updated directly on the calling thread after the internal
        // setting.
        this.tvPlayerController.setCaptionEnabled(value);
    }

    private Object applySubtitlesEnabled(final boolean value) {
        this.subtitlesEnabled = value;
        // Disabling also clears subtitles already shown.
        if (!value) {
            this.subtitleRenderer.clear();
        }
        return null;
    }

    @UsedByNative
    private void setVideoAspectRatioType(int aspectRatio) {
        // Stores the type and re-sends the current video rect to the bridge; getVideoDisplayRect
        // reads the new type.
        this.videoAspectRatioType = aspectRatio;
        this.starboardBridge.setVideoSurfaceBounds(
            videoRect.left, videoRect.top, videoRect.width(), videoRect.height());
    }

    @UsedByNative
    private void setSmlPlayerNativeContext(long context) {
        new SyncTask<>(() -> applySmlNativeContext(context)).runAndWait(playerExecutor);
    }

    /**
     * A new native session starts with a clean SessionState.
     */
    private Object applySmlNativeContext(long context) {
        this.smlNativeContext = context;
        this.sessionState.resetState();
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PLAYBACK THREAD ACTIONS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void openSource() {
        // Prepares a load of sourceUrl: resets analytics, reads restorePosOnRestart and
        // startTimeoutMsec, starts a profiling run, arms the start timeout when positive and
        // grants 200 surface-wait retries before calling startPlayback. Does nothing without a
        // URL.
        if (this.sourceUrl != null && !this.sourceUrl.isEmpty()) {
            this.analyticsListener.reset();

            // Boolean parameters are integers: 1 enables, 0 disables, and an absent or non-numeric
            // value keeps the previous setting.
            this.sessionState.restorePosition = parseBooleanOr(Uri.parse(this.sourceUrl).getQueryParameter("restorePosOnRestart"), this.sessionState.restorePosition);

            long startTimeoutMs = parseLongOr(Uri.parse(this.sourceUrl).getQueryParameter("startTimeoutMsec"), 0);

            if (this.profilerEnabled) {
                // Closes the Stop task opened by stop, if any.
                this.nativeProfilerTaskStop("Stop");
                this.startProfiler(this.sourceUrl);
            }

            // Cancelled first so a timeout from an earlier load cannot fire on this one.
            this.cancelStartTimeout();
            if (startTimeoutMs > 0) {
                this.scheduleStartTimeout(startTimeoutMs);
            }

            this.playbackStarted = false;
            // 200 retries of 10 ms each bound the wait for the old surface near 2 seconds.
            this.surfaceRetryCount = 200;
            this.startPlayback();
        }
    }


    /**
     * Also runs as prepareRetryTask, so it may be re-entered from the handler while a surface
     * reset is outstanding.
     */
    private void startPlayback() {

        if (this.sourceUrl != null && !this.sourceUrl.isEmpty()) {

            // without quick start, wait until the previous surface has been reset
            if (!this.quickStart && this.surfaceHolder != null) {
                String message;
                // While a surface is still attached and no deferred stop is pending, it retries in
                // 10 ms steps, logging every tenth retry; after the budget runs out, or when a
                // deferred stop is still pending, it logs a warning and loads anyway.
                if (this.surfaceRetryCount > 0 && this.pendingMode == PlayerProxy.PROXY_MODE_PREPARED) {
                    if ((this.surfaceRetryCount % 10) == 0) {
                        Log.v(TAG, "surface hasn't been reset yet, retry preparing later");
                    }
                    this.surfaceRetryCount--;
                    this.playerHandler.postDelayed(this.prepareRetryTask, PREPARE_RETRY_STEP);
                    return;
                } else if (this.pendingMode == PlayerProxy.PROXY_MODE_PREPARED) {
                    message = "surface hasn't been reset yet, waited for too long, continue";
                } else {
                    message = "surface should've been reset, but the player hasn't been stopped";
                }
                Log.w(TAG, message);
            }
            this.surfaceRetryCount = 0;

            // Session state is applied after parsing, so restored track indexes override the
            // URL's.
            final Player.MediaRequest ms = buildSourceConfig(this.sourceUrl);
            applySessionState(ms);

            // An input parameter together with a media id starting with content selects the tuner
            // backend.
            final String tunerInput = Uri.parse(this.sourceUrl).getQueryParameter("input");

            // Cleared so that a retry or repeated openSource cannot load the same request twice.
            this.sourceUrl = null;
            this.currentUrl = ms.mediaId;

            if (tunerInput != null && (!tunerInput.isEmpty() && this.currentUrl.startsWith("content"))) {
                this.playerMode = PROXY_MODE_TUNER;
                this.videoDecoderReady = false;
                // Stops any internal player left running by a deferred stop before the tuner takes
                // over.
                this.onDelayedStop();
                this.tvPlayerController.requestActivityReset();
                this.tvPlayerController.tune(tunerInput, Uri.parse(this.currentUrl));
            } else {
                this.playerMode = PROXY_MODE_EXOPLAYER;
                // Reuse needs both the request's quick-start flag and a deferred stop still
                // pending; otherwise any deferred stop runs now, the decoder is treated as not
                // ready, and the prepare time is recorded.
                if (ms.enabledDefault && (this.pendingMode == PROXY_MODE_EXOPLAYER)) {
                    // keep the player which is waiting for the delayed stop
                    this.cancelDelayedStop();
                } else {
                    this.videoDecoderReady = false;
                    this.onDelayedStop();
                    this.lastPrepareTime = SystemClock.elapsedRealtime();
                }
                SurfaceView surfaceView = this.starboardBridge.getSurfaceView();
                if (surfaceView != null) {
                    final SurfaceHolder holder = surfaceView.getHolder();
                    // setDisplay is called only when the holder changed, so a reused player keeps
                    // its surface.
                    if (this.surfaceHolder != holder) {
                        this.surfaceHolder = holder;
                        Log.i(TAG, "Set " + this.surfaceHolder + " to the player");
                        this.player.setDisplay(surfaceHolder);
                    }
                }
                // Set to -1 so the first buffering state of this load brings the count to 0.
                this.bufferingCount = -1;
                this.player.load(ms);
                // Starts the periodic check that reattaches a missing or invalid surface.
                this.scheduleSurfaceCheck();
            }
        }
    }

    private Long getDurationValue() {
        return this.player != null ? this.player.getDuration() : 0L;
    }

    /**
     * Start time of the stream, or 0 when unset or without a player; relative seeks and reported
     * positions use it as their origin.
     */
    private long getBasePosition() {
        if (this.player != null) {
            long position = this.player.getStartTime();
            return position != C.TIME_UNSET ? position : 0;
        } else {
            return 0;
        }
    }

    /**
     * Same origin as seek: position minus start time.
     */
    private Long getPlaybackPosition() {
        return this.player != null ? this.player.getCurrentPosition() - this.getBasePosition() : 0L;
    }

    private Long readPosition(boolean raw) {
        if (this.player != null) {
            long position = raw ? this.player.getRawPosition() : this.player.getCurrentPosition();
            return position != C.TIME_UNSET ? position : 0;
        } else {
            return 0L;
        }
    }

    private Long readStartTime(boolean raw) {
        if (this.player != null) {
            long timeMs = raw ? this.player.getRawStartTime() : this.player.getStartTime();
            return timeMs != C.TIME_UNSET ? timeMs : 0;
        } else {
            return 0L;
        }
    }

    private StreamStatistics currentStreamStatistics() {
        return this.player != null ? this.player.getStreamStatistics() : null;
    }

    private Boolean isMuted() {
        return this.player != null ? this.player.isMuted() : this.muted;
    }

    private Boolean isRepeatMode() {
        return this.player != null ? this.player.getRepeatMode() : this.repeatMode;
    }

    /**
     * Runs on the main thread. Calls x0 on the activity and, in foreground, registers a
     * SurfaceResetCallback and returns without a result, leaving SurfaceResetCallback to complete
     * the task on the next surface event. In background, or without an activity, the result is set
     * at once.
     */
    private void clearVideoSurface(SyncTask.Producer.ResultSetter resultSetter) {
        SurfaceResetCallback callback = new SurfaceResetCallback(this, resultSetter);
        CobaltActivity activity = (CobaltActivity) this.starboardBridge.getActivity();
        if (activity != null) {
            Log.i(TAG, "clear video surface");
            activity.x0();
            if (this.foreground) {
                SurfaceHolder holder = this.starboardBridge.getSurfaceView().getHolder();
                holder.addCallback(callback);
                Log.i(TAG, "clear video surface (done), expected holder=" + holder);
                return;
            }
        } else {
            Log.i(TAG, "no registered activity, nothing to clear");
        }
        resultSetter.set(null);
    }

    /**
     * Detaches the player from its surface and forgets the holder; when recreateSurface is on, it
     * also blocks the player thread on a main-thread surface clear, passing
     * MIN_SURFACE_RESET_TIMEOUT_NORMAL as the timeout in foreground with an idle UI thread and 0
     * otherwise.
     */
    private Object resetVideoSurface() {
        Log.i(TAG, "video surface reset started, old holder=" + this.surfaceHolder);

        // The periodic check is stopped so it cannot reattach the old surface during the reset.
        this.cancelSurfaceCheck();

        if (this.player != null) {
            this.player.setDisplay(null);
            Log.i(TAG, "player surface reset finished");
        }

        String message;
        if (this.surfaceHolder == null) {
            message = "video surface hasn't been in use";
        } else {
            this.surfaceHolder = null;
            if (!this.recreateSurface) {
                message = "no new video surface needed";
            } else {
                // BLOCKING
                new SyncTask<>(this::clearVideoSurface)
                    .runAndWaitTimeout(this.mainExecutor,
                        !this.starboardBridge.isUiThreadBusy() && this.foreground ?
                            MIN_SURFACE_RESET_TIMEOUT_NORMAL : 0,
                        null);

                // Cleared so later stop paths reset the surface themselves again, and the screen
                // flag is recomputed from the current state.
                this.videoDecoderReady = false;
                this.setScreenOn(this.keepScreenOnAlways || (
                    this.keepScreenOnWhilePlaying &&
                    this.playbackState == 3 &&
                    this.player != null && this.player.getPlayWhenReady()));
                message = "video surface reset finished";
            }
        }
        Log.i(TAG, message);
        return null;
    }

    /**
     * Wraps resetVideoSurface in a ResetSurface profiler task and runs it through playerExecutor.
     */
    private void resetSurface() {
        this.nativeProfilerTaskStart("ResetSurface");
        new SyncTask<>(this::resetVideoSurface)
            .runAndWait(this.playerExecutor);
        this.nativeProfilerTaskStop("ResetSurface");
    }

    /**
     * Removes any pending deferred stop and returns the mode it was saved with, leaving
     * pendingMode at PREPARED.
     */
    private int cancelDelayedStop() {
        final int previousMode = this.pendingMode;
        this.playerHandler.removeCallbacks(this.delayedStopTask);
        this.pendingMode = PROXY_MODE_PREPARED;
        return previousMode;
    }

    /**
     * Performs a stop deferred by stopInternal, or one requested just before by setting
     * pendingMode. It stops only when the saved mode was EXOPLAYER, a player exists and it is not
     * already idle; otherwise it only clears the pending state.
     */
    private void onDelayedStop() {
        final int fromMode = this.cancelDelayedStop();
        final int basePlayerMode = PROXY_MODE_EXOPLAYER;
        // this.pendingMode is the mode before "normal" stop()
        if (fromMode == basePlayerMode && this.player != null) {
            if (this.player.getPlaybackState() != 1) {
                Log.d(TAG, "stopping internal player (delayed)");
                this.playbackStarted = false;
                this.player.stop();
                // A ready decoder leaves the reset to onVideoDecoderReleased.
                if (!this.videoDecoderReady) {
                    this.resetSurface();
                }
                this.nativeProfilerTaskStop("Stop");
            }
        }
    }

    /**
     * Applies one CSS-like property and returns whether it was accepted. Colors are decimal
     * numbers parsed as long and cast to int, so an unsigned value up to 4294967295 keeps all 32
     * color bits.
     */
    @UsedByNative
    private boolean setSubtitlesStyle(String property, String value) {

        property = property.trim();
        value = value.trim();

        try {
            switch (property) {
                case "background-color":
                    this.subtitleStyle.backgroundColor = (int)Long.parseLong(value); break;
                case "font-family":
                    // Font family maps to a bundled asset, with spaces turned into hyphens: My
                    // Font becomes fonts/My-Font.ttf.
                    final String path = "fonts/" + value.replace(" ", "-") + ".ttf";
                    // createFromAsset throws for a missing asset, which the generic catch below
                    // turns into false.
                    final Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), path);
                    if (typeface == null) {
                        Log.e(TAG, "cannot set font-family: " + value);
                        return false;
                    }
                    this.subtitleStyle.typeface = typeface;
                    break;
                case "font-color":
                    this.subtitleStyle.fontColor = (int)Long.parseLong(value); break;
                case "font-size":
                    // Accepts a percentage with or without the percent sign: 80% and 80 both give
                    // 80, which applySubtitleSize turns into 0.8.
                    float fontSize = Float.parseFloat(
                        value.endsWith("%") ?
                            value.substring(0, value.length() - 1).trim() :
                            value
                    );
                    new SyncTask<>(() -> applySubtitleSize(fontSize)).runAndWait(playerExecutor);
                    // Size and spacing go straight to the renderer and return without rebuilding
                    // the caption style.
                    return true;
                case "letter-spacing":
                    float letterSpacing = Float.parseFloat(value);
                    new SyncTask<>(() -> applySubtitleLetterSpacing(letterSpacing))
                        .runAndWait(playerExecutor);
                    return true;
                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "not numeric: " + value);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
            return false;
        }

        // Color and font changes rebuild the whole CaptionStyle from the stored fields, so earlier
        // changes carry over.
        final CaptionStyle captionStyle = new CaptionStyle(
            this.subtitleStyle.fontColor,
            this.subtitleStyle.backgroundColor,
            this.subtitleStyle.edgeColor,
            this.subtitleStyle.fontSize,
            this.subtitleStyle.letterSpacing,
            this.subtitleStyle.typeface);

        new SyncTask<>(() -> applySubtitleStyle(captionStyle)).runAndWait(playerExecutor);

        return true;
    }

    // async operation
    private Object applySubtitleSize(float ratio) {
        // Percent to fraction: 150 becomes 1.5.
        this.subtitleRenderer.setTextSize(ratio / 100);
        return null;
    }

    // async operation
    private Object applySubtitleLetterSpacing(float ratio) {
        this.subtitleRenderer.setLetterSpacing(ratio);
        return null;
    }

    // async operation
    private Object applySubtitleStyle(CaptionStyle style) {
        this.subtitleRenderer.setStyle(style);
        return null;
    }

    // async operation
    private Object applySubtitleBounds() {
        // Reads the subtitleRect field at run time, so the latest bounds are applied.
        this.subtitleRenderer.setBounds(this.subtitleRect);
        return null;
    }

    /**
     * Track type numbers here follow 0 audio, 1 video, 2 text; each helper answers 0 or -1 when
     * there is no player.
     */
    private Integer videoTrackCount() {
        return this.player != null ? this.player.getTrackCount(1) : 0;
    }

    private Integer audioTrackCount() {
        return this.player != null ? this.player.getTrackCount(0) : 0;
    }

    private Integer textTrackCount() {
        return this.player != null ? this.player.getTrackCount(2) : 0;
    }

    private Integer playingVideoTrackIndex() {
        return this.player != null ? this.player.getPlayingTrack(1) : -1;
    }

    private Integer playingAudioTrackIndex() {
        return this.player != null ? this.player.getPlayingTrack(0) : -1;
    }

    private Integer playingTextTrackIndex() {
        return this.player != null ? this.player.getPlayingTrack(2) : -1;
    }

    private Integer selectedVideoTrackIndex() {
        return this.player != null ? this.player.getSelectedTrack(1) : -1;
    }

    private Integer selectedAudioTrackIndex() {
        return this.player != null ? this.player.getSelectedTrack(0) : -1;
    }

    private Integer selectedTextTrackIndex() {
        return this.player != null ? this.player.getSelectedTrack(2) : -1;
    }

    /**
     * Indexes at or past the count give null instead of reaching the player.
     */
    private Player.TrackInfo videoTrackInfo(int index) {
        if (this.player == null || index >= this.player.getTrackCount(1)) {
            return null;
        }
        return this.player.getTrackInfo(1, index);
    }

    private Player.TrackInfo audioTrackInfo(int index) {
        if (this.player == null || index >= this.player.getTrackCount(0)) {
            return null;
        }
        return this.player.getTrackInfo(0, index);
    }

    private Player.TrackInfo textTrackInfo(int index) {
        if (this.player == null || index >= this.player.getTrackCount(2)) {
            return null;
        }
        return this.player.getTrackInfo(2, index);
    }

    /**
     * Finishes any earlier run first, so only one profiler run is open, then opens Prepare, which
     * the buffering state closes.
     */
    private void startProfiler(String source) {
        this.stopProfiler();
        this.profilerActive = true;

        this.nativeProfilerStart(source);
        this.nativeProfilerTaskStart("Prepare");
    }

    /**
     * Safe to call repeatedly; only the first call after a start finishes the run.
     */
    private void stopProfiler() {
        if (!this.profilerActive) return;
        this.nativeProfilerFinish();
        this.profilerActive = false;
    }

    // PLAYER MANAGER

    public void notifyPlayerStateChanged(int playbackState, boolean playWhenReady) {
        // Public relays for other code to report through this proxy's native handles.
        this.nativeOnProxyStateChanged(this.nativeContext, playbackState, playWhenReady);
    }

    public void notifyTracksChanged() {
        this.nativeOnTracksChanged(this.smlNativeContext);
    }

    public void notifyVideoSizeChanged(int width, int height, String codec) {
        this.nativeOnProxyVideoSizeChanged(this.nativeContext, width, height, codec);
    }

    /**
     * Picks the video bitrate, then the playing bitrate, then the input bitrate, taking the first
     * positive one: 0, 3000000, 2500000 gives 3000000. Returns false without a target or a player.
     */
    public boolean fillStreamStatistics(PlaybackStatsReporter.PlaybackStats target) {
        if (target != null && this.player != null) {
            final StreamStatistics ss = this.player.getStreamStatistics();
            int bitRate = ss.videoBitrate > 0 ?
                ss.videoBitrate :
                ss.playingBitrate > 0 ? ss.playingBitrate :
                ss.inputBitrate;
            target.bitrate = bitRate;
            target.droppedFrames = ss.videoPicturesDroppedCount;
            // bufferingCount can be -1 before the first buffering state; it is reported as 0.
            target.bufferUnderruns = Math.max(this.bufferingCount, 0);
            target.bufferOverruns = ss.sourceOverrunCount;
            target.videoContinuityErrors = ss.sourceVideoContinuityCounterCount;
            target.audioContinuityErrors = ss.sourceAudioContinuityCounterCount;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Device names matched exactly by adjustRectForDevice.
     */
    private static final String knownDevices[] = {
        "sml5442tw",
    };

    /**
     * For a listed device, shifts the rect so at least 20 pixels stay inside the surface view's
     * parent on each axis, keeping its size. Example: parent width 1920, left 1910, width 400
     * becomes left 1900, right 2300. Other devices or a missing parent get the rect back
     * unchanged.
     */
    public Rect adjustRectForDevice(final Rect r, final String device) {
        if (r == null) {
            return r;
        }

        boolean deviceKnown = false;
        for (int i = 0; i < knownDevices.length; ++i) {
            if (knownDevices[i].equals(device)) {
                deviceKnown = true;
                break;
            }
        }
        if (!deviceKnown) {
            return r;
        }

        View view = (View)this.starboardBridge.getSurfaceView().getParent();
        if (view == null) {
            return r;
        }

        final int w = view.getWidth();
        final int h = view.getHeight();

        int l = r.left;
        int t = r.top;
        int rr = r.right;
        int b = r.bottom;

        // keep at least this many pixels of the rectangle inside the parent
        final int reserved = 20;

        // Off the left edge: the right edge moves to 20 and the left follows by the width, so
        // -500..10 becomes -490..20.
        if (rr < reserved) {
            l = reserved - r.width();
            rr = reserved;
        } else if (w - l < reserved) {
            l = w - reserved;
            rr = l + r.width();
        }
        if (b < reserved) {
            t = reserved - r.height();
            b = reserved;
        } else if (h - t < reserved) {
            t = h - reserved;
            b = t + r.height();
        }

        return new Rect(l, t, rr, b);
    }

    public void setSubtitleBounds(Rect bounds) {
        // Stores the caller's rect object itself and pushes it to the renderer only when it
        // differs from the current bounds.
        if (bounds != null && !this.subtitleRect.equals(bounds)) {
            this.subtitleRect = bounds;
            new SyncTask<>(this::applySubtitleBounds).runAndWait(playerExecutor);
        }
    }

    /**
     * Null unless the internal player is active and not idle and a non-empty video rect is set.
     * For a 1920x1080 rect and ratio 4/3, mode 3 gives vh 1440 > 1080, so 1440x1080 placed at left
     * + 240; mode 2 then scales by 1920/1440 to 1920x1440 at top - 180.
     */
    public Rect getVideoDisplayRect() {
        if (this.videoRect == null || this.videoRect.isEmpty() ||
            this.playerMode != PROXY_MODE_EXOPLAYER ||
            this.player == null || this.playbackState == 1) {
            return null;
        }

        int l = this.videoRect.left;
        int t = this.videoRect.top;
        int w = this.videoRect.width();
        int h = this.videoRect.height();

        if (this.videoAspectRatioType == 2 ||
            this.videoAspectRatioType == 3) {

            // fit the video into the panel keeping its aspect ratio
            int vh = (int) (w / this.pixelAspectRatio);
            int vw;

            if (vh > h) {
                vw = (int) (h * this.pixelAspectRatio);
                vh = h;
            } else {
                vw = w;
            }

            if (this.videoAspectRatioType == 2) {
                // zoom video to fill the parent element
                final float coeff = (vw < w) ? ((float)w / vw) : ((vh < h) ? ((float)h / vh) : 1);
                // Compound assignment multiplies as float and truncates back to int.
                vw *= coeff;
                vh *= coeff;
            }

            // center image
            l += (w - vw) / 2;
            t += (h - vh) / 2;
            w = vw;
            h = vh;
        }

        return new Rect(l, t, w + l, h + t);
    }

    public void onBackground() {
        // Only changes how later callbacks and stops behave; nothing is paused here.
        this.foreground = false;
    }

    public void onForeground() {
        this.foreground = true;
    }

    public void onPlaybackResumed() {
        // Shows the tuner overlay and turns stats reporting back on.
        this.tvPlayerController.showOverlayView();
        new SyncTask<>(this::enableStatsReporting).runAndWait(playerExecutor);
    }

    public void onPlaybackPaused() {
        // Goes to background and suspends: the session is flagged for restore and the player is
        // released.
        this.foreground = false;
        new SyncTask<>(this::suspendPlayer).runAndWait(playerExecutor);
    }

    /**
     * Stops like stop() and then releases the player, so the next use needs init again.
     */
    public void stopPlayer() {
        stop();
        new SyncTask<>(this::releasePlayer).runAndWait(playerExecutor);
    }

    private Object releasePlayer() {
        // Runs any pending deferred stop before releasing, then returns to IDLE with no source and
        // no surface.
        this.onDelayedStop(); // stop in case it is scheduled
        this.subtitleRenderer.clear();
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.sourceUrl = null;
        this.surfaceHolder = null;
        this.playerMode = PROXY_MODE_IDLE;
        return null;
    }

    /**
     * Final teardown: releases the player, quits the player thread and releases the renderer; the
     * proxy cannot run player tasks afterwards.
     */
    public void release() {
        this.stopPlayer();
        this.playerThread.quitSafely();
        this.subtitleRenderer.release();
    }

    public void setAudioOutputManager(IPlatformSettingsService audioOutputManager) {
        this.audioOutputManager = audioOutputManager;
    }

    public void setVideoRect(Rect rect) {
        // A null rect keeps the previous one.
        if (rect != null) {
            this.videoRect = rect;
        }
    }

    /**
     * Any mode other than PCM counts as digital; with no manager it answers true, and a failed
     * query answers false. The result becomes the request's detectAudioCapabilities.
     */
    private boolean isDigitalAudioOutput() {
        if (audioOutputManager == null) {
            return true;
        }
        try {
            String mode = audioOutputManager.getDigitalOutputMode();
            return mode != null && !mode.equals("PCM");
        } catch (Exception e) {
            Log.e(TAG, "cannot get current digital audio output mode", e);
            return false;
        }
    }

    /**
     * Builds the full request for this proxy: URL parameters, DRM scheme and callback, the URL
     * creator bridge, the audio output check and the quick-start flag. Quick start is dropped when
     * the last full prepare was over 15 minutes ago: now 1000000 and last 50000 differ by 950000 >
     * 900000.
     */
    private Player.MediaRequest buildSourceConfig(String sourceUrl) {
        Uri uri = Uri.parse(sourceUrl);
        Player.MediaRequest ms = parseSourceConfig(uri);
        applyDrmScheme(uri, ms);
        applyDrmCallback(uri, ms);
        ms.configStore = this.urlCreatorBridge;
        ms.detectAudioCapabilities = isDigitalAudioOutput();
        ms.enabledDefault = quickStart;
        if (ms.enabledDefault) {
            long elapsed = SystemClock.elapsedRealtime();
            if (elapsed - lastPrepareTime > FORCE_NON_QUICK_PLAY_INTERVAL) {
                Log.i(TAG, "force non-quick player start");
                ms.enabledDefault = false;
            }
        }
        // downloadId selects offline content; absent means null.
        ms.offlineId = uri.getQueryParameter("downloadId");
        return ms;
    }

    /**
     * Any drmScheme parameter creates extraParams; only the two recognised scheme families, each
     * accepted under a short name or a reverse-domain id, set type and multi-session. An
     * unrecognised scheme leaves an empty map, so the later DRM steps skip it.
     */
    private static void applyDrmScheme(Uri uri, Player.MediaRequest ms) {
        String drmScheme = uri.getQueryParameter("drmScheme");
        if (drmScheme != null) {
            ms.extraParams = new HashMap<>();
            switch (drmScheme) {
                case "widevine":
                case "com.widevine.alpha":
                    ms.extraParams.put("type", "widevine"); break;
                case "playready":
                case "com.microsoft.playready":
                    ms.extraParams.put("type", "playready"); break;
                default: break;
            }
            if (ms.extraParams.containsKey("type")) {
                ms.extraParams.put("multi-session", "true");
            }
        }
    }

    /**
     * Writes the license URL and headers into extraParams as server-url and a JSON
     * request-headers-json object instead of building a callback.
     */
    private static void applyDrmLicenseParams(Uri uri, Player.MediaRequest ms) {
        if (ms.extraParams != null && ms.extraParams.containsKey("type")) {
            String drmLicenseUrl = uri.getQueryParameter("drmLicenseUrl");
            if (drmLicenseUrl != null) {
                ms.extraParams.put("server-url", drmLicenseUrl);
                String keyRequestPropertiesString = uri.getQueryParameter("keyRequestProperties");
                if (keyRequestPropertiesString != null) {
                    ArrayList<String> keyRequestProperties = parseLengthPrefixed(keyRequestPropertiesString);
                    final HashMap<String, String> headers =
                        parseKeyValueMap(keyRequestProperties, ":");
                    ms.extraParams.put("request-headers-json", new JSONObject(headers).toString());
                }
            }
        }
    }

    /**
     * Builds a request without instance state: URL parameters plus DRM settings as plain extra
     * parameters.
     */
    public static Player.MediaRequest parseSourceConfigWithLicense(String sourceUrl) {
        Uri uri = Uri.parse(sourceUrl);
        Player.MediaRequest ms = parseSourceConfig(uri);
        applyDrmScheme(uri, ms);
        applyDrmLicenseParams(uri, ms);
        return ms;
    }

    /**
     * Reads the media id from src, falling back to uri, then optional offset, track ids, language
     * and mime preferences, side-loaded subtitles, declared captions, custom headers and tuning
     * values. Absent or non-numeric values keep the request's defaults.
     */
    public static Player.MediaRequest parseSourceConfig(Uri uri) {
        String remoteUri = uri.getQueryParameter("src");
        if (remoteUri == null) remoteUri = uri.getQueryParameter("uri");

        Player.MediaRequest ms = new Player.MediaRequest(remoteUri, C.TIME_UNSET);
        final String offset = uri.getQueryParameter("offset");
        ms.startTimeMs = parseLongOr(offset, ms.startTimeMs);

        final String defaultAudioTrack = uri.getQueryParameter("audioTrackId");
        // audioTrackId and subtitlesTrackId are integers used as track indexes.
        ms.audioTrackIndex = parseIntOr(defaultAudioTrack, ms.audioTrackIndex);
        final String defaultTextTrack = uri.getQueryParameter("subtitlesTrackId");
        ms.textTrackIndex = parseIntOr(defaultTextTrack, ms.textTrackIndex);
        final String preferredAudioLanguages = uri.getQueryParameter("preferredAudioLanguages");
        if (preferredAudioLanguages != null) {
            // Comma-separated with no trimming: en, fr yields en and a value with a leading space.
            ms.preferredAudioLanguages = parseLanguageList(preferredAudioLanguages);
        }
        final String preferredSubtitlesLanguages = uri.getQueryParameter("preferredSubtitlesLanguages");
        if (preferredSubtitlesLanguages != null) {
            ms.preferredTextLanguages = parseLanguageList(preferredSubtitlesLanguages);
        }
        final String preferredAudioMimeTypes = uri.getQueryParameter("preferredAudioMimeTypes");
        if (preferredAudioMimeTypes != null) {
            ms.preferredAudioMimeTypes = parseLanguageList(preferredAudioMimeTypes);
        }

        // subtitleSources is a length-prefixed list of URLs, each optionally followed by
        // #mimeType=...&language=...; 17:a.vtt#language=de gives a.vtt, language de and the WebVTT
        // mime type by default.
        final String subtitleSources = uri.getQueryParameter("subtitleSources");
        if (subtitleSources != null) {
            ms.ranges = new ArrayList<>();
            ArrayList<String> subtitleUrls = parseLengthPrefixed(subtitleSources);
            for (String subtitleUrl: subtitleUrls) {
                List<String> parts = splitString(subtitleUrl, "#");
                if (parts.isEmpty()) {
                    continue;
                }
                String uriString = parts.get(0), mimeType = null, language = null;
                if (parts.size() > 1) {
                    HashMap<String, String> mimeTypeAndLanguage =
                        parseKeyValueMap(splitString(parts.get(1), "&"), "=");
                    mimeType = mimeTypeAndLanguage.get("mimeType");
                    language = mimeTypeAndLanguage.get("language");
                }
                if (mimeType == null) {
                    mimeType = MimeTypes.TEXT_VTT;
                }
                var sup = new Player.MediaRequest.Header(uriString, mimeType, language);
                ms.ranges.add(sup);
            }
        }

        // Each item is parsed as a URI whose query gives mimeType, channel, language, label and
        // id; a missing channel takes the item's 1-based position in the list, since idx grows for
        // every item.
        final String declaredClosedCaptions = uri.getQueryParameter("declaredClosedCaptions");
        if (declaredClosedCaptions != null) {
            ms.formats = new ArrayList<>();
            ArrayList<String> captions = parseLengthPrefixed(declaredClosedCaptions);
            int idx = 0;
            for (String caption: captions) {
                Uri fturi = Uri.parse(caption);
                final String mimeType = fturi.getQueryParameter("mimeType");
                final String channel = fturi.getQueryParameter("channel");
                final String language = fturi.getQueryParameter("language");
                final String description = fturi.getQueryParameter("label");
                final String id = fturi.getQueryParameter("id");
                ms.formats.add(new Format.Builder().setSampleMimeType(mimeType)
                    .setAccessibilityChannel((int)parseLongOr(channel, ++idx))
                    .setLanguage(language).setLabel(description).setId(id).build());
            }
        }
        // customHttpHeaders is a length-prefixed list of name:value pairs, sent with the media
        // requests.
        final String customHeaders = uri.getQueryParameter("customHttpHeaders");
        if (customHeaders != null) {
            ArrayList<String> headers = parseLengthPrefixed(customHeaders);
            ms.requestHeaders = parseKeyValueMap(headers, ":");
        }
        // Each of these lines copies one URL parameter into the request field named on its left,
        // keeping the field's value when the parameter is absent or not numeric.
        ms.allowMetered = parseBooleanOr(uri.getQueryParameter("allowLivePlaybackSpeedControl"), ms.allowMetered);
        // Fixed at 0.92 for every request.
        ms.bandwidthFraction = 0.92f;
        ms.expiresMs = parseLongOr(uri.getQueryParameter("networkBitrateLimit"), ms.expiresMs);
        ms.volume = parseFloatOr(uri.getQueryParameter("networkBitrateLimitContentCoeff"), ms.volume);
        ms.timing.offsetCorrectionMs = parseLongOr(uri.getQueryParameter("playerOverrideOffsetCorrectionMs"), ms.timing.offsetCorrectionMs);
        ms.timing.dashSettings.accumulateDynamicManifest = parseBooleanOr(uri.getQueryParameter("dashAccumulateDynamicManifest"), ms.timing.dashSettings.accumulateDynamicManifest);
        ms.timing.dashSettings.accumulateDynamicManifestDurationMs = parseLongOr(uri.getQueryParameter("dashAccumulateDynamicManifestDurationMs"), ms.timing.dashSettings.accumulateDynamicManifestDurationMs);
        ms.timing.dashSettings.accumulateDynamicManifestThresholdUs = parseLongOr(uri.getQueryParameter("dashAccumulateDynamicManifestThresholdUs"), ms.timing.dashSettings.accumulateDynamicManifestThresholdUs);

        return ms;
    }
    /**
     * Booleans are integers: 0 is false and any other integer true; text such as true is not
     * numeric and keeps the default.
     */
    public static boolean parseBooleanOr(String value, boolean defaultValue) {
        if (value != null) {
            try { return Integer.parseInt(value) != 0; } catch (NumberFormatException ex) {
                Log.e(TAG, "not numeric: " + value);
            }
        }
        return defaultValue;
    }
    /**
     * Logs and keeps the default for non-numeric text; null keeps it silently.
     */
    public static int parseIntOr(String value, int defaultValue) {
        if (value != null) {
            try { return Integer.parseInt(value); } catch (NumberFormatException ex) {
                Log.e(TAG, "not numeric: " + value);
            }
        }
        return defaultValue;
    }

    /**
     * Same rule as parseIntOr, for long values.
     */
    public static long parseLongOr(String value, long defaultValue) {
        if (value != null) {
            try { return Long.parseLong(value); } catch (NumberFormatException ex) {
                Log.e(TAG, "not numeric: " + value);
            }
        }
        return defaultValue;
    }
    /**
     * Same rule as parseIntOr, for float values.
     */
    public static float parseFloatOr(String value, float defaultValue) {
        if (value != null) {
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException ex) {
                Log.e(TAG, "not numeric: " + value);
            }
        }
        return defaultValue;
    }
    /**
     * Splits each item at the first delimiter and trims both sides; items without the delimiter,
     * or with it at index 0, are skipped, and a later duplicate name replaces an earlier one.
     * Accept : text gives Accept with value text.
     */
    public static HashMap<String, String> parseKeyValueMap(List<String> keyValues, String delimiter) {
        HashMap<String, String> headers = new HashMap<>();
        for (String header : keyValues) {
            int idx = header.indexOf(delimiter);
            if (idx > 0) {
                String name = header.substring(0, idx).trim(), value = header.substring(idx + delimiter.length()).trim();
                if (!name.isEmpty()) {
                    headers.put(name, value);
                }
            }
        }
        return headers;
    }

    // parses a sequence of "<length>:<value>" items
    public static ArrayList<String> parseLengthPrefixed(String value) {
        // Reads items back to back with no separator: 3:abc2:de yields abc and de. It stops at the
        // first malformed length or item and returns what it has read so far.
        ArrayList<String> parsed = new ArrayList<>();
        int i = 0;
        while (i < value.length()) {
            int d = value.indexOf(":", i);
            if (d < 0 || d == i) {
                // invalid, bad format
                break;
            }
            String lengthLabel = value.substring(i, d);
            int length;
            try {
                length = Integer.parseInt(lengthLabel);
            } catch (NumberFormatException ex) {
                Log.e(TAG, "not numeric: " + lengthLabel);
                break;
            }
            if (length < 0) {
                // invalid, bad format
                break;
            }
            // i jumps past the value; a length running past the end makes substring throw, which
            // ends parsing.
            ++d; i = d + length;
            try {
                parsed.add(value.substring(d, i));
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, "IndexOutOfBoundsException");
                break;
            }
        }
        return parsed;
    }
    /**
     * delimiters is a regular expression for String.split, and trailing empty parts are dropped.
     */
    public static List<String> splitString(String value, String delimiters) {
        return Arrays.asList(value.split(delimiters));
    }

    public static List<String> parseLanguageList(String languages) {
        return splitString(languages, ",");
    }

    private void scheduleSurfaceCheck() {

        // Cancelled first so at most one check is pending.
        this.cancelSurfaceCheck();
        this.playerHandler.postDelayed(this.surfaceCheckTask, PREPARE_RETRY_TIME);
    }

    private void cancelSurfaceCheck() {

        this.playerHandler.removeCallbacks(this.surfaceCheckTask);
    }

    /**
     * Runs 3000 ms after a load and then every 3000 ms. Once the player is not idle and has a
     * video format, it attaches the bridge's surface when none is set, or forces a clearing reset
     * and reattaches when the surface is missing or invalid. It re-arms itself unless the player
     * is gone.
     */
    private void checkSurface() {

        if (this.player == null) return;
        if (this.player.getPlaybackState() == 1 ||
            this.player.getVideoFormat() == null) {
            // nothing to check yet
        } else if (this.surfaceHolder == null) {
            android.util.Log.w(TAG, "detected player with no surface");
            SurfaceView surfaceView = this.starboardBridge.getSurfaceView();
            if (surfaceView != null) {
                this.surfaceHolder = surfaceView.getHolder();
                Log.i(TAG, "Set " + this.surfaceHolder + " to the player");
                this.player.setDisplay(this.surfaceHolder);
            }
        } else if (this.surfaceHolder.getSurface() == null ||
            !this.surfaceHolder.getSurface().isValid()) {
            android.util.Log.w(TAG, "detected player with invalid surface");
            if (this.starboardBridge.getSurfaceView() == null) {
                Log.i(TAG, "starboard has no surface, do nothing now");
            } else {
                // recreateSurface is forced on for this one reset so the main thread clears the
                // surface, then restored to the caller's setting.
                boolean oldRecreateSurface = this.recreateSurface;
                this.recreateSurface = true;
                this.resetSurface();
                this.recreateSurface = oldRecreateSurface;
                SurfaceView surfaceView = this.starboardBridge.getSurfaceView();
                if (surfaceView == null) {
                    android.util.Log.w(TAG, "starboard has no surface after reset (timeout?)");
                } else {
                    this.surfaceHolder = surfaceView.getHolder();
                    Log.i(TAG, "Set " + this.surfaceHolder + " to the player");
                    this.player.setDisplay(this.surfaceHolder);
                }
            }
        }
        // re-schedule the surface check
        this.scheduleSurfaceCheck();
    }

    private void scheduleStartTimeout(long timeout) {
        // Posted by openSource only for a positive startTimeoutMsec; ready, idle, ended and errors
        // cancel it.
        this.playerHandler.postDelayed(this.startTimeoutTask, timeout);
    }

    private void cancelStartTimeout() {
        this.playerHandler.removeCallbacks(this.startTimeoutTask);
    }

    private void cancelPrepareRetry() {
        this.playerHandler.removeCallbacks(this.prepareRetryTask);
    }

    /**
     * Records the mode being deferred and replaces any earlier pending stop, so only the latest
     * stop's timer runs.
     */
    private void delayStop() {
        this.pendingMode = this.playerMode;
        Log.d(TAG, "delay internal stop for mode " + this.pendingMode);
        this.playerHandler.removeCallbacks(this.delayedStopTask);
        this.playerHandler.postDelayed(this.delayedStopTask, QUICK_PLAY_STOP_TIMEOUT);
    }

    /**
     * If the internal player is still not ready when the start timeout fires, it stops media-info
     * reports and the player, resets the surface when needed, returns to PREPARED and reports
     * error type 1 to native. A ready player is left alone.
     */
    private void onSourceTimeout() {
        this.cancelPrepareRetry();
        if (this.playerMode == PROXY_MODE_EXOPLAYER) {
            boolean error = this.player.getPlaybackState() != 3;
            if (error) {
                this.cancelMediaInfoUpdates();
                this.player.stop();
                if (!this.videoDecoderReady) {
                    this.resetSurface();
                }
                this.playerMode = PROXY_MODE_PREPARED;
                this.playbackStarted = false;
                this.nativeOnProxyError(this.nativeContext, 1, "Source timed out");
            }
        }
    }

    private void scheduleMediaInfoUpdates() {
        this.playerHandler.postDelayed(this.mediaInfoUpdateTask, MEDIA_INFO_UPDATE_INTERVAL);
    }

    private void cancelMediaInfoUpdates() {
        this.playerHandler.removeCallbacks(this.mediaInfoUpdateTask);
    }

    /**
     * Sends the position relative to start time, the dropped buffer count, the sum of dropped,
     * skipped and rendered output buffers, and whether the player is buffering. It reschedules
     * itself, even without a player, until cancelled.
     */
    private void reportMediaInfo() {

        if (this.player != null) {
            long currentPosition = player.getCurrentPosition() - this.getBasePosition();
            DecoderCounters lastDecoderCounters = this.player.getVideoDecoderCounters();
            int bufferLengthMs = lastDecoderCounters != null ?
                lastDecoderCounters.droppedBufferCount + lastDecoderCounters.skippedOutputBufferCount
                    + lastDecoderCounters.renderedOutputBufferCount : 0;

            this.nativeOnProxyMediaInfoUpdated(this.nativeContext, currentPosition,
                lastDecoderCounters != null ? lastDecoderCounters.droppedBufferCount : 0,
                bufferLengthMs, this.player.getPlaybackState() == 2);
        }
        this.scheduleMediaInfoUpdates();
    }

    /**
     * Half the per-app memory class in bytes, capped at 80 MB with at most 1 GB of RAM and 150 MB
     * up to 2 GB, and never below 40 MB. A 256 MB class on a 2 GB device gives 128 MB. Returns -1
     * when the package lookup fails or no ActivityManager is available.
     */
    private int computeTargetBufferSize() {
        int megabytesPerApp = -1;
        try {
            boolean isLargeHeap = context.getPackageManager() != null &&
                (context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0).flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                final int mb = 1024 * 1024;
                final int mc = isLargeHeap ? activityManager.getLargeMemoryClass() : activityManager.getMemoryClass();
                megabytesPerApp = (int)(mc * mb * 0.5);
                {
                    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(info);
                    // 1024 * 1024 * 1024 still fits in an int; the 2 GB bound uses 2L so it is
                    // computed as a long.
                    if (info.totalMem <= 1024 * 1024 * 1024)
                        megabytesPerApp = Math.min(megabytesPerApp, 80 * mb);
                    else if (info.totalMem <= 1024 * 1024 * 1024 * 2L)
                        megabytesPerApp = Math.min(megabytesPerApp, 150 * mb);
                }
                megabytesPerApp = Math.max(megabytesPerApp,
                    DEFAULT_INTERNAL_BUFFER_MIN_SIZE_MB * mb);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error: ", e);
        }
        return megabytesPerApp;
    }

    /**
     * Sets keep-screen-on on the bridge's current surface holder; false when there is no view or
     * holder.
     */
    private boolean setScreenOn(boolean value) {

        SurfaceView surfaceView = this.starboardBridge.getSurfaceView();
        if (surfaceView != null) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            if (surfaceHolder != null) {
                surfaceHolder.setKeepScreenOn(value);
                return true;
            }
        }
        return false;
    }

    /**
     * Proxy-level callbacks keyed by nativeContext: state, size, first frame, errors and periodic
     * media info.
     */
    private native void nativeOnProxyStateChanged(long nativeContext, int state, boolean playWhenReady);
    private native void nativeOnProxyVideoSizeChanged(long nativeContext, int width, int height, String mimeType);
    private native void nativeOnProxyRenderedFirstFrame(long nativeContext);
    private native void nativeOnProxyError(long nativeContext, int error, String message);
    private native void nativeOnProxyMediaInfoUpdated(long nativeContext, long position, int min_, int max_, boolean waiting);
    private native void      nativeOnMediaEvent(long nativeContext, String category, String state, long timestamp, String sourceType, String loadType, String path, long bytesDownloaded, long bytesTotal, long durationMillis);
    private native PasswordAuthentication    nativeOnGetAuthentication(long nativeContext, String url);
    /**
     * Profiler calls take no handle; a run is started per source and tasks are opened and closed
     * by string key.
     */
    private native void      nativeProfilerStart(String key);
    private native void      nativeProfilerFinish();
    private native void      nativeProfilerTaskStart(String key);
    private native void      nativeProfilerTaskStop(String key);
    /**
     * Native functions behind UrlCreatorBridge.
     */
    private native int       nativeUrlCreatorDefaultTimeout(long nativeContext);
    private native void      nativeUrlCreatorSetUrl(long nativeContext, String value);
    private native String    nativeUrlCreatorWaitForUrl(long nativeContext, int timeout);
    private native boolean   nativeUrlCreatorIsUrlAccepted(long nativeContext);
    private native void      nativeUrlCreatorModifyUrlDate(long nativeContext, Date offset, Date value);

    /**
     * Session-level callbacks keyed by smlNativeContext.
     */
    private native void      nativeOnSubtitlePacket(long smlNativeContext, SubtitlePacket sp);
    private native void      nativeOnVideoSizeChanged(long smlNativeContext);
    /**
     * Called with true on entering buffering and false on reaching ready.
     */
    private native void      nativeOnStallStartEnd(long smlNativeContext, boolean timeoutBased);
    private native void      nativeOnFirstFrameDisplayed(long smlNativeContext);

    private native void      nativeOnSeek(long smlNativeContext, long fromMillis, long toMillis);

    private native void      nativeOnTracksChanged(long smlNativeContext);
    private native void      nativeOnBitrateChanged(long smlNativeContext, int bitRate);
}
