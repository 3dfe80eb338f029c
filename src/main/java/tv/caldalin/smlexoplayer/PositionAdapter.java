/*
 * Converts between positions given as a window index plus an offset in that window and single
 * positions measured across the whole timeline, and back again for seeking. Windows with a usable
 * start time are laid out by that time, so overlap with the previous window is counted once;
 * windows without one are simply appended. When TimelineUtil.isLastWindowLive holds for the
 * timeline, positions are made relative to the current time of the injected Clock. Every method
 * reuses one Timeline.Window as scratch, so its contents only hold right after the getWindow call
 * that filled it.
 */
package tv.caldalin.smlexoplayer;

import android.util.Log;
import android.util.Pair;

import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;

import time.Clock;
import v7.TimelineUtil;

final class PositionAdapter {
   /**
    * Window index 0 with an unset position, returned for empty timelines and negative requests.
    */
   private static final Pair<Integer, Long> DEFAULT_POSITION;
   private final Timeline.Window window = new Timeline.Window();
   /**
    * Swappable through setClock; read each time a position is made relative to now.
    */
   private Clock clock = Clock.DEFAULT;

   public PositionAdapter() {
   }

   private boolean hasValidPositionInFirstPeriod(Timeline.Window window) {
      // True only when the start time is set, meaning not the Media3 unset-time value
      // Long.MIN_VALUE + 1, and not negative; every other window is treated as having no start
      // time.
      return window.windowStartTimeMs != -9223372036854775807L && window.windowStartTimeMs >= 0L;
   }

   private boolean isAdsTimeline(Timeline timeline) {
      return TimelineUtil.isLastWindowLive(timeline, this.window);
   }

   private long computePosition(Timeline timeline, int windowIndex, long windowPositionMs) {
      long result;
      long duration;
      int i;
      long windowOffset;
      // An unset position means the end of the window: its start time, or 0, plus its duration,
      // with an unknown duration counting as 0.
      if (windowPositionMs == -9223372036854775807L) {
         timeline.getWindow(windowIndex, this.window);
         windowOffset = this.hasValidPositionInFirstPeriod(this.window) ? this.window.windowStartTimeMs : 0L;
         duration = this.window.durationUs;
         return windowOffset + (duration != -9223372036854775807L ? Util.usToMs(duration) : 0L);
      } else {
         timeline.getWindow(0, this.window);
         // On a later index, a position more than 3 s past the first window's duration is measured
         // from the previous window instead.
         i = windowIndex > 0 && windowPositionMs > this.window.getDurationMs() + 3000L ? windowIndex - 1 : windowIndex;
         result = this.hasValidPositionInFirstPeriod(this.window) ? this.window.windowStartTimeMs : 0L;
         windowOffset = result;

         int i1;
         // result tracks where the last laid-out window ended and windowOffset the start of the
         // next, both advanced by durations trimmed of overlap; the first unknown duration stops
         // the walk and leaves the offset short.
         for(i1 = 0; i1 < i; ++i1) {
            timeline.getWindow(i1, this.window);
            duration = this.window.getDurationMs();
            if (duration == -9223372036854775807L) {
               Log.w("PositionAdapter", "window " + i1 + " duration is unknown. Position may be wrong");
               break;
            }

            long endTimeMs;
            if (this.hasValidPositionInFirstPeriod(this.window)) {
               endTimeMs = this.window.windowStartTimeMs;
               // the part overlapping the previous window is counted only once
               if (endTimeMs < result) {
                  duration -= result - endTimeMs;
               }

               result = endTimeMs + duration;
            } else {
               result += duration;
            }

            windowOffset += duration;
         }

         timeline.getWindow(i, this.window);
         // A target window that starts before the previous one ended is pulled back by the
         // overlap. Example: window 0 starts at 1000 and lasts 10000, window 1 starts at 9000; for
         // index 1 and position 2000 the offset reaches 11000, is pulled back to 9000, and 11000
         // is returned.
         if (this.hasValidPositionInFirstPeriod(this.window)) {
            duration = this.window.windowStartTimeMs;
            if (duration < result) {
               windowOffset -= result - duration;
            }
         }

         return windowOffset + windowPositionMs;
      }
   }

   /**
    * Gives a position relative to the clock: the last window's start, minus the trimmed durations
    * from the (possibly stepped back) index up to the last window, plus the position, minus now.
    * Example: last start 100000, one 20000 window in between, position 5000 and now 130000 give
    * -45000. Without a start time on the last window the position is returned unchanged.
    */
   private long computeAdsPosition(Timeline timeline, int windowIndex, long windowPositionMs) {
      long currentTimeMs;
      int lastWindowIndex;
      int i;
      lastWindowIndex = timeline.getLastWindowIndex(false);
      currentTimeMs = this.clock.currentTimeMs();
      timeline.getWindow(windowIndex, this.window);
      i = windowIndex > 0 && windowPositionMs > this.window.getDurationMs() + 3000L ? windowIndex - 1 : windowIndex;
      // endTimeMs sums the trimmed durations, and startTimeMs holds where the previous dated
      // window ended, starting at 0.
      long endTimeMs = 0L;
      long startTimeMs = 0L;

      for(; i < lastWindowIndex; ++i) {
         timeline.getWindow(i, this.window);
         long duration = this.window.getDurationMs();
         if (duration == -9223372036854775807L) {
            Log.w("PositionAdapter", "window " + i + "'s duration is unknown. Position may be wrong");
            break;
         }

         if (this.window.windowStartTimeMs != -9223372036854775807L) {
            long startTimeMs2 = this.window.windowStartTimeMs;
            if (startTimeMs2 < startTimeMs) {
               duration -= startTimeMs - startTimeMs2;
            }

            startTimeMs = startTimeMs2 + this.window.getDurationMs();
         }

         endTimeMs += duration;
      }

      long lastWindowStartTimeMs = timeline.getWindow(lastWindowIndex, this.window).windowStartTimeMs;
      return lastWindowStartTimeMs != -9223372036854775807L ? lastWindowStartTimeMs - endTimeMs + windowPositionMs - currentTimeMs : windowPositionMs;
   }

   /**
    * Walks the windows in order, subtracting each duration until the remaining position fits in
    * one. Durations come from getDurationMs, so positions here are compared in milliseconds.
    */
   private Pair<Integer, Long> resolvePeriodPositionNoAds(Timeline timeline, long positionUs) {
      if (positionUs < 0L) {
         return DEFAULT_POSITION;
      } else {
         int windowIndex = 0;
         timeline.getWindow(timeline.getFirstWindowIndex(false), this.window);
         // With a start time on the first window, the position is taken from that start, and a
         // position before it clamps to 0.
         long windowPositionUs = this.hasValidPositionInFirstPeriod(this.window) ? Math.max(0L, positionUs - this.window.windowStartTimeMs) : positionUs;
         // Starting at Long.MIN_VALUE means the first dated window is never treated as
         // overlapping.
         long endUs = Long.MIN_VALUE;
         int i = 0;

         while(true) {
            if (i >= timeline.getWindowCount()) {
               // Past the last window the result keeps the last index with whatever remains, which
               // can exceed that window's duration.
               windowIndex = timeline.getWindowCount() - 1;
               break;
            }

            timeline.getWindow(i, this.window);
            long durationUs = this.window.getDurationMs();
            if (durationUs == -9223372036854775807L) {
               Log.w("PositionAdapter", "window " + i + " duration is unknown. Requested position may be wrong");
               // An unknown duration gives that window with an unset offset.
               windowPositionUs = -9223372036854775807L;
               windowIndex = i;
               break;
            }

            if (this.hasValidPositionInFirstPeriod(this.window)) {
               long startUs = this.window.windowStartTimeMs;
               // Overlap moves the position further on. Example: windows start at 1000 (10000
               // long) and 9000; position 12000 becomes 11000, leaves 1000 after window 0, and
               // adding the 2000 overlap gives (1, 3000), which is 9000 + 3000.
               if (startUs < endUs) {
                  windowPositionUs += endUs - startUs;
               }

               endUs = startUs + durationUs;
            } else {
               endUs += durationUs;
            }

            // A position exactly at a window's end stays in that window instead of moving to the
            // next.
            if (windowPositionUs <= durationUs) {
               windowIndex = i;
               break;
            }

            windowPositionUs -= durationUs;
            ++i;
         }

         return new Pair(windowIndex, windowPositionUs);
      }
   }

   /**
    * Reverses computeAdsPosition by turning an offset from now into an offset from the last
    * window's start. Example: now 130000, last start 100000 and position -45000 give -15000; one
    * earlier window of 20000 then gives (last - 1, 5000).
    */
   private Pair<Integer, Long> resolvePeriodPositionWithAds(Timeline timeline, long windowPositionMs) {
      int lastWindowIndex = timeline.getLastWindowIndex(false);
      long currentTimeMs = this.clock.currentTimeMs();
      Timeline.Window windowAtEnd = timeline.getWindow(lastWindowIndex, this.window);
      if (windowAtEnd.windowStartTimeMs == -9223372036854775807L) {
         // Without a start time on the last window, the position is taken as an offset into it
         // unchanged.
         return new Pair(lastWindowIndex, windowPositionMs);
      } else {
         windowPositionMs += currentTimeMs - windowAtEnd.windowStartTimeMs;
         if (windowPositionMs >= 0L) {
            long durationMs = windowAtEnd.getDurationMs();
            // The offset is kept when it lies within the last window's known duration, or, if that
            // duration is unknown, when it does not pass the clock value; anything later is unset
            // in the last window.
            if (durationMs != -9223372036854775807L && windowPositionMs <= durationMs || durationMs == -9223372036854775807L && windowPositionMs <= currentTimeMs) {
               return new Pair(lastWindowIndex, windowPositionMs);
            } else {
               return new Pair(lastWindowIndex, -9223372036854775807L);
            }
         } else {
            // walk back through earlier windows until the position falls inside one
            int i = lastWindowIndex - 1;

            while(i >= 0) {
               timeline.getWindow(i, this.window);
               long durationMs = this.window.getDurationMs();
               if (durationMs == -9223372036854775807L) {
                  Log.w("PositionAdapter", "window " + i + "'s duration is unknown. Position may be wrong");
                  break;
               }

               windowPositionMs += durationMs;
               if (windowPositionMs >= 0L) {
                  break;
               }

               --i;
            }

            // If every earlier window is used up, i ends at -1. An unknown duration stops the walk
            // before adding, so the offset is still negative. Either way the result falls back to
            // window 0, unset.
            if (windowPositionMs >= 0L) {
               return new Pair(i, windowPositionMs);
            } else {
               return new Pair(0, -9223372036854775807L);
            }
         }
      }
   }

   public long fromAbsolutePosition(Timeline timeline, long absolutePositionMs) {
      // Only timelines for which isAdsTimeline holds are shifted by the current time; others pass
      // through.
      return timeline.isEmpty() || !this.isAdsTimeline(timeline) ? absolutePositionMs : absolutePositionMs - this.clock.currentTimeMs();
   }

   public long fromRelativePosition(Timeline timeline, long positionMs) {
      if (positionMs > 0L) {
         return positionMs;
      } else {
         // Positive positions pass through; 0 passes through except on ads timelines; any negative
         // value gets the current time added, whatever the timeline.
         return positionMs == 0L && (timeline.isEmpty() || !this.isAdsTimeline(timeline)) ? positionMs : positionMs + this.clock.currentTimeMs();
      }
   }

   /**
    * Sums known durations, trimming overlap between dated windows and skipping unknown ones.
    * Example: starts 1000 and 9000 with durations 10000 and 5000 give 10000 + 3000 = 13000.
    */
   public long getTotalDuration(Timeline timeline) {
      if (timeline.isEmpty()) {
         return 0L;
      } else {
         long result = 0L;
         long endTimeMs = 0L;

         for(int i = 0; i < timeline.getWindowCount(); ++i) {
            timeline.getWindow(i, this.window);
            long duration = this.window.getDurationMs();
            if (duration != -9223372036854775807L) {
               if (this.hasValidPositionInFirstPeriod(this.window)) {
                  long startTimeMs = this.window.windowStartTimeMs;
                  if (startTimeMs < endTimeMs) {
                     duration -= endTimeMs - startTimeMs;
                  }

                  endTimeMs = startTimeMs + this.window.getDurationMs();
               }

               result += duration;
            }
         }

         return result;
      }
   }

   public long getStartPosition(Timeline timeline) {
      if (timeline.isEmpty()) {
         return 0L;
      } else {
         timeline.getWindow(timeline.getFirstWindowIndex(false), this.window);
         long windowPositionMs = this.hasValidPositionInFirstPeriod(this.window) ? this.window.windowStartTimeMs : 0L;
         // On ads timelines the first window's start is turned into an offset from now.
         return this.isAdsTimeline(timeline) ? windowPositionMs - this.clock.currentTimeMs() : windowPositionMs;
      }
   }

   public long getAbsoluteStartPosition(Timeline timeline) {
      if (timeline.isEmpty()) {
         return 0L;
      } else {
         timeline.getWindow(timeline.getFirstWindowIndex(false), this.window);
         return this.hasValidPositionInFirstPeriod(this.window) ? this.window.windowStartTimeMs : 0L;
      }
   }

   public long toRelativePosition(Timeline timeline, int windowIndex, long windowPositionMs) {
      if (timeline.isEmpty()) {
         return windowPositionMs;
      } else {
         // The ads path returns a clock-relative value; the other path returns a timeline
         // position.
         return this.isAdsTimeline(timeline) ? this.computeAdsPosition(timeline, windowIndex, windowPositionMs) : this.computePosition(timeline, windowIndex, windowPositionMs);
      }
   }

   public long toAbsolutePosition(Timeline timeline, int windowIndex, long windowPositionMs) {
      // Always takes the non-ads computation, so the clock never enters the result.
      return !timeline.isEmpty() ? this.computePosition(timeline, windowIndex, windowPositionMs) : windowPositionMs;
   }

   public Pair<Integer, Long> resolveSeekPosition(Timeline timeline, long positionMs) {
      if (timeline.isEmpty()) {
         return DEFAULT_POSITION;
      } else {
         // Ads timelines resolve from the last window backwards; others resolve from the first
         // window forwards.
         return this.isAdsTimeline(timeline) ? this.resolvePeriodPositionWithAds(timeline, positionMs) : this.resolvePeriodPositionNoAds(timeline, positionMs);
      }
   }

   public Pair<Integer, Long> resolveAbsoluteSeekPosition(Timeline timeline, long positionMs) {
      return timeline.isEmpty() ? DEFAULT_POSITION : this.resolvePeriodPositionNoAds(timeline, positionMs);
   }

   public void setClock(Clock clock) {
      // Null restores Clock.DEFAULT, so the clock field is never null.
      this.clock = clock == null ? Clock.DEFAULT : clock;
   }

   static {
      DEFAULT_POSITION = new Pair(0, -9223372036854775807L);
   }
}
