/*
 * Drives PlayerProxy and OfflineMediaProxy under Robolectric as native code would, calling their
 * private entry points by reflection. Every native callback is recorded into static lists that the
 * tests poll. Each test gets a fake VP8 decoder, a local HTTP server that serves classpath files
 * under /proxy, and a MainActivity whose bridge supplies the proxy. Playback starts with init and
 * then a seek; the test then gives the player a fake surface and waits for the first frame and
 * state 3. Tuner URLs route playback to a TV view instead. The offline tests follow a download
 * from track selection through offline playback to removal.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import dev.cobalt.app.CobaltApplication;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

import tv.caldalin.smlexoplayer.OfflineMediaManager;
import tv.caldalin.smlexoplayer.Player;
import tv.caldalin.smlexoplayer.StreamStatistics;

/** PlayerProxy driven through its native entries, with the native callbacks recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerProxyTest.Native.class, PlayerProxyTest.OfflineNative.class})
public class PlayerProxyTest {

    // Copy-on-write lists, because callbacks arrive on player and download threads while the test
    // thread polls them; being static, they are cleared in setUp.
    static final List<String> events = new CopyOnWriteArrayList<>();
    static final List<SubtitlePacket> packets = new CopyOnWriteArrayList<>();

    // @RealObject gives the shadow the proxy instance, so a callback can query the proxy while it
    // reports.
    @Implements(PlayerProxy.class)
    public static class Native {
        @RealObject
        private PlayerProxy real;

        @Implementation
        protected void nativeOnProxyStateChanged(long context, int state, boolean playWhenReady)
            throws Exception {
            events.add("state" + state);
            // On state 2 the current position is recorded as well, so open(1000) can be checked
            // against "bufferingAt1000".
            if (state == 2) {
                events.add("bufferingAt" + call(real, "getCurrentPosition"));
            }
        }

        @Implementation
        protected void nativeOnProxyRenderedFirstFrame(long context) {
            events.add("firstFrame");
        }

        @Implementation
        protected void nativeOnSubtitlePacket(long context, SubtitlePacket packet) {
            packets.add(packet);
        }
    }

    @Implements(OfflineMediaProxy.class)
    public static class OfflineNative {
        @Implementation
        protected void nativeOnTrackSelectionRequired(long context, String id,
            Player.TrackInfo[] video, int videoSelected, Player.TrackInfo[] text, int textSelected,
            Player.TrackInfo[] audio, int audioSelected) {
            // Only the counts are recorded; "tracks item 2 0 0" means two video tracks and no text
            // or audio tracks.
            events.add("tracks " + id + " " + video.length + " " + text.length + " " + audio.length);
        }

        @Implementation
        protected void nativeOnItemChangedOrRemoved(long context, OfflineMediaManager.Item item,
            boolean changed, String error) {
            // A removal may carry no item, which is recorded as "null". A change records the item
            // state, and a removal records the error text.
            events.add((changed ? "changed " : "removed ") + (item == null ? null : item.id) + " "
                + (changed ? item.state : error));
        }
    }

    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerProxy proxy;

    @Before
    public void setUp() throws Exception {
        events.clear();
        packets.clear();
        // A pass-through VP8 decoder: Robolectric has no real codecs.
        final String mime = "video/x-vnd.on2.vp8";
        // The list entry lets the player find a decoder for this mime type. addDecoder then makes
        // that decoder copy each input buffer to the output unchanged, with 4096-byte buffers.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("test.vp8").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                .setProfileLevels(new CodecProfileLevel[0])
                .setColorFormats(new int[] {0x7f420888}).build())
            .build());
        ShadowMediaCodec.addDecoder("test.vp8",
            new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Port 0 takes any free port, which url() reads back. The request path maps to a classpath
        // resource under /proxy, so "/video.webm" is served from "/proxy/video.webm".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = getClass().getResourceAsStream("/proxy" + exchange.getRequestURI().getPath())) {
                final byte[] data = in.readAllBytes();
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The proxy is taken from the application's bridge, the same object that native code
        // reaches.
        proxy = ((ExtendedStarboardBridge) ((CobaltApplication) activity.getApplication())
            .getStarboardBridge()).getPlayerProxy();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the proxy is released and the server stops.
        controller.pause().stop().destroy();
        proxy.release();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Takes the first method declared on the target's own class that has the given name and
    // argument count. Inherited methods are not searched, and overloads with the same count are
    // not told apart.
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object field(Object target, String name) throws Exception {
        // Walks up the class hierarchy until a field with the name turns up, so fields that
        // framework superclasses declare can be read too.
        for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field.get(target);
                }
            }
        }
    }

    /** Robolectric's SurfaceView has no surface: the player gets a valid one, as on a shown window. */
    private void attachSurface() throws Exception {
        // The surface is backed by a SurfaceTexture so that it is valid, and the frame reports
        // 1280x720.
        final SurfaceHolder display = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(1));

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 1280, 720);
            }
        };
        ((Handler) field(proxy, "playerHandler")).post(() -> {
            try {
                final Field holder = PlayerProxy.class.getDeclaredField("surfaceHolder");
                holder.setAccessible(true);
                holder.set(proxy, display);
                ((Player) field(proxy, "player")).setDisplay(display);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round runs due main-looper tasks and
        // also sleeps, so background threads can make progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the stream as native does it: init, then a seek opens the source. */
    private void open(long position) throws Exception {
        // Each subtitle source is written as "<length>:<url>" and the two are joined, so no
        // separator escaping is needed; the language goes in the URL fragment.
        final String subtitles = url("/en.vtt") + "#language=en";
        final String subtitles2 = url("/de.vtt") + "#language=de";
        final String source = "sml://play?src=" + Uri.encode(url("/video.webm"))
            + "&subtitleSources=" + Uri.encode(subtitles.length() + ":" + subtitles
                + subtitles2.length() + ":" + subtitles2);
        // init only prepares; the seek to the start position opens the source, so the first
        // buffering reports that position.
        assertEquals(true, call(proxy, "init", source));
        assertEquals(true, call(proxy, "seek", position));
        // The surface is attached only after the seek, and the wait then needs both the first
        // frame and state 3.
        attachSurface();
        waitFor(() -> events.contains("firstFrame") && events.contains("state3"));
    }

    @Test
    public void playsStreamAndReportsStatesFirstFrameAndStatistics() throws Exception {
        open(1000);
        assertTrue(events.contains("bufferingAt1000"));
        // Buffering, state 2, must be reported before ready, state 3; the duration and the 320x240
        // size belong to the served test video.
        assertTrue(events.toString(), events.indexOf("state2") < events.indexOf("state3"));
        assertEquals(2000L, call(proxy, "getDuration"));
        final StreamStatistics statistics = (StreamStatistics) call(proxy, "getStreamStatistics");
        assertEquals(320, statistics.videoWidth);
        assertEquals(240, statistics.videoHeight);
    }

    @Test
    public void listsAndSelectsTracks() throws Exception {
        open(0);
        assertEquals(1, call(proxy, "getVideoTrackCount"));
        // The two text tracks come from the two subtitle sources in open, in that order, so index
        // 1 is "de".
        assertEquals(2, call(proxy, "getTextTrackCount"));
        assertEquals("de", ((Player.TrackInfo) call(proxy, "getTextTrack", 1)).format.language);
        assertEquals(true, call(proxy, "setSelectedTextTrack", 1));
        // The selection takes effect asynchronously, so the test polls instead of checking once.
        waitFor(() -> {
            try {
                return Integer.valueOf(1).equals(call(proxy, "getSelectedTextTrack"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void rendersSubtitlesInsideTheBoundsAndClearsThem() throws Exception {
        final Rect bounds = new Rect(100, 50, 1380, 770);
        // Set before playback. The rectangle is offset from the origin, so a packet placed at 0,0
        // would fail the contains check.
        proxy.setSubtitleBounds(bounds);
        call(proxy, "setSubtitlesEnabled", true);
        assertEquals(true, call(proxy, "setSubtitlesStyle", "font-family", "Open Sans"));
        open(0);
        call(proxy, "setSelectedTextTrack", 0);
        // Waits until the newest packet is of type 1, the one carrying an image and rectangles.
        waitFor(() -> !packets.isEmpty() && packets.get(packets.size() - 1).getType() == 1);
        final SubtitlePacket packet = packets.get(packets.size() - 1);
        assertTrue(packet.getByteImages()[0].length > 0);
        assertTrue(bounds.contains(packet.getBoundingRects()[0]));

        call(proxy, "setSubtitlesEnabled", false);
        // Turning subtitles off sends a packet of type -1 at once, so it is checked without
        // waiting.
        assertEquals(-1, packets.get(packets.size() - 1).getType());
    }

    @Test
    public void tunerUrlTunesTheTvView() throws Exception {
        final String channel = "content://android.media.tv/channel/7";
        // A content URI together with an input id makes the proxy tune a TV input instead of
        // playing a stream.
        call(proxy, "init", "sml://play?src=" + Uri.encode(channel) + "&input=tuner.input");
        call(proxy, "seek", 0L);
        waitFor(() -> events.contains("state3"));
        // mInputId and mChannelUri of the TvView session callback hold what the tune call was
        // given.
        final Object session = field(activity.E0(), "mSessionCallback");
        assertEquals("tuner.input", field(session, "mInputId"));
        assertEquals(channel, field(session, "mChannelUri").toString());
        assertEquals(View.VISIBLE, activity.E0().getVisibility());
        assertEquals(View.GONE, activity.getSurfaceView().getVisibility());
    }

    /** A tuned channel with one track of each type. */
    @Implements(TvView.class)
    public static class TunedTracks extends ShadowViewGroup {
        @Implementation
        protected List<TvTrackInfo> getTracks(int type) {
            // Each type yields a single track whose id is "t" plus the type, so the audio track,
            // type 0, is "t0".
            return Arrays.asList(new TvTrackInfo.Builder(type, "t" + type).build());
        }
    }

    @Test
    @Config(shadows = TunedTracks.class)
    public void tunerTrackInfoOfNoSelectionIsNull() throws Exception {
        call(proxy, "init", "sml://play?src=" + Uri.encode("content://android.media.tv/channel/7")
            + "&input=tuner.input");
        call(proxy, "seek", 0L);
        waitFor(() -> events.contains("state3"));
        assertEquals("t0", ((Player.TrackInfo) call(proxy, "getAudioTrack", 0)).format.id);
        // Index -1 stands for no selection, and the proxy returns null for it.
        assertEquals(null, call(proxy, "getAudioTrack", -1));
    }

    @Test
    public void downloadsChosenTracksPlaysThemOfflineAndRemovesThem() throws Exception {
        final OfflineMediaProxy offline = ((ExtendedStarboardBridge) activity.getStarboardBridge())
            .getOfflineMediaProxy();
        // Downloads wait for a validated network.
        final ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
        // Set by reflection, as native would do; the shadow ignores the value.
        call(offline, "setNativeContext", 1L);
        offline.init(null, null);
        // The manifest lists two video tracks and no text or audio tracks. Choosing video index 1,
        // with -1 for text and audio, downloads just that track.
        offline.download("item", "sml://get?src=" + Uri.encode(url("/video.mpd")), null);
        waitFor(() -> events.contains("tracks item 2 0 0"));
        offline.setSelectedTracks("item", 1, -1, -1);
        // The system starts the download service that the manager asked for.
        Robolectric.buildService(OfflineDownloadService.class,
            shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The test treats state 3 as a finished download. The byte count must then equal the init
        // file plus the one media segment that the server holds.
        waitFor(() -> offline.getAllItems().length == 1 && offline.getAllItems()[0].state == 3);
        assertEquals(getClass().getResourceAsStream("/proxy/init.webm").readAllBytes().length
            + getClass().getResourceAsStream("/proxy/seg.webm").readAllBytes().length,
            offline.getAllItems()[0].bytesDownloaded);

        assertTrue(events.contains("changed item 3"));
        assertEquals("item", offline.getItemBrief("item").id);
        // Looking an item up by its uri instead of its id finds nothing.
        assertEquals(null, offline.getItemBrief(offline.getItemBrief("item").uri));

        offline.pauseDownloads();
        assertTrue(offline.getDownloadsPaused());
        offline.resumeDownloads();
        assertFalse(offline.getDownloadsPaused());

        // With the server stopped, playback with downloadId can reach its first frame only from
        // the downloaded data.
        server.stop(0);
        call(proxy, "init", "sml://play?src=" + Uri.encode(url("/video.mpd")) + "&downloadId=item");
        call(proxy, "seek", 0L);
        attachSurface();
        waitFor(() -> events.contains("firstFrame"));

        offline.remove("item");
        waitFor(() -> offline.getAllItems().length == 0);
        // Idling the main looper for a second flushes late callbacks, so the count checks that the
        // removal was reported exactly once, with no item.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, events.stream().filter(e -> e.startsWith("removed item")).count());
        assertTrue(events.toString(), events.contains("removed item null"));

        // A proxy set up once the manager exists attaches to it and hears its events as well.
        final OfflineMediaProxy second = new OfflineMediaProxy(activity);
        call(second, "setNativeContext", 2L);
        second.download("other", "sml://get?src=" + Uri.encode(url("/missing.mpd")), null);
        // The download of a missing file fails and is reported as a removal by both proxies, hence
        // a count of two.
        waitFor(() -> events.stream().filter(e -> e.startsWith("removed other")).count() == 2);
    }

    @Test
    public void downloadsGoOnThroughAManagerCreatedAfterARelease() throws Exception {
        // A manager is created and released first, so the bridge's proxy has to work with the one
        // the download brings up later.
        OfflineMediaManager.create(activity, OfflineDownloadService.class).release();
        final OfflineMediaProxy offline = ((ExtendedStarboardBridge) activity.getStarboardBridge())
            .getOfflineMediaProxy();
        offline.init(null, null);
        offline.download("again", "sml://get?src=" + Uri.encode(url("/video.mpd")), null);
        waitFor(() -> events.contains("tracks again 2 0 0"));
        offline.setSelectedTracks("again", 1, -1, -1);
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("changed again")));
        offline.remove("again");
        waitFor(() -> offline.getAllItems().length == 0);
        // Releases the manager this test created, so later tests start without one.
        OfflineMediaManager.getInstance().release();
        // PlayerUtil keeps the media3 download manager of the first application that asked for
        // one; later tests get their own, as each would in its own process.
        final Field downloads = Class.forName("tv.caldalin.smlexoplayer.PlayerUtil").getDeclaredField("downloadManager");
        downloads.setAccessible(true);
        ((androidx.media3.exoplayer.offline.DownloadManager) downloads.get(null)).release();
        downloads.set(null, null);
    }
}
