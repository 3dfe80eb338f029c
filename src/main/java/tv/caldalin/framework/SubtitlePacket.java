/*
 * Carries one subtitle packet to native code through its getters. create builds a type-1 packet
 * holding the given image byte arrays and bounding rectangles as passed, while empty() gives type
 * -1 with every field null. Neither factory sets text.
 */
package tv.caldalin.framework;

import android.graphics.Rect;

import dev.cobalt.util.UsedByNative;

class SubtitlePacket {
    private String text = null;
    private byte[][] byteImages = null;
    private Rect[] boundingRects = null;
    private int type = -1;

    private SubtitlePacket() {
    }

    private SubtitlePacket(byte[][] byteImages, Rect[] boundingRects) {
        type = 1;
        this.byteImages = byteImages;
        this.boundingRects = boundingRects;
    }

    static SubtitlePacket create(byte[][] byteImages, Rect[] boundingRects) {
        return new SubtitlePacket(byteImages, boundingRects);
    }

    static SubtitlePacket empty() {
        return new SubtitlePacket();
    }

    @UsedByNative
    public Rect[] getBoundingRects() {
        return boundingRects;
    }

    @UsedByNative
    public byte[][] getByteImages() {
        return byteImages;
    }

    @UsedByNative
    public String getText() {
        return text;
    }

    @UsedByNative
    public int getType() {
        return type;
    }
}
