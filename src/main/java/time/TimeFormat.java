package time;

import androidx.media3.common.C;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a time in milliseconds for the logs, as the number followed by its UTC date.
 */
public final class TimeFormat {

    private TimeFormat() {}

    public static String format(long timeMs) {
        // The unset marker is caught first so it is not printed as a date.
        if (timeMs == C.TIME_UNSET)
            return "unset";
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and
        // may not be shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return timeMs + " (" + format.format(new Date(timeMs)) + ")";
    }
}
