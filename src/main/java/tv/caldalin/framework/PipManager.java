/*
 * Keeps picture-in-picture settings set from native code and pushes them to the current activity
 * as PictureInPictureParams. Each setter stores its value and queues one rebuild on the main
 * looper. The rebuild reads all fields when it runs, clamps the aspect ratio and adds an optional
 * play/pause button. Presses on that button come back as a package-local broadcast and go to
 * native code with the nativeContext value. Availability is checked again on every call, because
 * it depends on the bridge's current activity.
 */
package tv.caldalin.framework;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;

import androidx.core.content.ContextCompat;

import dev.cobalt.coat.R;
import dev.cobalt.util.UsedByNative;

import java.util.ArrayList;
import java.util.List;

@UsedByNative
class PipManager {
    private final Context context;
    private final Handler handler;
    private final ExtendedStarboardBridge bridge;
    private final SyncTask.TaskExecutor executor;

    /**
     * A single instance, so schedulePipUpdate's removeCallbacks can find and cancel a pending run.
     */
    private final Runnable updateRunnable;

    /**
     * Zero until setNativeContext. Both native callbacks receive it as is.
     */
    private long nativeContext = 0;

    /**
     * Aspect-ratio bounds for buildPipParams: 100/239 (about 0.418) and 239/100 (2.39).
     */
    private static final Rational MIN_ASPECT_RATIO = new Rational(100, 239);
    private static final Rational MAX_ASPECT_RATIO = new Rational(239, 100);
    private static final Rational DEFAULT_ASPECT_RATIO = new Rational(16, 9);

    //parameters
    private Rect sourceRect = null;
    private boolean autoEnter = false;
    private boolean showPlayPauseButton = false;
    private String playButtonTitle = "Play";
    private String pauseButtonTitle = "Pause";
    private boolean playerPaused = false;

    public PipManager(Context context, ExtendedStarboardBridge bridge) {
        this.context = context;
        this.bridge = bridge;

        // The main looper is used for rebuilding params and for entering PiP.
        handler = new Handler(Looper.getMainLooper());
        executor = MainThreadExecutors.createMainExecutor(handler);

        updateRunnable = () -> updatePipParams();

        // The receiver is not exported, and the broadcast intents name this package, so only this
        // app's button presses reach it.
        ContextCompat.registerReceiver(context, new RemoteClickReceiver(), new IntentFilter(ACTION_REMOTE_CLICK),ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void notifyModeChanged(boolean isInPictureInPictureMode) {
        // The mode flag is not forwarded; native code only learns that the mode changed.
        nativeOnModeChanged(nativeContext);
    }

    private void schedulePipUpdate() {
        // Drops any queued run before posting, so several setter calls in a row give one rebuild
        // with the latest values.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }

    public void setSourceRect(Rect newSourceRect) {
        sourceRect = newSourceRect;
        schedulePipUpdate();
    }

    @UsedByNative
    public void setAutoEnter(boolean value) {
        autoEnter = value;
        schedulePipUpdate();
    }

    @UsedByNative
    public void setShowPlayPauseButton(boolean show) {
        showPlayPauseButton = show;
        schedulePipUpdate();
    }

    @UsedByNative
    public void setPlayButtonTitle(String title) {
        playButtonTitle = title;
        schedulePipUpdate();
    }

    @UsedByNative
    public void setPauseButtonTitle(String title) {
        pauseButtonTitle = title;
        schedulePipUpdate();
    }

    @UsedByNative
    public boolean getAutoEnter() {
        return autoEnter;
    }

    @UsedByNative
    public boolean getShowPlayPauseButton() {
        return showPlayPauseButton;
    }

    @UsedByNative
    public String getPlayButtonTitle() {
        return playButtonTitle;
    }

    @UsedByNative
    public String getPauseButtonTitle() {
        return pauseButtonTitle;
    }

    @UsedByNative
    public void setPlayerPaused(boolean isPaused) {
        playerPaused = isPaused;
        schedulePipUpdate();
    }

    @UsedByNative
    public boolean getPlayerPaused() {
        return playerPaused;
    }

    private void updatePipParams() {
        if (!isAvailable()) {
            return;
        }

        // With no activity yet, the new values wait until the next scheduled update.
        Activity activity = bridge.getActivity();

        if (activity != null) {
            PictureInPictureParams params = buildPipParams();
            activity.setPictureInPictureParams(params);
        }
    }

    private PictureInPictureParams buildPipParams() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();

        Rational aspectRatio = DEFAULT_ASPECT_RATIO;
        if (sourceRect != null) {
            builder.setSourceRectHint(sourceRect);

            // Worked example: 1920x1080 stays 16:9. 1000x200 gives 5, which is above 2.39, so it
            // becomes 239/100. 100x300 gives about 0.333, which is below 0.418, so it becomes
            // 100/239. Without a rect, 16:9 is used.
            Rational sourceAspectRatio = new Rational(sourceRect.width(), sourceRect.height());
            aspectRatio = sourceAspectRatio;
            if (aspectRatio.compareTo(MIN_ASPECT_RATIO) < 0) {
                aspectRatio = MIN_ASPECT_RATIO;
            } else if (sourceAspectRatio.compareTo(MAX_ASPECT_RATIO) > 0) {
                aspectRatio = MAX_ASPECT_RATIO;
            }
        }

        builder.setAspectRatio(aspectRatio);

        // Auto-enter exists only from Android 12 on. On older versions the autoEnter field has no
        // effect on the params.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnter);
        }

        List<RemoteAction> actions = new ArrayList<>();

        if (showPlayPauseButton) {
            // A paused player shows the play icon and playButtonTitle; a playing one shows pause.
            // Both send button_type 1.
            int iconResId = playerPaused ? R.drawable.pip_playico : R.drawable.pip_pauseico;
            String title = playerPaused ? playButtonTitle : pauseButtonTitle;
            Intent intent = new Intent(ACTION_REMOTE_CLICK).putExtra("button_type", 1);
            intent.setPackage(context.getPackageName());

            // FLAG_CANCEL_CURRENT replaces the previous pending intent with the same request code
            // on each rebuild.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            Icon icon = Icon.createWithResource(context, iconResId);

            RemoteAction playPauseAction = new RemoteAction(icon, title, title, pendingIntent);
            actions.add(playPauseAction);
        }
        builder.setActions(actions);

        return builder.build();
    }

    private boolean isPipSupported() {
        // Needs Android O or later, the system PiP feature, a current activity, and that activity
        // declaring PiP support in its manifest info.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false;
        }

        Activity activity = bridge.getActivity();

        if (activity == null) {
            return false;
        }

        try {
            ActivityInfo info = context.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0);

            return (info.flags & ActivityInfo.FLAG_SUPPORTS_PICTURE_IN_PICTURE) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private class RemoteClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (ACTION_REMOTE_CLICK.equals(intent.getAction())) {
                    // A missing extra gives button type 0.
                    int buttonType = intent.getIntExtra("button_type", 0);
                    nativeOnButtonClick(nativeContext, buttonType);
                }
            }
        }
    }
    private static final String ACTION_REMOTE_CLICK = "tv.caldalin.framework.REMOTE_CLICK";

    private native void nativeOnModeChanged(long nativeContext);
    private native void nativeOnButtonClick(long context, int buttonType);

    private Boolean enterPipMode() {
        Activity activity = bridge.getActivity();

        // Runs on the main looper through enter, and gives false when there is no activity.
        return activity != null ? activity.enterPictureInPictureMode(buildPipParams()) : Boolean.FALSE;
    }

    @UsedByNative
    private void setNativeContext(long context) {
        nativeContext = context;
    }

    @UsedByNative
    public boolean isActive() {
        if (!isAvailable()) {
            return false;
        }

        Activity activity = bridge.getActivity();

        // False when there is no activity, even if PiP is supported.
        return activity != null ? activity.isInPictureInPictureMode() : false;
    }

    @UsedByNative
    public boolean enter() {
        if (!isAvailable()) {
            return false;
        }

        // Blocks the caller until the main looper has tried to enter PiP, and returns that result.
        return new SyncTask<>(this::enterPipMode).runAndWait(executor);
    }

    /**
     * Evaluated on each call, as the bridge's activity is set only once the activity starts.
     */
    @UsedByNative
    public boolean isAvailable() {
        return isPipSupported();
    }

}
