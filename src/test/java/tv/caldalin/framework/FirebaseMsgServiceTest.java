/*
 * Tests FirebaseMsgService by starting it with raw intents shaped like Firebase deliveries, using
 * a shadow that records the native message and token calls. One test checks that a message both
 * posts a notification and reaches native with its sender, notification id, data and title. The
 * other checks that a token is handed out only after enable and is replaced by a NEW_TOKEN
 * delivery.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirebaseMsgServiceTest.ShadowFirebaseMsgService.class)
public class FirebaseMsgServiceTest {
    @Implements(FirebaseMsgService.class)
    public static class ShadowFirebaseMsgService extends ShadowService {
        /**
         * Static and never cleared by the runner, so each test clears it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeOnMessageReceived(long nativeContext, Map<String, String> msgMeta,
                Map<String, String> msgMap, Map<String, String> notification) {
            // The message id is read from msgMeta under "sml.message_id". The data map is printed
            // whole, so the assertion fixes its exact contents.
            calls.add("message " + msgMeta.get("from") + " " + msgMeta.get("sml.message_id") + " " + msgMap + " "
                    + notification.get("title"));
        }

        @Implementation
        protected static void nativeOnNewToken(long nativeContext, boolean success, String error) {
            calls.add("token " + success + " " + error);
        }
    }

    private static void deliver(Intent intent) {
        // Each delivery builds a new service instance, creates it and starts it with flags 0 and
        // start id 1. Idling the main looper then runs any work it posted.
        Robolectric.buildService(FirebaseMsgService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageShowsNotificationAndReachesNative() {
        ShadowFirebaseMsgService.calls.clear();
        // The gcm.notification.* extras carry the notification title and body. "channel" is a
        // plain data extra.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
                .putExtra("gcm.notification.title", "Recording ready").putExtra("gcm.notification.body", "Match")
                .putExtra("channel", "sports"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Showing the notification must first create the "fcm_default_channel" channel.
        assertNotNull(nm.getNotificationChannel("fcm_default_channel"));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Recording ready", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The id of the posted notification must match the message id sent to native.
        int id = shadowOf(nm).getActiveNotifications()[0].getId();
        // The data map holds only channel=sports, so "from" and the gcm.notification keys are kept
        // out of it.
        assertEquals("[message sender " + id + " {channel=sports} Recording ready]",
                ShadowFirebaseMsgService.calls.toString());
    }

    @Test
    public void tokenIsHandedOutOnlyWhileEnabled() {
        ShadowFirebaseMsgService.calls.clear();
        // Before enable, getToken returns the placeholder "n/a".
        assertEquals("n/a", FirebaseMsgService.getToken());
        FirebaseMsgService.enable();
        shadowOf(Looper.getMainLooper()).idle();
        // Enabling posts its token fetch to the main looper. After idling, native has one success
        // report with a null error.
        assertEquals("[token true null]", ShadowFirebaseMsgService.calls.toString());
        assertNotNull(FirebaseMsgService.getToken());

        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fresh"));
        assertEquals("fresh", FirebaseMsgService.getToken());
        // The NEW_TOKEN delivery replaces the stored token and adds a second native report.
        assertEquals(2, ShadowFirebaseMsgService.calls.size());
    }
}
