/*
 * Builds executors that run a task at once when called on the given handler's looper thread, and
 * otherwise post it to that handler to run later.
 */
package tv.caldalin.framework;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class MainThreadExecutors {
  public static SyncTask.TaskExecutor createMainExecutor(Handler mainHandler) {
    return (Runnable task) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mainHandler.getLooper().isCurrentThread()
          || Looper.myLooper() == mainHandler.getLooper()) {
        task.run();
      } else {
        mainHandler.post(task);
      }
    };
  }
}
