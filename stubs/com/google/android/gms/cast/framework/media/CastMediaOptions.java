// Stand-in for Play services Cast's framework.media.CastMediaOptions (served nowhere): media UI settings.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    private ImagePicker imagePicker;
    private NotificationOptions notificationOptions;
    private String expandedControllerActivityClassName;

    /**
     * Nothing set here can be read back, whereas Play services' CastMediaOptions has a getter for
     * each value.
     */
    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setImagePicker(ImagePicker imagePicker) {
            options.imagePicker = imagePicker;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            options.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            options.expandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
