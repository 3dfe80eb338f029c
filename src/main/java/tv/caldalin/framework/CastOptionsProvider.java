/*
 * Supplies the Cast SDK's configuration: the receiver application id, launch and session-end
 * behaviour, the media notification's buttons and an image picker. The receiver id comes from the
 * application's manifest meta-data and falls back to a fixed value when it is absent. Both the
 * notification and the expanded controller open CastMenuActivity.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.Arrays;
import java.util.List;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;

import com.google.android.gms.common.images.WebImage;

public class CastOptionsProvider implements OptionsProvider {

    /**
     * Chooses from the images that CastMediaController.load() adds in order. With one image, or a
     * hint type of 0, it returns the first image, otherwise the second. Metadata without images
     * gives null.
     */
    private static class CastImagePicker extends ImagePicker {
        @Override
        public WebImage onPickImage(final MediaMetadata mediaMetadata, final ImageHints hints) {
            final int imageType = hints.getType();

            if (mediaMetadata == null || !mediaMetadata.hasImages()) {
                return null;
            }

            final List<WebImage> imageList = mediaMetadata.getImages();

            return (imageList.size() == 1 || imageType == 0)
                    ? imageList.get(0)
                    : imageList.get(1);
        }
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no session providers beyond the Cast one.
        return null;
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        final String NOTIFICATION_SKIP_FORWARD_CUSTOM_ACTION = "com.google.android.gms.cast.framework.action.SKIP_NEXT";
        final String NOTIFICATION_TOGGLE_PLAYBACK_CUSTOM_ACTION = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
        final String NOTIFICATION_STOP_CASTING_CUSTOM_ACTION = "com.google.android.gms.cast.framework.action.STOP_CASTING";

        final List<String> buttonActions = Arrays.asList(
            NOTIFICATION_SKIP_FORWARD_CUSTOM_ACTION,
            NOTIFICATION_TOGGLE_PLAYBACK_CUSTOM_ACTION,
            NOTIFICATION_STOP_CASTING_CUSTOM_ACTION
        );

        // Indexes into buttonActions for the compact notification. Positions 1 and 2 are the
        // toggle-playback and stop-casting actions, which leaves skip-forward out of the compact
        // view.
        final int [] compatButtonIndexes = new int [] { 1, 2 };

        final NotificationOptions notificationOptions = new NotificationOptions.Builder()
            .setActions(buttonActions, compatButtonIndexes)
            .setTargetActivityClassName(CastMenuActivity.class.getName())
            .build();

        final CastMediaOptions mediaOptions =
            new CastMediaOptions.Builder()
                .setImagePicker(new CastImagePicker())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(CastMenuActivity.class.getName())
                .build();

        String receiverId;

        try {
            final Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;

            // A missing meta-data bundle or missing key leaves this null, as a failed package
            // lookup does, so all three cases reach the fallback below.
            receiverId = null;

            if (bundle != null) {
                receiverId = bundle.getString("com.google.android.gms.cast.application_id");
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("CastOptionsProvider", "com.google.android.gms.cast.application_id: meta-data not found, use Default media receiver.", e);
            receiverId = null;
        }

        if (receiverId == null) {
            receiverId = "CC1AD845"; // Default Media Receiver
        }

        // A session start relaunches the receiver app even when it is already running.
        final LaunchOptions launchOptions = new LaunchOptions.Builder()
            .setRelaunchIfRunning(true)
            .build();

        // Ending the session also stops the receiver application on the Cast device.
        return new CastOptions.Builder()
            .setLaunchOptions(launchOptions)
            .setReceiverApplicationId(receiverId)
            .setStopReceiverApplicationWhenEndingSession(true)
            .setCastMediaOptions(mediaOptions)
            .build();
    }
}
