package q7;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The ad regions of the current timeline, each with its position and duration in its window, in
 * milliseconds, and its window index. {@link #EMPTY} holds none.
 */
public class AdRegions {

    /**
     * Shared and unchanging: update does nothing here, so it never holds a region.
     */
    public static final AdRegions EMPTY = new AdRegions();

    /**
     * Subclasses swap in a new list rather than change this one, which is immutable.
     */
    protected List<Region> regions = Collections.emptyList();

    public int getRegionCount() {
        return regions.size();
    }

    public Region getRegion(int index) {
        // Index must be in 0 to getRegionCount() - 1, or List.get throws.
        return regions.get(index);
    }

    /** Updates the regions from a new timeline and its manifest; the empty state keeps none. */
    public void update(Timeline timeline, Object manifest) {
    }

    public static final class Region {
        /** Position in the window, in ms. */
        public final long positionMs;
        /** Duration in ms, or {@link C#TIME_UNSET}. */
        public final long durationMs;
        /** Window index. */
        public final int windowIndex;

        public Region(long positionMs, long durationMs, int windowIndex) {
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.windowIndex = windowIndex;
        }

        @Override
        public boolean equals(Object o) {
            // Equality by all three fields lets a tracker skip updates that bring the same
            // regions.
            return o instanceof Region && ((Region) o).positionMs == positionMs
                    && ((Region) o).durationMs == durationMs && ((Region) o).windowIndex == windowIndex;
        }

        @Override
        public int hashCode() {
            return Objects.hash(positionMs, durationMs, windowIndex);
        }
    }
}
