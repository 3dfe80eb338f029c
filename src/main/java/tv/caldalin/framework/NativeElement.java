/*
 * Wraps one Android view, picked by a widget type string, so native code can drive it offscreen.
 * The constructor builds the view and adds it to the activity. Native calls then pass focus, key
 * and motion input to it, ask whether it needs redrawing, and have it drawn into a reused bitmap
 * whose pixels come back as an int array. Each native-facing call hands its work to the main
 * thread through a SyncTask and waits for it, with no wait when the bridge reports the UI thread
 * busy. Work on the view, bitmap and pixel buffer runs inside those tasks, apart from
 * getMeasuredSize and the constructor's fallback. recycle detaches the view and frees the bitmap.
 */
package tv.caldalin.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;

import dev.cobalt.coat.CobaltActivity;
import dev.cobalt.util.UsedByNative;

import java.nio.Buffer;
import java.nio.IntBuffer;

@UsedByNative
class NativeElement {

    private final String TAG = "NativeElement";

    private final ExtendedStarboardBridge starboardBridge;
    private final String widgetType;

    private Context context;

    /**
     * Reused from one draw to the next and replaced only when reconfiguring it fails. It is null
     * before the first draw, after recycle, and after an out-of-memory error.
     */
    private Bitmap bitmap;
    /**
     * Native code receives this buffer's backing array. A later draw with the same pixel count
     * writes into the same array that an earlier call handed out.
     */
    private IntBuffer pixelBuffer;

    private View view;

    private final SyncTask.TaskExecutor uiExecutor;
    /**
     * Shared by every getMeasuredSize call, so each call returns the same array with new contents.
     */
    private final int[] measuredSize;

    @SuppressLint("ClickableViewAccessibility")
    public NativeElement(ExtendedStarboardBridge starboardBridge, Context context, String type) {
        this.starboardBridge = starboardBridge;
        widgetType = type;
        // Tasks posted here run on the main thread, where the view must be created, attached and
        // drawn.
        uiExecutor = MainThreadExecutors.createMainExecutor(new Handler(Looper.getMainLooper()));
        measuredSize = new int[2];

        // If the view could not be set up on the main thread in time, fall back to a
        // placeholder view.
        if (!new SyncTask<>(() -> attachContext(context))
                .runAndWaitTimeout(uiExecutor, starboardBridge.isUiThreadBusy() ? 0 : 1000, false)) {
            // Reached when attachContext did not report success within the wait. The placeholder
            // is not added to the activity, but later calls still have a view to work on.
            this.context = context;
            view = new View(context);
        }
    }

    @UsedByNative
    private boolean dispatchFocusEvent(final boolean isInFocus) {
        // The last argument is the result used when the task does not finish, as the constructor's
        // fallback relies on. applyFocus itself always yields true, so false here means the focus
        // change timed out.
        return new SyncTask<>(() -> applyFocus(isInFocus))
                .runAndWaitTimeout(uiExecutor, starboardBridge.isUiThreadBusy() ? 0 : 1000, false);
    }

    @UsedByNative
    private boolean dispatchKeyEvent(final int action, final int keyCode, final boolean repeat, final int modifiers,
                                     final long timestamp) {
        // True only when the view consumed the event. A timeout also gives false, so native code
        // cannot tell an ignored key from a late one.
        return new SyncTask<>(() -> sendKeyEvent(timestamp, action, modifiers, keyCode, repeat))
                .runAndWaitTimeout(uiExecutor, starboardBridge.isUiThreadBusy() ? 0 : 1000, false);
    }

    @UsedByNative
    private boolean dispatchMotionEvent(final int action, final float x, final float y, final int modifiers,
                                        final long timestamp) {
        // As with keys, false covers both an unconsumed event and a timed-out dispatch.
        return new SyncTask<>(() -> sendMotionEvent(timestamp, action, modifiers, x, y))
                .runAndWaitTimeout(uiExecutor, starboardBridge.isUiThreadBusy() ? 0 : 1000, false);
    }

    @UsedByNative
    private int[] drawView(final int width, final int height) {
        // The same holder is the timeout result, and renderView returns it when no bitmap can be
        // had. Both cases give native code a null array.
        final SyncTask.IntArrayHolder initialValue = new SyncTask.IntArrayHolder(null);
        return new SyncTask<>(() -> renderView(width, height, initialValue))
                .runAndWaitTimeout(uiExecutor, starboardBridge.isUiThreadBusy() ? 0 : 1000, initialValue).values;
    }

    @UsedByNative
    private int[] getMeasuredSize() {
        // Reads the size from the view's last measure without going through the main thread. That
        // size comes from the wrap-content measure in attachView, or is the bitmap size after a
        // draw.
        measuredSize[0] = view.getMeasuredWidth();
        measuredSize[1] = view.getMeasuredHeight();
        return measuredSize;
    }

    private void attachView() {
        ((CobaltActivity)context).addNativeElementView(view);
        // Measures once at attach time so getMeasuredSize has a value before the first draw.
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void createView() {
        // Only "button" and "cast-button" get real widgets. Any other type, null included, gets an
        // empty View.
        if ("button".equals(widgetType)) {
            Button button = new Button(context);
            button.setText("Hello world");
            // Margins, padding and minimum sizes are zeroed so that the wrap-content measure
            // reflects only the 6-unit text.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            button.setLayoutParams(lp);
            button.setPaddingRelative(0, 0, 0, 0);
            button.setCompoundDrawablePadding(0);
            button.setTextSize(6.0f);
            button.setGravity(android.view.Gravity.CENTER);
            button.setMinHeight(0);
            button.setMinWidth(0);
            view = button;
        } else if ("cast-button".equals(widgetType)) {
            MediaRouteButton castButton = new MediaRouteButton(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            castButton.setLayoutParams(lp);
            castButton.setPaddingRelative(0, 0, 0, 0);
            // Connects the button to the Cast framework's route chooser.
            CastButtonFactory.setUpMediaRouteButton(context, castButton);
            view = castButton;
        } else {
            // Create a dummy view.
            Log.w(TAG, "Widget '" + widgetType + "' is not supported, creating a dummy view");
            View v = new View(context);
            v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            view = v;
        }
    }

    @UsedByNative
    private boolean isDirty() {
        // Evaluated on the main thread. A timeout yields false, which reports the view as clean.
        return new SyncTask<>(() -> isViewDirty())
                .runAndWaitTimeout(uiExecutor, starboardBridge.isUiThreadBusy() ? 0 : 1000, false);
    }

    private void onDetach() {
        // Nothing to do so far
    }

    private void removeView() {
        ((CobaltActivity)context).removeNativeElementView(view);
    }

    private Object releaseBitmap() {
        // Removes the view from the activity and clears the context before the bitmap is freed.
        setContext(null);

        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                Log.e(TAG, "Native element bitmap recycle exception: ", e);
            }
            // A recycled bitmap cannot be reused, so clearing the field makes obtainBitmap create
            // a fresh one on the next draw.
            bitmap = null;
        }

        // Returns null only so the method fits SyncTask's value-returning task form.
        return null;
    }

    private Boolean applyFocus(boolean isInFocus) {
        // A true argument keeps or gives focus. A false argument clears focus only when the view
        // holds it.
        if (isInFocus && !view.isFocused()) {
            view.requestFocus();
        } else if (!isInFocus && view.isFocused()) {
            view.clearFocus();
        }

        return Boolean.TRUE;
    }

    private Boolean sendKeyEvent(long timestamp, int action, int modifiers, int keyCode, boolean repeat) {
        // A zero or negative timestamp is replaced with uptime, the clock that KeyEvent times use.
        if (timestamp <= 0) {
            timestamp = SystemClock.uptimeMillis();
        }

        // Any nonzero action means key up, so 1 and 2 both give ACTION_UP. Only 0 gives
        // ACTION_DOWN.
        int androidAction = action != 0 ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN;
        // Down time and event time are the same value. The repeat flag becomes a repeat count of 0
        // or 1, and modifiers become the meta state.
        KeyEvent keyEvent = new KeyEvent(timestamp, timestamp, androidAction, keyCode,
                                repeat ? 1 : 0, modifiers);

        return view.dispatchKeyEvent(keyEvent);
    }

    private Boolean sendMotionEvent(long timestamp, int action, int modifiers, float x, float y) {
        if (timestamp <= 0) {
            timestamp = SystemClock.uptimeMillis();
        }
        boolean dispatchTouchEvent = false;
        int androidAction;

        // Map the native motion action to an Android MotionEvent.ACTION_* value
        switch (action) {
            // Codes 0 to 4 map one to one. Any other value, negative ones included, falls to
            // ACTION_MOVE.
            case 0:
                androidAction = MotionEvent.ACTION_HOVER_MOVE;
                break;
            case 1:
                androidAction = MotionEvent.ACTION_HOVER_ENTER;
                break;
            case 2:
                androidAction = MotionEvent.ACTION_HOVER_EXIT;
                break;
            case 3:
                androidAction = MotionEvent.ACTION_DOWN;
                dispatchTouchEvent = true;
                break;
            case 4:
                androidAction = MotionEvent.ACTION_UP;
                dispatchTouchEvent = true;
                break;
            default:
                androidAction = MotionEvent.ACTION_MOVE;
                break;
        }

        // Builds a single-pointer event and uses the modifiers as its meta state.
        MotionEvent motionEvent = MotionEvent.obtain(timestamp, timestamp, androidAction, x, y, modifiers);
        // Marks the event as coming from a pointer, which generic-motion handling uses to route
        // hover events.
        motionEvent.setSource(InputDevice.SOURCE_CLASS_POINTER);
        // Only down and up go through touch dispatch. Hover events and moves go through generic
        // motion dispatch.
        boolean consumed = dispatchTouchEvent
                ? view.dispatchTouchEvent(motionEvent)
                : view.dispatchGenericMotionEvent(motionEvent);

        // Returns the event to the system pool, so it must not be touched after this line.
        motionEvent.recycle();

        return consumed;
    }

    private SyncTask.IntArrayHolder renderView(int width, int height, SyncTask.IntArrayHolder initialValue) {
        // Null only after an out-of-memory error. The caller then gets the holder with a null
        // array.
        final Bitmap bitmap = obtainBitmap(width, height);
        if (bitmap == null)
            return initialValue;

        final Canvas canvas = new Canvas(bitmap);

        // Make sure the view gets laid out.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Sizes the layout params, measure specs and layout bounds to the bitmap. For a 200x80
        // bitmap the view is measured and laid out at 200x80, and getMeasuredSize then reports
        // that size.
        params.width = bitmap.getWidth();
        params.height = bitmap.getHeight();
        view.setLayoutParams(params);
        // The bitmap size is passed as EXACTLY measure specs.
        view.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Draws onto a bitmap that obtainBitmap cleared to transparent, so pixels from an earlier
        // frame do not show through.
        view.draw(canvas);
        // Copy the pixels to the buffer.
        final IntBuffer intBuffer = obtainPixelBuffer(bitmap.getByteCount() / 4);
        if (intBuffer == null) {
            // Return an empty holder when the buffer could not be allocated.
            return new SyncTask.IntArrayHolder(null);
        }
        // The copy starts at the buffer's position, and a reused buffer has been rewound to zero
        // in obtainPixelBuffer.
        bitmap.copyPixelsToBuffer(intBuffer);

        // The buffer came from IntBuffer.allocate, so it has an accessible backing array.
        return new SyncTask.IntArrayHolder(intBuffer.array());
    }

    private Boolean isViewDirty() {
        // True when part of the view was invalidated or a layout is pending. Either one means the
        // next draw would differ.
        return view.isDirty() || view.isLayoutRequested();
    }

    private Boolean attachContext(Context context) {
        // Returns TRUE as the success value that the constructor's wait checks.
        setContext(context);
        return Boolean.TRUE;
    }

    public void setContext(Context context) {
        // A non-null context creates a new view in place of the field's current one and attaches
        // it.
        if (context != null) {
            this.context = context;
            createView();
            attachView();
        } else {
            // removeView casts the current context, so the context must be cleared only after the
            // view is removed.
            removeView();
            onDetach();
            this.context = context;
        }
    }

    //************************************************************************
    //* Compositing.
    //************************************************************************
    public void recycle() {
        // The result is ignored. Null is returned whether the release finishes or times out.
        new SyncTask<>(() -> releaseBitmap())
                .runAndWaitTimeout(uiExecutor, starboardBridge.isUiThreadBusy() ? 0 : 1000, null);
    }

    private Bitmap obtainBitmap(int width, int height) {
        try {
            // Reuse the existing bitmap by reconfiguring and clearing it;
            // otherwise create a new one.
            final Bitmap bitmap = this.bitmap;
            Bitmap newBitmap = bitmap;
            if (newBitmap != null) {
                try {
                    // Reuses the existing allocation. This throws when the new size needs more
                    // memory than the bitmap holds or the bitmap cannot be reconfigured.
                    // eraseColor then wipes the previous frame.
                    newBitmap.reconfigure(width, height, Bitmap.Config.ARGB_8888);
                    newBitmap.eraseColor(Color.TRANSPARENT);
                } catch (IllegalArgumentException e) {
                    newBitmap = null;
                } catch (IllegalStateException e) {
                    newBitmap = null;
                }
                if (newBitmap == null) {
                    // Failed to reconfigure.
                    // Release the old bitmap before creating another.
                    try {
                        // Releases the old bitmap's memory before a replacement is allocated.
                        bitmap.recycle();
                    } catch (Exception e) {
                        Log.e(TAG, "Native element bitmap recycle exception: ", e);
                    }
                }
            }
            if (newBitmap == null) {
                newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            this.bitmap = newBitmap;
            return newBitmap;
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "out of memory error: ", e);
            // Clears the field because the old bitmap may already have been recycled just above.
            this.bitmap = null;
            return null;
        }
    }

    /** Obtain the intBuffer for copying out the pixels to be returned to native code. */
    private IntBuffer obtainPixelBuffer(int capacity) {
        // A new buffer is allocated only when the pixel count changes, for example from 16000 to
        // 18000 ints. Otherwise the existing buffer is rewound.
        if (pixelBuffer == null || pixelBuffer.capacity() != capacity) {
            try {
                pixelBuffer = IntBuffer.allocate(capacity);
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "out of memory error: ", e);
                pixelBuffer = null;
                return null;
            }
        } else {
            ((Buffer) pixelBuffer).rewind();
        }
        return pixelBuffer;
    }

}
