/*
 * Connects Firebase Cloud Messaging to native code through static state shared by every caller:
 * the enabled flag, the last token and the native context pointer. enable starts an asynchronous
 * token fetch, and nativeOnNewToken reports its success or failure; onNewToken reports later token
 * refreshes the same way. Incoming messages are flattened into string maps, shown as system
 * notifications when they carry a notification payload, and passed to nativeOnMessageReceived.
 * setNativeContext needs to come before enable, because each native callback passes the pointer
 * stored at that moment, which is zero until set.
 */
package tv.caldalin.framework;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dev.cobalt.util.UsedByNative;

import java.util.HashMap;
import java.util.Map;

@UsedByNative
public class FirebaseMsgService extends FirebaseMessagingService {
  private static boolean enabled = false;
  private static String token = null;
  private static long nativeContext;

  public static void createDefaultChannel(Context context) {
    // The default channel is created only when it does not exist yet, so repeated calls do nothing
    // more.
    if (NotificationUtil.getChannel(context, "fcm_default_channel") == null) {
      NotificationUtil.createChannel(context, "fcm_default_channel", "default", null,
        NotificationManager.IMPORTANCE_DEFAULT);
    }
  }

  private static void fetchToken() {
    // enabled is set before the asynchronous request, so another enable call during the fetch does
    // not start a second one; it goes back to false if the fetch fails.
    enabled = true;
    // Firebase API may be unavailable in the system. If this is the case, we should disable
    // all corresponding features.
    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
          String error = null;
          if (task.isSuccessful()) {
            // On success enabled stays true and the token is stored before native code is
            // notified.
            token = task.getResult();
          } else {
            enabled = false;
            error = "Fetching FCM registration token failed: " + task.getException();
          }
          nativeOnNewToken(nativeContext, enabled, error);
        }
      });
    } catch (IllegalStateException e) {
      // An IllegalStateException from the Firebase calls is reported to native code right away on
      // the calling thread, instead of through the listener.
      enabled = false;
      Log.e("FirebaseMsgService", "FirebaseMessaging error: ", e);
      nativeOnNewToken(nativeContext, enabled, e.toString());
    }
  }

  @UsedByNative
  public static void enable() {
    if (!enabled) {
      fetchToken();
    }
  }

  @UsedByNative
  public static boolean getEnabled() {
    return enabled;
  }

  @UsedByNative
  public static String getToken() {
    // Returns the placeholder "n/a" while disabled; once enabled, the result may still be null
    // until the fetch or onNewToken stores a token.
    if (!enabled) {
      Log.w("FirebaseMsgService", "firebase must first be enabled");
      return "n/a";
    }
    return token;
  }

  private static native void nativeOnMessageReceived(long nativeContext, Map<String, String> msgMeta,
          Map<String, String> msgMap, Map<String, String> notification);
  private static native void nativeOnNewToken(long nativeContext, boolean success, String error);

  @UsedByNative
  public static void setNativeContext(long context) {
    nativeContext = context;
  }

  @UsedByNative
  public static void subscribe(String topic) {
    if (!enabled) {
      Log.w("FirebaseMsgService", "firebase must first be enabled");
      return;
    }
    try {
      // The completion result is ignored, so native code never learns whether the subscription
      // succeeded.
      FirebaseMessaging.getInstance().subscribeToTopic(topic)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {}
        });
    } catch (IllegalStateException e) {
      Log.e("FirebaseMsgService", "FirebaseMessaging error: ", e);
    }
  }

  /**
   * Called when message is received.
   *
   * @param msg Object representing the message received from Firebase Cloud Messaging.
   */
  @Override
  public void onMessageReceived(RemoteMessage msg) {
    HashMap<String, String> msgMeta = new HashMap<String, String>();
    msgMeta.put("collapse_key", msg.getCollapseKey());
    msgMeta.put("from", msg.getFrom());
    msgMeta.put("message_type", msg.getMessageType());
    // Numeric fields are turned into decimal strings so that everything fits the String map handed
    // to native code.
    msgMeta.put("priority", Integer.toString(msg.getPriority()));
    msgMeta.put("sender_id", msg.getSenderId());
    msgMeta.put("to", msg.getTo());
    msgMeta.put("google.message_id", msg.getMessageId());
    msgMeta.put("google.original_priority", Integer.toString(msg.getOriginalPriority()));
    msgMeta.put("google.sent_time", Long.toString(msg.getSentTime()));
    msgMeta.put("google.ttl", Integer.toString(msg.getTtl()));

    HashMap<String, String> notification = new HashMap<String, String>();
    RemoteMessage.Notification n = msg.getNotification();
    // Without a notification payload no system notification is shown, and native code receives an
    // empty notification map.
    if (n != null) {
      notification.put("title", n.getTitle());
      notification.put("text", n.getBody());
      notification.put("channel_id", n.getChannelId());
      notification.put("icon", n.getIcon());
      if (n.getImageUrl() != null) {
        notification.put("image_url", n.getImageUrl().toString());
      }
      notification.put("sound", n.getSound());
      notification.put("tag", n.getTag());
      notification.put("color", n.getColor());
      notification.put("click_action", n.getClickAction());
      if (n.getLink() != null) {
        notification.put("link", n.getLink().toString());
      }
      notification.put("ticker", n.getTicker());

      HashMap<String, String> data = new HashMap<>();
      // Metadata goes in first, so a data key with the same name as a metadata key overwrites it
      // in the map given to the notification.
      data.putAll(msgMeta);
      data.putAll(msg.getData());
      String channelId, channelName;
      // An empty or missing channel id falls back to the default channel; otherwise the id also
      // serves as the channel name.
      if (TextUtils.isEmpty(n.getChannelId())) {
        channelId = "fcm_default_channel";
        channelName = "default";
      } else {
        channelId = channelName = n.getChannelId();
      }
      if (NotificationUtil.getChannel(this, channelId) == null) {
        NotificationUtil.createChannel(this, channelId, channelName, null,
          NotificationManager.IMPORTANCE_DEFAULT);
      }
      int id = NotificationUtil.showNotification(this, notification, data, channelId);
      // This is added after data was copied, so the notification id reaches native code but not
      // the notification's own data map.
      msgMeta.put("sml.message_id", Integer.toString(id));
    }

    // msg.getData() is passed as it is, separate from the merged map built for the notification.
    nativeOnMessageReceived(nativeContext, msgMeta, msg.getData(), notification);
  }

  /**
   * Called when new token is generated.
   *
   * @param token The token used for sending messages to this application instance. This is the same
   * string as returned by <code>FirebaseMessaging.getToken()</code>.
   */
  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    FirebaseMsgService.token = token;
    // A refresh always reports success to native code and leaves enabled unchanged.
    nativeOnNewToken(nativeContext, true, /*error*/ null);
  }
}
