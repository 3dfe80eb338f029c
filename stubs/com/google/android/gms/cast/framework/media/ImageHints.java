// Stand-in for Play services Cast's framework.media.ImageHints (served nowhere): what an image is wanted for.
package com.google.android.gms.cast.framework.media;

public class ImageHints {
    private final int type;

    public ImageHints(int type, int widthInPixels, int heightInPixels) {
        // Width and height are dropped; Play services keeps them.
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
