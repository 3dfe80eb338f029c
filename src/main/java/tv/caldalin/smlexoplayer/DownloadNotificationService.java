package tv.caldalin.smlexoplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import b1.a_2;

import f0.Util;

import java.util.List;

import y0.r_2;
import y0.t_2;

/**
 * Download service base class that creates the download manager and notification helper lazily and
 * builds notifications through subclass hooks.
 */
public abstract class DownloadNotificationService extends t_2 {

    private final String channelId;
    private final int jobId;

    protected y0.o_2 downloadManager;
    protected r_2 notificationHelper;

    public DownloadNotificationService(int foregroundNotificationId, long foregroundNotificationUpdateInterval, String channelId, int channelNameResourceId, int channelDescriptionResourceId, int jobId) {
        super(foregroundNotificationId, foregroundNotificationUpdateInterval, channelId, channelNameResourceId, channelDescriptionResourceId);

        this.channelId = channelId;
        this.jobId = jobId;
    }

    /**
     * Synchronized so that concurrent callers still create only one manager.
     */
    private synchronized void ensureDownloadManager() {
        if (downloadManager == null) {
            downloadManager = PlayerUtil.getDownloadManager(this);
        }
    }

    protected synchronized r_2 getNotificationHelper(Context context) {
        if (notificationHelper == null) {
            notificationHelper = new r_2(context, channelId);
        }
        return notificationHelper;
    }

    protected abstract int getSmallIconResId(String mediaId);
    protected abstract PendingIntent getContentIntent(String mediaId);
    protected abstract String getContentText(String mediaId);

    @Override
    protected final y0.o_2 o() {
        ensureDownloadManager();
        return downloadManager;
    }

    @Override
    protected final Notification p(List<y0.b_2> downloads, int notMetRequirements) {
        String mediaId = null;
        // The notification is keyed on the first download's media id. It is null when no downloads
        // are active, so subclass hooks must accept null.
        if (!downloads.isEmpty()) {
            mediaId = downloads.get(0).a.f;
        }

        return getNotificationHelper(this).b(
                this,
                getSmallIconResId(mediaId),
                getContentIntent(mediaId),
                getContentText(mediaId),
                downloads,
                notMetRequirements);
    }

    @Override
    @SuppressLint("MissingPermission")
    protected final b1.f_2 s() {
        // Returns no scheduler below API 21.
        return Util.a < 21 ? null : new a_2(this, jobId);
    }
}
