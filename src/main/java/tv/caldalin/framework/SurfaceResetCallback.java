/*
 * Completes a pending surface clear. clearVideoSurface registers it on the surface holder; the
 * first surface created, changed or destroyed event unregisters it and posts, 50 ms later on the
 * main thread, a null result to the waiting SyncTask, which lets resetVideoSurface return.
 */
package tv.caldalin.framework;

import android.util.Log;
import android.view.SurfaceHolder;

class SurfaceResetCallback implements SurfaceHolder.Callback {

    final private PlayerProxy playerProxy;
    final private SyncTask.Producer.ResultSetter resultSetter;

    SurfaceResetCallback(PlayerProxy playerProxy, SyncTask.Producer.ResultSetter setter) {
        this.playerProxy = playerProxy;
        this.resultSetter = setter;
    }

    private static void completeReset(SyncTask.Producer.ResultSetter setter) {
        setter.set(null);
    }

    /**
     * Removing itself first means only the first surface event completes the task; later events on
     * this holder no longer reach it.
     */
    private void finishSurfaceReset(SurfaceHolder holder) {

        holder.removeCallback(this);

        this.playerProxy.mainHandler.postDelayed(
            () -> SurfaceResetCallback.completeReset(this.resultSetter), 50);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("PlayerProxy", "surface reset: surfaceChanged: holder=" + holder + ", width=" + width + ", height=" + height);
        this.finishSurfaceReset(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("PlayerProxy", "surface reset: surfaceCreated: holder=" + holder);
        this.finishSurfaceReset(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("PlayerProxy", "surface reset: surfaceDestroyed: holder=" + holder);
        this.finishSurfaceReset(holder);
    }
}
