/*
 * Lets native code drive offline media downloads through an OfflineMediaManager and sends the
 * manager's download events back to native code. Commands are posted to a private HandlerThread
 * and return at once. Queries go through SyncTask.runAndWait with an executor made from the same
 * handler, and their answers come from the handler side. The manager stays null until init creates
 * one or setNativeContext attaches to an existing instance. Every command and query checks for
 * that null, so calls made before attachment do nothing or return defaults. DownloadListener
 * callbacks forward to native methods, passing the nativeContext value native code set.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import dev.cobalt.util.UsedByNative;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import tv.caldalin.smlexoplayer.OfflineMediaManager;
import tv.caldalin.smlexoplayer.OfflineMediaManager.Item;
import tv.caldalin.smlexoplayer.Player.TrackInfo;

@UsedByNative
class OfflineMediaProxy implements OfflineMediaManager.DownloadListener {
    private static final String TAG = "OfflineMediaProxy";

    private final Context context;
    private final Handler handler;
    private final HandlerThread handlerThread;
    private final boolean available;
    /**
     * Made from the handler and given to SyncTask.runAndWait by every query method, so the queried
     * code runs on the handler side.
     */
    private final SyncTask.TaskExecutor executor;
    /**
     * Written only on the handler thread, in initManager and in the attach posted by
     * setNativeContext, and never reset to null. Callers' threads read it in isInitialized, hence
     * volatile.
     */
    private volatile OfflineMediaManager offlineManager = null;
    /**
     * Zero until native code calls setNativeContext. Every native callback gets this value
     * unchanged.
     */
    private volatile long nativeContext = 0;

    public OfflineMediaProxy(Context context) {
        this.context = context;

        handlerThread = new HandlerThread("PlayerProxyThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
        executor = MainThreadExecutors.createMainExecutor(handler);

        // Computed once from whether OfflineDownloadService is declared, so isAvailable never
        // changes later.
        available = isSupported();
    }

    private boolean isSupported() {
        return OfflineDownloadService.isServiceDeclared(context);
    }

    @UsedByNative
    public boolean isWaitingForRequirements() {
        // Blocks the calling thread until the handler side answers; false while no manager is
        // attached.
        return new SyncTask<>(this::queryWaitingForRequirements).runAndWait(executor);
    }

    // Runs on handler thread!
    private Boolean queryWaitingForRequirements() {
        return offlineManager == null ? Boolean.FALSE : offlineManager.isWaitingForRequirements();
    }

    @UsedByNative
    public boolean isInitialized() {
        // True as soon as a process-wide instance exists, even before this proxy has attached to
        // it.
        return (offlineManager != null || OfflineMediaManager.getInstance() != null);
    }

    @UsedByNative
    public boolean isAvailable() {
        return available;
    }

    @UsedByNative
    public Item getItemBrief(String id) {
        return new SyncTask<>(() -> doGetItemBrief(id)).runAndWait(executor);
    }

    // Runs on handler thread!
    private Item doGetItemBrief(String id) {
        return offlineManager == null ? null : offlineManager.getDownload(id);
    }

    @SuppressWarnings("unchecked")
    @UsedByNative
    public Item[] getAllItems() {
        SyncTask.ObjectArrayHolder result = new SyncTask<>(this::doGetAllItems).runAndWait(executor);
        // Null when no manager is attached, because doGetAllItems then wraps a null array.
        return (Item[])result.values;
    }

    // Runs on handler thread!
    private SyncTask.ObjectArrayHolder doGetAllItems() {
        Log.i(TAG, "get all items");

        if (offlineManager == null) {
            return new SyncTask.ObjectArrayHolder(null);
        }

        // One getDownload lookup per id, with the array in the order getDownloadIds returns.
        List<String> ids = offlineManager.getDownloadIds();
        Item[] array = new Item[ids.size()];

        for (int i = 0; i < array.length; i++) {
            array[i] = offlineManager.getDownload(ids.get(i));
        }

        return new SyncTask.ObjectArrayHolder(array);
    }

    @UsedByNative
    public boolean getDownloadsPaused() {
        return new SyncTask<>(this::doGetDownloadsPaused).runAndWait(executor);
    }

    // Runs on handler thread!
    private Boolean doGetDownloadsPaused() {
        return offlineManager == null ? Boolean.FALSE : offlineManager.getDownloadsPaused();
    }

    @UsedByNative
    public void init(String drmScheme, String[] drmHeaders) {
        // Returns before any setup runs. DRM headers and manager creation happen later on the
        // handler thread.
        handler.post(() -> initManager(drmHeaders, drmScheme));
    }

    private void initManager(String[] drmHeaders, String drmScheme) {
        // Headers are set only when neither this proxy nor a global instance has a manager, so
        // they are in place before create and never replace those of a running manager. Each
        // header entry is split on ":" into the custom-data map.
        if (!isInitialized()) {
            // Setup DRM if any provided
            Map<String, String> drmCustomData = (drmHeaders != null) ?
                    PlayerProxy.parseKeyValueMap(Arrays.asList(drmHeaders), ":") : null;
            OfflineMediaManager.setHeaders(drmScheme, drmCustomData);
        }
        // Initialize OfflineMediaManager if not yet
        if (offlineManager == null) {
            // The listener is added right after assignment, so callbacks only arrive once
            // offlineManager is non-null. Native code is then sent a null item with changed false
            // to signal the attach.
            offlineManager = OfflineMediaManager.create(context, OfflineDownloadService.class);
            offlineManager.addListener(this);
            // notify native manager that we just attached
            nativeOnItemChangedOrRemoved(nativeContext, null, false, null);
        }
    }

    @UsedByNative
    public void download(String id, String config, String[] licenses) {
        // The config is parsed and the licenses are turned into a Bundle on the handler thread.
        // Nothing happens if no manager is attached yet.
        handler.post(() -> doDownload(id, config, licenses));
    }

    // Runs on handler thread!
    private void doDownload(String id, String config, String[] licenses) {
        Log.i(TAG, "download new item " + id);
        if (offlineManager != null) {
            offlineManager.addDownload(id, PlayerProxy.parseSourceConfigWithLicense(config), toBundle(licenses));
        }
    }

    @UsedByNative
    public void pauseDownloads() {
        handler.post(this::doPauseDownloads);
    }

    // Runs on handler thread!
    private void doPauseDownloads() {
        Log.i(TAG, "pause downloads");
        if (offlineManager != null) {
            offlineManager.pauseAll();
        }
    }

    @UsedByNative
    public void resumeDownloads() {
        handler.post(this::doResumeDownloads);
    }

    // Runs on handler thread!
    private void doResumeDownloads() {
        Log.i(TAG, "resume downloads");
        if (offlineManager != null) {
            offlineManager.resumeAll();
        }
    }

    @UsedByNative
    public void cancel(String id) {
        // Ends in the same removeDownload call as remove.
        handler.post(() -> doCancel(id));
    }

    // Runs on handler thread!
    private void doCancel(String id) {
        Log.i(TAG, "cancel offline item " + id);
        if (offlineManager != null) {
            offlineManager.removeDownload(id);
        }
    }

    @UsedByNative
    public void remove(String id) {
        handler.post(() -> doRemoveItem(id));
    }

    // Runs on handler thread!
    private void doRemoveItem(String id) {
        Log.i(TAG, "remove offline item " + id);
        if (offlineManager != null) {
            offlineManager.removeDownload(id);
        }
    }

    @UsedByNative
    public void removeAll() {
        // Removes each id that getDownloadIds lists at the time the task runs.
        handler.post(this::doRemoveAll);
    }

    // Runs on handler thread!
    private void doRemoveAll() {
        Log.i(TAG, "remove all offline items");
        if (offlineManager != null) {
            for (String id : offlineManager.getDownloadIds()) {
                offlineManager.removeDownload(id);
            }
        }
    }

    @UsedByNative
    public void setSelectedTracks(String id, int videoTrack, int audioTrack, int textTrack) {
        // On the handler thread the requirements are stored before startDownload, so the download
        // starts with this selection.
        handler.post(() -> doSelectTracks(id, videoTrack, audioTrack, textTrack));
    }

    // Runs on handler thread!
    private void doSelectTracks(String id, int videoTrack, int audioTrack, int textTrack) {
        Log.i(TAG, "select offline item tracks: id=" + id +
                " video=" + videoTrack + " audio=" + audioTrack + " text=" + textTrack);
        if (offlineManager != null) {
            offlineManager.setRequirements(id, videoTrack, audioTrack, textTrack);
            offlineManager.startDownload(id);
        }
    }

    @UsedByNative
    private void setNativeContext(long context) {
        // Called from native code on its own thread, not the handler thread. The attach below is
        // posted, so offlineManager is only written on the handler thread.
        nativeContext = context;

        // If set and not attached yet, check for an existing offline manager instance and attach to it
        handler.post(() -> {
            // Checked on the handler thread when the task runs. A zero context skips attaching,
            // and an existing manager is kept as is.
            if (nativeContext != 0 && offlineManager == null) {
                // Reuses an existing global instance instead of creating one. If none exists,
                // attachment waits for init.
                OfflineMediaManager instance = OfflineMediaManager.getInstance();

                if (instance != null) {
                    offlineManager = instance;
                    offlineManager.addListener(this);

                    // notify native manager that we just attached
                    notifyItemsChanged();
                }
            }
        });
    }

    // Runs on handler thread!
    private void notifyItemsChanged() {
        // Same null-item attach signal that initManager sends.
        nativeOnItemChangedOrRemoved(nativeContext, null, false, null);
    }

    /**
     * Turns the bundle into alternating key and value strings, e.g. {a=1, b=true} becomes
     * ["a","1","b","true"] in keySet order. A null value becomes "null", and a null bundle gives
     * null.
     */
    @UsedByNative
    private static String[] flatten(Bundle results) {
        if (results == null) {
            return null;
        }

        Set<String> keySet = results.keySet();
        String[] array = new String[keySet.size() * 2];

        int index = 0;

        for (String key : keySet) {
            array[index++] = key;
            array[index++] = String.valueOf(results.get(key));
        }

        return array;
    }

    /**
     * Reverse of flatten: ["k1","v1","k2","v2"] gives {k1=v1, k2=v2}. With an odd length the last
     * key is dropped, e.g. 5 entries give 2 pairs, and a repeated key keeps its later value. Null
     * or empty input gives null.
     */
    private static Bundle toBundle(String[] licenses) {
        if ((licenses == null) || (licenses.length == 0)) {
            return null;
        }

        int count = licenses.length / 2;
        Bundle bundle = new Bundle();

        for (int index = 0; index < count; index++) {
            int offset = index * 2;
            bundle.putString(licenses[offset], licenses[offset + 1]);
        }

        return bundle;
    }

    // DownloadListener implementation
    @Override
    public void onInitialized(boolean initialized) {
        // The flag is not passed on; native code is only told that the requirements state changed.
        nativeOnRequirementsStateChanged(nativeContext);
    }

    @Override
    public void onWaitingChanged(boolean waiting) {
        nativeOnWaitingForRequirementsChanged(nativeContext, waiting);
    }

    @Override
    public void onIdle() {
        // offlineManager is non-null here because the listener is registered only after it is
        // assigned.
        nativeOnDownloadsPausedChanged(nativeContext, offlineManager.getDownloadsPaused());
    }

    @Override
    public void onDownloadChanged(Item item) {
        nativeOnItemChangedOrRemoved(nativeContext, item, true, null);
    }

    @Override
    public void onDownloadFailed(Item item, Exception exception) {
        // Stays null when there is no exception; otherwise it becomes JSON such as
        // {"message":"..."}. changed is false here and true in onDownloadChanged.
        String error = null;

        if (exception != null) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("message", exception.getMessage());
            error = new JSONObject(errorMap).toString();
        }

        nativeOnItemChangedOrRemoved(nativeContext, item, false, error);
    }

    @Override
    public void onTracksResolved(String id, TrackInfo[][] tracks, int[] selected) {
        // Native code takes video, text and audio in that order, fed here from tracks indices 1, 2
        // and 0. Both arrays need at least three entries.
        nativeOnTrackSelectionRequired(nativeContext, id,
                tracks[1], selected[1],
                tracks[2], selected[2],
                tracks[0], selected[0]);
    }

    @Override
    public void onSegmentError(String id, int track, IOException exception) {
        // Same JSON form as onDownloadFailed, but exception must be non-null here, since it is
        // used without a check.
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("message", exception.getMessage());
        String error = new JSONObject(errorMap).toString();
        nativeOnPreparationFailed(nativeContext, id, track, error);
    }

    // Implemented in native code
    private native void nativeOnItemChangedOrRemoved(long context, Item item, boolean changed,
                                                     String error);
    private native void nativeOnWaitingForRequirementsChanged(long context, boolean waiting);
    private native void nativeOnDownloadsPausedChanged(long context, boolean paused);
    private native void nativeOnRequirementsStateChanged(long context);
    private native void nativeOnTrackSelectionRequired(long context, String itemId,
                                                       TrackInfo[] videoTracks, int videoSelected,
                                                       TrackInfo[] textTracks, int textSelected,
                                                       TrackInfo[] audioTracks, int audioSelected);
    private native void nativeOnPreparationFailed(long context, String id, int track, String error);
}
