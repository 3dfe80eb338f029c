// Stand-in for the web-app runtime's activity: a plain Activity holding the app's views and bridge (no engine draws).
package dev.cobalt.coat;

import android.app.Activity;
import android.content.Intent;
import android.media.tv.TvView;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dev.cobalt.app.CobaltApplication;

public abstract class CobaltActivity extends Activity implements SurfaceHolder.Callback {
  private FrameLayout rootView;
  private View contentView;
  private SurfaceView videoSurfaceView;
  private TvView tvView;
  private KeyboardEditor keyboardEditor;
  private boolean running;

  protected abstract StarboardBridge createStarboardBridge(String[] args, String startupUrl);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootView = new FrameLayout(this);
    videoSurfaceView = createVideoSurfaceView();
    rootView.addView(videoSurfaceView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    contentView = new View(this);
    contentView.addOnLayoutChangeListener(this::onViewLayoutChanged);
    rootView.addView(contentView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    keyboardEditor = new KeyboardEditor(this);
    rootView.addView(keyboardEditor, new FrameLayout.LayoutParams(1, 1));
    setContentView(rootView);

    CobaltApplication application = (CobaltApplication) getApplication();
    if (application.getStarboardBridge() == null) {
      application.setStarboardBridge(
          createStarboardBridge(new String[0], getIntentUrlAsString(getIntent())));
    }
  }

  private SurfaceView createVideoSurfaceView() {
    SurfaceView surfaceView = new SurfaceView(this);
    surfaceView.getHolder().addCallback(this);
    surfaceView.addOnLayoutChangeListener(this::onViewLayoutChanged);
    return surfaceView;
  }

  @Override
  protected void onStart() {
    super.onStart();
    running = true;
    getStarboardBridge().c(this);
    getStarboardBridge().f(this, keyboardEditor);
  }

  @Override
  protected void onStop() {
    getStarboardBridge().g(this);
    running = false;
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    getStarboardBridge().d(this);
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    getStarboardBridge().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /** The URL the intent carries, or null. */
  protected String getIntentUrlAsString(Intent intent) {
    return intent.getDataString();
  }

  /** Called when the content view or the video surface view is laid out. */
  protected void onViewLayoutChanged(View v, int left, int top, int right, int bottom,
      int oldLeft, int oldTop, int oldRight, int oldBottom) {}

  public StarboardBridge getStarboardBridge() {
    return ((CobaltApplication) getApplication()).getStarboardBridge();
  }

  /** The view the web app is drawn in. */
  public View getContentView() {
    return contentView;
  }

  public SurfaceView getSurfaceView() {
    return videoSurfaceView;
  }

  /** The view that shows TV inputs in place of the video surface, made when first asked for. */
  public TvView E0() {
    if (tvView == null) {
      tvView = new TvView(this);
      tvView.setVisibility(View.GONE);
      rootView.addView(tvView, 0, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    return tvView;
  }

  /** True between start and stop. */
  public boolean isRunning() {
    return running;
  }

  /** Replaces the video surface view with a new one, so a fresh surface is created. */
  public void x0() {
    int index = rootView.indexOfChild(videoSurfaceView);
    ViewGroup.LayoutParams params = videoSurfaceView.getLayoutParams();
    rootView.removeView(videoSurfaceView);
    videoSurfaceView = createVideoSurfaceView();
    rootView.addView(videoSurfaceView, index, params);
  }

  public void addNativeElementView(View view) {
    rootView.addView(view);
  }

  public void removeNativeElementView(View view) {
    rootView.removeView(view);
  }

  void setVideoSurfaceBounds(int x, int y, int width, int height) {
    runOnUiThread(() -> {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
      params.setMargins(x, y, 0, 0);
      videoSurfaceView.setLayoutParams(params);
    });
  }

  // The engine would take and drop its video surface here; there is none.
  @Override
  public void surfaceCreated(SurfaceHolder holder) {}

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {}
}
