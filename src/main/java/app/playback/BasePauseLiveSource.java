/*
 * Presents a live stream as one timeline running from time zero to the current clock time. It is
 * built from a time-ordered set of holders, each wrapping a lazily created child source, with
 * placeholder gap timelines filling the spaces between them. A period request for a gap creates a
 * holder and asks the subclass for a child source. The child's timeline later replaces the
 * holder's placeholder, and the combined timeline is rebuilt and republished. Period uids are
 * translated between the combined timeline and each child through a shared placeholder uid. A
 * handler rebuilds the timeline every five seconds while holders exist and no child window is
 * dynamic, and holders whose periods have all been released are dropped at the next rebuild.
 */
package app.playback;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ForwardingTimeline;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MaskingMediaPeriod;

import androidx.media3.common.util.Assertions;

import androidx.media3.common.util.Util;

import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.Allocator;

import time.Clock;
import time.TimeFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

abstract class BasePauseLiveSource extends CompositeMediaSource<BasePauseLiveSource.MediaSourceHolder> {

    /**
     * Compile-time switch for the verbose logging below; while false, the log branches do nothing.
     */
    private static final Boolean DEBUG = false;

    /**
     * Wraps a timeline and reports the period uid given at creation as the shared PLACEHOLDER_UID,
     * translating it back on lookup, so the uid seen from outside stays the same when the wrapped
     * timeline is swapped via copyWithTimeline.
     */
    public static final class PlaceholderTimeline extends ForwardingTimeline {
        /**
         * One object shared by all instances; it stands for whichever real uid each instance
         * stores.
         */
        private static final Object PLACEHOLDER_UID = new Object();
        private final Object uid;

        public static PlaceholderTimeline create(Timeline timeline, Object uid) {
            return new PlaceholderTimeline(timeline, uid);
        }

        private PlaceholderTimeline(Timeline timeline, Object uid) {
            super(timeline);
            this.uid = uid;
        }

        /**
         * Keeps the stored uid, so the mapping to PLACEHOLDER_UID survives a new wrapped timeline.
         */
        public PlaceholderTimeline copyWithTimeline(Timeline timeline) {
            return new PlaceholderTimeline(timeline, uid);
        }

        @Override public int getIndexOfPeriod(Object uid) {
            // Lookups by the placeholder are redirected to the stored uid, the inverse of what
            // getPeriod and getUidOfPeriod report.
            return timeline.getIndexOfPeriod(PLACEHOLDER_UID.equals(uid) ? this.uid : uid);
        }

        @Override public Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
            timeline.getPeriod(periodIndex, period, setIds);
            if (Util.areEqual(period.uid, this.uid)) {
                period.uid = PLACEHOLDER_UID;
            }
            return period;
        }

        @Override public Object getUidOfPeriod(int periodIndex) {
            Object uid = timeline.getUidOfPeriod(periodIndex);
            return Util.areEqual(uid, this.uid) ? PLACEHOLDER_UID : uid;
        }

        public Timeline getTimeline() {
            return timeline;
        }
    }

    /**
     * Per-source state: the uid it is keyed by, its current placeholder timeline, the masking
     * periods handed out, the start and length recorded when its child source was created, and
     * lifecycle flags (started once preparation began, prepared once a child timeline was applied,
     * removed once its last period was released).
     */
    public static class MediaSourceHolder implements Comparable<MediaSourceHolder> {

        public final Object uid;
        public PlaceholderTimeline timeline;
        public List<MaskingMediaPeriod> periods;
        /**
         * Filled when the child source is created: the start is window start time plus period
         * position in window, both in milliseconds; the duration is the window's default position
         * only while the first timeline update is pending, otherwise TIME_UNSET.
         */
        public long windowStartUs, windowDurationUs;
        public MediaSource mediaSource;
        public boolean prepared, started, removed;

        public MediaSourceHolder(Object uid, PlaceholderTimeline timeline) {
            this.uid = uid;
            this.timeline = timeline;
            periods = new ArrayList<>();
            window = new Timeline.Window();
        }

        /**
         * Scratch window reused by compareTo.
         */
        private final Timeline.Window window;

        /**
         * Orders the holders' TreeSet by the start time of each timeline's first window, with
         * holders lacking a timeline placed first; equal start times fall back to the difference
         * of the uid hash codes.
         */
        @Override public int compareTo(MediaSourceHolder other) {
            if (timeline == null && other.timeline == null && uid == other.uid)
                return 0;

            if (timeline == null)
                return -1;
            if (other.timeline == null)
                return 1;

            int offset = Long.compare(
                    timeline.getWindow(0, window).windowStartTimeMs, other.timeline.getWindow(0, window).windowStartTimeMs);

            if (offset == 0)
                offset = uid.hashCode() - other.uid.hashCode();

            return offset;
        }
    }

    /**
     * Receives the live offset each time setLiveOffsetUs is given a set value.
     */
    public interface PositionListener {
        void onPositionChanged(long posUs);
    }

    /**
     * Accumulates child timelines in time order into the parts of a ConcatenatedTimeline,
     * inserting non-live gap timelines wherever the next source starts after the current end, and
     * recording each part's first period and window index.
     */
    private final class TimelineBuilder {
        private final long targetEndUs;
        private final Timeline.Window window;
        private final Timeline.Period period;
        private final List<Timeline> timelines;
        private final List<Object> uids;
        private final List<Integer> periodOffsets, windowOffsets;
        private int periodCount, windowCount;
        /**
         * End of what has been added so far; each added source moves it to that source's end.
         */
        private long positionUs;

        public TimelineBuilder(long targetEndUs) {
            this.targetEndUs = targetEndUs;
            this.window = new Timeline.Window();
            this.period = new Timeline.Period();
            this.periodCount = 0;
            this.windowCount = 0;
            this.timelines = new ArrayList<>();
            this.uids = new ArrayList<>();
            this.periodOffsets = new ArrayList<>();
            this.windowOffsets = new ArrayList<>();
            this.positionUs = 0;
        }

        /**
         * Offsets are recorded before the counts grow, so each entry is the index of that part's
         * first period and window in the combined timeline.
         */
        private void addTimeline(Timeline timeline, Object uid) {
            timelines.add(timeline);
            periodOffsets.add(periodCount);
            windowOffsets.add(windowCount);
            uids.add(uid);
            periodCount += timeline.getPeriodCount();
            windowCount += timeline.getWindowCount();
        }

        /**
         * End of a source: its first window start plus the durations of all its windows. For
         * example, a start of 100 s with windows of 30 s and 20 s gives 150 s. With no windows it
         * returns TIME_UNSET.
         */
        private long getDurationUs(Timeline timeline, Timeline.Window window) {
            if (timeline.getWindowCount() <= 0)
                return C.TIME_UNSET;

            // getFirstWindowStartUs also loads window 0 into the scratch window, so its duration
            // is read here and the loop starts at 1.
            long durationUs = getFirstWindowStartUs(timeline, window) + window.getDurationUs();
            for (int i = 1; i < timeline.getWindowCount(); i++)
                durationUs += timeline.getWindow(i, window).getDurationUs();

            return durationUs;
        }

        private long getFirstWindowStartUs(Timeline timeline, Timeline.Window window) {
            return timeline.getWindowCount() > 0
                    ? Util.msToUs
                    (timeline.getWindow(0, window).windowStartTimeMs)
                    : C.TIME_UNSET;
        }

        /**
         * A timeline whose first window has no start time yields TIME_UNSET, which is below any
         * position, so no gap is inserted before it. For example, position 0 and a source starting
         * at 100 s give a gap from 0 to 100 s, then the source, leaving the position at the
         * source's end.
         */
        public TimelineBuilder addSource(Timeline timeline, Object uid) {
            long startTimeUs = getFirstWindowStartUs(timeline, window);

            if (positionUs < startTimeUs)
                addTimeline(createInitialTimeline(positionUs, startTimeUs, false, period), new Object());

            addTimeline(timeline, uid);
            positionUs = getDurationUs(timeline, window);
            return this;
        }

        /**
         * Pads the end with a gap up to targetEndUs, so the combined timeline reaches the target;
         * a position already at or past it adds nothing.
         */
        public ConcatenatedTimeline build() {
            if (positionUs < targetEndUs) {
                addTimeline(createInitialTimeline(positionUs, targetEndUs, false, period), new Object());
                positionUs = targetEndUs;
            }

            return new ConcatenatedTimeline(windowCount, periodCount, timelines, uids, periodOffsets, windowOffsets);
        }
    }

    /**
     * Sorted by compareTo, so iterating yields sources in time order, as buildTimeline requires.
     */
    private final Set<MediaSourceHolder> holders;
    /**
     * Keyed by object identity, so each masking period maps to the holder that created it.
     */
    private final Map<MediaPeriod, MediaSourceHolder> periodToHolder;
    /**
     * Lets createPeriod find an existing holder from the child uid inside a combined period uid.
     */
    private final Map<Object, MediaSourceHolder> uidToHolder;
    /**
     * Scratch objects overwritten by each query.
     */
    private final Timeline.Window window;
    private final Timeline.Period period;
    private final MediaItem mediaItem;
    private final Clock clock;
    private final PositionListener listener;
    /**
     * TIME_UNSET until a subclass reports one through setLiveOffsetUs.
     */
    private long liveOffsetUs;

    /**
     * Assigned in prepareSourceInternal; the refresh scheduling methods below use it.
     */
    private Handler handler;
    /**
     * Latest combined timeline, replaced by each updateTimeline.
     */
    private ConcatenatedTimeline timeline;
    /**
     * True from preparation until a child timeline is applied; while set, createPeriod records the
     * window's default position as the holder's duration, which isNearPosition later compares
     * against.
     */
    private boolean timelineUpdatePending;

    protected BasePauseLiveSource(MediaItem mediaItem, Clock clock, PositionListener listener) {
        this.mediaItem = mediaItem;
        this.clock = clock;
        this.listener = listener;
        holders = new TreeSet<>();
        periodToHolder = new IdentityHashMap<>();
        uidToHolder = new HashMap<>();
        window = new Timeline.Window();
        period = new Timeline.Period();
        liveOffsetUs = C.TIME_UNSET;
    }

    /**
     * Releases the child source of each holder flagged removed and drops it from both lookups;
     * removing through the iterator keeps the TreeSet walk valid.
     */
    private void removeFinishedHolders() {
        for (Iterator<MediaSourceHolder> iterator = holders.iterator(); iterator.hasNext(); ) {
            MediaSourceHolder holder = iterator.next();
            if (!holder.removed)
                continue;

            if (DEBUG)
                Log.i("PauseLive", "remove media source with uid: " + holder.uid);

            releaseChildSource(holder);

            uidToHolder.remove(holder.uid);
            iterator.remove();
        }
    }

    /**
     * Builds a single-window gap timeline of length endUs minus startUs. A live gap defaults to
     * 30000 before its end, clamped to 0: a length of 100000 gives 70000. A non-live gap defaults
     * to 0. Period 0's uid becomes the placeholder's stored uid.
     */
    private PlaceholderTimeline createInitialTimeline(long startUs, long endUs, boolean live, Timeline.Period period) {
        long playbackEndUs = endUs - startUs;
        long defaultPositionUs = live ? Math.max(0, playbackEndUs - 30000) : 0;
        Timeline timeline = new StaticWindowTimeline(startUs, playbackEndUs, defaultPositionUs, mediaItem);
        Object uid = timeline.getPeriod(0, period, true).uid;
        return PlaceholderTimeline.create(wrapTimeline(timeline), uid);
    }

    /**
     * Creates a ConcatenatedTimeline starting from the beginning of unix time until now using
     * initial timelines for gaps between the sources and
     * in the form { [initial] -> [source 1] -> [initial] -> [source 2] -> [initial] }.
     */
    private ConcatenatedTimeline buildTimeline(Collection<MediaSourceHolder> holders, long nowUs) {
        // Each holder contributes its placeholder timeline under its own uid, in the set's time
        // order.
        TimelineBuilder timelineBuilder = new TimelineBuilder(C.msToUs(nowUs));
        for (MediaSourceHolder holder : holders)
            timelineBuilder.addSource(holder.timeline, holder.uid);
        return timelineBuilder.build();
    }

    /**
     * Inverse of toPlaceholderUid: strips the holder part from a combined period uid and swaps the
     * shared placeholder back to the holder timeline's stored uid.
     */
    private static Object restoreUid(MediaSourceHolder holder, Object placeholderUid) {
        Object uid = ConcatenatedTimeline.unwrapPeriodUid(placeholderUid);
        return uid.equals(PlaceholderTimeline.PLACEHOLDER_UID) ? holder.timeline.uid : uid;
    }

    /**
     * A child period uid equal to the holder timeline's stored uid is reported as PLACEHOLDER_UID,
     * then combined with the holder uid.
     */
    private static Object toPlaceholderUid(MediaSourceHolder holder, Object uid) {
        Object placeholderUid = holder.timeline.uid.equals(uid)
                ? PlaceholderTimeline.PLACEHOLDER_UID
                : uid;

        return ConcatenatedTimeline.createUid(holder.uid, placeholderUid);
    }

    /**
     * True as soon as any window of any holder is dynamic; decides whether the periodic refresh
     * keeps running.
     */
    private boolean hasDynamicWindow() {
        for (MediaSourceHolder holder : holders)
            for (int i = 0; i < holder.timeline.getWindowCount(); i++)
                if (holder.timeline.getWindow(i, window).isDynamic)
                    return true;
        return false;
    }

    /**
     * Handler callback: rebuilds now, then schedules the next run only while holders remain, so
     * the five-second loop stops by itself once the set is empty.
     */
    private void refreshTimeline() {
        updateTimelineNow();
        if (!holders.isEmpty())
            scheduleRefresh();
    }

    private void updateTimelineNow() {
        updateTimeline(getNowUs());
    }

    /**
     * Removed holders go first so they do not appear in the new timeline. When none remain, the
     * pending refresh is cancelled, but a timeline of gaps up to nowUs is still built and
     * published.
     */
    private void updateTimeline(long nowUs) {
        removeFinishedHolders();
        if (holders.isEmpty())
            cancelScheduledRefresh();

        timeline = buildTimeline(holders, nowUs);
        if (DEBUG) {
            Log.v("PauseLive", "timeline { periods {");

            for (int i = 0; i < timeline.getPeriodCount(); i++) {
                timeline.getPeriod(i, period, true);
                Log.v("PauseLive", "\t" + ConcatenatedTimeline.describeUid(period.uid) + " id: " + period.id + ", pos: " + period.getPositionInWindowMs() + ", dur: " + period.getDurationMs());
            }
            Log.v("PauseLive", "}");
            Log.v("PauseLive", "windows {");


            for (int i = 0; i < timeline.getWindowCount(); i++) {
                timeline.getWindow(i, window);
                Log.v("PauseLive", "\t[" + i + "] pos: " + window.windowStartTimeMs + ", dur: " + window.getDurationMs() + ", def: " + window.getDefaultPositionMs() + ", dyn: " + window.isDynamic);
            }
            Log.v("PauseLive", "} }");
        }
        // Publishes the rebuilt timeline to the player.
        refreshSourceInfo(timeline);

    }

    /**
     * A null token removes every pending callback and message on this handler, including any
     * scheduled refresh.
     */
    private void cancelScheduledRefresh() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs refreshTimeline after 5000 ms on the handler's thread.
     */
    private void scheduleRefresh() {
        handler.postDelayed(this::refreshTimeline, 5_000);
    }

    /**
     * True when the position, converted to milliseconds, lies within 10000 of the recorded window
     * duration. For example, duration 60000 and position 55,000,000 µs give 55000 ms and an offset
     * of 5000, so the result is true. An unset duration returns false.
     */
    private boolean isNearPosition(MediaSourceHolder holder, long positionUs) {
        long windowDurationUs = holder.windowDurationUs;
        if (windowDurationUs == C.TIME_UNSET)
            return false;

        long positionMs = Util.usToMs(positionUs);
        long offsetUs = Math.abs(windowDurationUs - positionMs);
        return offsetUs < 10_000;
    }

    /**
     * Applies a new child timeline to a holder. A prepared holder keeps its wrapper and stored uid
     * and only swaps the inner timeline via copyTimeline. An unprepared holder with an empty
     * timeline gets a placeholder storing PLACEHOLDER_UID itself. Otherwise the first real
     * timeline is wrapped around a start position chosen for the pending masking period, whose
     * real period is then created.
     */
    private void updateHolderTimeline(MediaSourceHolder holder, Timeline timeline) {
        PlaceholderTimeline oldPlaceholderTimeline = holder.timeline;
        if (oldPlaceholderTimeline.getTimeline() == timeline)
            return; // unchanged

        // The set is ordered by timeline, so the holder leaves it before its timeline changes and
        // rejoins at the end.
        holders.remove(holder);
        if (holder.prepared) {
            holder.timeline = oldPlaceholderTimeline.copyWithTimeline(
                    copyTimeline(oldPlaceholderTimeline.getTimeline(), timeline));
        } else if (timeline.isEmpty()) {
            holder.timeline = PlaceholderTimeline.create(wrapTimeline(timeline), PlaceholderTimeline.PLACEHOLDER_UID);
        } else {
            // A holder reaching this branch may hold at most one masking period; more fails the
            // state check.
            Assertions.checkState(holder.periods.size() <= 1);
            MaskingMediaPeriod maskingPeriod = holder.periods.isEmpty() ? null : holder.periods.get(0);
            Timeline.Window window = timeline.getWindow(timeline.getFirstWindowIndex(false), new Timeline.Window());
            // The window's default position is the start used when no masking period is pending,
            // and the cap applied below.
            long newDurationUs = window.getDefaultPositionUs();
            long newStartPositionUs = newDurationUs;
            if (maskingPeriod != null) {
                onHolderTimelineChanged(holder, timeline);
                long oldPosUs = maskingPeriod.getPreparePositionUs();
                // A dynamic window near the recorded duration keeps the default start position.
                if (window.isDynamic && isNearPosition(holder, oldPosUs)) {
                    // Do nothing.
                } else {
                    long defaultPositionUs = window.windowStartTimeMs;
                    // A missing window start time falls back to the subclass's value for this
                    // holder.
                    if (defaultPositionUs == C.TIME_UNSET)
                        defaultPositionUs = getWindowStartUs(holder);

                    // Maps the old position onto the new window as holder start plus old position
                    // minus window start. For example, holder start 1000 ms, old position
                    // 2,000,000 µs and window start 500 ms give 3,000,000 − 500,000 = 2,500,000
                    // µs.
                    long newPosUs = Util.msToUs(holder.windowStartUs) + oldPosUs;
                    defaultPositionUs = Util.msToUs(defaultPositionUs);
                    newStartPositionUs = newPosUs - defaultPositionUs;
                    // When the subclass refuses reuse, the start is capped at the default
                    // position.
                    if (!canReuseHolder(window.isDynamic, holder))
                        if (newDurationUs < newStartPositionUs)
                            newStartPositionUs = newDurationUs;
                }
            }
            // Resolves the chosen window position into a period uid and a position within that
            // period.
            Pair<Object, Long> periodPositionUs = timeline.getPeriodPositionUs(
                    window, new Timeline.Period(), 0, newStartPositionUs);

            Object uid = periodPositionUs.first;
            long startPositionUs = periodPositionUs.second;
            // The resolved period uid becomes the placeholder's stored uid, so ids built from
            // PLACEHOLDER_UID map onto it.
            holder.timeline = PlaceholderTimeline.create(wrapTimelineForHolder(timeline, holder, newStartPositionUs), uid);
            if (maskingPeriod != null) {
                // The pending masking period starts at the resolved position, and its real period
                // is created under the child's own period uid.
                maskingPeriod.overridePreparePositionUs(startPositionUs);
                MediaSource.MediaPeriodId newMediaPeriodId = maskingPeriod.id;
                Object newWindowUid = restoreUid(holder, newMediaPeriodId.periodUid);
                maskingPeriod.createPeriod(newMediaPeriodId.copyWithPeriodUid(newWindowUid));
            }
        }
        // Rejoins the set under its new order, ends the pending phase and republishes the combined
        // timeline.
        holders.add(holder);
        holder.prepared = true;
        timelineUpdatePending = false;
        updateTimelineNow();
    }

    /**
     * Wrapping without a holder passes TIME_UNSET as the position.
     */
    private Timeline wrapTimeline(Timeline timeline) {
        return wrapTimelineForHolder(timeline, null, C.TIME_UNSET);
    }

    @Override public void prepareSourceInternal(TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        // The no-argument Handler binds to the calling thread's looper, where refreshes then run.
        handler = new Handler();
        long nowUs = getNowUs();
        // The first holder is a live placeholder spanning 0 to now, so the player starts near its
        // default position before any child source exists.
        PlaceholderTimeline initialTimeline = createInitialTimeline(0, C.msToUs(nowUs), true, period);
        MediaSourceHolder holder = createHolder(new Object(), initialTimeline);
        holders.add(holder);
        uidToHolder.put(holder.uid, holder);
        // Opens the pending phase that createPeriod checks.
        timelineUpdatePending = true;
        updateTimeline(nowUs);
        scheduleRefresh();
    }

    @Override public void releaseSourceInternal() {
        super.releaseSourceInternal();
        // The child sources are released above, so their holders and periods are forgotten too.
        holders.clear();
        periodToHolder.clear();
        uidToHolder.clear();
        cancelScheduledRefresh();
    }

    /**
     * Hook that merges a new child timeline into a prepared holder's existing wrapper; by default
     * the new timeline replaces it.
     */
    protected Timeline copyTimeline(Timeline timeline, Timeline mediaSourceTimeline) {
        return mediaSourceTimeline;
    }

    /**
     * Hook creating the masking period for a child source; its real period is created later
     * through the masking period's createPeriod.
     */
    protected MaskingMediaPeriod createPeriod(MediaSource mediaSource, MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
        MaskingMediaPeriod maskingPeriod = new MaskingMediaPeriod(id, allocator, startPositionUs);
        maskingPeriod.setMediaSource(mediaSource);
        return maskingPeriod;
    }

    protected abstract MediaSource createMediaSource(MediaSourceHolder holder, long windowStartUs, long playerPositionUs);
    protected abstract MediaSourceHolder createHolder(Object uid, PlaceholderTimeline initialTimeline);

    /**
     * Reads the clock's current time in milliseconds; the timeline builders convert it with
     * C.msToUs.
     */
    protected final long getNowUs() {
        return clock.currentTimeMs();
    }

    protected long getLiveOffsetUs() {
        return liveOffsetUs;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /**
     * Maps a child period id back to the combined timeline only if one of this holder's masking
     * periods shares its window sequence number; otherwise returns null.
     */
    @Override protected MediaSource.MediaPeriodId getMediaPeriodIdForChildMediaPeriodId(MediaSourceHolder holder, MediaSource.MediaPeriodId id) {
        for (int i = 0; i < holder.periods.size(); i++) {
            MaskingMediaPeriod mediaPeriod = holder.periods.get(i);
            if (mediaPeriod.id.windowSequenceNumber == id.windowSequenceNumber)
                return id.copyWithPeriodUid(toPlaceholderUid(holder, id.periodUid));
        }

        return null;
    }

    /**
     * Hook for a holder's start time, used when the child window has none; TIME_UNSET by default.
     */
    protected long getWindowStartUs(MediaSourceHolder holder) {
        return C.TIME_UNSET;
    }

    @Override protected int getWindowIndexForChildWindowIndex(MediaSourceHolder holder, int windowIndex) {
        return windowIndex;
    }

    /**
     * When false, updateHolderTimeline caps a restored start position at the window's default
     * position.
     */
    protected abstract boolean canReuseHolder(boolean holderTimelineIsDynamic, MediaSourceHolder holder);

    /**
     * While any holder has a dynamic window, the periodic rebuild stays cancelled and the timeline
     * is rebuilt only from child updates; otherwise the five-second cycle restarts from now.
     */
    @Override
    protected void onChildSourceInfoRefreshed(MediaSourceHolder holder, MediaSource mediaSource, Timeline timeline) {
        updateHolderTimeline(holder, timeline);
        cancelScheduledRefresh();
        if (!hasDynamicWindow())
            scheduleRefresh();
    }

    /**
     * Hook called before a first real child timeline is wrapped, and only when a masking period is
     * pending.
     */
    protected void onHolderTimelineChanged(MediaSourceHolder holder, Timeline timeline) {

    }

    /**
     * The holder is not released here. Once it has started and its last period is gone, it is only
     * flagged, and the next updateTimeline releases its child source. An unknown period fails
     * checkNotNull.
     */
    @Override public void releasePeriod(MediaPeriod mediaPeriod) {
        if (DEBUG)
            Log.v("PauseLive", "release period with uid " + ConcatenatedTimeline.describeUid(((MaskingMediaPeriod) mediaPeriod).id.periodUid));
        MediaSourceHolder holder = Assertions.checkNotNull(periodToHolder.remove(mediaPeriod));
        ((MaskingMediaPeriod) mediaPeriod).releasePeriod();
        holder.periods.remove(mediaPeriod);
        if (holder.started && holder.periods.isEmpty())
            holder.removed = true;
    }

    /**
     * Listeners hear only set values; TIME_UNSET just clears the stored offset.
     */
    protected void setLiveOffsetUs(long offsetUs) {
        liveOffsetUs = offsetUs;
        if (offsetUs != C.TIME_UNSET && this.listener != null) {
            this.listener.onPositionChanged(offsetUs);
        }
    }

    /**
     * Finds or creates the holder named by the child part of the combined period uid, creates its
     * child source on first use, and returns a masking period. The first period starts child
     * preparation. On a prepared holder the real period is created at once under the restored uid.
     * In between, the masking period waits for updateHolderTimeline.
     */
    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
        if (DEBUG)
            Log.i("PauseLive", "Create period with uid " + ConcatenatedTimeline.describeUid(id.periodUid) + " and start position " + TimeFormat.format(C.usToMs(startPositionUs)));
        Object uid = ConcatenatedTimeline.unwrapChildUid(id.periodUid);
        MediaSourceHolder holder = uidToHolder.get(uid);
        if (holder == null) {
            // A new holder starts from the gap timeline that carried this uid in the combined
            // timeline.
            holder = createHolder(uid, (PlaceholderTimeline) timeline.getTimelineForUid(uid));
            holders.add(holder);
            uidToHolder.put(holder.uid, holder);
        }

        // A new request revives a holder flagged for removal before removeFinishedHolders reached
        // it.
        holder.removed = false;

        if (holder.mediaSource == null) {
            timeline.getPeriodByUid(id.periodUid, period);
            timeline.getWindow(period.windowIndex, window);
            // The source starts where this period sits in absolute time: window start plus the
            // period's offset in the window.
            holder.windowStartUs = window.windowStartTimeMs + period.getPositionInWindowMs();
            holder.windowDurationUs = timelineUpdatePending
                    ? window.getDefaultPositionMs()
                    : C.TIME_UNSET;
            holder.mediaSource = createMediaSource(holder, holder.windowStartUs, C.usToMs(startPositionUs));
        }

        MaskingMediaPeriod mediaPeriod = createPeriod(holder.mediaSource, id, allocator, startPositionUs);
        periodToHolder.put(mediaPeriod, holder);
        holder.periods.add(mediaPeriod);
        if (!holder.started) {
            holder.started = true;
            prepareChildSource(holder, holder.mediaSource);
        } else if (holder.prepared) {
            mediaPeriod.createPeriod(id.copyWithPeriodUid(restoreUid(holder, id.periodUid)));
        }
        return mediaPeriod;
    }

    /**
     * Hook for wrapping a child timeline for a holder; returns it unchanged by default.
     */
    protected Timeline wrapTimelineForHolder(Timeline timeline, MediaSourceHolder holder, long positionUs) {
        return timeline;
    }

}
