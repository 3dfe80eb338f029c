/*
 * Drives Player through each kind of media source it builds, fed from files on a loopback HTTP
 * server or from TS packets sent by a UDP thread. setUp fills the files map with generated WAV,
 * TS, HLS, DASH, Smooth Streaming and WebVTT bodies, starts the server that serves them, registers
 * pass-through decoders so Robolectric can render audio, and attaches listeners that turn errors,
 * completed loads and cues into state the tests can read. Each test loads one request and polls
 * with waitFor, which advances the main looper while background loaders run, until the expected
 * load, state, error, cue or license request shows up.
 */
package tv.caldalin.smlexoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaDrm;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/** MediaSourceBuilder's stream types, DRM, throttling and side-loaded subtitles, through Player, from loopback. */
@RunWith(RobolectricTestRunner.class)
public class MediaSourcesTest {
    /**
     * Single-segment playlist pointing at h.ts; %s takes an optional key line, and EXT-X-ENDLIST
     * marks the playlist as finished rather than live.
     */
    private static final String HLS = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n%s#EXTINF:1.0,\nh.ts\n#EXT-X-ENDLIST\n";
    /**
     * Maps request path to response body for the loopback server; a test may add entries before
     * loading, as the live-playlist test does.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Filled by the listeners with "error <code> <cause>" and "loaded <path> <bytes per second>"
     * entries.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Cue> cues = new ArrayList<>();
    /**
     * Request headers of the latest /license request; written on the server's thread and polled
     * from the test thread, hence volatile. Tests reset it to null to wait for a fresh request.
     */
    private volatile Headers license;
    /**
     * Keeps the UDP sender loop running; tearDown clears it so that thread stops.
     */
    private volatile boolean sending;
    private HttpServer server;
    private String base;
    private Player player;

    /** A TS stream: PAT, PMT (MPEG audio, PID 0x100), then one 24 ms MP3 frame (48 kHz mono 32 kbit/s) a packet. */
    private static byte[] ts(int from, int frames) {
        // Two PSI packets plus one 188-byte packet per frame: ts(0, 42) is 44 packets, 8272 bytes,
        // and 42 frames of 24 ms come to about the 1 s the playlist declares.
        ByteBuffer b = ByteBuffer.allocate(188 * (frames + 2));
        psi(b, 0, "00b00d0001c100000001e020");
        psi(b, 0x20, "02b0120001c10000e100f00003e100f000");
        for (int i = from; i < from + frames; i++) {
            // PTS on the 90 kHz clock: 24 ms is 2160 ticks, so frame i starts at i × 24 ms.
            long pts = i * 2160L;
            // The low four bits of the fourth header byte carry the continuity counter, i mod 16,
            // which the UDP test breaks by skipping a frame. After the 4-byte header, a length
            // byte of 73 (one flag byte and 72 stuffing bytes) takes 74 more bytes, leaving 110
            // for the PES.
            b.put(Util.getBytesFromHexString("474100")).put((byte) (0x30 | i & 15)).put((byte) 73).put((byte) 0);
            // PES: 9 header bytes, the 5-byte PTS with its marker bits, a 4-byte MP3 header and 92
            // zero bytes, one 96-byte frame (32000 bit/s × 24 ms ÷ 8); 78 + 110 fills the packet
            // exactly.
            b.put(new byte[72]).put(Util.getBytesFromHexString("000001c00068808005"))
                    .put((byte) (0x21 | pts >> 29 & 0x0E)).put((byte) (pts >> 22)).put((byte) (pts >> 14 | 1))
                    .put((byte) (pts >> 7)).put((byte) (pts << 1 | 1)).put(Util.getBytesFromHexString("fffb14c0"))
                    .put(new byte[92]);
        }
        return b.array();
    }

    /**
     * Writes one PSI section in a single packet: header with payload start set, a zero pointer
     * field, the section, its CRC32 with initial value -1, then 0xFF stuffing up to the 188-byte
     * boundary. Only the low byte of pid is written, so pid has to be below 256.
     */
    private static void psi(ByteBuffer b, int pid, String section) {
        byte[] s = Util.getBytesFromHexString(section);
        b.put((byte) 0x47).put((byte) 0x40).put((byte) pid).put((byte) 0x10).put((byte) 0).put(s)
                .putInt(Util.crc32(s, 0, s.length, -1));
        while (b.position() % 188 != 0) b.put((byte) -1);
    }

    /**
     * Mono 16-bit PCM at 8 kHz after a 44-byte header: ms milliseconds are 8 × ms samples and
     * twice that in bytes, so wav(500) has 4000 samples, 8000 data bytes, 8044 bytes in all, all
     * silent.
     */
    private static byte[] wav(int ms) {
        int n = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        return b.array();
    }

    /**
     * Registers a decoder named after the MIME type that copies each input buffer to its output,
     * plus a codec-list entry advertising that MIME type so decoder lookup finds it.
     */
    private static void addDecoder(String mime) {
        // Robolectric has no codecs: pass-through "decoders".
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
    }

    @Before
    public void setUp() throws Exception {
        files.put("/a.wav", wav(500));
        files.put("/s.vtt", "WEBVTT\n\n00:00.000 --> 00:01.000\nhello\n".getBytes());
        files.put("/h.ts", ts(0, 42));
        // The same TS bytes serve as the HLS segment and as a progressive file.
        files.put("/p.ts", files.get("/h.ts"));
        files.put("/a.m3u8", String.format(HLS, "").getBytes());
        // A sample-encrypted key line, used by the DRM tests to make the player issue a license
        // request.
        files.put("/k.m3u8", String.format(HLS, "#EXT-X-KEY:METHOD=SAMPLE-AES-CTR,KEYFORMAT=\"urn:uuid:"
                + "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\",URI=\"data:text/plain;base64,AAAA\"\n").getBytes());
        // One-second static manifest whose only representation is the WebVTT file, so a completed
        // load of s.vtt shows the manifest was followed.
        files.put("/a.mpd", ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT1S\">"
                + "<Period><AdaptationSet mimeType=\"text/vtt\" lang=\"en\"><Representation id=\"t\" bandwidth=\"800\">"
                + "<BaseURL>s.vtt</BaseURL></Representation></AdaptationSet></Period></MPD>").getBytes());
        // One audio chunk; Duration is in 100 ns units, so 10000000 is 1 s, and the URL template
        // resolves to f/0.
        files.put("/a.ism/Manifest", ("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"10000000\">"
                + "<StreamIndex Type=\"audio\" Url=\"f/{start time}\" Chunks=\"1\"><QualityLevel Index=\"0\" Bitrate=\"32000\""
                + " FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"1\"/><c t=\"0\" d=\"10000000\"/></StreamIndex>"
                + "</SmoothStreamingMedia>").getBytes());
        // One fMP4 fragment: moof (mfhd, traf (tfhd, trun: one 1 s sample of 16 bytes)) and mdat.
        files.put("/a.ism/f/0", ByteBuffer.allocate(100).putInt(76).put("moof".getBytes()).putInt(16)
                .put("mfhd".getBytes()).putInt(0).putInt(1).putInt(52).put("traf".getBytes()).putInt(16)
                .put("tfhd".getBytes()).putInt(0).putInt(1).putInt(28).put("trun".getBytes()).putInt(0x301).putInt(1)
                .putInt(84).putInt(10_000_000).putInt(16).putInt(24).put("mdat".getBytes()).array());
        // Port 0 lets the system pick a free port; base then records the chosen one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/license")) {
                license = ex.getRequestHeaders();
            }
            // A path not in files gets 404 with a one-byte body; /license gets 200 with that same
            // byte after its headers are saved. HEAD gets headers only, since length -1 means no
            // body.
            byte[] body = files.getOrDefault(path, new byte[1]);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(files.containsKey(path) || path.equals("/license") ? 200 : 404, head ? -1 : body.length);
            if (!head) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        addDecoder("audio/raw");
        addDecoder("audio/mpeg");
        addDecoder("audio/mp4a-latm");

        player = new Player(RuntimeEnvironment.getApplication());
        player.addListener(new Player.NoOpPlayerListener() {
            @Override public void onTracksChanged(Player.TrackInfo[][] tracks, int[] selections) {}
            @Override public void onVideoSizeChanged(int w, int h, int r, float p) {}
            // Errors keep their code, so a test can match a specific one such as 1002.
            @Override public void onPlayerError(PlaybackException e) { events.add("error " + e.errorCode + " " + e.getCause()); }
            @Override public void onPositionDiscontinuity(int reason) {}
            @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {}
        });
        player.addAnalyticsListener(new PlaybackEventAdapter() {
            @Override public void onLoadCompleted(EventTime t, LoadEventInfo info, MediaLoadData data) {
                super.onLoadCompleted(t, info, data);
                // Load speed in bytes per second; Math.max keeps a load that took 0 ms from
                // dividing by zero.
                events.add("loaded " + info.uri.getPath() + " " + info.bytesLoaded * 1000 / Math.max(1, info.loadDurationMs));
            }
        });
        player.addCuesListener(cues::addAll);
    }

    @After
    public void tearDown() {
        // Stops the UDP sender before releasing the player.
        sending = false;
        player.release();
        server.stop(0);
    }

    private static Player.MediaRequest request(String url) {
        Player.MediaRequest request = new Player.MediaRequest(url, C.TIME_UNSET);
        request.textTrackIndex = 0; // the first text track, as PlayerProxy's subtitlesTrackId sets it
        return request;
    }

    private boolean loaded(String path) {
        // The trailing space makes the path match whole, so a path cannot match a longer one that
        // starts with it.
        return events.stream().anyMatch(e -> e.startsWith("loaded " + path + " "));
    }

    /**
     * Polls for up to 20 s of wall time; each round advances the main looper 10 ms of simulated
     * time to deliver callbacks and sleeps 5 ms so loader and server threads get real time to
     * work. On timeout the message lists the events so far.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    @Test
    public void dashHlsSmoothStreamingAndProgressiveLoadToReady() throws Exception {
        // Each row holds the URL to load, the file whose completed load shows media was fetched,
        // and the source type expected once the state reaches 3.
        String[][] streams = {{"/a.mpd", "/s.vtt", "0"}, {"/a.ism/Manifest", "/a.ism/f/0", "1"},
                {"/a.m3u8", "/h.ts", "2"}, {"/p.ts", "/p.ts", "4"}};
        // One player serves all rows, so each load replaces the previous source.
        for (String[] stream : streams) {
            player.load(request(base + stream[0]));
            waitFor(() -> loaded(stream[1]) && player.getPlaybackState() == 3);
            assertEquals(Integer.parseInt(stream[2]), player.getSourceType());
        }
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error")));
    }

    @Test
    public void udpSourceReceivesTsPacketsAndCountsContinuityErrors() throws Exception {
        int port;
        // Binds an ephemeral loopback port and closes it at once, only to learn a free port number
        // for the player to receive on.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        sending = true;
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Sends 10 frames at a time, skipping one frame (and continuity counter) every 100.
                for (int i = 0; sending; i += i % 100 == 90 ? 11 : 10) {
                    byte[] data = ts(i, 10);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
                    // Ten 24 ms frames per datagram every 20 ms keeps data arriving faster than
                    // real time.
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        player.load(request("udp://127.0.0.1:" + port));
        waitFor(() -> player.getPlaybackState() == 3);
        assertEquals(3, player.getSourceType());
        // Only the audio PID carries packets, so the skipped frame has to show up as an audio
        // continuity error while the video count stays zero.
        waitFor(() -> player.getStreamStatistics().sourceAudioContinuityCounterCount > 0);
        assertEquals(0, player.getStreamStatistics().sourceVideoContinuityCounterCount);
    }

    @Test
    @Config(shadows = MediaSourcesTest.ShadowDrm.class)
    public void licenseRequestCarriesHeadersAndToken() throws Exception {
        // extraParams configures DRM: scheme type, license server URL, extra headers as a JSON
        // object and a token, which the assertions expect to arrive as the X-UDRM-Token header.
        Player.MediaRequest request = request(base + "/k.m3u8");
        request.extraParams = new HashMap<>();
        request.extraParams.put("type", "widevine");
        request.extraParams.put("server-url", base + "/license");
        request.extraParams.put("request-headers-json", "{\"X-Operator\":\"op1\"}");
        request.extraParams.put("token", "t0k3n");
        player.load(request);
        waitFor(() -> license != null);
        assertEquals("op1", license.getFirst("X-Operator"));
        assertEquals("t0k3n", license.getFirst("X-UDRM-Token"));
    }

    @Test
    @Config(shadows = MediaSourcesTest.ShadowDrm.class)
    public void reusedDrmSetupSendsEachRequestsHeadersWithTheLicenseRequest() throws Exception {
        // Two loads on one player with different operators: the second license request has to
        // carry op2, not the headers of the first load.
        for (String operator : new String[] {"op1", "op2"}) {
            Player.MediaRequest request = request(base + "/k.m3u8");
            request.enabledDefault = true;
            request.extraParams = new HashMap<>();
            request.extraParams.put("type", "widevine");
            request.extraParams.put("server-url", base + "/license");
            request.requestHeaders = new HashMap<>();
            request.requestHeaders.put("X-Operator", operator);
            // Cleared before each load so the wait sees this load's license request and not the
            // previous one.
            license = null;
            player.load(request);
            waitFor(() -> license != null);
            assertEquals(operator, license.getFirst("X-Operator"));
        }
    }

    @Test
    public void throttledSourceReadsNoFasterThanItsLimit() throws Exception {
        Player.MediaRequest request = request(base + "/a.wav");
        // wav(500) is 8044 bytes, so at this limit the read should take about one second; the
        // bound of 8080 allows 1% over the limit, and above 1000 rules out a near-stalled read.
        request.expiresMs = 64_000; // bits per second: 8000 bytes per second
        player.load(request);
        waitFor(() -> loaded("/a.wav"));
        String event = events.stream().filter(e -> e.startsWith("loaded /a.wav ")).findFirst().get();
        long bytesPerSecond = Long.parseLong(event.substring(event.lastIndexOf(' ') + 1));
        assertTrue(event, bytesPerSecond <= 8080 && bytesPerSecond > 1000);
    }

    @Test
    public void rtspEndsInPlaybackError() throws Exception {
        player.load(request("rtsp://127.0.0.1:1/live"));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("error")));
        assertTrue(events.toString(), events.toString().contains("RTSP is not available"));
    }

    @Test
    public void missingLiveSegmentEndsInBehindLiveWindowError() throws Exception {
        // Without EXT-X-ENDLIST the playlist is live; missing.ts is not in files, so the server
        // answers 404.
        files.put("/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nmissing.ts\n".getBytes());
        player.load(request(base + "/live.m3u8"));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("error")));
        // 1002 is media3's behind-live-window error code.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("error 1002 ")));
    }

    @Test
    public void sideLoadedWebVttGivesCues() throws Exception {
        Player.MediaRequest request = request(base + "/a.wav");
        request.ranges = new ArrayList<>();
        // ranges carries side-loaded subtitle entries: URL, MIME type and language.
        request.ranges.add(new Player.MediaRequest.Header(base + "/s.vtt", "text/vtt", "en"));
        player.load(request);
        // Robolectric plays audio at once: paused, the text renderer first gets the decoded cue.
        waitFor(() -> loaded("/s.vtt"));
        // Waits 2 s of simulated uptime, advanced by waitFor's looper steps, while playback is
        // still paused.
        long until = SystemClock.uptimeMillis() + 2000;
        waitFor(() -> SystemClock.uptimeMillis() > until);
        player.setPlayWhenReady(true);
        waitFor(() -> !cues.isEmpty());
        assertEquals("hello", cues.get(0).text.toString());
    }

    /**
     * MediaDrm whose sessions open and whose key requests are empty, so the license request goes out,
     * and whose properties read "19.0", so a protected stream goes on playing.
     */
    @Implements(MediaDrm.class)
    public static class ShadowDrm {
        @Implementation
        protected byte[] openSessionNative(int level) {
            // A fixed one-byte session id, so opening a session succeeds.
            return new byte[] {1};
        }

        @Implementation
        protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mime, int type, HashMap<String, String> params) {
            // KeyRequest is built by reflection with a one-byte body and an empty default URL, so
            // the license requests in these tests go to the server-url given in extraParams.
            MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
            ReflectionHelpers.setField(request, "mData", new byte[] {2});
            ReflectionHelpers.setField(request, "mDefaultUrl", "");
            return request;
        }

        @Implementation
        protected String getPropertyString(String name) {
            return "19.0";
        }
    }
}
