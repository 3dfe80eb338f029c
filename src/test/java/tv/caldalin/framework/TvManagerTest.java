/*
 * Tests TvManager's listing of TV inputs, its launch of an input's setup activity and its channel
 * queries, under Robolectric. A stub tv input service binder returns one tuner input, built
 * through TvInputInfo's hidden constructor. A content provider under a test authority answers
 * every query with two fixed rows. The shadow records each native query result, keyed by its call
 * id. Queries complete asynchronously, so the test polls the result map.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Icon;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvManagerTest.ShadowTvManager.class)
public class TvManagerTest {
    @Implements(TvManager.class)
    public static class ShadowTvManager {
        /**
         * Concurrent because results may be put from a thread other than the test thread;
         * deepToString turns the rows into one comparable string.
         */
        static final Map<Long, String> results = new ConcurrentHashMap<>();

        @Implementation
        protected void nativeOnQueryComplete(long nativeContext, long callId, Object[][] result) {
            results.put(callId, Arrays.deepToString(result));
        }
    }

    public static class ChannelProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the uri, projection and selection, so every query gets the same header and
            // two rows with null logos.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "display_name", "logo"});
            cursor.addRow(new Object[] {1L, "One", null});
            cursor.addRow(new Object[] {2L, "Two", null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A tuner input with a setup activity, as the TV input service would list it. */
    private static TvInputInfo tunerInput() throws Exception {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.tuner";
        service.serviceInfo.name = "com.example.tuner.Input";
        // The constructor is hidden, so reflection builds the input, and its parameter list must
        // match the SDK the tests run against; "com.example.tuner.Setup" is the setup activity
        // that launchSetup should start.
        Constructor<TvInputInfo> c = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class, String.class,
                int.class, boolean.class, CharSequence.class, int.class, Icon.class, Icon.class, Icon.class,
                String.class, boolean.class, boolean.class, int.class, HdmiDeviceInfo.class, boolean.class,
                int.class, String.class, Bundle.class);
        c.setAccessible(true);
        return c.newInstance(service, "com.example.tuner/.Input", TvInputInfo.TYPE_TUNER, false, "Tuner", 0,
                null, null, null, "com.example.tuner.Setup", false, false, 1, null, false, 0, null, null);
    }

    private static String waitForResult(long callId) throws InterruptedException {
        // Up to 500 polls of 10 ms; if nothing arrived it returns null and the assertion fails on
        // that.
        for (int i = 0; i < 500 && !ShadowTvManager.results.containsKey(callId); i++) {
            Thread.sleep(10);
        }
        return ShadowTvManager.results.get(callId);
    }

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void inputsAreListedSetUpAndQueried() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Turned on before the activity is built, so the manager is set up with live TV reported
        // present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_TV, true);
        TvInputInfo input = tunerInput();
        // Registered as the tv input service binder, so the TvInputManager the app obtains talks
        // to this stub.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, new ITvInputManager.Default() {
            @Override
            public List<TvInputInfo> getTvInputList(int userId) {
                return Arrays.asList(input);
            }

            @Override
            public TvInputInfo getTvInputInfo(String id, int userId) {
                return input.getId().equals(id) ? input : null;
            }
        });
        // Only tv.test.channels has a provider; tv.test.none is left without one.
        Robolectric.buildContentProvider(ChannelProvider.class).create("tv.test.channels");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TvManager tv = ((ExtendedStarboardBridge) controller.get().getStarboardBridge()).getTvManager();

        assertEquals(Arrays.asList(input), tv.getInputList());
        assertFalse(tv.isInputHidden(input.getId()));
        // An unknown input id is refused. The known one starts its setup activity with the default
        // locale tag as "preferred_locale", even though the second argument is the string "null".
        assertFalse(tv.launchSetup("com.example.other/.Input", null));
        assertTrue(tv.launchSetup(input.getId(), "null"));
        Intent setup = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.example.tuner.Setup", setup.getComponent().getClassName());
        assertEquals(Locale.getDefault().toLanguageTag(), setup.getStringExtra("preferred_locale"));

        assertTrue(tv.query(5, "content://tv.test.channels/channel", null, null, null, null));
        // A query to an authority with no provider is still accepted. It completes as "[]", while
        // a real result is the header row followed by the data rows.
        assertTrue(tv.query(6, "content://tv.test.none/channel", null, null, null, null));
        assertEquals("[[_id, display_name, logo], [1, One, null], [2, Two, null]]", waitForResult(5));
        assertEquals("[]", waitForResult(6));
    }
}
