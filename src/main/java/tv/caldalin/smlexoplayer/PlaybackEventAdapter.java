package tv.caldalin.smlexoplayer;

/**
 * Base for playback event listeners: every event is logged through {@link EventLogger}, and a
 * subclass overrides the events it acts on.
 */
public class PlaybackEventAdapter extends EventLogger {

    /** 0 logs events only, 1 or more also logs each load. */
    public void setLevel(int level) {
        setVerbosity(level);
    }

    /** Counts the logged times from now. */
    public void reset() {
        resetStartTime();
    }
}
