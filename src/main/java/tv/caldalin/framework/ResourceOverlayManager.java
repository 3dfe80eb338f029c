/*
 * Manages resource overlays for native code. Builtin overlays come from a comma-separated
 * "name:version" string. Downloaded overlays are unpacked from zip archives into
 * files/overlays/<name>/<version>, and a sibling "<version>.ok" file marks each one complete.
 * downloadOverlay admits one download at a time and runs it on a worker thread, where the archive
 * is fetched into a temporary zip, unpacked, marked, registered inactive through nativeAddOverlay
 * and reported through nativeNotifyDownloadStatus. refreshOverlays rebuilds the list, activates
 * the highest version of each name and queues deletion of older installed versions. The volatile
 * downloading flag is shared by the caller's thread, the worker and a seven-minute timeout on the
 * main handler, which clears it to stop a running copy.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.datasource.DefaultHttpDataSource;

import dev.cobalt.util.UsedByNative;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

@UsedByNative
class ResourceOverlayManager {
    /**
     * Single worker thread: downloading, unpacking and every deletion posted to workerHandler run
     * here one at a time, in posting order.
     */
    private final HandlerThread thread = new HandlerThread("ResourceOverlay");
    private final Handler workerHandler;
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the manager. That thread must have a looper, and the download timeout runs on it.
     */
    private final Handler mainHandler;
    private final String overlaysDir, downloadDir;
    /**
     * A CopyOnWriteArrayList lets refreshOverlays and removeOverlay iterate while the worker
     * appends finished downloads, and lets removeOverlay remove an entry inside its for-each loop.
     */
    private final List<OverlayInfo> overlays;
    /**
     * Set by downloadOverlay and cleared by the timeout or when a download ends; the copy and
     * unpack steps check it to detect a timeout.
     */
    private volatile boolean downloading;

    public ResourceOverlayManager(Context context) {
        thread.start();
        workerHandler = new Handler(thread.getLooper());
        mainHandler = new Handler();
        overlaysDir = context.getFilesDir().getAbsolutePath() + "/overlays";
        downloadDir = context.getFilesDir().getAbsolutePath() + "/overlays-download";
        downloadTimeout = this::interruptDownload;
        overlays = new CopyOnWriteArrayList<>();
    }

    public void release() {
    }

    /**
     * Non-static so getPath can read overlaysDir. Builtin overlays have no files, so their path is
     * empty; installed "fonts" version "2.1" resolves to overlaysDir + "/fonts/2.1".
     */
    private final class OverlayInfo {
        public final String name;
        public final String version;
        public final boolean builtin;

        public OverlayInfo(String name, String version, boolean builtin) {
            this.name = name;
            this.version = version;
            this.builtin = builtin;
        }

        public String getPath() {
            return builtin ? "" : overlaysDir + "/" + name + "/" + version;
        }
    }

    private void interruptDownload() {
        Log.w("ResourceOverlayManager", "Active download will be interrupted");
        downloading = false;
    }

    /**
     * Removes the whole temporary download directory, including zips left there by an earlier run.
     */
    private void cleanupOldDownloads() {
        Log.i("ResourceOverlayManager", "cleanup old downloads");
        deleteRecursively(new File(downloadDir));
    }

    private boolean addOverlay(OverlayInfo info, boolean ready) {
        Log.i("ResourceOverlayManager", "add overlay " + info.name + ":" + info.version + " builtin=" + info.builtin + " active=" + ready);
        return nativeAddOverlay(info.name, info.version, info.builtin, ready, info.getPath());
    }

    /**
     * Compares dotted numeric versions segment by segment, and null or empty sorts below any
     * non-empty version. "1.2" vs "1.10" gives -1 because 2 < 10. "1.2" vs "1.2.0" matches over
     * the two shared segments, and then the shorter one is smaller, giving -1. A compared segment
     * that is not an integer makes the versions count as equal.
     */
    private static int compareVersions(String v1, String v2) {
        if (TextUtils.isEmpty(v1)) {
            if (TextUtils.isEmpty(v2)) {
                return 0;
            }
            return -1;
        }
        if (TextUtils.isEmpty(v2)) {
            return 1;
        }
        String[] v1s = v1.split("\\.");
        String[] v2s = v2.split("\\.");
        int result = 0;
        for (int i = 0; i < Math.min(v1s.length, v2s.length); ++i) {
            int n1, n2;
            try {
                n1 = Integer.parseInt(v1s[i]);
                n2 = Integer.parseInt(v2s[i]);
            } catch (NumberFormatException e) {
                return 0;
            }
            if (n1 != n2) {
                result = n1 < n2 ? -1 : 1;
                break;
            }
        }
        if (result != 0 || v1s.length == v2s.length) {
            return result;
        }
        return v1s.length < v2s.length ? -1 : 1;
    }

    /**
     * Streams url into file in 16 KiB chunks and re-checks downloading before each read, so a
     * timeout stops the copy and leaves a partial file; the caller must check the flag afterwards.
     * A read that blocks is bounded only by the media3 default read timeout, and an HTTP error
     * status makes getInputStream throw an IOException.
     */
    private void downloadToFile(File file, String url) throws IOException {
        ensureParentDir(file);
        try (FileOutputStream out = new FileOutputStream(file)) {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setReadTimeout(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS);
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[16384];
                while (downloading) {
                    int r = in.read(buf);
                    if (r == -1) {
                        break;
                    }
                    out.write(buf, 0, r);
                }
            }
        }
    }

    /**
     * Runs on the worker thread. The status sent to native is 0 on success, 1 on an I/O error, 2
     * when the I/O message is "No space left on device", 5 on a timeout and 6 on a zip error. The
     * finally block deletes the temporary zip on every path, including the two timeout returns.
     */
    private void doDownload(String name, String version, String url, int callerData) {
        int status = 0;
        String reason;
        File tmpf = new File(downloadDir + "/" + name + "-" + version + ".zip");
        try {
            try {
                Log.i("ResourceOverlayManager", "download " + name + ":" + version + " from " + url);
                downloadToFile(tmpf, url);
                if (!downloading) {
                    nativeNotifyDownloadStatus(callerData, 5, name + ":" + version + " global timeout (download)");
                    return;
                }
                OverlayInfo info = new OverlayInfo(name, version, false);
                String odir = info.getPath();
                Log.i("ResourceOverlayManager", "unpack downloaded " + name + ":" + version);
                unzipOverlay(tmpf, odir);
                // A timeout here leaves the unpacked directory without its ".ok" marker, so the
                // next scanInstalledOverlays queues it for removal.
                if (!downloading) {
                    nativeNotifyDownloadStatus(callerData, 5, name + ":" + version + " global timeout (unpack)");
                    return;
                }
                // The marker is written only after a complete unpack, and scanInstalledOverlays
                // lists a version directory only when it exists. createNewFile returns false when
                // the file already exists, which reports status 1.
                File mf = new File(odir + ".ok");
                if (!mf.createNewFile()) {
                    throw new IOException("Failed to create mark file");
                }
                overlays.add(info);
                // A new download is registered inactive. A later refreshOverlays activates it only
                // if it is the highest version of its name.
                addOverlay(info, false);
                reason = name + ":" + version + " downloaded";
            } catch (ZipException e) {
                Log.e("ResourceOverlayManager", "failed to finish overlay download (zip)", e);
                status = 6;
                reason = name + ":" + version + " zip error: " + e.getMessage();
            } catch (IOException e) {
                Log.e("ResourceOverlayManager", "failed to finish overlay download (io)", e);
                status = 1;
                if ("No space left on device".equals(e.getMessage())) {
                    status = 2;
                }
                reason = name + ":" + version + " io error: " + e.getMessage();
            }
            nativeNotifyDownloadStatus(callerData, status, reason);
        } finally {
            deleteRecursively(tmpf);
        }
    }

    /**
     * Arms the timeout, runs the download, then clears downloading so the next downloadOverlay is
     * accepted and cancels the pending timeout. If the timeout already fired, removeCallbacks has
     * nothing to remove.
     */
    private void downloadWithTimeout(String name, String version, String url, int callerData) {
        // interrupts the download if it takes longer than 7 minutes
        mainHandler.postDelayed(downloadTimeout, 7 * 60 * 1000);
        doDownload(name, version, url, callerData);
        downloading = false;
        mainHandler.removeCallbacks(downloadTimeout);
    }

    /**
     * Assigned in the constructor to interruptDownload; the same instance is both posted and
     * removed.
     */
    private final Runnable downloadTimeout;

    @UsedByNative
    public synchronized void downloadOverlay(String name, String version, String url, int callerData) {
        if (downloading) {
            nativeNotifyDownloadStatus(callerData, 3, name + ":" + version + " another download is already in progress");
            return;
        }
        downloading = true;
        workerHandler.post(() -> downloadWithTimeout(name, version, url, callerData));
    }

    private native void nativeNotifyDownloadStatus(int callerData, int errorcode, String reason);

    private native boolean nativeAddOverlay(String name, String version, boolean builtin, boolean active, String path);

    /**
     * Builtins are added before installed overlays, so they come first in the list. The first pass
     * finds each name's highest version; get returns null for an unseen name, which
     * compareVersions ranks below any non-empty version.
     */
    public void refreshOverlays(String builtinResources) {
        overlays.clear();
        loadBuiltinOverlays(builtinResources);
        scanInstalledOverlays();
        HashMap<String, String> highestVersions = new HashMap<>();
        for (OverlayInfo info : overlays) {
            String current = highestVersions.get(info.name);
            if (compareVersions(info.version, current) > 0) {
                highestVersions.put(info.name, info.version);
            }
        }
        List<OverlayInfo> obsoleteOverlays = new ArrayList<>();
        for (OverlayInfo info : overlays) {
            String current = highestVersions.get(info.name);
            if (compareVersions(info.version, current) == 0) {
                addOverlay(info, true);
                if (info.builtin) {
                    // no other overlay with the same version matches after a builtin one
                    highestVersions.put(info.name, '9' + info.version);
                }
            } else if (info.builtin) {
                // Older builtins stay registered but inactive; only installed versions are ever
                // deleted.
                addOverlay(info, false);
            } else {
                obsoleteOverlays.add(info);
            }
        }
        overlays.removeAll(obsoleteOverlays);
        for (OverlayInfo info : obsoleteOverlays) {
            workerHandler.post(() -> removeUnusedOverlay(info));
        }
        // Posted after any worker task already queued, so a download running on the worker
        // finishes before the temporary directory is cleared.
        workerHandler.post(this::cleanupOldDownloads);
    }

    private void removeUnusedOverlay(OverlayInfo info) {
        Log.v("ResourceOverlayManager", "remove unused overlay '" + info.name + "' version '" + info.version);
        deleteOverlay(info);
    }

    private static void removeNonReadyOverlay(String name, String version, File overlay) {
        Log.v("ResourceOverlayManager", "remove non-ready overlay '" + name + "' version '" + version);
        deleteRecursively(overlay);
    }

    @UsedByNative
    public void removeOverlay(String name, String version) {
        Log.i("ResourceOverlayManager", "remove overlay " + name + ":" + version);
        for (OverlayInfo info : overlays) {
            if (info.name.equals(name) && info.version.equals(version) && !info.builtin) {
                overlays.remove(info);
                workerHandler.post(() -> removeQueriedOverlay(info));
                break;
            }
        }
    }

    private void removeQueriedOverlay(OverlayInfo info) {
        Log.v("ResourceOverlayManager", "remove queried overlay '" + info.name + "' version '" + info.version);
        deleteOverlay(info);
    }

    /**
     * The result of mkdirs is ignored; a failure shows up as an IOException when the file is
     * opened.
     */
    private static void ensureParentDir(File file) {
        File parent = file.getParentFile();
        if (parent == null) {
            return;
        }
        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Each item must split on ':' into exactly two parts: "ui:1.4" gives name "ui" and version
     * "1.4", while "ui" or "ui:1:4" is logged and skipped.
     */
    private void loadBuiltinOverlays(String resources) {
        if (TextUtils.isEmpty(resources)) {
            return;
        }
        for (String resource : resources.split(",")) {
            String[] rd = resource.split(":");
            if (rd.length != 2) {
                Log.w("ResourceOverlayManager", "Malformed builtin resource definition: " + resource);
                continue;
            }
            overlays.add(new OverlayInfo(rd[0], rd[1], true));
        }
    }

    /**
     * Walks two levels: each directory under overlaysDir is a name, and each of its subdirectories
     * is a version. The ".ok" markers are plain files, so they are skipped as versions.
     */
    private void scanInstalledOverlays() {
        File dir = new File(overlaysDir);
        if (!dir.exists()) {
            return;
        }
        File[] fls = dir.listFiles();
        if (fls == null) {
            return;
        }
        for (File f : fls) {
            if (!f.isDirectory()) {
                continue;
            }
            String name = f.getName();
            File[] fls2 = f.listFiles();
            if (fls2 == null) {
                continue;
            }
            for (File f2 : fls2) {
                if (!f2.isDirectory()) {
                    continue;
                }
                String version = f2.getName();
                File mf = new File(f2.getAbsolutePath() + ".ok");
                if (!mf.exists()) {
                    // A version directory without its marker is incomplete; it is queued for
                    // deletion on the worker instead of listed.
                    workerHandler.post(() -> removeNonReadyOverlay(name, version, f2));
                    continue;
                }
                overlays.add(new OverlayInfo(name, version, false));
            }
        }
    }

    /**
     * The marker is deleted first, so if deleting the directory stops partway, the remains are no
     * longer seen as installed.
     */
    private void deleteOverlay(OverlayInfo info) {
        deleteRecursively(new File(info.getPath() + ".ok"));
        deleteRecursively(new File(info.getPath()));
    }

    /**
     * Depth-first delete that returns true only if every entry was removed; a missing file gives
     * false. The non-short-circuit & still runs the final delete after a child fails.
     */
    private static boolean deleteRecursively(File file) {
        boolean rc = true;
        if (file.isDirectory()) {
            File[] fls = file.listFiles();
            if (fls != null) {
                for (File f : fls) {
                    rc &= deleteRecursively(f);
                }
            }
        }
        return rc & file.delete();
    }

    /**
     * Unpacks source into dest, creating directories as needed. Any failure deletes the whole
     * destination directory and rethrows, so no partial unpack is left.
     */
    private void unzipOverlay(File source, String dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(source))) {
            File outdir = new File(dest);
            outdir.mkdirs();
            byte[] buf = new byte[16384];
            try {
                String outdirStr = outdir.getCanonicalPath();
                ZipEntry e;
                while ((e = in.getNextEntry()) != null) {
                    File f = new File(outdir, e.getName());
                    String fpath = f.getCanonicalPath();
                    // Canonical paths resolve ".." and links, so an entry such as "../x" that
                    // lands outside outdir is rejected as a ZipException. Appending the separator
                    // stops a sibling such as "2.1x" from matching the prefix "2.1", and rejects
                    // an entry that names outdir itself.
                    if (!fpath.startsWith(outdirStr + File.separator)) {
                        throw new ZipException("Malformed archive detected");
                    }
                    if (e.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    ensureParentDir(f);
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        int l;
                        while ((l = in.read(buf)) != -1) {
                            out.write(buf, 0, l);
                        }
                    }
                    in.closeEntry();
                }
            } catch (Exception e) {
                deleteRecursively(outdir);
                throw e;
            }
        }
    }
}
