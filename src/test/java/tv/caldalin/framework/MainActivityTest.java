/*
 * Tests MainActivity's lifecycle events, deep links, window insets and single-instance handling,
 * with AppManager's native methods shadowed to record event codes, insets and exit calls.
 * Deep-link delivery is checked through the "starboard" log tag, not through native calls. Each
 * test sets controller itself, and tearDown destroys that activity unless the test already did.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NativeAppManager.class)
public class MainActivityTest {
  /** The native side of AppManager: records what reaches it, and keeps the process alive. */
  @Implements(AppManager.class)
  public static class NativeAppManager {
    /**
     * Cleared in setUp. Some tests clear it again after setup() to drop what the startup itself
     * recorded.
     */
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void nativeOnAppEvent(long context, int event) {
      calls.add("event " + event);
    }

    @Implementation
    protected void nativeOnSystemBarsInsetsChanged(long context, int top, int right, int bottom,
        int left) {
      // Recorded in top, right, bottom, left order, which insetsReachNativeAsTopRightBottomLeft
      // checks.
      calls.add("insets " + top + " " + right + " " + bottom + " " + left);
    }

    @Implementation
    protected void exit(int code) {
      calls.add("exit " + code);
    }
  }

  /**
   * tearDown reads this, so every test must assign it or tearDown fails.
   */
  private ActivityController<MainActivity> controller;

  @Before
  public void setUp() {
    NativeAppManager.calls.clear();
  }

  /** Leaves no instance active for the next test (the duplicate in secondInstanceRestartsTheApp never got that far). */
  @After
  public void tearDown() {
    if (!controller.get().isDestroyed()) {
      controller.destroy();
    }
  }

  private static List<String> deliveredLinks() {
    // Keeps only log messages under the "starboard" tag that start with "deep link: ", in logging
    // order.
    return ShadowLog.getLogsForTag("starboard").stream().map(l -> l.msg)
        .filter(m -> m.startsWith("deep link: ")).collect(Collectors.toList());
  }

  @Test
  public void lifecycleCreatesTheBridgeAndSendsAppEvents() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    ExtendedStarboardBridge bridge = (ExtendedStarboardBridge) controller.get().getStarboardBridge();
    // Every part the bridge exposes must exist once setup() finishes.
    for (Object part : Arrays.asList(bridge.getAppManager(), bridge.getPlayerProxy(),
        bridge.getCobaltStb(), bridge.getOverlayManager(), bridge.getTr069Manager(),
        bridge.getTvManager(), bridge.getCastMediaController(), bridge.getPipManager(),
        bridge.getOfflineMediaProxy())) {
      assertNotNull(part);
    }
    assertEquals(controller.get(), bridge.getActivity());
    // A timezone change is broadcast mid-life and the looper idled, so any event it triggers is
    // recorded before teardown.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    ShadowLooper.idleMainLooper();
    controller.pause().stop().destroy();
    // Only event entries are compared, in order, so any insets or exit entries do not affect this
    // check.
    assertEquals(Arrays.asList("event 10", "event 0", "event 1"), NativeAppManager.calls.stream()
        .filter(c -> c.startsWith("event")).collect(Collectors.toList()));
  }

  @Test
  public void deepLinkBeforeReadyIsDeliveredOnceLatestOnly() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.test/1")));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.test/2")));
    ShadowLooper.idleMainLooper();
    // Links arriving before the bridge is ready are held, not logged.
    assertEquals(0, deliveredLinks().size());

    ExtendedStarboardBridge bridge = (ExtendedStarboardBridge) controller.get().getStarboardBridge();
    bridge.beforeStartOrResume();
    // beforeStartOrResume is called twice, yet the held link must be delivered once, and only the
    // later one.
    bridge.beforeStartOrResume();
    ShadowLooper.idleMainLooper();
    controller.destroy();
    String second = "deep link: platform://portal/view?data=" + Uri.encode("https://a.test/2");
    assertEquals(Arrays.asList(second), deliveredLinks());
  }

  @Test
  public void insetsReachNativeAsTopRightBottomLeft() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Cleared so the insets applied during setup() don't count.
    NativeAppManager.calls.clear();
    // Insets.of takes left, top, right, bottom, so (1, 2, 3, 4) must reach native as top 2, right
    // 3, bottom 4, left 1.
    controller.get().getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
    controller.destroy();
    assertEquals(Arrays.asList("insets 2 3 4 1"), NativeAppManager.calls);
  }

  @Test
  public void secondInstanceRestartsTheApp() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    NativeAppManager.calls.clear();
    // Creating a second instance while the first is active must restart the app: a new task with
    // MainActivity is started, the task is cleared, and exit 0 is called.
    Robolectric.buildActivity(MainActivity.class).create();
    controller.destroy();
    Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    // Both flags and no others must be set on the restart intent.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    assertEquals(Arrays.asList("exit 0"), NativeAppManager.calls);
  }

  @Test
  public void destroyingTheSecondInstanceKeepsTheFirstActive() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // A second instance that is created and destroyed must not take the bridge from the first.
    Robolectric.buildActivity(MainActivity.class).create().destroy();
    ExtendedStarboardBridge bridge = (ExtendedStarboardBridge) controller.get().getStarboardBridge();
    assertEquals(controller.get(), bridge.getActivity());
    NativeAppManager.calls.clear();
    Robolectric.buildActivity(MainActivity.class).create();
    // The first instance still counts as active, so a further instance again triggers exit 0.
    assertEquals(Arrays.asList("exit 0"), NativeAppManager.calls);
  }
}
