// Stand-in for the web-app runtime's log helper; writes to the Android log.
package util;

public final class Log {
  private Log() {}

  public static int i(String tag, String msg) {
    return android.util.Log.i(tag, msg);
  }

  public static int e(String tag, String msg) {
    return android.util.Log.e(tag, msg);
  }
}
