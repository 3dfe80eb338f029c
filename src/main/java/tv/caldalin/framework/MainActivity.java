package tv.caldalin.framework;

import android.app.Activity;
import android.app.PictureInPictureUiState;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.content.ContextCompat;

import dev.cobalt.account.NoopUserAuthorizer;
import dev.cobalt.app.CobaltApplication;
import dev.cobalt.coat.CobaltActivity;
import dev.cobalt.coat.StarboardBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import platform.IPlatformSettingsService;
import services.ServiceFactoryBuilder;
import util.Holder;

public class MainActivity extends CobaltActivity {
    private static final String TAG = "MainActivity";
    /**
     * Meta-data key read from this activity's manifest entry by readBuiltinResourcesString; its
     * value is handed to the overlay manager.
     */
    private static final String META_DATA_BUILTIN_RESOURCES_STRING =
            "cobalt.BUILTIN_RESOURCES_STRING";

    /**
     * Static so that a second instance created in the same process can see the first one. It is
     * set in onCreate and cleared only by the active instance's onDestroy.
     */
    private static MainActivity activeInstance;

    /**
     * Last known Configuration orientation. It is seeded in onCreate and updated in
     * onConfigurationChanged.
     */
    private int orientation;
    private boolean immersiveMode;

    /**
     * deepLinkReady starts false. Until flushPendingDeepLink sets it, onNewIntent keeps only the
     * latest link in pendingDeepLink, overwriting any earlier one.
     */
    private boolean deepLinkReady;
    private String pendingDeepLink;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. Both callbacks push the
     * current value to AppManager and PlayerProxy.
     */
    private IPlatformSettingsService platformService;
    private ServiceConnection platformConnection;
    private BroadcastReceiver timezoneReceiver;

    /**
     * Created in onCreate on the active instance. setImmersiveMode, scheduleInsetsUpdate and
     * flushPendingDeepLink post to it, so they need onCreate to have completed first.
     */
    private Handler handler;

    /**
     * The legacy path always sets the layout-stable and layout-fullscreen flags. immersiveMode
     * adds the fullscreen, hide-navigation and sticky immersive flags.
     */
    private void applySystemUiVisibility() {
        int ui_visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // On API 30 and above with a non-null insets controller, the controller shows or hides the
        // system bars and the method returns without touching the legacy flags. A null controller
        // falls through to the flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                if (immersiveMode) {
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsets.Type.systemBars());
                } else {
                    controller.show(WindowInsets.Type.systemBars());
                }
                return;
            }
        }

        if (immersiveMode) {
            ui_visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(ui_visibility);
    }

    /**
     * Forwards an integer event code to AppManager. It does nothing if the bridge or its
     * AppManager is not available.
     */
    private void dispatchAppEvent(int event) {
        final ExtendedStarboardBridge bridge = getExtendedBridge();
        if (bridge != null) {
            AppManager am = bridge.getAppManager();
            if (am != null) {
                am.onAppEvent(event);
            }
        }
    }

    private void dispatchSystemBarsInsets(int left, int top, int right, int bottom) {
        final ExtendedStarboardBridge bridge = getExtendedBridge();
        if (bridge != null) {
            AppManager am = bridge.getAppManager();
            if (am != null) {
                // The argument order changes here: AppManager receives top, right, bottom, left.
                am.onSystemBarsInsetsChanged(top, right, bottom, left);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void dispatchInsets(WindowInsets windowInsets) {
        // API 30 and above read system bar insets by type. Older releases use the deprecated
        // system-window inset getters, which the suppression covers.
        int left, top, right, bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
            left = insets.left;
            top = insets.top;
            right = insets.right;
            bottom = insets.bottom;
        } else {
            left = windowInsets.getSystemWindowInsetLeft();
            top = windowInsets.getSystemWindowInsetTop();
            right = windowInsets.getSystemWindowInsetRight();
            bottom = windowInsets.getSystemWindowInsetBottom();
        }
        dispatchSystemBarsInsets(left, top, right, bottom);
    }

    /**
     * Reached through scheduleInsetsUpdate, so the current insets are pushed without waiting for
     * an apply-insets callback.
     */
    private void dispatchWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dispatchInsets(getWindow().getDecorView().getRootWindowInsets());
        } else {
            // Root insets need API 23. On older releases insets are derived from the visible
            // display frame: a 1920x1080 decor view with visible frame (0,48,1920,1032) gives left
            // 0, top 48, right 0, bottom 48.
            final View contentView = getWindow().getDecorView();
            final Rect bounds = new Rect();
            contentView.getWindowVisibleDisplayFrame(bounds);
            dispatchSystemBarsInsets(bounds.left, bounds.top,
                    contentView.getWidth() - bounds.right,
                    contentView.getHeight() - bounds.bottom);
        }
    }

    /**
     * Registered in onCreate for timezone-change broadcasts and unregistered in onDestroy. Each
     * change logs the new zone and sends app event 10.
     */
    private class TimezoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Timezone changed to '" +
                    intent.getStringExtra(Intent.EXTRA_TIMEZONE) + "'");
            dispatchAppEvent(10);
        }
    }

    /**
     * Called once, from onCreate of the active instance.
     */
    private void bindPlatformService() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // The platform settings service is bound only on devices whose manufacturer string is
        // "caldalin"; elsewhere platformConnection stays null and onDestroy skips unbinding.
        if (!"caldalin".equals(manufacturer)) {
            return;
        }

        // Both callbacks replace the service held by AppManager and PlayerProxy. On disconnect
        // both receive null.
        platformConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.v(TAG, "connected platform service");

                MainActivity.this.platformService = IPlatformSettingsService.Stub.asInterface(service);

                final ExtendedStarboardBridge bridge = getExtendedBridge();
                if (bridge != null) {
                    AppManager am = bridge.getAppManager();
                    if (am != null) {
                        am.setPlatformService(MainActivity.this.platformService);
                    }
                    PlayerProxy pp = bridge.getPlayerProxy();
                    if (pp != null) {
                        pp.setAudioOutputManager(MainActivity.this.platformService);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.e(TAG, "disconnected from platform service");

                MainActivity.this.platformService = null;

                final ExtendedStarboardBridge bridge = getExtendedBridge();
                if (bridge != null) {
                    AppManager am = bridge.getAppManager();
                    if (am != null) {
                        am.setPlatformService(MainActivity.this.platformService);
                    }
                    PlayerProxy pp = bridge.getPlayerProxy();
                    if (pp != null) {
                        pp.setAudioOutputManager(MainActivity.this.platformService);
                    }
                }
            }
        };

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("tv.caldalin.smlframework",
                "tv.caldalin.smlframework.PlatformSettingsService"));

        // BIND_AUTO_CREATE starts the service if it is not running. onDestroy releases the binding
        // through platformConnection.
        bindService(intent, platformConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }

    /**
     * Asks the base bridge to stop with code 0.
     */
    private void requestPlatformStop() {
        getStarboardBridge().requestStop(0);
    }

    /**
     * The bridge built in createStarboardBridge is an ExtendedStarboardBridge, so the cast holds
     * for it; a null bridge casts to null.
     */
    private ExtendedStarboardBridge getExtendedBridge() {
        return (ExtendedStarboardBridge) getStarboardBridge();
    }

    /**
     * Returns null when the activity has no meta-data, when the key is absent, or when the
     * component lookup throws NameNotFoundException.
     */
    private String readBuiltinResourcesString(){
        try {
            final Bundle metaData = getPackageManager()
                    .getActivityInfo(getIntent().getComponent(),
                                     PackageManager.GET_META_DATA).metaData;
            if(metaData != null) {
                return metaData.getString(META_DATA_BUILTIN_RESOURCES_STRING);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /**
     * True only for a bare launcher-home intent: ACTION_MAIN, CATEGORY_HOME as the sole category,
     * and no data or type. For example, an intent with both HOME and DEFAULT categories returns
     * false.
     */
    private static boolean isHomeIntent(Intent intent) {
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_HOME)
                && intent.getCategories().size() == 1
                && intent.getData() == null
                && intent.getType() == null;
    }

    @Override
    protected StarboardBridge createStarboardBridge(String[] args, String startupUrl) {
        // The holders start empty and are passed to the bridge together with the overlay manager.
        var activityHolder = new Holder<Activity>();
        var serviceHolder = new Holder<Service>();
        Runnable stopRequester = this::requestPlatformStop;
        NoopUserAuthorizer authorizer = new NoopUserAuthorizer();
        ResourceOverlayManager overlayManager = new ResourceOverlayManager(this);
        StarboardBridge bridge = new ExtendedStarboardBridge(
                this,
                getApplicationContext(),
                activityHolder,
                serviceHolder,
                authorizer,
                overlayManager,
                args,
                startupUrl,
                isHomeIntent(getIntent()));
        // Services are registered and overlays refreshed only after the bridge exists. The overlay
        // string is null when the meta-data key is not set.
        bridge.registerCobaltService(new ServiceFactoryBuilder().build(getApplicationContext()));
        overlayManager.refreshOverlays(readBuiltinResourcesString());
        return bridge;
    }

    /**
     * Chooses which view's on-screen bounds become the picture-in-picture source rect.
     */
    @Override
    protected void onViewLayoutChanged(View v, int left, int top, int right, int bottom,
                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final View contentView = getContentView();
        final SurfaceView surfaceView = getSurfaceView();

        // While the content view is hidden, its layout changes are ignored; while it is visible,
        // the surface view's changes are ignored. At any moment at most one of the two views
        // drives the rect.
        if(v == contentView && v.getVisibility() != View.VISIBLE) {
            return;
        }

        if(v == surfaceView && contentView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Only a real change of bounds updates the source. The rect used is the view's global
        // visible area, not the layout coordinates passed in.
        if (left != oldLeft || right != oldRight ||
                top != oldTop || bottom != oldBottom) {
            final ExtendedStarboardBridge bridge = getExtendedBridge();
            if (bridge != null) {
                final Rect bounds = new Rect();
                v.getGlobalVisibleRect(bounds);
                bridge.getPipManager().setSourceRect(bounds);
            }
        }
    }

    /**
     * The field changes at once, but the window flags are applied on a later handler turn.
     * onResume applies them again.
     */
    public void setImmersiveMode(boolean enabled) {
        immersiveMode = enabled;
        handler.post(this::applySystemUiVisibility);
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isImmersiveMode() {
        return immersiveMode;
    }

    /**
     * Checks run in a fixed order and the first match wins: the all-apps action, the
     * notification-click action, a "google.message_id" extra, a key-event extra, and then the base
     * URL with ACTION_VIEW wrapping. A key-event extra that reads as null returns null instead of
     * falling through.
     */
    @Override
    protected String getIntentUrlAsString(Intent intent) {
        if (Intent.ACTION_ALL_APPS.equals(intent.getAction())) {
            return buildGlobalKeyLink(
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALL_APPS));
        }

        if ("android.intent.action.NOTIFICATION_CLICK".equals(intent.getAction())) {
            return buildNotificationLink(intent, "sml");
        }

        if (intent.hasExtra("google.message_id")) {
            return buildNotificationLink(intent, "google");
        }

        if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            return keyEvent != null ? buildGlobalKeyLink(keyEvent) : null;
        }

        String link = super.getIntentUrlAsString(intent);

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            StringBuilder buf = new StringBuilder();
            buf.append("platform://portal/view?data=");
            if (!TextUtils.isEmpty(link)) {
                buf.append(Uri.encode(link));

                Map<String, String> extras = extractIntentExtras(intent);
                if (!extras.isEmpty()) {
                    buf.append("&extras=");
                    buf.append(Uri.encode(new JSONObject(extras).toString()));
                }
            }
            link = buf.toString();
        }

        return link;
    }

    /**
     * Copies only Integer, Long and String extras, all as strings; other types and null values are
     * dropped. The map is mutable and empty for a null intent or bundle, and buildNotificationLink
     * adds to it.
     */
    private Map<String, String> extractIntentExtras(Intent intent) {
        Map<String, String> extras = new HashMap<>();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value != null) {
                        // Matching is by exact runtime class name, so other numeric types such as
                        // Short or Double are skipped.
                        String valueType = value.getClass().toString();
                        if ("class java.lang.Long".equals(valueType)
                                || "class java.lang.Integer".equals(valueType))
                        {
                            extras.put(key, value.toString());
                        } else {
                            if ("class java.lang.String".equals(valueType)) {
                                extras.put(key, bundle.getString(key));
                            }
                        }
                    }
                }
            }
        }
        return extras;
    }

    /**
     * The Android key code is converted with ExtendedStarboardBridge.mapAndroidKeyToSbKey before
     * it goes into the link.
     */
    private String buildGlobalKeyLink(KeyEvent event) {
        return new StringBuilder()
                .append("platform://portal/global_key")
                .append("?keycode=")
                .append(ExtendedStarboardBridge.mapAndroidKeyToSbKey(event.getKeyCode()))
                .toString();
    }

    private String buildNotificationLink(Intent intent, String messageProvider) {
        final Map<String, String> extras = extractIntentExtras(intent);
        // Replaces any extra already named "message_source".
        extras.put("message_source", messageProvider);
        return "platform://portal/notification_clicked?data=" +
                Uri.encode(new JSONObject(extras).toString());
    }

    /**
     * Used for home-category intents. It returns the base URL if non-empty, otherwise a global key
     * link for KEYCODE_HOME.
     */
    private String getHomeDeepLink(Intent intent) {
        String deepLink = super.getIntentUrlAsString(intent);
        if ( !TextUtils.isEmpty(deepLink)) {
            return deepLink;
        }

        return buildGlobalKeyLink(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
    }

    /**
     * Installed as the decor view's insets listener. It forwards the insets to AppManager and then
     * returns the view's default handling, so layout still receives them.
     */
    private WindowInsets onWindowInsetsApplied(View view, WindowInsets windowInsets) {
        dispatchInsets(windowInsets);
        return view.onApplyWindowInsets(windowInsets);
    }

    public void scheduleInsetsUpdate() {
        handler.post(this::dispatchWindowInsets);
    }

    /**
     * Marks deep links as ready. The pending link is cleared before posting, so it is dispatched
     * once, on a later main-thread turn.
     */
    public void flushPendingDeepLink() {
        deepLinkReady = true;
        if (pendingDeepLink != null) {
            Log.i(TAG, "handle pending deeplink " + pendingDeepLink);
            String link = pendingDeepLink;
            pendingDeepLink = null;
            handler.post(() -> dispatchDeepLink(link));
        }
    }

    private void dispatchDeepLink(String link) {
        getExtendedBridge().handleDeepLink(link);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
    }

    // Activity method overrides and dispatches.

    @Override
    protected void onCreate(Bundle bundle) {
        ((CobaltApplication)getApplication()).initialize();
        // Runs after the application's initialize call above and before the bridge is read below.
        super.onCreate(bundle);

        orientation = getResources().getConfiguration().orientation;

        final ExtendedStarboardBridge bridge = getExtendedBridge();

        // A second instance in the same process asks AppManager to restart, as home when it was
        // launched by a home intent, and returns before any setup below.
        if ( activeInstance != null ) {
            boolean onHome = isHomeIntent(getIntent());
            Log.w(TAG, "System tried to start another activity instance " +
                    (onHome ? "as home" : "") + " in the same process. Restart");

            if (bridge != null) {
                AppManager am = bridge.getAppManager();
                if (am != null) {
                    am.restartMeOrHome(onHome);
                }
            }
            return;
        } else {
            activeInstance = this;
        }

        handler = new Handler();

        bindPlatformService();

        // Only the active instance releases the overlay manager and initializes AppManager with
        // this activity.
        if (bridge != null) {
            final ResourceOverlayManager rom = bridge.getOverlayManager();
            if (rom != null) {
                rom.release();
            }

            final AppManager am = bridge.getAppManager();
            if (am != null) {
                am.init(this);
            }
        }

        timezoneReceiver = new TimezoneReceiver();
        ContextCompat.registerReceiver(this, timezoneReceiver,
                new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);

        // From here on, every insets change reaches AppManager through onWindowInsetsApplied.
        getWindow().getDecorView().setOnApplyWindowInsetsListener(this::onWindowInsetsApplied);

        // Clears the bridge's UI-thread busy flag at the end of creation.
        bridge.setUiThreadBusy(false);
    }

    @Override
    protected void onDestroy() {
        // A duplicate instance returned from onCreate before the handler, the service binding and
        // the receivers were set up, and must not release what the active instance holds.
        if (activeInstance != this) {
            super.onDestroy();
            return;
        }

        final ExtendedStarboardBridge bridge = getExtendedBridge();

        // Teardown runs with the busy flag set. Queued handler callbacks are dropped before the
        // binding and player are released, so no posted deep link or insets update runs after this
        // point.
        bridge.setUiThreadBusy(true);

        unregisterReceiver(timezoneReceiver);

        handler.removeCallbacksAndMessages(null);

        if (platformConnection != null) {
            unbindService(platformConnection);
            platformConnection = null;
        }

        final PlayerProxy pp = bridge.getPlayerProxy();
        if (pp != null) {
            pp.stopPlayer();
        }

        AppManager am = bridge.getAppManager();
        if (am != null) {
            am.release(this);
        }

        // Cleared before super.onDestroy, so a later instance is accepted as the active one.
        activeInstance = null;

        super.onDestroy();

        bridge.setUiThreadBusy(false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // While running, home and all-apps intents become app events 3 and 4 instead of deep
        // links. When not running they fall through to link building below.
        if (isRunning()) {
            if (intent.hasCategory(Intent.CATEGORY_HOME)) {
                dispatchAppEvent(3);
                return;
            }

            if (Intent.ACTION_ALL_APPS.equals(intent.getAction())) {
                dispatchAppEvent(4);
                return;
            }
        }

        String link = intent.hasCategory(Intent.CATEGORY_HOME) ?
                getHomeDeepLink(intent) : getIntentUrlAsString(intent);
        if (TextUtils.isEmpty(link)) {
            return;
        }

        // Once ready, links go straight to the bridge without the handler. Before that, only the
        // latest link is kept.
        if ( deepLinkReady ) {
            pendingDeepLink = null;
            getExtendedBridge().handleDeepLink(link);
        } else {
            Log.i(TAG, "Postpone handling deep link " + link);
            pendingDeepLink = link;
        }
    }

    @Override
    protected void onPause() {
        final ExtendedStarboardBridge bridge = getExtendedBridge();

        // Each lifecycle override here sets the bridge's UI-thread busy flag around its work and
        // clears it at the end.
        bridge.setUiThreadBusy(true);

        // App event 0 is sent before the base pause; the bridge is told of the pause after it.
        dispatchAppEvent(0);

        super.onPause();

        bridge.onActivityPaused(this);

        bridge.setUiThreadBusy(false);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        final ExtendedStarboardBridge bridge = getExtendedBridge();
        if (bridge != null) {
            // PipManager is told of each mode change after the base handling.
            bridge.getPipManager().notifyModeChanged(isInPictureInPictureMode);
        }
    }

    @Override
    public void onPictureInPictureUiStateChanged(PictureInPictureUiState pipState) {
        super.onPictureInPictureUiStateChanged(pipState);
    }

    @Override
    protected void onResume() {
        final ExtendedStarboardBridge bridge = getExtendedBridge();

        bridge.setUiThreadBusy(true);

        // The bridge hears of the resume before the base onResume. The system UI flags are then
        // reapplied from immersiveMode.
        bridge.onActivityResumed(this);

        super.onResume();

        applySystemUiVisibility();

        bridge.setUiThreadBusy(false);
    }

    @Override
    protected void onStart() {
        final ExtendedStarboardBridge bridge = getExtendedBridge();

        bridge.setUiThreadBusy(true);

        super.onStart();

        bridge.setUiThreadBusy(false);
    }

    @Override
    protected void onStop() {
        final ExtendedStarboardBridge bridge = getExtendedBridge();

        bridge.setUiThreadBusy(true);

        // App event 1 is sent before the base onStop.
        dispatchAppEvent(1);

        super.onStop();

        bridge.setUiThreadBusy(false);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i(TAG, "system requested to trim memory: " + level);

        // Only the four listed levels send app event 2 through notifyMemoryTrim. Any other level
        // is only logged.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                notifyMemoryTrim();
                break;
            default:
                // do nothing
        }
    }

    private void notifyMemoryTrim() {
        dispatchAppEvent(2);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Below API 31, when PipManager's auto-enter flag is set, this method enters
        // picture-in-picture itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            final ExtendedStarboardBridge bridge = getExtendedBridge();
            if (bridge != null) {
                if (bridge.getPipManager().getAutoEnter()) {
                    enterPictureInPictureMode();
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        final ExtendedStarboardBridge bridge = getExtendedBridge();
        // The base surface teardown runs with the busy flag set.
        bridge.setUiThreadBusy(true);
        super.surfaceDestroyed(holder);
        bridge.setUiThreadBusy(false);
    }
}
