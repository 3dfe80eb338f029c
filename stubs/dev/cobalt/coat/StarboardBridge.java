// Stand-in for the web-app runtime's bridge to its native engine (no native library: engine calls are logged).
package dev.cobalt.coat;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import dev.cobalt.account.NoopUserAuthorizer;

import java.util.ArrayList;
import java.util.List;

import services.ServiceFactoryBuilder;
import util.Holder;

public class StarboardBridge {
  private static final String TAG = "starboard";

  private final Holder<Activity> activityHolder;
  private final List<ServiceFactoryBuilder.ServiceFactory> serviceFactories = new ArrayList<>();

  public StarboardBridge(Context appContext, Holder<Activity> activityHolder,
      Holder<Service> serviceHolder, NoopUserAuthorizer userAuthorizer, String[] args,
      String startDeepLink) {
    this.activityHolder = activityHolder;
    Log.i(TAG, "bridge created, start deep link: " + startDeepLink);
  }

  /** The holder of the current activity: set on start, cleared on destroy. */
  protected Holder<Activity> a() {
    return activityHolder;
  }

  public void registerCobaltService(ServiceFactoryBuilder.ServiceFactory factory) {
    serviceFactories.add(factory);
  }

  /** Called by the native engine before the app starts or resumes. */
  protected void beforeStartOrResume() {}

  /** The activity starts: it becomes the current one. */
  protected void c(Activity activity) {
    activityHolder.set(activity);
  }

  /** The activity is destroyed: it stops being the current one. */
  protected void d(Activity activity) {
    if (activityHolder.get() == activity) {
      activityHolder.set(null);
    }
  }

  /** The activity has started, with its keyboard editor. */
  protected void f(Activity activity, KeyboardEditor keyboardEditor) {
    Log.i(TAG, "activity started: " + activity.getClass().getSimpleName());
  }

  /** The activity has stopped. */
  protected void g(Activity activity) {
    Log.i(TAG, "activity stopped: " + activity.getClass().getSimpleName());
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {}

  /** Places the video surface at the given bounds in the current activity. */
  public void setVideoSurfaceBounds(int x, int y, int width, int height) {
    Activity activity = activityHolder.get();
    if (activity instanceof CobaltActivity) {
      ((CobaltActivity) activity).setVideoSurfaceBounds(x, y, width, height);
    }
  }

  /** Stops the app: the current activity finishes. */
  public void requestStop(int errorLevel) {
    Log.i(TAG, "stop requested: " + errorLevel);
    Activity activity = activityHolder.get();
    if (activity != null) {
      activity.finish();
    }
  }

  /** Hands a deep link to the engine. */
  public void handleDeepLink(String url) {
    Log.i(TAG, "deep link: " + url);
  }
}
