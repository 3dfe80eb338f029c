/*
 * Runs the download notification service for offline media and supplies each notification's text,
 * icon and click intent from the extras stored with each download. Extras are fetched from the
 * shared OfflineMediaManager and kept in a per-id map. A listener registered in onCreate and
 * removed in onDestroy drops an id's cached extras when its download changes or ends, so the next
 * notification update reads fresh values. The static check tells callers whether the service is
 * declared in the manifest.
 */
package tv.caldalin.framework;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import dev.cobalt.coat.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.caldalin.smlexoplayer.DownloadNotificationService;
import tv.caldalin.smlexoplayer.OfflineMediaManager;
import tv.caldalin.smlexoplayer.Player;

public final class OfflineDownloadService extends DownloadNotificationService {

  /**
   * Cache of download extras keyed by item id; entries are added only by getItemExtras and removed
   * only through the listener.
   */
  private final Map<String, Bundle> itemExtras = new HashMap<>();
  private ExtrasCleanupListener listener;

  public OfflineDownloadService() {
    super(1000, 1000, "download_channel", R.string.download_channel_name, 0, 1000);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The listener is created before any registration so onDestroy removes the same instance that
    // was added.
    listener = new ExtrasCleanupListener();
    OfflineMediaManager manager = OfflineMediaManager.getInstance();
    // If the service starts before the manager exists, it creates the manager itself, so the
    // listener always has a manager to register with.
    if (manager == null) {
      Log.w("OfflineMediaService", "OfflineMediaService is created before OfflineMediaProxy is initialized.");
      manager = OfflineMediaManager.create(this, OfflineDownloadService.class);
    }
    manager.addListener(listener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    OfflineMediaManager.getInstance().removeListener(listener);
    listener = null;
  }

  @Override
  protected String getContentText(String id) {
    Bundle extras = getItemExtras(id);
    // The notification text is the extras' "title" value, or null when the id has no known extras.
    return extras != null ? extras.getString("title") : null;
  }

  @Override
  protected int getSmallIconResId(String id) {
    return R.drawable.ic_download;
  }

  @Override
  protected PendingIntent getContentIntent(String id) {
    Bundle extras = getItemExtras(id);
    // Only the key's presence is checked, so an item with a "clickable" entry of any value gets a
    // click intent.
    if (extras == null || !extras.containsKey("clickable")) {
      return null;
    }

    Intent intent = new Intent(this, MainActivity.class);
    intent.setAction("android.intent.action.NOTIFICATION_CLICK");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The item id is put after the extras, so it overrides any extra stored under the same key.
    intent.putExtras(extras);
    intent.putExtra("offline_media_item_id", id);
    // The id's hash is the request code, so items with different hashes get separate
    // PendingIntents instead of one replacing another's extras.
    return PendingIntent.getActivity(this, id.hashCode(), intent, NotificationUtil.pendingIntentFlags);
  }

  private void removeItemExtras(String id) {
    itemExtras.remove(id);
  }

  /**
   * Extras are cached so each notification update does not query the manager; unknown ids, and
   * the null id of a notification without downloads, return null and are not cached.
   */
  private Bundle getItemExtras(String id) {
    Bundle result = itemExtras.get(id);
    if (result == null && id != null) {
      OfflineMediaManager.Item item = OfflineMediaManager.getInstance().getDownload(id);
      if (item != null) {
        result = item.extras;
        itemExtras.put(id, result);
      }
    }
    return result;
  }

  public static boolean isServiceDeclared(Context context) {
    // Asking the PackageManager for the service's component info returns normally only when the
    // manifest declares it; NameNotFoundException maps to false.
    try {
      return context.getPackageManager().getServiceInfo(
          new ComponentName(context, OfflineDownloadService.class),
          PackageManager.GET_META_DATA) != null;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Keeps the extras cache in step with the manager; callbacks that do not affect extras are left
   * empty.
   */
  private final class ExtrasCleanupListener implements OfflineMediaManager.DownloadListener {
    @Override
    public void onDownloadChanged(OfflineMediaManager.Item item) {
      // Any change to a download drops its cached extras, so the next notification update re-reads
      // them from the manager.
      removeItemExtras(item.id);
    }

    @Override
    public void onDownloadFailed(OfflineMediaManager.Item item, Exception e) {
      // Only failures leaving the download completed or failed clear the cache; other failures keep
      // the cached extras.
      if (item.state == Download.STATE_COMPLETED || item.state == Download.STATE_FAILED) {
        removeItemExtras(item.id);
      }
    }

    @Override
    public void onIdle() {}

    @Override
    public void onInitialized(boolean success) {}

    @Override
    public void onTracksResolved(String id, Player.TrackInfo[][] tracks, int[] selections) {}

    @Override
    public void onWaitingChanged(boolean waiting) {}

    @Override
    public void onSegmentError(String id, int segmentIndex, IOException e) {}
  }
}
