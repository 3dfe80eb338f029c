// Stand-in for Play services Cast's framework.media.RemoteMediaClient (served nowhere): a receiver that keeps its media, play state, position, mute and volume.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    public interface MediaChannelResult extends Result {
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }

        public void onMediaError(MediaError mediaError) {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private MediaInfo mediaInfo;
    private boolean playing;
    /** Position at positionTime (elapsed realtime), which is when it was last set. */
    private long position;
    private long positionTime;
    private boolean mute;
    private double volume = 1.0;

    public RemoteMediaClient() {
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getApproximateStreamPosition() {
        return playing ? position + SystemClock.elapsedRealtime() - positionTime : position;
    }

    /** The stand-in receiver plays nothing, so it knows no duration. */
    public long getStreamDuration() {
        return 0;
    }

    public MediaStatus getMediaStatus() {
        return new MediaStatus(getApproximateStreamPosition(), volume, mute);
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        mediaInfo = request.getMediaInfo();
        // Playback always starts from zero here, whereas Play services follows the request's
        // autoplay flag and start time.
        setPosition(0, true);
        return statusChanged(true);
    }

    public PendingResult<MediaChannelResult> play() {
        setPosition(getApproximateStreamPosition(), true);
        return statusChanged(mediaInfo != null);
    }

    public PendingResult<MediaChannelResult> pause() {
        setPosition(getApproximateStreamPosition(), false);
        return statusChanged(mediaInfo != null);
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        boolean play = options.getResumeState() == MediaSeekOptions.RESUME_STATE_UNCHANGED
                ? playing : options.getResumeState() == MediaSeekOptions.RESUME_STATE_PLAY;
        setPosition(options.getPosition(), play);
        return statusChanged(mediaInfo != null);
    }

    public PendingResult<MediaChannelResult> stop() {
        boolean hadMedia = mediaInfo != null;
        mediaInfo = null;
        setPosition(0, false);
        return statusChanged(hadMedia);
    }

    public PendingResult<MediaChannelResult> setStreamMute(boolean mute) {
        this.mute = mute;
        return statusChanged(true);
    }

    public PendingResult<MediaChannelResult> setStreamVolume(double volume) {
        // Any value is stored here, whereas Play services throws for an infinite or NaN volume.
        this.volume = volume;
        return statusChanged(true);
    }

    private void setPosition(long position, boolean play) {
        this.position = position;
        positionTime = SystemClock.elapsedRealtime();
        playing = play && mediaInfo != null;
    }

    /** A media command without loaded media fails as on a receiver with no media session. */
    private PendingResult<MediaChannelResult> statusChanged(boolean accepted) {
        // Every command, accepted or not, posts onStatusUpdated at once; in Play services, updates
        // follow the receiver's status messages.
        handler.post(() -> {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onStatusUpdated();
            }
        });
        Status status = accepted ? new Status(0, null) : new Status(2100, "No media session");
        return new PendingResult<>(() -> status);
    }
}
