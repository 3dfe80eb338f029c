/*
 * Drives the activity's TvView for live channels and answers the player layer's track queries.
 * tune and reset post work to the UI thread with runOnUiThread and return at once. Track and
 * caption calls wrap a private method in a SyncTask run through an executor that runs the task
 * inline on the main thread and posts it there otherwise; each passes 100 together with the same
 * value its private method returns on failure. Keep-screen-on is kept only while the caller allows
 * it and the TvView reports video or audio-only content. A TvInputCallback set on each tune
 * updates that flag and forwards track-list changes to the player proxy.
 */
package tv.caldalin.framework;

import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.Format;

import dev.cobalt.coat.CobaltActivity;

import java.util.List;

import tv.caldalin.smlexoplayer.Player;

class TvPlayerController {

    private final ExtendedStarboardBridge starboardBridge;
    private TvCallback tvCallback;
    private PlayerProxy playerProxy;
    /**
     * Set by the TvView callback and cleared on each tune and reset; one of the two conditions for
     * keeping the screen on.
     */
    private boolean videoAvailable;
    private final Handler mainHandler;
    private final SyncTask.TaskExecutor mainExecutor;
    /**
     * Set by requestActivityReset and consumed by the next tuneChannel, which then calls x0 once.
     */
    private boolean activityResetPending;
    /**
     * Caller-controlled permission to keep the screen on; it starts true so only video state
     * matters until a caller turns it off.
     */
    private boolean screenOnAllowed;

    /**
     * Copies the TvTrackInfo fields that Format can hold; the encoding exists only from API 30
     * (R), audio fields are copied only for audio tracks and video fields only for video tracks.
     */
    private static Format toFormat(TvTrackInfo trackInfo) {
        Format.Builder builder = new Format.Builder();
        builder.setId(trackInfo.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setSampleMimeType(trackInfo.getEncoding());
        }
        builder.setLanguage(trackInfo.getLanguage());
        if (trackInfo.getType() == TvTrackInfo.TYPE_AUDIO) {
            builder.setChannelCount(trackInfo.getAudioChannelCount());
            builder.setSampleRate(trackInfo.getAudioSampleRate());
        }
        if (trackInfo.getType() == TvTrackInfo.TYPE_VIDEO) {
            builder.setFrameRate(trackInfo.getVideoFrameRate());
            builder.setHeight(trackInfo.getVideoHeight());
            builder.setWidth(trackInfo.getVideoWidth());
        }
        return builder.build();
    }

    public TvPlayerController(PlayerProxy playerProxy, ExtendedStarboardBridge starboardBridge) {
        this.playerProxy = playerProxy;
        this.starboardBridge = starboardBridge;
        activityResetPending = false;
        tvCallback = new TvCallback();
        this.mainHandler = new Handler(Looper.getMainLooper());
        mainExecutor = MainThreadExecutors.createMainExecutor(mainHandler);
        screenOnAllowed = true;
    }

    private void updateKeepScreenOn() {
        CobaltActivity activity = (CobaltActivity) starboardBridge.getActivity();
        if (activity != null) {
            // The screen stays on only when both flags are true; with no activity nothing changes.
            activity.E0().setKeepScreenOn(screenOnAllowed && videoAvailable);
        }
    }

    public void setScreenOnAllowed(boolean allowed) {
        // An unchanged value returns early, so no task is sent to the main thread.
        if (screenOnAllowed == allowed) {
            return;
        }
        screenOnAllowed = allowed;
        SyncTask<Object> task = new SyncTask<>(this::updateScreenOn);
        task.runAndWaitTimeout(mainExecutor, 100, null);
    }

    private Object updateScreenOn() {
        updateKeepScreenOn();
        return null;
    }

    public boolean selectTrack(int trackType, int trackIndex) {
        // The lambda passes index before type to match selectTrackInternal's parameter order,
        // which is the reverse of selectTrack's.
        SyncTask<Boolean> task = new SyncTask<>(() -> selectTrackInternal(trackIndex, trackType));
        return task.runAndWaitTimeout(mainExecutor, 100, false);
    }

    private Boolean selectTrackInternal(int trackIndex, int trackType) {
        CobaltActivity activity = (CobaltActivity) starboardBridge.getActivity();
        if (activity == null) {
            return false;
        }
        TvView tv = activity.E0();
        String trackId;
        // A negative index selects a null track id, which TvView.selectTrack treats as clearing
        // the selection for that type.
        if (trackIndex < 0) {
            trackId = null;
        } else {
            List<TvTrackInfo> tracks = activity.E0().getTracks(trackType);
            if (tracks == null) {
                return false;
            }
            // An index past the end of the list returns false without changing the selection.
            if (trackIndex >= tracks.size()) {
                return false;
            }
            TvTrackInfo trackInfo = tracks.get(trackIndex);
            trackId = trackInfo.getId();
        }
        tv.selectTrack(trackType, trackId);
        return true;
    }

    public void requestActivityReset() {
        activityResetPending = true;
    }

    public void tune(String channelId, Uri channelUri) {
        if (starboardBridge.getActivity() == null) {
            return;
        }
        starboardBridge.getActivity().runOnUiThread(() -> tuneChannel(channelId, channelUri));
    }

    private void tuneChannel(String channelId, Uri channelUri) {
        CobaltActivity activity = (CobaltActivity) starboardBridge.getActivity();
        if (activity == null) {
            return;
        }
        // The pending reset runs on the UI thread right before tuning, so a request made between
        // tunes takes effect once, at the next tune.
        if (activityResetPending) {
            activity.x0();
            activityResetPending = false;
        }
        // The TvView replaces the surface view for the duration of TV playback; showOverlayView
        // swaps them back.
        activity.getSurfaceView().setVisibility(View.GONE);
        activity.E0().setVisibility(View.VISIBLE);
        playerProxy.notifyPlayerStateChanged(3, true);
        // Video size is hardcoded.
        playerProxy.notifyVideoSizeChanged(1920, 1080, null);
        // The callback is set before tune, so events from this tune reach it; videoAvailable is
        // cleared so the screen need not stay on until video is reported.
        activity.E0().setCallback(tvCallback);
        videoAvailable = false;
        updateKeepScreenOn();

        activity.E0().tune(channelId, channelUri);
    }

    private Integer findSelectedTrackIndex(int trackType) {
        Integer failureValue = -1;

        CobaltActivity activity = (CobaltActivity) starboardBridge.getActivity();
        if (activity == null) {
            return failureValue;
        }
        TvView tv = activity.E0();
        String trackId = tv.getSelectedTrack(trackType);
        List<TvTrackInfo> tracks = tv.getTracks(trackType);
        if (tracks == null) {
            return failureValue;
        }
        // An audio list with no selected track reports index 0, so callers see the first audio
        // track as selected.
        if (trackType == TvTrackInfo.TYPE_AUDIO && trackId == null && tracks.size() > 0) {
            // If some audio track is available, but not yet selected, use first track
            // as selected.
            return 0;
        }
        // Matches the selected id against the list in order; a null id or one not in the list
        // gives -1, and for tracks "a", "b", "c" with "b" selected the result is 1.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getId().equals(trackId)) {
                return i;
            }
        }
        return failureValue;
    }

    public int getSelectedTrackIndex(int trackType) {
        SyncTask<Integer> task = new SyncTask<>(() -> findSelectedTrackIndex(trackType));
        return task.runAndWaitTimeout(mainExecutor, 100, -1);
    }

    private Integer countTracks(int trackType) {
        // A missing activity or a null track list both count as zero tracks.
        Integer failureValue = 0;
        CobaltActivity activity = (CobaltActivity) starboardBridge.getActivity();
        if (activity == null) {
            return failureValue;
        }
        List<TvTrackInfo> tracks = activity.E0().getTracks(trackType);
        if (tracks == null) {
            return failureValue;
        }
        return tracks.size();
    }

    public int getTrackCount(int trackType) {
        SyncTask<Integer> task = new SyncTask<>(() -> countTracks(trackType));
        return task.runAndWaitTimeout(mainExecutor, 100, 0);
    }

    private Player.TrackInfo getTrackInfoInternal(int trackType, int trackIndex) {
        CobaltActivity activity = (CobaltActivity) starboardBridge.getActivity();
        if (activity == null) {
            return null;
        }
        List<TvTrackInfo> tracks = activity.E0().getTracks(trackType);
        // An index outside the list, such as -1 for no selection, gives no track info.
        if (tracks == null || trackIndex < 0 || trackIndex >= tracks.size()) {
            return null;
        }
        return new Player.TrackInfo(toFormat(tracks.get(trackIndex)));
    }

    public Player.TrackInfo getTrackInfo(int trackType, int trackIndex) {
        SyncTask<Player.TrackInfo> task =
                new SyncTask<>(() -> getTrackInfoInternal(trackType, trackIndex));
        return task.runAndWaitTimeout(mainExecutor, 100, null);
    }

    /**
     * Runs on the calling thread without dispatching, so callers must already be on the UI thread,
     * as resetTvView is.
     */
    public void showOverlayView() {
        CobaltActivity activity = (CobaltActivity) starboardBridge.getActivity();
        if (activity == null) {
            return;
        }
        activity.E0().setVisibility(View.GONE);
        activity.getSurfaceView().setVisibility(View.VISIBLE);
    }

    public void reset() {
        if (starboardBridge.getActivity() == null) {
            return;
        }
        // The reset runs later on the UI thread; this method returns at once and does nothing when
        // there is no activity.
        starboardBridge.getActivity().runOnUiThread(() -> resetTvView());
    }

    private void resetTvView() {
        CobaltActivity activity = (CobaltActivity) starboardBridge.getActivity();
        if (activity == null) {
            return;
        }
        // The callback is detached before reset, so events from the old session can no longer set
        // videoAvailable after it is cleared here.
        activity.E0().setCallback(null);
        activity.E0().reset();
        videoAvailable = false;
        updateKeepScreenOn();
        showOverlayView();
    }

    public void setCaptionEnabled(boolean enabled) {
        // Captions change on the main thread through the same executor as the track calls; the
        // result is ignored.
        SyncTask<Object> task = new SyncTask<>(() -> setCaptionEnabledInternal(enabled));
        task.runAndWaitTimeout(mainExecutor, 100, null);
    }

    /**
     * Only video availability and track-list changes act on the controller; the other callbacks
     * are ignored.
     */
    private class TvCallback extends TvView.TvInputCallback {
        @Override
        public void onConnectionFailed(String inputId) {}

        @Override
        public void onChannelRetuned(String inputId, Uri channelUri) {}

        @Override
        public void onDisconnected(String inputId) {}

        @Override
        public void onVideoAvailable(String inputId) {
            videoAvailable = true;
            updateKeepScreenOn();
        }

        @Override
        public void onVideoUnavailable(String inputId, int reason) {
            // An audio-only reason counts as available, so the screen stays on while audio plays;
            // any other reason lets it turn off.
            videoAvailable = reason == TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY;
            updateKeepScreenOn();
        }

        @Override
        public void onContentBlocked(String inputId, TvContentRating rating) {}

        @Override
        public void onContentAllowed(String inputId) {}

        @Override
        public void onTimeShiftStatusChanged(String inputId, int status) {}

        @Override
        public void onTrackSelected(String inputId, int type, String trackId) {}

        @Override
        public void onTracksChanged(String inputId, List<TvTrackInfo> tracks) {
            // Only notifies the proxy; the new list is not kept here, and later queries read it
            // from the TvView.
            playerProxy.notifyTracksChanged();
        }

        @Override
        public void onVideoSizeChanged(String inputId, int width, int height) {}
    }

    private Object setCaptionEnabledInternal(boolean enabled) {
        CobaltActivity activity = (CobaltActivity) starboardBridge.getActivity();
        if (activity == null) {
            return null;
        }
        activity.E0().setCaptionEnabled(enabled);
        return null;
    }
}
