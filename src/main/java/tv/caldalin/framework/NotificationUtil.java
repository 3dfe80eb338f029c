/*
 * Builds notifications from string maps and shows them at once or later. A delayed notification
 * travels inside a broadcast PendingIntent that an AlarmManager alarm fires into
 * NotificationReceiver, which posts it. Each notification id is also the request code of its
 * PendingIntents, which is how cancelNotification, hasPendingReceiver and postNotification find a
 * scheduled broadcast again. Ids come from the caller or from a static counter, and the posting
 * methods return the id on success or -1 on failure. It also creates and fetches notification
 * channels on API 26 and later.
 */
package tv.caldalin.framework;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.Map;

class NotificationUtil {

    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing ID extra reads as 0 and is then rejected by the id check below.
            int id = intent.getIntExtra("ID", 0);
            Notification notification = intent.getParcelableExtra("Notification");
            NotificationManager notificationManager =
                                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && id > 0 && notification != null) {
                notificationManager.notify(id, notification);
            }
        }

    }

    /**
     * Android 12 and later require a mutability flag on each PendingIntent. Immutable fits here
     * because nothing fills in these intents later.
     */
    public static final int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ? PendingIntent.FLAG_IMMUTABLE
            : 0;

    /**
     * Auto-assigned ids start from uptime, which keeps ids from one run unlikely to clash with the
     * next. The int cast can make the value negative; nextRequestCode maps it into
     * 1..Integer.MAX_VALUE, as the receiver and cancelNotification reject ids of 0 or below.
     */
    private static int requestCounter = (int) SystemClock.elapsedRealtime();

    private static Notification buildNotification(Context context, Map<String, String> payload,
                Map<String, String> armOptions, String channelId, int notificationId,
                                                      int smallIconId, Bitmap largeIcon) {

        final String title = payload.get("title");
        final String body = payload.get("text");
        final String sound = payload.get("sound");
        // The "when_ms" value is used as the notification time. The -1 fallback leaves the
        // builder's own default time in place.
        final long when = PlayerProxy.parseLongOr(payload.get("when_ms"), -1);
        final boolean showWhen = PlayerProxy.parseBooleanOr(payload.get("show_when"), true);

        // A null or "default" sound selects the system notification sound. Any other value is
        // parsed as a URI.
        final Uri soundUri = (sound == null) || sound.equals("default")
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                : Uri.parse(sound);

        // An icon id of 0 means the launcher activity's icon is used instead.
        final int iconResId = smallIconId != 0
                ? smallIconId
                : getAppIconResource(context);

        // Tapping the notification opens MainActivity with this action. CLEAR_TOP brings an
        // existing instance forward instead of stacking a new one.
        final Intent intent = new Intent(context, MainActivity.class)
                .setAction("android.intent.action.NOTIFICATION_CLICK")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each armOptions entry becomes a string extra, and the notification id is added under
        // "sml.message_id".
        for (Map.Entry<String, String> entry : armOptions.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.putExtra("sml.message_id", notificationId);

        // Using the id as request code keeps the tap intents of different ids apart, since intent
        // matching ignores extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                                                            intent, pendingIntentFlags);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(soundUri)
                .setSmallIcon(iconResId)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setShowWhen(showWhen)
                .setContentIntent(pendingIntent);

        // Negative values, including the -1 fallback, leave the time unset.
        if (when >= 0) {
            builder.setWhen(when);
        }

        return builder.build();
    }

    @SuppressWarnings("UnusedReturnValue")
    public static int cancelNotification(Context context, int id) {
        // Returns -3 for a non-positive id, -1 when a system service is missing, and 0 on success.
        if (id <= 0) {
            return -3;
        }
        Intent intent = new Intent(context, NotificationReceiver.class);
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null, and never creates
        // one. So when nothing was scheduled for this id, no alarm cancel happens.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_NO_CREATE | pendingIntentFlags);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            } else {
                return -1;
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Removes a notification that is already shown, whether or not an alarm was pending.
            manager.cancel(id);
        } else {
            return -1;
        }
        return 0;
    }

    private static boolean hasPendingReceiver(Context context, int id) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        // Uses the same component and request code as scheduleNotification, so it matches that
        // PendingIntent whatever its extras.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_NO_CREATE | pendingIntentFlags) != null;
    }

    public static void createChannel(Context context, String id, String name, String description,
                                        int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Clamps importance to -1..5 and indexes with importance+1. For example, 9 becomes 5
            // and selects values[6], MAX, while -4 becomes -1 and selects UNSPECIFIED.
            if (importance < -1) {
                importance = -1;
            } else if (importance > 5) {
                importance = 5;
            }
            int[] values = new int[] {
                    NotificationManager.IMPORTANCE_UNSPECIFIED,
                    NotificationManager.IMPORTANCE_NONE,
                    NotificationManager.IMPORTANCE_MIN,
                    NotificationManager.IMPORTANCE_LOW,
                    NotificationManager.IMPORTANCE_DEFAULT,
                    NotificationManager.IMPORTANCE_HIGH,
                    NotificationManager.IMPORTANCE_MAX
            };

            NotificationChannel notificationChannel = new NotificationChannel(id, name, values[importance + 1]);
            if (!TextUtils.isEmpty(description)) {
                notificationChannel.setDescription(description);
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    private static int nextRequestCode() {
        // floorMod maps any int to 0..MAX_VALUE-1, and adding 1 gives 1..MAX_VALUE. A counter of
        // -5 becomes 2147483643, and MAX_VALUE wraps to 1.
        requestCounter = Math.floorMod(requestCounter, Integer.MAX_VALUE) + 1;
        return requestCounter;
    }

    private static int getAppIconResource(Context context) {
        int iconResId = 0;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            // Apps without a launcher activity get a null intent here, which leaves the icon id at
            // 0.
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null) {
                    iconResId = resolveInfo.activityInfo.getIconResource();
                }
            }
        }
        return iconResId;
    }

    @SuppressWarnings("unused")
    public static NotificationChannel getChannel(Context context, String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                return notificationManager.getNotificationChannel(id);
            }
        }
        return null;
    }

    /**
     * delayMs is an absolute elapsedRealtime trigger time, because the caller has already added
     * the current time.
     */
    private static int scheduleNotification(Context context, Notification notification, int id,
                                                long delayMs, boolean isExact) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("ID", id);
        // These extras are the ones NotificationReceiver reads when the alarm fires.
        intent.putExtra("Notification", notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
                intent, pendingIntentFlags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null && alarmManager != null) {
            if (isExact) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The AllowWhileIdle variants on API 23 and later let the alarm fire
                        // during Doze.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, delayMs, pendingIntent);
                    } else {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, delayMs, pendingIntent);
                    }
                    return id;
                } catch (SecurityException ignore) {
                }
            }
            // Reached when an inexact alarm was asked for, or when the exact alarm threw
            // SecurityException, as it does on Android 12 and later without the exact-alarm
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, delayMs, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delayMs, pendingIntent);
            }
            return id;
        } else {
            return -1;
        }
    }

    public static int showNotification(Context context, Map<String, String> payload,
                        Map<String, String> armOptions, String channelId) {
        // Id 0 with no delay takes a counter id and shows the notification at once.
        return showNotificationDelayed(context, payload, armOptions, channelId, 0, 0, false);
    }

    public static int showNotificationDelayed(Context context, Map<String, String> payload,
            Map<String, String> armOptions, String channelId, int id,
                            long delayMs, boolean isExact) {

        // An icon id of 0 and a null large icon give the launcher icon and no large icon.
        return showNotificationWithOptions(context, payload, armOptions, channelId, id, delayMs,
                                                                isExact, 0, null);
    }

    public static int showNotificationWithOptions(Context context, Map<String, String> payload,
            Map<String, String> armOptions, String channelId, int id, long delayMs,
                                                    boolean isExact, int smallIconId, Bitmap largeIcon) {
        // With a caller-given id and no delay the notification is posted right away; a delay
        // schedules it by alarm for either kind of id.
        final boolean useGivenId = id > 0;
        if (!useGivenId) {
            // There was no id given, generating next
            id = nextRequestCode();
        }

        // An auto-assigned id is taken before building, because the same id becomes the tap
        // intent's request code.
        Notification notification = buildNotification(context, payload, armOptions,
                                                            channelId, id, smallIconId, largeIcon);
        // For example, id 7 with no delay goes to postNotification. Id 7 with a 3000 delay is
        // scheduled. Id 0 with no delay takes the direct notify path below.
        if (useGivenId && delayMs <= 0) {
            return postNotification(context, notification, id);
        }
        if (delayMs > 0) {
            // Converts the relative delay to a trigger time. With uptime at 100000 and a delay of
            // 5000, the alarm fires at elapsed time 105000.
            return scheduleNotification(context, notification, id, SystemClock.elapsedRealtime()
                    + delayMs, isExact);
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        } else {
            return -1;
        }
        return id;
    }

    public static int postNotification(Context context, Notification notification, int id) {
        // If a broadcast for this id is still pending, its stored notification is replaced instead
        // of shown now. The alarm then delivers the new content when it fires.
        boolean pendingReceiverExists = hasPendingReceiver(context, id);
        if (pendingReceiverExists) {
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.putExtra("ID", id);
            intent.putExtra("Notification", notification);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlags);
            if (pendingIntent == null) {
                return -1;
            }
        } else {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Shown at once, replacing any notification already posted under this id.
                notificationManager.notify(id, notification);
            } else {
                return -1;
            }
        }
        return id;
    }

}
