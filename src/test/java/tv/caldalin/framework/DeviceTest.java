/*
 * Robolectric tests that start a real MainActivity, take its AppManager and CobaltStb from the
 * bridge, and call their methods by name as native code would. The shadows replace the native
 * entry points of AppManager and NetworkUtil and the exit call. Each call that reaches them is
 * recorded as a string in the shared static list calls, and the tests compare that list with exact
 * expected text. setUp clears the list and sets up a fresh activity before every test, and
 * tearDown pauses, stops and destroys it afterwards.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel51;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.media.MediaCodecInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import androidx.media3.common.MimeTypes;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import platform.IPlatformSettingsService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceTest.NativeAppManager.class, DeviceTest.NativeNetworkUtil.class})
public class DeviceTest {
  // Static, so it outlives each test and is shared by both shadow classes; setUp must clear it.
  // Entries keep arrival order, and the assertions match their exact text, so any change to a
  // format string here must also change the expected strings in the tests.
  static final List<String> calls = new ArrayList<>();

  /** The native side of AppManager: records what reaches it. */
  @Implements(AppManager.class)
  public static class NativeAppManager {
    @Implementation
    protected static void nativeOnPackageChangesReceived(long context, int type, String pkg) {
      // packageRemovedReachesNative expects type 2 for a removed package, with the name taken from
      // the package: URI.
      calls.add("package " + context + " " + type + " " + pkg);
    }

    @Implementation
    protected void nativeOnPackageSyncSelfUpdate(long context, int state, int result, long progress,
        long total, long versionCode) {
      // With min 100, cur 150 and max 300 in the broadcast, selfUpdate expects progress 50 and
      // total 200, that is cur minus min and max minus min.
      calls.add("update " + context + " " + state + " " + result + " " + progress + " " + total
          + " " + versionCode);
    }

    @Implementation
    protected void exit(int code) {
      // Recording the code instead of running the real exit keeps the test process alive.
      calls.add("exit " + code);
    }
  }

  @Implements(NetworkUtil.class)
  public static class NativeNetworkUtil {
    @Implementation
    protected static void nativeOnNetStateChanged(long pointer, String network, int state, int delay) {
      // The delay argument is left out of the record, so the assertions do not depend on its
      // value.
      calls.add("net " + pointer + " " + network + " " + state);
    }
  }

  /** A device whose DRM plugins do not implement the securityLevel property. */
  @Implements(MediaDrm.class)
  public static class NoSecurityLevelDrm {
    /**
     * Claiming every scheme is supported makes the code under test go on and open a MediaDrm.
     */
    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
      return true;
    }

    /**
     * Empty, so no real DRM plugin is created.
     */
    @Implementation
    protected void __constructor__(UUID uuid) {
    }

    @Implementation
    protected String getPropertyString(String name) {
      // Every property read throws. drmWithoutSecurityLevelIsReportedUnavailable expects this
      // failure to end up as PlayReady unavailable with level "None".
      throw new IllegalStateException("getPropertyString " + name);
    }

    @Implementation
    protected void close() {
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  // Set in setUp and torn down in tearDown, so every test has its own activity.
  private ActivityController<MainActivity> controller;
  private AppManager appManager;
  private CobaltStb cobaltStb;

  /** Calls the method the native side calls by name. */
  static Object call(Object target, String name, Object... args) throws Exception {
    // Only methods declared on the target's own runtime class are searched, not inherited ones.
    // The first one with a matching name and argument count is taken, without checking parameter
    // types.
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        // Primitive arguments arrive boxed and invoke unboxes them. An exception thrown by the
        // target comes back wrapped in InvocationTargetException.
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Before
  public void setUp() {
    calls.clear();
    // setup() drives the activity through create, start and resume, so the bridge and its parts
    // exist before any test body runs.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    ExtendedStarboardBridge bridge = (ExtendedStarboardBridge) controller.get().getStarboardBridge();
    appManager = bridge.getAppManager();
    cobaltStb = bridge.getCobaltStb();
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
  }

  @Test
  public void deviceInfo() throws Exception {
    // Each getter is looked up by name through call, so renaming a native-facing method breaks
    // these tests at run time rather than at compile time.
    assertEquals(Build.MODEL, call(appManager, "getModel"));
    assertEquals(Build.MANUFACTURER, call(appManager, "getVendor"));
    assertEquals(Build.SERIAL.toLowerCase(), call(appManager, "getSerial"));
    // Once a platform service is set, the serial comes from it instead of Build: "SN42" is
    // returned as "sn42".
    appManager.setPlatformService(new IPlatformSettingsService.Stub() {
      @Override public String getSerial() { return "SN42"; }
      @Override public String getDigitalOutputMode() { return null; }
    });
    assertEquals("sn42", call(appManager, "getSerial"));
    MediaDrmInfo drm = (MediaDrmInfo) call(appManager, "getMediaDrmInfo");
    // The stub returns null for the digital output mode, and the HDCP version is expected to read
    // "None".
    assertEquals("None", drm.getHdcpVersion());
  }

  @Test
  @Config(shadows = NoSecurityLevelDrm.class)
  public void drmWithoutSecurityLevelIsReportedUnavailable() throws Exception {
    MediaDrmInfo drm = (MediaDrmInfo) call(appManager, "getMediaDrmInfo");
    assertFalse(drm.isPlayreadyDrmAvailable());
    assertEquals("None", drm.getPlayreadyDrmLevel());
  }

  @Test
  public void appListAndLaunch() throws Exception {
    // The next steps install a package with version 1.2, give its activity an icon and a
    // MAIN/LAUNCHER filter, so it shows up in the application list.
    ComponentName tvApp = new ComponentName("com.example.tv", "com.example.tv.Main");
    PackageInfo info = new PackageInfo();
    info.packageName = tvApp.getPackageName();
    info.versionName = "1.2";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = tvApp.getPackageName();
    shadowOf(app.getPackageManager()).installPackage(info);
    ActivityInfo activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(tvApp);
    activityInfo.icon = android.R.drawable.sym_def_app_icon;
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(tvApp, filter);

    Object packages = call(appManager, "getCobaltPackageManager");
    call(packages, "setPlatformType", 1, false);
    Object list = call(packages, "getApplicationsList");
    Object found = null;
    // The list is read through java.lang.reflect.Array, so its element type does not matter here.
    // Null entries are skipped and the last match wins. If nothing matches, found stays null and
    // the call below fails.
    for (int i = 0; i < Array.getLength(list); i++) {
      Object appInfo = Array.get(list, i);
      if (appInfo != null && tvApp.getPackageName().equals(call(appInfo, "getPackageName"))) {
        found = appInfo;
      }
    }
    assertEquals("1.2", call(found, "getVersionName"));
    byte[] icon = (byte[]) call(found, "getIcon");
    // The first four bytes are the PNG signature, so the icon must come back encoded as PNG.
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));

    assertEquals(true, call(appManager, "launchApp", tvApp.getPackageName(), tvApp.getClassName()));
    // Launching must start an activity whose component is exactly the package and class passed in.
    assertEquals(tvApp, shadowOf(app).getNextStartedActivity().getComponent());
  }

  @Test
  public void packageRemovedReachesNative() throws Exception {
    // The native context passed here, 5, is the first number in the recorded string.
    call(appManager, "setSmlApplicationNativeContext", 5L);
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tv")));
    // Broadcast receivers run on the main looper, so it must be idled before reading calls.
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("package 5 2 com.example.tv"), calls);
  }

  @Test
  public void selfUpdate() throws Exception {
    // Asking for a download must start a service in the packagesync package with the
    // DOWNLOAD_PACKAGE action.
    call(call(appManager, "getUpdateManager"), "downloadPackageUpdate");
    Intent command = shadowOf(app).getNextStartedService();
    assertEquals("tv.caldalin.packagesync.DOWNLOAD_PACKAGE", command.getAction());
    assertEquals("tv.caldalin.packagesync", command.getComponent().getPackageName());

    call(appManager, "setSmlAndroidUpdateNativeContext", 6L);
    app.sendBroadcast(new Intent("tv.caldalin.packagesync.PACKAGE_PROCESSING")
        .putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", app.getPackageName())
        .putExtra("tv.caldalin.packagesync.EXTRA_PROGRESS_MIN", 100L)
        .putExtra("tv.caldalin.packagesync.EXTRA_PROGRESS_CUR", 150L)
        .putExtra("tv.caldalin.packagesync.EXTRA_PROGRESS_MAX", 300L));
    // This broadcast names a different package. Only one entry is expected, so it must not reach
    // native.
    app.sendBroadcast(new Intent("tv.caldalin.packagesync.PACKAGE_DOWNLOADED")
        .putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", "other.app"));
    ShadowLooper.idleMainLooper();
    // Expected: context 6, state 0, result 0, progress 50 of 200 and version code -1.
    assertEquals(Arrays.asList("update 6 0 0 50 200 -1"), calls);
  }

  @Test
  public void delayedNotificationIsScheduledPostedAndCancelled() throws Exception {
    Object notifications = call(appManager, "getCobaltNotificationsManager");
    // Importance 3 equals NotificationManager.IMPORTANCE_DEFAULT.
    call(notifications, "createNotificationChannel", "news", "News", "", 3);
    // SmlNotification is a nested class reached by its binary name with "$". Its no-arg
    // constructor is opened by reflection.
    Constructor<?> ctor = Class.forName(notifications.getClass().getName() + "$SmlNotification")
        .getDeclaredConstructor();
    ctor.setAccessible(true);
    Object notification = ctor.newInstance();
    call(notification, "put", "channel_id", "news");
    call(notification, "put", "title", "Hello");
    // With a 60000 ms delay, sending schedules an alarm rather than posting at once.
    call(notification, "put", "delay_ms", "60000");
    // When an id is given, sendNotification returns that same id.
    assertEquals(42, call(notifications, "sendNotification", notification, 42));

    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertNull(shadowOf(manager).getNotification(42));
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // Firing the next scheduled alarm stands in for the delay running out. Idling the looper then
    // lets the notification get posted.
    shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
    ShadowLooper.idleMainLooper();
    assertNotNull(shadowOf(manager).getNotification(42));

    // Cancelling returns 0 and removes the posted notification.
    assertEquals(0, call(notifications, "cancelNotification", 42));
    assertNull(shadowOf(manager).getNotification(42));

    // Without an id, after 25 days of uptime (the id counter as seeded from the clock).
    Field counter = NotificationUtil.class.getDeclaredField("requestCounter");
    counter.setAccessible(true);
    // 25 days is 2,160,000,000 ms, above Integer.MAX_VALUE (2,147,483,647). The int cast therefore
    // stores -2,134,967,296 in the counter.
    counter.setInt(null, (int) TimeUnit.DAYS.toMillis(25));
    // Passing 0 asks the manager to pick the id from the counter. The returned id is the one
    // looked up after the alarm fires.
    int id = (int) call(notifications, "sendNotification", notification, 0);
    shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
    ShadowLooper.idleMainLooper();
    assertNotNull(shadowOf(manager).getNotification(id));
  }

  @Test
  public void networkChangeReachesNative() throws Exception {
    Object network = call(appManager, "getNetworkManager");
    call(network, "setNativeContext", 9L);
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    // Calling onAvailable on every registered callback stands in for a network coming up. The
    // shadow records each report as it arrives.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
      callback.onAvailable(cm.getActiveNetwork());
    }
    assertTrue(calls.contains("net 9 WIFI 1"));
    assertTrue(calls.contains("net 9 ETHERNET 1"));
    // The names are expected to start with WIFI then ETHERNET, joined by a comma.
    assertTrue(((String) call(network, "getNetworkNames")).startsWith("WIFI,ETHERNET"));
  }

  @Test
  public void volumeRoundTripsAndMutes() throws Exception {
    call(cobaltStb, "setAudioVolume", 5, false);
    assertEquals(5, call(cobaltStb, "getAudioVolume"));
    // AudioManager.ADJUST_MUTE must leave the stream reported as muted.
    call(cobaltStb, "adjustAudioVolume", AudioManager.ADJUST_MUTE, false);
    assertEquals(true, call(cobaltStb, "isAudioMuted"));
  }

  // Builds a fake decoder that offers H.264 High profile at the given level, so the tests can set
  // codec limits by level alone.
  private static MediaCodecInfo avcDecoder(String name, int level) {
    return MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(MediaCodecInfo
        .CodecCapabilities.createFromProfileLevel(MimeTypes.VIDEO_H264, AVCProfileHigh, level)).build();
  }

  @Test
  public void hardwareDecoderLimitsWinOverSoftware() throws Exception {
    // The software decoder at level 3.1 and the hardware decoder at level 5.1 give different width
    // ranges. The result shows which decoder's limits were used.
    ShadowMediaCodecList.addCodec(avcDecoder("OMX.google.h264.decoder", AVCLevel31));
    MediaCodecInfo hardware = avcDecoder("OMX.vendor.avc.decoder", AVCLevel51);
    ShadowMediaCodecList.addCodec(hardware);
    Object caps = call(cobaltStb, "getCodecCapabilities", MimeTypes.VIDEO_H264);
    // The expected maxWidth is the upper supported width of the hardware codec, read from the
    // public field of the returned object.
    assertEquals(hardware.getCapabilitiesForType(MimeTypes.VIDEO_H264).getVideoCapabilities()
        .getSupportedWidths().getUpper(), caps.getClass().getField("maxWidth").get(caps));
  }
}
