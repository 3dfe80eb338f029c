/*
 * Presents an ordered list of child timelines as one Timeline by translating global window and
 * period indices into a child plus a local index, and back again. Callers supply the totals and
 * the per-child first-index lists. A binary search over those lists finds the child, the child
 * answers, and the indices it returns are shifted by that child's offsets. Period uids are Pairs
 * of the child uid and the child's own period uid, built by createUid and split by the unwrap
 * helpers; a map from child uid to position serves the reverse lookup. Window navigation asks the
 * child first, then moves to the nearest non-empty neighbour, ignoring shuffle.
 */
package app.playback;

import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import androidx.media3.common.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A concatenated timeline composed of linked {@link Timeline}s. All the {@link Timeline}s
 * are concatenated in the same order they are included in the lists passed in the constructor.
 */
public final class ConcatenatedTimeline extends Timeline {

    /**
     * Formats a concatenated period uid as "[childUid, childPeriodUid]" for logging. The argument
     * must be a Pair, because both unwrap helpers cast to one.
     */
    public static String describeUid(Object uid) {
        return "[" + unwrapChildUid(uid) + ", " + unwrapPeriodUid(uid) + "]";
    }

    private final int windowCount;
    private final int periodCount;
    private final int childCount;
    /**
     * Global index of each child's first window, so child i covers the range from its entry up to
     * the next child's entry. The list must be non-decreasing for the binary search, and an empty
     * child shares its successor's value.
     */
    private final List<Integer> firstWindowIndices;
    /**
     * Same layout for periods; getPeriod, getIndexOfPeriod and getUidOfPeriod use it to convert
     * between global and child-local period indices.
     */
    private final List<Integer> firstPeriodIndices;
    private final List<Timeline> timelines;
    private final List<Object> uids;

    /**
     * Reverse map from a child uid to its position. If the same uid appears twice, the later
     * position wins, because the constructor loop overwrites the entry.
     */
    private final HashMap<Object, Integer> childIndexByUid;

    /**
     * Counts and offset lists are taken as given rather than computed from the children, so they
     * must agree with the timelines. The lists are wrapped as unmodifiable views, not copies, so
     * later changes by the caller still show through.
     */
    public ConcatenatedTimeline(
            int windowCount,
            int periodCount,
            List<Timeline> timelines,
            List<Object> uids,
            List<Integer> firstPeriodIndices,
            List<Integer> firstWindowIndices) {

        this.windowCount = windowCount;
        this.periodCount = periodCount;
        childCount = timelines.size();
        this.firstWindowIndices = Collections.unmodifiableList(firstWindowIndices);
        this.firstPeriodIndices = Collections.unmodifiableList(firstPeriodIndices);
        this.timelines = Collections.unmodifiableList(timelines);
        this.uids = Collections.unmodifiableList(uids);
        childIndexByUid = new HashMap<>();

        for (int index = 0; index < uids.size(); index++) {
            childIndexByUid.put(uids.get(index), index);
        }
    }

    private int getChildWindowOffset(int childIndex) {
        return firstWindowIndices.get(childIndex);
    }

    private int getChildPeriodOffset(int childIndex) {
        return firstPeriodIndices.get(childIndex);
    }

    /**
     * Returns -1 past the last child. That equals C.INDEX_UNSET and ends the loops that skip empty
     * children.
     */
    private int getNextChild(int childIndex) {
        return childIndex < childCount - 1 ? childIndex + 1 : -1;
    }

    private int getPreviousChild(int childIndex) {
        return childIndex > 0 ? childIndex - 1 : -1;
    }

    private Timeline getChildTimeline(int childIndex) {
        return timelines.get(childIndex);
    }

    private Object getUid(int childIndex) {
        return uids.get(childIndex);
    }

    /**
     * Returns -1 for an unknown uid, matching the C.INDEX_UNSET checks in the callers.
     */
    private int getChildIndexForUid(Object childUid) {
        Integer index = childIndexByUid.get(childUid);
        return index == null ? -1 : index;
    }

    /**
     * Finds the last child whose first window index is below windowIndex + 1, that is, at most
     * windowIndex. With offsets [0, 3, 3, 5], window 3 searches for 4 and lands on child 2,
     * passing over child 1, which is empty because it shares offset 3.
     */
    private int getChildIndexForWindow(int windowIndex) {
        return Util.binarySearchFloor(firstWindowIndices, windowIndex + 1, false, false);
    }

    private int getChildIndexForPeriod(int periodIndex) {
        return Util.binarySearchFloor(
                firstPeriodIndices,
                periodIndex + 1,
                false,
                false);
    }

    @Override
    public int getWindowCount() {
        return windowCount;
    }

    @Override
    public int getPeriodCount() {
        return periodCount;
    }

    @Override
    public final Timeline.Window getWindow(
            int childWindowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
        // Example: with offsets [0, 3, 5], window 4 maps to child 1 and local index 4 - 3 = 1.
        int childIndex = getChildIndexForWindow(childWindowIndex);
        int firstPeriodInChildIndex = getChildPeriodOffset(childIndex);
        int firstWindowInChildIndex = getChildWindowOffset(childIndex);
        getChildTimeline(childIndex)
                .getWindow(
                        childWindowIndex - firstWindowInChildIndex,
                        window,
                        defaultPositionProjectionUs);
        // The child fills in period indices relative to itself; shifting both ends by the child's
        // first period index makes them valid in the concatenated numbering.
        window.firstPeriodIndex += firstPeriodInChildIndex;
        window.lastPeriodIndex += firstPeriodInChildIndex;
        return window;
    }

    @Override
    public final int getIndexOfPeriod(Object periodUid) {
        // Uids produced here are Pairs from createUid, so any other object is reported as not
        // found.
        if (!(periodUid instanceof Pair)) {
            return C.INDEX_UNSET;
        }
        Object childUid = unwrapChildUid(periodUid);
        Object childPeriodUid = unwrapPeriodUid(periodUid);
        int childIndex = getChildIndexForUid(childUid);
        if (childIndex == C.INDEX_UNSET) {
            return C.INDEX_UNSET;
        }
        // The child resolves its own part of the uid. The result is shifted by the child's first
        // period index, or stays unset when the child does not know it.
        int periodIndexInChild = getChildTimeline(childIndex).getIndexOfPeriod(childPeriodUid);
        return periodIndexInChild == C.INDEX_UNSET
                ? C.INDEX_UNSET
                : getChildPeriodOffset(childIndex) + periodIndexInChild;
    }

    @Override
    public final Timeline.Period getPeriod(
            int childPeriodIndex, Timeline.Period period, boolean setIds) {
        int childIndex = getChildIndexForPeriod(childPeriodIndex);
        int firstWindowIndexInChild = getChildWindowOffset(childIndex);
        int firstPeriodIndexInChild = getChildPeriodOffset(childIndex);
        getChildTimeline(childIndex)
                .getPeriod(childPeriodIndex - firstPeriodIndexInChild, period, setIds);
        // The child sets a local window index; adding the child's first window index makes it
        // global.
        period.windowIndex += firstWindowIndexInChild;
        // Ids are replaced only when setIds is true. The child's period uid is then wrapped with
        // the child uid, giving the same value getUidOfPeriod returns for this index.
        if (setIds) {
            period.uid = createUid(getUid(childIndex), period.uid);
        }
        return period;
    }

    @Override
    public final Timeline.Period getPeriodByUid(
            Object periodUid, Timeline.Period period) {
        // The child part must name one of this timeline's children, since the lookup result is
        // used directly as a list index.
        Object childUid = unwrapChildUid(periodUid);
        Object childPeriodUid = unwrapPeriodUid(periodUid);
        int childIndex = getChildIndexForUid(childUid);
        int firstWindowIndexInChild = getChildWindowOffset(childIndex);
        getChildTimeline(childIndex).getPeriodByUid(childPeriodUid, period);
        period.windowIndex += firstWindowIndexInChild;
        // Stores the caller's concatenated uid, replacing the child-local uid the child wrote into
        // the period.
        period.uid = periodUid;
        return period;
    }

    @Override
    public final Object getUidOfPeriod(int childPeriodIndex) {
        // Uses the same index translation as getPeriod, so the returned uid resolves back to this
        // index through getIndexOfPeriod.
        int childIndex = getChildIndexForPeriod(childPeriodIndex);
        int firstPeriodIndexInChild = getChildPeriodOffset(childIndex);
        Object childPeriodUid =
                getChildTimeline(childIndex).getUidOfPeriod(childPeriodIndex - firstPeriodIndexInChild);
        return createUid(getUid(childIndex), childPeriodUid);
    }

    @Override
    public int getFirstWindowIndex(boolean shuffleModeEnabled) {
        // Shuffle is ignored. The loop walks forward over empty children, and the result is the
        // first non-empty child's offset plus its first window; if every child is empty, the
        // result is unset.
        if (childCount == 0) {
            return C.INDEX_UNSET;
        }
        int firstChildIndex = 0;
        while (getChildTimeline(firstChildIndex).isEmpty()) {
            firstChildIndex = getNextChild(firstChildIndex);
            if (firstChildIndex == C.INDEX_UNSET) {
                return C.INDEX_UNSET;
            }
        }
        return getChildWindowOffset(firstChildIndex)
                + getChildTimeline(firstChildIndex).getFirstWindowIndex(false);
    }

    @Override
    public int getLastWindowIndex(boolean shuffleModeEnabled) {
        if (childCount == 0) {
            return C.INDEX_UNSET;
        }
        // Mirrors getFirstWindowIndex from the back, skipping empty children at the end.
        int lastChildIndex = childCount - 1;
        while (getChildTimeline(lastChildIndex).isEmpty()) {
            lastChildIndex = getPreviousChild(lastChildIndex);
            if (lastChildIndex == C.INDEX_UNSET) {
                return C.INDEX_UNSET;
            }
        }
        return getChildWindowOffset(lastChildIndex) + getChildTimeline(lastChildIndex).getLastWindowIndex(false);
    }

    @Override
    public int getNextWindowIndex(
            int windowIndex,
            int repeatMode,
            boolean shuffleModeEnabled) {
        // Find next window within current child.
        int childIndex = getChildIndexForWindow(windowIndex);
        int firstWindowIndexInChild = getChildWindowOffset(childIndex);
        // Repeat-all is asked as repeat off and with no shuffle so the child reports INDEX_UNSET
        // at its end instead of wrapping, which lets the search move to the next child; repeat-one
        // stays on the current window. Shuffle is ignored for the whole timeline.
        int nextWindowIndexInChild =
                getChildTimeline(childIndex)
                        .getNextWindowIndex(windowIndex - firstWindowIndexInChild,
                                repeatMode == Player.REPEAT_MODE_ALL ? Player.REPEAT_MODE_OFF : repeatMode, false);
        // The child still has a following window, so only the offset translation is needed.
        if (nextWindowIndexInChild != C.INDEX_UNSET) {
            return firstWindowIndexInChild + nextWindowIndexInChild;
        }
        // This is the last window of this child. Check if there is a next one.
        int nextChildIndex = getNextChild(childIndex);
        // Example: offsets [0, 2, 2], where child 0 holds windows 0–1, child 1 is empty and child
        // 2 starts at 2. From window 1 with repeat off, child 0 reports unset, child 1 is skipped,
        // and the result is 2 plus child 2's first window index.
        while (nextChildIndex != C.INDEX_UNSET && getChildTimeline(nextChildIndex).isEmpty()) {
            nextChildIndex = getNextChild(nextChildIndex);
        }
        // Past the last window, repeat-all wraps to the first.
        return nextChildIndex != C.INDEX_UNSET
                ? getChildWindowOffset(nextChildIndex)
                + getChildTimeline(nextChildIndex).getFirstWindowIndex(false)
                : repeatMode == Player.REPEAT_MODE_ALL ? getFirstWindowIndex(false) : C.INDEX_UNSET;
    }

    @Override
    public int getPreviousWindowIndex(
            int windowIndex,
            int repeatMode,
            boolean shuffleModeEnabled) {
        // Find previous window within current child.
        int childIndex = getChildIndexForWindow(windowIndex);
        int firstWindowIndexInChild = getChildWindowOffset(childIndex);
        // As in getNextWindowIndex, repeat-all is asked as repeat off so the child stops at its
        // first window and the search can step back to an earlier child.
        int previousWindowIndexInChild =
                getChildTimeline(childIndex)
                        .getPreviousWindowIndex(windowIndex - firstWindowIndexInChild,
                                repeatMode == Player.REPEAT_MODE_ALL ? Player.REPEAT_MODE_OFF : repeatMode, false);
        if (previousWindowIndexInChild != C.INDEX_UNSET) {
            return firstWindowIndexInChild + previousWindowIndexInChild;
        }
        // This is the first window of this child. Check if there is a previous one.
        int previousChildIndex = getPreviousChild(childIndex);
        // Skipping empty children ensures the chosen child has at least one window, so its last
        // window index is meaningful.
        while (previousChildIndex != C.INDEX_UNSET
                && getChildTimeline(previousChildIndex).isEmpty()) {
            previousChildIndex = getPreviousChild(previousChildIndex);
        }
        // Before the first window, repeat-all wraps to the last.
        return previousChildIndex != C.INDEX_UNSET
                ? getChildWindowOffset(previousChildIndex)
                + getChildTimeline(previousChildIndex).getLastWindowIndex(false)
                : repeatMode == Player.REPEAT_MODE_ALL ? getLastWindowIndex(false) : C.INDEX_UNSET;
    }

    @Nullable
    public Timeline getTimelineForUid(Object concatenatedPeriodUid) {
        // The argument is looked up as a child uid directly, without unwrapping a Pair. It yields
        // that child's timeline, or null for anything not in the map.
        int periodIndex = getChildIndexForUid(concatenatedPeriodUid);
        return periodIndex != C.INDEX_UNSET ? timelines.get(periodIndex) : null;
    }

    /**
     * Casts to Pair, so a non-Pair argument throws ClassCastException.
     */
    public static Object unwrapPeriodUid(Object concatenatedUid) {
        return ((Pair<?, ?>) concatenatedUid).second;
    }

    public static Object unwrapChildUid(Object concatenatedUid) {
        return ((Pair<?, ?>) concatenatedUid).first;
    }

    /**
     * Pair equality compares both members, so uids built here from equal parts are equal. This
     * lets getIndexOfPeriod and getPeriodByUid accept uids returned by getUidOfPeriod.
     */
    public static Object createUid(Object childUid, Object childPeriodUid) {
        return Pair.create(childUid, childPeriodUid);
    }
}
