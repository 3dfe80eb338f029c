/*
 * Shared helpers that build HTTP data source factories, hold process-wide singletons for
 * downloads, and classify a media URI into an integer content type. A factory takes its user agent
 * and headers from a MediaRequest when it supplies them, and otherwise from the static defaults
 * set by setDefaults or derived from the app label. The database provider, download cache and
 * download manager are created lazily under the class lock, and the manager reuses the other two.
 * detectContentType decides on the spot from the path suffix, the scheme or a given mime type.
 * Otherwise it sends a HEAD request in the background and posts the result to the caller's looper.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.util.Util;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class PlayerUtil {
    /**
     * Created lazily in getDatabaseProvider and shared by the download cache and the download
     * manager.
     */
    private static DatabaseProvider databaseProvider;

    private static Cache downloadCache;

    private static DownloadManager downloadManager;

    private static String defaultUserAgent;
    private static Map<String, String> defaultHeaders;

    public static synchronized HttpDataSource.Factory buildDataSourceFactory(Context context, Player.MediaRequest mediaRequest) {
        // The per-request user agent, when not empty, is sent as the user agent. Otherwise the
        // default is computed once and then reused.
        String userAgent = mediaRequest != null ? mediaRequest.userAgent : null;
        if (TextUtils.isEmpty(userAgent)) {
            // The check runs against the current default, so after setDefaults with a null or
            // empty agent, the next call goes back to the app-label agent.
            if (TextUtils.isEmpty(defaultUserAgent))
                defaultUserAgent = getDefaultUserAgent(context);
            userAgent = defaultUserAgent;
        }
        Map<String, String> headers = mediaRequest != null ? mediaRequest.requestHeaders : null;
        // An empty per-request map counts as absent. If the defaults are also null, no request
        // properties are set.
        if (headers == null || headers.isEmpty()) headers = defaultHeaders;
        DefaultHttpDataSource.Factory factoryBuilder = new DefaultHttpDataSource.Factory();
        factoryBuilder.setUserAgent(userAgent);
        if (headers != null) {
            factoryBuilder.setDefaultRequestProperties(headers);
        }
        return factoryBuilder;
    }

    /**
     * Matching is exact and case-sensitive, and null or any other string, including one with
     * parameters after a semicolon, yields 4. For example, "application/x-mpegURL" gives 2, while
     * "application/x-mpegurl" gives 4.
     */
    private static int contentTypeForMime(String mimeType) {
        if (mimeType == null) {
            return 4;
        }
        android.util.Log.v("CustomUtil", "checking mime: " + mimeType);
        if (mimeType.equals("application/dash+xml") ||
                mimeType.equals("video/vnd.mpeg.dash.mpd")) {
            return 0;
        } else if (mimeType.equals("application/vnd.apple.mpegurl") ||
                mimeType.equals("application/x-mpegURL")) {
            return 2;
        } else if (mimeType.equals("application/x-rtsp")) {
            return 5;
        }
        return 4;
    }

    public static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    public static String getDefaultUserAgent(Context context) {
        return Util.getUserAgent(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }

    public static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            // getExternalFilesDir returns null when external storage is unavailable, so the app's
            // internal files directory is used instead.
            File downloadContentDirectory = context.getExternalFilesDir(null);
            if (downloadContentDirectory == null) {
                downloadContentDirectory = context.getFilesDir();
            }
            File downloadDirectory = new File(downloadContentDirectory, "smlexoplayer_downloads");
            // NoOpCacheEvictor never evicts, so downloaded content stays until it is removed.
            // SimpleCache allows only one instance per folder, which is why this instance is kept
            // static and reused.
            downloadCache = new SimpleCache(
                    downloadDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    /** Returns a {@link DownloadManager}. */
    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            // Built with a null request, so downloads use the user agent and default headers in
            // effect when the manager is first created. Six threads run downloads in parallel.
            downloadManager =
                    new DownloadManager(
                            context,
                            getDatabaseProvider(context),
                            getDownloadCache(context),
                            buildDataSourceFactory(context, null),
                            Executors.newFixedThreadPool(6));
        }
        return downloadManager;
    }

    interface ContentTypeCallback {
        /**
         * tracker is handed back unchanged so the caller can match a result to the request that
         * produced it.
         */
        void onContentTypeDetected(int contentType, int tracker);
    }

    // WARNING: the result may be posted later through a handler instead of being delivered directly.
    // todo: do cancel logic
    static void detectContentType(String uri, String mimeType, final String userAgent, final Map<String, String> headers,
                                  int tracker, boolean skip, final ContentTypeCallback callback) {
        final Uri videoUri = Uri.parse(uri);
        // An empty URI returns without ever calling the callback.
        if (Uri.EMPTY.equals(videoUri))
            return;
        int type = 0;
        String filename = videoUri.getPath();
        String scheme = videoUri.getScheme();
        // The checks run in this order, so the path suffix wins over the scheme: an rtsp URI whose
        // path ends in ".m3u8" gives 2, not 5, and a path ending in "Manifest" gives 1.
        if (filename != null && filename.endsWith(".m3u8")) {
            type = 2;
        } else if (filename != null && filename.endsWith(".mpd")) {
            type = 0;
        } else if (filename != null && (filename.endsWith(".ism") || filename.endsWith("Manifest"))) {
            type = 1;
        } else if (scheme != null && (scheme.equals("udp") || scheme.equals("igmp"))) {
            type = 3; // special case to igmp and udp
        } else if (scheme != null && scheme.equals("rtsp")) {
            type = 5;
        } else if (callback != null && !skip && TextUtils.isEmpty(mimeType) && scheme != null && scheme.startsWith("http")) {
            // no mime type given: ask the server with a HEAD request in the background
            android.util.Log.v("CustomUtil", "check type for uri " + uri);
            // The handler is bound to the calling thread's looper, so the callback runs on that
            // thread once the background request finishes.
            final Handler handler = Util.createHandlerForCurrentLooper();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String mime = requestContentType(uri, userAgent, headers);
                    // A failed or timed-out request gives a null mime, which maps to 4.
                    int t = contentTypeForMime(mime);
                    android.util.Log.i("CustomUtil", "uri " + uri + " is determined to be " + t + " from requested mime type " + mime);
                    handler.post(() -> notifyType(callback, t, tracker));
                    return null;
                }
            }.execute();
            // This branch reports only through the posted callback, while the other branches call
            // back before the method returns, when a callback is given.
            return;
        } else {
            // Reached for non-http schemes, when a mime type is given, when skip is set, or when
            // there is no callback. Without a mime type this yields 4.
            type = contentTypeForMime(mimeType);
        }
        android.util.Log.i("CustomUtil", "uri " + uri + " is determined to be " + type);
        if (callback != null) {
            callback.onContentTypeDetected(type, tracker);
        }
    }

    private static void notifyType(ContentTypeCallback callback, int type, int tracker) {
        callback.onContentTypeDetected(type, tracker);
    }

    public static synchronized void setDefaults(String userAgent, Map<String, String> headers) {
        // Either value may be null, and buildDataSourceFactory then falls back to the app-label
        // agent and to no extra headers.
        defaultUserAgent = userAgent;
        defaultHeaders = headers;
    }

    public static void parseHeadersJson(String headers, Map<String, String> headersHolder) {
        try {
            // A malformed string fails in the constructor before any entry is added, so the holder
            // keeps its contents and only a warning is logged. Entries that already exist under
            // the same name are overwritten.
            JSONObject json = new JSONObject(headers);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                headersHolder.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            android.util.Log.w("CustomUtil", "Failed to parse JSON");
        }
    }

    private static String requestContentType(String url, final String userAgent, final Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // clear Accept-Encoding unless the given headers already set it
            if (!connection.getRequestProperties().containsKey("Accept-Encoding"))
                connection.setRequestProperty("Accept-Encoding", "");
            // HEAD asks only for the response headers, so no body is downloaded just to read
            // Content-Type.
            connection.setRequestMethod("HEAD");
            // todo: put timeout to settings
            connection.setConnectTimeout(500);
            // Both timeouts are 500 ms, so a slow server makes the lookup fail and return null
            // instead of holding the background task.
            connection.setReadTimeout(500);
            connection.connect();
            // This is the raw header value, which is null if the server sends none, and
            // detectContentType maps null to 4.
            return connection.getContentType();
        } catch (IOException e) {
            android.util.Log.e("CustomUtil", "failed to request content type of " + url + ": " + e.toString());
            return null;
        } finally {
            // Runs on success and on failure, after the content type has been read or the error
            // logged.
            if (connection != null)
                connection.disconnect();
        }
    }
}
