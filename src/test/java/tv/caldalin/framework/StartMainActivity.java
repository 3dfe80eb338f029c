package tv.caldalin.framework;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): runs MainActivity as the host would, printing the app's log.
 * Not a test; its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
  @Test
  public void start() {
    // Routes android.util.Log output to stdout, where the start command shows it.
    ShadowLog.stream = System.out;
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("dev.cobalt.coat", MainActivity.class.getName());
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launch).create().start().resume();
    // Runs startup work posted to the main looper before the bridge is read.
    ShadowLooper.idleMainLooper();
    ExtendedStarboardBridge bridge = (ExtendedStarboardBridge) controller.get().getStarboardBridge();
    for (Object part : new Object[] {bridge.getAppManager(), bridge.getPlayerProxy(),
        bridge.getCobaltStb(), bridge.getOverlayManager(), bridge.getTr069Manager(),
        bridge.getTvManager(), bridge.getCastMediaController(), bridge.getPipManager(),
        bridge.getOfflineMediaProxy()}) {
      // Prints each part's toString, or "null" for a part that was not created.
      System.out.println("framework part: " + part);
    }
    // Full teardown, so the log shows shutdown as well.
    controller.pause().stop().destroy();
    System.out.println("MainActivity destroyed");
  }
}
