/*
 * Wraps media3's download manager for the player's offline API. addDownload prepares a
 * DownloadHelper and keeps it in the pending map until startDownload. onPrepared reports the
 * tracks per type and, if a start was already asked for, starts the download at once.
 * startDownload turns the chosen positions into track selections per period and builds the
 * download request. For DRM media with a license server url, an offline Widevine license is first
 * fetched on one background thread, and the addition is then posted back to the main looper.
 * media3 events and stored downloads reach the listeners as OfflineMediaManager.Item values.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offline downloads on media3's download manager (shared with the download service through
 * {@link PlayerUtil}). A download is added, its tracks are resolved and reported through
 * {@link OfflineMediaManager.DownloadListener#onTracksResolved}, the caller chooses them with
 * {@link #setRequirements} and starts it with {@link #startDownload}.
 */
final class DownloadManager implements androidx.media3.exoplayer.offline.DownloadManager.Listener {

    private static final String TAG = "DownloadManager";
    /**
     * Static, so the switch applies to every instance.
     */
    private static boolean loggingEnabled;

    private final Context context;
    private final Class<? extends DownloadNotificationService> serviceClass;
    private final androidx.media3.exoplayer.offline.DownloadManager downloadManager;
    /**
     * Copy-on-write, so listeners may be added or removed while an event is being delivered.
     */
    private final CopyOnWriteArrayList<OfflineMediaManager.DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Downloads between addDownload and startDownload or removeDownload, keyed by download id;
     * each entry owns a helper that has to be released.
     */
    private final Map<String, Pending> pending = new HashMap<>();
    /**
     * A single thread, so license requests run one after another and off the calling thread.
     */
    private final ExecutorService licenseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Results from the license thread are posted here, so additions and listener calls for
     * licensed downloads happen on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A download whose tracks are being resolved or chosen. */
    private static final class Pending {
        Player.MediaRequest request;
        /**
         * The caller's extras as parcel bytes; they become the request's data and are read back by
         * toItem.
         */
        byte[] data;
        DownloadHelper helper;
        boolean prepared;
        /** False for progressive media, whose tracks media3 does not list before the download. */
        boolean tracksInfoAvailable;
        boolean startRequested;
        /** Chosen track per type (0 audio, 1 video, 2 text): -1 default, -2 none. */
        int[] choices = {-1, -1, -1};
    }

    DownloadManager(Context context, Class<? extends DownloadNotificationService> serviceClass) {
        // The application context is kept instead of the one passed in.
        this.context = context.getApplicationContext();
        this.serviceClass = serviceClass;
        downloadManager = PlayerUtil.getDownloadManager(this.context);
        // Stays registered until release() removes it.
        downloadManager.addListener(this);
    }

    static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    void addListener(OfflineMediaManager.DownloadListener listener) {
        // Adding the same listener twice has no effect.
        listeners.addIfAbsent(listener);
    }

    void removeListener(OfflineMediaManager.DownloadListener listener) {
        listeners.remove(listener);
    }

    /** Resolves the tracks of the media; they are reported through onTracksResolved. */
    void addDownload(String id, Player.MediaRequest request, Bundle extras) {
        Pending item = new Pending();
        item.request = request;
        item.data = marshall(extras);
        MediaItem mediaItem = MediaSourceBuilder.buildMediaItem(request);
        item.helper = DownloadHelper.forMediaItem(context, mediaItem, new DefaultRenderersFactory(context),
                PlayerUtil.buildDataSourceFactory(context, request));
        // Stored before prepare, so startDownload and removeDownload can find the entry while
        // preparation runs.
        pending.put(id, item);
        if (loggingEnabled) Log.d(TAG, "add download " + id + ": " + request.mediaId);
        item.helper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
                item.prepared = true;
                item.tracksInfoAvailable = tracksInfoAvailable;
                // Without track info, listeners get empty lists and no selections.
                reportTracks(id, tracksInfoAvailable ? helper : null);
                // Carries out a startDownload call that arrived before preparation finished.
                if (item.startRequested) startDownload(id);
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                // A failed preparation drops the entry, so later setRequirements or startDownload
                // calls for this id do nothing.
                pending.remove(id);
                helper.release();
                OfflineMediaManager.Item failed = new OfflineMediaManager.Item();
                failed.id = id;
                failed.uri = request.mediaId;
                failed.state = Download.STATE_FAILED;
                for (OfflineMediaManager.DownloadListener listener : listeners) listener.onDownloadFailed(failed, e);
            }
        });
    }

    /** Chooses the tracks, by their position in the reported lists, for a download not yet started. */
    void setRequirements(String id, int video, int audio, int text) {
        Pending item = pending.get(id);
        if (item != null) {
            // Reordered to the internal audio, video, text order; it has an effect only before
            // startDownload removes the entry.
            item.choices = new int[] {audio, video, text};
        }
    }

    /** Starts a resolved download with the chosen tracks, after fetching its offline license. */
    void startDownload(String id) {
        Pending item = pending.get(id);
        // Unknown ids, and ids already started or removed, are ignored.
        if (item == null) {
            return;
        }
        if (!item.prepared) {
            // Deferred: onPrepared calls this again once the tracks are known.
            item.startRequested = true;
            return;
        }
        // Removed before any work, so a second call for the same id does nothing.
        pending.remove(id);
        DownloadHelper helper = item.helper;
        // Without track info the loop does not run and the helper's own default selection is kept.
        for (int period = 0; item.tracksInfoAvailable && period < helper.getPeriodCount(); period++) {
            DefaultTrackSelector.Parameters.Builder parameters = DownloadHelper.getDefaultTrackSelectorParameters(context).buildUpon();
            Tracks tracks = helper.getTracks(period);
            // Indices 0, 1 and 2 map to media3 track types 1, 2 and 3 (audio, video, text).
            for (int type = 0; type < 3; type++) {
                int choice = item.choices[type];
                if (choice == -2) {
                    // -2 disables the whole type; no position matches it in the loop below.
                    parameters.setTrackTypeDisabled(type + 1, true);
                }
                // Positions count the tracks of this type across groups in order, matching the
                // flattened lists from reportTracks; e.g. with audio groups of 2 and 3 tracks,
                // choice 3 is track 1 of the second group. -1 never matches, so the default stays.
                int position = 0;
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != type + 1) continue;
                    for (int i = 0; i < group.length; i++, position++) {
                        if (position == choice) {
                            // An override for a type replaces any earlier override for that type.
                            parameters.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                        }
                    }
                }
            }
            // Replaces the helper's default selection for this period with the chosen one.
            helper.clearTrackSelections(period);
            helper.addTrackSelection(period, parameters.build());
        }
        DownloadRequest request = helper.getDownloadRequest(id, item.data);
        // Read while the helper is still unreleased, since the track lookup needs it.
        Format drmFormat = item.tracksInfoAvailable ? findDrmFormat(helper) : null;
        Map<String, String> extraParams = item.request.extraParams;
        helper.release();
        // Without DRM, extra params or a license server url, the download is added right away
        // without a key set.
        if (drmFormat == null || extraParams == null || !extraParams.containsKey("server-url")) {
            add(request);
            return;
        }
        licenseExecutor.execute(() -> {
            Map<String, String> headers = new HashMap<>();
            // Optional headers from JSON are sent with the license request.
            if (extraParams.containsKey("request-headers-json")) {
                PlayerUtil.parseHeadersJson(extraParams.get("request-headers-json"), headers);
            }
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers);
            OfflineLicenseHelper licenseHelper = OfflineLicenseHelper.newWidevineInstance(
                    extraParams.get("server-url"), false, httpFactory, new DrmSessionEventListener.EventDispatcher());
            try {
                // Blocks this thread until the license server answers; the key set id is then
                // attached to a copy of the request before it is added.
                byte[] keySetId = licenseHelper.downloadLicense(drmFormat);
                handler.post(() -> add(request.copyWithKeySetId(keySetId)));
            } catch (Exception e) {
                Log.w(TAG, "offline license of " + id + " failed", e);
                OfflineMediaManager.Item failed = toItem(request, Download.STATE_FAILED);
                handler.post(() -> {
                    for (OfflineMediaManager.DownloadListener listener : listeners) listener.onDownloadFailed(failed, e);
                });
            } finally {
                // Released on success and on failure.
                licenseHelper.release();
            }
        });
    }

    private void add(DownloadRequest request) {
        downloadManager.addDownload(request);
        // The download service is started after each addition.
        DownloadService.start(context, serviceClass);
    }

    void pauseAll() {
        downloadManager.pauseDownloads();
    }

    void resumeAll() {
        downloadManager.resumeDownloads();
    }

    void removeDownload(String id) {
        // A pending entry only has its helper released; the manager's removeDownload is called in
        // every case.
        Pending item = pending.remove(id);
        if (item != null) {
            item.helper.release();
        }
        downloadManager.removeDownload(id);
    }

    OfflineMediaManager.Item getDownload(String id) {
        Download download = lookUp(id);
        return download != null ? toItem(download) : null;
    }

    OfflineMediaManager.Item findDownload(String uri) {
        for (Download download : getDownloads()) {
            // Exact string match on the stored uri; the first match wins.
            if (download.request.uri.toString().equals(uri)) {
                return toItem(download);
            }
        }
        return null;
    }

    List<String> getDownloadIds() {
        List<String> ids = new ArrayList<>();
        for (Download download : getDownloads()) {
            ids.add(download.request.id);
        }
        return ids;
    }

    boolean hasDownload(String uri) {
        return findDownload(uri) != null;
    }

    boolean isDownloading() {
        // True only when downloads are not paused and the manager still has work.
        return !downloadManager.getDownloadsPaused() && !downloadManager.isIdle();
    }

    boolean getDownloadsPaused() {
        return downloadManager.getDownloadsPaused();
    }

    boolean isWaitingForRequirements() {
        return downloadManager.isWaitingForRequirements();
    }

    boolean isInitialized() {
        return downloadManager.isInitialized();
    }

    /** The stored request of a download, which MediaSourceBuilder plays from the cache. */
    DownloadRequest getDownloadRequest(String id) {
        Download download = lookUp(id);
        return download != null ? download.request : null;
    }

    private Download lookUp(String id) {
        // An index read error is logged and treated as no download.
        try {
            return downloadManager.getDownloadIndex().getDownload(id);
        } catch (IOException e) {
            Log.w(TAG, "download index failed", e);
            return null;
        }
    }

    void release() {
        downloadManager.removeListener(this);
        // Pending helpers are released; a license task already submitted still runs, because
        // shutdown lets queued tasks finish.
        for (Pending item : pending.values()) {
            item.helper.release();
        }
        pending.clear();
        licenseExecutor.shutdown();
    }

    private List<Download> getDownloads() {
        List<Download> downloads = new ArrayList<>();
        // On an index error the downloads read so far are returned.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.add(cursor.getDownload());
            }
        } catch (IOException e) {
            Log.w(TAG, "download index failed", e);
        }
        return downloads;
    }

    private void reportTracks(String id, DownloadHelper helper) {
        List<List<Player.TrackInfo>> byType = new ArrayList<>();
        int[] selections = {-1, -1, -1};
        for (int type = 0; type < 3; type++) byType.add(new ArrayList<>());
        // Only the first period's tracks are reported.
        if (helper != null && helper.getPeriodCount() > 0) {
            for (Tracks.Group group : helper.getTracks(0).getGroups()) {
                // media3 types 1 to 3 become indices 0 to 2; other types are skipped.
                int type = group.getType() - 1;
                if (type < 0 || type > 2) continue;
                for (int i = 0; i < group.length; i++) {
                    // The selection is the position of the first selected track of each type, e.g.
                    // 1 if the second audio track listed is selected, and -1 when none is.
                    if (group.isTrackSelected(i) && selections[type] == -1) selections[type] = byType.get(type).size();
                    byType.get(type).add(new Player.TrackInfo(group.getTrackFormat(i)));
                }
            }
        }
        Player.TrackInfo[][] tracks = new Player.TrackInfo[3][];
        for (int type = 0; type < 3; type++) tracks[type] = byType.get(type).toArray(new Player.TrackInfo[0]);
        for (OfflineMediaManager.DownloadListener listener : listeners) listener.onTracksResolved(id, tracks, selections);
    }

    private static Format findDrmFormat(DownloadHelper helper) {
        for (int period = 0; period < helper.getPeriodCount(); period++) {
            for (Tracks.Group group : helper.getTracks(period).getGroups()) {
                for (int i = 0; i < group.length; i++) {
                    // The first track found with DRM init data is used for the license request.
                    if (group.getTrackFormat(i).drmInitData != null) return group.getTrackFormat(i);
                }
            }
        }
        return null;
    }

    private static byte[] marshall(Bundle extras) {
        // Null extras give null request data, and toItem then leaves extras unset.
        if (extras == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(extras);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    private static OfflineMediaManager.Item toItem(DownloadRequest request, int state) {
        OfflineMediaManager.Item item = new OfflineMediaManager.Item();
        item.id = request.id;
        item.uri = request.uri.toString();
        item.state = state;
        if (request.data != null && request.data.length > 0) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(request.data, 0, request.data.length);
                // Rewinds after unmarshall so readBundle starts at the beginning.
                parcel.setDataPosition(0);
                // This class's loader resolves any custom Parcelable values in the extras.
                item.extras = parcel.readBundle(DownloadManager.class.getClassLoader());
            } finally {
                parcel.recycle();
            }
        }
        return item;
    }

    private static OfflineMediaManager.Item toItem(Download download) {
        OfflineMediaManager.Item item = toItem(download.request, download.state);
        // Adds the progress figures that a bare request does not carry.
        item.percentDownloaded = download.getPercentDownloaded();
        item.bytesDownloaded = download.getBytesDownloaded();
        item.contentLength = download.contentLength;
        return item;
    }

    // media3 download manager events, handed on to the listeners.

    @Override
    public void onInitialized(androidx.media3.exoplayer.offline.DownloadManager manager) {
        // Always reports successful initialisation.
        for (OfflineMediaManager.DownloadListener listener : listeners) listener.onInitialized(true);
    }

    @Override
    public void onDownloadChanged(androidx.media3.exoplayer.offline.DownloadManager manager, Download download, Exception finalException) {
        // Failed downloads go to onDownloadFailed with their final exception; every other state
        // change goes to onDownloadChanged.
        OfflineMediaManager.Item item = toItem(download);
        for (OfflineMediaManager.DownloadListener listener : listeners) {
            if (download.state == Download.STATE_FAILED) {
                listener.onDownloadFailed(item, finalException);
            } else {
                listener.onDownloadChanged(item);
            }
        }
    }

    @Override
    public void onDownloadRemoved(androidx.media3.exoplayer.offline.DownloadManager manager, Download download) {
        // A removal reaches the listeners as a failure without an error.
        OfflineMediaManager.Item item = toItem(download.request, Download.STATE_REMOVING);
        // The state is reported as removing, whatever state the download had.
        for (OfflineMediaManager.DownloadListener listener : listeners) listener.onDownloadFailed(item, null);
    }

    @Override
    public void onIdle(androidx.media3.exoplayer.offline.DownloadManager manager) {
        for (OfflineMediaManager.DownloadListener listener : listeners) listener.onIdle();
    }

    @Override
    public void onWaitingForRequirementsChanged(androidx.media3.exoplayer.offline.DownloadManager manager, boolean waitingForRequirements) {
        for (OfflineMediaManager.DownloadListener listener : listeners) listener.onWaitingChanged(waitingForRequirements);
    }
}
