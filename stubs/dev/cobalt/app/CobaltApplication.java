// Stand-in for the web-app runtime's application class: holds the process's one bridge (no native engine).
package dev.cobalt.app;

import android.app.Application;
import android.util.Log;

import dev.cobalt.coat.StarboardBridge;

public class CobaltApplication extends Application {
  private StarboardBridge starboardBridge;
  private boolean initialized;

  /** Sets the runtime up once per process; there is no native library to load here. */
  public void initialize() {
    if (!initialized) {
      initialized = true;
      Log.i("starboard", "runtime initialized");
    }
  }

  public StarboardBridge getStarboardBridge() {
    return starboardBridge;
  }

  public void setStarboardBridge(StarboardBridge starboardBridge) {
    this.starboardBridge = starboardBridge;
  }
}
