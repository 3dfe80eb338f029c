// Stand-in for Play services Cast's MediaSeekOptions (served nowhere): a seek request.
package com.google.android.gms.cast;

public class MediaSeekOptions {
    public static final int RESUME_STATE_UNCHANGED = 0;
    /**
     * Play services also has RESUME_STATE_PAUSE, which is missing here.
     */
    public static final int RESUME_STATE_PLAY = 1;

    private long position;
    private int resumeState = RESUME_STATE_UNCHANGED;

    public long getPosition() {
        return position;
    }

    public int getResumeState() {
        return resumeState;
    }

    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder setPosition(long position) {
            options.position = position;
            return this;
        }

        public Builder setResumeState(int resumeState) {
            options.resumeState = resumeState;
            return this;
        }

        public MediaSeekOptions build() {
            return options;
        }
    }
}
