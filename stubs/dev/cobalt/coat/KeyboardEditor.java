// Stand-in for the web-app runtime's on-screen keyboard editor view.
package dev.cobalt.coat;

import android.content.Context;
import android.view.View;

public class KeyboardEditor extends View {
  public KeyboardEditor(Context context) {
    super(context);
    setFocusable(true);
  }
}
