/*
 * Runs media downloads as a foreground service and shows their progress in a notification. The
 * download manager comes from PlayerUtil, and the notification helper is built for the channel id
 * given to the constructor; both are created on first use and then kept. Subclasses supply the
 * icon, tap intent and text, each chosen by the id of the first download in the list.
 * Requirement-based restarts use the platform job scheduler with the constructor's job id.
 */
package tv.caldalin.smlexoplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

public abstract class DownloadNotificationService extends DownloadService {

    private final String channelId;
    private final int jobId;

    protected DownloadManager downloadManager;
    protected DownloadNotificationHelper notificationHelper;

    public DownloadNotificationService(int foregroundNotificationId, long foregroundNotificationUpdateInterval, String channelId, int channelNameResourceId, int channelDescriptionResourceId, int jobId) {
        super(foregroundNotificationId, foregroundNotificationUpdateInterval, channelId, channelNameResourceId, channelDescriptionResourceId);

        this.channelId = channelId;
        this.jobId = jobId;
    }

    /**
     * Synchronized so that concurrent first calls fetch the manager only once; later calls reuse
     * the stored one.
     */
    private synchronized void ensureDownloadManager() {
        if (downloadManager == null) {
            downloadManager = PlayerUtil.getDownloadManager(this);
        }
    }

    /**
     * The helper is built with the context passed on the first call; contexts passed later are
     * ignored.
     */
    protected synchronized DownloadNotificationHelper getNotificationHelper(Context context) {
        if (notificationHelper == null) {
            notificationHelper = new DownloadNotificationHelper(context, channelId);
        }
        return notificationHelper;
    }

    protected abstract int getSmallIconResId(String mediaId);
    protected abstract PendingIntent getContentIntent(String mediaId);
    protected abstract String getContentText(String mediaId);

    @Override
    protected final DownloadManager getDownloadManager() {
        ensureDownloadManager();
        return downloadManager;
    }

    @Override
    protected final Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // Only the first download's request id picks the notification content; with no downloads
        // all three hooks receive null.
        String mediaId = null;
        if (!downloads.isEmpty()) {
            mediaId = downloads.get(0).request.id;
        }

        return getNotificationHelper(this).buildProgressNotification(
                this,
                getSmallIconResId(mediaId),
                getContentIntent(mediaId),
                getContentText(mediaId),
                downloads,
                notMetRequirements);
    }

    @Override
    @SuppressLint("MissingPermission")
    protected final Scheduler getScheduler() {
        // Below API 21 no scheduler is returned; otherwise each call builds a new
        // PlatformScheduler with the constructor's job id.
        return Util.SDK_INT < 21 ? null : new PlatformScheduler(this, jobId);
    }
}
