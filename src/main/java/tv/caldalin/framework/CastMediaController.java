/*
 * Connects native code to a Cast receiver. It watches Cast sessions, passes session and
 * player-status events to native callbacks, and exposes a player control that native code calls to
 * query and command the remote media client. Every Cast SDK call goes through the main looper,
 * either by posting to the shared Handler or by running a SyncTask through a scheduler built on
 * that Handler. Native code supplies an opaque context value through setNativeContext, and that
 * value is passed back on each native callback. Commands that return a request id later report
 * success or failure through nativeOnPlayerQueryResult with the same id.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.MediaController;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import dev.cobalt.util.UsedByNative;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;

import com.google.android.gms.common.images.WebImage;

class CastMediaController {
    /**
     * Only session start and end do any work. Start attaches the status listener to a connected
     * session's media client, and end detaches it. Each is followed by a native notification.
     */
    private class SessionListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionEnded(CastSession session, int error) {
            RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                // Detaching here stops a finished session's client from reporting status after
                // native code has been told the session ended.
                remoteMediaClient.unregisterCallback(statusListener);
            }

            nativeOnSessionEnded(nativeContext);
        }

        @Override
        public void onSessionEnding(CastSession session) {

        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {

        }

        @Override
        public void onSessionResuming(CastSession session, String error) {

        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // The status listener is attached only under the session.isConnected() check. The native start
            // notification is sent either way.
            if (session.isConnected()) {
                RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.registerCallback(statusListener);
                }
            }

            nativeOnSessionStarted(nativeContext);
        }

        @Override
        public void onSessionStarting(CastSession session) {

        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {

        }
    }

    /**
     * Throttles remote status updates so native code hears about one per second at most. A burst
     * of updates inside the window collapses into a single delayed delivery.
     */
    private class StatusListener extends RemoteMediaClient.Callback {
        private long lastUpdateMillis;
        /**
         * Kept in a field so the same Runnable instance can be removed from the Handler before
         * being posted again. A new lambda each time could not be cancelled.
         */
        private final Runnable throttleRunnable = this::notifyStatusUpdated;

        private StatusListener() {
            // Starting from construction time means an onStatusUpdated() call within the first second is deferred
            // rather than delivered at once.
            lastUpdateMillis = SystemClock.elapsedRealtime();
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }

        @Override
        public void onMediaError(MediaError mediaError) {
        }

        @Override
        public void onMetadataUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
        }

        @Override
        public void onStatusUpdated() {
            final long elapsedMillis = SystemClock.elapsedRealtime();
            final long deltaMillis = elapsedMillis - lastUpdateMillis;
            final long throttleIntervalMillis = 1000;
            // Worked case: the last delivery was at 10,000 ms and an update arrives at 10,300 ms,
            // giving a delta of 300. Any pending delivery is cancelled and a new one is scheduled
            // 700 ms later, near 11,000 ms. A further update at 10,500 ms gives a delta of 500 and
            // reschedules it to the same point.
            if (deltaMillis < throttleIntervalMillis) {
                handler.removeCallbacks(throttleRunnable);
                handler.postDelayed(throttleRunnable, throttleIntervalMillis - deltaMillis);
                return;
            }

            // Only an immediate delivery resets the window here. Deferred deliveries reset it in
            // notifyStatusUpdated.
            lastUpdateMillis = elapsedMillis;
            nativeOnPlayerStatusUpdated(nativeContext);
        }

        /**
         * Runs on the Handler's looper when a deferred update fires, and restarts the one-second
         * window from that moment.
         */
        private void notifyStatusUpdated() {
            lastUpdateMillis = SystemClock.elapsedRealtime();
            nativeOnPlayerStatusUpdated(nativeContext);
        }
    }

    /**
     * Main-looper Handler shared by session registration, native-context updates, status
     * throttling and the player control's scheduler.
     */
    private final Handler handler;
    /**
     * Opaque value from native code. It is 0 until the update posted by setNativeContext runs, and
     * it is passed unchanged to every native callback.
     */
    private long nativeContext;
    private final MediaPlayerControlImpl playerControl;
    private final SessionListener sessionListener;
    private final StatusListener statusListener;

    /**
     * The session manager stays null unless three things hold: Play Services report availability,
     * the manifest declares a Cast options provider class, and the shared CastContext is obtained
     * without throwing. A null manager makes the player control report itself unavailable.
     */
    public CastMediaController(Context context) {
        SessionManager manager = null;
        if (isPlayServicesAvailable(context)) {
            if (hasMetaDataString(context, "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")) {
                try {
                    manager = CastContext.getSharedInstance(context).getSessionManager();
                } catch (final Exception e) {
                    Log.e(TAG, "CastContext configuration error.", e);
                    manager = null;
                }
            }
        } else {
            Log.d(TAG, "Google Play Services not available.");
        }

        // Assigned first because the player control is built with it and the status listener posts
        // to it.
        handler = new Handler(Looper.getMainLooper());
        sessionListener = new SessionListener();
        playerControl = new MediaPlayerControlImpl(manager, handler);
        statusListener = new StatusListener();
        nativeContext = 0;

        if (manager != null) {
            final SessionManager sessionManager = manager;
            // Registration is posted to the main looper instead of running inline, so it reaches
            // the Cast SDK through the same Handler as the other Cast calls in this class.
            handler.post(() -> registerSessionListener(sessionManager));
        }
    }

    @UsedByNative
    public MediaPlayerControlImpl getCastPlayer() {
        return playerControl;
    }

    @SuppressWarnings("unused")
    @UsedByNative
    private void setNativeContext(final long context) {
        // Posted rather than assigned directly, so the field is written on the same looper that
        // runs the throttled status delivery that reads it.
        handler.post(() -> updateNativeContext(context));
    }

    private boolean isPlayServicesAvailable(final Context context) {
        // Compares the availability result code to 0. Any other code counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * True only when the application's manifest meta-data holds a string under the given key.
     * Missing meta-data, a non-string value or an unknown package all give false.
     */
    private boolean hasMetaDataString(final Context context, final String metaDataName) {
        String value = null;

        try {
            final Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                value = metaData.getString(metaDataName);
            }

            // Logs the looked-up value, including null, on every successful package lookup.
            Log.d(TAG, metaDataName + ": " + value);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.d(TAG, metaDataName + ": meta-data not found.");
        }

        return value != null;
    }

    private void registerSessionListener(final SessionManager sessionManager) {
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    }

    private void updateNativeContext(final long context) {
        nativeContext = context;
    }

    /**
     * Reports completion of a load, pause, play, seek or stop request by its id. The error string
     * is null on success.
     */
    private native void nativeOnPlayerQueryResult(
            final long context,
            final long requestId,
            final boolean result,
            final String error);

    private native void nativeOnPlayerStatusUpdated(
            final long context);

    private native void nativeOnSessionEnded(
            final long context);

    private native void nativeOnSessionStarted(
            final long context);

    /**
     * Implements the standard MediaPlayerControl on top of the current Cast session and adds
     * commands that only native code calls. Each call first refreshes the cached RemoteMediaClient
     * on the main looper, and returns a default when there is none.
     */
    @UsedByNative
    private class MediaPlayerControlImpl implements MediaController.MediaPlayerControl {
        @UsedByNative
        private class PlayerArgs {
            /**
             * Filled by native code with string keys that load() reads, such as src, title and the
             * DRM fields. A key that is not set reads as null.
             */
            private final HashMap<String, String> values;

            public PlayerArgs() {
                values = new HashMap<>();
            }

            public String get(final String key) {
                return values.get(key);
            }

            public void put(final String key, final String val) {
                values.put(key, val);
            }
        }

        private final SessionManager sessionManager;
        /**
         * Runs each SyncTask through the main-looper Handler passed to the constructor.
         */
        private final SyncTask.TaskExecutor mainThreadScheduler;
        /**
         * Rewritten by every getRemoteMediaClient() call. The helper methods run inside SyncTasks
         * read this field and rely on that refresh having happened just before.
         */
        private RemoteMediaClient remoteMediaClient;
        /**
         * Request ids start at 0 and grow by one per tracked command, which keeps them apart from
         * the negative codes returned on early failure.
         */
        private long requestCounter = 0;

        public MediaPlayerControlImpl(final SessionManager sessionManager, final Handler mainHandler) {
            this.sessionManager = sessionManager;
            mainThreadScheduler = MainThreadExecutors.createMainExecutor(mainHandler);
            remoteMediaClient = null;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }

        @Override
        public int getBufferPercentage() {
            // The condition refreshes the cached client first, so the SyncTask that follows reads
            // the client cached for this same call.
            return getRemoteMediaClient() == null
                    ? 0
                    : new SyncTask<>(this::getBufferedProgress).runAndWait(mainThreadScheduler);
        }

        @Override
        public int getCurrentPosition() {
            return getRemoteMediaClient() == null
                    ? 0
                    : new SyncTask<>(this::getCurrentPositionValue).runAndWait(mainThreadScheduler);
        }

        @Override
        public int getDuration() {
            return getRemoteMediaClient() == null
                    ? 0
                    : new SyncTask<>(this::getDurationValue).runAndWait(mainThreadScheduler);
        }

        @Override
        public boolean isPlaying() {
            // The method reference binds to the client cached by the preceding
            // getRemoteMediaClient() call, because the condition is evaluated before the reference
            // is created.
            return getRemoteMediaClient() == null
                    ? false
                    : new SyncTask<>(remoteMediaClient::isPlaying).runAndWait(mainThreadScheduler);
        }

        /**
         * The command is sent but its pending result is dropped, so no request id or outcome
         * reaches native code, unlike pauseEx.
         */
        @Override
        public void pause() {
            if (getRemoteMediaClient() != null) {
                new SyncTask<>(this::pauseSync).runAndWait(mainThreadScheduler);
            }
        }

        @Override
        public void seekTo(final int position) {
            if (getRemoteMediaClient() != null) {
                new SyncTask<>(() -> seekSync(position)).runAndWait(mainThreadScheduler);
            }
        }

        @Override
        public void start() {
            if (getRemoteMediaClient() != null) {
                new SyncTask<>(this::playSync).runAndWait(mainThreadScheduler);
            }
        }

        /**
         * Falls back to 0 when getMediaStatus() returns null.
         */
        private Integer getBufferedProgress() {
            return remoteMediaClient.getMediaStatus() == null
                    ? 0
                    : (int) remoteMediaClient.getMediaStatus().getStreamPosition();
        }

        private Integer getCurrentPositionValue() {
            // Cast positions and durations are long milliseconds. The int cast fits the
            // MediaPlayerControl signature, and values above Integer.MAX_VALUE ms (about 24.8
            // days) wrap.
            return (int) remoteMediaClient.getApproximateStreamPosition();
        }

        private Integer getDurationValue() {
            return (int) remoteMediaClient.getStreamDuration();
        }

        /**
         * Tells only whether Cast was set up at construction, not whether a session exists.
         * isConnected answers that.
         */
        @UsedByNative
        private boolean isAvailable() {
            return sessionManager != null;
        }

        @UsedByNative
        private boolean isConnected() {
            if (sessionManager == null) {
                return false;
            }

            return new SyncTask<>(this::isSessionConnected).runAndWait(mainThreadScheduler);
        }

        /**
         * Returns a request id on success. It returns -1 when no connected session has a media
         * client, -2 for null args and -3 for a missing or empty src. Native code receives the id
         * again through nativeOnPlayerQueryResult once the receiver answers.
         */
        @UsedByNative
        private long load(final PlayerArgs args) {
            if (getRemoteMediaClient() == null) {
                return -1;
            }

            if (args == null) {
                return -2;
            }

            final String src = args.get("src");
            if (TextUtils.isEmpty(src)) {
                return -3;
            }

            final String streamType = args.get("streamType");
            final String contentType = args.get("contentType");
            final String mediaType = args.get("mediaType");
            final String title = args.get("title");
            final String subtitle = args.get("subtitle");
            final String imgUrl = args.get("imgUrl");
            final String bigImageUrl = args.get("bigImageUrl");
            final String drmScheme = args.get("drmScheme");
            final String drmLicenseUrl = args.get("drmLicenseUrl");
            final String drmToken = args.get("drmToken");

            // A streamType of "Buffered" or "Live" maps to the matching Cast constant. Any other
            // value, including null, becomes STREAM_TYPE_NONE.
            final int mediaStreamType = "Buffered".equals(streamType)
                    ? MediaInfo.STREAM_TYPE_BUFFERED
                    : "Live".equals(streamType)
                    ? MediaInfo.STREAM_TYPE_LIVE
                    : MediaInfo.STREAM_TYPE_NONE;

            // An unrecognized or null mediaType keeps the generic metadata type.
            int mediaMetadataType = MediaMetadata.MEDIA_TYPE_GENERIC;

            if ("Movie".equals(mediaType)) {
                mediaMetadataType = MediaMetadata.MEDIA_TYPE_MOVIE;
            } else if ("TvShow".equals(mediaType)) {
                mediaMetadataType = MediaMetadata.MEDIA_TYPE_TV_SHOW;
            } else if ("MusicTrack".equals(mediaType)) {
                mediaMetadataType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
            } else if ("Photo".equals(mediaType)) {
                mediaMetadataType = MediaMetadata.MEDIA_TYPE_PHOTO;
            } else if ("AudiobookChapter".equals(mediaType)) {
                mediaMetadataType = MediaMetadata.MEDIA_TYPE_AUDIOBOOK_CHAPTER;
            }

            final MediaMetadata mediaMetadata = new MediaMetadata(mediaMetadataType);
            if (title != null) {
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            }
            if (subtitle != null) {
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
            }

            // Image order matters because CastImagePicker chooses by list position. imgUrl, when
            // present, is added before bigImageUrl. If adding either image fails, the error is
            // logged and the load goes on with whatever images were added.
            try {
                if (!TextUtils.isEmpty(imgUrl)) {
                    mediaMetadata.addImage(new WebImage(Uri.parse(imgUrl)));
                }

                if (!TextUtils.isEmpty(bigImageUrl)) {
                    mediaMetadata.addImage(new WebImage(Uri.parse(bigImageUrl)));
                }
            } catch (final Exception e) {
                Log.e(TAG, "Error: ", e);
            }

            // Always attached to the media info. It stays empty unless both the DRM license URL
            // and the token are non-empty, and drmScheme is added only alongside them.
            final JSONObject customData = new JSONObject();
            if (!TextUtils.isEmpty(drmLicenseUrl) && !TextUtils.isEmpty(drmToken)) {
                try {
                    if (!TextUtils.isEmpty(drmScheme))
                        customData.put("drmScheme", drmScheme);
                    customData.put("licenseUrl", drmLicenseUrl);
                    customData.put("token", drmToken);
                } catch (final JSONException e) {
                    Log.e(TAG, "Error: ", e);
                }
            }

            final MediaInfo mediaInfo = new MediaInfo.Builder(src)
                    .setStreamType(mediaStreamType)
                    .setContentType(contentType)
                    .setMetadata(mediaMetadata)
                    .setCustomData(customData)
                    .build();

            final MediaLoadRequestData request = new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo).build();

            // The id is taken before the request is sent, so the completion callback captures the
            // same value this method returns.
            final long currentRequestId = nextRequestId();
            // The load call runs on the main looper and its PendingResult comes back here. The
            // callback attached to it forwards the outcome to native code under the captured id.
            new SyncTask<>(() -> loadRequest(request))
                    .runAndWait(mainThreadScheduler)
                    .setResultCallback((ResultCallback<RemoteMediaClient.MediaChannelResult>) result -> onLoadComplete(currentRequestId, result));

            return currentRequestId;
        }

        private void onLoadComplete(final long requestId, final RemoteMediaClient.MediaChannelResult result) {
            notifyQueryResult(result, requestId);
        }

        private PendingResult loadRequest(final MediaLoadRequestData request) {
            return remoteMediaClient.load(request);
        }

        /**
         * Tracked version of pause(). It sends the same command, but reports the outcome to native
         * code under the returned id, or returns -1 when there is no client.
         */
        @UsedByNative
        private long pauseEx() {
            if (getRemoteMediaClient() == null) {
                return -1;
            }

            final long currentRequestId = nextRequestId();
            new SyncTask<>(this::pauseRequest)
                    .runAndWait(mainThreadScheduler)
                    .setResultCallback((ResultCallback<RemoteMediaClient.MediaChannelResult>) result -> onPauseComplete(currentRequestId, result));

            return currentRequestId;
        }

        private void onPauseComplete(final long requestId, final RemoteMediaClient.MediaChannelResult result) {
            notifyQueryResult(result, requestId);
        }

        private PendingResult pauseRequest() {
            return remoteMediaClient.pause();
        }

        @UsedByNative
        private long play() {
            if (getRemoteMediaClient() == null) {
                return -1;
            }

            final long currentRequestId = nextRequestId();
            new SyncTask<>(this::playRequest)
                    .runAndWait(mainThreadScheduler)
                    .setResultCallback((ResultCallback<RemoteMediaClient.MediaChannelResult>) result -> onPlayComplete(currentRequestId, result));

            return currentRequestId;
        }

        private void onPlayComplete(final long requestId, final RemoteMediaClient.MediaChannelResult result) {
            notifyQueryResult(result, requestId);
        }

        private PendingResult playRequest() {
            return remoteMediaClient.play();
        }

        @UsedByNative
        private long seek(final long position) {
            if (getRemoteMediaClient() == null) {
                return -1;
            }

            final long currentRequestId = nextRequestId();
            new SyncTask<>(() -> seekRequest(position))
                    .runAndWait(mainThreadScheduler)
                    .setResultCallback((ResultCallback<RemoteMediaClient.MediaChannelResult>) result -> onSeekComplete(currentRequestId, result));

            return currentRequestId;
        }

        /**
         * Seeks to an absolute position in milliseconds without changing the play or pause state.
         */
        private PendingResult seekRequest(final long position) {
            final MediaSeekOptions args = new MediaSeekOptions.Builder()
                    .setPosition(position)
                    .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                    .build();

            return remoteMediaClient.seek(args);
        }

        private void onSeekComplete(final long requestId, final RemoteMediaClient.MediaChannelResult result) {
            notifyQueryResult(result, requestId);
        }

        /**
         * Returns no request id and attaches no result callback, so native code never learns
         * whether muting took effect.
         */
        @UsedByNative
        private void setMute(final boolean val) {
            if (getRemoteMediaClient() == null) {
                return;
            }

            new SyncTask<>(() -> setMuteRequest(val)).runAndWait(mainThreadScheduler);
        }

        private PendingResult setMuteRequest(final boolean val) {
            return remoteMediaClient.setStreamMute(val);
        }

        @UsedByNative
        private void setVolume(final int val) {
            if (getRemoteMediaClient() == null) {
                return;
            }

            // Native volume uses a 0–100 scale, mapped to Cast's 0.0–1.0 and clamped. For example,
            // 45 becomes 0.45, 150 becomes 1.0 and -10 becomes 0.0.
            final double v = Math.min(1.0, Math.max(0.0, val / 100.0));
            new SyncTask<>(() -> setVolumeRequest(v)).runAndWait(mainThreadScheduler);
        }

        private PendingResult setVolumeRequest(final double val) {
            return remoteMediaClient.setStreamVolume(val);
        }

        /**
         * Backs the standard seekTo(int). The returned PendingResult is discarded, so failures are
         * not reported.
         */
        private Object seekSync(final int position) {
            final MediaSeekOptions args = new MediaSeekOptions.Builder()
                    .setPosition(position)
                    .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                    .build();

            remoteMediaClient.seek(args);
            return null;
        }

        private Object playSync() {
            remoteMediaClient.play();
            return null;
        }

        private Object pauseSync() {
            remoteMediaClient.pause();
            return null;
        }

        /**
         * Follows the same request-id pattern as pauseEx, play and seek, and reports the outcome
         * through nativeOnPlayerQueryResult.
         */
        @UsedByNative
        private long stop() {
            if (getRemoteMediaClient() == null) {
                return -1;
            }

            final long currentRequestId = nextRequestId();
            new SyncTask<>(this::stopRequest)
                    .runAndWait(mainThreadScheduler)
                    .setResultCallback((ResultCallback<RemoteMediaClient.MediaChannelResult>) result -> onStopComplete(currentRequestId, result));

            return currentRequestId;
        }

        private PendingResult stopRequest() {
            return remoteMediaClient.stop();
        }

        private void onStopComplete(final long requestId, final RemoteMediaClient.MediaChannelResult result) {
            notifyQueryResult(result, requestId);
        }

        /**
         * Reads the session manager directly, so it runs inside a SyncTask on the main looper, as
         * the Cast SDK requires for session queries.
         */
        private boolean isSessionConnected() {
            final Session session = sessionManager.getCurrentCastSession();
            return session != null && session.isConnected();
        }

        /**
         * Re-read on every access because the session can start or end between calls. A session
         * failing the isConnected() check clears the cached client.
         */
        private RemoteMediaClient refreshRemoteMediaClient() {
            final CastSession currentSession = sessionManager.getCurrentCastSession();
            RemoteMediaClient mediaClient = null;
            if (currentSession != null && currentSession.isConnected()) {
                mediaClient = currentSession.getRemoteMediaClient();
            }

            remoteMediaClient = mediaClient;

            return remoteMediaClient;
        }

        private RemoteMediaClient getRemoteMediaClient() {
            // A null session manager returns at once without touching the scheduler. Every command
            // then does nothing when Cast was unavailable at construction.
            return sessionManager == null ? null : new SyncTask<>(this::refreshRemoteMediaClient).runAndWait(mainThreadScheduler);
        }

        @UsedByNative
        private boolean getMute() {
            return getRemoteMediaClient() == null
                    ? false
                    : new SyncTask<>(this::isMutedValue).runAndWait(mainThreadScheduler);
        }

        @UsedByNative
        private int getVolume() {
            return getRemoteMediaClient() == null
                    ? 0
                    : new SyncTask<>(this::getVolumeValue).runAndWait(mainThreadScheduler);
        }

        private Boolean isMutedValue() {
            return remoteMediaClient.getMediaStatus() == null
                    ? Boolean.FALSE
                    : remoteMediaClient.getMediaStatus().isMute();
        }

        private Integer getVolumeValue() {
            // Reverses setVolume's scaling: a stream volume of 0.5 gives 50. The cast truncates,
            // so fractional results round toward zero.
            return remoteMediaClient.getMediaStatus() == null ? 0 : (int) (remoteMediaClient.getMediaStatus().getStreamVolume() * 100.0);
        }

        private void notifyQueryResult(final Result result, final long requestId) {
            final boolean success = result.getStatus().isSuccess();
            // The status message is read only on failure. On success, native code gets null as the
            // error.
            final String statusMessage = success ? null : result.getStatus().getStatusMessage();
            nativeOnPlayerQueryResult(nativeContext, requestId, success, statusMessage);
        }

        private long nextRequestId() {
            // Post-increment returns the current value, so the first id handed out is 0.
            return requestCounter++;
        }
    }

    private static final String TAG = "CastMediaController";
}
