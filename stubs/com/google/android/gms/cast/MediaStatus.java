// Stand-in for Play services Cast's MediaStatus (served nowhere): a receiver's player status.
package com.google.android.gms.cast;

public class MediaStatus {
    private final long streamPosition;
    private final double streamVolume;
    private final boolean mute;

    /**
     * Play services' MediaStatus also reports the player state and media info.
     */
    public MediaStatus(long streamPosition, double streamVolume, boolean mute) {
        this.streamPosition = streamPosition;
        this.streamVolume = streamVolume;
        this.mute = mute;
    }

    public long getStreamPosition() {
        return streamPosition;
    }

    public double getStreamVolume() {
        return streamVolume;
    }

    public boolean isMute() {
        return mute;
    }
}
