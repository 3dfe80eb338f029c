/*
 * Handles global-button broadcasts. While the bridge's current activity is a running
 * CobaltActivity, each key event goes to AppManager; otherwise a key release launches the app's
 * leanback entry activity with the event attached.
 */
package tv.caldalin.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import dev.cobalt.app.CobaltApplication;
import dev.cobalt.coat.CobaltActivity;

public class GlobalKeyReceiver extends BroadcastReceiver {
  private Intent getLeanbackLaunchIntent(Context context) {
    String packageName = context.getApplicationContext().getPackageName();
    return context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
  }

  private ExtendedStarboardBridge getCobaltBridge(Context context) {
    if (context.getApplicationContext() instanceof CobaltApplication) {
      CobaltApplication application = (CobaltApplication) context.getApplicationContext();
      if (application.getStarboardBridge() instanceof ExtendedStarboardBridge) {
        return (ExtendedStarboardBridge) application.getStarboardBridge();
      }
    }
    return null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Other actions, and broadcasts without a key event, are ignored.
    if (Intent.ACTION_GLOBAL_BUTTON.equals(intent.getAction())) {
      KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      if (keyEvent == null) {
        return;
      }

      boolean appLaunchBlocked = false;
      ExtendedStarboardBridge bridge = getCobaltBridge(context);
      if (bridge != null && bridge.getActivity() != null) {
        if (bridge.getActivity() instanceof CobaltActivity) {
          // Stays false without a current CobaltActivity; otherwise its isRunning() result decides.
          appLaunchBlocked = ((CobaltActivity)bridge.getActivity()).isRunning();
        }
      }

      if (appLaunchBlocked) {
        AppManager appManager = bridge.getAppManager();
        appManager.onGlobalKeyEvent(keyEvent);
      } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
        Intent launchIntent = getLeanbackLaunchIntent(context);
        // SINGLE_TOP reuses the activity if it is already at the top of its task, which then
        // receives this intent with the key event extra.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        Log.i("GlobalKeyReceiver", "app launch intent: " + launchIntent);
        context.startActivity(launchIntent);
      }
    }
  }
}
