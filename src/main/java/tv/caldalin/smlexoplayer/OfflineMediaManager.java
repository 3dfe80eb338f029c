package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.exoplayer.offline.Download;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Tracks a download index of {@link Item Items} so that media is available offline.
 */
public final class OfflineMediaManager {

    /**
     * Stays null until create(Context, Class) has run, and again once that instance is released,
     * so getInstance() never returns a released manager.
     */
    private static OfflineMediaManager instance;

    /**
     * Every public instance method forwards to this manager, so its lifetime is the lifetime of
     * the singleton.
     */
    private final DownloadManager downloadManager;

    /**
     * Gets the singleton instance in which can only be obtained if
     * {@link #create(Context, Class)} has been invoked, returns null otherwise
     *
     * @return The singleton instance
     */
    public static OfflineMediaManager getInstance() {
        return instance;
    }

    /**
     * Holds the last known state of a download.
     */
    public static class Item {
        public String id;
        public String uri;
        public int state;
        public float percentDownloaded;
        public long bytesDownloaded;
        public long contentLength;
        public Bundle extras;
    }

    /**
     * Notifies the application of download events.
     */
    public interface DownloadListener {
        /**
         * The state of a download has changed.
         * <p>
         * See {@link DownloadManager#getDownload(String)} on how to query the download from here.
         *
         * @param download The download item
         */
        void onDownloadChanged(Item download);

        /**
         * @param e if not null then describes the download error
         */
        void onDownloadFailed(Item download, Exception e);

        /**
         * Notified when downloads become idle.
         */
        void onIdle();

        void onInitialized(boolean success);

        /**
         * Reports the resolved track information of a download so that tracks can be
         * enabled or disabled before starting the download.
         *
         * @param tracks Available track information.
         * @param selections Selections for the track groups
         */
        void onTracksResolved(String id, Player.TrackInfo[][] tracks, int[] selections);

        void onWaitingChanged(boolean waiting);

        void onSegmentError(String id, int segmentIndex, IOException e);
    }

    /**
     * Private so that the only way to construct an instance is through create(Context, Class),
     * which keeps a single DownloadManager per process.
     */
    private OfflineMediaManager(Context context, Class<? extends DownloadNotificationService> clazz) {
        this.downloadManager = new DownloadManager(context, clazz);
    }

    /**
     * Synchronized on the class so two threads racing on the first call still build only one
     * instance. Once an instance exists, later calls ignore their context and service class and
     * return the existing one.
     */
    public static synchronized OfflineMediaManager create(Context context, Class<? extends DownloadNotificationService> clazz) {
        if (instance == null) {
            instance = new OfflineMediaManager(context, clazz);
        }
        return instance;
    }

    /**
     * Static and synchronized on the same class lock as create, so it never runs at the same
     * moment as instance creation. It does not need an instance and can be called before create.
     * The first argument is the DRM scheme, not a user agent: downloads keep the default one.
     */
    public static synchronized void setHeaders(String drmScheme, Map<String, String> headers) {
        PlayerUtil.setDefaults(null, headers);
    }

    /**
     * Enables or disables logging based on {@code enabled} argument
     *
     * @param enabled True to enable logging
     */
    public static void setLoggingEnabled(boolean enabled) {
        // Static, so it can be called before create and applies without any instance.
        DownloadManager.setLoggingEnabled(enabled);
    }

    /**
     * The listener is passed straight through. Whether duplicates or null are accepted is decided
     * by DownloadManager.
     */
    public void addListener(DownloadListener listener) {
        downloadManager.addListener(listener);
    }

    public void startDownload(String id) {
        downloadManager.startDownload(id);
    }

    public void addDownload(final String id, final Player.MediaRequest request,
                            Bundle extras) {
        downloadManager.addDownload(id, request, extras);
    }

    public boolean isDownloading() {
        return downloadManager.isDownloading();
    }

    public boolean getDownloadsPaused() {
        return downloadManager.getDownloadsPaused();
    }

    public boolean isWaitingForRequirements() {
        return downloadManager.isWaitingForRequirements();
    }

    /**
     * Gets the underlying download manager.
     *
     * @return The download manager
     */
    DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Provides the last known state of the download identified by {@code id}.
     *
     * @param id Unique download id
     */
    public Item getDownload(String id) {
        return downloadManager.getDownload(id);
    }

    public Item findDownload(String uri) {
        return downloadManager.findDownload(uri);
    }

    public List<String> getDownloadIds() {
        return downloadManager.getDownloadIds();
    }

    /** Whether the download with this id has completed, so it plays without the network. */
    public boolean isDownloaded(String id) {
        Item item = downloadManager.getDownload(id);
        return item != null && item.state == Download.STATE_COMPLETED;
    }

    public boolean hasDownload(String uri) {
        return downloadManager.hasDownload(uri);
    }

    public boolean isInitialized() {
        return downloadManager.isInitialized();
    }

    /**
     * Resumes paused downloads.
     */
    public void resumeAll() {
        downloadManager.resumeAll();
    }

    /**
     * Remove the download that associated with {@code id}.
     *
     * @param id The download id, see {@link Item#id}
     */
    public void removeDownload(String id) {
        downloadManager.removeDownload(id);
    }

    public void pauseAll() {
        downloadManager.pauseAll();

    }

    public void removeListener(DownloadListener listener) {
        downloadManager.removeListener(listener);
    }

    /**
     * Releases the inner manager and clears the static instance, so a later create call builds a
     * fresh one.
     */
    public void release() {
        downloadManager.release();
        synchronized (OfflineMediaManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * All four arguments are handed to DownloadManager unchanged. No range checks are done here.
     */
    public void setRequirements(String id, int video, int audio, int text) {
        downloadManager.setRequirements(id, video, audio, text);
    }
}
