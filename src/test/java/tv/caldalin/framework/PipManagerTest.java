package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;

import dev.cobalt.coat.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PipManagerTest.ShadowPipManager.class, PipManagerTest.PipActivity.class})
public class PipManagerTest {
    @Implements(PipManager.class)
    public static class ShadowPipManager {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void nativeOnModeChanged(long nativeContext) {
            calls.add("mode");
        }

        @Implementation
        protected void nativeOnButtonClick(long context, int buttonType) {
            calls.add("click " + buttonType);
        }
    }

    /** Keeps the picture-in-picture parameters the activity was last given. */
    @Implements(Activity.class)
    public static class PipActivity extends ShadowActivity {
        static PictureInPictureParams params;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams p) {
            params = p;
        }

        @Override
        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams p) {
            params = p;
            return super.enterPictureInPictureMode(p);
        }
    }

    @Test
    public void settingsReachTheActivityAndThePlayPauseActionReachesNative() throws Exception {
        ShadowPipManager.calls.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PipManager pip = ((ExtendedStarboardBridge) controller.get().getStarboardBridge()).getPipManager();
        assertTrue(pip.isAvailable());

        pip.setShowPlayPauseButton(true);
        pip.setPlayerPaused(true);
        pip.setPlayButtonTitle("Resume");
        assertTrue(pip.enter());
        assertTrue(pip.isActive());
        RemoteAction action = PipActivity.params.getActions().get(0);
        assertEquals(R.drawable.pip_playico, action.getIcon().getResId());
        assertEquals("Resume", action.getTitle());

        pip.setPlayerPaused(false);
        shadowOf(Looper.getMainLooper()).idle();
        action = PipActivity.params.getActions().get(0);
        assertEquals(R.drawable.pip_pauseico, action.getIcon().getResId());
        assertEquals("Pause", action.getTitle());

        action.getActionIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("[click 1, mode]", ShadowPipManager.calls.toString());
        controller.destroy();
    }
}
