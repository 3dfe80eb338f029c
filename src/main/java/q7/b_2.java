package q7;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The ad regions of the current timeline, each with its position and duration in its window, in
 * milliseconds, and its window index. {@link #c} holds none.
 */
public class b_2 {

    public static final b_2 c = new b_2();

    protected List<a_2> regions = Collections.emptyList();

    public int f() {
        return regions.size();
    }

    public a_2 e(int index) {
        return regions.get(index);
    }

    /** Updates the regions from a new timeline and its manifest; the empty state keeps none. */
    public void c(Timeline timeline, Object manifest) {
    }

    public static final class a_2 {
        /** Position in the window, in ms. */
        public final long a;
        /** Duration in ms, or {@link C#TIME_UNSET}. */
        public final long b;
        /** Window index. */
        public final int c;

        public a_2(long positionMs, long durationMs, int windowIndex) {
            this.a = positionMs;
            this.b = durationMs;
            this.c = windowIndex;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof a_2 && ((a_2) o).a == a && ((a_2) o).b == b && ((a_2) o).c == c;
        }

        @Override
        public int hashCode() {
            return Objects.hash(a, b, c);
        }
    }
}
