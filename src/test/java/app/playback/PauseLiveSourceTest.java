/*
 * Runs live media sources under Robolectric against a local HTTP server whose HLS and DASH answers
 * are computed from one shared adjustable clock, so tests move time by setting a value instead of
 * waiting. Each server test prepares a source with a caller that collects timelines, creates
 * periods as the player would, then pumps the main looper through runUntil until enough timelines
 * or reported positions have arrived. The server records every request URI, and tests read those
 * back to check the time window or live offset a source asked for. The last tests check holder
 * ordering and repeat-mode navigation of a concatenated timeline directly.
 */
package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MaskingMediaPeriod;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseLiveSourceTest {

    /**
     * Rounded down to a whole 6 s, the segment length both manifests use, so served segment
     * boundaries fall on multiples of 6 s from NOW; e.g. 13_500 would become 12_000.
     */
    private static final long NOW = System.currentTimeMillis() / 6000 * 6000;

    /**
     * Read by the server handlers and by the sources under test through setClock, so both agree on
     * what now is.
     */
    private final AtomicLong clock = new AtomicLong(NOW);
    /**
     * Written from the HTTP server's dispatcher thread while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<Uri> requests = new CopyOnWriteArrayList<>();
    /**
     * Positions from the source's position listener, compared with NOW in the assertions, so they
     * are epoch milliseconds.
     */
    private final List<Long> positions = new ArrayList<>();
    /**
     * Every timeline reported to the prepare caller, in arrival order; last() reads the newest.
     */
    private final List<Timeline> timelines = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which item() later reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Uri uri = Uri.parse(exchange.getRequestURI().toString());
            requests.add(uri);
            // Paths ending in .mpd get the DASH manifest; every other request gets an HLS playlist
            // built from its utcstart and utcend parameters.
            byte[] body = (uri.getPath().endsWith(".mpd") ? dash() : hls(uri)).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port before the next test starts a new server.
        server.stop(0);
    }

    // A window still open at the server's now is live: its last 60 s. A closed one is served whole.
    private String hls(Uri uri) {
        // utcstart and utcend are epoch seconds with a fraction; a request without them makes
        // parseDouble throw inside the handler.
        long startMs = Math.round(Double.parseDouble(uri.getQueryParameter("utcstart")) * 1000);
        long endMs = Math.round(Double.parseDouble(uri.getQueryParameter("utcend")) * 1000);
        // An end at or before the clock counts as closed, so a window ending exactly now is served
        // whole with an end tag.
        boolean closed = endMs <= clock.get();
        if (!closed) {
            // Whatever range was asked for, a live request at clock NOW gets NOW - 60 s to NOW.
            endMs = clock.get();
            startMs = endMs - 60_000;
        }
        // The media sequence is the start time divided by the segment length, so successive live
        // playlists number the same segment alike as the window slides, and the program date time
        // anchors the first segment at startMs.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:"
                + startMs / 6000 + "\n#EXT-X-PROGRAM-DATE-TIME:" + Instant.ofEpochMilli(startMs) + "\n");
        // Only whole segments are listed: a live 60 s range gives ten, a closed two-hour range
        // 1200; a partial tail is dropped.
        for (long t = startMs; t + 6000 <= endMs; t += 6000)
            playlist.append("#EXTINF:6.0,\n").append(t / 1000).append(".ts\n");
        return playlist.append(closed ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    // Segments of 6 s since 3605.5 s ago, so the last whole one ends 5.5 s before now.
    private String dash() {
        // The dynamic manifest's UTCTiming element reports the fake clock, so the source's notion
        // of now follows clock, and the 60 s time-shift depth bounds the seekable range.
        return "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" availabilityStartTime=\""
                + Instant.ofEpochMilli(clock.get() - 3_605_500) + "\" timeShiftBufferDepth=\"PT60S\" minimumUpdatePeriod=\"PT60S\">"
                + "<Period id=\"0\" start=\"PT0S\"><AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
                + "<SegmentTemplate timescale=\"1\" duration=\"6\" media=\"$Number$.m4s\"/>"
                + "<Representation id=\"v\" bandwidth=\"100000\" codecs=\"avc1.42c01e\"/></AdaptationSet></Period>"
                + "<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"" + Instant.ofEpochMilli(clock.get()) + "\"/></MPD>";
    }

    private MediaItem item(String path) {
        return MediaItem.fromUri("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private Timeline last() {
        // Throws when no timeline has arrived, so the tests that call it straight after
        // prepareSource need a timeline delivered during that call.
        return timelines.get(timelines.size() - 1);
    }

    // Creates the period at a position in a window, as the player does when it plays or seeks there.
    private static MediaPeriod createPeriod(MediaSource source, Timeline timeline, int windowIndex, long positionUs, long sequence) {
        // With C.TIME_UNSET the window's default position is used; the returned pair is the period
        // uid and the position within that period.
        Pair<Object, Long> position = timeline.getPeriodPositionUs(new Timeline.Window(), new Timeline.Period(), windowIndex, positionUs);
        // sequence becomes the window sequence number of the period id; tests give each new period
        // its own number.
        return source.createPeriod(new MediaSource.MediaPeriodId(position.first, sequence),
                new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), position.second);
    }

    private void runUntil(int timelineCount, int positionCount) throws InterruptedException {
        long timeoutMs = System.currentTimeMillis() + 10_000;
        while (timelines.size() < timelineCount || positions.size() < positionCount) {
            // Fails after ten seconds instead of hanging when the expected timelines or positions
            // never come.
            assertTrue("timed out", System.currentTimeMillis() < timeoutMs);
            // Runs what the sources have posted to the main looper; the short sleep lets the
            // server and loader threads progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void pausedLiveHlsResumesFromThePausedTimeThroughATimeWindowUrl() throws Exception {
        MediaSource source = new WindowPauseLiveSource.Factory(new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()))
                .setClock(clock::get)
                .setPositionListener(positions::add)
                .createMediaSource(item("/live.m3u8"));
        source.prepareSource((s, timeline) -> timelines.add(timeline), null, PlayerId.UNSET);
        // Created at the first window's default position, as when playback starts live.
        MediaPeriod live = createPeriod(source, last(), 0, C.TIME_UNSET, 0);
        // Waits only for the first reported position; a timeline count of zero is already met.
        runUntil(0, 1);
        long pausedMs = positions.get(0);
        // The reported paused time lies within the 60 s that the live playlist covers.
        assertTrue(pausedMs > NOW - 60_000 && pausedMs < NOW);
        Uri liveUri = requests.get(0);
        // The first request asks for a two-hour window, 7200 s from utcstart to utcend.
        assertEquals(7200, Double.parseDouble(liveUri.getQueryParameter("utcend")) - Double.parseDouble(liveUri.getQueryParameter("utcstart")), 1e-6);

        // Paused for half an hour: the live window moves past the paused time, into the filler.
        clock.set(NOW + 1_800_000);
        // Counted before idling: the reloaded playlist's timeline can already arrive while idling.
        int pausedTimelines = timelines.size();
        // Seven seconds of looper time pass the 6 s target duration, enough for a playlist reload
        // that sees the moved clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        runUntil(pausedTimelines + 1, 0);
        Timeline timeline = last();
        // Window 0 positions count from the epoch, as the later period at msToUs(pausedMs) shows,
        // so a duration above pausedMs means the window still reaches the paused time.
        assertTrue(timeline.getWindow(0, new Timeline.Window()).getDurationMs() > pausedMs);

        // Resumed at the paused time two hours later.
        clock.set(NOW + 7_200_000);
        source.releasePeriod(live);
        // The resumed period is a MaskingMediaPeriod, whose prepare position override is read
        // below to see where playback in the child window begins.
        MaskingMediaPeriod resumed = (MaskingMediaPeriod) createPeriod(source, timeline, 0, Util.msToUs(pausedMs), 1);
        runUntil(timelines.size() + 1, 0);
        Uri resumeUri = requests.get(requests.size() - 1);
        // Bounds are the paused time an hour either side, in seconds with three decimals: pausedMs
        // 10_000_500 would give utcstart 6400.500. Both lie before the clock at NOW + 2 h, so the
        // server serves this window closed.
        assertEquals(String.format(Locale.US, "%.3f", (pausedMs - 3_600_000) / 1000.0), resumeUri.getQueryParameter("utcstart"));
        assertEquals(String.format(Locale.US, "%.3f", (pausedMs + 3_600_000) / 1000.0), resumeUri.getQueryParameter("utcend"));
        // The child window starts an hour before the paused time, so playback starts an hour in.
        assertEquals(3_600_000_000L, resumed.getPreparePositionOverrideUs());
        // The resume reports no further position: the list still holds only the first live start.
        assertEquals(1, positions.size());
    }

    @Test
    public void dashLiveWithTargetOffsetIsRequestedAtThatDelayAndReportsItsLivePositionOnce() throws Exception {
        // The clock starts 10 s early so the later jump to NOW shows whether the timeline's end
        // moves with it.
        clock.set(NOW - 10_000);
        MediaSource source = new LiveOffsetSource.LiveOffsetSourceFactory(new DashMediaSource.Factory(new DefaultHttpDataSource.Factory()))
                .setClock(clock::get)
                .setTargetLiveOffsetMs(10_000)
                .setListener(positions::add)
                .createMediaSource(item("/live.mpd"));
        source.prepareSource((s, timeline) -> timelines.add(timeline), null, PlayerId.UNSET);
        // The timeline is rebuilt every 5 s, so its end follows the clock.
        clock.set(NOW);
        // Five seconds of looper time let the periodic rebuild run with the clock at NOW.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Timeline.Window window = last().getWindow(last().getWindowCount() - 1, new Timeline.Window());
        // Window start plus duration lands exactly on NOW, not on the last whole segment 5.5 s
        // earlier.
        assertEquals(NOW, window.windowStartTimeMs + window.getDurationMs());

        // Started 15 s behind live: with the 10 s target the stream is asked for 5 s behind live.
        MediaPeriod first = createPeriod(source, last(), 0, Util.msToUs(NOW - 15_000), 0);
        runUntil(0, 1);
        // The offset parameter is seconds relative to live with three decimals, negative for
        // positions behind live.
        assertEquals("-5.000", requests.get(0).getQueryParameter("offset"));
        // The reported position lies in the 60 s time-shift window ending 5.5 s before NOW, so
        // between NOW - 65.5 s and NOW - 5.5 s.
        assertTrue(positions.get(0) > NOW - 65_500 && positions.get(0) < NOW - 5_500);

        // A seek to 2 s behind live asks for live; the live position is not reported again.
        source.releasePeriod(first);
        Timeline timeline = last();
        int lastWindow = timeline.getWindowCount() - 1;
        timeline.getWindow(lastWindow, window);
        // Positions are relative to the last window's start, so this lands 2 s before the window
        // end at NOW, inside the 10 s target, and is requested as live.
        createPeriod(source, timeline, lastWindow, Util.msToUs(NOW - 2_000 - window.windowStartTimeMs), 1);
        runUntil(timelines.size() + 1, 0);
        assertEquals("0.000", requests.get(requests.size() - 1).getQueryParameter("offset"));
        assertEquals(1, positions.size());
    }

    @Test
    public void preparedAgainAfterReleaseShowsOnlyTheNewFiller() {
        MediaSource source = new WindowPauseLiveSource.Factory(new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()))
                .setClock(clock::get)
                .createMediaSource(item("/live.m3u8"));
        MediaSource.MediaSourceCaller caller = (s, timeline) -> timelines.add(timeline);
        source.prepareSource(caller, null, PlayerId.UNSET);
        // Releasing with the same caller before preparing again must leave no window of the first
        // preparation in the newest timeline.
        source.releaseSource(caller);
        source.prepareSource(caller, null, PlayerId.UNSET);
        assertEquals(1, last().getWindowCount());
    }

    @Test
    public void eachSourceOfOneFactoryRequestsItsOwnItem() throws Exception {
        // One factory builds both sources, so both share its clock setting.
        WindowPauseLiveSource.Factory factory = new WindowPauseLiveSource.Factory(new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()))
                .setClock(clock::get);
        MediaSource first = factory.createMediaSource(item("/first.m3u8"));
        // Created but never prepared; it must not change what the first source requests.
        factory.createMediaSource(item("/second.m3u8"));
        first.prepareSource((s, timeline) -> timelines.add(timeline), null, PlayerId.UNSET);
        createPeriod(first, last(), 0, C.TIME_UNSET, 0);
        // Waits for a second timeline from the first source after its period is created.
        runUntil(2, 0);
        // The first request goes to the first item's path, not to the one created after it.
        assertEquals("/first.m3u8", requests.get(0).getPath());
    }

    @Test
    public void holdersSortByStartTimeAcrossDecades() {
        MediaItem item = MediaItem.fromUri("x");
        // The starts are 0 and 1_790_000_000_000 ms taken to microseconds, about 1.79e15 us apart,
        // far past the int range, so the order holds only when the comparison keeps the whole long
        // difference.
        BasePauseLiveSource.MediaSourceHolder old = new BasePauseLiveSource.MediaSourceHolder(new Object(),
                BasePauseLiveSource.PlaceholderTimeline.create(new StaticWindowTimeline(0, 1_000_000, 0, item), null));
        BasePauseLiveSource.MediaSourceHolder recent = new BasePauseLiveSource.MediaSourceHolder(new Object(),
                BasePauseLiveSource.PlaceholderTimeline.create(new StaticWindowTimeline(Util.msToUs(1_790_000_000_000L), 1_000_000, 0, item), null));
        assertTrue(old.compareTo(recent) < 0);
    }

    // Three one-window children; repeat modes behave as in media3's own Timeline.
    private static ConcatenatedTimeline threeWindows() {
        Timeline child = new StaticWindowTimeline(0, 1_000_000, 0, MediaItem.fromUri("x"));
        // The same child instance fills all three slots.
        return new ConcatenatedTimeline(3, 3, List.of(child, child, child), List.of(1, 2, 3), List.of(0, 1, 2), List.of(0, 1, 2));
    }

    @Test
    public void nextWindowFollowsRepeatMode() {
        ConcatenatedTimeline timeline = threeWindows();
        // With REPEAT_MODE_OFF the last window has no next one.
        assertEquals(C.INDEX_UNSET, timeline.getNextWindowIndex(2, Player.REPEAT_MODE_OFF, false));
        // REPEAT_MODE_ONE stays on the current window.
        assertEquals(1, timeline.getNextWindowIndex(1, Player.REPEAT_MODE_ONE, false));
        // REPEAT_MODE_ALL wraps from the last window to the first.
        assertEquals(0, timeline.getNextWindowIndex(2, Player.REPEAT_MODE_ALL, false));
    }

    @Test
    public void previousWindowFollowsRepeatMode() {
        ConcatenatedTimeline timeline = threeWindows();
        // With REPEAT_MODE_OFF the first window has no previous one.
        assertEquals(C.INDEX_UNSET, timeline.getPreviousWindowIndex(0, Player.REPEAT_MODE_OFF, false));
        assertEquals(1, timeline.getPreviousWindowIndex(1, Player.REPEAT_MODE_ONE, false));
        // REPEAT_MODE_ALL wraps from the first window to the last.
        assertEquals(2, timeline.getPreviousWindowIndex(0, Player.REPEAT_MODE_ALL, false));
    }
}
