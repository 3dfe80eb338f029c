package time;

/**
 * Wall clock in milliseconds that live positions are measured against.
 */
public interface Clock {

    /** The device's wall clock. */
    Clock DEFAULT = System::currentTimeMillis;

    long currentTimeMs();

    /** The default clock shifted by a fixed offset, e.g. to follow a server's time. */
    final class Shifted implements Clock {
        private final long offsetMs;

        public Shifted(long offsetMs) {
            this.offsetMs = offsetMs;
        }

        @Override
        public long currentTimeMs() {
            // The offset is added on every call, so a positive offset reads ahead of the device
            // clock and a negative one behind it.
            return DEFAULT.currentTimeMs() + offsetMs;
        }
    }
}
