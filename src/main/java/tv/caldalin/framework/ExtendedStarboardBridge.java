/*
 * Extends the StarboardBridge with set-top features: it builds one instance each of the player,
 * app, STB, locale, Tr069Manager, TV, cast, PiP and offline-media helpers and hands them to native
 * code through getters marked UsedByNative. Activity callbacks pass through here to those helpers.
 * The c and d overrides attach and detach every live NativeElement, and f and g call the player
 * proxy's playback-resumed and playback-paused methods, AppManager's activity start and stop, and
 * the locale receiver's started flag. A system locale change seen while paused is remembered and
 * becomes an app restart on the next resume. Video bounds from native code are adjusted per device
 * before they reach the base class, and Android key codes are mapped to SB_KEY values.
 */
package tv.caldalin.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.view.KeyEvent;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import dev.cobalt.account.NoopUserAuthorizer;
import dev.cobalt.coat.CobaltActivity;
import dev.cobalt.coat.KeyboardEditor;
import dev.cobalt.coat.StarboardBridge;
import dev.cobalt.util.UsedByNative;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.Holder;
import util.Log;

import tv.caldalin.framework.tr069.Tr069Manager;

@SuppressWarnings("unused")
public class ExtendedStarboardBridge extends StarboardBridge {
  /**
   * Returned by mapAndroidKeyToSbKey for any Android key code that has no case there.
   */
  public static final int SB_KEY_UNKNOWN =    0x00;

  public static final int SB_KEY_HOME =       0x24;
  public static final int SB_KEY_ALL_APPS =   0x5d;
  public static final int SB_KEY_BROWSER_SEARCH =  0xaa;

  public static final int SB_KEY_INFO =       0x1c9;
  public static final int SB_KEY_GUIDE =      0x1ca;

  public static final int SB_KEY_F1 =         0x70;
  public static final int SB_KEY_F2 =         0x71;
  public static final int SB_KEY_F3 =         0x72;
  public static final int SB_KEY_F4 =         0x73;
  public static final int SB_KEY_F5 =         0x74;
  public static final int SB_KEY_F6 =         0x75;
  public static final int SB_KEY_F7 =         0x76;
  public static final int SB_KEY_F8 =         0x77;
  public static final int SB_KEY_F9 =         0x78;
  public static final int SB_KEY_F10 =        0x79;
  public static final int SB_KEY_F11 =        0x7a;
  public static final int SB_KEY_F12 =        0x7b;

  public static final int SB_KEY_DVR =        0x3f00;
  public static final int SB_KEY_TV  =        0x3f01;
  public static final int SB_KEY_TV_INPUT =   0x3f02;

  private final PlayerProxy playerProxy;
  private final AppManager appManager;
  private final CobaltStb cobaltStb;
  private final ResourceOverlayManager overlayManager;
  private final LocaleChangeReceiver localeReceiver;
  private final Tr069Manager tr069Manager;
  private final TvManager tvManager;
  private final CastMediaController castMediaController;
  private final PipManager pipManager;
  private final OfflineMediaProxy offlineMediaProxy;
  /**
   * Every NativeElement created for native code and not yet destroyed; the c and d overrides walk
   * this list to move each element onto or off the current activity.
   */
  private final List<NativeElement> nativeElements;
  /**
   * Starts true and changes only through setUiThreadBusy; this class reads it only in
   * isUiThreadBusy.
   */
  private boolean uiThreadBusy;

  public ExtendedStarboardBridge(
    Context unwrappedAppContext,
    Context baseContext,
    Holder<Activity> activitySupplier,
    Holder<Service> serviceSupplier,
    NoopUserAuthorizer noopUserAuthorizer,
    ResourceOverlayManager overlayManager,
    String[] args,
    String startUrl,
    boolean startedAsLauncher)
  {
    super(baseContext, activitySupplier, serviceSupplier, noopUserAuthorizer, args, startUrl);
    // Built from the runtime class of unwrappedAppContext rather than from baseContext, which is
    // the context every helper below receives.
    ComponentName initialApp = new ComponentName(
      unwrappedAppContext,
      unwrappedAppContext.getClass());

    // AppManager, PlayerProxy, TvManager and PipManager also get this bridge so they can call back
    // into it; the other helpers get only the context.
    this.appManager = new AppManager(baseContext, this, initialApp, startedAsLauncher);
    this.playerProxy = new PlayerProxy(baseContext, this);
    this.cobaltStb = new CobaltStb(baseContext);
    this.overlayManager = overlayManager;
    // Constructing the receiver registers it for locale broadcasts at once and captures the
    // current language tag as the baseline that later changes are compared against.
    this.localeReceiver = new LocaleChangeReceiver(baseContext);
    this.tr069Manager = new Tr069Manager(baseContext);
    this.tvManager = new TvManager(baseContext, this);
    this.castMediaController = new CastMediaController(baseContext);
    this.pipManager = new PipManager(baseContext, this);
    this.offlineMediaProxy = new OfflineMediaProxy(baseContext);
    this.nativeElements = new ArrayList<>();
    this.uiThreadBusy = true;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  private NativeElement createNativeElement(String type) {
    // The element is bound to whatever getActivity returns now, which may be null, and is tracked
    // so c and d can retarget it later.
    NativeElement element = new NativeElement(this, getActivity(), type);
    nativeElements.add(element);
    return element;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  private void destroyNativeElement(NativeElement nativeElement) {
    // A null element is ignored; otherwise it leaves the list before recycle, so no later
    // lifecycle pass touches a recycled element.
    if (nativeElement != null) {
      nativeElements.remove(nativeElement);
      nativeElement.recycle();
    }
  }

  /**
   * Returns true if any of this app's tasks has, as its top activity, the component named by the
   * runtime class of context; a null task list or no match gives false.
   */
  private static boolean isTopActivity(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();

    if (tasks != null) {
      ComponentName self = new ComponentName(context, context.getClass());
      for (ActivityManager.AppTask t : tasks) {
        if (self.equals(t.getTaskInfo().topActivity)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Maps each listed Android key code one-to-one to an SB_KEY constant, for example KEYCODE_F1 to
   * SB_KEY_F1; any other code, including D-pad and media keys, yields SB_KEY_UNKNOWN (0).
   */
  public static int mapAndroidKeyToSbKey(int keyCode) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_HOME:
        return SB_KEY_HOME;

      case KeyEvent.KEYCODE_ALL_APPS:
        return SB_KEY_ALL_APPS;

      case KeyEvent.KEYCODE_GUIDE:
        return SB_KEY_GUIDE;

      case KeyEvent.KEYCODE_INFO:
        return SB_KEY_INFO;

      case KeyEvent.KEYCODE_TV:
        return SB_KEY_TV;

      case KeyEvent.KEYCODE_TV_INPUT:
        return SB_KEY_TV_INPUT;

      case KeyEvent.KEYCODE_DVR:
        return SB_KEY_DVR;

      case KeyEvent.KEYCODE_SEARCH:
        return SB_KEY_BROWSER_SEARCH;

      case KeyEvent.KEYCODE_F1:
        return SB_KEY_F1;

      case KeyEvent.KEYCODE_F2:
        return SB_KEY_F2;

      case KeyEvent.KEYCODE_F3:
        return SB_KEY_F3;

      case KeyEvent.KEYCODE_F4:
        return SB_KEY_F4;

      case KeyEvent.KEYCODE_F5:
        return SB_KEY_F5;

      case KeyEvent.KEYCODE_F6:
        return SB_KEY_F6;

      case KeyEvent.KEYCODE_F7:
        return SB_KEY_F7;

      case KeyEvent.KEYCODE_F8:
        return SB_KEY_F8;

      case KeyEvent.KEYCODE_F9:
        return SB_KEY_F9;

      case KeyEvent.KEYCODE_F10:
        return SB_KEY_F10;

      case KeyEvent.KEYCODE_F11:
        return SB_KEY_F11;

      case KeyEvent.KEYCODE_F12:
        return SB_KEY_F12;
    }
    return SB_KEY_UNKNOWN;
  }

  @Override
  @UsedByNative
  protected void beforeStartOrResume() {
    super.beforeStartOrResume();

    // Only a MainActivity carries a pending deep link, which is flushed after the base call; any
    // other activity type, or no activity, skips this step.
    if (getActivity() instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) getActivity();
      mainActivity.flushPendingDeepLink();
    }
  }

  @Override
  protected void c(Activity activity) {
    // The base call runs first, then every tracked element is pointed at the new activity.
    super.c(activity);
    for (NativeElement nativeElement : nativeElements) {
      nativeElement.setContext(activity);
    }
  }

  @Override
  protected void d(Activity activity) {
    // Elements drop their activity reference before the base call, the reverse of the order used
    // in c.
    for (NativeElement nativeElement : nativeElements) {
      nativeElement.setContext(null);
    }

    super.d(activity);
  }

  @Override
  protected void f(Activity activity, KeyboardEditor keyboardEditor) {
    super.f(activity, keyboardEditor);
    // After the base call the player proxy, AppManager and locale receiver are told in turn; g
    // reverses the same three in the same order.
    this.playerProxy.onPlaybackResumed();
    this.appManager.onActivityStart();
    this.localeReceiver.setStarted(true);
  }

  @Override
  protected void g(Activity activity) {
    super.g(activity);
    this.playerProxy.onPlaybackPaused();
    this.appManager.onActivityStop();
    this.localeReceiver.setStarted(false);
  }

  /**
   * May return null when no activity is held; GlobalKeyReceiver checks for that before using it.
   */
  public Activity getActivity() {
    return this.a().get();
  }

  @UsedByNative
  @SuppressWarnings("unused")
  public AppManager getAppManager() {
    return this.appManager;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  public CastMediaController getCastMediaController() {
    return castMediaController;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  public CobaltStb getCobaltStb() {
    return cobaltStb;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  public OfflineMediaProxy getOfflineMediaProxy() {
    return offlineMediaProxy;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  public ResourceOverlayManager getOverlayManager() {
    return overlayManager;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  public PipManager getPipManager() {
    return pipManager;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  public PlayerProxy getPlayerProxy() {
    return this.playerProxy;
  }

  public SurfaceView getSurfaceView() {
    Activity activity = this.a().get();

    // Returns null unless the current activity is a CobaltActivity.
    if (activity instanceof CobaltActivity) {
      CobaltActivity cobaltActivity = (CobaltActivity) activity;
      return cobaltActivity.getSurfaceView();
    }
    return null;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  public Tr069Manager getTr069Manager() {
    return tr069Manager;
  }

  @UsedByNative
  @SuppressWarnings("unused")
  public TvManager getTvManager() {
    return tvManager;
  }

  public boolean isUiThreadBusy() {
    return uiThreadBusy;
  }

  protected void onActivityPaused(Activity activity) {
    // Marking the receiver paused here is what turns a later locale broadcast into a pending
    // change instead of a logged no-op.
    localeReceiver.setPaused(true);
    playerProxy.onBackground();
  }

  protected void onActivityResumed(Activity activity) {
    // The paused flag is cleared first, so a broadcast that arrives from here on is treated as
    // foreground.
    localeReceiver.setPaused(false);

    if (localeReceiver.isLocaleChangePending()) {
      boolean skip = false;
      // From M on, the pending locale change is applied only when this activity is on top
      // of its task.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Below M, skip stays false, so any pending change leads to a restart.
        skip = !isTopActivity(activity);
      }
      if (!skip) {
        Log.i("starboard", "apply pending system locale change!");
        appManager.restartMe();
      }
    }
    playerProxy.onForeground();
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    appManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void setUiThreadBusy(boolean busy) {
    uiThreadBusy = busy;
  }

  @Override
  @UsedByNative
  public void setVideoSurfaceBounds(int x, int y, int width, int height) {
    // The native x, y, width and height become a Rect of left, top, right and bottom: x=100, y=50,
    // width=640, height=360 gives Rect(100, 50, 740, 410).
    playerProxy.setVideoRect(new Rect(x, y, x + width, y + height));
    Rect rect = playerProxy.getVideoDisplayRect();

    // The proxy's display rect, not the requested one, is adjusted for Build.DEVICE; a null result
    // means the native bounds pass through unchanged and the subtitle bounds are not touched.
    Rect android_rect = playerProxy.adjustRectForDevice(rect, Build.DEVICE);
    if (android_rect != null) {
      playerProxy.setSubtitleBounds(android_rect);

      // The adjusted rect is converted back, with left and top giving x and y and width() and
      // height() giving the size, so the base class receives the adjusted bounds.
      x = android_rect.left;
      y = android_rect.top;
      width = android_rect.width();
      height = android_rect.height();
    }

    super.setVideoSurfaceBounds(x, y, width, height);
  }

  /**
   * Compares locale broadcasts against the tag captured at construction and uses the started and
   * paused flags set by the bridge to decide whether a change is only logged or kept pending.
   */
  private static final class LocaleChangeReceiver extends BroadcastReceiver {

  private final String languageTag;
    private boolean started;
    private boolean paused;
    private boolean localeChangePending;

    public LocaleChangeReceiver(Context context) {
      languageTag = Locale.getDefault().toLanguageTag();
      ContextCompat.registerReceiver(context, this, new IntentFilter(Intent.ACTION_LOCALE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public boolean isLocaleChangePending() {
      return localeChangePending;
    }

    public void setStarted(boolean started) {
      this.started = started;
    }

    public void setPaused(boolean paused) {
      this.paused = paused;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts that arrive while not started are dropped, so a change and its reversal during
      // that time leave no trace.
      if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()) && started) {
        // Example: built under en-US, a switch to de-DE while paused sets the pending flag;
        // switching back to en-US before resume clears it, so no restart follows.
        if (languageTag == null || !languageTag.equals(Locale.getDefault().toLanguageTag())) {
          if (paused) {
            Log.i("starboard", "System locale changed while shadowed, handling is pending now");
            localeChangePending = true;
          } else {
            // In the foreground a change is only logged and is never marked pending.
            Log.e("starboard", "System locale changed while completely foreground, do nothing");
          }
        } else if (localeChangePending) {
          localeChangePending = false;
          Log.e("starboard", "System locale change canceled out");
        }
      }
    }
  }
}
