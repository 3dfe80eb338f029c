/*
 * Exposes Android device facts, actions and services to a native layer through methods marked
 * @UsedByNative, and forwards Android events back through native callbacks that take stored long
 * handles. The constructor builds the nested package, network, notification, update and
 * orientation managers; init registers the package-sync receiver and creates or reinitializes the
 * front-panel DeviceController; release unregisters that receiver and releases the panel. Native
 * handles start at 0 and are filled by setters, so events sent before a setter runs carry 0. Most
 * methods fetch the activity from the bridge on each call and return a neutral value when it is
 * null. The static platformType and platformFlag in CobaltPackageManager are shared by every
 * instance and by PackageChangesReceiver. They steer which launcher categories are listed, whether
 * icons or banners load, and which added packages are reported.
 */
package tv.caldalin.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import dev.cobalt.util.DisplayUtil;
import dev.cobalt.util.UsedByNative;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import device.DeviceController;

public class AppManager {
    private static final String TAG = "AppManager";

    /**
     * Source of the current activity, the player proxy and the key mapping. Methods read the
     * activity through it on every call, so they see null whenever no activity is attached.
     */
    private final ExtendedStarboardBridge starboardBridge;
    private final Context context;
    /**
     * Null until init runs. Every panel method checks for null, so panel calls made before init do
     * nothing and hasFrontLcdPanel returns false.
     */
    private DeviceController frontLcdPanel;
    /**
     * Optional first source for getSerial. It stays null unless setPlatformService is called, and
     * getSerial then falls through to the Build values.
     */
    private platform.IPlatformSettingsService platformService;

    private final CobaltPackageManager cobaltPackageManager;
    private final NetworkManager networkManager;
    private final CobaltNotificationsManager notificationsManager;
    private final UpdateManager updateManager;
    private final CobaltOrientationEventListener orientationListener;

    /**
     * Created and registered by init. While it is null, release returns false and unregisters
     * nothing.
     */
    private BroadcastReceiver packageSyncReceiver;
    /**
     * Native handles start at 0 and are passed unchanged to the native callbacks, so an event
     * delivered before the matching setter runs carries a 0 handle.
     */
    private long applicationNativeContext = 0;
    private long androidUpdateNativeContext = 0;
    private long displayNativeContext = 0;

    /**
     * Building the nested managers has side effects. CobaltPackageManager registers a
     * package-change receiver, NetworkManager calls NetworkUtil.registerNetworks, and
     * CobaltNotificationsManager may register content observers and always creates the default
     * channel.
     */
    public AppManager(Context context, ExtendedStarboardBridge starboardBridge, ComponentName name,
             boolean startedAsLauncher) {
        this.platformService = null;
        this.packageSyncReceiver = null;
        
        Log.i(TAG, "Init SmlCobaltLib 2.6.9.2");
        this.context = context;
        this.starboardBridge = starboardBridge;
        this.cobaltPackageManager = new CobaltPackageManager(context, starboardBridge, name, startedAsLauncher);
        this.networkManager = new NetworkManager(context);
        this.notificationsManager = new CobaltNotificationsManager(context);
        this.updateManager = new UpdateManager(context);
        this.orientationListener = new CobaltOrientationEventListener(context);
    }

    @UsedByNative
    private boolean areSystemBarsHidden() {
        // Casts the activity to MainActivity, so the bridge's activity has to be one. With no
        // activity the bars are reported as not hidden.
        Context activity = getActivity();
        if (activity == null) {
            return false;
        }
        return ((MainActivity) activity).isImmersiveMode();
    }

    @UsedByNative
    private void cecActive() {
        DeviceController panel = this.frontLcdPanel;
        if (panel != null) {
            panel.cecActive();
        }
    }

    @UsedByNative
    private void cecStandby() {
        DeviceController panel = this.frontLcdPanel;
        if (panel != null) {
            panel.cecStandby();
        }
    }

    @UsedByNative
    private boolean checkIntent(Intent intent) {
        // True only when an activity is attached, the intent is non-null and the package manager
        // resolves it to some activity. Nothing is started.
        Context activity = getActivity();
        return activity != null && intent != null && activity.getPackageManager().resolveActivity(intent, 0) != null;
    }

    @UsedByNative
    private boolean checkIntent(String action) {
        Context activity = getActivity();
        // Same test as the Intent overload, but on a bare intent built from the action. The
        // ternary yields true exactly when an activity resolves.
        return (activity == null || action == null || activity.getPackageManager().resolveActivity(new Intent(action), 0) == null) ? false : true;
    }

    @UsedByNative
    private void closeHdmiOutput() {
        DeviceController panel = this.frontLcdPanel;
        if (panel != null) {
            panel.closeHdmiOutput();
        }
    }

    private Context getActivity() {
        return this.starboardBridge.getActivity();
    }

    @UsedByNative
    private void exit(int exitCode) {
        // Releases the player proxy, finishes the activity, then terminates the whole process with
        // exitCode. Runtime.exit does not return normally, so nothing after a call to exit runs.
        if (this.starboardBridge.getPlayerProxy() != null) {
            this.starboardBridge.getPlayerProxy().release();
        }
        Activity activity = this.starboardBridge.getActivity();
        if (activity != null) {
            activity.finish();
        }
        Runtime.getRuntime().exit(exitCode);
    }

    private String findFingerprintVendor() {
        // Returns the first listed vendor name found as a substring of Build.FINGERPRINT, or null.
        // getVendor falls back to Build.MANUFACTURER on null. The list holds one name.
        String fingerprint = Build.FINGERPRINT;
        for (String vendor : new String[]{"Justek"}) {
            if (fingerprint.contains(vendor)) {
                return vendor;
            }
        }
        return null;
    }

    @UsedByNative
    private boolean factoryReset() {
        Intent intent;
        // Chooses the broadcast by SDK: before 28 the older action, from 28 the newer action aimed
        // at the system package with a reason extra. Returns false only if sendBroadcast throws.
        // Otherwise the result is hasPermissionToFactoryReset, checked after the broadcast has
        // already gone out.
        if (Build.VERSION.SDK_INT < 28) {
            intent = new Intent("android.intent.action.MASTER_CLEAR");
        } else {
            intent = new Intent("android.intent.action.FACTORY_RESET");
            intent.setPackage("android");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("android.intent.extra.REASON", "ResetConfirmFragment");
        }
        try {
            this.context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to issue factory reset!", e);
            return false;
        }
        return hasPermissionToFactoryReset();
    }

    private String getSystemProperty(String key) {
        // Reads a system property through reflection on android.os.SystemProperties. Any failure
        // to find or invoke the method yields null, which getMacAddress turns into an empty
        // string.
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    @UsedByNative
    private String getAndroidId() {
        return Settings.Secure.getString(this.context.getContentResolver(), "android_id");
    }

    @UsedByNative
    private byte[] getAndroidLog() {
        // From SDK 28 the format adds the year to each timestamp. The -d option makes logcat dump
        // the buffer and exit, so readStream reaches end of stream instead of blocking.
        String str = Build.VERSION.SDK_INT < 28 ? "logcat -d -v threadtime" : "logcat -d -v threadtime,year";
        try {
            Process process = Runtime.getRuntime().exec(str);
            try {
                return readStream(process.getInputStream());
            } finally {
                // Closes the process streams and ends the process once its output is read.
                process.destroy();
            }
        } catch (Exception e) {
            // Any failure, whether in exec itself or while reading the output, is logged and gives
            // null rather than a partial log.
            Log.e(TAG, "Exec cmd \"" + str + "\" failed: ", e);
            return null;
        }
    }

    @UsedByNative
    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    @UsedByNative
    private String getBoard() {
        return Build.BOARD;
    }

    @UsedByNative
    private int getBootCount() {
        // The boot_count setting is read only from SDK 24. Older releases and a missing setting
        // both give 0.
        if (Build.VERSION.SDK_INT >= 24) {
            return Settings.Global.getInt(this.context.getContentResolver(), "boot_count", 0);
        }
        return 0;
    }

    @UsedByNative
    private String getBuildFor() {
        // Reads the launching component's meta-data and returns its cobalt.BUILD_FOR string. Any
        // missing step falls back to ALL: no activity, no meta-data, an empty value, or a name
        // that is not found.
        Activity activity = this.starboardBridge.getActivity();
        if (activity != null) {
            PackageManager packageManager = activity.getPackageManager();
            try {
                ActivityInfo activityInfo = packageManager.getActivityInfo(activity.getIntent().getComponent(), 128);
                if (activityInfo != null) {
                    Bundle bundle = activityInfo.metaData;
                    if (bundle != null) {
                        String string = bundle.getString("cobalt.BUILD_FOR");
                        if (!TextUtils.isEmpty(string)) {
                            return string;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        return "ALL";
    }

    @UsedByNative
    private CobaltNotificationsManager getCobaltNotificationsManager() {
        return this.notificationsManager;
    }

    @UsedByNative
    private CobaltOrientationEventListener getCobaltOrientationListener() {
        return this.orientationListener;
    }

    @UsedByNative
    private CobaltPackageManager getCobaltPackageManager() {
        return this.cobaltPackageManager;
    }

    @UsedByNative
    private String getDevice() {
        return Build.DEVICE;
    }

    @UsedByNative
    private String getDeviceName() {
        // device_name is read only from SDK 25; before that an empty string is returned. On later
        // releases the value can be null when the setting is absent.
        return Build.VERSION.SDK_INT >= 25 ? Settings.Global.getString(this.context.getContentResolver(), "device_name") : "";
    }

    @UsedByNative
    private double getDiagonalSizeInInches() {
        Context activity = getActivity();
        if (activity == null) {
            return 0.0d;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) activity.getSystemService("window")).getDefaultDisplay().getRealMetrics(displayMetrics);
        // Physical diagonal in inches from the real pixel size and dpi on each axis, rounded to
        // one decimal. For example, 1920x1080 at 160 dpi gives 12 x 6.75 in, a diagonal of 13.77,
        // and 137.7 rounded to 138, then 13.8.
        return Math.round(Math.sqrt(Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0d) + Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0d)) * 10.0d) / 10.0d;
    }

    @UsedByNative
    private String getExternalFilesDir() {
        String absolutePath;
        // Returns the literal text (null) instead of null when there is no activity, or when
        // external storage is neither mounted nor mounted read-only.
        Context activity = getActivity();
        if (activity == null) {
            return "(null)";
        }
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState)) {
            absolutePath = activity.getExternalFilesDir(null).getAbsolutePath();
        } else {
            absolutePath = null;
        }
        return absolutePath != null ? absolutePath : "(null)";
    }

    @UsedByNative
    private String getFirmwareFingerprint() {
        return Build.FINGERPRINT;
    }

    @UsedByNative
    private String getFirmwareVersion() {
        // Joins three build fields with underscores. Release 11, ID AB12 and incremental 345 give
        // 11_AB12_345.
        return Build.VERSION.RELEASE + "_" + Build.ID + "_" + Build.VERSION.INCREMENTAL;
    }

    @UsedByNative
    private boolean getIsLeanback() {
        // True only with an activity whose package manager reports the leanback software feature.
        Context activity = getActivity();
        if (activity == null) {
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        return packageManager != null && packageManager.hasSystemFeature("android.software.leanback");
    }

    @UsedByNative
    private boolean getIsTvInterfaceActive() {
        // isTvMode is fixed when CobaltPackageManager is built, so a later UI-mode change is not
        // seen here.
        CobaltPackageManager cobaltPackageManager = this.cobaltPackageManager;
        return cobaltPackageManager != null && cobaltPackageManager.isTvMode;
    }

    @UsedByNative
    private String getMacAddress() {
        // Returns the lowercased value of the ro.boot.mac property, or an empty string when the
        // reflective read fails.
        String systemProperty = getSystemProperty("ro.boot.mac");
        return systemProperty != null ? systemProperty.toLowerCase() : "";
    }

    @UsedByNative
    private MediaDrmInfo getMediaDrmInfo() {
        return new MediaDrmInfo();
    }

    @UsedByNative
    private ActivityManager.MemoryInfo getMemoryInfo() {
        Context context;
        // Prefers the activity and falls back to the application context. Returns null only if
        // there is no context or no ActivityManager; otherwise returns a freshly filled
        // MemoryInfo.
        Context activity = getActivity();
        context = activity == null ? this.context : activity;
        if (context == null) {
            return null;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        if (activityManager == null) {
            return null;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    @UsedByNative
    private String getModel() {
        return Build.MODEL;
    }

    @UsedByNative
    private NetworkManager getNetworkManager() {
        return this.networkManager;
    }

    @UsedByNative
    private String getProduct() {
        return Build.PRODUCT;
    }

    @UsedByNative
    private int getRequestedOrientation() {
        // -1 stands for no activity. Otherwise returns the activity's own requested orientation,
        // the same kind of value setRequestedOrientation accepts.
        Context activity = getActivity();
        if (activity == null) {
            return -1;
        }
        return ((Activity) activity).getRequestedOrientation();
    }

    @UsedByNative
    private int getScreenOrientation() {
        // Returns 0 without an activity. Otherwise returns MainActivity's orientation, so the
        // attached activity has to be a MainActivity.
        Context activity = getActivity();
        if (activity == null) {
            return 0;
        }
        return ((MainActivity) activity).getOrientation();
    }

    @UsedByNative
    private int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    @UsedByNative
    @SuppressLint("MissingPermission")
    private String getSerial() {
        // Tries three sources in order, moving on whenever the previous one left the value empty:
        // the platform service, then Build.getSerial from SDK 26, whose exceptions are caught,
        // then Build.SERIAL. The winning value is lowercased, so ABC123 comes back as abc123. The
        // result is an empty string only when every source gave null.
        String str = null;
        platform.IPlatformSettingsService service = this.platformService;
        if (service != null) {
            try {
                str = service.getSerial();
                if (str == null) {
                    Log.w(TAG, "Probably lack of serial API in platform service");
                }
            } catch (Exception e) {
                Log.w(TAG, "Can't get serial from platform service", e);
            }
        }

        if (Build.VERSION.SDK_INT >= 26 && TextUtils.isEmpty(str)) {
            try {
                str = Build.getSerial();
            } catch (Exception e2) {
                Log.w(TAG, "Can't obtain real serial number", e2);
            }
        }
        if (TextUtils.isEmpty(str)) {
            str = Build.SERIAL;
        }
        return str != null ? str.toLowerCase() : "";
    }

    @UsedByNative
    private Map<String, String> getStartupExtras() {
        Intent intent;
        Bundle extras;
        // Copies only Long, Integer and String extras as strings, by comparing the text of each
        // value's class; null values and other types are dropped. Extras {id=42L, title=x,
        // flag=true} give {id=42, title=x}. An empty map, not null, comes back when there is no
        // activity, intent or extras.
        HashMap hashMap = new HashMap();
        Activity activity = this.starboardBridge.getActivity();
        if (activity != null && (intent = activity.getIntent()) != null && (extras = intent.getExtras()) != null) {
            for (String str : extras.keySet()) {
                Object obj = extras.get(str);
                if (obj != null) {
                    String valueOf = String.valueOf(obj.getClass());
                    if ("class java.lang.Long".equals(valueOf) || "class java.lang.Integer".equals(valueOf)) {
                        hashMap.put(str, String.valueOf(obj));
                    } else if ("class java.lang.String".equals(valueOf)) {
                        hashMap.put(str, extras.getString(str));
                    }
                }
            }
        }
        return hashMap;
    }

    @UsedByNative
    private String[] getStoragesList() {
        // Candidate directories are the data directory, /cache and the primary external storage,
        // in that order.
        File[] fileArr = {Environment.getDataDirectory(), new File("/cache"), Environment.getExternalStorageDirectory()};
        ArrayList arrayList = new ArrayList();
        // Adds each absolute path only if the same path is not already listed, keeping first-seen
        // order. If two candidates resolve to the same path, the result has two entries instead of
        // three.
        for (File file : fileArr) {
            boolean z = false;
            Iterator it = arrayList.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (((String)it.next()).equals(file.getAbsolutePath())) {
                        z = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!z) {
                arrayList.add(file.getAbsolutePath());
            }
        }
        return (String[]) arrayList.toArray(new String[0]);
    }

    @UsedByNative
    private Size getSystemDisplaySize() {
        // Without an activity the size is 0 by 0; otherwise the Size comes from DisplayUtil.k.
        if (getActivity() == null) {
            return new Size(0, 0);
        }
        return DisplayUtil.k();
    }

    @UsedByNative
    private UpdateManager getUpdateManager() {
        return this.updateManager;
    }

    @UsedByNative
    private String getVendor() {
        String fingerprintVendor = findFingerprintVendor();
        return fingerprintVendor != null ? fingerprintVendor : Build.MANUFACTURER;
    }

    @UsedByNative
    private int getWifiRssi() {
        // Returns -1 when the SDK is below 23, ACCESS_WIFI_STATE is not granted, or no WifiManager
        // or connection info exists. The result is a signal level, not raw dBm. Below SDK 30 the
        // static method maps RSSI onto 101 levels, 0 to 100. From SDK 30 the instance method uses
        // the device's own level count, so the range differs by release.
        if (Build.VERSION.SDK_INT >= 23 && this.context.checkSelfPermission("android.permission.ACCESS_WIFI_STATE") == 0) {
            WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                return -1;
            }
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null) {
                return -1;
            }
            return Build.VERSION.SDK_INT < 30 ? WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 101) : wifiManager.calculateSignalLevel(connectionInfo.getRssi());
        }
        return -1;
    }

    private boolean launchPackage(Context context, String packageName, String activityName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Uses an explicit component intent when activityName is given, else the package's
            // default launch intent. Returns true only when that launch starts. When no launch
            // intent exists, it opens a store page instead and still returns false, so false does
            // not mean nothing was shown.
            Intent launchIntent = (activityName == null || this.cobaltPackageManager == null) ? packageManager.getLaunchIntentForPackage(packageName) : this.cobaltPackageManager.createLaunchIntent(packageName, activityName);
            if (launchIntent != null) {
                // setFlags replaces, rather than adds to, any flags the launch intent already
                // carried.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                launchIntent.addCategory("android.intent.category.LAUNCHER");
                context.startActivity(launchIntent);
                return true;
            }
            // Fallback chain: first the market: URI, then the web store page if nothing handles
            // market:. If neither resolves, the error is logged. Every path here returns false.
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("market://details?id=");
                sb.append(packageName);
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(sb.toString())));
                return false;
            } catch (ActivityNotFoundException unused) {
                try {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("https://play.google.com/store/apps/details?id=");
                    sb2.append(packageName);
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(sb2.toString())));
                    return false;
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Start Activity error: ", e);
                    return false;
                }
            }
        } catch (ActivityNotFoundException unused2) {
            return false;
        }
    }

    @UsedByNative
    private boolean hasFrontLcdPanel() {
        // False until init has created the panel; after that the panel itself decides.
        DeviceController panel = this.frontLcdPanel;
        return panel != null && panel.hasFrontLcdPanel();
    }

    @UsedByNative
    private boolean hasPermissionToFactoryReset() {
        // Below SDK 23 checkSelfPermission does not exist, so the permission is taken as held.
        // From 23 it must be granted to this context.
        return Build.VERSION.SDK_INT < 23 || this.context.checkSelfPermission("android.permission.MASTER_CLEAR") == 0;
    }

    @UsedByNative
    private boolean hasPermissionToReboot() {
        return Build.VERSION.SDK_INT < 23 || this.context.checkSelfPermission("android.permission.REBOOT") == 0;
    }

    @UsedByNative
    private boolean[] hasPermissions(String[] permissions) {
        int i = 0;
        // Returns null for null input; otherwise one flag per permission, in the same order, with
        // 0 from checkSelfPermission meaning granted. Below SDK 23 every flag is false, unlike
        // hasPermissionToReboot and hasPermissionToFactoryReset, which report true there.
        if (permissions == null) {
            return null;
        }
        boolean[] granted = new boolean[permissions.length];
        if (Build.VERSION.SDK_INT >= 23) {
            while (i < permissions.length) {
                granted[i] = this.context.checkSelfPermission(permissions[i]) == 0;
                i++;
            }
        } else {
            Arrays.fill(granted, false);
        }
        return granted;
    }

    private byte[] readStream(InputStream inputStream) throws IOException {
        // Copies the stream into a byte array in 1024-byte chunks until read returns -1. It blocks
        // until the writer closes the stream, and returns null only for a null stream.
        if (inputStream == null) {
            return null;
        }
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while (true) {
            int read = inputStream.read(buffer, 0, 1024);
            if (read != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            } else {
                return byteArrayOutputStream.toByteArray();
            }
        }
    }

    @UsedByNative
    private boolean isSensorAutoRotationEnabled() {
        // True only when accelerometer_rotation is exactly 1. A missing setting counts as 0.
        return Settings.System.getInt(this.context.getContentResolver(), "accelerometer_rotation", 0) == 1;
    }

    /**
     * Native callbacks. Each takes the handle stored by the matching setter as its first argument,
     * so that handle selects which native context receives the event.
     */
    private native void nativeOnAppEvent(long applicationNativeContext, int event);

    private native void nativeOnGlobalKeyEvent(long applicationNativeContext, int key);

    /**
     * Static so that PackageChangesReceiver, a static nested class, can call it with its own
     * static handle.
     */
    private static native void nativeOnPackageChangesReceived(long applicationNativeContext, int changeType, String packageName);

    private native void nativeOnPackageSyncSelfUpdate(long androidUpdateNativeContext, int state, int result, long progress, long total, long versionCode);

    private native void nativeOnRequestPermissionsResult(long applicationNativeContext, int requestCode, String[] permissions, boolean[] results);

    private native void nativeOnSystemBarsInsetsChanged(long displayNativeContext, int top, int right, int bottom, int left);

    @UsedByNative
    private void openHdmiOutput() {
        DeviceController panel = this.frontLcdPanel;
        if (panel != null) {
            panel.openHdmiOutput();
        }
    }

    @UsedByNative
    private boolean reboot() {
        try {
            // PowerManager.reboot(null) asks for a plain reboot. Without the reboot permission it
            // throws; that is caught and reported as false. True means only that the request was
            // made without an exception.
            PowerManager powerManager = (PowerManager) this.context.getSystemService("power");
            if (powerManager == null) {
                Log.e(TAG, "cannot access PowerManager to reboot");
                return false;
            }
            powerManager.reboot(null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to reboot the device", e);
            return false;
        }
    }

    @UsedByNative
    private void requestPermissions(String[] permissions, int requestCode) {
        // Does nothing for null input or below SDK 23, and with no activity it only logs. The
        // answer comes back through onRequestPermissionsResult, which forwards it to native with
        // the same request code.
        if (permissions == null) {
            return;
        }
        Activity activity = this.starboardBridge.getActivity();
        if (activity == null) {
            Log.w(TAG, "failed to request permissions: no activity");
        } else if (Build.VERSION.SDK_INT >= 23) {
            try {
                activity.requestPermissions(permissions, requestCode);
            } catch (Exception unused) {
                Log.w(TAG, "failed to request permissions");
            }
        }
    }

    @UsedByNative
    private void setDisplayNativeContext(long displayNativeContext) {
        // Stores the handle used by onSystemBarsInsetsChanged and hands it to the orientation
        // listener. Zero sets both and stops there. A non-zero handle with an activity present
        // also asks MainActivity to schedule an insets update.
        this.displayNativeContext = displayNativeContext;
        this.orientationListener.setNativeContext(displayNativeContext);
        if (displayNativeContext == 0) {
            return;
        }
        Context activity = getActivity();
        if (activity == null) {
            return;
        }
        ((MainActivity) activity).scheduleInsetsUpdate();
    }

    @UsedByNative
    private void setFrontLcdPanelClockEnabled(boolean enabled) {
        DeviceController panel = this.frontLcdPanel;
        if (panel != null) {
            panel.setClockEnabled(enabled);
        }
    }

    @UsedByNative
    private void setFrontLcdPanelText(String text) {
        DeviceController panel = this.frontLcdPanel;
        if (panel != null) {
            panel.setText(text);
        }
    }

    @UsedByNative
    private void setRequestedOrientation(int i) {
        // Passes the value straight to Activity.setRequestedOrientation. With no activity the
        // request is dropped.
        Context activity = getActivity();
        if (activity == null) {
            return;
        }
        ((Activity) activity).setRequestedOrientation(i);
    }

    @UsedByNative
    private void setSmlAndroidUpdateNativeContext(long androidUpdateNativeContext) {
        this.androidUpdateNativeContext = androidUpdateNativeContext;
    }

    @UsedByNative
    private void setSmlApplicationNativeContext(long applicationNativeContext) {
        // Besides the field used by app events, key events and permission results, the same handle
        // becomes PackageChangesReceiver's static handle, so package changes reach the same native
        // context.
        this.applicationNativeContext = applicationNativeContext;
        CobaltPackageManager.setPackageNativeContext(applicationNativeContext);
    }

    @UsedByNative
    private void setSystemBarsHidden(boolean hidden) {
        Context activity = getActivity();
        if (activity == null) {
            return;
        }
        ((MainActivity) activity).setImmersiveMode(hidden);
    }

    public boolean init(Context context) {
        // Returns false for a null context. Each call creates a new PackageSyncReceiver, registers
        // it for the four package-sync actions and stores it. The panel is created with getVendor
        // on the first call and reinitialized on later calls.
        if (context == null) {
            return false;
        }
        this.packageSyncReceiver = new PackageSyncReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.caldalin.packagesync.PACKAGE_PROCESSING");
        intentFilter.addAction("tv.caldalin.packagesync.PACKAGE_TO_INSTALL");
        intentFilter.addAction("tv.caldalin.packagesync.PACKAGE_TO_REMOVE");
        intentFilter.addAction("tv.caldalin.packagesync.PACKAGE_DOWNLOADED");
        // Registered through ContextCompat with flag 2. release later unregisters whichever
        // receiver the field holds at that time.
        androidx.core.content.ContextCompat.registerReceiver(context, this.packageSyncReceiver, intentFilter, 2);
        DeviceController panel = this.frontLcdPanel;
        if (panel == null) {
            this.frontLcdPanel = new DeviceController(context.getApplicationContext(), getVendor());
            return true;
        }
        panel.reinit();
        return true;
    }

    public void onActivityStart() {
        // restore re-enables the sensor only if tracking was requested, and pairs with
        // onActivityStop.
        CobaltOrientationEventListener cobaltOrientationEventListener = this.orientationListener;
        if (cobaltOrientationEventListener != null) {
            cobaltOrientationEventListener.restore();
        }
    }

    public void onActivityStop() {
        // suspend disables the sensor and marks the listener suspended, so setSensorTracking calls
        // made while stopped do not turn the sensor on.
        CobaltOrientationEventListener cobaltOrientationEventListener = this.orientationListener;
        if (cobaltOrientationEventListener != null) {
            cobaltOrientationEventListener.suspend();
        }
    }

    public void onAppEvent(int id) {
        // Forwards the event id unchanged, using the application handle.
        nativeOnAppEvent(this.applicationNativeContext, id);
    }

    public void onGlobalKeyEvent(KeyEvent event) {
        // Only events with action 1 are forwarded, so other actions of the same key are dropped.
        // The Android key code is mapped through mapAndroidKeyToSbKey before the call.
        if (event != null && event.getAction() == 1) {
            nativeOnGlobalKeyEvent(this.applicationNativeContext, ExtendedStarboardBridge.mapAndroidKeyToSbKey(event.getKeyCode()));
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Turns each grant code into a boolean, with 0 becoming true, so codes [0, -1] give [true,
        // false]. A null grantResults passes null. permissions is passed through unchanged.
        boolean[] results = null;
        if (grantResults != null) {
            results = new boolean[grantResults.length];
            for (int i = 0; i < grantResults.length; i++) {
                results[i] = grantResults[i] == 0;
            }
        }
        nativeOnRequestPermissionsResult(this.applicationNativeContext, requestCode, permissions, results);
    }

    public void onSystemBarsInsetsChanged(int top, int right, int bottom, int left) {
        // Uses the display handle, not the application handle; it stays 0 until
        // setDisplayNativeContext runs.
        nativeOnSystemBarsInsetsChanged(this.displayNativeContext, top, right, bottom, left);
    }

    public boolean release(Context context) {
        // False when the context is null or init never ran. Otherwise unregisters the stored
        // receiver, releases the panel if one exists, and returns true either way.
        if (context == null || this.packageSyncReceiver == null) {
            return false;
        }
        context.unregisterReceiver(this.packageSyncReceiver);
        DeviceController panel = this.frontLcdPanel;
        if (panel != null) {
            panel.release();
            return true;
        }
        return true;
    }

    public void restartMe() {
        CobaltPackageManager cobaltPackageManager = this.cobaltPackageManager;
        // Goes to the home screen when the app was started as a launcher; otherwise relaunches
        // this activity.
        restartMeOrHome(cobaltPackageManager != null && cobaltPackageManager.startedAsLauncher());
    }

    public void restartMeOrHome(boolean toHome) {
        // With toHome, the MAIN intent carries HOME, so whichever home app resolves is started.
        // Otherwise it targets this activity's own class under LAUNCHER. Without an activity it
        // only exits, with code 0.
        Context activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "Can't restart without activity context, just exit");
            exit(0);
            return;
        }
        Intent intent = new Intent("android.intent.action.MAIN");
        if (toHome) {
            intent.addCategory("android.intent.category.HOME");
        } else {
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setClass(activity, activity.getClass());
        }
        startAndExit(activity, intent, 0);
    }

    public void setPlatformService(platform.IPlatformSettingsService platformService) {
        this.platformService = platformService;
    }

    private void startAndExit(Context context, Intent intent, int exitCode) {
        // The new task is started before the process exits, so the exit cannot prevent the launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        exit(exitCode);
    }

    @UsedByNative
    private boolean launchApp(String packageName, String activityName) {
        // False with no activity or a null package name. Otherwise returns the result of
        // launchPackage, where a null activityName selects the default launch intent.
        Context activity = getActivity();
        if (activity == null || packageName == null) {
            return false;
        }
        return launchPackage(activity, packageName, activityName);
    }

    @UsedByNative
    private boolean launchAppInfo(String packageName) {
        Context activity = getActivity();
        if (activity == null || packageName == null) {
            return false;
        }
        try {
            // Opens the system app-details screen for the package through a package: URI, for
            // example package:com.example.app.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + packageName));
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Start Activity error: ", e);
            return false;
        }
    }

    @UsedByNative
    private boolean launchGlobalSearch(boolean global) {
        Context activity = getActivity();
        if (activity == null) {
            return false;
        }
        try {
            // ASSIST intent whose search_type extra is 2 for global search and 1 otherwise. Only
            // ActivityNotFoundException is caught.
            Intent intent = new Intent("android.intent.action.ASSIST").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("search_type", global ? 2 : 1);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Start Activity error: ", e);
            return false;
        }
    }

    @UsedByNative
    private boolean launchIntent(Intent intent) {
        // Starts the given intent from the activity. Only ActivityNotFoundException becomes false;
        // any other exception from startActivity propagates.
        Context activity = getActivity();
        if (activity == null || intent == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Start Activity error: ", e);
            return false;
        }
    }

    @UsedByNative
    private boolean launchIntent(String action) {
        // Builds a bare intent from the action, with no data, category or flags, then starts it as
        // the Intent overload does.
        Context activity = getActivity();
        if (activity == null || action == null) {
            return false;
        }
        try {
            activity.startActivity(new Intent(action));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Start Activity error: ", e);
            return false;
        }
    }

    /**
     * Tracks the TV notification provider's notifications by sbn_key, each with a read flag, and
     * reports changes to native. available is fixed at construction; it needs the notifications
     * permission, a resolvable panel activity and successful observer registration. Without it,
     * getTotalNum and getUnreadNum return 0 and showPanel does nothing, while channel and
     * notification calls still work.
     */
    @UsedByNative
    private static class CobaltNotificationsManager {
        public static final String COLUMN_SBN_KEY = "sbn_key";
        /**
         * countUri yields a single count row. notificationsUri is both queried and observed, while
         * tvRecommendationsUri is only observed.
         */
        private static final Uri countUri = Uri.parse("content://com.android.tv.notifications.NotificationContentProvider/notifications/count");
        private static final Uri notificationsUri = Uri.parse("content://com.android.tv.notifications.NotificationContentProvider/notifications");
        private static final Uri tvRecommendationsUri = Uri.parse("content://com.google.android.tvrecommendations.NotificationContentProvider/notifications");
        private final boolean available;
        private final Context notificationContext;
        /**
         * Maps each key to a read flag, where false means unread. The observer and markAllAsRead
         * write it under the manager's lock.
         */
        private final Map<String, Boolean> notificationMap;
        private long nativeContext;
        private int unreadCount;

        /**
         * Order matters here. refreshUnreadCount fills the map with the current keys, then
         * markAllAsRead flags them read, so notifications present at start never count as unread.
         * createDefaultChannel runs whether or not the panel exists.
         */
        public CobaltNotificationsManager(Context context) {
            boolean z = false;
            this.notificationContext = context;
            this.notificationMap = new HashMap();
            boolean hasNotificationsPanel = hasNotificationsPanel(context);
            if (hasNotificationsPanel) {
                refreshUnreadCount();
                // nativeContext is still 0 at this point, so this first change report carries a
                // zero handle.
                markAllAsRead();
                try {
                    ContentObserver contentObserver = new ContentObserver(new Handler()) {
                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            super.onChange(selfChange, uri);
                            Log.v(AppManager.TAG, "notifications changed! selfChange=" + selfChange + " uri=" + uri);
                            // Locks the manager, as markAllAsRead does, so the two do not
                            // change the map at once.
                            synchronized (CobaltNotificationsManager.this) {
                                CobaltNotificationsManager.this.refreshUnreadCount();
                            }
                            CobaltNotificationsManager.this.nativeOnNotificationsChanged(CobaltNotificationsManager.this.nativeContext);
                        }
                    };
                    // Observes both providers, including descendant URIs. If registration throws,
                    // the manager becomes unavailable even though the panel activity resolves.
                    context.getContentResolver().registerContentObserver(notificationsUri, true, contentObserver);
                    context.getContentResolver().registerContentObserver(tvRecommendationsUri, true, contentObserver);
                } catch (Exception e) {
                    Log.e(AppManager.TAG, "Failed to register notifications content observer", e);
                    hasNotificationsPanel = false;
                }
                z = hasNotificationsPanel;
            }
            this.available = z;
            FirebaseMsgService.createDefaultChannel(context);
        }

        private static boolean hasNotificationsPanel(Context context) {
            // Requires ACCESS_NOTIFICATIONS from SDK 23, plus an activity that resolves the
            // OPEN_NOTIFICATIONS_PANEL action.
            if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission("android.permission.ACCESS_NOTIFICATIONS") != 0) {
                return false;
            }
            Intent intent = new Intent("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL");
            return context.getPackageManager().resolveActivity(intent, 65536) != null;
        }

        private void refreshUnreadCount() {
            // Rebuilds state from the provider. Keys no longer listed are dropped, new keys are
            // added as unread, and known keys keep their flag; then the unread flags are counted.
            // With {a=read, b=unread} and a query returning b and c, the map becomes {b=unread,
            // c=unread} and the count 2. A failed query leaves the set empty, which clears the map
            // and gives 0.
            String[] strArr = {COLUMN_SBN_KEY};
            HashSet<String> hashSet = new HashSet<>();
            try {
                Cursor query = this.notificationContext.getContentResolver().query(notificationsUri, strArr, null, null, null);
                if (query != null) {
                    try {
                        int columnIndex = query.getColumnIndex(COLUMN_SBN_KEY);
                        while (query.moveToNext()) {
                            hashSet.add(query.getString(columnIndex));
                        }
                    } catch (Throwable th) {
                        // Closes the cursor when reading throws, records any close failure as
                        // suppressed, then rethrows to the outer catch.
                        try {
                            query.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                }
                if (query != null) {
                    query.close();
                }
            } catch (Exception e) {
                Log.e(AppManager.TAG, "No permissions to get notifications", e);
            }
            this.notificationMap.keySet().retainAll(hashSet);
            Iterator<String> it = hashSet.iterator();
            while (it.hasNext()) {
                String next = it.next();
                if (!this.notificationMap.containsKey(next)) {
                    this.notificationMap.put(next, false);
                }
            }
            int i = 0;
            for (Map.Entry<String, Boolean> entry : this.notificationMap.entrySet()) {
                if (!entry.getValue()) {
                    i++;
                }
            }
            this.unreadCount = i;
        }

        private native void nativeOnNotificationsChanged(long nativeContext);

        @UsedByNative
        public boolean canScheduleExactAlarms() {
            // Before SDK 31 exact alarms need no special grant, so true is returned. From 31 the
            // AlarmManager decides.
            if (Build.VERSION.SDK_INT < 31) {
                return true;
            }
            return ((AlarmManager) this.notificationContext.getSystemService("alarm")).canScheduleExactAlarms();
        }

        @UsedByNative
        public int cancelNotification(int notificationId) {
            return NotificationUtil.cancelNotification(this.notificationContext, notificationId);
        }

        @UsedByNative
        public void createNotificationChannel(String channelId, String channelName, String channelDescription, int importance) {
            NotificationUtil.createChannel(this.notificationContext, channelId, channelName, channelDescription, importance);
        }

        @UsedByNative
        public int getTotalNum() {
            // Reads the count column from the first row of countUri. Returns 0 when unavailable,
            // when the cursor is null or empty, or when the query throws. This total comes from
            // the provider, not from notificationMap.
            if (!this.available) {
                return 0;
            }
            try {
                Cursor query = this.notificationContext.getContentResolver().query(countUri, null, null, null, null);
                if (query != null) {
                    try {
                        if (query.moveToFirst()) {
                            int i = query.getInt(query.getColumnIndex("count"));
                            query.close();
                            return i;
                        }
                    } catch (Throwable th) {
                        try {
                            query.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                }
                if (query != null) {
                    query.close();
                }
                return 0;
            } catch (Exception e) {
                Log.e(AppManager.TAG, "No permissions to get notifications", e);
                return 0;
            }
        }

        @UsedByNative
        public int getUnreadNum() {
            // Returns the count cached by the last refresh or markAllAsRead, without a fresh
            // query; 0 when unavailable.
            if (this.available) {
                return this.unreadCount;
            }
            return 0;
        }

        @UsedByNative
        public boolean isAvailable() {
            return this.available;
        }

        @UsedByNative
        public void markAllAsRead() {
            // Flags every key currently known as read and zeroes the count; keys that appear in a
            // later refresh start out unread. Native is notified outside the lock, even when
            // nothing was unread.
            synchronized (this) {
                // Putting a value for an existing key is not a structural change to a HashMap, so
                // updating during keySet iteration does not throw ConcurrentModificationException.
                for (String str : this.notificationMap.keySet()) {
                    this.notificationMap.put(str, true);
                }
                this.unreadCount = 0;
            }
            nativeOnNotificationsChanged(this.nativeContext);
        }

        @UsedByNative
        public int sendNotification(SmlNotification notification, int notificationId) {
            // Returns -1 for null, and -2 when channel_id is empty or names no existing channel;
            // otherwise returns the result of showNotificationDelayed. delay_ms and exact_alarm
            // default to 0 and false. So {channel_id=news, delay_ms=5000} passes delay 5000 with
            // exact false.
            if (notification == null) {
                return -1;
            }
            String str = notification.get("channel_id");
            if (!TextUtils.isEmpty(str) && NotificationUtil.getChannel(this.notificationContext, str) != null) {
                String str2 = notification.get("delay_ms");
                int i = 0;
                if (!TextUtils.isEmpty(str2)) {
                    i = PlayerProxy.parseIntOr(str2, 0);
                }
                String str3 = notification.get("exact_alarm");
                boolean z = false;
                if (!TextUtils.isEmpty(str3)) {
                    z = PlayerProxy.parseBooleanOr(str3, false);
                }
                // Passes the notification's own map as the values, with a new empty map as the
                // other map argument.
                return NotificationUtil.showNotificationDelayed(this.notificationContext, notification.values, new HashMap(),
                        str, notificationId, i, z);
            }
            return -2;
        }

        @UsedByNative
        public void setNativeContext(long nativeContext) {
            this.nativeContext = nativeContext;
        }

        @UsedByNative
        public void showPanel() {
            // Does nothing when unavailable. Marks everything read before opening the panel, so
            // the unread count is already 0 and native has already been notified when the panel
            // appears.
            if (!this.available) {
                return;
            }
            markAllAsRead();
            Intent intent = new Intent("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL");
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that may not be
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.notificationContext.startActivity(intent);
        }

        /**
         * String key/value bag for sendNotification, which reads channel_id, delay_ms and
         * exact_alarm and passes the whole map on.
         */
        @UsedByNative
        private static class SmlNotification {
            private final HashMap<String, String> values;

            private SmlNotification() {
                this.values = new HashMap<>();
            }

            public String get(String str) {
                return this.values.get(str);
            }

            public void put(String str, String str2) {
                this.values.put(str, str2);
            }
        }
    }

    /**
     * Turns package broadcasts into native change events of type 0 for added, 1 for changed and 2
     * for removed. The handle is static, shared by all instances, and set through
     * CobaltPackageManager.setPackageNativeContext.
     */
    @UsedByNative
    private static class PackageChangesReceiver extends BroadcastReceiver {
        private static long nativeContext = 0;
        private final ComponentName component;

        private PackageChangesReceiver(ComponentName cobaltComponent) {
            // Resets the shared static handle to 0, so a receiver created after
            // setSmlApplicationNativeContext would erase that handle. The handle has to be set
            // after construction.
            nativeContext = 0;
            this.component = cobaltComponent;
        }

        private static void setNativeContext(long nativeContext) {
            PackageChangesReceiver.nativeContext = nativeContext;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName;
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Uri data = intent.getData();
            // The package name is the scheme-specific part of the data URI, so
            // package:com.example.app gives com.example.app. A null action, or a name that is null
            // or empty, is logged and ignored.
            if (action == null || (packageName = data.getSchemeSpecificPart()) == null || packageName.isEmpty()) {
                Log.e(TAG, new StringBuilder().append("Received empty intent. Action ").append(action == null ? "N/A" : action).toString());
                return;
            }
            // Added packages are skipped when platformType is 2 and they have no leanback launcher
            // activity. Added or changed events for this app's own package are skipped. Removals
            // are always reported, this app's own included.
            if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
                if (CobaltPackageManager.platformType == 2 && !CobaltPackageManager.hasLauncherActivity(context, packageName, "android.intent.category.LEANBACK_LAUNCHER")) {
                    return;
                }
                if (packageName.equals(this.component.getPackageName())) {
                    return;
                }
                nativeOnPackageChangesReceived(nativeContext, 0, packageName);
            } else if ("android.intent.action.PACKAGE_CHANGED".equals(action)) {
                if (packageName.equals(this.component.getPackageName())) {
                    return;
                }
                nativeOnPackageChangesReceived(nativeContext, 1, packageName);
            } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                nativeOnPackageChangesReceived(nativeContext, 2, packageName);
            }
        }
    }

    /**
     * Lists launchable apps with their metadata, reports launcher status, and registers a
     * PackageChangesReceiver. platformType and platformFlag are static, so setPlatformType on any
     * instance changes listing, icon and banner loading, and the receiver's added-package check
     * for all of them.
     */
    @UsedByNative
    private static class CobaltPackageManager {
        /**
         * 0 until setPlatformType stores 1 or 2. While it is 0, both application-list methods
         * return null.
         */
        private static int platformType = 0;
        private static boolean platformFlag = false;
        private final Context packageContext;
        private final int densityDpi;
        private final boolean isTvMode;
        private final ComponentName launcherComponent;
        private final PackageManager packageManager;
        private final ExtendedStarboardBridge packageStarboardBridge;
        private final boolean startedAsLauncher;

        private CobaltPackageManager(Context context, ExtendedStarboardBridge starboardBridge, ComponentName cobaltComponent, boolean asLauncher) {
            this.packageContext = context;
            this.packageManager = this.packageContext.getPackageManager();
            this.packageStarboardBridge = starboardBridge;
            this.launcherComponent = cobaltComponent;
            this.startedAsLauncher = asLauncher;
            // Density is captured once and used by drawableToPng to pick the image variant, so
            // later density changes are not seen.
            this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService("uimode");
            this.isTvMode = uiModeManager != null && uiModeManager.getCurrentModeType() == 4;
            PackageChangesReceiver packageChangesReceiver = new PackageChangesReceiver(cobaltComponent);
            IntentFilter intentFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
            intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
            intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            intentFilter.addDataScheme("package");
            // Registered on the given context with flag 4. No reference to the receiver is kept.
            androidx.core.content.ContextCompat.registerReceiver(context, packageChangesReceiver, intentFilter, 4);
        }

        @UsedByNative
        private boolean canBeLauncher() {
            // True when started as a launcher. Otherwise queries HOME/DEFAULT activities, takes
            // the first result's priority as the bar, and returns true if any entry from this
            // package has a priority at least that high. Priorities [10, 0] with this app second
            // give false, [0, 0] give true, and an empty result gives false.
            if (startedAsLauncher()) {
                return true;
            }
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.addCategory("android.intent.category.DEFAULT");
            List<ResolveInfo> queryIntentActivities = this.packageManager.queryIntentActivities(intent, 65536);
            if (queryIntentActivities == null || queryIntentActivities.isEmpty()) {
                return false;
            }
            String packageName = this.packageContext.getPackageName();
            int i = queryIntentActivities.get(0).priority;
            Iterator<ResolveInfo> it = queryIntentActivities.iterator();
            while (it.hasNext()) {
                ResolveInfo next = it.next();
                if (next.priority >= i && packageName.equals(next.activityInfo.packageName)) {
                    return true;
                }
            }
            return false;
        }

        private byte[] drawableToPng(Resources resources, int resourceId) {
            // Loads the drawable at this device's density and retries with density 0 if that gives
            // null. A BitmapDrawable's bitmap is used directly; any other drawable is drawn onto a
            // new ARGB_8888 bitmap of its intrinsic size. Returns PNG bytes, or null when no
            // drawable loads.
            Drawable drawableForDensity = resources.getDrawableForDensity(resourceId, this.densityDpi);
            if (drawableForDensity == null && (drawableForDensity = resources.getDrawableForDensity(resourceId, 0)) == null) {
                return null;
            }
            Bitmap bitmap = drawableForDensity instanceof BitmapDrawable ? ((BitmapDrawable) drawableForDensity).getBitmap() : Bitmap.createBitmap(drawableForDensity.getIntrinsicWidth(), drawableForDensity.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            if (!(drawableForDensity instanceof BitmapDrawable)) {
                Canvas canvas = new Canvas(bitmap);
                drawableForDensity.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawableForDensity.draw(canvas);
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }

        @UsedByNative
        private AppInfo[] getApplicationsList() {
            // A null package name means no package filter, so every matching app is listed.
            return getApplicationsListForPackage(null);
        }

        @UsedByNative
        private AppInfo[] getApplicationsListForPackage(String packageName) {
            List<ResolveInfo> list;
            // Type 0 returns null. Type 1 uses LAUNCHER or, in TV mode, LEANBACK_LAUNCHER with
            // fallbacks. Type 2 uses only LEANBACK_LAUNCHER.
            int i = platformType;
            if (i == 0) {
                return null;
            }
            String str2 = "android.intent.category.LAUNCHER";
            if (i == 1) {
                if (this.isTvMode) {
                    str2 = "android.intent.category.LEANBACK_LAUNCHER";
                }
                List<ResolveInfo> queryLauncherActivities = queryLauncherActivities(str2, packageName);
                if (!this.isTvMode) {
                    list = queryLauncherActivities;
                } else if (queryLauncherActivities == null || queryLauncherActivities.isEmpty()) {
                    list = queryLauncherActivities("android.intent.category.LAUNCHER", packageName);
                } else if (packageName == null) {
                    // On TV, add regular launcher apps that have no leanback entry
                    HashSet hashSet = new HashSet();
                    for (ResolveInfo resolveInfo : queryLauncherActivities) {
                        hashSet.add(resolveInfo.activityInfo.packageName);
                    }
                    // packageName is null in this branch, so this query is unfiltered too. A
                    // package with both kinds of entry appears only through its leanback activity.
                    List<ResolveInfo> queryLauncherActivities2 = queryLauncherActivities("android.intent.category.LAUNCHER", null);
                    if (queryLauncherActivities2 != null) {
                        for (ResolveInfo resolveInfo2 : queryLauncherActivities2) {
                            if (!hashSet.contains(resolveInfo2.activityInfo.packageName)) {
                                queryLauncherActivities.add(resolveInfo2);
                            }
                        }
                    }
                    list = queryLauncherActivities;
                } else {
                    list = queryLauncherActivities;
                }
            } else {
                list = queryLauncherActivities("android.intent.category.LEANBACK_LAUNCHER", packageName);
            }
            if (list == null || list.isEmpty()) {
                Log.w(TAG, "Can't obtain applications list");
                return null;
            }
            Log.i(AppManager.TAG, "Load " + list.size() + " packages...");
            // The array matches the list length. The slot for this app's own launcher component
            // (same package and class) and any null ResolveInfo stay null, so callers see null
            // slots rather than a shorter array.
            AppInfo[] appInfoArr = new AppInfo[list.size()];
            for (int i2 = 0; i2 < list.size(); i2++) {
                ResolveInfo resolveInfo3 = list.get(i2);
                if (resolveInfo3 != null && (!resolveInfo3.activityInfo.packageName.equals(this.launcherComponent.getPackageName()) || !resolveInfo3.activityInfo.name.equals(this.launcherComponent.getClassName()))) {
                    appInfoArr[i2] = buildAppInfo(resolveInfo3);
                }
            }
            return appInfoArr;
        }

        @UsedByNative
        private String getPackageName() {
            return this.packageContext.getPackageName();
        }

        @UsedByNative
        private String getVersion() {
            return getPackageVersion(getPackageName());
        }

        private String getPackageVersion(String pkgName) {
            // Returns the version name, or an empty string when the package is not found.
            // versionName itself can be null.
            String str = "";
            try {
                PackageInfo packageInfo = this.packageManager.getPackageInfo(pkgName, 0);
                return packageInfo != null ? packageInfo.versionName : str;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(AppManager.TAG, "Can't get app info.", e);
                return str;
            }
        }

        private static boolean hasLauncherActivity(Context context, String packageName, String category) {
            // True when at least one activity answers MAIN with the category, limited to
            // packageName when it is non-null. False for a null context.
            if (context == null) {
                return false;
            }
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory(category);
            if (packageName != null) {
                intent.setPackage(packageName);
            }
            List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, 0);
            return queryIntentActivities != null && queryIntentActivities.size() > 0;
        }

        @UsedByNative
        private boolean isMyLauncherDefault() {
            // Collects the preferred activities matching a MAIN/HOME filter and returns true if
            // any belongs to this package. It reports whether a stored preference points home at
            // this app, not whether the app could serve as home.
            IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");
            intentFilter.addCategory("android.intent.category.HOME");
            ArrayList arrayList = new ArrayList();
            arrayList.add(intentFilter);
            String packageName = this.packageContext.getPackageName();
            ArrayList arrayList2 = new ArrayList();
            this.packageManager.getPreferredActivities(arrayList, arrayList2, null);
            Iterator<ComponentName> it = arrayList2.iterator();
            while (it.hasNext()) {
                if (packageName.equals(it.next().getPackageName())) {
                    return true;
                }
            }
            return false;
        }

        private AppInfo buildAppInfo(ResolveInfo resolveInfo) {
            // Fills label and version first, then removable, icon and banner. A
            // NameNotFoundException or Resources.NotFoundException stops at that step, and the
            // partly filled AppInfo is still returned.
            AppInfo appInfo = new AppInfo(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            appInfo.setLabel(resolveInfo.loadLabel(this.packageManager).toString());
            appInfo.setVersionName(getPackageVersion(appInfo.getPackageName()));
            try {
                // Removable when none of the bits in mask 129 are set in the application's flags.
                appInfo.setRemovable((this.packageManager.getApplicationInfo(appInfo.getPackageName(), 0).flags & 129) == 0);
                Resources resourcesForApplication = this.packageManager.getResourcesForApplication(appInfo.getPackageName());
                // Type 1 loads the icon and, with platformFlag set, the banner. Type 2 does the
                // reverse. Type 0 loads neither.
                int i = platformType;
                if (i != 1) {
                    if (i == 2) {
                        loadBanner(appInfo, resourcesForApplication, resolveInfo);
                        if (platformFlag) {
                            loadIcon(appInfo, resourcesForApplication, resolveInfo);
                        }
                    }
                } else {
                    loadIcon(appInfo, resourcesForApplication, resolveInfo);
                    if (platformFlag) {
                        loadBanner(appInfo, resourcesForApplication, resolveInfo);
                    }
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                Log.e(AppManager.TAG, "Can't load resources (package not found) for " + appInfo.getPackageName(), e);
            }
            return appInfo;
        }

        private Intent createLaunchIntent(String packageName, String activity) {
            // Explicit MAIN intent for the given package and class. launchPackage then adds the
            // flags and the LAUNCHER category.
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setClassName(packageName, activity);
            return intent;
        }

        @SuppressLint("QueryPermissionsNeeded")
        private List<ResolveInfo> queryLauncherActivities(String category, String packageName) {
            // MAIN intent with one category, narrowed to packageName when it is non-null. Returns
            // the package manager's list as is, and the TV merge appends to that list.
            Intent intent = new Intent("android.intent.action.MAIN", null);
            intent.addCategory(category);
            if (packageName != null) {
                intent.setPackage(packageName);
            }
            return this.packageManager.queryIntentActivities(intent, 0);
        }

        private void loadBanner(AppInfo info, Resources resources, ResolveInfo resolveInfo) {
            int resourceId = resolveInfo.activityInfo.getBannerResource();
            // A resource id of 0 or less means the activity declares no banner, and the banner
            // stays null. drawableToPng can also yield null.
            if (resourceId <= 0) {
                return;
            }
            info.setBanner(drawableToPng(resources, resourceId));
        }

        private void loadIcon(AppInfo info, Resources resources, ResolveInfo resolveInfo) {
            int resourceId = resolveInfo.activityInfo.getIconResource();
            // Same rule as loadBanner: a resource id of 0 or less leaves the icon null.
            if (resourceId <= 0) {
                return;
            }
            info.setIcon(drawableToPng(resources, resourceId));
        }

        private static void setPackageNativeContext(long nativeContext) {
            // Only forwards to PackageChangesReceiver's static handle; nothing is stored in
            // CobaltPackageManager.
            PackageChangesReceiver.setNativeContext(nativeContext);
        }

        @UsedByNative
        private void setPlatformType(int platformType, boolean flag) {
            // Values outside 0 to 2 are ignored and leave both static fields unchanged. In range,
            // the type and the flag are stored together.
            if (platformType >= 0 && platformType < 3) {
                CobaltPackageManager.platformType = platformType;
                platformFlag = flag;
            }
        }

        @UsedByNative
        private boolean startedAsLauncher() {
            return this.startedAsLauncher;
        }

        @UsedByNative
        private boolean uninstallPackage(String name) {
            // Uses the activity when present, else the package context. Returns false for a null
            // name; otherwise opens the DELETE screen for package:name. True means the screen was
            // started, not that the package was removed.
            Context activity = this.packageStarboardBridge.getActivity();
            if (activity == null) {
                activity = this.packageContext;
            }
            if (name == null) {
                return false;
            }
            try {
                Intent intent = new Intent("android.intent.action.DELETE");
                intent.setData(Uri.parse("package:" + name));
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e(AppManager.TAG, "Start Activity error: ", e);
                return false;
            }
        }
    }

    /**
     * Record of one launchable activity. Package and class are fixed at construction, and
     * buildAppInfo fills the rest. icon and banner hold PNG bytes or stay null.
     */
    @UsedByNative
    private static class AppInfo {
        private String label;
        private String versionName;
        private byte[] icon;
        private byte[] banner;
        private boolean removable;
        private final String packageName;
        private final String className;

        public AppInfo(String name, String activity) {
            this.packageName = name;
            this.className = activity;
        }

        public byte[] getBanner() {
            return this.banner;
        }

        public String getClassName() {
            return this.className;
        }

        public byte[] getIcon() {
            return this.icon;
        }

        public String getLabel() {
            return this.label;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public String getVersionName() {
            return this.versionName;
        }

        public boolean isRemovable() {
            return this.removable;
        }

        public boolean isSameApp(AppInfo other) {
            String str;
            // True only when other and both of its names are non-null and both names equal this
            // entry's.
            return other != null && (str = other.packageName) != null && other.className != null && str.equals(this.packageName) && other.className.equals(this.className);
        }

        public void setBanner(byte[] banner) {
            this.banner = banner;
        }

        public void setIcon(byte[] icon) {
            this.icon = icon;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setRemovable(boolean removable) {
            this.removable = removable;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }
    }

    /**
     * Inner class so it can pass AppManager's context to NetworkUtil. Construction registers
     * networks once, and setNativeContext stores the handle inside NetworkUtil, not here.
     */
    @UsedByNative
    private class NetworkManager {
        private NetworkManager(Context context) {
            NetworkUtil.registerNetworks(context);
        }

        @UsedByNative
        private String getActiveNetworkIpAddr() {
            return NetworkUtil.getActiveAddress(AppManager.this.context, false);
        }

        @UsedByNative
        private String getIpAddr(String name) {
            return NetworkUtil.getAddressByName(name, AppManager.this.context, false);
        }

        @UsedByNative
        private String getNetworkNames() {
            // Joins the names with commas and no spaces: [eth0, wlan0] gives eth0,wlan0, and an
            // empty list gives an empty string.
            String str = "";
            for (String str2 : NetworkUtil.getNetworkNames()) {
                if (!str.isEmpty()) {
                    str = str + ",";
                }
                str = str + str2;
            }
            return str;
        }

        @UsedByNative
        private int getNetworkState(String name) {
            return NetworkUtil.getNetworkState(name);
        }

        @UsedByNative
        private void setNativeContext(long nativeContext) {
            NetworkUtil.setNativePointer(nativeContext);
        }
    }

    /**
     * Sends commands to the package-sync SyncService as explicit service intents through
     * startService. Every command except checkForPackageUpdates names this app's package in
     * EXTRA_PACKAGE. No outcome is returned here; PackageSyncReceiver handles the package-sync
     * broadcasts.
     */
    @UsedByNative
    private static class UpdateManager {
        private final Context context;

        private UpdateManager(Context context) {
            this.context = context;
        }

        @UsedByNative
        private void acceptRemovingPackage() {
            Intent intent = new Intent("tv.caldalin.packagesync.REMOVE_PACKAGE");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            intent.putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", this.context.getPackageName());
            this.context.startService(intent);
        }

        @UsedByNative
        private void checkForPackageUpdates() {
            Intent intent = new Intent("tv.caldalin.packagesync.CHECK_FOR_UPDATES");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            this.context.startService(intent);
        }

        @UsedByNative
        private void downloadPackageUpdate() {
            Intent intent = new Intent("tv.caldalin.packagesync.DOWNLOAD_PACKAGE");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            intent.putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", this.context.getPackageName());
            this.context.startService(intent);
        }

        @UsedByNative
        private void installPackageUpdate() {
            Intent intent = new Intent("tv.caldalin.packagesync.INSTALL_PACKAGE");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            intent.putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", this.context.getPackageName());
            this.context.startService(intent);
        }

        @UsedByNative
        private void setPackageUpdateManualHandling(boolean handlingEnable) {
            // EXTRA_ENABLE carries the requested mode together with this app's package name.
            Intent intent = new Intent("tv.caldalin.packagesync.SET_MANUAL_HANDLE");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            intent.putExtra("tv.caldalin.packagesync.EXTRA_ENABLE", handlingEnable);
            intent.putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", this.context.getPackageName());
            this.context.startService(intent);
        }
    }

    /**
     * Inner class so it can reach androidUpdateNativeContext and the native update callback.
     */
    private class PackageSyncReceiver extends BroadcastReceiver {
        private PackageSyncReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents with no action, intents for another package, and intents with
            // EXTRA_AUTO_HANDLING_FORCED set. Only broadcasts about this app's own package that
            // are not auto-handled reach native.
            if (intent == null || intent.getAction() == null || !context.getPackageName().equals(intent.getStringExtra("tv.caldalin.packagesync.EXTRA_PACKAGE")) || intent.getBooleanExtra("tv.caldalin.packagesync.EXTRA_AUTO_HANDLING_FORCED", false)) {
                return;
            }
            String action = intent.getAction();
            // State codes are 0 processing, 1 to install, 2 downloaded and 3 to remove. For
            // processing, progress and total are offsets from the minimum: min 100, cur 150 and
            // max 300 give progress 50 and total 200.
            if ("tv.caldalin.packagesync.PACKAGE_PROCESSING".equals(action)) {
                long progressMin = intent.getLongExtra("tv.caldalin.packagesync.EXTRA_PROGRESS_MIN", 0L);
                long progressCur = intent.getLongExtra("tv.caldalin.packagesync.EXTRA_PROGRESS_CUR", 0L);
                long progressMax = intent.getLongExtra("tv.caldalin.packagesync.EXTRA_PROGRESS_MAX", 0L);
                nativeOnPackageSyncSelfUpdate(androidUpdateNativeContext, 0,
                        intent.getIntExtra("tv.caldalin.packagesync.EXTRA_RESULT", 0), progressCur - progressMin, progressMax - progressMin, -1L);
            } else if ("tv.caldalin.packagesync.PACKAGE_TO_INSTALL".equals(action)) {
                // The other states pass result -2 and -1 for progress and total. Install sends
                // EXTRA_VERSION_CODE, which is -1 when absent; downloaded and to-remove pass -1 as
                // the version code.
                nativeOnPackageSyncSelfUpdate(androidUpdateNativeContext, 1, -2, -1L, -1L, intent.getLongExtra("tv.caldalin.packagesync.EXTRA_VERSION_CODE", -1L));
            } else if ("tv.caldalin.packagesync.PACKAGE_DOWNLOADED".equals(action)) {
                nativeOnPackageSyncSelfUpdate(androidUpdateNativeContext, 2, -2, -1L, -1L, -1L);
            } else if ("tv.caldalin.packagesync.PACKAGE_TO_REMOVE".equals(action)) {
                nativeOnPackageSyncSelfUpdate(androidUpdateNativeContext, 3, -2, -1L, -1L, -1L);
            }
        }
    }

    /**
     * Snaps sensor angles to 0, 90, 180 or 270 and reports changes to native. The sensor is on
     * only while tracking is requested and the listener is not suspended. It starts suspended, so
     * nothing is enabled until restore runs.
     */
    private static final class CobaltOrientationEventListener extends OrientationEventListener {
        private long nativeContext = 0;
        private boolean sensorTrackingEnabled = false;
        private boolean suspended = true;
        private int threshold = 0;
        /**
         * -1 until the first report. Only values that differ from it are sent.
         */
        private int lastOrientation = -1;

        public CobaltOrientationEventListener(Context context) {
            super(context, 3);
        }

        private native void nativeOnSensorOrientationChanged(long nativeContext, int orientation);

        @Override
        public void onOrientationChanged(int i) {
            int i2;
            // With threshold 30: 250 gives 270, 200 gives 180, and 345 and 10 give 0, while 130
            // falls between windows and keeps the last value. The 270 window is tested first, so
            // when windows overlap at threshold 45 or more, an angle like 225 resolves to 270. A
            // sensor value of -1 is passed through.
            if (i == -1) {
                i2 = -1;
            } else if (i >= 270 - this.threshold && i <= this.threshold + 270) {
                i2 = 270;
            } else if (i >= 180 - this.threshold && i <= this.threshold + 180) {
                i2 = 180;
            } else if (i >= 90 - this.threshold && i <= this.threshold + 90) {
                i2 = 90;
            } else if (i < 360 - this.threshold && i > this.threshold + 0) {
                // Angle outside every threshold window: keep the previous orientation
                i2 = this.lastOrientation;
            } else {
                // Angles within threshold of 0 or 360 land here. With threshold 0, only an exact 0
                // does.
                i2 = 0;
            }
            // Native hears only about changes, so repeated readings in the same window send
            // nothing.
            if (i2 != this.lastOrientation) {
                this.lastOrientation = i2;
                nativeOnSensorOrientationChanged(this.nativeContext, i2);
            }
        }

        public void restore() {
            // Clears the suspension and applies the stored tracking choice.
            this.suspended = false;
            if (this.sensorTrackingEnabled) {
                enable();
            } else {
                disable();
            }
        }

        @UsedByNative
        public void setNativeContext(long nativeContext) {
            this.nativeContext = nativeContext;
        }

        @UsedByNative
        public void setSensorTracking(boolean enabled, int angleThreshold) {
            // Stores the choice and the threshold even while suspended, so restore can apply them
            // later. The sensor is enabled only if enabled is true and the listener is not
            // suspended.
            this.sensorTrackingEnabled = enabled;
            this.threshold = angleThreshold;
            if (!enabled || this.suspended) {
                disable();
            } else {
                enable();
            }
        }

        public void setThreshold(int threshold) {
            // Changes only the snapping window and leaves the sensor state untouched.
            this.threshold = threshold;
        }

        public void suspend() {
            // Marks the listener suspended before disabling, so a later setSensorTracking(true,
            // ...) keeps the sensor off until restore.
            this.suspended = true;
            disable();
        }
    }
}
