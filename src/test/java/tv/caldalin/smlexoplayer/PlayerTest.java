/*
 * Exercises Player the way PlayerProxy drives it: most tests load a silent 2 s WAV with a
 * side-loaded WebVTT file from a loopback server and check states, positions, track selection and
 * statistics, while a few call helpers (PositionAdapter, Player.Range, EventLogger) directly.
 * setUp starts the server, registers a pass-through raw PCM decoder so Robolectric can render
 * audio, and records state, track, discontinuity, error and load events as strings; waitFor
 * advances the main looper until a condition holds or 20 s pass. tearDown resets TsExtractor's
 * static DRM session manager, which the PlayReady UDP test replaces through load.
 */
package tv.caldalin.smlexoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Player as PlayerProxy drives it, on a 2 s WAV (8 kHz mono 16 bit) and a WebVTT file from loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private HttpServer server;
    private String base;
    private Player player;
    /**
     * Entries such as "state 3", "tracks", "discontinuity 1", "loaded /a.wav" and "error …"; one
     * test checks their order.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * wav(2000) is 16000 samples and 32000 data bytes; 8000 samples per second × 16 bits gives the
     * 128000 bit/s the statistics test expects.
     */
    private static byte[] wav(int ms) {
        int n = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        return b.array();
    }

    @Before
    public void setUp() throws Exception {
        byte[] audio = wav(2000);
        byte[] vtt = "WEBVTT\n\n00:00.000 --> 00:01.000\nhello\n".getBytes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Any path ending in .vtt gets the subtitle file; every other path gets the WAV.
            byte[] body = ex.getRequestURI().getPath().endsWith(".vtt") ? vtt : audio;
            ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(ex.getRequestMethod())) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Robolectric has no codecs: a pass-through "decoder" for raw PCM.
        ShadowMediaCodec.addDecoder("raw", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/raw");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("raw").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());

        player = new Player(RuntimeEnvironment.getApplication());
        player.addListener(new Player.NoOpPlayerListener() {
            @Override public void onTracksChanged(Player.TrackInfo[][] tracks, int[] selections) { events.add("tracks"); }
            @Override public void onVideoSizeChanged(int w, int h, int r, float p) {}
            @Override public void onPlayerError(PlaybackException e) { events.add("error " + e); }
            @Override public void onPositionDiscontinuity(int reason) { events.add("discontinuity " + reason); }
            @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { events.add("state " + state); }
        });
        player.addAnalyticsListener(new PlaybackEventAdapter() {
            @Override public void onLoadCompleted(EventTime t, LoadEventInfo info, MediaLoadData data) {
                super.onLoadCompleted(t, info, data);
                events.add("loaded " + info.uri.getPath());
            }
        });
        // 40 << 20 is 40 MiB.
        player.setTargetBufferSize(40 << 20);
    }

    @After
    public void tearDown() {
        player.release();
        server.stop(0);
        // The manager is static, so one installed by a test would reach the next; this puts back
        // one that ignores listeners.
        media.ts.TsExtractor.setDrmSessionManager(listener -> {});
    }

    /**
     * Pauses before loading so state 3 can be seen before playback runs to the end; the WebVTT
     * entry in ranges supplies the text track counted by the selection test.
     */
    private void load() {
        Player.MediaRequest request = new Player.MediaRequest(base + "/a.wav", C.TIME_UNSET);
        request.ranges = new ArrayList<>();
        request.ranges.add(new Player.MediaRequest.Header(base + "/s.vtt", "text/vtt", "en"));
        player.setPlayWhenReady(false);
        player.load(request);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 s of wall time, advancing the main looper 10 ms a round and sleeping
        // 5 ms so loader and server threads can progress; on timeout the message lists the events
        // so far.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    @Test
    public void playsToTheEndWithEventsAndStatistics() throws Exception {
        // Paused first: Robolectric's audio output plays 2 s at once, so ready would pass unseen.
        load();
        waitFor(() -> player.getPlaybackState() == 3);
        // 32000 data bytes at 16000 bytes per second make 2000 ms.
        assertEquals(2000, player.getDuration());
        StreamStatistics stats = player.getStreamStatistics();
        assertEquals(1, stats.sourceType);
        assertEquals(128000, stats.audioBitrate);
        assertEquals(-1, stats.playingBitrate);
        player.setPlayWhenReady(true);
        waitFor(() -> player.getPlaybackState() == 4);
        assertTrue(events.toString(), events.indexOf("state 3") < events.indexOf("state 4"));
        assertTrue(events.toString(), events.contains("tracks") && events.contains("loaded /a.wav"));
    }

    @Test
    public void pauseKeepsPositionAndSeeksMoveIt() throws Exception {
        load();
        waitFor(() -> player.getPlaybackState() == 3);
        // Seeks while paused; after the wait, 500 ms more of looper time must leave the position
        // at 1500.
        player.seekTo(1500);
        waitFor(() -> player.getCurrentPosition() == 1500 && player.getPlaybackState() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1500, player.getCurrentPosition());
        // The raw seek and position are checked separately from seekTo's; the seek also has to be
        // reported as discontinuity reason 1, media3's seek reason.
        player.seekToRaw(500);
        waitFor(() -> player.getRawPosition() == 500 && player.getPlaybackState() == 3);
        assertTrue(events.toString(), events.contains("discontinuity 1"));
    }

    @Test
    public void selectsAudioTrackAndTurnsSubtitlesOff() throws Exception {
        load();
        // A text-track count of 1 shows the side-loaded WebVTT was added; type 0 then holds the
        // single audio track of the WAV.
        waitFor(() -> player.getTrackCount(2) == 1);
        assertEquals(1, player.getTrackCount(0));
        player.selectTrack(0, 0);
        // The wait checks that the subtitle selection of -2 is applied before the audio selection
        // is read back.
        player.selectTrack(2, -2);
        waitFor(() -> player.getSelectedTrack(2) == -2);
        assertEquals(0, player.getSelectedTrack(0));
        assertEquals(0, player.getPlayingTrack(0));
    }

    @Test
    public void aStreamLoadedAfterAFailedOneStarts() throws Exception {
        // The rebuilt load control must learn of the player on the playback thread.
        player.load(new Player.MediaRequest("rtsp://127.0.0.1:9/cam", C.TIME_UNSET));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("error")));
        // Clearing drops the first load's error so the check below sees only the second load's
        // events.
        events.clear();
        load();
        waitFor(() -> player.getPlaybackState() == 3);
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error")));
    }

    @Test
    public void tsExtractorsGetTheDrmSchemeOfTheLoadedItem() throws Exception {
        Player.MediaRequest request = new Player.MediaRequest("udp://127.0.0.1:1", C.TIME_UNSET, 3);
        request.extraParams = new HashMap<>();
        request.extraParams.put("type", "playready");
        player.load(request);
        // The static field is read right after load, with no looper step between, so the PlayReady
        // scheme has to be set by the time load returns; received.get(0) also needs the listener
        // to be called as it is added.
        Field manager = media.ts.TsExtractor.class.getDeclaredField("drmSessionManager");
        manager.setAccessible(true);
        List<DrmInitData> received = new ArrayList<>();
        ((media.ts.DrmSessionManager) manager.get(null)).addDrmInitDataListener(received::add);
        assertEquals(C.PLAYREADY_UUID, received.get(0).get(0).uuid);
    }

    @Test
    public void absoluteSeekLandsInsideAWindowWithAStartTime() {
        // A 60 s window that starts at 1000000 ms since the epoch.
        SinglePeriodTimeline timeline = new SinglePeriodTimeline(C.TIME_UNSET, 1_000_000, C.TIME_UNSET,
                60_000_000, 60_000_000, 0, 0, true, false, false, null,
                androidx.media3.common.MediaItem.EMPTY, null);
        // 1_030_000 ms minus the window start of 1_000_000 ms is 30_000 ms into the window, the
        // expected position.
        Pair<Integer, Long> seek = new PositionAdapter().resolveAbsoluteSeekPosition(timeline, 1_030_000);
        assertEquals(30_000L, (long) seek.second);
    }

    @Test
    public void equalRangesAreOneKey() {
        // Two separately built ranges with equal bounds must be equal and hash alike for the set
        // to keep just one.
        Set<Player.Range> ranges = new HashSet<>();
        ranges.add(new Player.Range(0, 5_000_000));
        ranges.add(new Player.Range(0, 5_000_000));
        assertEquals(1, ranges.size());
    }

    @Test
    public void logsALoadCompletedInNoTime() {
        List<String> lines = new ArrayList<>();
        EventLogger logger = new EventLogger() {
            @Override protected void log(String message) { lines.add(message); }
        };
        logger.setVerbosity(1);
        // As from the cache: 0 ms spent.
        LoadEventInfo cached = new LoadEventInfo(1, new DataSpec(Uri.parse(base + "/a.wav")), 0);
        logger.onLoadCompleted(new PlaybackEventListener.EventTime(0, 0, 0, 0, 0), cached, new MediaLoadData(C.DATA_TYPE_MEDIA));
        assertTrue(lines.toString(), lines.get(0).endsWith("speed: ? kbit/s]"));
    }
}
