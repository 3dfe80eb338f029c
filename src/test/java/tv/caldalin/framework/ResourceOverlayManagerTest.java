/*
 * Tests how ResourceOverlayManager refreshes, downloads, unpacks and removes overlays, against a
 * local HTTP server. The native callbacks are shadowed into one shared list of "add" and "status"
 * strings. Four paths serve a small zip normally, a zip whose entry climbs out of its folder, the
 * zip only once a latch opens, and half the zip followed by a stall until that latch opens.
 * Downloads finish off the test thread, so tests poll the list. The onAdd hook lets a test run
 * code in the middle of a refresh to see where a download that finishes then lands in the order.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResourceOverlayManagerTest.ShadowResourceOverlayManager.class)
public class ResourceOverlayManagerTest {
    @Implements(ResourceOverlayManager.class)
    public static class ShadowResourceOverlayManager {
        /**
         * Written from download threads and read by the test thread, hence copy-on-write; cleared
         * in setUp.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        /** Run once, by the next nativeAddOverlay call, after it is recorded. */
        static volatile Runnable onAdd;

        @Implementation
        protected void nativeNotifyDownloadStatus(int callerData, int errorcode, String reason) {
            calls.add("status " + callerData + " " + errorcode);
        }

        @Implementation
        protected boolean nativeAddOverlay(String name, String version, boolean builtin, boolean active, String path) {
            calls.add("add " + name + ":" + version + " " + builtin + " " + active + " " + path);
            // Cleared before it runs, so it fires once, and an add made from inside the hook does
            // not run it again.
            Runnable hook = onAdd;
            onAdd = null;
            if (hook != null) {
                hook.run();
            }
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Shared by the late and stalled handlers; tearDown opens it so that blocked server threads
     * finish before the server stops.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        ShadowResourceOverlayManager.calls.clear();
        ShadowResourceOverlayManager.onAdd = null;
        // One file, strings/en.json, which the first test looks for once the zip is unpacked.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("strings/en.json"));
            out.write("{\"hello\":\"Hello\"}".getBytes("UTF-8"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ov.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                zip.writeTo(body);
            }
        });
        ByteArrayOutputStream escape = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(escape)) {
            // The ".." would resolve to the sibling version folder "10" beside the target version
            // "1".
            out.putNextEntry(new ZipEntry("../10/planted.txt"));
        }
        server.createContext("/escape.zip", exchange -> {
            exchange.sendResponseHeaders(200, escape.size());
            try (OutputStream body = exchange.getResponseBody()) {
                escape.writeTo(body);
            }
        });
        // Sends the zip once the gate opens.
        server.createContext("/late.zip", exchange -> {
            awaitGate();
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                zip.writeTo(body);
            }
        });
        // Sends the headers and half the zip, then stops sending until the gate opens.
        server.createContext("/stall.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            OutputStream body = exchange.getResponseBody();
            body.write(zip.toByteArray(), 0, zip.size() / 2);
            body.flush();
            awaitGate();
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    private void awaitGate() {
        try {
            // Bounded, so a handler thread cannot block forever when a test never opens the gate.
            gate.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void waitFor(String call) throws InterruptedException {
        waitFor(call, 5);
    }

    private static void waitFor(String call, int seconds) throws InterruptedException {
        // Polls every 10 ms, so the default 5 seconds means 500 checks.
        for (int i = 0; i < seconds * 100 && !ShadowResourceOverlayManager.calls.contains(call); i++) {
            Thread.sleep(10);
        }
        assertTrue(ShadowResourceOverlayManager.calls.toString(), ShadowResourceOverlayManager.calls.contains(call));
    }

    @Test
    public void downloadedOverlayIsUnpackedListedAndRemoved() throws Exception {
        ResourceOverlayManager manager = new ResourceOverlayManager(app);
        // Builtins are given as comma-separated name:version pairs. The first add is ui 1.2,
        // builtin and active, with an empty path.
        manager.refreshOverlays("ui:1.2,broken");
        assertEquals("add ui:1.2 true true ", ShadowResourceOverlayManager.calls.get(0));

        // Status 0 with caller data 42 marks success. The files unpack under
        // overlays/<name>/<version> in the files directory, and the overlay is registered as
        // neither builtin nor active.
        manager.downloadOverlay("ui", "1.10", base + "/ov.zip", 42);
        waitFor("status 42 0");
        File dir = new File(app.getFilesDir(), "overlays/ui/1.10");
        assertTrue(new File(dir, "strings/en.json").isFile());
        assertEquals("add ui:1.10 false false " + dir.getAbsolutePath(), ShadowResourceOverlayManager.calls.get(1));

        // The next refresh activates the downloaded 1.10 over the builtin 1.2.
        ShadowResourceOverlayManager.calls.clear();
        // Compared as text, "1.2" would sort above "1.10", so this checks that the versions are
        // ordered otherwise.
        new ResourceOverlayManager(app).refreshOverlays("ui:1.2");
        assertEquals("[add ui:1.2 true false , add ui:1.10 false true " + dir.getAbsolutePath() + "]",
                ShadowResourceOverlayManager.calls.toString());

        manager.removeOverlay("ui", "1.10");
        // Removal is polled for up to 5 seconds, and the ".ok" marker beside the folder must be
        // gone too.
        for (int i = 0; i < 500 && dir.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(dir.exists());
        assertFalse(new File(dir.getPath() + ".ok").exists());
    }

    @Test
    public void secondRefreshRegistersEachOverlayOnce() throws Exception {
        ResourceOverlayManager manager = new ResourceOverlayManager(app);
        manager.refreshOverlays("ui:1.2");
        manager.refreshOverlays("ui:1.2");
        // No state carries over between refreshes, so two refreshes give exactly two adds.
        assertEquals("[add ui:1.2 true true , add ui:1.2 true true ]", ShadowResourceOverlayManager.calls.toString());
    }

    @Test
    public void downloadFinishingDuringARefreshIsListed() throws Exception {
        ResourceOverlayManager manager = new ResourceOverlayManager(app);
        manager.downloadOverlay("ui", "2", base + "/late.zip", 5);
        // The download finishes while refreshOverlays is registering its first entry.
        ShadowResourceOverlayManager.onAdd = () -> {
            // Opening the gate releases the late response, and the wait holds the refresh inside
            // its first add until the download reports success.
            gate.countDown();
            try {
                waitFor("status 5 0");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        manager.refreshOverlays("ui:1.2");
        File dir = new File(app.getFilesDir(), "overlays/ui/2");
        // The download adds ui:2 before its status, and the resumed refresh does not add it again.
        assertEquals("[add ui:1.2 true true , add ui:2 false false " + dir.getAbsolutePath() + ", status 5 0]",
                ShadowResourceOverlayManager.calls.toString());
    }

    @Test
    public void entryEscapingIntoASiblingVersionIsAZipError() throws Exception {
        new ResourceOverlayManager(app).downloadOverlay("pack", "1", base + "/escape.zip", 9);
        // Error 6 is the code this test expects for an entry that leaves its folder, and the
        // planted file must not exist.
        waitFor("status 9 6");
        assertFalse(new File(app.getFilesDir(), "overlays/pack/10/planted.txt").exists());
    }

    @Test
    public void stalledTransferEndsAsAnIoError() throws Exception {
        new ResourceOverlayManager(app).downloadOverlay("ui", "3", base + "/stall.zip", 8);
        // Waits up to 20 seconds instead of 5 for the stalled transfer to end as error 1.
        waitFor("status 8 1", 20);
    }

    @Test
    public void badUrlReportsAnIoError() throws Exception {
        ResourceOverlayManager manager = new ResourceOverlayManager(app);
        manager.downloadOverlay("ui", "2", base + "/missing.zip", 7);
        // A path the server does not serve ends as error 1 and leaves no version folder behind.
        waitFor("status 7 1");
        assertFalse(new File(app.getFilesDir(), "overlays/ui/2").exists());
    }
}
