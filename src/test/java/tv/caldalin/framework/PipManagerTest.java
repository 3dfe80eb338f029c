/*
 * Checks, under Robolectric, that picture-in-picture settings made on the PipManager reach the
 * activity's PictureInPictureParams, and that the play/pause remote action calls back into native
 * code. ShadowPipManager turns both native callbacks into entries in one shared static list.
 * PipActivity keeps the last params the manager hands it, and the test asserts on both. The
 * activity becomes PipActivity because MainActivity's package manager entry is rewritten before
 * the activity is built. The picture-in-picture feature is switched on first, so the manager can
 * report itself available.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;

import dev.cobalt.coat.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PipManagerTest.ShadowPipManager.class)
public class PipManagerTest {
    @Implements(PipManager.class)
    public static class ShadowPipManager {
        /**
         * Static, so it outlives each test and is cleared at its start; the final assertion
         * compares the order of its entries.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void nativeOnModeChanged(long nativeContext) {
            calls.add("mode");
        }

        @Implementation
        protected void nativeOnButtonClick(long context, int buttonType) {
            // The button type is kept so the assertion can check which button fired; the test
            // expects 1 for the action it sends while the player is playing.
            calls.add("click " + buttonType);
        }
    }

    /** Keeps the picture-in-picture parameters it was last given (a subclass: an Activity shadow goes stale). */
    public static class PipActivity extends MainActivity {
        /**
         * Static so the test can read it with no reference to the activity; it holds whatever
         * either override received last.
         */
        static PictureInPictureParams params;

        @Override
        public void setPictureInPictureParams(PictureInPictureParams p) {
            params = p;
            super.setPictureInPictureParams(p);
        }

        @Override
        public boolean enterPictureInPictureMode(PictureInPictureParams p) {
            params = p;
            return super.enterPictureInPictureMode(p);
        }
    }

    private ActivityController<PipActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void settingsReachTheActivityAndThePlayPauseActionReachesNative() throws Exception {
        ShadowPipManager.calls.clear();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Set before the activity is built, since isAvailable is asserted true right after the
        // build.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Reuses MainActivity's manifest entry under PipActivity's class name, so Robolectric
        // builds the subclass with the same activity settings.
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), 0);
        info.name = PipActivity.class.getName();
        shadowOf(pm).addOrUpdateActivity(info);
        controller = Robolectric.buildActivity(PipActivity.class).setup();
        PipManager pip = ((ExtendedStarboardBridge) controller.get().getStarboardBridge()).getPipManager();
        assertTrue(pip.isAvailable());

        // Button shown and player paused, so the action built on enter should offer play, with the
        // custom title.
        pip.setShowPlayPauseButton(true);
        pip.setPlayerPaused(true);
        pip.setPlayButtonTitle("Resume");
        assertTrue(pip.enter());
        assertTrue(pip.isActive());
        RemoteAction action = PipActivity.params.getActions().get(0);
        assertEquals(R.drawable.pip_playico, action.getIcon().getResId());
        assertEquals("Resume", action.getTitle());

        // The params update is posted to the main looper, so the looper is idled before they are
        // read again; the title falls back to "Pause", so the custom title is used only while
        // paused.
        pip.setPlayerPaused(false);
        shadowOf(Looper.getMainLooper()).idle();
        action = PipActivity.params.getActions().get(0);
        assertEquals(R.drawable.pip_pauseico, action.getIcon().getResId());
        assertEquals("Pause", action.getTitle());

        // The PendingIntent is delivered through the main looper, so idling runs the click before
        // the mode change; the string then checks both callbacks and their order.
        action.getActionIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("[click 1, mode]", ShadowPipManager.calls.toString());
    }
}
