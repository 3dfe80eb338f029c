package tv.caldalin.smlexoplayer;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;

/** A listener for playback events. */
public interface PlaybackEventListener {

    /** Time information about an event. */
    final class EventTime {

        /**
         * All five times are fixed at construction; EventTime has no setters.
         */
        public final long realtimeMs;
        /**
         * The playback position the event refers to, which can differ from the current position
         * below.
         */
        public final long eventPlaybackPositionMs;
        public final long currentPlaybackPositionMs;
        public final long totalBufferedDurationMs;
        /**
         * Position within the current window, in milliseconds.
         */
        public final long windowPositionMs;

        public EventTime(
                long realtimeMs,
                long eventPlaybackPositionMs,
                long currentPlaybackPositionMs,
                long totalBufferedDurationMs,
                long windowPositionMs) {
            this.realtimeMs = realtimeMs;
            this.eventPlaybackPositionMs = eventPlaybackPositionMs;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
            this.totalBufferedDurationMs = totalBufferedDurationMs;
            this.windowPositionMs = windowPositionMs;
        }

    }

    /**
     * Called when the timeline changed.
     *
     * @param timelineUpdatedEventTime The event time associated with the timeline update.
     * @param reason The reason for the timeline update.
     */
    void onTimelineChanged(EventTime timelineUpdatedEventTime, int reason);

    /**
     * Called when playback moves to another media item.
     *
     * @param eventTime The event time.
     * @param reason The reason for the transition.
     */
    void onMediaItemTransition(EventTime eventTime, int reason);

    /**
     * Called when the available or selected tracks change.
     *
     * @param eventTime The event time.
     * @param trackGroups The available tracks.
     */
    void onTracksChanged(EventTime eventTime, Player.TrackInfo[][] trackGroups, int[] videoSelection,
                         int[] audioSelection, int[] textSelection);

    // Loading

    /**
     * Called when a load starts.
     *
     * @param eventTime The event time.
     * @param loadEventInfo The load event.
     * @param mediaLoadData The data being loaded.
     */
    void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

    /**
     * Called when a load completes.
     *
     * @param eventTime The event time.
     * @param loadEventInfo The load event.
     * @param mediaLoadData The data being loaded.
     */
    void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

    /**
     * Called when a load is canceled.
     *
     * @param eventTime The event time.
     * @param loadEventInfo The load event.
     * @param mediaLoadData The data being loaded.
     */
    void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

    /**
     * Called when a load fails.
     *
     * @param eventTime The event time.
     * @param loadEventInfo The load event.
     * @param mediaLoadData The data being loaded.
     * @param error The load error.
     * @param wasCanceled Whether the load was canceled.
     */
    void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled);

    /**
     * Called when the downstream {@link Format} changed.
     *
     * @param eventTime The event time.
     * @param mediaLoadData The data defining the format change.
     */
    void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData);

    /**
     * Called when upstream media is discarded.
     *
     * @param eventTime The event time.
     * @param mediaLoadData The data defining the media being discarded.
     */
    void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData);

    // Player events

    /** Called when a seek starts. */
    void onSeekStarted(EventTime eventTime);

    /** Called once video frames are rendered after the first frame while playing. */
    void onVideoFramesRendered(EventTime eventTime);

    /**
     * Called when a position discontinuity occurs.
     *
     * @param eventTime The {@link EventTime} at which the discontinuity occurred.
     * @param reason The reason of the discontinuity.
     */
    void onPositionDiscontinuity(EventTime eventTime, long oldPositionMs, long newPositionMs, int reason);

    /**
     * Called when the audio sink has encountered an error.
     *
     * @param eventTime The event time.
     * @param audioSinkError The error that occurred.
     */
    void onAudioSinkError(EventTime eventTime, Exception audioSinkError);

    /**
     * Called when the reason playback is suppressed changes.
     */
    void onPlaybackSuppressionReasonChanged(EventTime eventTime,
                                                   int playbackSuppressionReason);

    /**
     * Called when the is-playing flag changes.
     */
    void onIsPlayingChanged(EventTime eventTime, boolean isPlaying);

    /**
     * Called when the loading flag changes.
     */
    void onIsLoadingChanged(EventTime eventTime, boolean isLoading);

    /**
     * Called when a DRM session is released.
     */
    void onDrmSessionReleased(EventTime eventTime);

    /**
     * Called when DRM keys are loaded.
     */
    void onDrmKeysLoaded(EventTime eventTime);

    /**
     * Called when DRM keys are removed.
     */
    void onDrmKeysRemoved(EventTime eventTime);

    /**
     * Called when DRM keys are restored.
     */
    void onDrmKeysRestored(EventTime eventTime);

    /**
     * Called when the DRM session manager reports an error. Playback errors come separately
     * through onPlayerError.
     */
    void onDrmSessionManagerError(EventTime eventTime, Exception error);

    /**
     * Called when a DRM session is acquired.
     */
    void onDrmSessionAcquired(EventTime eventTime, int state);

    /**
     * Called when play when ready changes.
     *
     * @param eventTime The event time.
     * @param playWhenReady Whether playback will proceed when ready.
     * @param reason The reason for the change.
     */
    void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason);

    /**
     * Called when the playback state changes.
     *
     * @param eventTime The event time.
     * @param state The new playback state.
     */
    void onPlaybackStateChanged(EventTime eventTime, int state);

    /**
     * Called when the repeat mode changes.
     *
     * @param eventTime The event time.
     * @param repeatMode The new repeat mode.
     */
    void onRepeatModeChanged(EventTime eventTime, int repeatMode);

    /** Called when the period ranges change: relative ranges, then ranges with absolute positions. */
    void onPeriodsChanged(EventTime eventTime, Player.Range[] periods, Player.Range[] periodsWithPositions);

    /** Called when the available commands change. */
    void onAvailableCommandsChanged(EventTime eventTime);

    /**
     * Called once the player is released. No further events follow for that player.
     */
    void onPlayerReleased(EventTime eventTime);

    /**
     * Called when the playback parameters change.
     *
     * @param eventTime The event time.
     */
    void onPlaybackParametersChanged(EventTime eventTime);

    // Errors

    /**
     * Called when the player encounters an error.
     *
     * @param eventTime The event time.
     * @param error The {@link PlaybackException} corresponding to this error.
     */
    void onPlayerError(EventTime eventTime, PlaybackException error);

    // Video rendering

    void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize);

    /**
     * Reports the summed processing offset in microseconds over frameCount frames. The average per
     * frame is the total divided by frameCount, for example 12000 / 4 = 3000 us.
     */
    void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs,
                                             int frameCount);

    /**
     * droppedFrames is counted over the elapsedMs interval.
     */
    void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs);

    /**
     * Surface size in pixels.
     */
    void onSurfaceSizeChanged(EventTime eventTime, int width, int height);

    /**
     * output is the surface or view the first frame was rendered to.
     */
    void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs);

    /**
     * Called when a video renderer is disabled.
     *
     * @param eventTime The event time.
     * @param counters The {@link DecoderCounters} counters of the renderer.
     */
    void onVideoDisabled(EventTime eventTime, DecoderCounters counters);

    /**
     * Called when a video renderer is enabled.
     *
     * @param eventTime The event time.
     * @param counters The {@link DecoderCounters} counters of the renderer.
     */
    void onVideoEnabled(EventTime eventTime, DecoderCounters counters);

    /**
     * Called when a video decoder is created.
     *
     * @param eventTime The event time.
     * @param decoderName The decoder that was created.
     * @param initializedTimestampMs The time when initialization finished.
     * @param initializationDurationMs The time taken to initialize the decoder in milliseconds.
     */
    void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs);

    /**
     * Called when the format of the media being consumed by a video renderer changes.
     *
     * @param eventTime The event time.
     * @param format The new format.
     * @param decoderReuseEvaluation The result of the decoder reuse evaluation.
     */
    void onVideoInputFormatChanged(EventTime eventTime, Format format,
                                          DecoderReuseEvaluation decoderReuseEvaluation);

    /**
     * Called when a video decoder is released.
     *
     * @param eventTime The event time.
     * @param decoderName The decoder that was released.
     */
    void onVideoDecoderReleased(EventTime eventTime, String decoderName);

    // Audio rendering

    /**
     * Called when the audio position starts advancing.
     *
     * @param eventTime The event time.
     * @param playoutStartSystemTimeMs The system time at which playout started.
     */
    void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs);

    /**
     * Called when an audio underrun occurs.
     *
     * @param eventTime The event time.
     * @param bufferSize The size of the audio output buffer.
     * @param bufferSizeMs The size of the audio output buffer, in milliseconds.
     * @param elapsedSinceLastFeedMs The time since audio was last written to the output buffer.
     */
    void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

    /**
     * Called when an audio renderer is disabled.
     *
     * @param eventTime The event time.
     * @param counters The {@link DecoderCounters} counters of the renderer.
     */
    void onAudioDisabled(EventTime eventTime, DecoderCounters counters);

    /**
     * Called when an audio renderer is enabled.
     *
     * @param eventTime The event time.
     * @param counters The {@link DecoderCounters} counters of the renderer.
     */
    void onAudioEnabled(EventTime eventTime, DecoderCounters counters);

    /**
     * Called when an audio decoder is created.
     *
     * @param eventTime The event time.
     * @param decoderName The decoder that was created.
     * @param initializedTimestampMs The time when initialization finished.
     * @param initializationDurationMs The time taken to initialize the decoder in milliseconds.
     */
    void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs);

    /**
     * Called when an audio decoder is released.
     *
     * @param eventTime The event time.
     * @param decoderName The decoder that was released.
     */
    void onAudioDecoderReleased(EventTime eventTime, String decoderName);

    /**
     * Called when the format of the media being consumed by an audio renderer changes.
     *
     * @param eventTime The event time.
     * @param format The new format.
     * @param decoderReuseEvaluation The result of the decoder reuse evaluation.
     */
    void onAudioInputFormatChanged(
            EventTime eventTime,
            Format format,
            DecoderReuseEvaluation decoderReuseEvaluation);

    /**
     * Called with a new bandwidth estimate.
     *
     * @param eventTime The event time.
     * @param totalLoadTimeMs The time spent loading since the last estimate, in ms.
     * @param totalBytesLoaded The bytes loaded since the last estimate.
     * @param bitrateEstimate The bandwidth estimate, in bits per second.
     */
    void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded,
                                    long bitrateEstimate);

    // Audio events

    /**
     * Called when the volume changes.
     *
     * @param eventTime The event time.
     * @param volume The new volume.
     */
    void onVolumeChanged(EventTime eventTime, float volume);

    /**
     * Reports the device volume and whether the device is muted.
     */
    void onDeviceVolumeChanged(EventTime eventTime, int volume, boolean muted);

    /** Reports the playback device's info. */
    void onDeviceInfoChanged(EventTime eventTime, DeviceInfo deviceInfo);

    /**
     * Called when the audio codec reports an error. Video codec errors come through
     * onVideoCodecError.
     */
    void onAudioCodecError(EventTime eventTime, Exception audioCodecError);

    // Metadata

    /**
     * Called when there is metadata associated with the current playback time.
     *
     * @param eventTime The event time.
     * @param metadata The metadata.
     */
    void onMetadata(EventTime eventTime, Metadata metadata);

    /**
     * Called when the metadata changed.
     *
     * @param eventTime The event time.
     * @param mediaMetadata The new media metadata
     */
    void onMediaMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata);

    /** Called when the cues change. */
    void onCues(EventTime eventTime, CueGroup cues);

    /**
     * Called when there is a video codec error.
     *
     * @param eventTime The event time.
     * @param videoCodecError The video codec error.
     */
    void onVideoCodecError(EventTime eventTime, Exception videoCodecError);

}
