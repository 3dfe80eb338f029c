// Stand-in for the web-app runtime's display helper.
package dev.cobalt.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Size;

public final class DisplayUtil {
  private DisplayUtil() {}

  /** The size of the system display in pixels. */
  public static Size k() {
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    return new Size(metrics.widthPixels, metrics.heightPixels);
  }
}
