/*
 * Turns player callbacks into human-readable debug log lines. Each PlaybackEventListener callback
 * picks an event name and may build a detail string from its arguments with the static mapping
 * helpers. Most then pass through the logEvent and logError wrappers into buildEventMessage, which
 * adds the seconds elapsed since startTimeMs plus the playback position and buffered duration.
 * Output goes through log or logError. Two fields are mutable: startTimeMs, which resetStartTime
 * sets, and verbosity, which controls whether load callbacks log at all and whether they include
 * URIs. Track, metadata and ad-region events span several lines, opened by a header line and
 * closed by a lone bracket.
 */
package tv.caldalin.smlexoplayer;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * log and logError are the only places output leaves the class, and both are protected, so a
 * subclass can redirect every line without overriding any callback.
 */
public class EventLogger implements PlaybackEventListener {
    private static final String TAG = "EventLogger";
    /**
     * One instance is shared by all EventLoggers and configured once in the static block below.
     */
    private static final NumberFormat timeFormat;

    static {
        // Locale.US keeps the decimal separator a dot on any device locale, and disabling grouping
        // stops thousands separators: 1234567 ms prints as 1234.57, not 1,234.57.
        timeFormat = NumberFormat.getInstance(Locale.US);
        timeFormat.setMinimumFractionDigits(2);
        timeFormat.setMaximumFractionDigits(2);
        timeFormat.setGroupingUsed(false);
    }

    /**
     * Defaults to 0. At 1 or more, loadStarted, loadCanceled and loadCompleted are logged and
     * loadError names its URI; at 0 the first three are silent.
     */
    private int verbosity = 0;
    /**
     * Origin on the elapsed-realtime clock, subtracted from each event's realtimeMs so logged
     * times are seconds since construction or the last resetStartTime.
     */
    private long startTimeMs;

    public EventLogger() {
        // Sets the origin at construction so early events don't print an absolute uptime.
        resetStartTime();
    }
    public void resetStartTime() {
        // The subtraction in getEventTimeString assumes EventTime.realtimeMs is on this same
        // elapsed-realtime clock.
        startTimeMs = SystemClock.elapsedRealtime();
    }

    /**
     * Case order doesn't matter; values outside 1 to 4 print "?".
     */
    private static String getStateString(int state) {
        switch (state) {
            case 2:
                return "BUFFERING";
            case 4:
                return "ENDED";
            case 1:
                return "IDLE";
            case 3:
                return "READY";
            default:
                return "?";
        }
    }

    /**
     * 获取Discontinuity的原因
     *
     * @param reason 原因
     * @return discontinuity reason字符串
     */
    private static String getDiscontinuityReasonString(int reason) {
        // Maps six numeric reasons, 0 to 5; any other value prints "?" instead of throwing.
        switch (reason) {
            case 0:
                return "AUTO_TRANSITION";
            case 1:
                return "SEEK";
            case 4:
                return "REMOVE";
            case 3:
                return "SKIP";
            case 2:
                return "SEEK_ADJUSTMENT";
            case 5:
                return "INTERNAL";
            default:
                return "?";
        }
    }

    private static String getTimeString(long timeMs) {
        // The TIME_UNSET sentinel prints as "?". Other values are divided as float into seconds,
        // so 1500 gives 1.50, but float keeps only about seven significant digits and very large
        // values lose millisecond precision.
        return timeMs == androidx.media3.common.C.TIME_UNSET ? "?" : timeFormat.format((float) timeMs / 1000);
    }

    private static String getPositionString(long positionMs, long bufferedDurationMs) {
        // Produces "position abs buffered". Position goes through getTimeString, so an unset
        // position also shows "?". The buffered part is "?" when unset; otherwise it is seconds,
        // followed in parentheses by the raw millisecond value run through time.TimeFormat.format.
        return getTimeString(positionMs)
                + " abs "
                + (bufferedDurationMs == androidx.media3.common.C.TIME_UNSET ? "?" : getTimeString(bufferedDurationMs) + "(" + time.TimeFormat.format(bufferedDurationMs) + ")");
    }

    /**
     * 获取播放列表的改变方式
     *
     * @param reason 原因
     * @return 播放列表的改变方式
     */
    private static String mediaItemTransitionReasonName(int reason) {
        // Only 0 to 3 are named; other reasons print "?".
        switch (reason) {
            case 0:
                return "REPEAT";
            case 1:
                return "AUTO";
            case 2:
                return "SEEK";
            case 3:
                return "PLAYLIST_CHANGED";
            default:
                return "?";
        }
    }

    /**
     * Only two reasons are named; any other prints "?".
     */
    private static String getTimelineChangeReasonString(int reason) {
        switch (reason) {
            case 0:
                return "PLAYLIST_CHANGED";
            case 1:
                return "SOURCE_UPDATE";
            default:
                return "?";
        }
    }

    /**
     * Gets debug string of the {@link MediaMetadata}
     * @param metadata the MediaMetadata
     * @return DebugString of mediaMetadata
     */
    private String getMediaMetadataString(MediaMetadata metadata) {
        // Only non-null fields are appended, each with a leading space. An empty MediaMetadata
        // gives an empty string, so onMediaMetadataChanged then ends its line with ", ]".
        StringBuilder stringBuilder = new StringBuilder();
        if (metadata.title != null) { // title
            stringBuilder.append(" title=").append(metadata.title);
        }
        if (metadata.artist != null) { // artist
            stringBuilder.append(" artist=").append(metadata.artist);
        }
        if (metadata.mediaType != null) { // type
            stringBuilder.append(" type=");
            // mediaType is unboxed here only after the null check above. Values outside 0 to 35
            // fall to default, leaving " type=" with nothing after it.
            switch (metadata.mediaType) {
                case 0:
                    stringBuilder.append("MIXED");
                    break;
                case 1:
                    stringBuilder.append("MUSIC");
                    break;
                case 2:
                    stringBuilder.append("AUDIO_BOOK_CHAPTER");
                    break;
                case 3:
                    stringBuilder.append("PODCAST_EPISODE");
                    break;
                case 4:
                    stringBuilder.append("RADIO_STATION");
                    break;
                case 5:
                    stringBuilder.append("NEWS");
                    break;
                case 6:
                    stringBuilder.append("VIDEO");
                    break;
                case 7:
                    stringBuilder.append("TRAILER");
                    break;
                case 8:
                    stringBuilder.append("MOVIE");
                    break;
                case 9:
                    stringBuilder.append("TV_SHOW");
                    break;
                case 10:
                    stringBuilder.append("ALBUM");
                    break;
                case 11:
                    stringBuilder.append("ARTIST");
                    break;
                case 12:
                    stringBuilder.append("GENRE");
                    break;
                case 13:
                    stringBuilder.append("PLAYLIST");
                    break;
                case 14:
                    stringBuilder.append("YEAR");
                    break;
                case 15:
                    stringBuilder.append("AUDIO_BOOK");
                    break;
                case 16:
                    stringBuilder.append("PODCAST");
                    break;
                case 17:
                    stringBuilder.append("TV_CHANNEL");
                    break;
                case 18:
                    stringBuilder.append("TV_SERIES");
                    break;
                case 19:
                    stringBuilder.append("TV_SEASON");
                    break;
                case 20:
                    stringBuilder.append("FOLDER_MIXED");
                    break;
                case 21:
                    stringBuilder.append("FOLDER_ALBUMS");
                    break;
                case 22:
                    stringBuilder.append("FOLDER_ARTISTS");
                    break;
                case 23:
                    stringBuilder.append("FOLDER_GENRES");
                    break;
                case 24:
                    stringBuilder.append("FOLDER_PLAYLISTS");
                    break;
                case 25:
                    stringBuilder.append("FOLDER_YEARS");
                    break;
                case 26:
                    stringBuilder.append("FOLDER_AUDIO_BOOKS");
                    break;
                case 27:
                    stringBuilder.append("FOLDER_PODCASTS");
                    break;
                case 28:
                    stringBuilder.append("FOLDER_TV_CHANNELS");
                    break;
                case 29:
                    stringBuilder.append("FOLDER_TV_SERIES");
                    break;
                case 30:
                    stringBuilder.append("FOLDER_TV_SHOWS");
                    break;
                case 31:
                    stringBuilder.append("FOLDER_RADIO_STATIONS");
                    break;
                case 32:
                    stringBuilder.append("FOLDER_NEWS");
                    break;
                case 33:
                    stringBuilder.append("FOLDER_VIDEOS");
                    break;
                case 34:
                    stringBuilder.append("FOLDER_TRAILERS");
                    break;
                case 35:
                    stringBuilder.append("FOLDER_MOVIES");
                    break;
                default:
                    break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * onTracksChanged passes the renderer's array index here, so index 0 prints "audio", 1 prints
     * "video", and 4 or higher prints "?".
     */
    private static String getTrackTypeString(int trackType) {
        switch (trackType) {
            case 1:
                return "video";
            case 0:
                return "audio";
            case 2:
                return "text";
            case 3:
                return "metadata";
            default:
                return "?";
        }
    }

    /**
     * Reason 0 and anything above 5 print "?".
     */
    private static String playWhenReadyReasonName(int reason) {
        switch (reason) {
            case 1:
                return "USER_REQUEST";
            case 2:
                return "AUDIO_FOCUS_LOSS";
            case 3:
                return "AUDIO_BECOMING_NOISY";
            case 4:
                return "REMOTE";
            case 5:
                return "END_OF_MEDIA_ITEM";
            default:
                return "?";
        }
    }

    /**
     * Only 0 and 1 are named.
     */
    private static String suppressionReasonName(int reason) {
        switch (reason) {
            case 0:
                return "NONE";
            case 1:
                return "TRANSIENT_AUDIO_FOCUS_LOSS";
            default:
                return "?";
        }
    }

    private static String getTrackInfoString(Player.TrackInfo trackInfo) {
        // An adaptive entry prints only its indices and never its format. For example, {0, 2, 3}
        // gives "adaptive: 0, 2, 3"; without indices the single format is logged through
        // Format.toLogString.
        if (trackInfo.adaptiveTrackIndices != null) {
            String result = "adaptive: ";
            for (int i = 0; i < trackInfo.adaptiveTrackIndices.length; i++) {
                if (i != 0) {
                    // The separator is skipped before the first index so the list doesn't start
                    // with a comma.
                    result += ", ";
                }
                result += Integer.toString(trackInfo.adaptiveTrackIndices[i]);
            }
            return result;
        }
        return Format.toLogString(trackInfo.format);
    }

    /**
     * Unlike the other mappers, unknown reasons print their number rather than "?", so 7 gives
     * "7".
     */
    private static String trackSelectionReasonName(int reason) {
        switch (reason) {
            case 0:
                return "unknown";
            case 1:
                return "initial";
            case 2:
                return "manual";
            case 3:
                return "adaptive";
            case 4:
                return "trick";
            default:
                return Integer.toString(reason);
        }
    }

    private static String trackSelectionIndexName(int index) {
        // -2 and -1 are sentinels printed as words. Every other value, including other negatives,
        // prints as a plain number.
        if (index == -2) {
            return "disabled";
        }
        if (index == -1) {
            return "default";
        }
        return Integer.toString(index);
    }

    private void logInternalError(EventTime eventTime, String messagePrefix, Exception error) {
        // The event type is always "internalError" and the caller's label goes in the detail slot.
        // A load failure appears as "internalError [..., loadError]" followed by the exception's
        // stack trace.
        logErrorEventWithDetail(eventTime, "internalError", messagePrefix, error);
    }

    private void logEvent(EventTime eventTime, String eventName) {
        log(buildEventMessage(eventTime, eventName, null, null));
    }

    private void logEventWithDetail(EventTime eventTime, String eventName, String eventDetail) {
        log(buildEventMessage(eventTime, eventName, eventDetail, null));
    }

    private void logErrorEvent(EventTime eventTime, String eventName, Throwable throwable) {
        // The throwable is used twice: buildEventMessage reads it for a PlaybackException error
        // code, and logError reads it for the stack trace.
        logError(buildEventMessage(eventTime, eventName, null, throwable), throwable);
    }

    private void logErrorEventWithDetail(EventTime eventTime, String eventName, String eventDetail, Throwable throwable) {
        logError(buildEventMessage(eventTime, eventName, eventDetail, throwable), throwable);
    }

    protected void log(String message) {
        // Debug level, used for everything not routed through logError.
        Log.d(TAG, message);
    }

    protected void logError(String message, Throwable throwable) {
        // Error level. onAudioUnderrun passes a null throwable here to get an error-level line
        // with no stack trace attached.
        Log.e(TAG, message, throwable);
    }

    private String buildEventMessage(EventTime eventTime, String eventType, String eventMessage, Throwable throwable) {
        // Layout is "type [elapsed, position abs buffered", then an optional error code, then an
        // optional detail, then "]". With the buffered duration unset, a READY state might print
        // "state [1.23, 4.50 abs ?, READY]".
        String message = eventType + " [" + getEventTimeString(eventTime);
        // instanceof is false for null, so events without a throwable, or with a plain Exception,
        // skip the error code. When present, the error code comes before the detail.
        if (throwable instanceof PlaybackException) {
            message += ", errorCode=" + ((PlaybackException) throwable).getErrorCodeName();
        }
        if (eventMessage != null) {
            message += ", " + eventMessage;
        }
        return message + "]";
    }

    private String getEventTimeString(EventTime eventTime) {
        // Wall time since startTimeMs comes first in seconds, then the position string, so event
        // spacing can be read independently of seeks.
        return getTimeString(eventTime.realtimeMs - startTimeMs)
                + ", "
                + getPositionString(eventTime.currentPlaybackPositionMs, eventTime.totalBufferedDurationMs);
    }

    private void logMetadata(Metadata metadata, String prefix) {
        // Writes one log line per entry, using the entry's own string form with the given indent.
        // Empty metadata writes nothing between the caller's brackets.
        for (int i = 0; i < metadata.length(); i++) {
            log(prefix + metadata.get(i));
        }
    }

    /**
     * The value isn't range-checked. In this class every value of 1 or more acts the same, and any
     * negative value acts like 0.
     */
    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }

    @Override
    public void onAudioSinkError(EventTime eventTime, Exception e) {
        // The label "audioSinkError" goes in the detail slot under the shared "internalError"
        // type.
        logInternalError(eventTime, "audioSinkError", e);
    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {
        logEvent(eventTime, "onDrmKeysRemoved");
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        logEventWithDetail(eventTime, "audioDecoderInitialized", decoderName);
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        logEventWithDetail(eventTime, "state", getStateString(state));
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        // String.valueOf turns a null output into "null" rather than throwing; renderTimeMs is not
        // logged.
        logEventWithDetail(eventTime, "renderedFirstFrame", String.valueOf(output));
    }

    @Override
    public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        logEvent(eventTime, "videoEnabled");
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        logEventWithDetail(eventTime, "videoInputFormat", Format.toLogString(format));
    }

    @Override
    public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
        logErrorEvent(eventTime, "videoCodecError", videoCodecError);
    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime) {
        logEvent(eventTime, "playbackParameters");
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        // Logs only width and height, e.g. "1920, 1080".
        logEventWithDetail(eventTime, "videoSizeChanged", videoSize.width + ", " + videoSize.height);
    }

    @Override
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
        // The selection reason goes through trackSelectionReasonName, so unknown codes still
        // appear as numbers.
        logEventWithDetail(eventTime, "downstreamFormatChanged", Format.toLogString(mediaLoadData.trackFormat) + ", reason=" + trackSelectionReasonName(mediaLoadData.trackSelectionReason));
    }

    @Override
    public void onAudioDecoderReleased(EventTime eventTime, String decoderName) {
        logEventWithDetail(eventTime, "audioDecoderReleased", decoderName);
    }

    @Override
    public void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {
        logEventWithDetail(eventTime, "upstreamDiscarded", Format.toLogString(mediaLoadData.trackFormat));
    }

    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        logErrorEvent(eventTime, "playerFailed", error);
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime, int state) {
        // The state is logged as its raw integer with no name mapping.
        logEventWithDetail(eventTime, "drmSessionAcquired", "state=" + state);
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // Logged at error level with no throwable. The detail is buffer size, buffer duration in
        // ms and ms since the last feed, e.g. "4096, 23, 150".
        logErrorEventWithDetail(eventTime, "audioTrackUnderrun", bufferSize + ", " + bufferSizeMs + ", " + elapsedSinceLastFeedMs, null);
    }

    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        logEventWithDetail(eventTime, "isPlaying", Boolean.toString(isPlaying));
    }

    @Override
    public void onMediaItemTransition(EventTime eventTime, int reason) {
        // Built directly with log rather than buildEventMessage, but it keeps the same bracketed
        // layout and time prefix.
        log("mediaItem [" + getEventTimeString(eventTime) + ", reason=" + mediaItemTransitionReasonName(reason) + "]");
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        // Only the count is logged; elapsedMs is dropped.
        logEventWithDetail(eventTime, "droppedFrames", Integer.toString(droppedFrames));
    }

    @Override
    public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        logEvent(eventTime, "audioEnabled");
    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {
        logEvent(eventTime, "onDrmKeysRestored");
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, long oldPositionUs, long newPositionUs, int reason) {
        // Old and new positions are printed as raw microseconds, while the prefix shows seconds.
        logEventWithDetail(eventTime, "positionDiscontinuity", getDiscontinuityReasonString(reason) + ", old=" + oldPositionUs + ", new=" + newPositionUs);
    }

    @Override
    public void onDrmSessionReleased(EventTime eventTime) {
        logEvent(eventTime, "drmSessionReleased");
    }

    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Silent at verbosity 0, unlike loadError.
        if (verbosity >= 1) {
            logEventWithDetail(eventTime, "loadCanceled", "uri: " + loadEventInfo.uri);
        }
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        logInternalError(eventTime, "drmSessionManagerError", error);
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        // Like mediaItem, this line is assembled inline with the "reason=" label.
        log("timelineChanged [" + getEventTimeString(eventTime) + ", reason=" + getTimelineChangeReasonString(reason) + "]");
    }

    @Override
    public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
        // Prints the boolean then the reason name, e.g. "true, USER_REQUEST".
        logEventWithDetail(eventTime, "playWhenReady", playWhenReady + ", " + playWhenReadyReasonName(reason));
    }

    @Override
    public void onMediaMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {
        log("mediaMetadata [" + getEventTimeString(eventTime) + ", " + getMediaMetadataString(mediaMetadata) + "]");
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {
        logEventWithDetail(eventTime, "playbackSuppressionReason", suppressionReasonName(playbackSuppressionReason));
    }

    @Override
    public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        logEvent(eventTime, "audioDisabled");
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Logged at every verbosity; only the URI depends on it. wasCanceled is not part of the
        // message.
        logInternalError(eventTime, verbosity >= 1 ? "loadError on uri: " + loadEventInfo.uri : "loadError", error);
    }

    @Override
    public void onVideoDecoderReleased(EventTime eventTime, String decoderName) {
        logEventWithDetail(eventTime, "videoDecoderReleased", decoderName);
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // The whole message, including its division, is built only at verbosity 1 or higher. A
        // load of 0 ms, e.g. from the cache, prints its speed as "?".
        if (verbosity >= 1) {
            // The 8L makes the product long arithmetic. Bits per millisecond equal kbit/s: 500000
            // bytes in 250 ms gives 500000 × 8 / 250 = 16000 kbit/s. A negative duration also
            // prints "?".
            logEventWithDetail(eventTime, "loadCompleted", "uri: " + loadEventInfo.uri + ", time spent: " + loadEventInfo.loadDurationMs + " ms, speed: " + (loadEventInfo.loadDurationMs > 0 ? Long.toString(loadEventInfo.bytesLoaded * 8L / loadEventInfo.loadDurationMs) : "?") + " kbit/s");
        }
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        logEventWithDetail(eventTime, "videoDecoderInitialized", decoderName);
    }

    @Override
    public void onPlayerReleased(EventTime eventTime) {
        logEvent(eventTime, "playerReleased");
    }

    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
        logEventWithDetail(eventTime, "surfaceSize", width + ", " + height);
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (verbosity >= 1) {
            // Silent at verbosity 0, like loadCanceled.
            logEventWithDetail(eventTime, "loadStarted", "uri: " + loadEventInfo.uri);
        }
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        logEventWithDetail(eventTime, "audioInputFormat", Format.toLogString(format));
    }

    @Override
    public void onTracksChanged(EventTime eventTime, Player.TrackInfo[][] trackInfos, int[] trackTypes, int[] rendererTrackTypeSupport, int[] sampleRateHz) {
        // When either array is null, only the header with the time prefix is logged and the
        // per-renderer breakdown is skipped.
        if (trackInfos == null || trackTypes == null) {
            log("tracksChanged [" + getEventTimeString(eventTime) +"]");
            return;
        }

        // Opens a multi-line block that the final "]" closes. Each renderer with tracks adds its
        // own nested block in between.
        log("tracksChanged [" + getEventTimeString(eventTime) + ", ");
        for (int i = 0; i < trackInfos.length; i++) {
            // A renderer with a null or empty track list is skipped entirely, header included.
            if (trackInfos[i] == null || trackInfos[i].length <= 0) {
                continue;
            }
            // The outer index i serves as the track type for the label, and trackTypes[i] is read
            // as the selected track index.
            log("  Media type:" + getTrackTypeString(i) + " selection:" + trackSelectionIndexName(trackTypes[i]) + " [");
            for (int j = 0; j < trackInfos[i].length; j++) {
                Player.TrackInfo trackInfo = trackInfos[i][j];
                // Each track gets a one-character marker, blank by default. j is compared with
                // sampleRateHz[i] first, then with rendererTrackTypeSupport[i]; if both match, the
                // first marker wins. Both arrays must be non-null and at least as long as
                // trackInfos wherever a renderer has tracks.
                char trackState = '\u0020';
                if (sampleRateHz[i] == j) {
                    trackState = '\u0050';
                } else if (rendererTrackTypeSupport[i] == j) {
                    trackState = '\u0058';
                }
                log("       Track:" + j + ", " + getTrackInfoString(trackInfo) + " ["
                        + trackState + "]");
            }
            // Only a non-negative selection indexes the track list, so the -1 and -2 sentinels
            // skip metadata. A non-negative value must be below trackInfos[i].length.
            if (trackTypes[i] >= 0) {
                Format format = trackInfos[i][trackTypes[i]].format;
                Metadata metadata = null;
                // The selected format or its metadata may be absent; in either case the nested
                // Metadata block is left out.
                if (format != null) {
                    metadata = format.metadata;
                }
                if (metadata != null) {
                    log("    Metadata [");
                    logMetadata(metadata, "      ");
                    log("    ]");
                }
            }
            // Closes this renderer's block, even when no metadata was printed.
            log("  ]");
        }
        log("]");
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        // Integer division truncates: 1536000 bytes prints as 1500 KiB, and a 2500999 bit/s
        // estimate prints as 2500 kbit/s.
        logEventWithDetail(eventTime, "bandwidthEstimate", "time spent: " + totalLoadTimeMs + " ms, loaded: " + totalBytesLoaded / 1024 + " KiB, speed estimate: " + bitrateEstimate / 1000 + " kbit/s");
    }

    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        logEvent(eventTime, "videoDisabled");
    }

    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata) {
        // Entries are indented by two spaces between the header and a closing bracket.
        log("metadata [" + getEventTimeString(eventTime) + ", ");
        logMetadata(metadata, "  ");
        log("]");
    }

    @Override
    public void onVolumeChanged(EventTime eventTime, float volume) {
        logEventWithDetail(eventTime, "volume", Float.toString(volume));
    }

    @Override
    public void onDrmKeysLoaded(EventTime eventTime) {
        logEvent(eventTime, "drmKeysLoaded");
    }

    @Override
    public void onIsLoadingChanged(EventTime eventTime, boolean loading) {
        logEventWithDetail(eventTime, "loading", Boolean.toString(loading));
    }

    @Override
    public void onPeriodsChanged(EventTime eventTime, Player.Range[] removedAdRegions, Player.Range[] addedAdRegions) {
        // The loop runs over removedAdRegions.length and reads addedAdRegions at the same index,
        // so addedAdRegions must be at least as long. Starts print as raw microseconds, with a
        // relative value in seconds converted through Util.usToMs.
        log("adRegionsChanged [" + getEventTimeString(eventTime) + ",");
        for (int i = 0; i < removedAdRegions.length; i++) {
            String ad = "    [ pos: " + addedAdRegions[i].startUs + " (rel " + getTimeString(Util.usToMs(removedAdRegions[i].startUs)) + ")";
            // End and duration are appended only when endUs is set. Otherwise the entry shows just
            // its start position.
            if (addedAdRegions[i].endUs != androidx.media3.common.C.TIME_UNSET) {
                ad += ", end: " + (addedAdRegions[i].startUs + addedAdRegions[i].endUs)
                        + " (rel " + getTimeString(Util.usToMs(removedAdRegions[i].startUs + removedAdRegions[i].endUs)) + ")"
                        + ", dur: " + addedAdRegions[i].endUs;
            }
            log(ad + " ]");
        }
        log("]");
    }

    @Override
    public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
        logErrorEvent(eventTime, "audioCodecError", audioCodecError);
    }

    @Override
    public void onVideoFramesRendered(EventTime eventTime) {
        logEvent(eventTime, "audioVideoSync");
    }

    @Override
    public void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs) {
        logEvent(eventTime, "audioPositionAdvancing");
    }

    @Override
    public void onCues(EventTime eventTime, CueGroup cues) {
        // Only the number of cues is logged, not their text.
        logEventWithDetail(eventTime, "cues", Integer.toString(cues.cues.size()));
    }

    @Override
    public void onDeviceVolumeChanged(EventTime eventTime, int volume, boolean muted) {
        // Prints the volume then the mute flag, e.g. "7, false".
        logEventWithDetail(eventTime, "deviceVolume", volume + ", " + muted);
    }

    @Override
    public void onDeviceInfoChanged(EventTime eventTime, DeviceInfo deviceInfo) {
        logEvent(eventTime, "deviceInfo");
    }

    @Override
    public void onAvailableCommandsChanged(EventTime eventTime) {
        logEvent(eventTime, "availableCommands");
    }

    @Override
    public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {
        // The repeat mode is printed as its raw integer with no name mapping.
        logEventWithDetail(eventTime, "repeatMode", Integer.toString(repeatMode));
    }

    @Override
    public void onSeekStarted(EventTime eventTime) {
        logEvent(eventTime, "seekStarted");
    }

    @Override
    public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
        // The total offset stays in raw microseconds next to the frame count; no average is
        // computed.
        logEventWithDetail(eventTime, "videoFrameProcessingOffset", totalProcessingOffsetUs + ", " + frameCount);
    }
}
