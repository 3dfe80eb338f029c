/*
 * Serves native code with Android TV input information and content provider queries. Input lookups
 * and setup launches run on the calling thread. query posts work to a dedicated thread, where
 * queryAndReport turns the cursor into a row array and passes it to nativeOnQueryComplete with the
 * callId and the nativeContext handle that native code stores through setNativeContext. Without
 * the live TV feature, tvInputManager is null and the input calls return empty or false.
 */
package tv.caldalin.framework;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import dev.cobalt.util.UsedByNative;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

class TvManager {
    /**
     * An opaque handle from native code, passed back unchanged on each query callback; it is 0
     * until setNativeContext runs.
     */
    private long nativeContext;
    private final ExtendedStarboardBridge bridge;
    private final TvInputManager tvInputManager;
    private final ContentResolver contentResolver;
    /**
     * Queries run one at a time, in posting order, on this handler's thread.
     */
    private final Handler queryHandler;

    public TvManager(Context context, ExtendedStarboardBridge bridge) {
        this.bridge = bridge;
        contentResolver = context.getContentResolver();
        PackageManager pm = context.getPackageManager();
        tvInputManager = pm.hasSystemFeature(PackageManager.FEATURE_LIVE_TV) ? (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE) : null;
        HandlerThread thread = new HandlerThread("TvManagerQuery");
        thread.start();
        queryHandler = new Handler(thread.getLooper());
    }

    /**
     * Any exception from query, or a null cursor, is reported as a 0×0 array. Otherwise row 0
     * holds the column names and each cursor row follows, so 2 rows of 3 columns give a 3×3 array.
     * Integers arrive as Long, floats as Float and blobs as byte[]; null and unknown types become
     * null.
     */
    private void queryAndReport(long callId, String uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(Uri.parse(uri), projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
        }
        if (cursor == null) {
            nativeOnQueryComplete(nativeContext, callId, new Object[0][0]);
            return;
        }
        // first row holds the column names
        Object[][] result = new Object[1 + cursor.getCount()][cursor.getColumnCount()];
        System.arraycopy(cursor.getColumnNames(), 0, result[0], 0, cursor.getColumnCount());
        for (int i = 1; cursor.moveToNext(); i++) {
            for (int j = 0; j < cursor.getColumnCount(); j++) {
                switch (cursor.getType(j)) {
                    case Cursor.FIELD_TYPE_BLOB:
                        result[i][j] = cursor.getBlob(j);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        result[i][j] = cursor.getFloat(j);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        result[i][j] = cursor.getLong(j);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        result[i][j] = cursor.getString(j);
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                    default:
                        result[i][j] = null;
                }
            }
        }
        cursor.close();
        nativeOnQueryComplete(nativeContext, callId, result);
    }

    @UsedByNative
    private void setNativeContext(long context) {
        nativeContext = context;
    }

    @UsedByNative
    public final List<TvInputInfo> getInputList() {
        return tvInputManager == null
                ? Collections.emptyList()
                : tvInputManager.getTvInputList();
    }

    @UsedByNative
    public final boolean isInputHidden(String id) {
        // TvInputInfo.isHidden needs API 24, so older releases always report the input as not
        // hidden; it also needs the bridge's current activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        if (tvInputManager == null) {
            return false;
        }
        TvInputInfo ti = tvInputManager.getTvInputInfo(id);
        if (ti == null) {
            return false;
        }
        Activity a = bridge.getActivity();
        if (a == null) {
            return false;
        }
        return ti.isHidden(a);
    }

    /**
     * Returns false when there is no TV input service, the id is unknown, the input offers no
     * setup intent or there is no activity to start it from.
     */
    @UsedByNative
    public final boolean launchSetup(String id, String hint) {
        if (tvInputManager == null) {
            return false;
        }
        TvInputInfo ti = tvInputManager.getTvInputInfo(id);
        if (ti == null) {
            return false;
        }
        Intent i = ti.createSetupIntent();
        if (i == null) {
            return false;
        }
        // An empty hint, or the literal text "null", is replaced with the default locale's tag,
        // such as "en-US", before going into the "preferred_locale" extra.
        if (TextUtils.isEmpty(hint) || "null".equals(hint)) {
            hint = Locale.getDefault().toLanguageTag();
        }
        i.putExtra("preferred_locale", hint);
        Activity a = bridge.getActivity();
        if (a == null) {
            return false;
        }
        a.startActivity(i);
        return true;
    }

    private void runQuery(long callId, String uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        queryAndReport(callId, uri, projection, selection, selectionArgs, sortOrder);
    }

    @UsedByNative
    public boolean query(final long callId, final String uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Returns the result of Handler.post, which is false when the query thread's looper is
        // exiting; in that case no callback will come. On success, the callback runs on the query
        // thread.
        return queryHandler.post(() -> runQuery(callId, uri, projection, selection, selectionArgs, sortOrder));
    }

    private native void nativeOnQueryComplete(long nativeContext, long callId, Object[][] result);
}
