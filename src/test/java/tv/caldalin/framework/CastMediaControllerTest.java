/*
 * Runs CastMediaController under Robolectric with its native callbacks replaced by a shadow that
 * records them as strings. Tests call the Cast player's methods by reflection, as the native side
 * would, then compare the request ids and return codes with the callbacks recorded once the main
 * looper is idled. The shared CastContext is cleared before each test, and the shadow keeps only
 * the calls of the controller set as current. A final test builds an activity and checks that its
 * action bar menu holds the media route button.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.MediaController;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import dev.cobalt.coat.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CastMediaControllerTest.ShadowCastMediaController.class)
public class CastMediaControllerTest {
    @Implements(CastMediaController.class)
    public static class ShadowCastMediaController {
        /**
         * Shared across shadow instances and tests; a test that reads it clears it first.
         */
        static final List<String> calls = new ArrayList<>();
        /** Only this controller's calls are kept; earlier tests' controllers stay registered with the shared Cast context. */
        static CastMediaController current;
        @RealObject
        CastMediaController real;

        private void add(String call) {
            if (real == current) {
                calls.add(call);
            }
        }

        @Implementation
        protected void nativeOnPlayerQueryResult(long context, long requestId, boolean result, String error) {
            // Recorded as result, request id, outcome and error, with the error printed as null on
            // success.
            add("result " + requestId + " " + result + " " + error);
        }

        @Implementation
        protected void nativeOnPlayerStatusUpdated(long context) {
            add("status");
        }

        @Implementation
        protected void nativeOnSessionEnded(long context) {
            add("ended");
        }

        @Implementation
        protected void nativeOnSessionStarted(long context) {
            add("started");
        }
    }

    /** Controllers of earlier test classes (shadowed otherwise) stay registered with the shared Cast context: start a new one. */
    @Before
    public void newCastContext() throws Exception {
        // The field is private and static, so it is reached by reflection and cleared on the class
        // itself.
        Field shared = CastContext.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /** Calls a @UsedByNative method of the Cast player, as the native side does. */
    private static Object call(Object player, String name, Object... args) throws Exception {
        // The first declared method matching the name and argument count wins, so overloads of
        // equal arity are picked in reflection order.
        for (Method m : player.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(player, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object playerArgs(Object player, String... keyValues) throws Exception {
        // PlayerArgs is an inner class of the player's class, so its constructor takes the player
        // as the enclosing instance.
        Class<?> cls = Class.forName(player.getClass().getName() + "$PlayerArgs");
        Constructor<?> c = cls.getDeclaredConstructor(player.getClass());
        c.setAccessible(true);
        Object args = c.newInstance(player);
        // keyValues alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            call(args, "put", keyValues[i], keyValues[i + 1]);
        }
        return args;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionCommandsReachTheReceiverAndTheirResultsReachNative() throws Exception {
        ShadowCastMediaController.calls.clear();
        CastMediaController controller = new CastMediaController(RuntimeEnvironment.getApplication());
        // Set straight after construction so the callbacks this controller triggers are recorded.
        ShadowCastMediaController.current = controller;
        idle();
        Object player = controller.getCastPlayer();
        SessionManager sessions = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();
        // Starting a session leads to the started callback, the first entry recorded below.
        sessions.startSession(null);
        assertTrue((Boolean) call(player, "isConnected"));

        // A load without src is refused with -3 and uses no request id: the next load still gets
        // id 0.
        assertEquals(-3L, call(player, "load", playerArgs(player, "title", "no source")));
        assertEquals(0L, call(player, "load", playerArgs(player, "src", "http://127.0.0.1/a.mp4",
                "streamType", "Buffered", "mediaType", "Movie", "imgUrl", "http://127.0.0.1/a.png")));
        assertEquals("http://127.0.0.1/a.mp4", sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getContentId());
        // Accepted commands return increasing request ids, which their result callbacks later
        // carry.
        assertEquals(1L, call(player, "pauseEx"));
        assertEquals(2L, call(player, "seek", 5000L));
        // Checked right after pauseEx and seek, before any idling.
        assertFalse(((MediaController.MediaPlayerControl) player).isPlaying());
        assertEquals(3L, call(player, "play"));
        assertEquals(4L, call(player, "stop"));
        // Without media the receiver refuses to play, and the failure reaches native.
        assertEquals(5L, call(player, "play"));
        call(player, "setVolume", 42);
        call(player, "setMute", true);
        // Volume and mute read back the values just set, without idling.
        assertEquals(42, call(player, "getVolume"));
        assertEquals(true, call(player, "getMute"));
        // Idling delivers the queued result callbacks before the list is compared.
        idle();
        assertEquals(Arrays.asList("started", "result 0 true null", "result 1 true null", "result 2 true null",
                "result 3 true null", "result 4 true null", "result 5 false No media session"),
                ShadowCastMediaController.calls);
        // Status updates are throttled to one a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The status update comes after the started entry and six results, at index 7.
        assertEquals("status", ShadowCastMediaController.calls.get(7));
        assertEquals(8, ShadowCastMediaController.calls.size());

        // Ending the session adds the ended callback at index 8 and disconnects the player.
        sessions.endCurrentSession(true);
        assertEquals("ended", ShadowCastMediaController.calls.get(8));
        assertFalse((Boolean) call(player, "isConnected"));
    }

    @Test
    public void withoutSessionCommandsFail() throws Exception {
        Object player = new CastMediaController(RuntimeEnvironment.getApplication()).getCastPlayer();
        idle();
        assertTrue((Boolean) call(player, "isAvailable"));
        // No receiver id in the manifest: the options provider falls back to the default receiver.
        assertEquals("CC1AD845", CastContext.getSharedInstance(RuntimeEnvironment.getApplication())
                .getCastOptions().getReceiverApplicationId());
        assertFalse((Boolean) call(player, "isConnected"));
        // With no session, play returns -1 instead of a request id, and the volume reads 0.
        assertEquals(-1L, call(player, "play"));
        assertEquals(0, call(player, "getVolume"));
    }

    @Test
    public void menuActivityShowsTheCastButton() {
        // The menu that AppCompat builds for the activity's action bar.
        CastMenuActivity activity = Robolectric.buildActivity(CastMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The action bar is the AppCompat toolbar with the id action_bar, and its menu holds the
        // media route item.
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        MenuItemImpl item = (MenuItemImpl) menu.findItem(R.id.media_route_menu_item);
        assertTrue(item.getActionView() instanceof MediaRouteButton);
        // The item is always shown as an action button, never in the overflow.
        assertTrue(item.requiresActionButton());
    }
}
