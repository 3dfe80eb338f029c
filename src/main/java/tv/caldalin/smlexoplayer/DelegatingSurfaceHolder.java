/*
 * Forwards every SurfaceHolder call to a wrapped holder, except that each registered Callback is
 * wrapped in a HandlerCallback that re-delivers surface events on the thread of a given Handler. A
 * map from the caller's callback to its wrapper lets removeCallback unregister the exact object
 * the delegate knows about. The delegate, not this wrapper, is passed as the holder in every
 * event. Surface destruction is the one event the caller waits for, up to one second, so the
 * handler side can finish with the surface before the delegate's destroy callback returns.
 */
package tv.caldalin.smlexoplayer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class DelegatingSurfaceHolder implements SurfaceHolder {
   private final SurfaceHolder delegate;
   private final Handler handler;
   /**
    * Keyed by the caller's callback, with the wrapper registered on the delegate as the value;
    * reads and writes happen while synchronized on this holder.
    */
   private final Map<Callback, HandlerCallback> callbacks;

   public DelegatingSurfaceHolder(SurfaceHolder holder, Handler handler) {
      this.delegate = holder;
      this.handler = handler;
      this.callbacks = new HashMap();
   }

   public void addCallback(Callback callback) {
      if (callback == null) {
         return;
      }

      synchronized (this) {
         // A callback already present is ignored, so adding it twice registers only one wrapper
         // and a single removeCallback undoes it.
         if (!this.callbacks.containsKey(callback)) {
            HandlerCallback handlerCallback = new HandlerCallback(callback, this.delegate, this.handler);
            this.callbacks.put(callback, handlerCallback);
            // The delegate only ever sees the wrapper, so events reach the caller's callback
            // through the handler.
            this.delegate.addCallback(handlerCallback);
         }
      }
   }

   public Surface getSurface() {
      return this.delegate.getSurface();
   }

   public Rect getSurfaceFrame() {
      return this.delegate.getSurfaceFrame();
   }

   public boolean isCreating() {
      return this.delegate.isCreating();
   }

   public Canvas lockCanvas() {
      return this.delegate.lockCanvas();
   }

   public Canvas lockCanvas(Rect dirty) {
      return this.delegate.lockCanvas(dirty);
   }

   public Canvas lockHardwareCanvas() {
      return this.delegate.lockHardwareCanvas();
   }

   public void removeCallback(Callback callback) {
      if (callback == null) {
         return;
      }

      synchronized (this) {
         if (this.callbacks.containsKey(callback)) {
            // Removal must use the stored wrapper because the delegate never saw the caller's
            // callback; an unknown callback is a no-op.
            HandlerCallback handlerCallback = this.callbacks.remove(callback);
            this.delegate.removeCallback(handlerCallback);
         }

      }
   }

   public void setFixedSize(int width, int height) {
      this.delegate.setFixedSize(width, height);
   }

   public void setFormat(int format) {
      this.delegate.setFormat(format);
   }

   public void setKeepScreenOn(boolean screenOn) {
      this.delegate.setKeepScreenOn(screenOn);
   }

   public void setSizeFromLayout() {
      this.delegate.setSizeFromLayout();
   }

   public void setType(int type) {
      this.delegate.setType(type);
   }

   public void unlockCanvasAndPost(Canvas surface) {
      this.delegate.unlockCanvasAndPost(surface);
   }

   /**
    * Registered on the delegate in place of the caller's callback; each event either runs the
    * wrapped callback at once or posts it to the handler's thread.
    */
   private static class HandlerCallback implements Callback {
      private final Callback callback;
      private final SurfaceHolder holder;
      private final Handler handler;

      public HandlerCallback(Callback callback, SurfaceHolder holder, Handler handler) {
         this.callback = callback;
         this.holder = holder;
         this.handler = handler;
      }

      private void dispatchSurfaceChanged(int format, int width, int height) {
         this.callback.surfaceChanged(this.holder, format, width, height);
      }

      private void dispatchSurfaceCreated() {
         this.callback.surfaceCreated(this.holder);
      }

      private void dispatchSurfaceDestroyed(CountDownLatch latch) {
         this.callback.surfaceDestroyed(this.holder);
         latch.countDown();
      }

      public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {
         // Looper.isCurrentThread exists only from API 23, so on older versions the event is
         // always posted, even when it already arrives on the handler thread.
         if (Build.VERSION.SDK_INT >= 23 && this.handler.getLooper().isCurrentThread()) {
            this.callback.surfaceChanged(this.holder, format, width, height);
         } else {
            // Posting is asynchronous, so the wrapped callback may run after the delegate's own
            // callback has already returned.
            this.handler.post(() -> this.dispatchSurfaceChanged(format, width, height));
         }

      }

      public void surfaceCreated(SurfaceHolder holder) {
         if (Build.VERSION.SDK_INT >= 23 && this.handler.getLooper().isCurrentThread()) {
            this.callback.surfaceCreated(this.holder);
         } else {
            this.handler.post(this::dispatchSurfaceCreated);
         }

      }

      public void surfaceDestroyed(SurfaceHolder holder) {
         if (Build.VERSION.SDK_INT >= 23 && this.handler.getLooper().isCurrentThread()) {
            this.callback.surfaceDestroyed(this.holder);
         } else {
            // wait briefly so the surface is not released before the handler thread is done with it
            CountDownLatch latch = new CountDownLatch(1);
            // The posted task releases the latch only after the wrapped callback returns.
            this.handler.post(() -> this.dispatchSurfaceDestroyed(latch));

            try {
               // On timeout this method returns anyway and the posted task still runs later; an
               // interrupt also ends the wait early and is only logged.
               if (!latch.await(1L, TimeUnit.SECONDS)) {
                  Log.w("DelegatingSurfaceHolder", "Timed out waiting for surfaceDestroyed to be handled");
               }
            } catch (InterruptedException e) {
               Log.w("DelegatingSurfaceHolder", "Interrupted while waiting for surfaceDestroyed to be handled");
            }
         }

      }
   }
}
